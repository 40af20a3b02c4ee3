/*
 * Parses recharge plans grouped by category into a static two-level map, category then plan key,
 * which later calls read through getRechargePlans and firstCategory. parseCategories resets the
 * map and, for each category object, stores its name in the static currentCategory.
 * parsePlanDetails then reads every plan of that category and files it under that name, so the two
 * steps must run in that order. Each instance holds one plan, with its text fields exposed through
 * getters.
 */
package com.meltelix.wibmo.exmodules.billpay.pojo;

import com.meltelix.wibmo.core.ServiceApiClient;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * @description Container for Recharge Plans Model Class
 */

public class RechargePlans implements Serializable {

    private static final long serialVersionUID = 1L;

    private int operatorId;
    public String description;
    private String operator;
    private String status;
    private String productType;
    private String circlePrefix;
    private String rechargePack;
    private String circle;
    public String amount;
    public String talktime;
    public String shortDescription;
    public String validity;
    private int isPrepaid;
    private String longDescription;
    /**
     * Scratch map for a category seen for the first time; it becomes the value stored under that
     * category.
     */
    private static LinkedHashMap<String, RechargePlans> currentPlans;
    /**
     * Filled by the last parseCategories call; it stays null until one runs and keeps its previous
     * content when the input array is null.
     */
    public static LinkedHashMap<String, LinkedHashMap<String, RechargePlans>> plansByCategory = null;
    private static String currentCategory;


    public static LinkedHashMap<String, LinkedHashMap<String, RechargePlans>> parseCategories(JsonArray jsonCategories) {

        if (jsonCategories == null) {

            return null;

        } else {

            // A fresh map on every call, so categories from an earlier response never mix in; an
            // empty array returns this empty map.
            plansByCategory = new LinkedHashMap<>(jsonCategories.size());
            for (int i = 0; i < jsonCategories.size(); i++) {
                JsonObject jsonCategory = (JsonObject) jsonCategories.get(i);
                currentCategory = ServiceApiClient.getGson().fromJson(jsonCategory.get("category"), String.class);
                jsonCategory = (JsonObject) jsonCategories.get(i);
                // parsePlanDetails adds to plansByCategory and returns that same map, so this
                // assignment keeps every earlier category.
                plansByCategory = jsonCategory == null ? null : parsePlanDetails((JsonArray) jsonCategory.get("planDetailsList"));
            }
        }

        return plansByCategory;
    }

    /** The plans of one category, by plan key, from the last parse. */
    public static LinkedHashMap<String, RechargePlans> getRechargePlans(String category) {
        // Returns null for an unknown category; a parse must have run first.
        return plansByCategory.get(category);
    }

    public String getDescription() {
        return description;
    }

    public String getAmount() {
        return amount;
    }

    public String getTalktime() {
        return talktime;
    }

    public String getShortDescription() {
        return shortDescription;
    }

    public String getValidity() {
        return validity;
    }

    /**
     * Returns a new one-entry map holding only the category that first arrived in the response. At
     * least one category must have been parsed, since key.get(0) needs a first element.
     */
    public static LinkedHashMap<String, LinkedHashMap<String, RechargePlans>> firstCategory() {

        LinkedHashMap<String, LinkedHashMap<String, RechargePlans>> hashMap = new LinkedHashMap<String, LinkedHashMap<String, RechargePlans>>(plansByCategory.size());
        List<String> key = new ArrayList<String>(plansByCategory.size());

        for (Map.Entry<String, LinkedHashMap<String, RechargePlans>> entry : plansByCategory.entrySet()) {

            new StringBuilder().append("entry.getKey() ").append(entry.getKey());
            key.add(entry.getKey());
        }

        hashMap.put(key.get(0).toString(), plansByCategory.get(key.get(0).toString()));

        return hashMap;
    }

    private static LinkedHashMap<String, LinkedHashMap<String, RechargePlans>> parsePlanDetails(JsonArray planDetailsList) {
        LinkedHashMap<String, RechargePlans> planDetailsMap;

        for (int i = 0; i < planDetailsList.size(); i++) {
            JsonObject jsonRechargePlan = (JsonObject) planDetailsList.get(i);
            RechargePlans plans = new RechargePlans();
            Gson gson = ServiceApiClient.getGson();

            // The Integer results are unboxed into int fields, so operatorId and isPrepaid must be
            // present in every plan.
            plans.operatorId = gson.fromJson(jsonRechargePlan.get("operatorId"), Integer.class);
            plans.description = gson.fromJson(jsonRechargePlan.get("desc"), String.class);
            plans.operator = gson.fromJson(jsonRechargePlan.get("operator"), String.class);
            plans.status = gson.fromJson(jsonRechargePlan.get("status"), String.class);
            plans.productType = gson.fromJson(jsonRechargePlan.get("productType"), String.class);

            plans.circlePrefix = gson.fromJson(jsonRechargePlan.get("circlePrefix"), String.class);

            plans.rechargePack = gson.fromJson(jsonRechargePlan.get("rechargePack"), String.class);
            plans.circle = gson.fromJson(jsonRechargePlan.get("circle"), String.class);
            plans.amount = gson.fromJson(jsonRechargePlan.get("amount"), String.class);
            plans.talktime = gson.fromJson(jsonRechargePlan.get("talktime"), String.class);
            plans.shortDescription = gson.fromJson(jsonRechargePlan.get("shortDesc"), String.class);
            plans.validity = gson.fromJson(jsonRechargePlan.get("validity"), String.class);
            plans.isPrepaid = gson.fromJson(jsonRechargePlan.get("isPrepaid"), Integer.class);
            plans.longDescription = gson.fromJson(jsonRechargePlan.get("longDesc"), String.class);

            if (plansByCategory.containsKey(currentCategory)) {
                planDetailsMap = plansByCategory.get(currentCategory);
                // Keys are the category, a dash and the plan's index in its own list, so the third
                // plan of "Topup" gets "Topup-2". The index restarts for each category object, so
                // a category that appears twice reuses the same keys, and its later plans replace
                // the earlier ones.
                planDetailsMap.put(currentCategory + "-" + i, plans);
                plansByCategory.put(currentCategory, planDetailsMap);

            } else {
                currentPlans = new LinkedHashMap<>();
                currentPlans.put(currentCategory + "-" + i, plans);
                plansByCategory.put(currentCategory, currentPlans);

            }
        }
        return plansByCategory;
    }

}
