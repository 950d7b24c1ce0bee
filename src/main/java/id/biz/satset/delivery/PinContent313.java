/*
 * Fills an HTML sheet template from the text produced for the pickup PIN. If the text starts with
 * exactly six digits, it shows them as separate digit boxes with a verification guide. Otherwise
 * it shows the whole text, escaped, as a notice. Each {{...}} placeholder is replaced with content
 * for the ready or the unavailable state.
 */
package id.biz.satset.delivery;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Builds the HTML for the pickup PIN sheet from its template. */
public final class PinContent313 {
    /**
     * & is replaced first, otherwise the ampersands of the entities added after it would be
     * escaped again. For example, "a<b" gives "a&lt;b".
     */
    static String escape(String value) {
        return value.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    /**
     * Arguments are inserted without escaping, so only fixed text without markup should be passed.
     */
    static String step(String number, String title, String body) {
        return "<div class=\"step\"><span class=\"number\">" + number + "</span>"
                + "<div><b>" + title + "</b><p>" + body + "</p></div></div>";
    }

    public static String render(String template, String message) {
        String value = message == null ? "PIN belum dapat dimuat. Silakan coba kembali." : message.trim();
        // The lookahead requires a non-digit or the end after the six digits.
        // "123456\n\nSebutkan..." yields 123456, while "1234567" finds nothing and renders as
        // unavailable.
        Matcher found = Pattern.compile("^([0-9]{6})(?=\\D|$)").matcher(value);
        boolean ready = found.find();
        String pin = ready ? found.group(1) : "";
        String main;
        String guide = "";

        if (ready) {
            // The PIN holds only digits, so it goes into the attribute and the boxes without
            // escaping.
            StringBuilder boxes = new StringBuilder("<div class=\"digits\" aria-label=\"PIN pengambilan ")
                    .append(pin)
                    .append("\">");
            for (char digit : pin.toCharArray()) {
                boxes.append("<span class=\"digit\">").append(digit).append("</span>");
            }
            boxes.append("</div><p class=\"pin-caption\">Sebutkan kode ini kepada driver<br>saat pesanan siap diserahkan.</p>");
            main = boxes.toString();
            guide = "<section class=\"guide\"><h2>Sebelum memberikan PIN</h2>"
                    + step("1", "Cocokkan driver", "Periksa nama, kendaraan, dan nomor polisi di pesanan.")
                    + step("2", "Pastikan pesanan sudah sesuai", "Berikan PIN saat driver tiba dan pesanan siap diambil.")
                    + step("3", "Driver memverifikasi PIN", "Driver memasukkan kode untuk melanjutkan pengantaran.")
                    + "</section>";
        } else {
            // Newlines become line breaks after escaping, so the inserted <br> tags are not
            // escaped themselves.
            main = "<div class=\"empty\">" + escape(value).replace("\n", "<br>") + "</div>";
        }

        // String.replace swaps every occurrence of each placeholder, not only the first.
        return template
                .replace("{{STATE}}", ready ? "ready" : "unavailable")
                .replace("{{TITLE}}", ready ? "PIN pengambilan" : "PIN belum tersedia")
                .replace("{{INTRO}}", ready
                        ? "Cocokkan driver. Serahkan pesanan dengan aman."
                        : "Periksa keterangan berikut sebelum melakukan pengambilan.")
                .replace("{{LABEL}}", ready ? "KODE PESANANMU" : "INFORMASI PESANAN")
                .replace("{{BADGE}}", ready ? "PIN TERSEDIA" : "PERIKSA STATUS")
                .replace("{{CONTENT}}", main)
                .replace("{{GUIDE}}", guide);
    }
}
