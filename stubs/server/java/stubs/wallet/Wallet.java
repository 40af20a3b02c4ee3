/*
 * Wallet endpoints of the wallet backend stand-in (WalletServer): load, send, funds groups, unclaimed
 * funds, linked cards, preferences and limits, addresses, mVisa, in-app payments (IAP) and promo
 * codes, NetSafe SSO and retail recharge, over the state in Bank.
 */
package stubs.wallet;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;

import stubs.wallet.Bank.User;
import stubs.wallet.WalletServer.Fail;
import stubs.wallet.WalletServer.Req;

import static stubs.wallet.Routes.G;
import static stubs.wallet.Routes.S;
import static stubs.wallet.Routes.arr;
import static stubs.wallet.Routes.auth;
import static stubs.wallet.Routes.body;
import static stubs.wallet.Routes.map;
import static stubs.wallet.Routes.ok;
import static stubs.wallet.Routes.own;
import static stubs.wallet.Routes.res;

final class Wallet {
    private Wallet() {
    }


    /** The "inputs" array of a load/send request as id -> inputValue. */
    static Map<String, String> inputs(JsonObject q) {
        Map<String, String> m = new LinkedHashMap<>();
        if (q.has("inputs") && q.get("inputs").isJsonArray()) {
            for (JsonElement e : q.getAsJsonArray("inputs")) {
                JsonObject i = e.getAsJsonObject();
                m.put(Bank.s(i, "id"), Bank.s(i, "inputValue"));
            }
        }
        return m;
    }

    static boolean luhn(String pan) {
        if (pan == null || !pan.matches("[0-9]{12,19}")) return false;
        int sum = 0;
        for (int i = 0; i < pan.length(); i++) {
            int d = pan.charAt(pan.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                d *= 2;
                if (d > 9) d -= 9;
            }
            sum += d;
        }
        return sum % 10 == 0;
    }

    /** Refuses a card number that fails the check digit or an expiry in the past. */
    static void checkCard(String pan, String mm, String yyyy) {
        if (!luhn(pan == null ? null : pan.replace(" ", ""))) throw new Fail(400, "Invalid card number");
        try {
            int m = Integer.parseInt(mm), y = Integer.parseInt(yyyy);
            if (y < 100) y += 2000;
            Calendar c = Calendar.getInstance();
            int now = c.get(Calendar.YEAR) * 12 + c.get(Calendar.MONTH) + 1;
            if (m < 1 || m > 12 || y * 12 + m < now) throw new Fail(400, "The card has expired");
        } catch (NumberFormatException e) {
            throw new Fail(400, "Invalid expiry date");
        }
    }

    static String mask(String pan) {
        if (pan == null || pan.length() < 10) return pan;
        StringBuilder b = new StringBuilder(pan.substring(0, 6));
        for (int i = 6; i < pan.length() - 4; i++) b.append('X');
        return b.append(pan.substring(pan.length() - 4)).toString();
    }

    static JsonObject card(User u, String id) {
        for (JsonObject c : u.linkedCards) if (id != null && id.equals(Bank.s(c, "id"))) return c;
        return null;
    }

    static JsonObject shown(JsonObject card) {
        JsonObject c = card.deepCopy();
        c.addProperty("cardnumber", mask(Bank.s(card, "cardnumber")));
        return c;
    }

