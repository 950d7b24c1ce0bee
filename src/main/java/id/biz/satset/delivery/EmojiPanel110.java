/*
 * Hides the keyboard and shows a centered dialog with a 2×4 grid of emoji from ChatTools107.emojis
 * and a close button. Every button gets a Pick listener that dismisses the dialog. For an emoji,
 * Pick passes its index to a new ChatTools107, which adds it to the chat.
 */
package id.biz.satset.delivery;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;

public class EmojiPanel110 {
  public static void show(CustomerChat.Session s){
    // A closed chat session opens nothing.
    if(s.closed)return;
    Context a=s.activity;
    InputMethodManager imm=(InputMethodManager)a.getSystemService(Context.INPUT_METHOD_SERVICE);
    if(imm!=null)imm.hideSoftInputFromWindow(s.input.getWindowToken(),0);
    Dialog d=new Dialog(a);
    d.requestWindowFeature(Window.FEATURE_NO_TITLE);
    d.setCanceledOnTouchOutside(true);
    LinearLayout l=new LinearLayout(a);
    l.setOrientation(LinearLayout.VERTICAL);
    int pad=s.dp(20);
    l.setPadding(pad,pad,pad,pad);
    l.setBackground(s.round(Color.WHITE,22));
    LinearLayout head=new LinearLayout(a);
    head.setGravity(Gravity.CENTER_VERTICAL);
    head.addView(s.text("Pilih emotikon",20,0xFF202832,true),new LinearLayout.LayoutParams(0,-2,1));
    Button close=s.button("×",0xFFF1F3F6);
    close.setTextColor(0xFF697480);
    close.setTextSize(26);
    close.setPadding(0,0,0,0);
    close.setContentDescription("Tutup pemilih emotikon");
    // Index -1 marks the close button: Pick only dismisses.
    close.setOnClickListener(new Pick(s,d,-1));
    int size=s.dp(48);
    head.addView(close,new LinearLayout.LayoutParams(size,size));
    l.addView(head);
    l.addView(s.text("Tambahkan ekspresi ke pesan Anda",12,0xFF78838E,false));
    for(int row=0;row<2;row++){
      LinearLayout r=new LinearLayout(a);
      r.setPadding(0,s.dp(8),0,0);
      for(int col=0;col<4;col++){
        // Gives indexes 0 to 7, so the emoji array needs at least eight entries; for example, row
        // 1, column 2 gives index 6.
        int index=row*4+col;
        Button b=s.button(ChatTools107.emojis[index],0xFFFFF0F3);
        b.setTextSize(28);
        b.setTextColor(0xFF202832);
        b.setPadding(0,0,0,0);
        b.setOnClickListener(new Pick(s,d,index));
        int cell=s.dp(56);
        // Zero width with weight 1 makes the four buttons in a row share the width equally.
        LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,cell,1);
        int margin=s.dp(4);
        lp.setMargins(margin,0,margin,0);
        r.addView(b,lp);
      }
      l.addView(r);
    }
    d.setContentView(l);
    Window w=d.getWindow();
    w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    d.show();
    // The window background is made transparent after show so that only the rounded white layout
    // background is visible.
    w.setBackgroundDrawable(new ColorDrawable(0x00000000));
    // Width is the smaller of screen width minus 48dp and 400dp; for example, 1080 px at density 3
    // gives min(936, 1200) = 936.
    w.setLayout(Math.min(a.getResources().getDisplayMetrics().widthPixels-s.dp(48),s.dp(400)),WindowManager.LayoutParams.WRAP_CONTENT);
    w.setGravity(Gravity.CENTER);
  }

    public static class Pick implements View.OnClickListener{
      CustomerChat.Session s;Dialog d;int index;
      public Pick(CustomerChat.Session session,Dialog dialog,int emojiIndex){s=session;d=dialog;index=emojiIndex;}
      /**
       * The session is checked again because the chat may have closed while the dialog was open.
       */
      @Override public void onClick(View v){d.dismiss();if(index>=0&&!s.closed)new ChatTools107(s,1).onClick(d,index);}
    }
}
