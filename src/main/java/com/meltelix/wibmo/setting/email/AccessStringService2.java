/*
 * Wraps the access-string (email) endpoints in blocking calls that list, add, make primary, delete
 * and send verification mail. Each method reads the user id, auth token, lower-cased country code
 * and a program id, builds a Retrofit call on ServiceProvider.accessStringService(), and runs it
 * with execute(), which blocks the calling thread. The reply becomes a list or a boolean.
 * Unsuccessful HTTP replies go to WibmoApi.throwResponseError. WibmoAuthExpiredException and
 * WibmoException pass through unchanged, and any other exception becomes a WibmoException with the
 * generic try-later message. Listing and making an email primary both store the default email in
 * UserSession, and initAccessStrings checks that value to decide whether to fetch.
 */
package com.meltelix.wibmo.setting.email;

import android.content.Context;

import com.meltelix.wibmo.backend.ServiceProvider;
import com.meltelix.wibmo.backend.pojo.AccessStringInfoData;
import com.meltelix.wibmo.backend.pojo.VerificationResponse;
import com.meltelix.wibmo.core.WibmoApi;
import com.meltelix.wibmo.core.WibmoAuthExpiredException;
import com.meltelix.wibmo.core.WibmoException;
import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.android.qco.QCOEmailData;
import com.meltelix.wibmo.core.pojo.WibmoProgram;
import com.telrovan.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Access string (email) services, including email verification.
 */
public final class AccessStringService2 {
    /**
     * Fetches only when no default email is stored yet, and that fetch stores a default as a side
     * effect. Any failure, including an expired login, is swallowed, so the caller cannot tell
     * whether a default got set.
     */
    public static void initAccessStrings(Context ctx) {
        String def = UserSession.getDefaultEmail(ctx);
        if (def == null) {
            try {
                fetchAccessStrings(ctx);
            } catch (Exception e) {
                // ignored; the default email stays unset
            }
        }
    }

    /**
     * Returns the user's emails with primary entries moved to the front, or null when the body is
     * null or the list is empty. If the session has no user id, it throws
     * WibmoAuthExpiredException before any network call.
     */
    public static List<QCOEmailData> fetchAccessStrings(Context ctx) throws Exception {
        String userId = UserSession.getUserId();
        if (userId == null) {
            throw new WibmoAuthExpiredException("Please login");
        }
        String authToken = UserSession.getAuthToken();
        String country = UserSession.getCountryCode(ctx).toLowerCase();
        String programId = UserSession.getProgramIdValue();

        // The last argument is the same literal "1" that the other requests in this class send as
        // "type".
        Call<List<AccessStringInfoData>> call = ServiceProvider.accessStringService().getAccessString(
                userId, authToken, country, programId, "1");

        try {

            Response<List<AccessStringInfoData>> response = call.execute();

            if (!response.isSuccessful()) {
                // If throwResponseError returns without throwing, the method returns null.
                WibmoApi.throwResponseError(response);
                return null;
            }
            final List<AccessStringInfoData> fectchedAccessStrings = response.body();

            if (fectchedAccessStrings == null) {
                return null;
            }

            List<QCOEmailData> emails = new ArrayList<>(fectchedAccessStrings.size());
            for (int i = 0; i < fectchedAccessStrings.size(); i++) {
                QCOEmailData emailObj = QCOEmailData.fromAccessStringInfo(fectchedAccessStrings
                        .get(i));
                // Primary entries are inserted at index 0, so with several primaries the last one
                // seen ends up first. For example, [a, B(p), c] becomes [B, a, c], and [A(p), b,
                // C(p)] becomes [C, A, b].
                if (fectchedAccessStrings.get(i).isPrimary()) {
                    emails.add(0, emailObj);
                } else {
                    emails.add(emailObj);
                }
            }
            // The first entry becomes the session's default email, and it is a primary one
            // whenever one exists. An empty list is turned into null, so callers get the same
            // result as for a null body.
            if (!emails.isEmpty()) {
                UserSession.setDefaultEmail(ctx, emails.get(0).emailId);
            } else {
                emails = null;
            }

            return emails;
        } catch (WibmoAuthExpiredException e) {
            throw e;
        } catch (WibmoException e) {
            throw e;
        } catch (Exception e) {
            // Network and parsing errors from execute() end up here and lose their detail. Only
            // the localized generic message reaches the caller.
            throw new WibmoException(ctx.getString(R.string.error_generic_try_after_st));
        }
    }

