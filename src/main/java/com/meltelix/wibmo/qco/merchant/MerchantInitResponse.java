/*
 * Serializable type with no fields of its own, only a fixed serial version id.
 */
package com.meltelix.wibmo.qco.merchant;

import java.io.Serializable;

public class MerchantInitResponse implements Serializable
{
	private static final long serialVersionUID = 1L;
}
