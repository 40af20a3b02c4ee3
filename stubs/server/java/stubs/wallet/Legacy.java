/*
 * Legacy form POST operations ("p=<op>") of the wallet backend stand-in (WalletServer), on
 * domain_to_post + country + uri_to_post (and the registration/service URLs beside it). Each operation
 * answers in the form its parser in the app reads: a properties list ("key#value" rows split on CRLF,
 * rows of "name~value|name~value" inside) or a JSON object with "status".
 */
package stubs.wallet;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubs.wallet.Bank.User;
import stubs.wallet.WalletServer.Fail;
import stubs.wallet.WalletServer.Req;

final class Legacy {
    private Legacy() {
    }


    /** A properties reply: rows "key#value" joined by CRLF. */
    static final class Props {
        final StringBuilder sb = new StringBuilder();
        Props put(String k, Object v) {
            sb.append(k).append('#').append(v == null ? "" : String.valueOf(v).replace("\r", " ").replace("\n", " ")).append("\r\n");
            return this;
        }
        @Override
        public String toString() { return sb.toString(); }
    }

    /** One row "a~1|b~2" of name/value pairs. */
    static String row(Object... kv) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < kv.length; i += 2) {
            if (b.length() > 0) b.append('|');
            b.append(kv[i]).append('~').append(kv[i + 1] == null ? "" : String.valueOf(kv[i + 1]).replace("|", "/"));
        }
        return b.toString();
    }

    static final String[] PROPS_OPS = {"favDestination", "pcDestination", "getFundsInputDF", "getFundsInputUserDF", "sendFundToPC", "sendFund",
            "fetcheCardCreated", "fetcheCardtxn", "cancelECard", "getNewSourceFund", "favSource", "getFundsInputSF", "getFundsInputUserSF",
            "mPosRequest", "mPosPaymentConfirm", "getUrl"};

    static boolean propsOp(String op) {
        for (String p : PROPS_OPS) if (p.equals(op)) return true;
        return false;
    }

    static Object failed(String op, String code, String desc) {
        if (propsOp(op)) return new Props().put("status", "failed").put("resCode", code).put("resDesc", desc).toString();
        JsonObject o = new JsonObject();
        o.addProperty("status", "failed");
        o.addProperty("resCode", code);
        o.addProperty("resDesc", desc);
        return o;
    }

    static JsonObject success() {
        JsonObject o = new JsonObject();
        o.addProperty("status", "success");
        return o;
    }

    static Object handle(WalletServer srv, Req r) {
        Bank b = srv.bank;
        String op = r.p("p");
        try {
            if ("getUrl".equals(op)) return getUrl(b, r);
            if ("regWithAnotherBank".equals(op)) return regWithAnotherBank(b, r);
            User u = b.tokens.containsKey(r.p("uToken")) && b.tokens.get(r.p("uToken")).equals(r.p("uid")) ? b.users.get(r.p("uid")) : null;
            if (u == null) return failed(op, "063", "Your session has expired. Please login again.");
            return op(b, u, op, r);
        } catch (Fail f) {
            return failed(op, "001", f.getMessage());
        }
    }

    /**
     * A registered user (found by uAccessData, before any login) opens an account in another program:
     * the PIN is checked, and an invitation code when that program's registration is closed.
     */
    static Object regWithAnotherBank(Bank b, Req r) {
        String op = "regWithAnotherBank";
        User u = b.byAccess(r.p("uAccessData"));
        if (u == null) return failed(op, "001", "You are not registered with us");
        Routes.checkKeyRef(b, r.p("rsaPubKeyReference"));
        if (!u.pin.equals(b.decrypt(r.p("currentPassword")))) return failed(op, "001", "Incorrect PIN");
        JsonObject prog = b.program(r.p("newProgramId"));
        if (prog == null) return failed(op, "055", "Unknown program");
        if (b.byAccess(r.p("uAccessData"), r.p("newProgramId")) != null) return failed(op, "001", "You are already registered with " + Bank.s(prog, "programName"));
        if (!prog.get("registrationOpen").getAsBoolean()) {
            JsonObject inv = b.invitations.get(Bank.norm(r.p("uAccessData")));
            if (inv == null || !Bank.s(inv, "verificationCode").equals(r.p("invitationCode"))) return failed(op, "001", "Invalid invitation code");
            inv.addProperty("invitationStatus", 2);
        }
        User a = new User();
        a.userId = b.nextId("U");
        a.firstName = u.firstName;
        a.middleName = u.middleName;
        a.lastName = u.lastName;
        a.gender = u.gender;
        a.dob = u.dob;
        a.pin = u.pin;
        a.secretQuestion = u.secretQuestion;
        a.secretAnswer = u.secretAnswer;
        a.access = u.access;
        a.programId = Bank.s(prog, "programId");
        a.pcAccNumber = "5" + (10000000000L + b.serial++);
        a.referralCode = u.referralCode;
        a.cardTxnLimit = b.seed.getAsJsonObject("defaultLimits").deepCopy();
        a.itpLimit = b.seed.getAsJsonObject("defaultLimits").deepCopy();
        b.users.put(a.userId, a);
        return success();
    }

    static Object getUrl(Bank b, Req r) {
        String longUrl = b.shortUrls.get(r.p("shortUrl"));
        if (longUrl == null) return failed("getUrl", "001", "Unknown link");
        return new Props().put("status", "success").put("url", URLEncoder.encode(longUrl, StandardCharsets.UTF_8)).toString();
    }

    /** Input rows of a destination/source group: "id~|type~|label~|comment~|max~|min~|..." (FundInput.loadLine; the comment is the field's hint). */
    static List<String> inputRows(String group, Map<String, String> values) {
        List<String> rows = new ArrayList<>();
        boolean email = group != null && group.toUpperCase().contains("EMAIL");
        boolean card = group != null && (group.toUpperCase().startsWith("CARD") || group.toUpperCase().startsWith("SFT_"));
        if (card) {
            rows.add(input("PAN", "CRD", "Card number", 19, 12, values));
            rows.add(input("EXPIRY_YYYYMM", "CEX", "Expiry", 6, 6, values));
            rows.add(input("CH_NAME", "CHN", "Name on card", 40, 1, values));
            rows.add(input("CVV2", "CVV", "CVV", 4, 3, null));
            rows.add(input("AMOUNT", "AMT", "Amount", 8, 1, null));
            return rows;
        }
        rows.add(email ? input("EMAIL", "EML", "E-mail", 60, 5, values) : input("MOBILE", "MBL", "Mobile number", 10, 10, values));
        rows.add(input("RCP_NAME", "CHN", "Name", 40, 1, values));
        rows.add(input("AMOUNT", "AMT", "Amount", 8, 1, null));
        rows.add(input("TRANSFER_DESCRIPTION", "TAR", "Message", 100, 0, null));
        return rows;
    }

    static String input(String id, String type, String label, int max, int min, Map<String, String> values) {
        return row("id", id, "type", type, "label", label, "comment", min > 0 ? label : label + " (optional)", "value", values == null ? "" : values.get(id), "max", max, "min", min,
                "mandatory", min > 0, "editable", true, "allowStore", !id.equals("CVV2") && !id.equals("AMOUNT"));
    }

    static Props list(String prefix, List<String> rows) {
        Props p = new Props().put("status", "success").put("count", rows.size());
        for (int i = 0; i < rows.size(); i++) p.put(prefix + i, rows.get(i));
        return p;
    }

    static Props sendReply(JsonObject t, long amount, String to, String desc) {
        return new Props().put("status", "success").put("action", 4).put("displayMsgCount", 1)
                .put("displayMsgs0", row("key", "Reference", "value", Bank.s(t, "referenceNumber")))
                .put("aliasName", to).put("amount", Bank.fmt(amount)).put("date", Bank.date(t.get("date").getAsLong()))
                .put("fundType", "WALLET").put("referenceNumber", Bank.s(t, "referenceNumber")).put("moneySentTo", to)
                .put("transactionDescription", desc).put("headerMessage", "Money sent");
    }

    static Object op(Bank b, User u, String op, Req r) {
        switch (op) {
            case "favDestination": {
                List<String> rows = new ArrayList<>();
                for (JsonObject f : u.favDestinations) rows.add(row("favId", Bank.s(f, "favId"), "name", Bank.s(f, "name"), "dfGpId", Bank.s(f, "dfGpId")));
                if (rows.isEmpty()) return new Props().put("status", "failed").put("resCode", "055").put("resDesc", "No favourites").toString();
                return list("favDest", rows).toString();
            }
            case "walletDestination": {
                JsonObject o = success();
                o.addProperty("count", 0);
                o.add("walletDf", new JsonArray());
                return o;
            }
            case "pcDestination": {
                List<String> rows = new ArrayList<>();
                for (com.google.gson.JsonElement e : b.seed.getAsJsonArray("dfGroups")) {
                    JsonObject g = e.getAsJsonObject();
                    if (r.p("dfGpTyId") == null || r.p("dfGpTyId").equals(Bank.s(g, "groupTypeId"))) {
                        rows.add(row("dfGpId", Bank.s(g, "groupTypeId"), "dfGpTyId", Bank.s(g, "groupTypeId"), "name", Bank.s(g, "groupTypeName"), "saveAble", true, "fav", false));
                    }
                }
                return list("dfGroup", rows).toString();
            }
            case "getFundsInputDF":
                return list("fundInput", inputRows(r.p("dfGpId"), null)).toString();
            case "getFundsInputUserDF": {
                JsonObject fav = null;
                for (JsonObject f : u.favDestinations) if (Bank.s(f, "favId").equals(r.p("favId"))) fav = f;
                if (fav == null) throw new Fail(404, "No such favourite");
                Map<String, String> v = new LinkedHashMap<>();
                v.put(String.valueOf(Bank.s(fav, "value")).contains("@") ? "EMAIL" : "MOBILE", Bank.s(fav, "value"));
                v.put("RCP_NAME", Bank.s(fav, "name"));
                return list("fundInput", inputRows(r.p("dfGpId"), v)).toString();
            }
            case "sendFundToPC":
            case "sendFund": {
                Map<String, String> in = new LinkedHashMap<>();
                for (Map.Entry<String, String> e : r.form.entrySet()) if (e.getKey().startsWith("FORMINPUT_")) in.put(e.getKey().substring(10), e.getValue());
                if (op.equals("sendFund") && "DFT_VVC".equals(r.p("dfGpId"))) {
                    // a virtual card (e-Card) funded from the wallet: shown first, made once confirmed
                    long amount = Bank.cents(in.get("AMOUNT"));
                    if (amount > u.balance) throw new Fail(400, "Insufficient balance in your wallet");
                    if (!"true".equals(r.p("displayedConfirmation"))) {
                        return new Props().put("status", "success").put("action", 8).put("displayMsgCount", 2)
                                .put("displayMsgs0", row("key", "Note", "value", "A virtual card of " + Bank.fmt(amount) + " will be made from your wallet balance."))
                                .put("displayMsgs1", row("key", "Validity", "value", "One month; the unused amount comes back when you cancel it."))
                                .put("amount", Bank.fmt(amount)).put("fundType", "ECARD").put("headerMessage", "Create a virtual card").toString();
                    }
                    if (!"true".equals(r.p("confirmed"))) throw new Fail(400, "Cancelled");
                    JsonObject t = newECard(b, u, amount, "Virtual card", "Virtual card");
                    JsonObject card = ecard(u, Bank.s(t, "transactionId"));
                    // the status screen draws the card from these rows
                    return new Props().put("status", "success").put("action", 4).put("displayMsgCount", 6)
                            .put("displayMsgs0", row("key", "Transaction", "value", Bank.s(t, "transactionId")))
                            .put("displayMsgs1", row("key", "Card Number", "value", Bank.s(card, "ccNum")))
                            .put("displayMsgs2", row("key", "Expiry Month[MM]", "value", Bank.s(card, "expMM")))
                            .put("displayMsgs3", row("key", "Expiry Year[YYYY]", "value", Bank.s(card, "expYYYY")))
                            .put("displayMsgs4", row("key", "CVV2", "value", Bank.s(card, "cvv2")))
                            .put("displayMsgs5", row("key", "Note", "value", "Valid till " + Bank.s(card, "expMM") + "/" + Bank.s(card, "expYYYY") + "; cancel it to get the unused amount back."))
                            .put("aliasName", "Virtual card").put("amount", Bank.fmt(amount)).put("date", Bank.date(t.get("date").getAsLong()))
                            .put("fundType", "ECARD").put("referenceNumber", Bank.s(t, "transactionId")).put("moneySentTo", "Virtual card")
                            .put("transactionDescription", "Virtual card").put("headerMessage", "Your virtual card is ready").toString();
                }
                String to = op.equals("sendFundToPC") ? r.p("rec_uas") : in.get("MOBILE") != null ? in.get("MOBILE") : in.get("EMAIL");
                if (op.equals("sendFund") && r.p("favId") != null && !r.p("favId").isEmpty() && to == null) {
                    for (JsonObject f : u.favDestinations) if (Bank.s(f, "favId").equals(r.p("favId"))) to = Bank.s(f, "value");
                }
                String amountText = op.equals("sendFundToPC") ? r.p("amount") : in.get("AMOUNT");
                String desc = op.equals("sendFundToPC") ? r.p("trans_desc") : in.get("TRANSFER_DESCRIPTION");
                String name = op.equals("sendFundToPC") ? r.p("rec_name") : in.get("RCP_NAME");
                User rcp = b.byAccess(to);
                if (to == null) throw new Fail(400, "Please enter the recipient");
                if (rcp == u) throw new Fail(400, "You can not send money to yourself");
                long amount = Bank.cents(amountText);
                JsonObject t = b.post(u, "O", amount, desc == null || desc.isEmpty() ? "Sent to " + to : desc, "Sent to " + to, rcp, name, "W");
                if (rcp != null) {
                    b.post(rcp, "I", amount, desc == null || desc.isEmpty() ? "Received from " + b.fullName(u) : desc, "Received from " + b.primaryMobile(u), u, null, "W");
                } else {
                    JsonObject f = new JsonObject();
                    f.addProperty("id", b.nextId("UF"));
                    f.addProperty("transactionId", Bank.s(t, "transactionId"));
                    f.addProperty("accessData", to);
                    f.addProperty("amount", amount);
                    f.addProperty("amountFormatted", Bank.fmt(amount));
                    f.addProperty("senderName", b.fullName(u));
                    f.addProperty("senderAccount", u.pcAccNumber);
                    f.addProperty("senderComments", desc);
                    f.addProperty("transactionDate", System.currentTimeMillis());
                    f.addProperty("programId", u.programId);
                    f.addProperty("confirmCode", b.sendCode(to));
                    b.unclaimed.add(f);
                }
                if ("true".equals(r.p("saveToFav"))) {
                    JsonObject fav = new JsonObject();
                    fav.addProperty("favId", b.nextId("F"));
                    fav.addProperty("name", r.p("destinationOfFundAliasName") == null ? name : r.p("destinationOfFundAliasName"));
                    fav.addProperty("dfGpId", r.p("dfGpId"));
                    fav.addProperty("value", to);
                    u.favDestinations.add(fav);
                }
                return sendReply(t, amount, to, desc).toString();
            }
            case "getNewSourceFund": {
                List<String> rows = new ArrayList<>();
                for (com.google.gson.JsonElement e : b.seed.getAsJsonArray("sfGroups")) {
                    JsonObject g = e.getAsJsonObject();
                    if (r.p("sfGpTyId") == null || r.p("sfGpTyId").equals(Bank.s(g, "groupTypeId"))) {
                        rows.add(row("sfGpId", Bank.s(g, "groupTypeId"), "sfGpTyId", Bank.s(g, "groupTypeId"), "name", Bank.s(g, "groupTypeName"), "saveAble", true, "fav", false));
                    }
                }
                return list("sfGroup", rows).toString();
            }
            case "favSource": {
                List<String> rows = new ArrayList<>();
                for (JsonObject c : u.linkedCards) {
                    String group = String.valueOf(Bank.s(c, "cardnumber")).startsWith("4") ? "SFT_VISA" : "SFT_MASTER";
                    if (r.p("sfGpTyId") != null && !r.p("sfGpTyId").equals(group)) continue;
                    rows.add(row("favId", Bank.s(c, "id"), "name", (Bank.s(c, "aliasName") == null ? "Card" : Bank.s(c, "aliasName")) + " " + Wallet.mask(Bank.s(c, "cardnumber")), "sfGpId", group));
                }
                if (rows.isEmpty()) return new Props().put("status", "failed").put("resCode", "055").put("resDesc", "No saved cards").toString();
                return list("favSrc", rows).toString();
            }
            case "getFundsInputSF":
                return list("fundInput", inputRows(r.p("sfGpId") == null ? "SFT_VISA" : r.p("sfGpId"), null)).toString();
            case "getFundsInputUserSF": {
                JsonObject c = Wallet.card(u, r.p("favId"));
                if (c == null) throw new Fail(404, "No such card");
                List<String> rows = new ArrayList<>();
                rows.add(input("CVV2", "CVV", "CVV of " + Wallet.mask(Bank.s(c, "cardnumber")), 4, 3, null));
                rows.add(input("AMOUNT", "AMT", "Amount", 8, 1, null));
                return list("fundInput", rows).toString();
            }
            case "mPosRequest": {
                String pan = r.p("pan");
                String exp = r.p("expyyyymm");
                if (exp == null || exp.length() < 6) throw new Fail(400, "Invalid expiry date");
                Wallet.checkCard(pan, exp.substring(4, 6), exp.substring(0, 4));
                long amount = Bank.cents(r.p("amount"));
                JsonObject t = b.post(u, "I", amount, r.p("trans_desc") == null ? "Card payment received" : r.p("trans_desc"),
                        "Card " + Wallet.mask(pan), null, r.p("chName"), "W");
                return new Props().put("status", "success").put("action", 4).put("displayMsgCount", 1)
                        .put("displayMsgs0", row("key", "Card", "value", Wallet.mask(pan)))
                        .put("aliasName", r.p("chName")).put("amount", Bank.fmt(amount)).put("date", Bank.date(t.get("date").getAsLong()))
                        .put("fundType", "CARD").put("referenceNumber", Bank.s(t, "transactionId")).put("moneySentTo", Wallet.mask(pan))
                        .put("transactionDescription", r.p("trans_desc")).put("headerMessage", "Payment received").toString();
            }
            case "mPosPaymentConfirm": {
                JsonObject t = b.txns.get(r.p("inflow_txn_id"));
                if (t == null || !u.history.contains(t)) throw new Fail(404, "No such payment");
                JsonObject rec = new JsonObject();
                rec.addProperty("txnId", r.p("inflow_txn_id"));
                rec.addProperty("receiptTo", r.p("receiptTo"));
                rec.addProperty("signed", r.p("signatureData") != null && !r.p("signatureData").isEmpty());
                b.mposReceipts.add(rec);
                return new Props().put("status", "success").put("action", 4).put("referenceNumber", Bank.s(t, "referenceNumber"))
                        .put("amount", Bank.s(t, "depositAmountFormatted")).put("headerMessage", "Receipt sent to " + r.p("receiptTo")).toString();
            }
            case "createWibmoECard": {
                long amount = Bank.cents(r.p("amount"));
                JsonObject t = newECard(b, u, amount, r.p("transDesc") == null ? "e-Card" : r.p("transDesc"), "e-Card " + r.p("billNo"));
                String code = Long.toString(Math.abs(b.random.nextLong()), 36).substring(0, 8);
                String base = "http://127.0.0.1:" + WalletServer.PORT + "/post/";
                b.shortUrls.put(code, base + "eCard?txnId=" + Bank.s(t, "transactionId"));
                JsonObject o = success();
                o.addProperty("shortUrl", URLEncoder.encode(base + "r/" + code, StandardCharsets.UTF_8));
                return o;
            }
            case "fetcheCardCreated": {
                JsonObject card = ecard(u, r.p("txnId"));
                return new Props().put("status", "success").put("count", 1).put("eCard0",
                        row("ccNum", Bank.s(card, "ccNum"), "expMM", Bank.s(card, "expMM"), "expYYYY", Bank.s(card, "expYYYY"),
                                "cvv2", Bank.s(card, "cvv2"), "statusDesc", Bank.s(card, "statusDesc"))).toString();
            }
            case "fetcheCardtxn": {
                JsonObject card = ecard(u, r.p("txnId"));
                JsonObject t = b.txns.get(Bank.s(card, "txnId"));
                return new Props().put("status", "success").put("count", 1).put("txn0",
                        row("date", Bank.date(t.get("date").getAsLong()), "narration", Bank.s(t, "narration"), "ref", Bank.s(t, "referenceNumber"),
                                "txnId", Bank.s(t, "transactionId"), "txnDesc", Bank.s(t, "transactionDesc"), "txnTags", "ecard",
                                "withdrawal", Bank.s(t, "withdrawalAmountFormatted"), "deposit", Bank.s(t, "depositAmountFormatted"),
                                "dfImplId", "10004", "availBal", Bank.s(t, "availableBalanceFormatted"), "cashLimit", "0.00",
                                "gpsDate", "", "gpsLat", "0", "gpsLon", "0")).toString();
            }
            case "cancelECard": {
                JsonObject card = ecard(u, r.p("txnId"));
                if (!"Active".equals(Bank.s(card, "statusDesc"))) throw new Fail(400, "This e-Card is already cancelled");
                card.addProperty("statusDesc", "Cancelled");
                b.post(u, "I", card.get("amount").getAsLong(), "e-Card cancelled", "Refund of e-Card", null, "e-Card", "W");
                return new Props().put("status", "success").toString();
            }
            case "emailEBill": {
                if (r.p("customerEmail") == null || !r.p("customerEmail").contains("@")) throw new Fail(400, "Please enter a valid e-mail");
                JsonObject e = new JsonObject();
                e.addProperty("from", u.userId);
                e.addProperty("customerName", r.p("customerName"));
                e.addProperty("customerEmail", r.p("customerEmail"));
                e.addProperty("eBillUrl", r.p("eBillUrl"));
                b.emailedEbills.add(e);
                System.out.println("[wallet stand-in] e-bill mailed to " + r.p("customerEmail") + ": " + r.p("eBillUrl"));
                return success();
            }
            case "createMerchantShortUrl": {
                long amount = Bank.cents(r.p("amount"));
                String code = Long.toString(Math.abs(b.random.nextLong()), 36).substring(0, 8);
                String longUrl = "http://127.0.0.1:" + WalletServer.PORT + "/web/shell/pay?to=" + u.pcAccNumber + "&amount=" + Bank.fmt(amount)
                        + "&desc=" + URLEncoder.encode(String.valueOf(r.p("trans_desc")), StandardCharsets.UTF_8);
                b.shortUrls.put(code, longUrl);
                JsonObject o = success();
                o.addProperty("url", "http://127.0.0.1:" + WalletServer.PORT + "/post/r/" + code);
                return o;
            }
            case "setDefaultBankForAccessString": {
                JsonObject a = Routes.findAccess(b, u, r.p("editAccessData"));
                String prog = r.p("defaultProgramID") == null || r.p("defaultProgramID").isEmpty() ? r.p("defaultBankId") : r.p("defaultProgramID");
                if (prog != null && !prog.isEmpty() && b.program(prog) == null) throw new Fail(400, "Unknown program");
                a.addProperty("defaultBankIdToRecieveFunds", prog == null || prog.isEmpty() ? null : prog);
                return success();
            }
            case "performMasterPassSSO": {
                JsonObject o = success();
                String t = b.nextId("MP");
                o.addProperty("redirectionUrl", "http://127.0.0.1:" + WalletServer.PORT + "/web/shell/masterpass?sso=" + t);
                o.addProperty("logoutUrl", "http://127.0.0.1:" + WalletServer.PORT + "/web/shell/masterpass-logout?sso=" + t);
                return o;
            }
            case "deleteUser": {
                if (!b.checkPin(u, r.p("uAccessData"), r.p("salt"), r.p("password"))) return failed(op, "001", "Incorrect PIN");
                remove(b, u);
                return success();
            }
            case "deleteUserAccessString": {
                if (!"4".equals(r.p("deleteAccessDataType")) || !u.programId.equals(r.p("deleteAccessData"))) return failed(op, "001", "Nothing to delete");
                remove(b, u);
                return success();
            }
            default:
                return failed(op, "051", "Unknown operation " + op);
        }
    }

    /** Debits the wallet and makes an e-Card of that amount; the debit's transaction id names it. */
    static JsonObject newECard(Bank b, User u, long amount, String desc, String narration) {
        JsonObject t = b.post(u, "O", amount, desc, narration, null, "e-Card", "W");
        t.addProperty("dfImplId", "10004");
        JsonObject card = new JsonObject();
        card.addProperty("txnId", Bank.s(t, "transactionId"));
        card.addProperty("ccNum", ecardPan(b));
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MONTH, 1);
        card.addProperty("expMM", String.format("%02d", c.get(Calendar.MONTH) + 1));
        card.addProperty("expYYYY", String.valueOf(c.get(Calendar.YEAR)));
        card.addProperty("cvv2", String.format("%03d", b.random.nextInt(1000)));
        card.addProperty("statusDesc", "Active");
        card.addProperty("amount", amount);
        u.ecards.add(card);
        return t;
    }

    static void remove(Bank b, User u) {
        b.users.remove(u.userId);
        b.tokens.values().removeIf(id -> id.equals(u.userId));
    }

    static JsonObject ecard(User u, String txnId) {
        for (JsonObject c : u.ecards) if (Bank.s(c, "txnId").equals(txnId)) return c;
        throw new Fail(404, "No such e-Card");
    }

    /** A 16-digit card number that passes the check digit. */
    static String ecardPan(Bank b) {
        StringBuilder p = new StringBuilder("428999");
        while (p.length() < 15) p.append(b.random.nextInt(10));
        for (int d = 0; d < 10; d++) if (Wallet.luhn(p.toString() + d)) return p.append(d).toString();
        throw new IllegalStateException();
    }
}
