/*
 * REST endpoints of the wallet backend stand-in (WalletServer), one per method of the app's Retrofit
 * interfaces in backend/serv, with the paths, fields and replies those interfaces and their callers use.
 */
package stubs.wallet;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubs.wallet.Bank.User;
import stubs.wallet.WalletServer.Fail;
import stubs.wallet.WalletServer.Req;

final class Routes {
    private Routes() {
    }

    static final String G = "([A-Za-z]+)";   // geoId
    static final String S = "([^/]+)";       // one path segment

    static JsonObject ok() { return res("000", "SUCCESS"); }

    static JsonObject res(String code, String desc) {
        JsonObject o = new JsonObject();
        o.addProperty("resCode", code);
        o.addProperty("resDesc", desc);
        return o;
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static User auth(Bank b, Req r) { return b.auth(r.header("X-Auth-UID"), r.header("X-Auth-Token")); }

    static User own(Bank b, Req r, String pcAcNum) {
        User u = auth(b, r);
        if (pcAcNum != null && !pcAcNum.equals(u.pcAccNumber)) throw new Fail(403, "This account does not belong to you");
        return u;
    }

    static JsonObject body(Req r) {
        if (r.json == null) throw new Fail(400, "Request body missing");
        return r.json;
    }

    static String deviceId(JsonObject req) {
        JsonObject sd = req == null || !req.has("simAndDeviceData") || !req.get("simAndDeviceData").isJsonObject() ? null : req.getAsJsonObject("simAndDeviceData");
        return Bank.s(sd, "deviceId");
    }

    static JsonArray arr(List<JsonObject> list) {
        JsonArray a = new JsonArray();
        for (JsonObject o : list) a.add(o);
        return a;
    }

    static void register(WalletServer srv) {
        final Bank b = srv.bank;

        // the SMS/e-mail outbox: the last code sent to a destination
        srv.on("GET", "sms/(.+)", (r, m) -> {
            String c = b.lastCode(m.group(1));
            if (c == null) throw new Fail(404, "No code sent to " + m.group(1));
            return c;
        });

        // ---- programs, crypto ----
        srv.on("GET", G + "/program/list", (r, m) -> arr(b.programs));
        srv.on("GET", G + "/crypto/" + S + "/publicKey", (r, m) -> {
            JsonObject o = ok();
            o.addProperty("keyReference", b.keyReference);
            o.addProperty("encodedPublicKey", b.publicKeyB64());
            return o;
        });

        // ---- registration ----
        srv.on("POST", G + "/user/reg/" + S + "/check", (r, m) -> {
            User u = b.byAccess(r.p("userAccessData"));
            return map("registeredWithWibmo", u != null, "registeredWithProgram", b.byAccess(r.p("userAccessData"), m.group(2)) != null);
        });
        srv.on("POST", G + "/user/reg/" + S + "/mvc/request", (r, m) -> {
            String mobile = r.p("mobile");
            if (mobile == null || Bank.norm(mobile).length() != 10) throw new Fail(400, "Please enter a valid mobile number");
            b.sendCode(mobile);
            return map("sent", true);
        });
        srv.on("POST", G + "/user/reg/" + S + "/referralCode/validate", (r, m) -> {
            String code = r.p("referralCode");
            boolean found = false;
            for (User u : b.users.values()) found |= code != null && code.equalsIgnoreCase(u.referralCode);
            return map("status", found);
        });
        srv.on("POST", G + "/user/reg/" + S + "/register", (r, m) -> register(b, body(r), m.group(2)));
        srv.on("PUT", G + "/user/reg/" + S + "/invite/validate", (r, m) -> {
            JsonObject inv = r.p("invitationId") == null ? null : b.invitations.get(Bank.norm(r.p("invitationId")));
            if (inv == null || !Bank.s(inv, "verificationCode").equals(r.p("verificationCode"))) throw new Fail(400, "Invalid invitation code");
            inv.addProperty("invitationStatus", 2);
            JsonObject o = ok();
            boolean byMobile = Bank.s(inv, "mobile") != null && !Bank.s(inv, "mobile").isEmpty();
            o.addProperty("recipientAccessData", Bank.s(inv, byMobile ? "mobile" : "email"));
            o.addProperty("recipientAccessDataType", byMobile ? 0 : 1);
            o.addProperty("invitationStatus", 2);
            o.addProperty("programId", m.group(2));
            return o;
        });
        srv.on("POST", G + "/user/reg/" + S + "/invite/request", (r, m) -> {
            JsonObject inv = new JsonObject();
            for (String k : new String[]{"email", "mobile", "name", "comment"}) inv.addProperty(k, r.p(k));
            String to = r.p("mobile") != null && !r.p("mobile").isEmpty() ? r.p("mobile") : r.p("email");
            if (to == null || to.isEmpty()) throw new Fail(400, "Please enter your mobile number or e-mail");
            if (b.byAccess(to, m.group(2)) != null) throw new Fail(400, "You are already registered");
            inv.addProperty("verificationCode", b.sendCode(to));
            inv.addProperty("invitationStatus", 1);
            b.invitations.put(Bank.norm(to), inv);
            JsonObject o = ok();
            o.addProperty("invitationStatus", 1);
            return o;
        });

        // ---- auth ----
        srv.on("POST", G + "/user/auth/" + S + "/salt", (r, m) -> map("salt", b.newSalt(r.p("username"))));
        srv.on("POST", G + "/user/auth/" + S + "/login", (r, m) -> login(b, body(r), m.group(2)));
        srv.on("POST", G + "/user/auth/" + S + "/reqDVC", (r, m) -> {
            String uid = b.tempTokens.get(r.p("tempToken"));
            User u = uid == null ? null : b.users.get(uid);
            if (u == null) throw new Fail(401, "Your session has expired. Please login again.");
            b.sendCode(b.primaryMobile(u));
            return map("sent", true);
        });
        srv.on("POST", G + "/user/auth/" + S + "/completeLoginFromNewDevice", (r, m) -> {
            JsonObject q = body(r);
            String uid = b.tempTokens.get(Bank.s(q, "tempToken"));
            User u = uid == null ? null : b.users.get(uid);
            if (u == null) return res("063", "Your session has expired. Please login again.");
            if (!b.checkCode(b.primaryMobile(u), Bank.s(q, "dvc"))) return res("100", "Invalid verification code");
            b.tempTokens.remove(Bank.s(q, "tempToken"));
            if (q.has("trustThisDevice") && q.get("trustThisDevice").getAsBoolean()) trust(u, q);
            return loginOk(b, u, deviceId(q));
        });
        srv.on("POST", G + "/user/auth/" + S + "/logout", (r, m) -> {
            b.tokens.remove(r.header("X-Auth-Token"));
            return map("status", true);
        });
        srv.on("POST", G + "/user/auth/" + S + "/forgotPin/otp/request", (r, m) -> {
            User u = b.byAccess(Bank.s(body(r), "username"));
            if (u == null) throw new Fail(400, "You are not registered with us");
            b.sendCode(b.primaryMobile(u));
            return map("sent", true);
        });
        srv.on("POST", G + "/user/auth/" + S + "/forgotPin/otp/validate", (r, m) -> {
            JsonObject q = body(r);
            User u = b.byAccess(Bank.s(q, "username"));
            if (u == null || !b.checkCode(b.primaryMobile(u), Bank.s(q, "otp"))) return res("001", "Invalid OTP");
            JsonObject o = res("000", "SUCCESS");
            String t = b.nextId("V") + b.random.nextInt(100000);
            b.pinOtpPassed.put(t, u.userId);
            o.addProperty("validationToken", t);
            o.addProperty("secretQuestion", u.secretQuestion);
            return o;
        });
        srv.on("POST", G + "/user/auth/" + S + "/forgotPin/verify", (r, m) -> {
            JsonObject q = body(r);
            String uid = b.pinOtpPassed.get(r.header("X-Auth-Temp-Token"));
            User u = uid == null ? null : b.users.get(uid);
            if (u == null) throw new Fail(401, "Your session has expired. Please try again.");
            if (u.secretAnswer == null || !u.secretAnswer.trim().equalsIgnoreCase(String.valueOf(Bank.s(q, "secretAnswer")).trim())) return res("001", "Secret answer does not match");
            b.pinOtpPassed.remove(r.header("X-Auth-Temp-Token"));
            String t = b.nextId("V") + b.random.nextInt(100000);
            b.pinAnswerPassed.put(t, u.userId);
            JsonObject o = ok();
            o.addProperty("validationToken", t);
            return o;
        });
        srv.on("POST", G + "/user/auth/" + S + "/forgotPin/reset", (r, m) -> {
            JsonObject q = body(r);
            String uid = b.pinAnswerPassed.get(r.header("X-Auth-Temp-Token"));
            User u = uid == null ? null : b.users.get(uid);
            if (u == null) throw new Fail(401, "Your session has expired. Please try again.");
            checkKeyRef(b, Bank.s(q, "rsaPubKeyReference"));
            String pin = b.decrypt(q.get("newPassword"));
            if (pin == null || pin.length() < 4) return res("001", "The new PIN is too short");
            b.pinAnswerPassed.remove(r.header("X-Auth-Temp-Token"));
            b.setPin(u, pin);
            u.blocked = false;
            b.pinFailures.remove(u.userId);
            return ok();
        });
        srv.on("POST", G + "/user/auth/" + S + "/fingerprint/enroll", (r, m) -> {
            User u = auth(b, r);
            JsonObject q = body(r);
            String username = Bank.s(q, "username") == null ? b.primaryMobile(u) : Bank.s(q, "username");
            if (!b.checkPin(u, username, Bank.s(q, "salt"), Bank.s(q, "password"))) {
                throw new Fail(400, "Incorrect PIN");
            }
            // the new key proves itself: it signed "username|salt|deviceId" (SHA256withECDSA)
            try {
                java.security.PublicKey key = java.security.KeyFactory.getInstance("EC").generatePublic(
                        new java.security.spec.X509EncodedKeySpec(java.util.Base64.getMimeDecoder().decode(Bank.s(q, "base64PublicKey"))));
                java.security.Signature sig = java.security.Signature.getInstance("SHA256withECDSA");
                sig.initVerify(key);
                sig.update((username + "|" + Bank.s(q, "salt") + "|" + deviceId(q)).getBytes(java.nio.charset.StandardCharsets.UTF_8));
                if (!sig.verify(java.util.Base64.getMimeDecoder().decode(Bank.s(q, "base64b64SigBytes")))) throw new java.security.SignatureException("no match");
            } catch (Exception e) {
                throw new Fail(400, "The fingerprint key could not be verified");
            }
            u.fingerprint = q;
            return map("saved", true);
        });
        // phone verification (PVC): the app texts "<type> <payloadKey> <keyReference>" to the bank's number;
        // the SMS gateway stand-in delivers it to POST /sms-in (from, body), then pvc/status answers
        srv.on("POST", G + "/user/auth/" + S + "/pvc/genPublicKeyForPVC", (r, m) -> {
            String uid = r.header("X-Auth-Token") != null ? b.tokens.get(r.header("X-Auth-Token")) : null;
            if (uid == null && r.header("X-Auth-Temp-Token") != null) uid = b.tempTokens.get(r.header("X-Auth-Temp-Token"));
            if (uid == null) throw new Fail(401, "Your session has expired. Please login again.");
            JsonObject pvc = new JsonObject();
            pvc.addProperty("userId", uid);
            pvc.addProperty("deviceId", deviceId(r.json) != null ? deviceId(r.json) : Bank.s(r.json, "deviceId")); // the body is the device's data itself
            String ref = b.nextId("PVC") + b.random.nextInt(100000);
            b.pvc.put(ref, pvc);
            JsonObject o = new JsonObject();
            o.addProperty("rsaPubKey", b.publicKeyB64());
            o.addProperty("rsaPubKeyReference", ref);
            byte[] aes = new byte[16];
            b.random.nextBytes(aes);
            o.addProperty("aesKeyForRsa", Base64.getEncoder().encodeToString(aes));
            return o;
        });
        srv.on("POST", G + "/user/auth/" + S + "/pvc/compressPayload", (r, m) -> {
            JsonObject q = body(r);
            String key = Long.toString(Math.abs(b.random.nextLong()), 36).substring(0, 6);
            b.payloads.put(key, Bank.s(q, "payloadData"));
            JsonObject o = new JsonObject();
            o.addProperty("keyForPayload", key);
            o.addProperty("responseCode", "000");
            return o;
        });
        srv.on("POST", "sms-in", (r, m) -> {
            String[] parts = String.valueOf(r.p("body")).trim().split("\\s+");
            // "<keyword...> <type> <payloadKey> <keyReference>": the last two fields name the proof
            JsonObject pvc = parts.length >= 3 ? b.pvc.get(parts[parts.length - 1]) : null;
            if (pvc == null || !b.payloads.containsKey(parts[parts.length - 2])) throw new Fail(404, "Not a verification message");
            User u = b.users.get(Bank.s(pvc, "userId"));
            if (u == null || u.access.stream().noneMatch(a -> Bank.norm(Bank.s(a, "accessData")).equals(Bank.norm(String.valueOf(r.p("from")))))) {
                pvc.addProperty("failedFrom", String.valueOf(r.p("from")));
                throw new Fail(400, "The message came from a number not linked to the account");
            }
            pvc.addProperty("verifiedFrom", r.p("from"));
            return map("received", true);
        });
        srv.on("POST", G + "/user/auth/" + S + "/pvc/status", (r, m) -> {
            JsonObject pvc = b.pvc.get(r.p("keyToken"));
            if (pvc == null) throw new Fail(400, "Unknown verification");
            if (!pvc.has("verifiedFrom") && pvc.has("failedFrom")) {
                return new WalletServer.Reply(400, "application/json; charset=utf-8",
                        WalletServer.GSON.toJson(res("001", "The message came from a number not linked to the account")).getBytes(java.nio.charset.StandardCharsets.UTF_8));
            }
            if (!pvc.has("verifiedFrom")) throw new Fail(404, "The verification SMS has not reached us yet");
            User u = b.users.get(Bank.s(pvc, "userId"));
            if (Bank.s(pvc, "deviceId") != null && findDevice(u, Bank.s(pvc, "deviceId")) == null) {
                JsonObject q = new JsonObject();
                JsonObject sd = new JsonObject();
                sd.addProperty("deviceId", Bank.s(pvc, "deviceId"));
                q.add("simAndDeviceData", sd);
                trust(u, q);
            }
            // this device's SIM proof has arrived: its number is the trusted phone at its next logins too
            if (findDevice(u, Bank.s(pvc, "deviceId")) != null) findDevice(u, Bank.s(pvc, "deviceId")).addProperty("trustedPhone", Bank.s(pvc, "verifiedFrom"));
            JsonObject o = loginOk(b, u, Bank.s(pvc, "deviceId"));
            o.addProperty("simProofValidationStatus", "true");
            o.addProperty("currentTrustedPhone", Bank.s(pvc, "verifiedFrom"));
            return o;
        });

        // ---- profile ----
        srv.on("GET", G + "/user/profile/" + S + "/secretQuestion", (r, m) -> {
            Map<String, Object> q = new LinkedHashMap<>();
            for (JsonElement e : b.seed.getAsJsonArray("secretQuestions")) {
                q.put(Bank.s(e.getAsJsonObject(), "id"), Bank.s(e.getAsJsonObject(), "question"));
            }
            return q;
        });
        srv.on("POST", G + "/user/profile/" + S + "/secretQuestion/change", (r, m) -> {
            User u = auth(b, r);
            JsonObject q = body(r);
            if (!b.checkPin(u, Bank.s(q, "username"), Bank.s(q, "salt"), Bank.s(q, "password"))) return res("001", "Incorrect PIN");
            if (Bank.s(q, "secretQuestion") == null || Bank.s(q, "secretAnswer") == null || Bank.s(q, "secretAnswer").trim().isEmpty()) {
                return res("001", "Please choose a question and give an answer");
            }
            u.secretQuestion = questionText(b, Bank.s(q, "secretQuestion"));
            u.secretAnswer = Bank.s(q, "secretAnswer");
            return ok();
        });
        srv.on("GET", G + "/user/profile/" + S, (r, m) -> profile(b, auth(b, r)));
        srv.on("POST", G + "/user/profile/" + S + "/update", (r, m) -> {
            User u = auth(b, r);
            JsonObject q = body(r);
            if (Bank.s(q, "firstName") == null || Bank.s(q, "firstName").trim().isEmpty()) throw new Fail(400, "First name is required");
            u.firstName = Bank.s(q, "firstName");
            u.middleName = Bank.s(q, "middleName");
            u.lastName = Bank.s(q, "lastName");
            if (Bank.s(q, "gender") != null) u.gender = Bank.s(q, "gender");
            if (Bank.s(q, "dobYYYYMMDD") != null) u.dob = Bank.s(q, "dobYYYYMMDD");
            return map("status", true);
        });
        srv.on("POST", G + "/user/profile/" + S + "/changePIN", (r, m) -> {
            User u = auth(b, r);
            JsonObject q = body(r);
            if (!Bank.sha1b64(u.pin).equals(Bank.s(q, "currentPassword"))) return res("001", "Your current PIN is incorrect");
            checkKeyRef(b, Bank.s(q, "rsaPubKeyReference"));
            String pin = b.decrypt(q.get("newPassword"));
            if (pin == null || pin.length() < 4) return res("001", "The new PIN is too short");
            b.setPin(u, pin);
            return ok();
        });
        srv.on("POST", G + "/user/profile/" + S + "/customerId/update", (r, m) -> {
            User u = auth(b, r);
            // the app sends the id and its answer to "do you have a customer id": 1 yes, 2 no
            u.customerId = r.p("id");
            u.customerIdStatus = r.p("status");
            return ok();
        });
        srv.on("GET", G + "/user/profile/" + S + "/referralCode/" + S, (r, m) -> {
            User u = own(b, r, m.group(3));
            return map("referralCode", u.referralCode, "allowEdit", true);
        });
        srv.on("POST", G + "/user/profile/" + S + "/referralCode/check", (r, m) -> {
            auth(b, r);
            String code = r.p("referralCode");
            boolean free = code != null && code.matches("[A-Za-z0-9]{4,12}");
            for (User o : b.users.values()) free &= !code.equalsIgnoreCase(o.referralCode);
            return map("status", free);
        });
        srv.on("POST", G + "/user/profile/" + S + "/referralCode/" + S + "/update", (r, m) -> {
            User u = own(b, r, m.group(3));
            String code = r.p("referralCode");
            if (code == null || !code.matches("[A-Za-z0-9]{4,12}")) return res("001", "Referral code must be 4 to 12 letters or digits");
            for (User o : b.users.values()) if (o != u && code.equalsIgnoreCase(o.referralCode)) return res("001", "This referral code is taken");
            u.referralCode = code;
            return ok();
        });
        srv.on("POST", G + "/p2merchant/" + S + "/enroll", (r, m) -> {
            User u = auth(b, r);
            JsonObject q = body(r);
            if (Bank.s(q, "storeName") == null || Bank.s(q, "bankAccountNumber") == null) return res("001", "Store name and bank account are required");
            u.merchant = q;
            u.merchant.addProperty("wibmoAccountNumber", u.pcAccNumber);
            return ok();
        });
        srv.on("POST", G + "/p2merchant/" + S + "/update", (r, m) -> {
            User u = auth(b, r);
            if (u.merchant == null) return res("001", "You are not enrolled as a merchant");
            for (Map.Entry<String, JsonElement> e : body(r).entrySet()) u.merchant.add(e.getKey(), e.getValue());
            return ok();
        });
        srv.on("GET", G + "/p2merchant/" + S + "/getDetails/" + S, (r, m) -> {
            User u = own(b, r, m.group(3));
            if (u.merchant == null) throw new Fail(404, "You are not enrolled as a merchant");
            return u.merchant;
        });

        // ---- photo ----
        srv.on("POST", G + "/pic/" + S + "/" + S, (r, m) -> {
            User u = own(b, r, m.group(3));
            String data = r.p("base64UserPic");
            if (data == null) return res("001", "No picture");
            u.pic = Base64.getMimeDecoder().decode(data);
            u.picKey = b.nextId("P");
            return ok();
        });
        srv.on("DELETE", G + "/pic/" + S + "/" + S, (r, m) -> {
            User u = own(b, r, m.group(3));
            u.pic = null;
            u.picKey = null;
            return ok();
        });

        // ---- access strings ----
        srv.on("GET", G + "/user/accessstring/" + S, (r, m) -> {
            User u = auth(b, r);
            String type = r.p("type");
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject a : u.access) if (type == null || type.equals(a.get("accessDataType").getAsString())) out.add(a);
            return arr(out);
        });
        srv.on("POST", G + "/user/accessstring/" + S, (r, m) -> {
            User u = auth(b, r);
            String data = r.p("accessData");
            int type = r.p("type") == null ? 0 : Integer.parseInt(r.p("type"));
            if (data == null || (type == 0 && Bank.norm(data).length() != 10) || (type == 1 && !data.contains("@"))) throw new Fail(400, "Please enter a valid " + (type == 0 ? "mobile number" : "e-mail address"));
            User holder = b.byAccess(data);
            if (holder != null) throw new Fail(400, holder.access == u.access ? "Already added to your account" : "Already registered with another account");
            JsonObject a = b.addAccess(u, data, type, false);
            a.addProperty("verifiedStatus", 0);
            return map("added", true);
        });
        srv.on("DELETE", G + "/user/accessstring/" + S, (r, m) -> {
            User u = auth(b, r);
            JsonObject a = findAccess(b, u, r.p("accessData"));
            if (a.get("primary").getAsBoolean()) throw new Fail(400, "The primary one can not be deleted");
            u.access.remove(a);
            return map("deleted", true);
        });
        srv.on("POST", G + "/user/accessstring/" + S + "/makeprimary", (r, m) -> {
            User u = auth(b, r);
            JsonObject a = findAccess(b, u, r.p("accessData"));
            if (a.get("verifiedStatus").getAsInt() != 1) throw new Fail(400, "Please verify it first");
            for (JsonObject o : u.access) if (o.get("accessDataType").equals(a.get("accessDataType"))) o.addProperty("primary", false);
            a.addProperty("primary", true);
            return map("is primary", true);
        });
        srv.on("POST", G + "/user/accessstring/" + S + "/mvc", (r, m) -> {
            User u = auth(b, r);
            // a number not yet linked gets its code before it is added (AddMobileActivity)
            User holder = b.byAccess(r.p("mobile"));
            if (holder == null && (r.p("mobile") == null || Bank.norm(r.p("mobile")).length() != 10)) throw new Fail(400, "Please enter a valid mobile number");
            if (holder != null && holder.access != u.access) throw new Fail(400, "Already registered with another account");
            b.sendCode(r.p("mobile"));
            return map("sent", "true");
        });
        srv.on("POST", G + "/user/accessstring/" + S + "/verify/mobile", (r, m) -> {
            User u = auth(b, r);
            JsonObject a = findAccess(b, u, r.p("mobile"));
            JsonObject o = ok();
            if (b.checkCode(r.p("mobile"), r.p("mobileOtp"))) {
                a.addProperty("verifiedStatus", 1);
                o.addProperty("verificationStatus", 1);
            } else {
                o = res("001", "Invalid verification code");
                o.addProperty("verificationStatus", 0);
            }
            return o;
        });
        srv.on("POST", G + "/user/accessstring/" + S + "/verify/email", (r, m) -> {
            User u = auth(b, r);
            findAccess(b, u, r.p("email"));
            // the mail carries a link with the code: following it verifies the address
            System.out.println("[wallet stand-in] mail to " + r.p("email") + ": verify it at http://127.0.0.1:" + WalletServer.PORT
                    + "/web/email/verify?email=" + java.net.URLEncoder.encode(r.p("email"), "UTF-8") + "&code=" + b.sendCode(r.p("email")));
            JsonObject o = ok();
            o.addProperty("verificationStatus", 1);
            return o;
        });
        srv.on("GET", "email/verify", (r, m) -> {
            User u = b.byAccess(r.p("email"));
            if (u == null || !b.checkCode(r.p("email"), r.p("code"))) {
                return new WalletServer.Reply(400, "text/html; charset=utf-8",
                        "<html><body><h1>This link is not valid or has already been used.</h1></body></html>".getBytes(java.nio.charset.StandardCharsets.UTF_8));
            }
            findAccess(b, u, r.p("email")).addProperty("verifiedStatus", 1);
            return WalletServer.Reply.html("<html><body><h1>" + Shells.esc(r.p("email")) + " is verified.</h1></body></html>");
        });

        // ---- devices ----
        srv.on("GET", G + "/user/device/" + S, (r, m) -> arr(auth(b, r).devices));
        srv.on("POST", G + "/user/device/" + S + "/delete", (r, m) -> {
            User u = auth(b, r);
            int before = u.devices.size();
            for (String id : r.form.values()) u.devices.removeIf(d -> id.equals(Bank.s(d, "deviceId")));
            return u.devices.size() < before ? ok() : res("001", "No such device");
        });
        srv.on("POST", G + "/user/device/" + S + "/" + S + "/registerDevice", (r, m) -> {
            User u = own(b, r, m.group(3));
            JsonObject q = body(r);
            String id = deviceId(q);
            JsonObject d = findDevice(u, id);
            if (d == null) {
                d = trust(u, q);
            }
            d.addProperty("deviceRegistrationId", Bank.s(q, "deviceRegistrationId"));
            return ok();
        });

        // ---- balance, history, card ----
        srv.on("GET", G + "/user/balance/" + S + "/" + S, (r, m) -> b.pcAccount(own(b, r, m.group(3))));
        srv.on("POST", G + "/txn/" + S + "/history/" + S, (r, m) -> {
            if ("update".equals(m.group(3))) return updateTxn(b, body(r), false);
            User u = own(b, r, m.group(3));
            int month = r.p("month") == null ? 0 : Integer.parseInt(r.p("month"));
            int year = r.p("year") == null ? 0 : Integer.parseInt(r.p("year"));
            JsonObject o = new JsonObject();
            o.addProperty("hostDown", false);
            o.add("transactionHistory", arr(b.history(u, month, year)));
            return o;
        });
        srv.on("POST", G + "/txn/" + S + "/history/update/location", (r, m) -> updateTxn(b, body(r), true));
        srv.on("GET", G + "/am/wibmocard/" + S + "/" + S, (r, m) -> {
            User u = own(b, r, m.group(3));
            if (u.wibmoCard == null) return res("055", "No card for this account");
            JsonObject o = ok();
            JsonObject c = u.wibmoCard.deepCopy();
            c.addProperty("status", u.cardStatus);
            c.addProperty("statusDesc", u.cardStatus == 1 ? "Active" : "Blocked");
            o.add("wibmoCard", c);
            o.add("cardTxnLimit", u.cardTxnLimit);
            o.add("itpLimit", u.itpLimit);
            o.addProperty("hostDown", false);
            return o;
        });
        srv.on("POST", G + "/am/wibmocard/" + S + "/" + S + "/blockunblock", (r, m) -> {
            User u = own(b, r, m.group(3));
            if (u.wibmoCard == null) return res("055", "No card for this account");
            String type = r.p("type");
            if (!"0".equals(type) && !"1".equals(type)) return res("001", "Unknown action");
            u.cardStatus = "0".equals(type) ? 2 : 1;
            return ok();
        });

        Wallet.register(srv);
        Shells.register(srv);
        Qco.register(srv);
    }

