/*
 * Runs the fee step, then for services containing "jastip" or "titip" copies the text after the
 * detail's "CATATAN:" line into notes (600-character limit) and lifts prefixed lines into
 * pickupNote and destinationNote.
 */
package id.biz.satset.delivery;

import java.util.Locale;

import org.json.JSONObject;

public final class LocationNotes334{
public static void apply(JSONObject order) throws Exception{
CustomerOrderFee.apply(order);
String type=order.optString("service","").toLowerCase(Locale.ROOT);
if(!type.contains("jastip")&&!type.contains("titip"))return;
String detail=order.optString("detail","");
int offset=detail.indexOf("\nBATAS ANGGARAN (estimasi barang): Rp");
// The search starts at the budget line if there is one, otherwise at 0; start+10 skips the
// 10-character marker.
int start=detail.indexOf("\nCATATAN: ",Math.max(0,offset));
if(start<0)return;
String note=detail.substring(start+10);
if(note.length()>600)throw new IllegalArgumentException("Catatan maksimal 600 karakter.");
// An existing notes value is kept.
if(order.optString("notes","").isEmpty())order.put("notes",note);
for(String line:note.split("\n")){
String prefix="Toko / catatan belanja: ";
if(line.startsWith(prefix))order.put("pickupNote",line.substring(prefix.length()));
prefix="Detail alamat pengantaran: ";
if(line.startsWith(prefix))order.put("destinationNote",line.substring(prefix.length()));
}
}
}
