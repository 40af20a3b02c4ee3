/*
 * Serializable holder for one key/value pair whose two string fields start as empty strings rather
 * than null.
 */
package com.meltelix.wibmo.qco.merchant;

import java.io.Serializable;

public class MerchantDataPickupRequest implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String dataKey							= "";
	
	private String dataValue							= "";

	
}