    /** Sets a transaction's description, or its place from the GPS info the app sends. */
    static JsonObject updateTxn(Bank b, JsonObject q, boolean location) {
        JsonObject t = b.txns.get(Bank.s(q, "txnId"));
        if (t == null) throw new Fail(404, "No such transaction");
        if (location) {
            JsonObject gps = q.has("gpsInfo") && q.get("gpsInfo").isJsonObject() ? q.getAsJsonObject("gpsInfo") : new JsonObject();
            for (Map.Entry<String, JsonElement> e : gps.entrySet()) {
                String k = e.getKey().toLowerCase();
                if (k.contains("lat")) t.add("gpsLat", e.getValue());
                else if (k.contains("lon")) t.add("gpsLon", e.getValue());
                else if (k.contains("accuracy")) t.add("gpsAccuracy", e.getValue());
            }
            t.addProperty("gpsDate", System.currentTimeMillis());
        } else if (Bank.s(q, "txnDesc") != null) {
            t.addProperty("transactionDesc", Bank.s(q, "txnDesc"));
        }
        return ok();
    }

    static JsonObject findDevice(User u, String id) {
        for (JsonObject d : u.devices) if (id != null && id.equals(Bank.s(d, "deviceId"))) return d;
        return null;
    }

    static JsonObject trust(User u, JsonObject req) {
        String id = deviceId(req);
        JsonObject d = findDevice(u, id);
        if (d != null || id == null) return d == null ? new JsonObject() : d;
        d = new JsonObject();
        d.addProperty("deviceId", id);
        JsonObject ci = req.has("clientInfo") && req.get("clientInfo").isJsonObject() ? req.getAsJsonObject("clientInfo") : null;
        String name = ci == null ? null : (Bank.s(ci, "clientMaker") == null ? "" : Bank.s(ci, "clientMaker") + " ") + (Bank.s(ci, "clientModel") == null ? "" : Bank.s(ci, "clientModel"));
        d.addProperty("deviceName", name == null || name.trim().isEmpty() ? "Android device" : name.trim());
        d.addProperty("deviceType", ci == null || Bank.s(ci, "clientOsName") == null ? "Android" : Bank.s(ci, "clientOsName"));
        u.devices.add(d);
        return d;
    }