    static void register(WalletServer srv) {
        final Bank b = srv.bank;

        // ---- funds groups ----
        srv.on("GET", G + "/sf/" + S + "/group", (r, m) -> b.seed.getAsJsonArray("sfGroups"));
        srv.on("GET", G + "/df/" + S + "/group", (r, m) -> b.seed.getAsJsonArray("dfGroups"));

        // ---- load money ----
        srv.on("POST", G + "/txn/inflow/" + S + "/loadFund", (r, m) -> {
            User u = auth(b, r);
            JsonObject q = body(r);
            if (Bank.s(q, "pcAccountNumber") != null && !u.pcAccNumber.equals(Bank.s(q, "pcAccountNumber"))) throw new Fail(403, "This account does not belong to you");
            Map<String, String> in = inputs(q);
            // the second step: the answer of the bank page, as the app read it from the page's form
            if (in.containsKey("INFLOW_TXN_ID")) return completeLoad(b, u, in);
            long amount = Bank.cents(in.get("AMOUNT"));
            String from;
            JsonObject newCard = null;
            String userSf = Bank.s(q, "userSourceOfFundId");
            if (userSf != null && !userSf.isEmpty()) {
                JsonObject c = card(u, userSf);
                if (c == null) throw new Fail(400, "Unknown source of funds");
                if (in.containsKey("CVV2") && (in.get("CVV2") == null || !in.get("CVV2").matches("[0-9]{3,4}"))) throw new Fail(400, "Invalid CVV");
                from = mask(Bank.s(c, "cardnumber"));
            } else {
                String pan = in.get("PAN");
                String exp = in.get("EXPIRY_YYYYMM");
                if (pan == null || exp == null || exp.length() < 6) throw new Fail(400, "Card details are missing");
                checkCard(pan, exp.substring(4, 6), exp.substring(0, 4));
                // a new card screen may send no CVV (empty): its bank page below authenticates the card
                String cvv = in.get("CVV2");
                if (cvv != null && !cvv.isEmpty() && !cvv.matches("[0-9]{3,4}")) throw new Fail(400, "Invalid CVV");
                from = mask(pan);
                if (q.has("saveUserSF") && q.get("saveUserSF").getAsBoolean() && u.linkedCards.stream().noneMatch(c -> pan.equals(Bank.s(c, "cardnumber")))) {
                    newCard = new JsonObject();
                    newCard.addProperty("cardnumber", pan);
                    newCard.addProperty("nameOnCard", in.get("CH_NAME"));
                    newCard.addProperty("expiryMM", exp.substring(4, 6));
                    newCard.addProperty("expiryYYYY", exp.substring(0, 4));
                    newCard.addProperty("aliasName", Bank.s(q, "sourceOfFundAliasName"));
                    newCard.addProperty("bin", pan.substring(0, 6));
                    newCard.addProperty("programId", u.programId);
                }
            }
            // a card load is authenticated by the card's bank (3-D Secure): the app opens the bank page
            // in a web view; it asks for a one-time password and posts its answer back to return-url
            JsonObject p = new JsonObject();
            String id = b.nextId("IF");
            p.addProperty("userId", u.userId);
            p.addProperty("amount", amount);
            p.addProperty("from", from);
            p.addProperty("sfImplId", Bank.s(q, "sourceOfFundId"));
            p.addProperty("aliasName", Bank.s(q, "sourceOfFundAliasName"));
            p.addProperty("state", "pending");
            p.addProperty("tries", 0);
            if (newCard != null) p.add("card", newCard);
            b.inflows.put(id, p);
            String web = "http://127.0.0.1:" + WalletServer.PORT + "/web/acs/";
            JsonObject post = new JsonObject();
            post.addProperty("form-action", web + id);
            post.addProperty("return-url", web + "return");
            post.addProperty("body-text-center", "Verify this payment with your bank");
            post.addProperty("METHOD_IDENTIFIER", "3DS");
            post.addProperty("INFLOW_TXN_ID", id);
            post.addProperty("formFieldCount", "2");
            post.addProperty("formField0", "name~txnId|value~" + id);
            post.addProperty("formField1", "name~amount|value~" + Bank.fmt(amount));
            JsonObject o = new JsonObject();
            o.addProperty("action", 1);
            o.add("browserPostKeyValuePairs", post);
            o.add("displayMessages", new JsonObject());
            return o;
        });
        // the card bank's page (3-D Secure access control server): a one-time password sent to the
        // user's mobile; the right one answers with a form posted to return-url carrying PaRes
        srv.on("*", "acs/return", (r, m) -> WalletServer.Reply.html("<html><body><p>Returning to the wallet...</p></body></html>"));
        // an IAP saved card's bank page: it authenticates the card of the transaction that MD names
        srv.on("POST", "acs", (r, m) -> {
            JsonObject t = b.iap.get(r.p("wibmoTxnId"));
            if (t == null || r.p("MD") == null || !r.p("MD").equals(Bank.s(t, "md"))) throw new Fail(404, "No such payment");
            t.addProperty("pares", Long.toString(Math.abs(b.random.nextLong()), 36) + Long.toString(Math.abs(b.random.nextLong()), 36));
            return WalletServer.Reply.html("<html><body onload=\"document.forms[0].submit()\"><p>Card verified, returning...</p>"
                    + "<form action=\"http://127.0.0.1:" + WalletServer.PORT + "/iap/acs/return\" method=\"post\">"
                    + "<input type=\"hidden\" name=\"PaRes\" value=\"" + Bank.s(t, "pares") + "\"/>"
                    + "<input type=\"hidden\" name=\"MD\" value=\"" + Bank.s(t, "md") + "\"/></form></body></html>");
        });
        srv.on("*", "acs/([A-Za-z0-9]+)", (r, m) -> {
            JsonObject p = b.inflows.get(m.group(1));
            if (p == null || !"pending".equals(Bank.s(p, "state"))) throw new Fail(404, "No such payment");
            b.sendCode(b.primaryMobile(b.users.get(Bank.s(p, "userId"))));
            return acsPage(m.group(1), p, null);
        });
        srv.on("POST", "acs/([A-Za-z0-9]+)/verify", (r, m) -> {
            JsonObject p = b.inflows.get(m.group(1));
            if (p == null || !"pending".equals(Bank.s(p, "state"))) throw new Fail(404, "No such payment");
            String mobile = b.primaryMobile(b.users.get(Bank.s(p, "userId")));
            if (b.checkCode(mobile, r.p("otp"))) {
                p.addProperty("state", "authenticated");
                p.addProperty("authToken", Long.toString(Math.abs(b.random.nextLong()), 36));
            } else {
                p.addProperty("tries", p.get("tries").getAsInt() + 1);
                if (p.get("tries").getAsInt() < 3) return acsPage(m.group(1), p, "The one-time password is wrong. Please try again.");
                p.addProperty("state", "failed");
            }
            String ok = "authenticated".equals(Bank.s(p, "state")) ? "Y" : "N";
            return WalletServer.Reply.html("<html><body onload=\"document.forms[0].submit()\"><p>Returning to the wallet...</p>"
                    + "<form method=\"post\" action=\"/web/acs/return\">"
                    + "<input type=\"hidden\" name=\"PaRes\" value=\"" + (ok.equals("Y") ? Bank.s(p, "authToken") : "") + "\"/>"
                    + "<input type=\"hidden\" name=\"authStatus\" value=\"" + ok + "\"/></form></body></html>");
        });

        // ---- send money ----
        srv.on("POST", G + "/txn/outflow/" + S + "/sendFund", (r, m) -> {
            User u = auth(b, r);
            JsonObject q = body(r);
            Map<String, String> in = inputs(q);
            long amount = Bank.cents(in.get("AMOUNT"));
            String to = in.get("MOBILE") != null ? in.get("MOBILE") : in.get("EMAIL");
            User rcp = Bank.s(q, "resWibmoAcNum") != null ? b.byAccount(Bank.s(q, "resWibmoAcNum")) : null;
            if (rcp == null) rcp = b.byAccess(to);
            if (to == null && rcp == null) throw new Fail(400, "Please enter the recipient's mobile number or e-mail");
            if (rcp == u) throw new Fail(400, "You can not send money to yourself");
            String desc = in.get("TRANSFER_DESCRIPTION");
            String name = rcp != null ? b.fullName(rcp) : in.get("RCP_NAME");
            JsonObject t = b.post(u, "O", amount, desc == null ? "Sent to " + name : desc, "Sent to " + (to == null ? name : to), rcp, name, "W");
            t.addProperty("dfImplId", Bank.s(q, "destinationOfFundId"));
            if (rcp != null) {
                b.post(rcp, "I", amount, desc == null ? "Received from " + b.fullName(u) : desc, "Received from " + b.primaryMobile(u), u, null, "W");
            } else {
                JsonObject f = new JsonObject();
                f.addProperty("id", b.nextId("UF"));
                f.addProperty("transactionId", Bank.s(t, "transactionId"));
                f.addProperty("accessData", to);
                f.addProperty("amount", amount);
                f.addProperty("amountFormatted", Bank.fmt(amount));
                Calendar c = Calendar.getInstance();
                c.add(Calendar.DAY_OF_MONTH, 30);
                f.addProperty("claimLastDate", c.getTimeInMillis());
                f.addProperty("senderName", b.fullName(u));
                f.addProperty("senderAccount", u.pcAccNumber);
                f.addProperty("senderComments", desc);
                f.addProperty("sentAsGiftOrCash", in.get("GIFT_OR_CASH"));
                f.addProperty("transactionDate", System.currentTimeMillis());
                f.addProperty("programId", u.programId);
                f.addProperty("confirmCode", b.sendCode(to));
                b.unclaimed.add(f);
            }
            if (q.has("saveUserDF") && q.get("saveUserDF").getAsBoolean()) {
                JsonObject fav = new JsonObject();
                fav.addProperty("favId", b.nextId("F"));
                fav.addProperty("name", Bank.s(q, "destinationOfFundAliasName") == null ? name : Bank.s(q, "destinationOfFundAliasName"));
                fav.addProperty("dfGpId", Bank.s(q, "destinationOfFundId"));
                fav.addProperty("value", to);
                u.favDestinations.add(fav);
            }
            return sendReply(t, amount, to == null ? name : to, desc, rcp != null);
        });
        srv.on("POST", G + "/txn/outflow/" + S + "/sendFundToBankAccount", (r, m) -> {
            User u = auth(b, r);
            JsonObject q = body(r);
            String acc = Bank.s(q, "beneficiaryAccountNumber");
            String ifsc = Bank.s(q, "beneficiaryBankBranchCode");
            if (acc == null || !acc.matches("[0-9]{6,18}")) throw new Fail(400, "Invalid beneficiary account number");
            if (ifsc == null || !ifsc.toUpperCase().matches("[A-Z]{4}0[A-Z0-9]{6}")) throw new Fail(400, "Invalid IFSC code");
            long amount = Math.round(q.get("amount").getAsDouble() * 100);
            String name = Bank.s(q, "beneficiaryName");
            JsonObject t = b.post(u, "O", amount, Bank.s(q, "transferDescription") == null ? "Bank transfer" : Bank.s(q, "transferDescription"),
                    "To bank account " + acc, null, name, "W");
            JsonObject st = new JsonObject();
            st.addProperty("walletDebited", true);
            st.addProperty("processingComplete", true);
            st.addProperty("walletReverseInitiated", false);
            st.addProperty("benificiaryCredited", true);
            st.addProperty("message", "Money sent to " + name + " (" + acc + ")");
            st.addProperty("enquiryRequired", false);
            st.addProperty("enquiryDelayTime", 0);
            // the app asks for the status with the transfer's reference number as wibmoTxnId
            b.bankTransfers.put(Bank.s(t, "referenceNumber"), st);
            return sendReply(t, amount, name, Bank.s(q, "transferDescription"), false);
        });
        srv.on("POST", G + "/txn/outflow/" + S + "/getBankAccountTransferStatus", (r, m) -> {
            auth(b, r);
            JsonObject st = b.bankTransfers.get(Bank.s(body(r), "wibmoTxnId"));
            if (st == null) throw new Fail(404, "No such transfer");
            return st;
        });

        // ---- unclaimed funds ----
        srv.on("GET", G + "/txn/unclaimed/p2p/" + S + "/" + S, (r, m) -> {
            User u = own(b, r, m.group(3));
            JsonArray a = new JsonArray();
            for (JsonObject f : b.unclaimed) if (mine(b, u, f)) {
                JsonObject c = f.deepCopy();
                c.remove("confirmCode");
                a.add(c);
            }
            return a;
        });
        srv.on("POST", G + "/txn/unclaimed/p2p/" + S + "/" + S, (r, m) -> {
            User u = own(b, r, m.group(3));
            JsonObject q = body(r);
            for (JsonObject f : b.unclaimed) {
                if (!mine(b, u, f) || !Bank.s(f, "transactionId").equals(Bank.s(q, "transactionId"))) continue;
                if (!Bank.s(f, "confirmCode").equals(Bank.s(q, "confirmCode"))) throw new Fail(400, "Invalid confirmation code");
                b.unclaimed.remove(f);
                b.post(u, "I", f.get("amount").getAsLong(), Bank.s(f, "senderComments") == null ? "Money received" : Bank.s(f, "senderComments"),
                        "Claimed from " + Bank.s(f, "senderName"), b.byAccount(Bank.s(f, "senderAccount")), Bank.s(f, "senderName"), "W");
                return ok();
            }
            throw new Fail(400, "No such unclaimed fund");
        });

        // ---- linked cards ----
        srv.on("GET", G + "/user/linkedcard/" + S + "/" + S, (r, m) -> {
            User u = own(b, r, m.group(3));
            JsonArray a = new JsonArray();
            for (JsonObject c : u.linkedCards) a.add(shown(c));
            return a;
        });
        srv.on("POST", G + "/user/linkedcard/" + S + "/" + S + "/add", (r, m) -> {
            User u = own(b, r, m.group(3));
            JsonObject c = body(r).deepCopy();
            String pan = Bank.s(c, "cardnumber") == null ? null : Bank.s(c, "cardnumber").replace(" ", "");
            checkCard(pan, Bank.s(c, "expiryMM"), Bank.s(c, "expiryYYYY"));
            for (JsonObject o : u.linkedCards) if (pan.equals(Bank.s(o, "cardnumber"))) throw new Fail(400, "This card is already added");
            c.addProperty("id", b.nextId("C"));
            c.addProperty("cardnumber", pan);
            c.addProperty("bin", pan.substring(0, 6));
            c.addProperty("cardType", pan.startsWith("4") ? "VISA" : pan.startsWith("5") ? "MC" : "OTHER");
            c.addProperty("onUs", 0);
            c.addProperty("programId", u.programId);
            if (!c.has("primary")) c.addProperty("primary", u.linkedCards.isEmpty());
            u.linkedCards.add(c);
            return shown(c);
        });
        srv.on("DELETE", G + "/user/linkedcard/" + S + "/" + S + "/" + S, (r, m) -> {
            User u = own(b, r, m.group(3));
            JsonObject c = card(u, m.group(4));
            if (c == null) throw new Fail(404, "No such card");
            u.linkedCards.remove(c);
            if (m.group(4).equals(Bank.s(u.preference, "defaultPaymentCard"))) u.preference.remove("defaultPaymentCard");
            return map("status", true);
        });
        srv.on("POST", G + "/user/linkedcard/" + S + "/" + S + "/billingAddress/update", (r, m) -> {
            User u = own(b, r, m.group(3));
            JsonObject c = card(u, r.p("paymentId") != null ? r.p("paymentId") : r.p("cardId"));
            if (c == null) throw new Fail(404, "No such card");
            if (r.p("addressId") == null || r.p("addressId").isEmpty()) {
                c.remove("addressId");
                return ok();
            }
            JsonObject a = address(u, r.p("addressId"));
            c.addProperty("addressId", Bank.s(a, "addressId"));
            return addressRes(a);
        });

        // ---- preferences and limits ----
        srv.on("GET", G + "/user/preference/" + S + "/" + S, (r, m) -> own(b, r, m.group(3)).preference);
        srv.on("PUT", G + "/user/preference/" + S + "/" + S, (r, m) -> {
            User u = own(b, r, m.group(3));
            JsonObject q = body(r);
            String card = Bank.s(q, "defaultPaymentCard");
            // "0" clears the default card (CardFragmentV2)
            if (card != null && !card.equals("0") && card(u, card) == null && !card.equals(u.wibmoCard == null ? null : Bank.s(u.wibmoCard, "cardAssociationId"))) throw new Fail(400, "No such card");
            for (String k : new String[]{"defaultShippingAddress", "defaultBillingAddress"}) if (Bank.s(q, k) != null) address(u, Bank.s(q, k));
            for (Map.Entry<String, JsonElement> e : q.entrySet()) u.preference.add(e.getKey(), e.getValue());
            return u.preference;
        });
        srv.on("POST", G + "/user/preference/" + S + "/otp/send", (r, m) -> {
            User u = auth(b, r);
            b.sendCode(b.primaryMobile(u));
            return map("sent", true);
        });
        srv.on("POST", G + "/user/preference/" + S + "/userItpLimit/otp/send", (r, m) -> {
            User u = auth(b, r);
            b.sendCode(b.primaryMobile(u));
            return map("sent", true);
        });
        srv.on("POST", G + "/user/preference/" + S + "/" + S + "/userCardTxnLimit/" + S, (r, m) -> limit(b, r, m.group(3), true));
        srv.on("POST", G + "/user/preference/" + S + "/" + S + "/userItpLimit/" + S, (r, m) -> limit(b, r, m.group(3), false));

        // ---- addresses ----
        srv.on("GET", G + "/user/reg/" + S + "/address", (r, m) -> arr(auth(b, r).addresses));
        srv.on("POST", G + "/user/reg/" + S + "/address", (r, m) -> {
            User u = auth(b, r);
            JsonObject a = body(r).deepCopy();
            if (Bank.s(a, "line1") == null && Bank.s(a, "addressLine") == null) throw new Fail(400, "Address line is required");
            a.addProperty("addressId", b.nextId("A"));
            a.addProperty("userId", u.userId);
            u.addresses.add(a);
            return addressRes(a);
        });
        srv.on("GET", G + "/user/reg/" + S + "/address/" + S, (r, m) -> address(auth(b, r), m.group(3)));
        srv.on("PUT", G + "/user/reg/" + S + "/address/" + S, (r, m) -> {
            User u = auth(b, r);
            JsonObject a = address(u, m.group(3));
            for (Map.Entry<String, JsonElement> e : body(r).entrySet()) if (!e.getKey().equals("addressId")) a.add(e.getKey(), e.getValue());
            return addressRes(a);
        });
        srv.on("DELETE", G + "/user/reg/" + S + "/address/" + S, (r, m) -> {
            User u = auth(b, r);
            JsonObject a = address(u, m.group(3));
            u.addresses.remove(a);
            for (JsonObject c : u.linkedCards) if (m.group(3).equals(Bank.s(c, "addressId"))) c.remove("addressId");
            return addressRes(a);
        });
        srv.on("DELETE", G + "/user/reg/" + S + "/address/" + S + "/" + S, (r, m) -> {
            User u = auth(b, r);
            JsonObject a = address(u, m.group(3));
            JsonObject c = card(u, m.group(4));
            if (c == null || !m.group(3).equals(Bank.s(c, "addressId"))) throw new Fail(400, "The address is not linked to this card");
            c.remove("addressId");
            return addressRes(a);
        });

        // ---- in-app payments (IAP) and mVisa ----
        srv.on("POST", "v2/" + G + "/txn/iap/(w2fa|wpay)/init", (r, m) -> initIap(b, m.group(2), body(r)));
        srv.on("POST", "v2/" + G + "/txn/iap/(w2fa|wpay)/" + S + "/init", (r, m) -> initIap(b, m.group(2), body(r)));
        srv.on("POST", "v2/" + G + "/txn/iap/(w2fa|wpay)/" + S + "/process", (r, m) -> processIap(b, auth(b, r), m.group(2), body(r)));
        srv.on("POST", "v2/" + G + "/txn/iap/" + S + "/update/" + S, (r, m) -> {
            JsonObject t = b.iap.get(m.group(3));
            if (t == null || !Bank.s(t, "wibmoTxnToken").equals(r.header("X-IAP-Token"))) throw new Fail(403, "Invalid transaction token");
            JsonObject q = body(r);
            t.addProperty("appStatus", Bank.s(q, "wibmoTxnStatus"));
            t.addProperty("comment", Bank.s(q, "comment"));
            return ok();
        });
        srv.on("POST", "v2/" + G + "/txn/mvisa/" + S + "/" + S + "/init", (r, m) -> {
            User u = own(b, r, m.group(3));
            JsonObject q = body(r);
            JsonObject mer = merchant(b, Bank.s(q, "merchantId"));
            if (mer == null) return res("001", "Unknown merchant");
            double amt = q.has("transactionAmount") ? q.get("transactionAmount").getAsDouble() : 0;
            double tip = q.has("tipCalculatedAmount") ? q.get("tipCalculatedAmount").getAsDouble() : 0;
            long amount = Math.round((amt + tip) * 100);
            if (amount <= 0) return res("001", "Please enter an amount");
            JsonObject init = new JsonObject();
            init.addProperty("txnType", "WPay");
            JsonObject ti = new JsonObject();
            ti.addProperty("txnAmount", String.valueOf(amount));
            ti.addProperty("txnCurrency", "356");
            ti.addProperty("txnDesc", "Pay to " + Bank.s(mer, "merchantName"));
            ti.addProperty("merTxnId", b.nextId("MV"));
            ti.addProperty("merAppData", u.userId);
            JsonArray types = new JsonArray();
            types.add("w.ds.pt.card_wallet");
            types.add("w.ds.pt.card_visa");
            types.add("w.ds.pt.card_mastercard");
            ti.add("supportedPaymentType", types);
            init.add("transactionInfo", ti);
            JsonObject mi = new JsonObject();
            mi.addProperty("merId", Bank.s(mer, "merchantId"));
            mi.addProperty("merName", Bank.s(mer, "merchantName"));
            mi.addProperty("merCountryCode", "IN");
            mi.addProperty("merAppId", "mvisa");
            init.add("merchantInfo", mi);
            JsonObject resp = initIap(b, "wpay", init);
            JsonObject t = b.iap.get(Bank.s(resp, "wibmoTxnId"));
            t.addProperty("mvisa", true);
            JsonObject o = ok();
            o.addProperty("mpToken", Bank.s(resp, "wibmoTxnToken"));
            o.add("initRequest", init);
            o.add("initResponse", resp);
            return o;
        });
        srv.on("POST", "v2/" + G + "/txn/mvisa/" + S + "/" + S + "/process", (r, m) -> {
            User u = own(b, r, m.group(3));
            JsonObject q = body(r);
            JsonObject t = b.iap.get(Bank.s(q, "wibmoTxnId"));
            if (t == null || !t.has("mvisa")) return res("001", "No such payment");
            if (!"paid".equals(Bank.s(t, "status"))) return res("001", "The payment was not completed");
            if (!Bank.s(t, "dataPickUpCode").equals(Bank.s(q, "dataPickUpCode"))) return res("001", "Payment data does not match");
            if (!t.has("settled")) {
                t.addProperty("settled", true);
                JsonObject mer = merchant(b, Bank.s(t.getAsJsonObject("merchantInfo"), "merId"));
                User mu = mer == null || Bank.s(mer, "pcAccNumber") == null ? null : b.byAccount(Bank.s(mer, "pcAccNumber"));
                if (mu != null) b.post(mu, "I", t.get("amount").getAsLong(), "mVisa payment", "Paid by " + b.fullName(u), u, null, "M");
            }
            JsonObject o = ok();
            JsonObject mi = t.getAsJsonObject("merchantInfo");
            o.addProperty("merchantId", Bank.s(mi, "merId"));
            o.addProperty("merchantName", Bank.s(mi, "merName"));
            o.addProperty("merchantTxnId", Bank.s(t, "merTxnId"));
            o.addProperty("wibmoTxnId", Bank.s(t, "wibmoTxnId"));
            o.addProperty("txnDesc", Bank.s(t, "txnDesc"));
            o.addProperty("txnAmount", t.get("amount").getAsLong());
            o.addProperty("txnAmountFormatted", Bank.fmt(t.get("amount").getAsLong()));
            o.addProperty("txnTime", t.get("paidAt").getAsLong());
            return o;
        });

        // ---- promo codes on an IAP transaction (X-Txn-Token names it) ----
        srv.on("POST", "v2/" + G + "/promo/" + S + "/(reserve|cancel|update)", (r, m) -> {
            User u = auth(b, r);
            JsonObject q = body(r);
            JsonObject ti = q.has("transactionInfo") && q.get("transactionInfo").isJsonObject() ? q.getAsJsonObject("transactionInfo") : null;
            if (r.header("X-Txn-Token") == null && m.group(3).equals("reserve") && "NonTxn".equals(Bank.s(ti, "serviceId"))) {
                // a code applied to the account outside any transaction (settings), once per account
                JsonObject promo = b.promos.get(String.valueOf(Bank.s(q, "promoCode")).toUpperCase());
                if (promo == null) return res("001", "Invalid promo code");
                if (u.promosApplied.contains(Bank.s(promo, "code"))) return res("001", "This promo code is already applied");
                u.promosApplied.add(Bank.s(promo, "code"));
                return res("000", "Promo code applied");
            }
            JsonObject t = null;
            for (JsonObject x : b.iap.values()) if (Bank.s(x, "wibmoTxnToken").equals(r.header("X-Txn-Token"))) t = x;
            if (t == null) throw new Fail(403, "Invalid transaction token");
            String op = m.group(3);
            if (op.equals("reserve")) {
                JsonObject promo = b.promos.get(String.valueOf(Bank.s(q, "promoCode")).toUpperCase());
                if (promo == null) return res("001", "Invalid promo code");
                if (t.has("promoCode")) return res("001", "A promo code is already applied");
                if (t.get("amount").getAsLong() < promo.get("minAmount").getAsLong()) return res("001", "The amount is too low for this promo code");
                long disc = Math.min(promo.get("discount").getAsLong(), t.get("amount").getAsLong() - 1);
                t.addProperty("promoCode", Bank.s(promo, "code"));
                t.addProperty("discount", disc);
                t.addProperty("amount", t.get("amount").getAsLong() - disc);
                String pid = b.nextId("PR");
                t.addProperty("promoTransactionId", pid);
                JsonObject o = res("000", "Promo code applied: " + Bank.fmt(disc) + " off");
                o.addProperty("promoTransactionId", pid);
                o.addProperty("updateOnCardChange", false);
                return o;
            }
            if (!t.has("promoTransactionId") || !Bank.s(t, "promoTransactionId").equals(Bank.s(q, "promoTransactionId"))) return res("001", "No such promo reservation");
            if (op.equals("cancel")) {
                t.addProperty("amount", t.get("amount").getAsLong() + t.get("discount").getAsLong());
                t.remove("promoCode");
                t.remove("discount");
                t.remove("promoTransactionId");
                return ok();
            }
            t.addProperty("promoApprovalCode", Bank.s(q, "promoApprovalCode"));
            JsonObject o = ok();
            o.addProperty("promoTransactionId", Bank.s(t, "promoTransactionId"));
            return o;
        });

        // ---- web shells: the signed customer info a module's page asks for ----
        srv.on("POST", G + "/" + S + "/iap/shell/generateHashForCustomerInfo", (r, m) -> {
            User u;
            try {
                u = auth(b, r);
            } catch (Fail f) {
                return map("error", f.getMessage());
            }
            if (r.p("wibmo_account_num") != null && !u.pcAccNumber.equals(r.p("wibmo_account_num"))) return map("error", "This account does not belong to you");
            if (r.p("merchantId") == null || r.p("salt") == null) return map("error", "merchantId and salt are required");
            StringBuilder data = new StringBuilder();
            for (String k : new String[]{"wibmo_account_num", "cust_name", "cust_mobile_number", "cust_email_id", "merchantId", "salt"}) {
                data.append(r.p(k) == null ? "" : r.p(k)).append('|');
            }
            return map("msgHash", Bank.sha1b64(data.toString()));
        });

        // ---- NetSafe SSO ----
        srv.on("POST", G + "/user/module/" + S + "/processNetSafeSSO", (r, m) -> {
            User u = auth(b, r);
            JsonObject o = ok();
            String t = b.nextId("NS");
            o.addProperty("redirectionURL", "http://127.0.0.1:" + WalletServer.PORT + "/web/shell/netsafe?sso=" + t + "&user=" + u.userId);
            o.addProperty("logOffURL", "http://127.0.0.1:" + WalletServer.PORT + "/web/shell/netsafe-logoff?sso=" + t);
            return o;
        });

        Recharge.register(srv);
    }

