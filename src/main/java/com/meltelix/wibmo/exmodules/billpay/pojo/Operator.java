/*
 * Builds a map of operators from a JSON array, keyed by the operator id as text. parseOperators
 * loops over the array, and parseOperator fills one Operator per element using the
 * ServiceApiClient Gson. Each operator gets its id, name, selection flag, an optional circle
 * prefix and plans flag, and the list of recharge type strings. toString returns the operator
 * name.
 */
package com.meltelix.wibmo.exmodules.billpay.pojo;

import com.meltelix.wibmo.core.ServiceApiClient;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @description Container for operators list Model Class
 */
public class Operator implements Serializable {

    private static final long serialVersionUID = 1L;
    public String operatorName;
    public int operatorId;
    public List rechargeTypes;
    public String circlePrefix;
    private int selected;
    public int plansAvailable;

    // Parse the response
    public static Map<String, Operator> parseOperators(JsonArray jOperators) {

        // A null array yields a null map, while an empty array yields an empty map.
        Map<String, Operator> operatorMap = null;
        if (jOperators == null) {

            operatorMap = null;

        } else {

            operatorMap = new HashMap<String, Operator>(jOperators.size());
            for (int i = 0; i < jOperators.size(); i++) {
                Operator operator = parseOperator((JsonObject) jOperators.get(i));
                // An id of 5 becomes the key "5"; when an id repeats, only the later operator is
                // kept.
                operatorMap.put(operator.operatorId + "", operator);
            }

        }
        return operatorMap;

    }

    private static Operator parseOperator(JsonObject jOperator) {
        Operator operator = null;

        if (jOperator == null) {

            operator = null;

        } else {
            operator = new Operator();

            Gson gson = ServiceApiClient.getGson();
            // The Integer results are unboxed into int fields, so operatorId and selected must be
            // present in every element.
            operator.operatorId = gson.fromJson(jOperator.get("operatorId"),Integer.class);
            operator.operatorName = gson.fromJson(jOperator.get("operatorName"), String.class);
            operator.selected = gson.fromJson(jOperator.get("selected"),Integer.class);

            String circlePrefix = gson.fromJson(jOperator.get("circlePrefix"), String.class);
            String isPlansAvailable = gson.fromJson(jOperator.get("isPlansAvailable"), String.class);
            // Both fields are read only when at least one is present, and plansAvailable only when
            // isPlansAvailable is present. Otherwise circlePrefix stays null and plansAvailable stays 0.
            if (circlePrefix != null || isPlansAvailable != null) {
                circlePrefix = gson.fromJson(jOperator.get("circlePrefix"), String.class);
                operator.circlePrefix = gson.fromJson(jOperator.get("circlePrefix"), String.class);
                if (isPlansAvailable != null) {
                    operator.plansAvailable = gson.fromJson(jOperator.get("isPlansAvailable"),Integer.class);
                }
            }

            // The rechargeType array must be present, and each of its elements is read with
            // getAsString, so each must be a JSON primitive; the list keeps them in array order.
            operator.rechargeTypes = new ArrayList(2);
            JsonArray jtypes = (JsonArray) jOperator.get("rechargeType");
            for (int i = 0; i < jtypes.size(); i++) {

                operator.rechargeTypes.add(jtypes.get(i).getAsString());

            }

        }

        return operator;

    }

    @Override

    public String toString() {

        return operatorName;

    }

}
