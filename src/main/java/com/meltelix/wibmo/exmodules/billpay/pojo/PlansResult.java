/*
 * Carries a plans map, in the same category-to-plan-key-to-plan shape that RechargePlans builds,
 * together with a Throwable, so one value can report both.
 */
package com.meltelix.wibmo.exmodules.billpay.pojo;

import java.util.LinkedHashMap;

public final class PlansResult {
    public LinkedHashMap<String, LinkedHashMap<String, RechargePlans>> plans;
    public Throwable error;

    public PlansResult(LinkedHashMap<String, LinkedHashMap<String, RechargePlans>> plans, Throwable error) {
        this.plans = plans;
        this.error = error;
    }

}