    /**
     * Uses the given program's id, while delete and make-primary use the session's program id.
     * Returns the server's "added" flag. If the body or that key is missing, or the value is not a
     * Boolean, the unboxing fails and the generic WibmoException is thrown.
     */
    public static boolean addAccessString2(Context context, QCOEmailData newEmail, WibmoProgram program) throws Exception {

        Map<String, String> bodyParam = new HashMap<>(2);
        bodyParam.put("accessData", newEmail.emailId);
        bodyParam.put("type", "1");

        Call<Map<String, Object>> call = ServiceProvider.accessStringService().addAccessString(
                UserSession.getUserId(), UserSession.getAuthToken(), UserSession.getCountryCode
                        (context).toLowerCase(), program.getProgramId(), bodyParam);

        try {
            Response<Map<String, Object>> response = call.execute();

            if (!response.isSuccessful()) {
                WibmoApi.throwResponseError(response);
                return false;
            }

            return (boolean) response.body().get("added");

        } catch (WibmoAuthExpiredException e) {
            throw e;
        } catch (WibmoException e) {
            throw e;
        } catch (Exception e) {
            throw new WibmoException(context.getString(R.string.error_generic_try_after_st));
        }
    }

    /**
     * Records emailData as the session default only when the reply's "is primary" flag is true.
     * After that, initAccessStrings skips its fetch.
     */
    public static boolean makePrimaryAccess2(Context context, QCOEmailData emailData) throws Exception {

        Map<String, String> bodyParam = new HashMap<>(2);
        bodyParam.put("accessData", emailData.emailId);
        bodyParam.put("type", "1");

        Call<Map<String, Object>> call = ServiceProvider.accessStringService().makePrimaryAccess(
                UserSession.getUserId(), UserSession.getAuthToken(), UserSession.getCountryCode(context).toLowerCase(),
                UserSession.getProgramIdValue(), bodyParam);

        try {
            Response<Map<String, Object>> response = call.execute();

            if (!response.isSuccessful()) {
                WibmoApi.throwResponseError(response);
                return false;
            }

            boolean success = (boolean) response.body().get("is primary");
            if (success) {
                UserSession.setDefaultEmail(context, emailData.emailId);
            }
            return success;

        } catch (WibmoAuthExpiredException e) {
            throw e;
        } catch (WibmoException e) {
            throw e;
        } catch (Exception e) {
            throw new WibmoException(context.getString(R.string.error_generic_try_after_st));
        }
    }

    public static boolean deleteAccessString2(Context context, QCOEmailData emailData) throws Exception {
        Map<String, String> bodyParam = new HashMap<>(2);
        bodyParam.put("accessData", emailData.emailId);
        bodyParam.put("type", "1");
        // isUnverified is sent as the string negation of verified: a verified email sends "false"
        // and an unverified one sends "true".
        if (emailData.verified) bodyParam.put("isUnverified", "false");
        else bodyParam.put("isUnverified", "true");

        Call<Map<String, Object>> call = ServiceProvider.accessStringService().deleteAccessString(
                UserSession.getUserId(), UserSession.getAuthToken(), UserSession.getCountryCode(context).toLowerCase(),
                UserSession.getProgramIdValue(), bodyParam);

        try {
            Response<Map<String, Object>> response = call.execute();

            if (!response.isSuccessful()) {
                WibmoApi.throwResponseError(response);
                return false;
            }

            return (boolean) response.body().get("deleted");

        } catch (WibmoAuthExpiredException e) {
            throw e;
        } catch (WibmoException e) {
            throw e;
        } catch (Exception e) {
            throw new WibmoException(context.getString(R.string.error_generic_try_after_st));
        }

    }

    /**
     * Sends an email verification email.
     *
     * @param context context
     * @param emailData email to verify
     * @param program program whose id is sent with the request
     * @return true if the server's verification status is 1.
     */
    public static boolean sendVerificationEmail(Context context, QCOEmailData emailData,
                                                WibmoProgram program) throws Exception {
        // With a null program, the method returns false without making a network call.
        if (program == null) {
            return false;
        }

        Map<String, String> bodyParam = new HashMap<>(2);
        bodyParam.put("email", emailData.emailId);
        bodyParam.put("name", UserSession.getFullName(context));

        Call<VerificationResponse> call = ServiceProvider.accessStringService()
                .sendEmailForVerification(UserSession.getUserId(), UserSession.getAuthToken(),
                        UserSession.getCountryCode(context).toLowerCase(), program.getProgramId(), bodyParam);

        try {
            Response<VerificationResponse> response = call.execute();

            if (!response.isSuccessful()) {
                WibmoApi.throwResponseError(response);
                return false;
            }

            VerificationResponse body = response.body();
            if (body == null) {
                return false;
            }

            // Any status other than 1 counts as not sent.
            return (body.getVerificationStatus() == 1);
        } catch (WibmoAuthExpiredException e) {
            throw e;
        } catch (WibmoException e) {
            throw e;
        } catch (Exception e) {
            throw new WibmoException(context.getString(R.string.error_generic_try_after_st));
        }

    }
}
