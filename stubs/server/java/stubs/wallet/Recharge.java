/*
 * Retail recharge of the wallet backend stand-in (WalletServer): the operator/circle/plan service
 * (form POST "method=..."), and the RetailCoreServiceAPI / RetailDataServiceAPI calls. A recharge is
 * validated, paid through an IAP transaction (Wallet.initIap/processIap), then completed here.
 */
package stubs.wallet;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubs.wallet.Bank.User;

final class Recharge {
    private Recharge() {
    }

    static JsonObject operator(Bank b, String id) {
        for (JsonElement e : b.seed.getAsJsonArray("operators")) if (String.valueOf(e.getAsJsonObject().get("operatorId").getAsInt()).equals(id)) return e.getAsJsonObject();
        return null;
    }

    static JsonObject shown(JsonObject op) {
        JsonObject o = op.deepCopy();
        o.remove("services");
        o.remove("numberSeries");
        return o;
    }

    static JsonObject reply(String code, String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("responseCode", code);
        o.addProperty("responseMessage", msg);
        return o;
    }

    static void register(WalletServer srv) {
        final Bank b = srv.bank;
        final Map<String, JsonObject> validated = b.rechargeRequests;

        // ex_module_retail_operator_service: operators, circles, plans
        srv.on("POST", "(?:operatorService|exmodule/retail/operators)", (r, m) -> {
            String method = r.p("method");
            String service = r.p("service");
            JsonObject o = new JsonObject();
            if ("GetCircleList".equals(method)) {
                o.addProperty("message", "success");
                o.add("circleDetailsList", b.seed.getAsJsonArray("circles"));
                return o;
            }
            if ("getOperatorList".equals(method) || "getOperator".equals(method)) {
                JsonArray ops = new JsonArray();
                String number = r.p("number");
                for (JsonElement e : b.seed.getAsJsonArray("operators")) {
                    JsonObject op = e.getAsJsonObject();
                    boolean serves = false;
                    for (JsonElement s : op.getAsJsonArray("services")) serves |= s.getAsString().equals(service);
                    if (!serves) continue;
                    if ("getOperator".equals(method)) {
                        boolean hit = false;
                        String n = number == null ? "" : Bank.norm(number);
                        for (JsonElement p : op.getAsJsonArray("numberSeries")) hit |= n.startsWith(p.getAsString());
                        if (!hit) continue;
                    }
                    ops.add(shown(op));
                }
                o.addProperty("message", ops.size() == 0 ? "no operator found" : "success");
                o.add("operators", ops);
                return o;
            }
            if ("getPlans".equals(method)) {
                Map<String, JsonArray> byCat = new LinkedHashMap<>();
                for (JsonElement e : b.seed.getAsJsonArray("plans")) {
                    JsonObject p = e.getAsJsonObject();
                    if (!String.valueOf(p.get("operatorId").getAsInt()).equals(r.p("operatorId"))) continue;
                    if (r.p("circlePrefix") != null && p.has("circlePrefix") && !r.p("circlePrefix").equals(Bank.s(p, "circlePrefix"))) continue;
                    byCat.computeIfAbsent(Bank.s(p, "category"), k -> new JsonArray()).add(p);
                }
                JsonArray cats = new JsonArray();
                for (Map.Entry<String, JsonArray> e : byCat.entrySet()) {
                    JsonObject c = new JsonObject();
                    c.addProperty("category", e.getKey());
                    c.add("planDetailsList", e.getValue());
                    cats.add(c);
                }
                o.addProperty("responseMessage", cats.size() == 0 ? "No plans for this operator" : "success");
                o.add("planDetails", cats);
                return o;
            }
            o.addProperty("message", "unknown method " + method);
            return o;
        });

        srv.on("GET", "RetailCoreServiceAPI/v2/ping", (r, m) -> Boolean.TRUE);
        srv.on("POST", "RetailCoreServiceAPI/v2/validateConsumer", (r, m) -> {
            JsonObject op = operator(b, r.p("operatorId"));
            String service = r.p("service");
            if (op == null) return reply("1152", "Invalid operator [Please select a valid operator]");
            String sub = r.p("subscriberId");
            boolean mobile = service != null && !service.startsWith("dth");
            if (sub == null || (mobile ? !sub.replaceAll("[^0-9]", "").matches("[0-9]{10}") : !sub.matches("[0-9A-Za-z]{6,16}"))) {
                return reply("1151", "Invalid subscriber [Please enter a valid " + (mobile ? "mobile number" : "subscriber id") + "]");
            }
            long amount;
            try {
                amount = Math.round(Double.parseDouble(r.p("rechargeAmount")) * 100);
            } catch (Exception e) {
                return reply("1153", "Invalid amount [Please enter a valid amount]");
            }
            if (amount < 1000 || amount > 1000000) return reply("1153", "Invalid amount [Amount must be between 10 and 10000]");
            String ref = b.nextId("RC");
            JsonObject v = new JsonObject();
            v.addProperty("transactionReferenceNumber", ref);
            v.addProperty("subscriberId", sub);
            v.addProperty("operatorId", r.p("operatorId"));
            v.addProperty("operatorName", Bank.s(op, "operatorName"));
            v.addProperty("serviceCode", service);
            v.addProperty("rechargeType", r.p("rechargeType"));
            v.addProperty("amount", amount);
            v.addProperty("customerMobileNumber", r.p("customerMobileNumber"));
            v.addProperty("programId", r.p("programId"));
            v.addProperty("responseCode", "1001");
            validated.put(ref, v);
            JsonObject req = new JsonObject();
            JsonObject ti = new JsonObject();
            ti.addProperty("txnAmount", String.valueOf(amount));
            ti.addProperty("txnCurrency", "356");
            ti.addProperty("txnDesc", Bank.s(op, "operatorName") + " recharge of " + sub);
            ti.addProperty("merTxnId", ref);
            ti.addProperty("merAppData", service);
            JsonArray types = new JsonArray();
            types.add("w.ds.pt.card_wallet");
            types.add("w.ds.pt.card_visa");
            types.add("w.ds.pt.card_mastercard");
            ti.add("supportedPaymentType", types);
            JsonObject ci = new JsonObject();
            ci.addProperty("custEmail", r.p("customerEmailId"));
            ci.addProperty("custMobile", r.p("customerMobileNumber"));
            ci.addProperty("custName", r.p("customerName"));
            JsonObject mi = new JsonObject();
            mi.addProperty("merId", "RETAIL");
            mi.addProperty("merName", "Recharge");
            mi.addProperty("merCountryCode", "IN");
            mi.addProperty("merAppId", "retail");
            req.addProperty("msgHash", Bank.sha1b64(ref + "|" + amount + "|RETAIL"));
            req.add("transactionInfo", ti);
            req.add("customerInfo", ci);
            req.add("merchantInfo", mi);
            JsonObject o = reply("00", "success");
            JsonObject payload = new JsonObject();
            payload.addProperty("jsonReq", req.toString());
            payload.addProperty("programId", r.p("programId"));
            o.add("payload", payload);
            return o;
        });
        srv.on("POST", "RetailCoreServiceAPI/v2/recharge", (r, m) -> {
            String ref = r.p("transactionReferenceNumber");
            JsonObject v = ref == null ? null : validated.get(ref);
            if (v == null) return reply("1002", "Unknown recharge");
            if (!"1001".equals(Bank.s(v, "responseCode"))) return accepted(status(v));
            JsonObject t = b.iap.get(r.p("wibmoTxnId"));
            if (!"000".equals(r.p("resCode")) || t == null || !"paid".equals(Bank.s(t, "status")) || !ref.equals(Bank.s(t, "merTxnId"))
                    || !Bank.s(t, "dataPickUpCode").equals(r.p("dataPickUpCode"))) {
                v.addProperty("responseCode", "1002");
                v.addProperty("responseMessage", "Payment was not completed; recharge failed");
                return accepted(status(v));
            }
            v.addProperty("responseCode", "1003");
            v.addProperty("responseMessage", "Recharge successful");
            v.addProperty("wibmoTxnId", Bank.s(t, "wibmoTxnId"));
            v.addProperty("userId", Bank.s(t, "userId"));
            v.addProperty("date", System.currentTimeMillis());
            b.recharges.add(0, v);
            return accepted(status(v));
        });
        srv.on("POST", "RetailDataServiceAPI/v2/getRechargeStatus", (r, m) -> {
            JsonObject v = validated.get(r.p("transactionReferenceNumber"));
            return v == null ? reply("1002", "Unknown recharge") : status(v);
        });
        srv.on("GET", "RetailDataServiceAPI/v2/getRecentTransactions", (r, m) -> {
            String mobile = r.p("customerMobileNumber");
            String services = r.p("services");
            List<JsonObject> mine = new ArrayList<>();
            for (JsonObject v : b.recharges) {
                User u = b.users.get(Bank.s(v, "userId"));
                boolean owner = mobile == null || (u != null && b.byAccess(mobile) == u) || mobile.equals(Bank.s(v, "customerMobileNumber"));
                if (owner && (services == null || "all".equals(services) || services.equals(Bank.s(v, "serviceCode")))) mine.add(v);
            }
            int max = r.p("recordCount") == null ? 20 : Integer.parseInt(r.p("recordCount"));
            JsonArray details = new JsonArray();
            for (JsonObject v : mine) {
                if (details.size() >= max) break;
                JsonObject d = new JsonObject();
                d.addProperty("operatorId", Bank.s(v, "operatorId"));
                d.addProperty("subscriberId", Bank.s(v, "subscriberId"));
                d.addProperty("transactionAmount", String.valueOf(v.get("amount").getAsLong()));
                d.addProperty("rechargeType", Bank.s(v, "rechargeType"));
                d.addProperty("serviceCode", Bank.s(v, "serviceCode"));
                d.addProperty("operatorName", Bank.s(v, "operatorName"));
                details.add(d);
            }
            if (r.p("recordCount") != null) {
                JsonObject o = reply("00", "success");
                o.add("recentTransaction", details);
                return o;
            }
            if (details.size() == 0) return reply("201", "No recent transactions");
            JsonObject o = reply("00", "success");
            JsonArray wrap = new JsonArray();
            JsonObject rt = new JsonObject();
            rt.add("transactionDetails", details);
            wrap.add(rt);
            o.add("recentTransaction", wrap);
            return o;
        });
    }

    /** The recharge call's reply: an accepted request whose outcome the app polls for (getRechargeStatus). */
    static JsonObject accepted(JsonObject o) {
        o.addProperty("timeToPollRechargeStatusAPIInSeconds", "1");
        return o;
    }

    static JsonObject status(JsonObject v) {
        JsonObject o = reply(Bank.s(v, "responseCode"), Bank.s(v, "responseMessage"));
        o.addProperty("customResponseMessage", Bank.s(v, "responseMessage"));
        o.addProperty("transactionReferenceNumber", Bank.s(v, "transactionReferenceNumber"));
        o.addProperty("subscriberId", Bank.s(v, "subscriberId"));
        o.addProperty("operatorName", Bank.s(v, "operatorName"));
        o.addProperty("rechargeAmount", Bank.fmt(v.get("amount").getAsLong()));
        o.addProperty("timeToPollRechargeStatusAPIInSeconds", "1001".equals(Bank.s(v, "responseCode")) ? "5" : "0");
        return o;
    }
}
