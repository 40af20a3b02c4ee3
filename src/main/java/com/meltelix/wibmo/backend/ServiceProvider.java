/*
 * Static access point for backend API clients: each factory method turns a service interface into
 * a Retrofit proxy built from one of the shared static Retrofit instances. The instances are
 * public static fields with no initializer here, so they must be assigned before any factory is
 * called. The nested DateTypeAdapter converts Date values to and from JSON numbers of milliseconds
 * since the epoch.
 */
package com.meltelix.wibmo.backend;

import com.meltelix.wibmo.backend.serv.AccessStringService;
import com.meltelix.wibmo.backend.serv.AuthService;
import com.meltelix.wibmo.backend.serv.BillingAddressService;
import com.meltelix.wibmo.backend.serv.FundsService;
import com.meltelix.wibmo.backend.serv.IAPService;
import com.meltelix.wibmo.backend.serv.InflowService;
import com.meltelix.wibmo.backend.serv.LinkedCardService;
import com.meltelix.wibmo.backend.serv.MVisaService;
import com.meltelix.wibmo.backend.serv.OutflowService;
import com.meltelix.wibmo.backend.serv.PromoCodeService;
import com.meltelix.wibmo.backend.serv.RegistrationInviteService;
import com.meltelix.wibmo.backend.serv.RetailRechargeService;
import com.meltelix.wibmo.backend.serv.TransactionHistoryService;
import com.meltelix.wibmo.backend.serv.UserDeviceResourceService;
import com.meltelix.wibmo.backend.serv.UserPhotoService;
import com.meltelix.wibmo.backend.serv.UserPreferenceService;
import com.meltelix.wibmo.backend.serv.UserProfileService;
import com.meltelix.wibmo.backend.serv.UserRegService;
import com.meltelix.wibmo.backend.serv.WibmoCardResourceService;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Date;

import retrofit2.Retrofit;

public final class ServiceProvider {

    /**
     * Read by every factory except retailRechargeService; while it is null, each of those
     * factories throws NullPointerException.
     */
    public static Retrofit retrofit;
    public static Retrofit retrofitSecondary;
    /**
     * Only retailRechargeService reads this instance, so retail calls go through their own
     * Retrofit configuration.
     */
    public static Retrofit retrofitRetail;

    /**
     * Implements the raw Gson interfaces, so Gson hands over and expects plain Objects that the
     * private helpers cast to or build as Date.
     */
    public static final class DateTypeAdapter implements JsonDeserializer, JsonSerializer {
        @Override
        public final JsonElement serialize(Object obj, Type typeOfSrc, JsonSerializationContext context) {
            // The cast assumes the adapter is applied only to Date values; any other type throws
            // ClassCastException.
            return dateToJson((Date) obj);
        }

        @Override
        public final Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            return jsonToDate(json);
        }

        /**
         * synchronized locks the adapter instance, so concurrent calls on one instance run one at
         * a time; a Date one second after the epoch becomes the number 1000.
         */
        private synchronized JsonElement dateToJson(Date date) {
            return new JsonPrimitive(date.getTime());
        }

        private synchronized Date jsonToDate(JsonElement element) {
            try {
                // Parses the element's string form as a long, so both 1000 and "1000" give the
                // same Date, while 1.5 or 1e3 fail to parse.
                return new Date(Long.parseLong(element.getAsString()));
            } catch (Exception e) {
                // Any failure, such as NumberFormatException or an element with no string form, is
                // rethrown as JsonParseException so Gson reports it as a parse error.
                throw new JsonParseException(e);
            }
        }
    }

    /**
     * Retrofit.create builds a new proxy on every call, so repeated calls do not share an
     * instance.
     */
    public static AuthService authService(){
        return retrofit.create(AuthService.class);
    }

    public static UserRegService userRegService() {
        return retrofit.create(UserRegService.class);
    }

    public static AccessStringService accessStringService(){
        return retrofit.create(AccessStringService.class);
    }

    public static UserProfileService userProfileService() {
        return retrofit.create(UserProfileService.class);
    }

    public static UserPreferenceService userPreferenceService(){
        return retrofit.create(UserPreferenceService.class);
    }

    public static LinkedCardService linkedCardService(){
        return retrofit.create(LinkedCardService.class);
    }

    public static OutflowService outflowService(){
        return retrofit.create(OutflowService.class);
    }

    public static IAPService iapService(){
        return retrofit.create(IAPService.class);
    }

    public static MVisaService mVisaService(){
        return retrofit.create(MVisaService.class);
    }

    public static UserDeviceResourceService userDeviceResourceService(){
        return retrofit.create(UserDeviceResourceService.class);
    }

    public static UserPhotoService userPhotoService(){
        return retrofit.create(UserPhotoService.class);
    }

    public static TransactionHistoryService transactionHistoryService(){
        return retrofit.create(TransactionHistoryService.class);
    }

    public static WibmoCardResourceService wibmoCardResourceService(){
        return retrofit.create(WibmoCardResourceService.class);
    }

    public static PromoCodeService promoCodeService() {
        return retrofit.create(PromoCodeService.class);
    }

    /**
     * Reads retrofitRetail, so it throws NullPointerException if only retrofit has been assigned.
     */
    public static RetailRechargeService retailRechargeService(){
        return retrofitRetail.create(RetailRechargeService.class);
    }

    public static InflowService inflowService() {
        return retrofit.create(InflowService.class);
    }

    public static FundsService fundsService() {
        return retrofit.create(FundsService.class);
    }

    public static RegistrationInviteService registrationInviteService() {
        return retrofit.create(RegistrationInviteService.class);
    }

    public static BillingAddressService billingAddressService() {
        return retrofit.create(BillingAddressService.class);
    }
}
