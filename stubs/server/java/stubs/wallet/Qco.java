/*
 * Quick checkout (QCO) of the wallet backend stand-in (WalletServer): a merchant's checkout request is
 * read from a scanned QR URL (qrscan) with the user's shareable data, and the user's choices are
 * submitted back (qcosubmit). Checkout requests come from seed.json "qcoRequests".
 */
package stubs.wallet;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

import stubs.wallet.Bank.User;
import stubs.wallet.WalletServer.Req;

final class Qco {
    private Qco() {
    }


    static JsonObject fail(String code, String desc) {
        JsonObject o = new JsonObject();
        o.addProperty("status", "failed");
        o.addProperty("resCode", code);
        o.addProperty("resDesc", desc);
        o.addProperty("statusDesc", desc);
        return o;
    }

    static User user(Bank b, Req r) {
        String uid = r.p("userID");
        String owner = r.p("userToken") == null ? null : b.tokens.get(r.p("userToken"));
        return owner != null && owner.equals(uid) ? b.users.get(uid) : null;
    }

    static JsonObject request(Bank b, String shortCode) {
        if (shortCode == null) return null;
        for (JsonElement e : b.seed.getAsJsonArray("qcoRequests")) if (shortCode.equals(Bank.s(e.getAsJsonObject(), "shortCode"))) return e.getAsJsonObject();
        return null;
    }

    static void register(WalletServer srv) {
        final Bank b = srv.bank;
        srv.on("POST", "(?:[A-Za-z]+/)?qrscan", (r, m) -> {
            User u = user(b, r);
            if (u == null) return fail("063", "Your session has expired. Please login again.");
            String url = r.p("url");
            String code = url == null ? null : url.substring(url.lastIndexOf('/') + 1);
            JsonObject q = request(b, code);
            if (q == null) return fail("404", "Unknown or expired link");
            if (b.qcoShared.containsKey(code)) return fail("404", "This checkout is already completed");
            b.qcoStatus.put(code, "ACCESSED");
            JsonObject o = q.deepCopy();
            o.addProperty("status", "success");
            o.addProperty("urlAction", "checkout");
            o.add("userData", userData(b, u));
            return o;
        });
        srv.on("GET", "(?:q|qco)/([A-Za-z0-9]+)", (r, m) -> {
            JsonObject q = request(b, m.group(1));
            if (q == null) throw new WalletServer.Fail(404, "Unknown or expired link");
            return WalletServer.Reply.html("<html><head><title>Checkout</title></head><body><h1>" + Shells.esc(Bank.s(q.getAsJsonObject("merchant"), "name"))
                    + "</h1><p>" + Shells.esc(Bank.s(q.getAsJsonObject("transaction"), "desc")) + ": " + Shells.esc(Bank.s(q.getAsJsonObject("transaction"), "formatedAmount"))
                    + "</p><p>Scan this page's link with the wallet app to check out.</p></body></html>");
        });
        // the merchant's side of a checkout request: it registers the event, then polls its status
        // until the user shared the data (RECIEVED, as the merchant SDK spells it)
        srv.on("POST", "qco/([A-Za-z0-9]+)/register", (r, m) -> {
            JsonObject o = new JsonObject();
            o.addProperty("status", request(b, m.group(1)) == null ? "FAILURE" : "SUCCESS");
            if (request(b, m.group(1)) != null) b.qcoStatus.putIfAbsent(m.group(1), "NOT_FOUND");
            return o;
        });
        srv.on("POST", "qco/([A-Za-z0-9]+)/status", (r, m) -> {
            String code = m.group(1);
            JsonObject q = request(b, code);
            JsonObject o = new JsonObject();
            if (q == null || !b.qcoStatus.containsKey(code)) {
                o.addProperty("status", "FAILURE");
                o.addProperty("desc", "No such checkout request");
                o.addProperty("retrySec", "1");
                return o;
            }
            JsonObject shared = b.qcoShared.get(code);
            o.addProperty("status", shared != null ? "RECIEVED" : b.qcoStatus.get(code));
            o.addProperty("retrySec", "1");
            if (shared != null) {
                o.addProperty("desc", "The user shared the data");
                o.addProperty("state", "000");
                o.addProperty("pickUpCode", Bank.s(shared, "pickUpCode"));
                o.addProperty("dssTxnId", Bank.s(shared, "dssTxnId"));
                o.addProperty("appTxnId", code);
                o.addProperty("msgHash", Bank.sha1b64(code + "|" + Bank.s(shared, "dssTxnId") + "|" + Bank.s(shared, "pickUpCode") + "|000"));
                o.addProperty("returnUrl", Bank.s(q.getAsJsonObject("merchant"), "url"));
            }
            return o;
        });
        srv.on("POST", "(?:[A-Za-z]+/)?qcosubmit", (r, m) -> {
            User u = user(b, r);
            if (u == null) return fail("063", "Your session has expired. Please login again.");
            JsonObject q = request(b, r.p("shortCode"));
            if (q == null) return fail("055", "Unknown checkout");
            if (b.qcoShared.containsKey(r.p("shortCode"))) return fail("001", "This checkout is already completed");
            JsonObject need = q.getAsJsonObject("requiredData");
            if ("M".equals(Bank.s(need, "w.ds.pay")) && r.p("paymentCard") == null && !"w.ds.pt.cod".equals(r.p("paymentType"))) return fail("001", "Please choose a payment card");
            if (r.p("paymentCard") != null) {
                if (Wallet.card(u, r.p("paymentCard")) == null) return fail("001", "Unknown card");
                if ("true".equals(Bank.s(q, "isCvvRequired")) && (r.p("cvv") == null || !r.p("cvv").matches("[0-9]{3,4}"))) return fail("001", "Please enter the CVV");
            }
            if ("M".equals(Bank.s(need, "w.ds.mob")) && r.p("mobileNumber") == null) return fail("001", "Please choose a mobile number");
            for (String k : new String[]{"billingAdrress", "shippingAddress"}) {
                if (r.p(k) != null && u.addresses.stream().noneMatch(a -> r.p(k).equals(Bank.s(a, "addressId")))) return fail("001", "Unknown address");
            }
            JsonObject shared = new JsonObject();
            for (Map.Entry<String, String> e : r.form.entrySet()) if (!e.getKey().equals("userToken") && !e.getKey().equals("cvv")) shared.addProperty(e.getKey(), e.getValue());
            shared.addProperty("pickUpCode", Long.toString(Math.abs(b.random.nextLong()), 36));
            shared.addProperty("dssTxnId", b.nextId("DS"));
            b.qcoShared.put(r.p("shortCode"), shared);
            JsonObject o = new JsonObject();
            o.addProperty("status", "success");
            o.addProperty("statusDesc", "Your details were shared with " + Bank.s(q.getAsJsonObject("merchant"), "name"));
            return o;
        });
    }

