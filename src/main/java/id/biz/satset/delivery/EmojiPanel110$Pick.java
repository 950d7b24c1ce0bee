package id.biz.satset.delivery;

import android.app.Dialog;
import android.view.View;

public class EmojiPanel110$Pick implements View.OnClickListener{
      CustomerChat.Session s;Dialog d;int index;
      public EmojiPanel110$Pick(CustomerChat.Session session,Dialog dialog,int emojiIndex){s=session;d=dialog;index=emojiIndex;}
      /**
       * Always dismisses, but only inserts for a real index while the chat is open.
       */
      @Override public void onClick(View v){d.dismiss();if(index>=0&&!s.closed)new ChatTools107(s,1).onClick(d,index);}
    }