    static boolean mine(Bank b, User u, JsonObject fund) {
        for (JsonObject a : u.access) if (Bank.norm(Bank.s(a, "accessData")).equals(Bank.norm(Bank.s(fund, "accessData")))) return true;
        return false;
    }

    /** The bank page asking for the one-time password of a pending card load. */
    static WalletServer.Reply acsPage(String id, JsonObject p, String error) {
        return WalletServer.Reply.html("<html><head><title>Card verification</title></head><body><h1>Card verification</h1>"
                + "<p>Add " + Bank.fmt(p.get("amount").getAsLong()) + " to your wallet from card " + Shells.esc(Bank.s(p, "from")) + ".</p>"
                + (error == null ? "" : "<p>" + error + "</p>")
                + "<p>Enter the one-time password sent to your mobile.</p><form method=\"post\" action=\"/web/acs/" + id + "/verify\">"
                + "<input type=\"password\" name=\"otp\" value=\"\"/><button type=\"submit\">Submit</button></form></body></html>");
    }

    /** Completes a card load once its bank authenticated it (PaRes from the bank page); one use. */
    static JsonObject completeLoad(Bank b, User u, Map<String, String> in) {
        JsonObject p = b.inflows.get(in.get("INFLOW_TXN_ID"));
        if (p == null || !u.userId.equals(Bank.s(p, "userId"))) throw new Fail(404, "No such payment");
        if (!"authenticated".equals(Bank.s(p, "state")) || !Bank.s(p, "authToken").equals(in.get("PaRes"))) {
            throw new Fail(400, "Your bank did not authenticate this payment");
        }
        b.inflows.remove(in.get("INFLOW_TXN_ID"));
        long amount = p.get("amount").getAsLong();
        String from = Bank.s(p, "from");
        JsonObject t = b.post(u, "I", amount, "Money added from " + from, "Load money", null, from, "W");
        t.addProperty("sfImplId", Bank.s(p, "sfImplId"));
        if (p.has("card")) {
            JsonObject c = p.getAsJsonObject("card");
            c.addProperty("id", b.nextId("C"));
            c.addProperty("primary", u.linkedCards.isEmpty());
            u.linkedCards.add(c);
        }
        JsonObject d = new JsonObject();
        d.addProperty("amount", Bank.fmt(amount));
        d.addProperty("aliasName", Bank.s(p, "aliasName"));
        d.addProperty("date", Bank.date(t.get("date").getAsLong()));
        d.addProperty("fundType", "CARD");
        d.addProperty("loadedFrom", from);
        d.addProperty("referenceNumber", Bank.s(t, "referenceNumber"));
        d.addProperty("headerMessage", "Money added to your wallet");
        JsonObject o = new JsonObject();
        o.addProperty("action", 4);
        o.add("addFundDetails", d);
        o.add("displayMessages", new JsonObject());
        return o;
    }

