/*
 * Serializable holder that pairs a raw JSON request string with a program id. It has only getters
 * and setters and no validation, so both fields stay null until they are set.
 */
package com.meltelix.wibmo.backend.pojo.retail.billpay;

import java.io.Serializable;

public class Payload implements Serializable {
    static final long serialVersionUID = 1L;


    private String jsonReq;
    private String programId;



    public String getJsonReq() {
        return jsonReq;
    }

    public void setJsonReq(String jsonReq) {
        this.jsonReq = jsonReq;
    }

    public String getProgramId() {
        return programId;
    }

    public void setProgramId(String programId) {
        this.programId = programId;
    }
}
