/*
 * Extends WibmoResponse with an mpToken string and a WPayInitRequest and WPayInitResponse pair
 * from the SDK in-app package, so both halves of an init exchange travel in one object with plain
 * accessors.
 */
package com.meltelix.wibmo.backend.pojo;

import com.meltelix.wibmo.sdk.inapp.pojo.WPayInitRequest;
import com.meltelix.wibmo.sdk.inapp.pojo.WPayInitResponse;

import java.io.Serializable;

public class MvisaInitResponse extends WibmoResponse implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private String mpToken;
	private WPayInitRequest initRequest;
	private WPayInitResponse initResponse;

	public WPayInitRequest getInitRequest() {
		return initRequest;
	}

	public void setInitRequest(WPayInitRequest initRequest) {
		this.initRequest = initRequest;
	}

	public WPayInitResponse getInitResponse() {
		return initResponse;
	}

	public void setInitResponse(WPayInitResponse initResponse) {
		this.initResponse = initResponse;
	}

	public String getMpToken() {
		return mpToken;
	}

	public void setMpToken(String mpToken) {
		this.mpToken = mpToken;
	}

}