    static JsonObject sendReply(JsonObject t, long amount, String to, String desc, boolean registered) {
        JsonObject d = new JsonObject();
        d.addProperty("amount", Bank.fmt(amount));
        d.addProperty("amountInLong", amount);
        d.addProperty("date", Bank.date(t.get("date").getAsLong()));
        d.addProperty("fundType", "WALLET");
        d.addProperty("referenceNumber", Bank.s(t, "referenceNumber"));
        d.addProperty("headerMessage", registered ? "Money sent" : "Money sent; the recipient can claim it after registering");
        d.addProperty("moneySentTo", to);
        d.addProperty("currencyCode", "356");
        d.addProperty("transactionDescription", desc);
        d.addProperty("registeredRecipient", registered);
        JsonObject o = new JsonObject();
        o.addProperty("action", 4);
        o.add("fundTransferDetails", d);
        o.add("displayMessages", new JsonObject());
        o.add("notificationMessages", new JsonObject());
        return o;
    }

    /** An address reply: the address with the resCode the app's AddressService reads. */
    static JsonObject addressRes(JsonObject a) {
        JsonObject o = a.deepCopy();
        o.addProperty("resCode", "000");
        o.addProperty("resDesc", "SUCCESS");
        return o;
    }

    static JsonObject address(User u, String id) {
        for (JsonObject a : u.addresses) if (id != null && id.equals(Bank.s(a, "addressId"))) return a;
        throw new Fail(404, "No such address");
    }

