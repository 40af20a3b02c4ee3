/*
 * Stand-in bank state for the wallet backend stand-in (WalletServer): programs, users and their
 * credentials, accounts and balances, history, cards, access strings with verification codes, and the
 * rest, all in memory, seeded from seed.json. Verification codes are "sent" by printing them and
 * keeping the last one per destination (lastCode), as an SMS/e-mail gateway would deliver them.
 */
package stubs.wallet;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import javax.crypto.Cipher;

public final class Bank {
    static final String SEED = "stubs/server/java/stubs/wallet/seed.json";
    final JsonObject seed;
    final SecureRandom random = new SecureRandom();
    final KeyPair rsa;
    final String keyReference;
    final List<JsonObject> programs = new ArrayList<>();
    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, String> tokens = new LinkedHashMap<>();
    final Map<String, String> tempTokens = new LinkedHashMap<>();
    final Map<String, String> pinOtpPassed = new LinkedHashMap<>();
    final Map<String, String> pinAnswerPassed = new LinkedHashMap<>();
    final Map<String, String> salts = new LinkedHashMap<>();
    final Map<String, String> codes = new LinkedHashMap<>();
    final Map<String, JsonObject> invitations = new LinkedHashMap<>();
    final Map<String, JsonObject> txns = new LinkedHashMap<>();
    final Map<String, JsonObject> promos = new LinkedHashMap<>();
    final List<JsonObject> unclaimed = new ArrayList<>();
    final List<JsonObject> recharges = new ArrayList<>();
    final Map<String, String> shortUrls = new LinkedHashMap<>();
    final List<JsonObject> emailedEbills = new ArrayList<>();
    final List<JsonObject> mposReceipts = new ArrayList<>();
    final Map<String, JsonObject> qcoShared = new LinkedHashMap<>();
    final Map<String, String> qcoStatus = new LinkedHashMap<>();
    final Map<String, Integer> pinFailures = new LinkedHashMap<>();
    final Map<String, JsonObject> pvc = new LinkedHashMap<>();
    final Map<String, String> payloads = new LinkedHashMap<>();
    final Map<String, JsonObject> iap = new LinkedHashMap<>();
    final Map<String, JsonObject> bankTransfers = new LinkedHashMap<>();
    final Map<String, JsonObject> inflows = new LinkedHashMap<>();
    final Map<String, JsonObject> rechargeRequests = new LinkedHashMap<>();
    long serial = 100000;

    /**
     * One wallet account of a registered user in one program. A user registered with several banks
     * has one of these per program, sharing the access strings list (the same list object) and PIN.
     */
    static final class User {
        String userId, firstName, middleName, lastName, gender, dob, pin, secretQuestion, secretAnswer;
        String programId, pcAccNumber, referralCode, customerId, customerIdStatus, picKey, usedReferral;
        long balance;
        boolean blocked;
        int cardStatus = 1;
        /** A step the login asks for before the app goes on (15: set a new PIN, pending until the PIN changes). */
        int forceAction;
        String forceActionMsg;
        List<JsonObject> access = new ArrayList<>();
        final List<JsonObject> history = new ArrayList<>();
        final List<JsonObject> linkedCards = new ArrayList<>();
        final List<JsonObject> addresses = new ArrayList<>();
        final List<JsonObject> devices = new ArrayList<>();
        final List<JsonObject> favDestinations = new ArrayList<>();
        final List<JsonObject> favSources = new ArrayList<>();
        final List<JsonObject> ecards = new ArrayList<>();
        final List<String> promosApplied = new ArrayList<>();
        JsonObject wibmoCard, preference = new JsonObject(), cardTxnLimit, itpLimit, merchant, fingerprint;
        byte[] pic;
    }

