/*
 * Hosts the customer-facing Android app in one activity: delivery orders of several service types,
 * food orders built from merchant menus, order tracking and account screens. Every screen is built
 * in code into the single `content` column, which each screen clears and refills. Startup runs a
 * session gate, backend setup and a per-install uid, then authentication and an update check, and
 * finally `startApp`, which turns on the Handler pollers. Fields such as `activeId`, `lastStatus`,
 * `lastKm`, `lastFare`, the cart and the tracking views are shared mutable state that the order
 * form, fare calculation, submission and polling read and write. Many flows go through helper
 * classes, and the `...Loaded`, `...Chosen` and `...Result` methods here take their answers.
 * Geocoding, routing and URL expansion run on plain threads and hand results back through
 * `runOnUiThread`.
 */
package id.biz.satset.delivery;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import id.biz.satset.common.HomeBanner584;
import id.biz.satset.common.SatSetRemoteConfig;
import id.biz.satset.maps.VectorMaps;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * Palette for the `text`, `button` and `round` helpers. GREEN marks enabled primary actions
     * and computed fares, and the order button uses a separate slate gray while it is disabled.
     */
    final int GREEN = Color.rgb(15,157,88), INK = Color.rgb(20,32,27), GRAY = Color.rgb(100,116,139), SOFT = Color.rgb(241,245,243);
    /**
     * `sp` is the "customer" preferences file holding uid, name, phone, activeOrder, history,
     * favorites, addresses, announcement keys and skip-update flags. It stays null if onCreate
     * stops at the session gate. `timer` runs on the main looper, so poller callbacks may touch
     * views directly.
     */
    SharedPreferences sp; FirebaseRest fb = new FirebaseRest(); Handler timer = new Handler(Looper.getMainLooper());
    /**
     * `activeId` is the tracked order (empty means none) and is mirrored into the activeOrder
     * preference. `lastStatus` makes status notifications fire only on change. `lastKm` and
     * `lastFare` are the latest quote that createOrder sends. `cart` and `cartTotal` collect menu
     * picks for `selectedMerchantUid`. The track* views exist only after trackingLegacy has run.
     * `started`, `initialized` and `inForeground` gate the pollers.
     */
    LinearLayout root, content; TextView state; String appUid, activeId="", lastStatus="", selectedService="", selectedMerchantUid="", selectedMerchantName="", activeDriverPhone=""; double lastKm=0; int lastFare=0, cartTotal=0; StringBuilder cart = new StringBuilder(); Button trackMap, trackCall, trackCancel; TextView trackStatus, trackDriver, trackRoute, trackSummary; android.app.AlertDialog liveMapDialog; WebView liveMap; EditText sharedDestination; boolean started; boolean initialized; boolean inForeground;
    /**
     * The order matters. `build()` must create `content` before the storyboard or any shared
     * intent draws into it. The uid is a random UUID without dashes (32 hex characters), stored
     * once so later launches reuse it. The auth callback ignores results once the activity is
     * finishing. Success leads through checkUpdate to startApp; failure only shows diagnostics, so
     * polling never starts.
     */
    @Override public void onCreate(Bundle b){ super.onCreate(b); if(!CustomerGoogleSession88.gate(this)) return; DiagnosticsApp253.stage(this,"Main.configure.begin290"); FirebaseRest.configure(this); DiagnosticsApp253.stage(this,"Main.configure.end290"); SatSetRemoteConfig.check(this,"customer"); sp=getSharedPreferences("customer",MODE_PRIVATE); appUid=sp.getString("uid",""); if(appUid.isEmpty()){ appUid=UUID.randomUUID().toString().replace("-",""); sp.edit().putString("uid",appUid).apply(); } activeId=sp.getString("activeOrder",""); build(); initialized=true; if(!ShareDestination.isShare(getIntent())){ DiagnosticsApp253.stage(this,"Main.home.begin290"); StoryboardCustomer.show(this); DiagnosticsApp253.stage(this,"Main.home.end290"); } permissions(); channel(); handleShared(getIntent()); if(getIntent().getBooleanExtra("announcement",false)) showAnnouncement(); fb.auth((ok,m)->{ if(isFinishing() || isDestroyed()) return; if(ok) checkUpdate(); else LoginDiagnostics242.show(this,m); }); }
    /**
     * Pollers are re-posted only after startApp has run, which sets started, so nothing polls
     * before auth and the update check finish. removeCallbacks before each post keeps a single
     * chain per runnable. initialized stays false when onCreate returned early at the session
     * gate.
     */
    @Override protected void onResume(){ JastipOrder275.resume(this); super.onResume(); if(!CustomerGoogleSession88.gate(this)) return; if(!initialized) return; inForeground=true; CustomerFix92.resume(this); if(started){ timer.removeCallbacks(poller); timer.post(poller); timer.removeCallbacks(liveMapPoller); timer.post(liveMapPoller); }
        // These calls run on every resume that passes the gate, even before startApp has set
        // `started`. This includes restoring any submission that ReliableOrderSubmit left pending.
        CustomerPresence105.start(this); CustomerBackground84.startActive(this); CustomerBackground84.foregroundTick(this); CustomerBackground84.openFromIntent(this); ReliableOrderSubmit.restore(this); }
    /**
     * Removing both runnables stops polling while backgrounded. A callback already in flight may
     * still re-post, but the next run sees `inForeground` false and returns without re-posting.
     */
    @Override protected void onPause(){ JastipOrder275.pause(this); inForeground=false; timer.removeCallbacks(poller); timer.removeCallbacks(liveMapPoller); CustomerPresence105.stop(); CustomerFix92.sync(this); CustomerFix92.pause(this); super.onPause(); }
    /**
     * Drops this activity from each helper's static SESSIONS collection, so those helpers do not
     * keep referring to a destroyed activity after it is gone.
     */
    @Override protected void onDestroy(){ JastipOrder275.destroy(this); inForeground=false; timer.removeCallbacks(poller); timer.removeCallbacks(liveMapPoller); CustomerFix92.pause(this); RideUI.SESSIONS.remove(this); MartUI.SESSIONS.remove(this); HomeReference.SESSIONS.remove(this); HistoryReference133.SESSIONS.remove(this); ProfileReference134.SESSIONS.remove(this); Inbox352.sessions.remove(this); super.onDestroy(); }
    /**
     * `setIntent` replaces what `getIntent` returns, so code that reads the intent later sees this
     * one instead of the launch intent.
     */
    @Override protected void onNewIntent(Intent i){ super.onNewIntent(i); setIntent(i); handleShared(i); CustomerBackground84.openFromIntent(this); }
    /**
     * Every result is passed to each handler in turn, and each decides from the request code
     * whether it applies. Request codes therefore need to stay distinct across these helpers.
     */
    @Override protected void onActivityResult(int c,int r,Intent data){ super.onActivityResult(c,r,data); Jastip262.result(this,c,r,data); ChatTools107.result(this,c,r); MartUI.onActivityResult(this,c,r,data); CustomerChat.onActivityResult(this,c,r,data); CustomerProfilePhoto.onActivityResult(this,c,r,data); }
    /**
     * Back handlers are asked in order and the first that returns true consumes the press. The
     * default back behaviour runs only when none of them does.
     */
    @Override public void onBackPressed(){ if(Back388.back(this)) return; if(HistoryReference133.backFromOrders(this)) return; if(Support139.back(this)) return; if(MartDirectoryUI.back(this)) return; super.onBackPressed(); }
    /**
     * A share intent first attaches the legacy home screen. Every intent, shared or not, then goes
     * to `ShareDestination.handle`.
     */
    void handleShared(Intent i){ if(ShareDestination.isShare(i)) CustomerHome.attachLegacy(this); ShareDestination.handle(this,i); }
    /**
     * Runs on the UI thread after resolveShared. It fills the destination field of the last built
     * order form, if any; the toast shows either way.
     */
    void sharedResolved(String address){ if(sharedDestination!=null) sharedDestination.setText(address); toast("Lokasi Google Maps berhasil dimasukkan"); }
    void sharedFailed(){ toast("Lokasi dari Maps belum dapat dibaca"); }
    void resolveShared(String shared){ try{ String url=expand(shared); Matcher m=Pattern.compile("(-?\\d+\\.\\d+)[,/]%?2?C?(-?\\d+\\.\\d+)").matcher(url); boolean found=m.find(); if(!found){ m=Pattern.compile("@(-?\\d+\\.\\d+),(-?\\d+\\.\\d+)").matcher(url); found=m.find(); } if(found){ String a=reverse(Double.parseDouble(m.group(1)),Double.parseDouble(m.group(2))); runOnUiThread(()->sharedResolved(a)); } else runOnUiThread(()->sharedFailed()); }catch(Exception e){ runOnUiThread(()->sharedFailed()); } }
    /**
     * Must run before any screen method, since `clear()` and every screen add to `content`.
     * `fillViewport` lets short screens still fill the ScrollView's height.
     */
    void build(){ ScrollView s=new ScrollView(this); s.setFillViewport(true); s.setBackgroundColor(Color.rgb(247,249,248)); root=new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setPadding(dp(16),dp(14),dp(16),dp(28)); s.addView(root); state=new TextView(this); content=new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL); root.addView(content); setContentView(s); }
    void home(){ CustomerHome.show(this); }
    /**
     * Removes views only. View references kept from an earlier screen, such as `sharedDestination`
     * or the track* fields, stay non-null but are detached from the window.
     */
    void clear(){ content.removeAllViews(); }
    /**
     * Adds a full-width 48dp button whose tap returns home through HomeBanner584 rather than the
     * activity back stack.
     */
    void back(){ Button b=button("←  KEMBALI"); b.setTextColor(INK); b.setBackground(round(Color.WHITE,13)); content.addView(b,new LinearLayout.LayoutParams(-1,dp(48))); b.setOnClickListener(v->HomeBanner584.home(this)); }
    void serviceTapped(String t,View v){
        // "Antar Makanan" goes to the merchant list first so a cart can be built. Any other
        // service name opens the order form directly with empty merchant, pickup and detail.
        if(t.equals("Antar Makanan")) merchants(); else orderForm(t,"","","");
    }
    void historyTapped(View v){ history(); }
    void profile(boolean first){ ProfileReference134.show(this); }
    void profileLegacy(boolean first){
        // `first` only switches the wording between a first-run welcome and a normal profile edit.
        clear(); content.addView(text(first?"Selamat datang":"Profil Customer",22,INK,true));
        content.addView(text(first?"Isi satu kali. Data tersimpan otomatis.":"Perbarui data akun KurirKu Anda.",13,GRAY,false));
        EditText n=input("Nama lengkap"); n.setText(sp.getString("name","")); EditText ph=input("Nomor WhatsApp"); ph.setText(sp.getString("phone","")); content.addView(n); content.addView(ph); Button b=button("SIMPAN"); content.addView(b,new LinearLayout.LayoutParams(-1,dp(56)));
        // A name needs at least 2 trimmed characters and a phone at least 9 digits after stripping
        // non-digits; "+62 812-3456" leaves "628123456", 9 digits, which passes. Prefs are written
        // before the remote patch, so the local profile persists even if the patch fails, and home
        // is shown in both cases.
        b.setOnClickListener(v->{ String nn=n.getText().toString().trim(),pp=ph.getText().toString().trim(); if(nn.length()<2 || pp.replaceAll("[^0-9]","").length()<9){toast("Lengkapi nama dan WhatsApp"); return;} sp.edit().putString("name",nn).putString("phone",pp).apply(); JSONObject o=new JSONObject(); try{o.put("name",nn); o.put("phone",pp); o.put("updatedAt",System.currentTimeMillis());}catch(Exception e){} fb.patch("/customers/"+appUid,o,(ok,m)->{toast(ok?"Profil tersimpan":"Gagal menyimpan"); HomeBanner584.home(this);}); });
    }
    void merchants(){ MerchantCatalogUI.show(this, MerchantFilter.current()); }
    /**
     * Parses the merchant list and installs a search filter. A literal "null" body is parsed as an
     * empty object.
     */
    void merchantsLoaded(LinearLayout list,EditText search,boolean ok,String body){
        if(!ok){toast("Gagal memuat merchant");return;} try{ JSONObject o=new JSONObject(body.equals("null")?"{}":body);
            // Skips non-object entries, entries MerchantFilter rejects, inactive ones (`active`
            // defaults to true) and adminDisabled ones. Duplicates collapse on the lowercased name
            // with non-alphanumerics removed, so "Warung Sate!" and "warung sate" both become
            // "warungsate" and only the first listed shows. Search matches a substring of the name
            // only, and favorites get a star prefix.
            Runnable r=()->{list.removeAllViews(); String q=search.getText().toString().toLowerCase(); Iterator<String> it=o.keys(); HashSet<String> seen=new HashSet<>(); while(it.hasNext()){String u=it.next(); JSONObject m=o.optJSONObject(u); if(m==null||!MerchantFilter.accepts(m)||!m.optBoolean("active",true)||m.optBoolean("adminDisabled",false))continue; String n=m.optString("name",m.optString("merchantName","Merchant")),a=m.optString("address",m.optString("merchantAddress","")),key=n.toLowerCase().replaceAll("[^a-z0-9]",""); if(seen.contains(key)||!(q.isEmpty()||n.toLowerCase().contains(q)))continue; seen.add(key); Button b=button((isFav(u)?"★ ":"")+n+"\n"+a); b.setTextColor(INK); b.setBackground(round(Color.WHITE,17)); LinearLayout.LayoutParams x=new LinearLayout.LayoutParams(-1,dp(76)); x.setMargins(0,dp(7),0,0); list.addView(b,x); b.setOnClickListener(v->merchantMenus(u,n,a)); } if(list.getChildCount()==0) list.addView(text("Merchant tidak ditemukan.",14,GRAY,false)); };
            // The same runnable runs once now and again on every keystroke, rebuilding the list
            // from the already-parsed object without fetching again.
            r.run(); search.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence s,int a,int b,int c){}public void onTextChanged(CharSequence s,int a,int b,int c){r.run();}public void afterTextChanged(Editable e){}});
        }catch(Exception e){toast("Data merchant tidak dapat dibaca");}
    }
    /**
     * Favorites are one string of uids, each wrapped in pipes, such as "|a1||b2|". Matching with
     * the pipes keeps "a1" from matching inside "xa12".
     */
    boolean isFav(String u){ return sp.getString("favorites","").contains("|"+u+"|"); }
    /**
     * Removes the "|u|" segment if present, otherwise appends it, so calling twice restores the
     * original string.
     */
    void toggleFav(String u){ String x=sp.getString("favorites",""); x=isFav(u)?x.replace("|"+u+"|",""):x+"|"+u+"|"; sp.edit().putString("favorites",x).apply(); }
    void favorites(){ merchants(); toast("Merchant favorit ditandai ★"); }
    /**
     * Resets the cart and `cartTotal` on every entry. Re-entering after a favorite toggle, which
     * redraws the screen to update the star, therefore also empties the cart. Checkout stays
     * disabled until the first item is added.
     */
    void merchantMenus(String u,String n,String a){ FoodMartCheckout.remember(a); selectedMerchantUid=u; selectedMerchantName=n; cart=new StringBuilder(); cartTotal=0; clear(); LinearLayout row=new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL); row.addView(text(n,20,INK,true),new LinearLayout.LayoutParams(0,-2,1)); Button fav=button(isFav(u)?"★":"☆"); fav.setTextSize(20); fav.setOnClickListener(v->{toggleFav(u); merchantMenus(u,n,a);}); row.addView(fav,new LinearLayout.LayoutParams(dp(56),dp(50))); content.addView(row); EditText q=input("Cari menu"); content.addView(q); TextView total=text("Keranjang Rp0",15,GREEN,true); content.addView(total); Button checkout=button("LANJUT CHECKOUT"); checkout.setEnabled(false); content.addView(checkout,new LinearLayout.LayoutParams(-1,dp(54))); LinearLayout list=new LinearLayout(this); list.setOrientation(LinearLayout.VERTICAL); content.addView(list);
        // Each tap appends one line with quantity 1, so two taps on the same item give two lines,
        // and the checkout detail ends with the total, for example "Nasi × 1 = Rp15.000" followed
        // by "Total makanan: Rp15.000". Inactive or soldOut menus are hidden, and search matches
        // name or category. A failed fetch leaves the list empty.
        checkout.setOnClickListener(v->orderForm("Antar Makanan",n,a,cart+"Total makanan: "+rupiah(cartTotal))); fb.get("/merchantMenus/"+u,(ok,m)->{if(!ok)return; try{JSONObject menus=new JSONObject(m.equals("null")?"{}":m); Runnable r=()->{list.removeAllViews(); String f=q.getText().toString().toLowerCase(); Iterator<String> it=menus.keys(); while(it.hasNext()){JSONObject mm=menus.optJSONObject(it.next()); if(mm==null||!mm.optBoolean("active",true)||mm.optBoolean("soldOut",false))continue; String name=mm.optString("name","Menu"),cat=mm.optString("category","Menu"); if(!f.isEmpty()&&!name.toLowerCase().contains(f)&&!cat.toLowerCase().contains(f))continue; int pr=mm.optInt("price",0); Button b=button(name+"  •  "+rupiah(pr)+"   +"); b.setTextColor(INK); b.setBackground(round(Color.WHITE,14)); list.addView(b,new LinearLayout.LayoutParams(-1,dp(58))); b.setOnClickListener(v->{cart.append(name).append(" × 1 = ").append(rupiah(pr)).append("\n"); cartTotal+=pr; total.setText("Keranjang "+rupiah(cartTotal)); checkout.setEnabled(true);}); } MerchantStoreUI.decorateMenu(this,list,q,menus);}; r.run(); q.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence s,int a,int b,int c){}public void onTextChanged(CharSequence s,int a,int b,int c){r.run();}public void afterTextChanged(android.text.Editable e){}}); }catch(Exception e){}});
    }
    void orderForm(String service,String merchant,String from,String fixedDetail){
        // Jastip orders take their own flow and return before the route quote guard is started.
        if("Jastip".equals(service)){ JastipOrder275.start(this,fixedDetail,""); return; }
        RouteQuoteGuard.begin(this);
        // The quote guard begins before the form exists, and the three enhancers run after
        // orderFormLegacy has filled `content`, in this order.
        orderFormLegacy(service,merchant,from,fixedDetail); SimpleAddress.enhance(this); SimpleOrderForm.enhance(this); ReferenceOrderForm.apply(this);
    }
    void orderFormLegacy(String service,String merchant,String from,String fixedDetail){
        // Points `sharedDestination` at this form's destination field so later shares and reorders
        // write into it. `input()` pre-fills that field with the saved home address, and the
        // recipient fields default to the profile. The order button starts disabled and gray until
        // a quote succeeds.
        selectedService=service; clear(); back(); content.addView(text(service,22,INK,true)); EditText f=input("Alamat pengambilan"); f.setText(from); EditText t=input("Alamat tujuan lengkap"); sharedDestination=t; LinearLayout locButtons=new LinearLayout(this); Button useGps=button("📍 LOKASI SAYA"); Button pickMap=button("🗺 PILIH DI MAPS"); locButtons.addView(useGps,new LinearLayout.LayoutParams(0,dp(50),1)); locButtons.addView(pickMap,new LinearLayout.LayoutParams(0,dp(50),1)); content.addView(f); content.addView(t); content.addView(locButtons); useGps.setOnClickListener(v->fillMyLocation(f)); pickMap.setOnClickListener(v->openMapsPicker()); EditText shopName=input("Nama toko / tempat belanja"); EditText detail=input(service.equals("Ojek")?"Catatan untuk driver":"Detail pesanan/barang"); detail.setText(fixedDetail); content.addView(detail); EditText rn=input("Nama penerima"); rn.setText(sp.getString("name","")); EditText rp=input("WhatsApp penerima"); rp.setText(sp.getString("phone","")); content.addView(rn); content.addView(rp); Spinner pay=new Spinner(this); pay.setAdapter(new ArrayAdapter<>(this,android.R.layout.simple_spinner_dropdown_item,new String[]{"Tunai","QRIS Manual"})); content.addView(pay); TextView info=text("Jarak dan ongkir belum dihitung",15,GRAY,true); content.addView(info); Button calc=button("HITUNG JARAK & ONGKIR"),order=button("PESAN SEKARANG"); order.setEnabled(false); order.setTextColor(Color.WHITE); order.setBackground(round(Color.rgb(148,163,184),15)); content.addView(calc,new LinearLayout.LayoutParams(-1,dp(54))); content.addView(order,new LinearLayout.LayoutParams(-1,dp(56)));
        // The order tap re-checks the recipient (name at least 2 trimmed characters, at least 9
        // phone digits) and passes the spinner's label as the payment choice.
        calc.setOnClickListener(v->calculate(f.getText().toString(),t.getText().toString(),service,info,order)); order.setOnClickListener(v->{String addonDetail = detail.getText().toString(); if(rn.getText().toString().trim().length()<2||rp.getText().toString().replaceAll("[^0-9]","").length()<9){toast("Lengkapi nama dan WhatsApp penerima"); return;} voucherThenOrder(service,merchant,f.getText().toString(),t.getText().toString(),addonDetail,rn.getText().toString(),rp.getText().toString(),pay.getSelectedItem().toString()); });
    }
    void calculate(String from,String to,String service,TextView out,Button order){ RouteQuoteGuard.calculate(this,from,to,service,out,order); }
    void calculateLegacy(String from,String to,String service,TextView out,Button order){
        // Both addresses need at least 5 trimmed characters. The order button is disabled before
        // the thread starts, so a previous quote cannot be ordered while a new one is computed. On
        // success `lastKm` and `lastFare` are set on the UI thread; for example, 3.46 km shows as
        // "3,5 km" because the Indonesian locale uses a decimal comma. Any geocode or route error,
        // including checked ones from `route`, lands in the catch.
        if(from.trim().length()<5||to.trim().length()<5){toast("Lengkapi alamat pengambilan dan tujuan"); return;} order.setEnabled(false); order.setBackground(round(Color.rgb(148,163,184),15)); out.setText("Menghitung rute…"); new Thread(()->{try{double[] fromGeo=geo(from), toGeo=geo(to); double km=route(fromGeo,toGeo); int fare=CustomerFarePolicy.fare(km,service); if(service.equals("Jastip")) {} final int total=fare; runOnUiThread(()->{lastKm=km; lastFare=total; out.setText(String.format(new Locale("id","ID"),"%.1f km  •  %s",km,rupiah(total))); out.setTextColor(GREEN); order.setEnabled(true); order.setBackground(round(GREEN,15));});}catch(Exception e){runOnUiThread(()->{out.setText("Alamat/rute belum ditemukan"); toast("Tambahkan jalan, nomor, kecamatan, dan kota/kabupaten");});}}).start();
    }
    double[] geo(String t) throws Exception{
        // A point the user explicitly picked for this exact text wins over geocoding the text.
        double[] picked = AddressPicker.point(t);
        if(picked != null) return picked;
        // May throw; calculateLegacy treats that as the address not being found.
        return SafeGeo.resolve(this,t);
    }
    void fillMyLocation(EditText field){
        // Without fine location permission it only re-requests and returns, so the user has to tap
        // again after granting.
        if(checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)!=PackageManager.PERMISSION_GRANTED){permissions();return;}
        // Uses the cached GPS fix, then the network fix, and never requests a new one. A device
        // with no cached fix gets the toast.
        LocationManager lm=(LocationManager)getSystemService(LOCATION_SERVICE); Location l=lm.getLastKnownLocation(LocationManager.GPS_PROVIDER); if(l==null)l=lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER); if(l==null){toast("Lokasi belum tersedia. Aktifkan GPS lalu coba lagi.");return;} double la=l.getLatitude(),lo=l.getLongitude();
        // Reverse geocoding blocks, so it runs on a thread. On failure the raw "lat,lon" text,
        // such as "-7.87,112.52", is put in the field instead.
        new Thread(()->{try{String a=reverse(la,lo); runOnUiThread(()->field.setText(a));}catch(Exception e){runOnUiThread(()->field.setText(la+","+lo));}}).start();
    }
    /**
     * Tries the Maps app with a geo: query. If starting it throws, for example because the app is
     * missing, the same search opens as a web page instead.
     */
    void openMapsPicker(){ new android.app.AlertDialog.Builder(this).setTitle("Pilih lokasi tujuan").setMessage("Cari lokasi di Google Maps, tekan Bagikan, lalu pilih aplikasi KurirKu.").setNegativeButton("BATAL",null).setPositiveButton("BUKA GOOGLE MAPS",(d,w)->{ try{ startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("geo:0,0?q=Kota+Batu")).setPackage("com.google.android.apps.maps")); }catch(Exception e){ startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("https://www.google.com/maps/search/?api=1&query=Kota+Batu"))); } }).show(); }
    /**
     * Asks for one Indonesian-locale result and falls back to the "lat,lon" text when none comes
     * back. Callers run it off the main thread because Geocoder blocks.
     */
    String reverse(double la,double lo) throws Exception{ List<Address> a=new Geocoder(this,new Locale("id","ID")).getFromLocation(la,lo,1); return a!=null&&!a.isEmpty()?a.get(0).getAddressLine(0):la+","+lo; }
    /**
     * Rethrows whatever RouteNetwork throws unchanged, even though this method declares no checked
     * exception. Callers must therefore catch Exception broadly, as calculateLegacy does.
     */
    double route(double[] a,double[] b){ try{ return RouteNetwork.route(a,b); }catch(Throwable t){ throw sneakyThrow(t); } }
    // rethrows any throwable, checked ones included, without wrapping it
    @SuppressWarnings("unchecked") private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T { throw (T) thrown; }
    void createOrder(String service,String merchant,String from,String to,String detail,String rn,String rp,String payment,int discount,String code){
        // A submission still pending takes priority; it is resumed and this new order is not
        // built.
        if(ReliableOrderSubmit.resumeIfPending(this)) return;
        if(!CustomerGoogleSession88.require(this)) return;
        // The guard confirms the quote still matches this service and these addresses, so a fare
        // computed for other addresses is not sent.
        if(!RouteQuoteGuard.ready(this,service,from,to)){ toast("Alamat berubah atau tarif belum siap. Hitung ulang tarif."); return; }
        if(lastFare<=0){toast("Hitung ongkir terlebih dahulu"); return;}
        // The id is taken before the JSON is built. The same id is passed to submitOrder and
        // becomes `activeId` on success.
        String id=ReliableOrderSubmit.nextId(this); JSONObject o=new JSONObject(); try{
            // QRIS Manual orders start as UNPAID_VERIFICATION and every other payment as
            // PAY_ON_DELIVERY. `foodTotal` carries `cartTotal` only for food orders.
            o.put("id",id); o.put("schemaVersion",1); o.put("customerUid",appUid); o.put("service",service); o.put("merchantUid",selectedMerchantUid); o.put("merchantName",merchant); o.put("from",from); o.put("to",to); o.put("detail",detail); o.put("customer",sp.getString("name","Customer")); o.put("phone",sp.getString("phone","")); o.put("receiver",rn); o.put("receiverPhone",rp); o.put("schedule","Sekarang"); String cleanPayment=PaymentLabels.label(payment); o.put("payment",cleanPayment); o.put("paymentStatus",cleanPayment.equals("QRIS Manual")?"UNPAID_VERIFICATION":"PAY_ON_DELIVERY"); o.put("distance",lastKm); int total=Math.max(0,lastFare); o.put("fare",total); o.put("foodTotal",service.equals("Antar Makanan")?cartTotal:0); o.put("originalFare",lastFare); o.put("driverCommission",0); o.put("merchantCommission",0); o.put("discount",discount); o.put("voucher",code); LocationNotes334.apply(o);
            // `merchantReady` is false only for food orders. Orders start as SEARCHING, which
            // submitOrderResult also assumes, and the app version sent is the same 529 that
            // checkUpdate compares against. A JSON error is reported and the order is not
            // submitted.
            o.put("status","SEARCHING"); o.put("merchantReady",!service.equals("Antar Makanan")); o.put("createdAt",System.currentTimeMillis()); o.put("customerAppVersion",529); }catch(Exception e){String m=e.getMessage(); ReliableOrderSubmit.message(this,"error",m==null?"Pesanan belum lengkap. Periksa koneksi dan hitung ulang rute.":m); return;}
        submitOrder(id,o,false);
    }
    /**
     * Location, picked-address and profile-photo data are added to the order just before
     * ReliableOrderSubmit sends it.
     */
    void submitOrder(String id,JSONObject o,boolean retried){ SafeGeo.enrich(o); AddressPicker.enrich(o); CustomerProfilePhoto.attachToOrder(this,o); ReliableOrderSubmit.submit(this,id,o); }
    void submitOrderRetry(String id,JSONObject o,boolean refreshed,String error){
        // Only a refreshed session leads to another attempt, passing `retried` so the next failure
        // is not retried again.
        if(refreshed){ submitOrder(id,o,true); return; }
        toast("Server belum dapat dihubungi. Periksa internet.");
    }
    void submitOrderResult(String id,boolean retried,JSONObject o,boolean ok,String body){
        // On success the order becomes active and `lastStatus` is set to SEARCHING, so the first
        // poll notifies only if the status already moved on. The id is prepended to the history
        // string, giving "id|older|…".
        if(ok){ activeId=id; lastStatus="SEARCHING"; sp.edit().putString("activeOrder",id).putString("history",id+"|"+sp.getString("history","")).apply(); tracking(); return; }
        // An auth failure is recognised from the body text (401 or permission denied). The cached
        // token is cleared and the order is resent once with `retried` true; a second failure
        // falls through to the toast.
        if(!retried&&(body.contains("401")||body.contains("Permission denied")||body.contains("permission_denied"))){ fb.token=""; toast("Menyambungkan ulang ke server…"); submitOrder(id,o,true); return; }
        // Permission-denied text is checked before 401, and anything else is reported as a
        // connection problem.
        toast("Pesanan belum terkirim: "+(body.contains("Permission denied")||body.contains("permission_denied")?"akses server ditolak":body.contains("401")?"sesi server habis":"periksa koneksi internet"));
    }
    /**
     * The Jastip and Mart trackers get the first chance to claim the active order; only when both
     * decline is the legacy card built and restyled.
     */
    void tracking(){ if(JastipOrder275.tracking(this)) return; if(MartUI.tracking(this)) return; trackingLegacy(); StoryboardCustomer.restyle(this); }
    /**
     * Builds the card and assigns the track* fields that orderPolled fills. It ends with one
     * immediate poll rather than waiting for the next 7-second tick.
     */
    void trackingLegacy(){ clear(); content.addView(text("Pesanan Aktif",22,INK,true)); LinearLayout card=new LinearLayout(this); card.setOrientation(LinearLayout.VERTICAL); card.setPadding(dp(16),dp(13),dp(16),dp(13)); card.setBackground(round(Color.WHITE,18)); trackStatus=text("Memuat status…",17,GREEN,true); trackDriver=text("Menunggu informasi driver",14,INK,true); trackRoute=text("Rute sedang dimuat",13,GRAY,false); trackSummary=text("",13,INK,true); card.addView(trackStatus); card.addView(trackDriver); card.addView(trackRoute); card.addView(trackSummary); content.addView(card); LinearLayout row=new LinearLayout(this); trackMap=button("PETA LANGSUNG"); trackCall=button("HUBUNGI"); trackCall.setBackground(round(Color.rgb(31,41,55),14)); LinearLayout.LayoutParams half=new LinearLayout.LayoutParams(0,dp(52),1); half.setMargins(dp(2),dp(8),dp(2),0); row.addView(trackMap,half); row.addView(trackCall,half); content.addView(row); Button tools=button("DETAIL & BANTUAN"); tools.setTextColor(INK); tools.setBackground(round(Color.WHITE,14)); content.addView(tools,new LinearLayout.LayoutParams(-1,dp(48))); trackCancel=button("Batalkan pesanan"); trackCancel.setTextColor(Color.rgb(185,28,28)); trackCancel.setBackground(round(Color.WHITE,14)); LinearLayout.LayoutParams cancelParams=new LinearLayout.LayoutParams(-1,dp(48)); cancelParams.setMargins(0,dp(5),0,0); content.addView(trackCancel,cancelParams); trackMap.setOnClickListener(v->driverMap()); trackCall.setOnClickListener(v->contactDriver()); tools.setOnClickListener(v->orderTools()); trackCancel.setOnClickListener(v->cancelDialog()); pollOrder(); }
    void trackingTapped(View v){ tracking(); }
    void orderTools(){ OrderIssueTools.showMenu(this); }
    /**
     * The index maps to menu position: 0 chat, 1 costs, 2 approval, 3 proof, 4 report, and any
     * other index reorders the active order. The helper's menu order must match.
     */
    void orderToolChoice(DialogInterface d,int w){ if(w==0)orderChat(); else if(w==1)costDetail(); else if(w==2)changeApproval(); else if(w==3)deliveryProof(); else if(w==4)reportIssue(); else reorder(activeId);}
    /**
     * Marks the active order with the chosen issue, status OPEN and a timestamp. Only after a
     * successful patch does it also open the help chat.
     */
    void reportIssue(){ String[] issues={"Driver tidak bergerak","Pesanan tidak sesuai","Barang rusak","Pesanan belum sampai","Masalah pembayaran","Lainnya"}; new android.app.AlertDialog.Builder(this).setTitle("Laporkan Masalah").setItems(issues,(d,w)->{ JSONObject x=new JSONObject(); try{x.put("issueType",issues[w]); x.put("issueStatus","OPEN"); x.put("issueReportedAt",System.currentTimeMillis());}catch(Exception e){} fb.patch("/orders/"+activeId,x,(ok,m)->{toast(ok?"Laporan dikirim ke Admin":"Laporan gagal dikirim"); if(ok) help();}); }).show(); }
    /**
     * The log joins "sender: message" blocks in the JSON key order. Sending writes under
     * /chats/<activeId>/<current millis>, so each message gets a time-based key, and empty text is
     * ignored.
     */
    void orderChat(){ CustomerChat.open(this); } void orderChatLoaded(boolean ok,String b){ LinearLayout box=new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); TextView log=text("Belum ada pesan.",13,INK,false); if(ok)try{JSONObject o=new JSONObject(b.equals("null")?"{}":b); StringBuilder s=new StringBuilder(); Iterator<String> it=o.keys(); while(it.hasNext()){JSONObject m=o.optJSONObject(it.next()); if(m!=null)s.append(m.optString("sender","KurirKu")).append(": ").append(m.optString("message","")).append("\n\n");} if(s.length()>0)log.setText(s.toString());}catch(Exception e){} EditText input=input("Tulis pesan untuk driver / merchant"); box.addView(log); box.addView(input); new android.app.AlertDialog.Builder(this).setTitle("Chat Pesanan").setView(box).setNegativeButton("TUTUP",null).setPositiveButton("KIRIM",(d,w)->{String m=input.getText().toString().trim(); if(m.isEmpty()) return; JSONObject x=new JSONObject(); try{x.put("sender","Customer"); x.put("senderUid",appUid); x.put("message",m); x.put("createdAt",System.currentTimeMillis());}catch(Exception e){} fb.put("/chats/"+activeId+"/"+System.currentTimeMillis(),x,(ok2,r)->toast(ok2?"Pesan terkirim":"Pesan gagal dikirim"));}).show(); }
    /**
     * Base prefers originalFare and food prefers foodTotal, then cartTotal. The total is fare plus
     * food plus extra; fare 12000, food 30000 and extra 5000 give 47000. The discount appears only
     * as its own line.
     */
    void costDetail(){ CustomerOrderFee.show(this); } void costDetailLoaded(boolean ok,String b){ if(!ok)return; try{JSONObject o=new JSONObject(b); int base=o.optInt("originalFare",o.optInt("fare",0)), disc=o.optInt("discount",0), food=o.optInt("foodTotal",o.optInt("cartTotal",0)), extra=o.optInt("additionalCost",0), sale=o.optInt("fare",0); String text="Ongkir dasar & jarak   "+rupiah(base)+"\nHarga makanan/barang   "+rupiah(food)+"\nBiaya tambahan   "+rupiah(extra)+"\nDiskon/voucher   -"+rupiah(disc)+"\n\nTOTAL   "+rupiah(sale+food+extra); new android.app.AlertDialog.Builder(this).setTitle("Rincian Biaya").setMessage(text).setPositiveButton("TUTUP",null).show(); }catch(Exception e){} }
    /**
     * The amount prefers proposedFare. The dialog opens only when that amount is above 0 or the
     * status is WAITING_APPROVAL.
     */
    void changeApproval(){ fb.get("/orders/"+activeId,(ok,b)->{if(!ok)return; try{JSONObject o=new JSONObject(b); int extra=o.optInt("proposedFare",o.optInt("additionalCost",0)); String note=o.optString("proposedDetail",o.optString("changeNote","Belum ada perubahan dari driver.")); if(extra<=0&&!o.optString("status","").equals("WAITING_APPROVAL")){toast("Belum ada perubahan yang perlu disetujui"); return;} new android.app.AlertDialog.Builder(this).setTitle("Persetujuan Perubahan").setMessage(note+"\n\nNilai perubahan: "+rupiah(extra)).setNegativeButton("TOLAK",(d,w)->approval(false,extra)).setPositiveButton("SETUJUI",(d,w)->approval(true,extra)).show(); }catch(Exception e){} }); }
    /**
     * Both answers set status SHOPPING, and `additionalCost` is written only on approval.
     */
    void approval(boolean yes,int extra){ JSONObject o=new JSONObject(); try{o.put("changeApproved",yes); o.put("changeRespondedAt",System.currentTimeMillis()); if(yes)o.put("additionalCost",extra); o.put("status","SHOPPING");}catch(Exception e){} fb.patch("/orders/"+activeId,o,(ok,m)->toast(ok?(yes?"Perubahan disetujui":"Perubahan ditolak"):"Gagal mengirim jawaban")); }
    /**
     * Takes the first of proofUrl, receiptUrl, deliveryProofUrl and proofImageBase64 whose key
     * exists. data:image values render in a WebView with &, ' and < escaped so the value stays
     * inside the src attribute; other values open through ACTION_VIEW.
     */
    void deliveryProof(){ fb.get("/orders/"+activeId,(ok,b)->{if(!ok)return; try{JSONObject o=new JSONObject(b); String url=o.optString("proofUrl",o.optString("receiptUrl",o.optString("deliveryProofUrl",o.optString("proofImageBase64","")))); if(url.isEmpty()){toast("Foto struk atau bukti belum diunggah"); return;} if(url.startsWith("data:image")){WebView image=new RecoveryWebView253(this); image.getSettings().setBuiltInZoomControls(true); image.loadDataWithBaseURL(null,"<html><body style='margin:0;background:#111'><img style='width:100%' src='"+url.replace("&","&amp;").replace("'","&#39;").replace("<","&lt;")+"'/></body></html>","text/html","UTF-8",null); new android.app.AlertDialog.Builder(this).setTitle("Foto Bukti").setView(image).setPositiveButton("TUTUP",null).show();} else startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(url)));}catch(Exception e){} }); }
    void cancelDialog(){ CancelUI.show(this); }
    /**
     * Only a successful cancel clears the active order, both in memory and in prefs, and returns
     * home.
     */
    void cancelFinished(boolean ok,String b){ toast(ok?"Pesanan dibatalkan":"Gagal membatalkan"); if(ok){activeId=""; sp.edit().remove("activeOrder").apply(); HomeBanner584.home(this);} }
    void cancelReasonChosen(String[] reasons,DialogInterface d,int w){ CustomerCancelGuard.cancel(this,reasons[w]); }
    /**
     * Reopens the order form filled from a past order. `merchantUid` is restored before orderForm
     * so createOrder sends it, and the destination is set afterwards because orderForm takes no
     * destination argument.
     */
    void reorder(String orderId){ fb.get("/orders/"+orderId,(ok,b)->{ if(!ok){toast("Data pesanan tidak tersedia"); return;} try{JSONObject x=new JSONObject(b); String service=x.optString("service","Ojek"); String merchant=x.optString("merchantName",""); String from=x.optString("from",""), to=x.optString("to",""), detail=x.optString("detail",""); selectedMerchantUid=x.optString("merchantUid",""); orderForm(service,merchant,from,detail); if(sharedDestination!=null)sharedDestination.setText(to); toast("Periksa kembali pesanan sebelum dikirim");}catch(Exception e){toast("Pesanan tidak dapat dimuat ulang");} }); }
    void rate(JSONObject order){ CustomerRating.open(this,order); }
    /**
     * The checked row maps to stars as 5 minus its position, so row 0 is 5 stars and row 4 is 1.
     * The same value goes to both driver and merchant ratings, and home is shown whatever the
     * patch result.
     */
    void rateChosen(String orderId, DialogInterface d, int which){ int stars=5-((AlertDialog)d).getListView().getCheckedItemPosition(); JSONObject rating=new JSONObject(); try{rating.put("driverRating",stars); rating.put("merchantRating",stars); rating.put("ratedAt",System.currentTimeMillis());}catch(Exception e){} fb.patch("/orders/"+orderId,rating,(ok,r)->HomeBanner584.home(this)); }
    void rateDismissed(DialogInterface d,int w){ HomeBanner584.home(this); }
    void accountMenu(){ CustomerHome.accountMenu(this); }
    /**
     * The index maps to menu position: 0 home, 1 profile, 2 addresses, 3 history, 4 favorites, 5
     * notifications, and any other index opens emergency.
     */
    void accountMenuChoice(DialogInterface d,int w){ if(w==0)HomeBanner584.home(this); else if(w==1)profile(false); else if(w==2)addressBook(); else if(w==3)history(); else if(w==4)favorites(); else if(w==5)notificationCenter(); else emergency(); }
    /**
     * ACTION_DIAL only pre-fills 112 in the dialer; the user still places the call.
     */
    void emergency(){ new android.app.AlertDialog.Builder(this).setTitle("Kontak Darurat & Bantuan").setMessage("Gunakan bantuan untuk masalah keselamatan, pesanan, pembayaran, atau barang.").setNegativeButton("BATAL",null).setNeutralButton("TELEPON 112",(d,w)->startActivity(new Intent(Intent.ACTION_DIAL,Uri.parse("tel:112")))).setPositiveButton("WHATSAPP KURIRKU",(d,w)->help()).show(); }
    /**
     * Values are saved trimmed. The home address then pre-fills every new destination field
     * through `input()`.
     */
    void addressBook(){ clear(); back(); content.addView(text("Alamat Tersimpan",22,INK,true)); content.addView(text("Alamat rumah otomatis dipakai sebagai tujuan.",13,GRAY,false)); EditText home=input("Alamat rumah lengkap"); home.setText(sp.getString("addressHome","")); EditText work=input("Alamat kantor / alamat lain"); work.setText(sp.getString("addressWork","")); content.addView(home); content.addView(work); Button save=button("SIMPAN ALAMAT"); content.addView(save,new LinearLayout.LayoutParams(-1,dp(54))); save.setOnClickListener(v->{sp.edit().putString("addressHome",home.getText().toString().trim()).putString("addressWork",work.getText().toString().trim()).apply(); toast("Alamat tersimpan"); HomeBanner584.home(this);}); }
    /**
     * The list shows a placeholder when an address is missing, but choosing that row sets an empty
     * field.
     */
    void selectAddress(EditText f){ String[] a={"Rumah\n"+sp.getString("addressHome","Belum diisi"),"Kantor / lainnya\n"+sp.getString("addressWork","Belum diisi")}; new android.app.AlertDialog.Builder(this).setTitle("Pilih alamat").setItems(a,(d,w)->f.setText(sp.getString(w==0?"addressHome":"addressWork",""))).setPositiveButton("KELOLA ALAMAT",(d,w)->addressBook()).show(); }
    void notificationCenter(){ CustomerAdminNotifications.open(this,appUid,fb.token,""); }
    /**
     * Only the first http(s) URL in the text is followed. `getResponseCode` forces the request,
     * and `getURL` then returns the address after any redirects. Text without a URL comes back
     * unchanged so pasted coordinates still parse, and it must run off the main thread.
     */
    String expand(String text) throws Exception{ Matcher m=Pattern.compile("https?://\\S+").matcher(text); if(!m.find())return text; HttpURLConnection c=(HttpURLConnection)new URL(m.group()).openConnection(); try{ c.setInstanceFollowRedirects(true); c.setConnectTimeout(10000); c.getResponseCode(); return c.getURL().toString(); } finally { c.disconnect(); } }
    void history(){ HistoryReference133.show(this); }
    void historyItemTapped(String id,View v){ historyAction(id); }
    void historyAction(String id){ activeId=id; tracking(); }
    /**
     * Choice 0 tracks the tapped order; any other choice reorders it.
     */
    void historyActionChoice(String id,DialogInterface d,int w){ if(w==0){activeId=id; tracking();} else reorder(id); }
    void pollAnnouncement(){ CustomerBackground84.foregroundTick(this); }
    void announcementLoaded(boolean ok,String body){
        // Picks the entry with the largest createdAt; ties keep the first seen, and entries with
        // no createdAt are never chosen. The id is stored before notifying, so later polls see it
        // as already shown. Request code 520 with FLAG_UPDATE_CURRENT reuses one pending intent,
        // and notification id 529 makes a newer announcement replace the older one.
        if(!ok)return; try{JSONObject o=new JSONObject(body.equals("null")?"{}":body); String id=""; JSONObject newest=null; long latest=0; Iterator<String> it=o.keys(); while(it.hasNext()){String key=it.next(); JSONObject a=o.optJSONObject(key); if(a!=null&&a.optLong("createdAt")>latest){latest=a.optLong("createdAt"); id=key; newest=a;}} if(newest==null||id.equals(sp.getString("lastAnnouncementId",""))) return; String title=newest.optString("title","Pengumuman KurirKu"), msg=newest.optString("message",""); sp.edit().putString("lastAnnouncementId",id).putString("announcementTitle",title).putString("announcementMessage",msg).putString("announcementId",id).apply(); PendingIntent open=PendingIntent.getActivity(this,520,new Intent(this,MainActivity.class).putExtra("announcement",true),PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE); Notification.Builder n=Build.VERSION.SDK_INT>=26?new Notification.Builder(this,"orders"):new Notification.Builder(this); n.setSmallIcon(R.drawable.ic_app).setContentTitle(title).setContentText(msg).setStyle(new Notification.BigTextStyle().bigText(msg)).setAutoCancel(true).setContentIntent(open).setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)); ((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).notify(529,n.build());}catch(Exception e){}
    }
    void pollOrder(){ CustomerTracking86.poll(this); }
    void orderPolled(boolean ok,String b){
        // A status change notifies once before `lastStatus` is updated. Minutes are max(5, ceil(km
        // × 3.2)): 4 km gives ceil(12.8) = 13, and 1 km gives 3.2, rounded up to 4 and then raised
        // to 5. The card updates only if trackingLegacy built it. The map needs a driver uid or
        // name, and calling also needs a phone.
        if(!ok)return; try{JSONObject o=new JSONObject(b); String s=o.optString("status","SEARCHING"); if(!s.equals(lastStatus)){notifyStatus(s);lastStatus=s;} activeDriverPhone=o.optString("driverPhone",o.optString("driverWhatsapp","")); double km=o.optDouble("distance",0); int min=Math.max(5,(int)Math.ceil(km*3.2)); if(trackStatus!=null){trackStatus.setText(human(s)+"\n#"+activeId); String name=o.optString("driverName",""); trackDriver.setText(name.isEmpty()?"Driver sedang dicari":name+(o.optString("driverPlate","").isEmpty()?"":"  •  "+o.optString("driverPlate"))); trackRoute.setText("PENGAMBILAN\n"+shortAddress(o.optString("from",""))+"\n\nPENGANTARAN\n"+shortAddress(o.optString("to",""))); trackSummary.setText((km>0?String.format(Locale.US,"%.1f km  •  ±%d menit\n",km,min):"")+rupiah(o.optInt("fare"))+"  •  "+PaymentLabels.label(PaymentLabels.fromOrder(o))); boolean hasDriver=!o.optString("driverUid","").isEmpty()||!name.isEmpty(); trackMap.setEnabled(hasDriver); trackCall.setEnabled(hasDriver&&!activeDriverPhone.isEmpty()); trackCancel.setVisibility(s.equals("COMPLETED")||s.equals("CANCELLED")?View.GONE:View.VISIBLE); }
            // When the polled order has ended but prefs hold a different active order, tracking
            // switches to that id and returns. An old order opened from history therefore cannot
            // clear the current one.
            if(OrderState84.finishedStatus(s)||OrderState84.closedFailure(s)){ String kept=sp.getString("activeOrder",""); if(!kept.isEmpty()&&!kept.equals(activeId)){activeId=kept; return;} }
            // A finished order opens the rating and clears the active order. A failed or closed
            // one clears it and returns home.
            if(OrderState84.finishedStatus(s)){rate(o); activeId=""; sp.edit().remove("activeOrder").apply();} else if(OrderState84.closedFailure(s)){activeId=""; sp.edit().remove("activeOrder").apply(); HomeBanner584.home(this);}
        }catch(Exception e){}
    }
    /**
     * Removes "Indonesia", collapses any ", ," left behind and trims. "Jl. Mawar 5, Batu,
     * Indonesia" becomes "Jl. Mawar 5, Batu,". Text over 105 characters is cut to 102 plus an
     * ellipsis.
     */
    String shortAddress(String s){ String x=s.replace("Indonesia","").replaceAll(",\\s*,",",").trim(); return x.length()>105?x.substring(0,102)+"…":x; }
    /**
     * The order's own driverLat is used when non-zero. Otherwise the driver record is read,
     * accepting lat/lon or driverLat/driverLon. A latitude of 0 counts as no fix.
     */
    void driverMap(){ fb.get("/orders/"+activeId,(ok,o)->{ if(!ok)return; try{JSONObject x=new JSONObject(o); double la=x.optDouble("driverLat",0),lo=x.optDouble("driverLon",0); if(la!=0){openDriverMap(la,lo); return;} String uid=x.optString("driverUid",""); if(uid.isEmpty()){toast("Driver belum ditemukan");return;} fb.get("/drivers/"+uid,(ok2,d2)->{ if(!ok2){toast("Posisi driver belum tersedia"); return;} try{JSONObject dr=new JSONObject(d2); double la2=dr.optDouble("lat",dr.optDouble("driverLat",0)),lo2=dr.optDouble("lon",dr.optDouble("driverLon",0)); if(la2==0)toast("Menunggu pembaruan GPS driver"); else openDriverMap(la2,lo2);}catch(Exception e){toast("Posisi driver belum tersedia");}});}catch(Exception e){}});}
    /**
     * Each open creates a new WebView with JavaScript on and no cache. Dismissing stops the live
     * poller and nulls `liveMap`, so pending callbacks find no map to draw into. The window size
     * is set after `show()`, and the first refresh comes after 2 s.
     */
    void openDriverMap(double la,double lo){ liveMap=new RecoveryWebView253(this); liveMap.getSettings().setJavaScriptEnabled(true); liveMap.getSettings().setCacheMode(android.webkit.WebSettings.LOAD_NO_CACHE); liveMap.clearCache(true); liveMap.setLayoutParams(new ViewGroup.LayoutParams(-1,dp(520))); VectorMaps.showUrl(liveMap,osmMapUrl(la,lo)); LinearLayout box=new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); box.setPadding(0,0,0,0); box.addView(liveMap,new LinearLayout.LayoutParams(-1,dp(520))); liveMapDialog=new android.app.AlertDialog.Builder(this).setTitle("Posisi Driver Real-time").setView(box).setNegativeButton("TUTUP",null).create(); liveMapDialog.setOnDismissListener(d->{timer.removeCallbacks(liveMapPoller); liveMap=null;}); liveMapDialog.show(); if(liveMapDialog.getWindow()!=null)liveMapDialog.getWindow().setLayout(-1,dp(650)); timer.removeCallbacks(liveMapPoller); timer.postDelayed(liveMapPoller,2000);}
    String osmMapUrl(double la,double lo){ return VectorMaps.url(la,lo); }
    /**
     * Runs only while in the foreground with a map open and an active order; otherwise it stops
     * until openDriverMap posts it again. It re-posts 4 s after the order response arrives, so
     * slow responses delay refreshes instead of stacking them. Driver-record coordinates are
     * preferred and default to the order's.
     */
    Runnable liveMapPoller=new Runnable(){public void run(){ if(!inForeground||isFinishing()||isDestroyed()) return; if(liveMap!=null&&!activeId.isEmpty()){ fb.get("/orders/"+activeId,(ok,o)->{ if(ok)try{JSONObject x=new JSONObject(o); double la=x.optDouble("driverLat",0),lo=x.optDouble("driverLon",0); String uid=x.optString("driverUid",""); if(!uid.isEmpty()){ fb.get("/drivers/"+uid,(ok2,d)->{ if(ok2)try{JSONObject dr=new JSONObject(d); double a=dr.optDouble("lat",dr.optDouble("driverLat",la)),b=dr.optDouble("lon",dr.optDouble("driverLon",lo)); if(a!=0&&liveMap!=null)VectorMaps.showUrl(liveMap,osmMapUrl(a,b));}catch(Exception e){}}); } else if(la!=0) VectorMaps.showUrl(liveMap,osmMapUrl(la,lo)); }catch(Exception e){} timer.postDelayed(this,4000); }); } } };
    /**
     * Every 7 s it runs the announcement tick, then, only with an active order, publishes the
     * customer location and polls the order. Once in the background it stops until onResume posts
     * it again.
     */
    Runnable poller=new Runnable(){public void run(){ if(!inForeground||isFinishing()||isDestroyed()) return; pollAnnouncement(); if(!activeId.isEmpty()){publishCustomerLocation();pollOrder();} timer.postDelayed(this,7000);}};
    /**
     * A customer without a saved name goes to the profile first. The screen changes only while
     * home still shows, so a form or tracking opened meanwhile (share, notification) stays.
     */
    void startApp(){ if(isFinishing()||isDestroyed())return; started=true; HomeReference.Session h=HomeReference.SESSIONS.get(this); if(h!=null&&h.alive()){ if(sp.getString("name","").isEmpty())profile(true); else HomeBanner584.home(this); } timer.removeCallbacks(poller); timer.post(poller); }
    void voucherThenOrder(String service,String merchant,String from,String to,String detail,String rn,String rp,String payment){
        createOrder(service,merchant,from,to,detail,rn,rp,payment,0,""); return;
    }
    void voucherChosen(EditText voucher, String service,String merchant,String from,String to,String detail,String rn,String rp,String payment, DialogInterface dialog,int which){ checkVoucher(voucher.getText().toString(),discount->createOrder(service,merchant,from,to,detail,rn,rp,payment,discount,voucher.getText().toString())); }
    void orderWithoutVoucher(String service,String merchant,String from,String to,String detail,String rn,String rp,String payment,DialogInterface d,int w){ createOrder(service,merchant,from,to,detail,rn,rp,payment,0,""); }
    void checkVoucher(String code,Discount cb){ cb.use(0); }
    /**
     * Applies only when the voucher is active: min(maxDiscount, defaulting to 5000, and lastFare ×
     * percent / 100) with integer division. Fare 20000 at 10% gives min(5000, 2000) = 2000.
     */
    void voucherChecked(Discount cb,boolean ok,String body){ int d=0; if(ok)try{JSONObject o=new JSONObject(body); if(o.optBoolean("active",false))d=Math.min(o.optInt("maxDiscount",5000),lastFare*o.optInt("percent",0)/100);}catch(Exception e){} toast(d>0?"Voucher berhasil: -"+rupiah(d):"Voucher tidak berlaku"); cb.use(d);}
    /**
     * Callback that receives the discount amount in the same units as `lastFare`.
     */
    interface Discount{void use(int discount);}
    String human(String s){ return OrderState84.label(s); }
    /**
     * Requests only the missing permissions under request code 9. Notification permission is
     * requested only on API 33 and above, where it became a runtime permission.
     */
    void permissions(){ ArrayList<String> p=new ArrayList<>(); if(checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)!=PackageManager.PERMISSION_GRANTED)p.add(Manifest.permission.ACCESS_FINE_LOCATION); if(Build.VERSION.SDK_INT>=33&&checkSelfPermission("android.permission.POST_NOTIFICATIONS")!=PackageManager.PERMISSION_GRANTED)p.add("android.permission.POST_NOTIFICATIONS"); if(!p.isEmpty())requestPermissions(p.toArray(new String[0]),9); }
    /**
     * Results go only to ChatTools107, so a location grant does not re-run fillMyLocation by
     * itself.
     */
    @Override public void onRequestPermissionsResult(int c,String[] pp,int[] r){ super.onRequestPermissionsResult(c,pp,r); ChatTools107.permission(this,c,r); }
    /**
     * Does nothing without permission or without a cached fix, and the patch result is ignored. It
     * only adds customer coordinates and their timestamp to the active order.
     */
    void publishCustomerLocation(){ if(checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)!=PackageManager.PERMISSION_GRANTED)return; try{LocationManager lm=(LocationManager)getSystemService(LOCATION_SERVICE); Location l=lm.getLastKnownLocation(LocationManager.GPS_PROVIDER); if(l==null)l=lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER); if(l==null)return; JSONObject o=new JSONObject(); o.put("customerLat",l.getLatitude()); o.put("customerLon",l.getLongitude()); o.put("customerLocationUpdatedAt",System.currentTimeMillis()); fb.patch("/orders/"+activeId,o,(ok,m)->{});}catch(Exception e){}}
    /**
     * The version is compared with 529. A minimum above it forces the update; otherwise a latest
     * above it prompts unless that exact version was skipped (latest defaults to the minimum). Min
     * 500 and latest 530 with no skip flag gives the optional dialog. A failed fetch or parse
     * falls through to startApp.
     */
    void checkUpdate(){ fb.get("/appConfig/customer",(ok,body)->{if(ok)try{JSONObject o=new JSONObject(body.equals("null")?"{}":body); int min=o.optInt("minVersionCode",0),latest=o.optInt("latestVersionCode",min); if(min>529){showUpdate(o,true);return;} if(latest>529&&!sp.getBoolean("skipUpdate"+latest,false)){showUpdate(o,false);return;} }catch(Exception e){} startApp(); }); }
    /**
     * The skip flag is keyed by latestVersionCode, so a later release prompts again. A forced
     * dialog cannot be dismissed (PERBARUI leaves it up) and never calls startApp.
     */
    void showUpdate(JSONObject o,boolean force){ String url=o.optString("updateUrl",""); Runnable update=()->{ if(!url.isEmpty())startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(url))); else help();}; android.app.AlertDialog.Builder b=new android.app.AlertDialog.Builder(this).setTitle(force?"Pembaruan diperlukan":"Versi baru tersedia").setMessage(o.optString("message","Perbarui KurirKu untuk fitur dan keamanan terbaru.")).setPositiveButton("PERBARUI",(d,w)->update.run()); if(force)b.setCancelable(false); else { b.setNegativeButton("NANTI",(d,w)->sp.edit().putBoolean("skipUpdate"+o.optInt("latestVersionCode",0),true).apply()); b.setOnDismissListener(d->startApp()); } android.app.AlertDialog shown=b.show(); if(force)shown.getButton(android.app.AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->update.run()); }
    /**
     * Opens a WhatsApp chat with a pre-filled greeting through ACTION_VIEW.
     */
    void help(){ startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/6280000000000?text="+Uri.encode("Halo Admin KurirKu, saya membutuhkan bantuan.")))); }
    /**
     * Keeps digits only and turns a leading 0 into the 62 country code, so "0812-345" becomes
     * "62812345". The message includes the active order id.
     */
    void contactDriver(){ if(activeDriverPhone.isEmpty()){toast("Nomor driver belum tersedia");return;} String n=activeDriverPhone.replaceAll("[^0-9]",""); if(n.startsWith("0"))n="62"+n.substring(1); startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("https://wa.me/"+n+"?text="+Uri.encode("Halo Driver KurirKu, saya customer untuk pesanan "+activeId)))); }
    /**
     * Passes the stored announcementId so the notification center can show that particular
     * announcement.
     */
    void showAnnouncement(){ CustomerAdminNotifications.open(this,appUid,fb.token,sp.getString("announcementId","")); }
    /**
     * Channels exist only from API 26. "orders" is also the channel the announcement builder uses,
     * and re-creating an existing channel on each launch is harmless.
     */
    void channel(){ if(Build.VERSION.SDK_INT>=26){NotificationManager nm=(NotificationManager)getSystemService(NOTIFICATION_SERVICE); NotificationChannel c=new NotificationChannel("orders","Status Pesanan",NotificationManager.IMPORTANCE_HIGH); c.enableVibration(true); nm.createNotificationChannel(c);} }
    void notifyStatus(String s){ CustomerBackground84.orderStatus(this,activeId,s); }
    /**
     * The `sp` parameter is the text size in scaled pixels and shadows the preferences field
     * inside this method.
     */
    TextView text(String t,int sp,int c,boolean b){TextView x=new TextView(this);x.setText(t);x.setTextSize(sp);x.setTextColor(c);x.setPadding(dp(6),dp(8),dp(6),dp(8));if(b)x.setTypeface(null,Typeface.BOLD);return x;}
    /**
     * Every field gets AddressPicker binding. The hint "Alamat tujuan lengkap" is what triggers
     * the home-address pre-fill, so changing that hint in orderFormLegacy stops the pre-fill.
     */
    EditText input(String h){EditText e=new EditText(this);e.setHint(h);e.setTextSize(15);e.setPadding(dp(12),dp(10),dp(12),dp(10));if(h.equals("Alamat tujuan lengkap")) e.setText(sp.getString("addressHome",""));AddressPicker.bind(this,e);return e;}
    /**
     * Default action button: green rounded background, white bold 13sp text, and all-caps off so
     * labels show exactly as written.
     */
    Button button(String t){Button b=new Button(this);b.setText(t);b.setTextSize(13);b.setTextColor(Color.WHITE);b.setTypeface(null,Typeface.BOLD); b.setAllCaps(false); b.setBackground(round(GREEN,15));return b;}
    GradientDrawable round(int c,int r){GradientDrawable d=new GradientDrawable();d.setColor(c);d.setCornerRadius(dp(r));return d;}
    /**
     * Converts dp to pixels, rounding to the nearest: 13dp at density 1.5 is 19.5 + 0.5, giving
     * 20.
     */
    int dp(int v){return(int)(v*getResources().getDisplayMetrics().density+.5f);}
    /**
     * Formats with the Indonesian currency format and drops the ",00" fraction, so 15000 shows
     * without cents.
     */
    String rupiah(int n){return NumberFormat.getCurrencyInstance(new Locale("id","ID")).format(n).replace(",00","");}
    /**
     * Every message uses the long duration.
     */
    void toast(String s){Toast.makeText(this,s,Toast.LENGTH_LONG).show();}
}
