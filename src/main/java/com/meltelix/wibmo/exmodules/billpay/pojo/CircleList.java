/*
 * Turns a JSON array of circle objects into a map keyed by circle prefix. parseCircles loops over
 * the array and hands each element to parseCircleList, which reads both string fields through the
 * shared ServiceApiClient Gson. toString returns the circle name.
 */
package com.meltelix.wibmo.exmodules.billpay.pojo;

import com.meltelix.wibmo.core.ServiceApiClient;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * @description Container for Circle Details Model Class
 */
public class CircleList implements Serializable {

    private static final long serialVersionUID = 1L;

    public String circlePrefix;
    private String circleName;

    // Parse the response
    public static Map<String, CircleList> parseCircles(JsonArray jCircles) {

        // A null array gives a null map rather than an empty one, while an empty array gives an
        // empty map.
        Map<String, CircleList> circlesListMap = null;
        if (jCircles != null) {

            circlesListMap = new HashMap<String, CircleList>(jCircles.size());
            for (int i = 0; i < jCircles.size(); i++) {
                CircleList circleList = parseCircleList((JsonObject) jCircles.get(i));
                   // Concatenating with "" turns a null prefix into the key "null", and when two
                   // circles share a prefix only the later one stays in the map.
                   circlesListMap.put(circleList.circlePrefix + "", circleList);
            }
        }
        return circlesListMap;
    }

    private static CircleList parseCircleList(JsonObject jCircleList) {
        CircleList circleList = null;
        if (jCircleList != null) {
            circleList = new CircleList();
            Gson gson = ServiceApiClient.getGson();

            circleList.circlePrefix = gson.fromJson(jCircleList.get("circlePrefix"), String.class);
            circleList.circleName = gson.fromJson(jCircleList.get("circleName"), String.class);

        }
        return circleList;
    }

    @Override

    public String toString() {

        return circleName;

    }

}
