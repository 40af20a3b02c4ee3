/*
 * Holds a key string and a response code string with plain accessors; unlike the response classes
 * here that extend WibmoResponse, it carries only these two fields.
 */
package com.meltelix.wibmo.backend.pojo;

import java.io.Serializable;

public class PayloadCompressionResponse implements Serializable {

	static final long serialVersionUID = 1L;
	private String keyForPayload;
	private String  responseCode;

	public String getKeyForPayload() {
		return keyForPayload;
	}

	public void setKeyForPayload(String keyForPayload) {
		this.keyForPayload = keyForPayload;
	}

	public String getResponseCode() {
		return responseCode;
	}

	public void setResponseCode(String responseCode) {
		this.responseCode = responseCode;
	}
	
}
