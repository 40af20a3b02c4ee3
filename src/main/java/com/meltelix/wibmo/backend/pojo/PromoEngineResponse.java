/*
 * Adds to WibmoResponse a promoTransactionId string, the same field name PromoEngineRequest
 * carries, and an updateOnCardChange flag that reads false unless set.
 */
package com.meltelix.wibmo.backend.pojo;

import java.io.Serializable;

public class PromoEngineResponse extends WibmoResponse  implements Serializable {

	static final long serialVersionUID = 1L;
	private String promoTransactionId;
	private boolean updateOnCardChange;
	
	public String getPromoTransactionId() {
		return promoTransactionId;
	}
	public void setPromoTransactionId(String promoTransactionId) {
		this.promoTransactionId = promoTransactionId;
	}
	public boolean isUpdateOnCardChange() {
		return updateOnCardChange;
	}
	public void setUpdateOnCardChange(boolean updateOnCardChange) {
		this.updateOnCardChange = updateOnCardChange;
	}

}