    static JsonObject findAccess(Bank b, User u, String data) {
        if (data == null) throw new Fail(400, "Nothing given");
        for (JsonObject a : u.access) if (Bank.norm(Bank.s(a, "accessData")).equals(Bank.norm(data))) return a;
        throw new Fail(400, "Not linked to your account: " + data);
    }

    static void checkKeyRef(Bank b, String ref) {
        if (ref != null && !ref.equals(b.keyReference)) throw new Fail(400, "The encryption key has expired. Please try again.");
    }

    static JsonObject profile(Bank b, User u) {
        JsonObject o = new JsonObject();
        o.addProperty("firstName", u.firstName);
        o.addProperty("middleName", u.middleName);
        o.addProperty("lastName", u.lastName);
        o.addProperty("gender", u.gender);
        o.addProperty("dobYYYYMMDD", u.dob);
        o.addProperty("picKey", u.picKey);
        o.addProperty("userPicKey", u.picKey);
        o.addProperty("email", b.email(u));
        o.addProperty("mobile", b.primaryMobile(u));
        return o;
    }

    static Object register(Bank b, JsonObject q, String programId) {
        JsonObject prog = b.program(programId);
        if (prog == null) return res("055", "Unknown program");
        if (!prog.get("registrationOpen").getAsBoolean()) return res("001", "Registration is closed for this program");
        String mobile = Bank.s(q, "mobile");
        if (mobile == null || Bank.norm(mobile).length() != 10) return res("001", "Please enter a valid mobile number");
        if (b.byAccess(mobile) != null) return res("001", "This mobile number is already registered");
        if (!b.checkCode(mobile, Bank.s(q, "mobileOtp"))) return res("001", "Invalid mobile verification code");
        if (Bank.s(q, "firstName") == null) return res("001", "First name is required");
        checkKeyRef(b, Bank.s(q, "keyIdToEnc"));
        String pin = b.decrypt(q.get("pin"));
        if (pin == null || pin.length() < 4) return res("001", "PIN is too short");
        String ref = Bank.s(q, "referralCode");
        User referrer = null;
        if (ref != null && !ref.isEmpty()) {
            for (User o : b.users.values()) if (ref.equalsIgnoreCase(o.referralCode)) referrer = o;
            if (referrer == null) return res("001", "Invalid referral code");
        }
        User u = new User();
        u.userId = b.nextId("U");
        u.firstName = Bank.s(q, "firstName");
        u.middleName = Bank.s(q, "middleName");
        u.lastName = Bank.s(q, "lastName");
        u.dob = Bank.s(q, "dateOfBirthYYYYMMDD");
        u.pin = pin;
        u.secretQuestion = questionText(b, Bank.s(q, "secretQuestion"));
        u.secretAnswer = Bank.s(q, "answerToSecretQuestion");
        u.programId = programId;
        u.pcAccNumber = "5" + (10000000000L + b.serial++);
        u.referralCode = (u.firstName.replaceAll("[^A-Za-z]", "") + "XXXX").substring(0, 4).toUpperCase() + (b.serial % 10000);
        u.usedReferral = ref;
        u.cardTxnLimit = b.seed.getAsJsonObject("defaultLimits").deepCopy();
        u.itpLimit = b.seed.getAsJsonObject("defaultLimits").deepCopy();
        b.addAccess(u, mobile, 0, true);
        String email = Bank.s(q, "email");
        if (email != null && !email.isEmpty()) b.addAccess(u, email, 1, false).addProperty("verifiedStatus", 0);
        if (q.has("userProfilePic") && !q.get("userProfilePic").isJsonNull()) u.picKey = b.nextId("P");
        if (q.has("deviceTrusted") && q.get("deviceTrusted").getAsBoolean()) trust(u, q);
        b.users.put(u.userId, u);
        long bonus = b.seed.get("referralBonus").getAsLong();
        if (referrer != null && bonus > 0) {
            b.post(referrer, "I", bonus, "Referral bonus", "Referral of " + b.fullName(u), null, "Referral bonus", "W");
            b.post(u, "I", bonus, "Referral bonus", "Joined with a referral", null, "Referral bonus", "W");
        }
        JsonObject o = ok();
        o.addProperty("pcAccountNo", u.pcAccNumber);
        o.addProperty("userId", u.userId);
        o.addProperty("userAuthToken", b.newToken(u));
        JsonArray assoc = new JsonArray();
        assoc.add(association(u));
        o.add("bankAssociationList", assoc);
        return o;
    }