    static JsonObject merchant(Bank b, String id) {
        if (id == null) return null;
        for (JsonElement e : b.seed.getAsJsonArray("mvisaMerchants")) if (id.equals(Bank.s(e.getAsJsonObject(), "merchantId"))) return e.getAsJsonObject();
        for (User u : b.users.values()) if (u.merchant != null && id.equals(u.pcAccNumber)) {
            JsonObject o = new JsonObject();
            o.addProperty("merchantId", u.pcAccNumber);
            o.addProperty("merchantName", Bank.s(u.merchant, "storeName"));
            o.addProperty("pcAccNumber", u.pcAccNumber);
            return o;
        }
        return null;
    }

    static Object limit(Bank b, Req r, String pcAcNum, boolean card) {
        User u = own(b, r, pcAcNum);
        if (!b.checkCode(b.primaryMobile(u), r.header("otp"))) return res("050", "Invalid OTP");
        JsonObject q = body(r);
        JsonObject lim = card ? u.cardTxnLimit : u.itpLimit;
        for (String k : new String[]{"NoOfTxnInDay", "AmtTxnInDay", "NoOfTxnInMonth", "AmtTxnInMonth"}) {
            if (!q.has("userValue" + k)) continue;
            long v = q.get("userValue" + k).getAsLong();
            if (v < 0 || v > lim.get("max" + k).getAsLong()) return res("001", "The limit is over the maximum allowed");
            lim.addProperty("userValue" + k, v);
        }
        return ok();
    }