    static JsonObject userData(Bank b, User u) {
        JsonObject d = new JsonObject();
        d.addProperty("dob", u.dob);
        d.addProperty("ageRange", u.dob == null ? null : "18+");
        JsonArray mobiles = new JsonArray();
        JsonArray emails = new JsonArray();
        for (JsonObject a : u.access) {
            JsonObject x = new JsonObject();
            boolean mobile = a.get("accessDataType").getAsInt() == 0;
            x.addProperty(mobile ? "mobileNumber" : "emailID", Bank.s(a, "accessData"));
            x.addProperty("primary", a.get("primary").getAsBoolean());
            x.addProperty("verifiedStatus", a.get("verifiedStatus").getAsInt());
            x.addProperty("defaultProgramID", Bank.s(a, "defaultBankIdToRecieveFunds"));
            (mobile ? mobiles : emails).add(x);
        }
        d.add("mobile", mobiles);
        JsonObject pi = new JsonObject();
        pi.addProperty("firstName", u.firstName);
        pi.addProperty("middleName", u.middleName);
        pi.addProperty("lastName", u.lastName);
        pi.addProperty("gender", u.gender);
        pi.add("emailList", emails);
        d.add("personalInformation", pi);
        JsonArray cards = new JsonArray();
        for (JsonObject c : u.linkedCards) {
            JsonObject x = new JsonObject();
            x.addProperty("cardID", Bank.s(c, "id"));
            x.addProperty("cardNumber", Wallet.mask(Bank.s(c, "cardnumber")));
            x.addProperty("nameOnCard", Bank.s(c, "nameOnCard"));
            x.addProperty("expiryMM", Bank.s(c, "expiryMM"));
            x.addProperty("expiryYYYY", Bank.s(c, "expiryYYYY"));
            x.addProperty("aliasName", Bank.s(c, "aliasName"));
            x.addProperty("cardType", Bank.s(c, "cardType"));
            x.addProperty("asscociationID", Bank.s(c, "cardAssociationId"));
            x.addProperty("preferedCard", Bank.s(c, "id").equals(Bank.s(u.preference, "defaultPaymentCard")));
            cards.add(x);
        }
        d.add("cardList", cards);
        JsonArray addrs = new JsonArray();
        for (JsonObject a : u.addresses) {
            JsonObject x = new JsonObject();
            x.addProperty("id", Bank.s(a, "addressId"));
            x.addProperty("aliasName", Bank.s(a, "aliasName"));
            x.addProperty("streetInfo", Bank.s(a, "streetInfo") != null ? Bank.s(a, "streetInfo") : Bank.s(a, "line1"));
            x.addProperty("landmark", Bank.s(a, "landmark"));
            x.addProperty("city", Bank.s(a, "city"));
            x.addProperty("district", Bank.s(a, "district"));
            x.addProperty("state", Bank.s(a, "state"));
            x.addProperty("zipCode", Bank.s(a, "zipCode"));
            x.addProperty("countryCode", Bank.s(a, "countryCode"));
            x.addProperty("type", 3);
            x.addProperty("preferedBilling", Bank.s(a, "addressId").equals(Bank.s(u.preference, "defaultBillingAddress")));
            x.addProperty("preferedShipping", Bank.s(a, "addressId").equals(Bank.s(u.preference, "defaultShippingAddress")));
            x.addProperty("lat", a.has("gpsLat") ? a.get("gpsLat").getAsDouble() : 0);
            x.addProperty("lon", a.has("gpsLon") ? a.get("gpsLon").getAsDouble() : 0);
            x.addProperty("gpsAccuracy", a.has("gpsAccuracy") ? a.get("gpsAccuracy").getAsDouble() : 0);
            addrs.add(x);
        }
        d.add("addressList", addrs);
        return d;
    }
}
