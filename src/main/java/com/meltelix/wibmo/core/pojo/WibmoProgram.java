/*
 * Holds one program entry's bank, theme, logo and invite settings, and builds instances from
 * server JSON. parse(JsonArray) passes each element to parse(JsonObject) and keeps the non-null
 * results. It returns null rather than an empty list. parse(JsonObject) reads each field through
 * the shared Gson from ServiceApiClient. It drops an entry, returning null, when programId is
 * missing or any read throws.
 */
package com.meltelix.wibmo.core.pojo;

import com.meltelix.wibmo.core.ServiceApiClient;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class WibmoProgram implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final String TAG = "wibmo.pojo.WibmoProgram";
    public static final String LOGO_STYLE_WIBMO_ON_LEFT = "1";
    public static final String LOGO_STYLE_WIBMO_ON_RIGHT = "2";

    public static final String PROGRAM_ID_HDFC = "6019";
    public static final String PROGRAM_ID_RBL_RIL = "7070";
    public static final String PROGRAM_ID_RBL = "6009";

    public static final String PROGRAM_ID_BOB = "6008";
    public static final String PROGRAM_ID_IDBI = "6022";
    public static final String PROGRAM_ID_KOTAK = "6023";
    public static final String PROGRAM_ID_FEDERAL = "6005";

    private String bankName;
    private String bankLogoId;
    private String programName;
    private String programLogo;
    private String programId;
    /**
     * availableForSelection and registrationOpen keep their default false for entries with no
     * programName, because parse reads them only when a name is present.
     */
    private boolean availableForSelection;
    private boolean registrationOpen;
    /**
     * Starts true and stays true when the JSON has no onlineRequestInviteOpen key, since parse
     * sets it only when the key exists.
     */
    private boolean onlineRequestInviteOpen = true;
    private String offlineRequestInviteInstruction;
    private String themeId;
    private String logoStyleId;
    private String bankURL;
    /**
     * parse never fills ext1 and ext2; they hold only what callers set through the setters.
     */
    private String ext1;
    private String ext2;

    /**
     * Returns null for a null array. Each element is cast to JsonObject, so a non-object element
     * throws ClassCastException, which is not caught here. Example: three objects, one lacking
     * programId, give a list of two; if all three lack it, the result is null.
     */
    public static List<WibmoProgram> parse(JsonArray programs) {

        List<WibmoProgram> wibmoPrograms = null;

        if (programs != null) {

            Gson gson = ServiceApiClient.getGson();
            wibmoPrograms = new ArrayList<WibmoProgram>();

            Iterator<JsonElement> iter = programs.iterator();
            while (iter.hasNext()) {
                JsonObject jsonObject = (JsonObject) iter.next();
                WibmoProgram wibmoProgram = WibmoProgram.parse(jsonObject);
                if (wibmoProgram != null) {
                    wibmoPrograms.add(wibmoProgram);
                }
            }

            // An empty result becomes null, so callers see the same value for a null array and for
            // an array with no usable entries.
            if (wibmoPrograms.isEmpty()) {
                wibmoPrograms = null;
            }
        }

        return wibmoPrograms;
    }

    /**
     * Returns null for null input, a missing programId, or any exception during reading. For
     * example, a field holding a JSON object cannot be read as String by Gson. A missing key
     * yields a null JsonElement, which Gson turns into a null field, not an error.
     */
    public static WibmoProgram parse(JsonObject programJson) {

        WibmoProgram wibmoProgram = null;

        if (programJson != null) {

            Gson gson = ServiceApiClient.getGson();

            wibmoProgram = new WibmoProgram();

            try {
                wibmoProgram.setProgramId(gson.fromJson(programJson.get("programId"), String.class));
                wibmoProgram.setBankName(gson.fromJson(programJson.get("bankDisplayName"), String.class));
                wibmoProgram.setBankLogoId(gson.fromJson(programJson.get("bankLogoId"), String.class));
                wibmoProgram.setThemeId(gson.fromJson(programJson.get("themeId"), String.class));
                wibmoProgram.setLogoStyleId(gson.fromJson(programJson.get("logoStyleId"), String.class));
                wibmoProgram.setProgramName(gson.fromJson(programJson.get("programName"), String.class));

                StringBuilder sb = new StringBuilder();
                sb.append(gson.fromJson(programJson.get("programId"), String.class));
                sb.append(" ");
                sb.append(gson.fromJson(programJson.get("bankDisplayName"), String.class));
                sb.append(" ");
                sb.append(gson.fromJson(programJson.get("bankLogoId"), String.class));

                // These three fields are read only for entries that carry a program name. If
                // fromJson yields null for either Boolean, that field is set to false.
                if (wibmoProgram.getProgramName() != null) {
                    wibmoProgram.setAvailableForSelection(Boolean.TRUE.equals(gson.fromJson(programJson.get("availableForSelection"), Boolean.class)));
                    wibmoProgram.setRegistrationOpen(Boolean.TRUE.equals(gson.fromJson(programJson.get("registrationOpen"), Boolean.class)));
                    wibmoProgram.setProgramLogo(gson.fromJson(programJson.get("programLogo"), String.class));
                }

                // Instructions for requesting an invite
                if (programJson.get("onlineRequestInviteOpen") != null) {
                    // A null Boolean here keeps the default true.
                    wibmoProgram.setOnlineRequestInviteOpen(!Boolean.FALSE.equals(gson.fromJson(programJson.get("onlineRequestInviteOpen"), Boolean.class)));
                    // The offline instruction is read only together with the online flag, so it
                    // stays null when onlineRequestInviteOpen is absent.
                    wibmoProgram.setOfflineRequestInviteInstruction(gson.fromJson(programJson.get("offlineRequestInviteInstruction"), String.class));
                }

                // Read for every entry, whatever the other fields hold; null when the key is
                // missing.
                String bankURL = gson.fromJson(programJson.get("bankURL"), String.class);
                wibmoProgram.setBankURL(bankURL);

                // programId is the one required field. The check runs after all setters, so an
                // entry with every other field present is still dropped without an id.
                if (wibmoProgram.getProgramId() == null) {

                    wibmoProgram = null;
                }
            } catch (Exception e) {
                // null out and get me out of here
                wibmoProgram = null;
            }
        }

        return wibmoProgram;
    }

    public String getProgramId() {
        return programId;
    }

    public void setProgramId(String programId) {
        this.programId = programId;
    }

    public String getBankName() {
        return bankName;
    }

    public void setBankName(String bankName) {
        this.bankName = bankName;
    }

    public String getBankLogoId() {
        return bankLogoId;
    }

    public void setBankLogoId(String bankLogoId) {
        this.bankLogoId = bankLogoId;
    }

    public String getProgramName() {
        return programName;
    }

    public void setProgramName(String programName) {
        this.programName = programName;
    }

    public String getProgramLogo() {
        return programLogo;
    }

    public void setProgramLogo(String programLogo) {
        this.programLogo = programLogo;
    }

    /**
     * Returns programName, which is null for entries that had none.
     */
    @Override
    public String toString() {
        return programName;
    }

    public boolean isAvailableForSelection() {
        return availableForSelection;
    }

    public void setAvailableForSelection(boolean availableForSelection) {
        this.availableForSelection = availableForSelection;
    }

    public boolean isRegistrationOpen() {
        return registrationOpen;
    }

    public void setRegistrationOpen(boolean registrationOpen) {
        this.registrationOpen = registrationOpen;
    }

    public boolean isOnlineRequestInviteOpen() {
        return onlineRequestInviteOpen;
    }

    public void setOnlineRequestInviteOpen(boolean onlineRequestInviteOpen) {
        this.onlineRequestInviteOpen = onlineRequestInviteOpen;
    }

    public String getOfflineRequestInviteInstruction() {
        return offlineRequestInviteInstruction;
    }

    public void setOfflineRequestInviteInstruction(String offlineRequestInviteInstruction) {
        this.offlineRequestInviteInstruction = offlineRequestInviteInstruction;
    }

    public String getThemeId() {
        return themeId;
    }

    public void setThemeId(String themeId) {
        this.themeId = themeId;
    }

    public String getLogoStyleId() {
        return logoStyleId;
    }

    public void setLogoStyleId(String logoStyleId) {
        this.logoStyleId = logoStyleId;
    }

    public String getBankURL() {
        return bankURL;
    }

    public void setBankURL(String bankURL) {
        this.bankURL = bankURL;
    }

    public String getExt1() {
        return ext1;
    }

    public void setExt1(String ext1) {
        this.ext1 = ext1;
    }

    public String getExt2() {
        return ext2;
    }

    public void setExt2(String ext2) {
        this.ext2 = ext2;
    }

}