    /** Starts an IAP transaction for a merchant init request; the reply is the init response. */
    static JsonObject initIap(Bank b, String type, JsonObject init) {
        JsonObject ti = init.has("transactionInfo") ? init.getAsJsonObject("transactionInfo") : new JsonObject();
        JsonObject mi = init.has("merchantInfo") ? init.getAsJsonObject("merchantInfo") : new JsonObject();
        long amount;
        try {
            amount = Long.parseLong(String.valueOf(Bank.s(ti, "txnAmount")).trim());
        } catch (NumberFormatException e) {
            if (type.equals("wpay")) return res("205", "Invalid amount");
            amount = 0;
        }
        if (type.equals("wpay") && amount <= 0) return res("205", "Invalid amount");
        JsonObject t = new JsonObject();
        String id = b.nextId("W");
        t.addProperty("wibmoTxnId", id);
        t.addProperty("wibmoTxnToken", Long.toString(Math.abs(b.random.nextLong()), 36));
        t.addProperty("type", type);
        t.addProperty("status", "init");
        t.addProperty("amount", amount);
        t.addProperty("merTxnId", Bank.s(ti, "merTxnId"));
        t.addProperty("merAppData", Bank.s(ti, "merAppData"));
        t.addProperty("txnDesc", Bank.s(ti, "txnDesc"));
        t.add("merchantInfo", mi);
        b.iap.put(id, t);
        JsonObject o = ok();
        o.addProperty("wibmoTxnId", id);
        o.addProperty("wibmoTxnToken", Bank.s(t, "wibmoTxnToken"));
        o.add("transactionInfo", ti);
        o.add("merchantInfo", mi);
        o.addProperty("onusCardRequired", false);
        return o;
    }

