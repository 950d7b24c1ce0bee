/*
 * Turns raw login error text into a message with a diagnostic code and shows it through
 * SessionRecovery178. The first array entry found in the text sets the code. Failing that, known
 * phrases give LOGIN_REQUIRED, SESSION_INCOMPLETE or SESSION_ID_CHANGED, and "Autentikasi gagal
 * (401)" gives AUTH_HTTP_401.
 */
package id.biz.satset.delivery;

public final class LoginDiagnostics242{
public static void show(android.content.Context context,String message){
SessionRecovery178.show(context,message(message));
}
public static String message(String raw){
// Null input yields AUTH_UNKNOWN.
String text=raw==null?"":raw;
String[] codes=new String[]{
"INVALID_REFRESH_TOKEN","TOKEN_EXPIRED","USER_DISABLED","USER_NOT_FOUND",
"API_KEY_INVALID","API_KEY_SERVICE_BLOCKED","PROJECT_NUMBER_MISMATCH",
"INVALID_GRANT","UnknownHostException","SocketTimeoutException",
"SSLHandshakeException","ConnectException"};
String code="AUTH_UNKNOWN";
for(String value:codes){
if(text.contains(value)){code=value;break;}
}
if(code.equals("AUTH_UNKNOWN")&&(text.contains("Silakan masuk Google kembali")||text.contains("Silakan masuk Google untuk melanjutkan")))code="LOGIN_REQUIRED";
else if(code.equals("AUTH_UNKNOWN")&&text.contains("Sesi tidak lengkap"))code="SESSION_INCOMPLETE";
else if(code.equals("AUTH_UNKNOWN")&&text.contains("Identitas sesi berubah"))code="SESSION_ID_CHANGED";
else if(code.equals("AUTH_UNKNOWN")){java.util.regex.Matcher m=java.util.regex.Pattern.compile("Autentikasi gagal \\((\\d{3})\\)").matcher(text);if(m.find())code="AUTH_HTTP_"+m.group(1);}
// Only the INVALID_, TOKEN_, USER_ and SESSION_ codes and LOGIN_REQUIRED get re-login advice.
// Network, API-key, HTTP and unknown codes ask for a screenshot instead.
boolean relogin=code.startsWith("INVALID_")||code.startsWith("TOKEN_")||code.startsWith("USER_")||code.startsWith("SESSION_")||code.equals("LOGIN_REQUIRED");
return "Sesi Firebase belum dapat disiapkan.\n\nKode: "+code+"\n\n"+(relogin?"Keluar dari akun, lalu masuk kembali dengan akun Google yang sama.":"Kirim tangkapan layar pesan ini agar penyebabnya dapat diperiksa.");
}
}
