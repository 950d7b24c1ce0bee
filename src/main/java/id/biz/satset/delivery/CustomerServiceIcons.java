/*
 * Draws one service icon for a key: a red rounded tile with a small accent dot, then a white line
 * drawing chosen by the key. All shapes are drawn as round-capped polylines and circles in 48-unit
 * coordinates, which onDraw maps onto the view's actual size.
 */
package id.biz.satset.delivery;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

/** Service icons drawn on a 48-unit grid, scaled to the view size. */
public final class CustomerServiceIcons extends View {
 /**
  * One Paint is reused for every shape, so each drawing step must set style and colour before it
  * draws.
  */
 private final String key; private final Paint p=new Paint(Paint.ANTI_ALIAS_FLAG);
 public CustomerServiceIcons(Activity a,String key){super(a);this.key=key;setContentDescription(key+" SatSet");}
 /**
  * Values are read as x,y pairs from the first point onward, so an even count of at least two is
  * needed; closed outlines repeat their first point at the end.
  */
 private void line(Canvas g,float...v){Path path=new Path();path.moveTo(v[0],v[1]);for(int i=2;i<v.length;i+=2)path.lineTo(v[i],v[i+1]);g.drawPath(path,p);}
 private void circle(Canvas g,float x,float y,float r){g.drawCircle(x,y,r,p);}
 /**
  * Width and height are scaled separately, so a non-square view stretches the icon. The tile and
  * dot are filled before the paint switches to stroke mode for the white line work.
  */
 @Override protected void onDraw(Canvas g){super.onDraw(g);int save=g.save();g.scale(getWidth()/48f,getHeight()/48f);p.setStyle(Paint.Style.FILL);p.setColor(0xffd90020);g.drawRoundRect(2,2,46,46,14,14,p);p.setColor(0xffffadbb);g.drawCircle(40,9,4,p);p.setColor(Color.WHITE);p.setStrokeWidth(2.8f);p.setStrokeCap(Paint.Cap.ROUND);p.setStrokeJoin(Paint.Join.ROUND);p.setStyle(Paint.Style.STROKE);
 switch(key){
  case "ride":
   // Rider on a motorbike.
   circle(g,24,10,3.1f);line(g,20,7,23,5,27,5,30,8);line(g,24,13,18,19,25,25,31,25);line(g,19,19,14,24);line(g,24,15,30,18,34,26);line(g,15,25,32,25,37,31);line(g,17,29,24,29,29,35);line(g,29,35,34,30);circle(g,11,35,5);circle(g,37,35,5);line(g,14,35,27,35,32,29);line(g,32,25,39,25,41,29);break;
  case "food":{
   // Bowl with chopsticks and steam.
   line(g,9,26,39,26,36,38,12,38,9,26);line(g,8,25,40,25);line(g,13,32,35,32);line(g,14,9,20,22);line(g,20,8,26,21);line(g,28,11,31,8,33,12,30,16);break;}
  // Both keys share the basket drawing.
  case "mart":
  case "shop":
   // Shopping basket.
   line(g,10,20,38,20,35,39,13,39,10,20);line(g,17,20,18,13,22,10,26,10,30,13,31,20);circle(g,20,29,3);line(g,29,25,30,34);line(g,30,28,34,25);break;
  case "kirim":
  case "parcel":
   // Parcel box.
   line(g,6,14,24,6,42,14,42,36,24,44,6,36,6,14);line(g,6,14,24,22,42,14);line(g,24,22,24,44);line(g,15,10,33,18,33,26,28,24,28,20);line(g,13,33,17,33);line(g,13,36,21,36);break;
  // Any unmatched key gets a circle with a vertical bar.
  default:
   circle(g,24,24,14);line(g,24,15,24,33);break;
 }
 // Restoring to the saved count undoes the scale so later drawing on this canvas is unaffected.
 g.restoreToCount(save);}
}
