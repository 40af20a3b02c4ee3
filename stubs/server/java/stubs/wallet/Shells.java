/*
 * Static documents and web pages of the wallet backend stand-in (WalletServer): the wdocs JSON under
 * url_website (from seed.json "wdocs", keyed by the path after wdocs/<country>/<programId>/), plain
 * HTML web-shell pages (one per module, echoing what the app posts), placeholder images, and the
 * profile photos the app uploaded.
 */
package stubs.wallet;

import com.google.gson.JsonElement;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Map;
import javax.imageio.ImageIO;

import stubs.wallet.Bank.User;
import stubs.wallet.WalletServer.Fail;
import stubs.wallet.WalletServer.Reply;

final class Shells {
    private Shells() {
    }

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** A solid placeholder image, its colour taken from the name so that images tell apart. */
    static Reply image(String name, String format) throws Exception {
        BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        Color c = Color.getHSBColor((name.hashCode() & 0xff) / 255f, 0.5f, 0.8f);
        for (int x = 0; x < 48; x++) for (int y = 0; y < 48; y++) img.setRGB(x, y, c.getRGB());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, format, out);
        return new Reply(200, "image/" + (format.equals("jpg") ? "jpeg" : format), out.toByteArray());
    }

    static void register(WalletServer srv) {
        final Bank b = srv.bank;

        srv.on("*", "wdocs/" + Routes.S + "/" + Routes.S + "/(.+)", (r, m) -> {
            String rest = m.group(3);
            JsonElement doc = b.seed.getAsJsonObject("wdocs").get(rest);
            if (doc != null) return doc;
            if (rest.endsWith(".png") || rest.endsWith(".jpg")) return image(rest, rest.endsWith(".png") ? "png" : "jpg");
            if (rest.endsWith(".html")) {
                String title = rest.replace(".html", "").replace('/', ' ');
                return Reply.html("<html><head><title>" + esc(title) + "</title></head><body><h1>" + esc(title) + "</h1><p>"
                        + esc(b.program(m.group(2)) == null ? "" : Bank.s(b.program(m.group(2)), "programName")) + ": " + esc(title) + ".</p></body></html>");
            }
            throw new Fail(404, "No such document: " + rest);
        });
        srv.on("GET", "(?:img|exmodule/retail/icons)/(.+)\\.(png|jpg)", (r, m) -> image(m.group(1), m.group(2)));
        srv.on("GET", Routes.G + "/pic/" + Routes.S + "/" + Routes.S + "/" + Routes.S + "\\.jpg", (r, m) -> {
            User u = b.byAccount(m.group(3));
            if (u == null || u.pic == null || !m.group(4).equals(u.picKey)) throw new Fail(404, "No picture");
            return new Reply(200, "image/jpeg", u.pic);
        });
        srv.on("GET", "r/([A-Za-z0-9]+)", (r, m) -> {
            String to = b.shortUrls.get(m.group(1));
            if (to == null) throw new Fail(404, "Unknown link");
            r.ex.getResponseHeaders().set("Location", to);
            return new Reply(302, "text/plain", new byte[0]);
        });
        srv.on("GET", "eCard", (r, m) -> {
            for (User u : b.users.values()) {
                for (com.google.gson.JsonObject c : u.ecards) {
                    boolean byTxn = Bank.s(c, "txnId").equals(r.p("txnId"));
                    boolean byCard = Bank.s(c, "ccNum").equals(r.p("pan")) && Bank.s(c, "cvv2").equals(r.p("cvv2"));
                    if (byTxn || byCard) {
                        return Reply.html("<html><head><title>e-Card</title></head><body><h1>e-Card</h1><p>Card " + esc(Wallet.mask(Bank.s(c, "ccNum")))
                                + " valid till " + esc(Bank.s(c, "expMM")) + "/" + esc(Bank.s(c, "expYYYY")) + ", amount " + Bank.fmt(c.get("amount").getAsLong())
                                + ", " + esc(Bank.s(c, "statusDesc")) + ".</p></body></html>");
                    }
                }
            }
            throw new Fail(404, "No such e-Card");
        });
        srv.on("GET", "v1/ebill/fetch/" + Routes.S + "/" + Routes.S, (r, m) -> {
            com.google.gson.JsonObject bill = null;
            for (com.google.gson.JsonElement e : b.seed.getAsJsonArray("ebills")) if (Bank.s(e.getAsJsonObject(), "id").equals(m.group(2))) bill = e.getAsJsonObject();
            com.google.gson.JsonObject o = new com.google.gson.JsonObject();
            boolean paid = false;
            for (com.google.gson.JsonObject t : b.iap.values()) paid |= bill != null && Bank.s(bill, "id").equals(Bank.s(t, "merTxnId")) && "paid".equals(Bank.s(t, "status"));
            if (bill == null || paid) {
                o.addProperty("resCode", "055");
                o.addProperty("resDesc", bill == null ? "This bill is not available" : "This bill is already paid");
                return o;
            }
            com.google.gson.JsonObject init = new com.google.gson.JsonObject();
            init.addProperty("txnType", "WPay");
            com.google.gson.JsonObject ti = new com.google.gson.JsonObject();
            ti.addProperty("txnAmount", String.valueOf(bill.get("amount").getAsLong()));
            ti.addProperty("txnCurrency", "356");
            ti.addProperty("txnFormattedAmount", "Rs. " + Bank.fmt(bill.get("amount").getAsLong()));
            ti.addProperty("txnDesc", Bank.s(bill, "desc"));
            ti.addProperty("merTxnId", Bank.s(bill, "id"));
            ti.addProperty("merAppData", "ebill");
            init.add("transactionInfo", ti);
            com.google.gson.JsonObject mi = new com.google.gson.JsonObject();
            mi.addProperty("merId", Bank.s(bill, "merchantId"));
            mi.addProperty("merName", Bank.s(bill, "merchantName"));
            mi.addProperty("merCountryCode", "IN");
            init.add("merchantInfo", mi);
            init.addProperty("msgHash", Bank.sha1b64(Bank.s(bill, "id") + "|" + bill.get("amount").getAsLong()));
            init.addProperty("merchantReturnUrl", "http://127.0.0.1:" + WalletServer.PORT + "/web/shell/ebill-return");
            o.addProperty("resCode", "000");
            o.addProperty("resDesc", "SUCCESS");
            o.addProperty("ebillTransactionID", Bank.s(bill, "id"));
            o.addProperty("ebillTransactionUrl", "http://127.0.0.1:" + WalletServer.PORT + "/web/shell/ebill?id=" + Bank.s(bill, "id"));
            o.add("iapRequest", init);
            return o;
        });
        // web-shell pages: shell/<name> and the module URLs the app's string resources name
        srv.on("*", "(?:shell|exmodule|ebill|vcard|mpi)(?:/(.*))?", (r, m) -> {
            String name = m.group(1) == null || m.group(1).isEmpty() ? r.path : m.group(1);
            StringBuilder sb = new StringBuilder("<html><head><title>").append(esc(name)).append("</title></head><body><h1>")
                    .append(esc(name)).append("</h1>");
            if (!r.form.isEmpty() || !r.query.isEmpty()) {
                sb.append("<p>Received:</p><ul>");
                for (Map<String, String> fields : java.util.Arrays.asList(r.query, r.form)) {
                    for (Map.Entry<String, String> e : fields.entrySet()) {
                        sb.append("<li>").append(esc(e.getKey())).append(" = ").append(esc(e.getValue())).append("</li>");
                    }
                }
                sb.append("</ul>");
            }
            sb.append("<form method=\"post\" action=\"/").append(esc(r.base.isEmpty() ? "" : r.base + "/")).append(esc(r.path)).append("\">")
                    .append("<input name=\"q\"/><button type=\"submit\">Go</button></form></body></html>");
            return Reply.html(sb.toString());
        });
    }
}