    /** Authenticates (w2fa) or pays (wpay) an IAP transaction from the wallet or a card. */
    static JsonObject processIap(Bank b, User u, String type, JsonObject q) {
        JsonObject t = b.iap.get(Bank.s(q, "wibmoTxnId"));
        if (t == null || !Bank.s(t, "wibmoTxnToken").equals(Bank.s(q, "wibmoTxnToken")) || !type.equals(Bank.s(t, "type"))) return iapRes(t, "205", "Invalid transaction");
        if (!"init".equals(Bank.s(t, "status"))) return iapRes(t, "205", "This transaction is already processed");
        JsonObject pci = q.has("paymentCardInfo") && q.get("paymentCardInfo").isJsonObject() ? q.getAsJsonObject("paymentCardInfo") : new JsonObject();
        long amount = t.get("amount").getAsLong();
        String paidWith;
        boolean wallet = pci.has("useWibmoCard") && pci.get("useWibmoCard").getAsBoolean();
        if (wallet) {
            if (u.cardStatus != 1) return iapRes(t, "001", "Your wallet card is blocked");
            String cvv = Bank.s(pci, "cvv");
            if (cvv != null && u.wibmoCard != null && !cvv.equals(Bank.s(u.wibmoCard, "cvv2"))) return iapRes(t, "001", "Invalid CVV");
            paidWith = "wallet";
        } else if (pci.has("favPaymentCard") && pci.get("favPaymentCard").getAsBoolean()) {
            JsonObject c = card(u, Bank.s(pci, "paymentCardFavRefId"));
            if (c == null) return iapRes(t, "001", "Unknown card");
            paidWith = mask(Bank.s(c, "cardnumber"));
            // a saved card is authenticated by its bank's page (3-D Secure), which answers with PaRes
            String pares = browserValue(q, "PaRes");
            if (pares == null) {
                t.addProperty("md", Long.toString(Math.abs(b.random.nextLong()), 36));
                t.remove("pares");
                JsonObject o = iapRes(t, "000", "Taking you to your bank");
                o.addProperty("actionCode", 1);
                JsonObject aud = new JsonObject();
                aud.add("formInput", new JsonArray());
                aud.addProperty("redirectPageText", "Taking you to your bank");
                aud.addProperty("redirectFormAction", "http://127.0.0.1:" + WalletServer.PORT + "/iap/acs");
                aud.addProperty("returnUrl", "http://127.0.0.1:" + WalletServer.PORT + "/iap/acs/return");
                JsonArray kv = new JsonArray();
                for (String[] e : new String[][]{{"wibmoTxnId", Bank.s(t, "wibmoTxnId")}, {"MD", Bank.s(t, "md")}}) {
                    JsonObject x = new JsonObject();
                    x.addProperty("id", e[0]);
                    x.addProperty("value", e[1]);
                    kv.add(x);
                }
                aud.add("browserKeyValue", kv);
                o.add("additionalUserInputData", aud);
                return o;
            }
            if (!pares.equals(Bank.s(t, "pares")) || !String.valueOf(browserValue(q, "MD")).equals(Bank.s(t, "md"))) return iapRes(t, "001", "Card authentication failed");
            t.remove("pares");
            t.remove("md");
        } else {
            try {
                checkCard(Bank.s(pci, "pan"), Bank.s(pci, "expMM"), Bank.s(pci, "expYYYY"));
            } catch (Fail f) {
                return iapRes(t, "001", f.getMessage());
            }
            paidWith = mask(Bank.s(pci, "pan"));
            // a card new to this wallet is verified with a one-time code sent to the user's mobile
            String otp = formValue(q, "OTP1");
            if (otp == null) {
                b.sendCode(b.primaryMobile(u));
                JsonObject o = iapRes(t, "000", "Please enter the OTP sent to your mobile");
                o.addProperty("actionCode", 2);
                JsonObject in = new JsonObject();
                in.addProperty("id", "OTP1");
                in.addProperty("label", "OTP sent to your mobile");
                in.addProperty("inputType", "NNN");
                in.addProperty("editable", true);
                in.addProperty("mandatory", true);
                in.addProperty("allowStore", false);
                in.addProperty("maxLength", 6);
                in.addProperty("minLength", 6);
                JsonArray inputs = new JsonArray();
                inputs.add(in);
                JsonObject aud = new JsonObject();
                aud.add("formInput", inputs);
                o.add("additionalUserInputData", aud);
                return o;
            }
            if (!b.checkCode(b.primaryMobile(u), otp)) return iapRes(t, "001", "Invalid OTP");
        }
        if (type.equals("wpay") && wallet) {
            String merName = Bank.s(t.getAsJsonObject("merchantInfo"), "merName");
            try {
                b.post(u, "O", amount, Bank.s(t, "txnDesc") == null ? "Paid to " + merName : Bank.s(t, "txnDesc"), "Paid to " + merName, null, merName, "M");
            } catch (Fail f) {
                return iapRes(t, "001", f.getMessage());
            }
        }
        t.addProperty("status", "paid");
        t.addProperty("paidWith", paidWith);
        t.addProperty("userId", u.userId);
        t.addProperty("paidAt", System.currentTimeMillis());
        t.addProperty("dataPickUpCode", Long.toString(Math.abs(b.random.nextLong()), 36));
        return iapRes(t, "000", "SUCCESS");
    }

