/*
 * Declares two form-encoded Retrofit calls for registration invites, one validating and one
 * requesting, both under the geoId and programId path segments.
 */
package com.meltelix.wibmo.backend.serv;

import com.meltelix.wibmo.backend.pojo.InvitationResponse;
import com.meltelix.wibmo.backend.pojo.ValidateInvitationResponse;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;

public interface RegistrationInviteService {

	/**
	 * This one uses PUT, not POST. The mcc argument fills {geoId}, and each map entry becomes one
	 * form field.
	 */
	@FormUrlEncoded
	@PUT("{geoId}/user/reg/{programId}/invite/validate")
	Call<ValidateInvitationResponse> validateInvitation(
			@Path("geoId") String mcc,
			@Path("programId") String programId,
			@FieldMap Map<String, Object> fields
			);

	/**
	 * Same path prefix and form encoding as validateInvitation, but sent as a POST to the request
	 * endpoint.
	 */
	@FormUrlEncoded
	@POST("{geoId}/user/reg/{programId}/invite/request")
	Call<InvitationResponse> invitationRequest(
			@Path("geoId") String mcc,
			@Path("programId") String programId,
			@FieldMap Map<String, Object> fields
			);
}