    static JsonObject loadSeed() {
        try {
            Path p = Paths.get(SEED);
            if (!Files.exists(p)) {
                // run from elsewhere: the project root is two levels above target/test-classes
                Path classes = Paths.get(Bank.class.getProtectionDomain().getCodeSource().getLocation().toURI());
                p = classes.resolve("../..").resolve(SEED).normalize();
            }
            if (Files.exists(p)) return JsonParser.parseString(Files.readString(p)).getAsJsonObject();
            try (InputStream in = Bank.class.getResourceAsStream("seed.json")) {
                if (in != null) {
                    return JsonParser.parseString(new String(WalletServer.readAll(in), StandardCharsets.UTF_8)).getAsJsonObject();
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("bad seed " + SEED, e);
        }
        throw new IllegalStateException("seed not found: " + SEED);
    }

    Bank(JsonObject seed) {
        this.seed = seed;
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(2048);
            rsa = g.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        keyReference = "K" + Long.toString(Math.abs(random.nextLong()), 36);
        for (JsonElement e : seed.getAsJsonArray("programs")) programs.add(e.getAsJsonObject());
        for (JsonElement e : seed.getAsJsonArray("users")) {
            JsonObject o = e.getAsJsonObject();
            User u = new User();
            u.userId = s(o, "userId");
            u.firstName = s(o, "firstName");
            u.lastName = s(o, "lastName");
            u.gender = s(o, "gender");
            u.dob = s(o, "dobYYYYMMDD");
            u.pin = s(o, "pin");
            u.secretQuestion = s(o, "secretQuestion");
            u.secretAnswer = s(o, "secretAnswer");
            u.programId = s(o, "programId");
            u.pcAccNumber = s(o, "pcAccNumber");
            u.referralCode = s(o, "referralCode");
            u.balance = o.get("balance").getAsLong();
            if (o.has("forceAction")) u.forceAction = o.get("forceAction").getAsInt();
            u.forceActionMsg = s(o, "forceActionMsg");
            addAccess(u, s(o, "mobile"), 0, true);
            if (o.has("email")) addAccess(u, s(o, "email"), 1, false);
            if (o.has("wibmoCard")) u.wibmoCard = o.getAsJsonObject("wibmoCard").deepCopy();
            if (o.has("linkedCards")) for (JsonElement c : o.getAsJsonArray("linkedCards")) u.linkedCards.add(c.getAsJsonObject().deepCopy());
            u.cardTxnLimit = seed.getAsJsonObject("defaultLimits").deepCopy();
            u.itpLimit = seed.getAsJsonObject("defaultLimits").deepCopy();
            users.put(u.userId, u);
        }
        if (seed.has("promoCodes")) for (JsonElement e : seed.getAsJsonArray("promoCodes")) promos.put(s(e.getAsJsonObject(), "code"), e.getAsJsonObject());
        if (seed.has("unclaimed")) {
            for (JsonElement e : seed.getAsJsonArray("unclaimed")) {
                // a seeded fund was sent just now: its claim code goes to the address it was sent to
                JsonObject f = e.getAsJsonObject().deepCopy();
                Calendar c = Calendar.getInstance();
                f.addProperty("transactionDate", c.getTimeInMillis());
                c.add(Calendar.DAY_OF_MONTH, 30);
                f.addProperty("claimLastDate", c.getTimeInMillis());
                f.addProperty("confirmCode", sendCode(s(f, "accessData")));
                unclaimed.add(f);
            }
        }
    }

    static String s(JsonObject o, String k) {
        return o != null && o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : null;
    }

    String nextId(String prefix) { return prefix + (++serial); }

    JsonObject program(String id) {
        for (JsonObject p : programs) if (id != null && id.equals(s(p, "programId"))) return p;
        return null;
    }

    // ---- access strings and users ----

    JsonObject addAccess(User u, String data, int type, boolean primary) {
        JsonObject a = new JsonObject();
        a.addProperty("accessData", data);
        a.addProperty("accessDataType", type);
        a.addProperty("verifiedStatus", 1);
        a.addProperty("primary", primary);
        a.addProperty("defaultBankIdToRecieveFunds", u.programId);
        u.access.add(a);
        return a;
    }

    /** The account of an access string: the one in the bank it receives funds in, else the first. */
    User byAccess(String data) { return byAccess(data, null); }

    /** The account of an access string in a program (null when the user has none there). */
    User byAccess(String data, String programId) {
        if (data == null) return null;
        String n = norm(data);
        User first = null;
        for (User u : users.values()) {
            for (JsonObject a : u.access) {
                if (!norm(s(a, "accessData")).equals(n)) continue;
                if (u.programId.equals(programId != null ? programId : s(a, "defaultBankIdToRecieveFunds"))) return u;
                if (first == null && programId == null) first = u;
            }
        }
        return first;
    }

    /** All accounts of the user that owns u (u first): the ones sharing its access strings. */
    List<User> accounts(User u) {
        List<User> out = new ArrayList<>();
        out.add(u);
        for (User o : users.values()) if (o != u && o.access == u.access) out.add(o);
        return out;
    }

    /** Sets the PIN of a user, which all its accounts share. */
    void setPin(User u, String pin) {
        for (User o : accounts(u)) {
            o.pin = pin;
            if (o.forceAction == 15) o.forceAction = 0;
        }
    }

    User byAccount(String pcAcNum) {
        for (User u : users.values()) if (u.pcAccNumber.equals(pcAcNum)) return u;
        return null;
    }

    static String norm(String a) {
        String t = a.trim().toLowerCase(Locale.ROOT);
        if (t.contains("@")) return t;
        t = t.replaceAll("[^0-9]", "");
        return t.length() > 10 ? t.substring(t.length() - 10) : t;
    }

    String primaryMobile(User u) {
        for (JsonObject a : u.access) if (a.get("accessDataType").getAsInt() == 0 && a.get("primary").getAsBoolean()) return s(a, "accessData");
        for (JsonObject a : u.access) if (a.get("accessDataType").getAsInt() == 0) return s(a, "accessData");
        return null;
    }

    String email(User u) {
        for (JsonObject a : u.access) if (a.get("accessDataType").getAsInt() == 1) return s(a, "accessData");
        return null;
    }

    String fullName(User u) {
        StringBuilder b = new StringBuilder(u.firstName == null ? "" : u.firstName);
        if (u.middleName != null) b.append(' ').append(u.middleName);
        if (u.lastName != null) b.append(' ').append(u.lastName);
        return b.toString().trim();
    }

    /** The user of a session token, or a 401 the app turns into "session expired". */
    User auth(String userId, String token) {
        String owner = token == null ? null : tokens.get(token);
        if (owner == null || !owner.equals(userId)) throw new WalletServer.Fail(401, "Your session has expired. Please login again.");
        return users.get(owner);
    }

    String newToken(User u) {
        String t = Long.toString(Math.abs(random.nextLong()), 36) + Long.toString(Math.abs(random.nextLong()), 36);
        tokens.put(t, u.userId);
        return t;
    }

    // ---- verification codes ----

    /** Makes a 6-digit code for a destination and delivers it (printed; readable by lastCode). */
    String sendCode(String destination) {
        String c = String.format("%06d", random.nextInt(1000000));
        codes.put(norm(destination), c);
        System.out.println("[wallet stand-in] code for " + destination + ": " + c);
        return c;
    }

    /** The last code sent to a mobile number or e-mail address, as its owner would read it. */
    public String lastCode(String destination) { return codes.get(norm(destination)); }

    boolean checkCode(String destination, String code) {
        String c = destination == null ? null : codes.get(norm(destination));
        if (c == null || !c.equals(code)) return false;
        codes.remove(norm(destination));
        return true;
    }

    // ---- crypto: the app encrypts with crypto/publicKey and hashes with the salt ----

    String publicKeyB64() { return Base64.getEncoder().encodeToString(rsa.getPublic().getEncoded()); }

    /** Decrypts what the app RSA-encrypted with our public key: a Base64 string or a JSON byte array. */
    String decrypt(JsonElement e) {
        if (e == null || e.isJsonNull()) return null;
        byte[] data;
        if (e.isJsonArray()) {
            JsonArray a = e.getAsJsonArray();
            data = new byte[a.size()];
            for (int i = 0; i < a.size(); i++) data[i] = a.get(i).getAsByte();
        } else {
            data = Base64.getMimeDecoder().decode(e.getAsString());
        }
        try {
            return rsaDecrypt(data);
        } catch (Exception first) {
            try {
                return rsaDecrypt(Base64.getMimeDecoder().decode(new String(data, StandardCharsets.US_ASCII)));
            } catch (Exception second) {
                throw new WalletServer.Fail(400, "Unable to read the encrypted data");
            }
        }
    }

    String decrypt(String b64) { return b64 == null ? null : decrypt(new com.google.gson.JsonPrimitive(b64)); }

    private String rsaDecrypt(byte[] data) throws Exception {
        Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        c.init(Cipher.DECRYPT_MODE, rsa.getPrivate());
        return new String(c.doFinal(data), StandardCharsets.UTF_8);
    }

    static String sha1b64(String s) {
        try {
            return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Base64(SHA-1(Base64(SHA-1(pin)) + "|" + salt)), as the app's hashPassword makes it. */
    static String saltedHash(String salt, String pin) { return sha1b64(sha1b64(pin) + "|" + salt); }

    String newSalt(String username) {
        String salt = Long.toString(Math.abs(random.nextLong()), 36);
        salts.put(norm(username), salt);
        return salt;
    }

    /** Checks a salted PIN hash; the salt serves one check. A plain PIN is taken when no salt is sent. */
    boolean checkPin(User u, String username, String salt, String password) {
        if (password == null) return false;
        if (salt == null || salt.isEmpty()) return password.equals(u.pin) || password.equals(sha1b64(u.pin));
        String issued = salts.remove(norm(username));
        return salt.equals(issued) && password.equals(saltedHash(salt, u.pin));
    }

    // ---- money and history ----

    static String fmt(long cents) { return String.format(Locale.ROOT, "%.2f", cents / 100.0); }

    /** A transaction's time as the status screens print it. */
    static String date(long millis) { return new java.text.SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.ENGLISH).format(new java.util.Date(millis)); }

    static long cents(String amount) {
        if (amount == null || amount.trim().isEmpty()) throw new WalletServer.Fail(400, "Please enter an amount");
        try {
            return Math.round(Double.parseDouble(amount.replace(",", "").trim()) * 100);
        } catch (NumberFormatException e) {
            throw new WalletServer.Fail(400, "Invalid amount: " + amount);
        }
    }

    /** Adds a history entry and moves the balance: flow "I" credits, "O" debits (refused over balance). */
    JsonObject post(User u, String flow, long amount, String desc, String narration, User other, String otherName, String category) {
        if (amount <= 0) throw new WalletServer.Fail(400, "Amount must be more than zero");
        long max = seed.getAsJsonObject("defaultLimits").get("maxAmtTxnInDay").getAsLong();
        if (amount > max) throw new WalletServer.Fail(400, "Amount is over the transaction limit of " + fmt(max));
        if ("O".equals(flow)) {
            if (amount > u.balance) throw new WalletServer.Fail(400, "Insufficient balance in your wallet");
            checkLimits(u, amount);
            u.balance -= amount;
        } else {
            u.balance += amount;
        }
        JsonObject t = new JsonObject();
        String id = nextId("T");
        t.addProperty("date", System.currentTimeMillis());
        t.addProperty("narration", narration);
        t.addProperty("referenceNumber", nextId("R"));
        t.addProperty("transactionId", id);
        t.addProperty("transactionDesc", desc);
        t.addProperty("transactionStatus", 100);
        t.addProperty("transactionFlow", flow);
        t.addProperty("transactionCategory", category == null ? "W" : category);
        t.addProperty("reversal", false);
        t.addProperty("withdrawalAmount", "O".equals(flow) ? amount : 0);
        t.addProperty("withdrawalAmountFormatted", fmt("O".equals(flow) ? amount : 0));
        t.addProperty("depositAmount", "I".equals(flow) ? amount : 0);
        t.addProperty("depositAmountFormatted", fmt("I".equals(flow) ? amount : 0));
        t.addProperty("availableBalance", u.balance);
        t.addProperty("availableBalanceFormatted", fmt(u.balance));
        t.addProperty("programID", u.programId);
        String oName = other != null ? fullName(other) : otherName;
        if ("O".equals(flow)) {
            t.addProperty("recipientName", oName);
            if (other != null) {
                t.addProperty("recipientAccountNumber", other.pcAccNumber);
                t.addProperty("recipientAccessString", primaryMobile(other));
            }
        } else {
            t.addProperty("senderName", oName);
            if (other != null) {
                t.addProperty("senderAccountNumber", other.pcAccNumber);
                t.addProperty("senderAccessString", primaryMobile(other));
            }
        }
        u.history.add(0, t);
        txns.put(id, t);
        return t;
    }

    /** Refuses a debit over the user's daily or monthly amount or count limit, and records the use. */
    void checkLimits(User u, long amount) {
        Calendar now = Calendar.getInstance(), c = Calendar.getInstance();
        long day = amount, month = amount;
        int dayN = 1, monthN = 1;
        for (JsonObject t : u.history) {
            if (!"O".equals(s(t, "transactionFlow"))) continue;
            c.setTimeInMillis(t.get("date").getAsLong());
            if (c.get(Calendar.YEAR) != now.get(Calendar.YEAR) || c.get(Calendar.MONTH) != now.get(Calendar.MONTH)) continue;
            month += t.get("withdrawalAmount").getAsLong();
            monthN++;
            if (c.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)) {
                day += t.get("withdrawalAmount").getAsLong();
                dayN++;
            }
        }
        JsonObject lim = u.cardTxnLimit;
        if (day > lim.get("userValueAmtTxnInDay").getAsLong()) throw new WalletServer.Fail(400, "This is over your daily limit of " + fmt(lim.get("userValueAmtTxnInDay").getAsLong()));
        if (dayN > lim.get("userValueNoOfTxnInDay").getAsInt()) throw new WalletServer.Fail(400, "You have reached your daily number of transactions");
        if (month > lim.get("userValueAmtTxnInMonth").getAsLong()) throw new WalletServer.Fail(400, "This is over your monthly limit of " + fmt(lim.get("userValueAmtTxnInMonth").getAsLong()));
        if (monthN > lim.get("userValueNoOfTxnInMonth").getAsInt()) throw new WalletServer.Fail(400, "You have reached your monthly number of transactions");
        lim.addProperty("currentValueAmtTxnInDay", day);
        lim.addProperty("currentValueNoOfTxnInDay", dayN);
        lim.addProperty("currentValueAmtTxnInMonth", month);
        lim.addProperty("currentValueNoOfTxnInMonth", monthN);
    }

    List<JsonObject> history(User u, int month, int year) {
        List<JsonObject> out = new ArrayList<>();
        Calendar c = Calendar.getInstance();
        for (JsonObject t : u.history) {
            c.setTimeInMillis(t.get("date").getAsLong());
            if ((month <= 0 || c.get(Calendar.MONTH) + 1 == month) && (year <= 0 || c.get(Calendar.YEAR) == year)) out.add(t);
        }
        return out;
    }

    JsonObject pcAccount(User u) {
        JsonObject o = new JsonObject();
        o.addProperty("availableBalance", u.balance);
        o.addProperty("availableBalanceFormatted", fmt(u.balance));
        o.addProperty("cashBalance", u.balance);
        o.addProperty("cashBalanceFormatted", fmt(u.balance));
        o.addProperty("lastActivityTime", u.history.isEmpty() ? System.currentTimeMillis() : u.history.get(0).get("date").getAsLong());
        o.addProperty("pcKycLevel", 1);
        o.addProperty("hostDown", false);
        o.addProperty("currencyCode", "356");
        o.addProperty("currencyAlfCode", "INR");
        o.addProperty("currencyUnicode", "\u20b9");
        o.addProperty("currencyHtmlCode", "&#8377;");
        return o;
    }
}