    /** The text of a seeded question when its id is given; a custom question stays as written. */
    static String questionText(Bank b, String idOrText) {
        for (JsonElement e : b.seed.getAsJsonArray("secretQuestions")) {
            if (Bank.s(e.getAsJsonObject(), "id").equals(idOrText)) return Bank.s(e.getAsJsonObject(), "question");
        }
        return idOrText;
    }

    static JsonObject association(User u) {
        JsonObject a = new JsonObject();
        a.addProperty("programId", u.programId);
        a.addProperty("pcAccNumber", u.pcAccNumber);
        a.addProperty("accountKycLevel", 1);
        return a;
    }


    static Object login(Bank b, JsonObject q, String programId) {
        String username = Bank.s(q, "username");
        User u = b.byAccess(username, programId);
        if (u == null) return res("055", "You are not registered with this program");
        if (u.blocked) return res("101", "Your account is blocked");
        String salt = Bank.s(q, "salt");
        if (salt != null && !salt.equals(b.salts.get(Bank.norm(username)))) return res("002", "Salt expired");
        if (!b.checkPin(u, username, salt, Bank.s(q, "password"))) {
            int n = b.pinFailures.merge(u.userId, 1, Integer::sum);
            if (n >= 5) {
                u.blocked = true;
                return res("101", "Your account is blocked");
            }
            return res("001", "Incorrect PIN. " + (5 - n) + " attempt(s) left.");
        }
        b.pinFailures.remove(u.userId);
        String dev = deviceId(q);
        if (!u.devices.isEmpty() && findDevice(u, dev) == null) {
            // a device the user has not trusted: verify it with a code first
            JsonObject o = ok();
            String t = b.nextId("TT") + b.random.nextInt(1000000);
            b.tempTokens.put(t, u.userId);
            o.addProperty("isForce", true);
            o.addProperty("forceAction", 21);
            o.addProperty("forceActionMsg", "Please verify this new device");
            o.addProperty("tempToken", t);
            o.addProperty("userId", u.userId);
            o.addProperty("firstName", u.firstName);
            o.addProperty("lastName", u.lastName);
            o.addProperty("userAccessDataType", 0);
            return o;
        }
        if (u.devices.isEmpty()) trust(u, q);
        return loginOk(b, u, dev);
    }

