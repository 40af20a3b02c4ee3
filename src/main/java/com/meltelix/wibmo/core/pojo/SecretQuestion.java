/*
 * Builds the lists of secret questions a user picks from, either from a JSON array or from an
 * id-to-question map. Both list builders return the real questions framed by a leading placeholder
 * entry and a trailing custom-question entry. Neither framing entry has an id or status set, and a
 * null input returns null. toString gives the question text, so entries render as that text
 * wherever objects are shown as strings.
 */
package com.meltelix.wibmo.core.pojo;

import android.content.Context;

import com.meltelix.wibmo.core.ServiceApiClient;
import com.meltelix.wibmo.hdfc.R;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SecretQuestion implements Serializable {
    private static final String TAG = "pojo.SecretQuestion";

    private int status;
    private String id;
    private String question;

    public SecretQuestion() {
    }

    public SecretQuestion(String question) {
        setQuestion(question);
    }

    /**
     * For three JSON questions the list holds five entries: index 0 is "--Select--", 1 to 3 are
     * the parsed questions in array order, and 4 is the custom entry. Each element is cast to
     * JsonObject, so a non-object element throws ClassCastException.
     */
    public static List<SecretQuestion> parse(JsonArray ja) {
        if (ja == null) {
            return null;
        }

        List<SecretQuestion> list = new ArrayList<SecretQuestion>(ja.size() + 1);
        list.add(new SecretQuestion("--Select--"));
        for (int index = 0; index < ja.size(); index++) {
            list.add(SecretQuestion.parse((JsonObject) ja.get(index)));
        }
        list.add(new SecretQuestion("Create custom secret question.."));

        return list;
    }

    /**
     * Question order follows the map's own iteration order. Keys become ids and values become
     * text, and the two framing labels come from string resources.
     */
    public static List<SecretQuestion> parse(Context context, Map<String, String> questions) {
        if (questions == null) {
            return null;
        }

        List<SecretQuestion> list = new ArrayList<SecretQuestion>(questions.size() + 1);
        list.add(new SecretQuestion(context.getResources().getString(R.string.label_squestion_default)));
        for (Iterator<Map.Entry<String, String>> it = questions.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, String> entry = it.next();
            SecretQuestion sq = new SecretQuestion();
            sq.setId(entry.getKey());
            sq.setQuestion(entry.getValue());
            list.add(sq);
        }
        list.add(new SecretQuestion(context.getResources().getString(R.string.label_squestion_custom)));

        return list;
    }

    /**
     * Reads "status", "ID" and "question" through the shared Gson. A missing ID or question leaves
     * that field null.
     */
    public static SecretQuestion parse(JsonObject jo) {
        if (jo == null) {
            return null;
        }

        SecretQuestion fund = new SecretQuestion();
        Gson gson = ServiceApiClient.getGson();
        fund.setStatus(gson.fromJson(jo.get("status"), Integer.class));
        fund.setId(gson.fromJson(jo.get("ID"), String.class));
        fund.setQuestion(gson.fromJson(jo.get("question"), String.class));

        return fund;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    @Override
    public String toString() {
        return this.getQuestion();
    }
}
