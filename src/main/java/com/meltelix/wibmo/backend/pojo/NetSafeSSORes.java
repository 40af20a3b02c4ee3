/*
 * Extends WibmoResponse with two URL strings, one to redirect to and one for logging off, each
 * with a plain getter and setter.
 */
package com.meltelix.wibmo.backend.pojo;

import java.io.Serializable;

public class NetSafeSSORes extends WibmoResponse implements Serializable {

	static final long serialVersionUID = 1L;
	private String redirectionURL;
	private String logOffURL;

	public String getRedirectionURL() {
		return redirectionURL;
	}

	public String getLogOffURL() {
		return logOffURL;
	}

	public void setLogOffURL(String logOffURL) {
		this.logOffURL = logOffURL;
	}	

	public void setRedirectionURL(String redirectionURL) {
		this.redirectionURL = redirectionURL;
	}
}