    static JsonObject loginOk(Bank b, User u, String deviceId) {
        JsonObject o = ok();
        o.addProperty("userToken", b.newToken(u));
        o.addProperty("userId", u.userId);
        o.addProperty("isForce", u.forceAction != 0);
        o.addProperty("forceAction", u.forceAction);
        if (u.forceAction != 0) o.addProperty("forceActionMsg", u.forceActionMsg);
        o.addProperty("hostDown", false);
        o.addProperty("p2MerchantStatus", u.merchant == null ? 0 : 1);
        o.addProperty("lastLoginTime", System.currentTimeMillis());
        o.addProperty("customerIdSetStatus", u.customerIdStatus == null ? "0" : u.customerIdStatus);
        o.addProperty("customerId", u.customerId);
        o.addProperty("firstName", u.firstName);
        o.addProperty("middleName", u.middleName);
        o.addProperty("lastName", u.lastName);
        o.addProperty("userAccessDataType", 0);
        String now = String.valueOf(System.currentTimeMillis());
        o.addProperty("inflowUpdateTime", now);
        o.addProperty("outflowUpdateTime", now);
        o.addProperty("userSfLastUpdatedTime", now);
        o.addProperty("userDfLastUpdatedTime", now);
        o.addProperty("profilePicAuthKey", u.picKey);
        o.addProperty("gcmRegistered", findDevice(u, deviceId) != null && findDevice(u, deviceId).has("deviceRegistrationId"));
        o.addProperty("deviceTrusted", findDevice(u, deviceId) != null);
        if (findDevice(u, deviceId) != null) o.addProperty("currentTrustedPhone", Bank.s(findDevice(u, deviceId), "trustedPhone"));
        JsonArray mobiles = new JsonArray();
        for (JsonObject a : u.access) if (a.get("accessDataType").getAsInt() == 0) mobiles.add(Bank.s(a, "accessData"));
        o.add("usersMobile", mobiles);
        JsonArray assoc = new JsonArray();
        for (User a : b.accounts(u)) assoc.add(association(a));
        o.add("userBankAc", assoc);
        JsonArray funds = new JsonArray();
        for (JsonObject f : b.unclaimed) {
            if (Wallet.mine(b, u, f)) {
                JsonObject c = f.deepCopy();
                c.remove("confirmCode");
                funds.add(c);
            }
        }
        if (funds.size() > 0) o.add("unClaimedFunds", funds);
        return o;
    }
}