    /** The value of a form input the app posts back in additionalUserInputData. */
    /** A browserKeyValue the app read from the bank page's form (additionalUserInputData). */
    static String browserValue(JsonObject q, String id) {
        JsonObject aud = q.has("additionalUserInputData") && q.get("additionalUserInputData").isJsonObject() ? q.getAsJsonObject("additionalUserInputData") : null;
        if (aud == null || !aud.has("browserKeyValue") || !aud.get("browserKeyValue").isJsonArray()) return null;
        for (JsonElement e : aud.getAsJsonArray("browserKeyValue")) if (id.equals(Bank.s(e.getAsJsonObject(), "id"))) return Bank.s(e.getAsJsonObject(), "value");
        return null;
    }

    static String formValue(JsonObject q, String id) {
        if (!q.has("additionalUserInputData") || !q.get("additionalUserInputData").isJsonObject()) return null;
        JsonObject aud = q.getAsJsonObject("additionalUserInputData");
        if (!aud.has("formInput") || !aud.get("formInput").isJsonArray()) return null;
        for (JsonElement e : aud.getAsJsonArray("formInput")) if (id.equals(Bank.s(e.getAsJsonObject(), "id"))) return Bank.s(e.getAsJsonObject(), "inputValue");
        return null;
    }

    static JsonObject iapRes(JsonObject t, String code, String desc) {
        JsonObject o = res(code, desc);
        o.addProperty("actionCode", 0);
        if (t != null) {
            o.addProperty("wibmoTxnId", Bank.s(t, "wibmoTxnId"));
            o.addProperty("merTxnId", Bank.s(t, "merTxnId"));
            o.addProperty("merAppData", Bank.s(t, "merAppData"));
            o.addProperty("promoTransactionId", Bank.s(t, "promoTransactionId"));
            o.addProperty("updateOnCardChange", false);
            if ("000".equals(code) && "paid".equals(Bank.s(t, "status"))) {
                o.addProperty("dataPickUpCode", Bank.s(t, "dataPickUpCode"));
                o.addProperty("msgHash", Bank.sha1b64(Bank.s(t, "wibmoTxnId") + "|" + Bank.s(t, "merTxnId") + "|" + t.get("amount").getAsLong() + "|" + code));
            }
        }
        return o;
    }
}
