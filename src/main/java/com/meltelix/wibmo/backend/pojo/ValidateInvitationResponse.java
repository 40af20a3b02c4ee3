/*
 * Reports the outcome of validating an invitation: the recipient's access data with an int type
 * code, an int invitation status and a program id. The Strings start as null and the ints start at
 * 0 until set, and no field is checked against another.
 */
package com.meltelix.wibmo.backend.pojo;

import java.io.Serializable;

public class ValidateInvitationResponse implements Serializable {

    static final long serialVersionUID = 1L;

    private String recipientAccessData;

    /**
     * Type code paired with recipientAccessData; nothing in this class checks that the two agree.
     */
    private int recipientAccessDataType;

    private int invitationStatus;

    private String programId;

    public String getRecipientAccessData() {
        return this.recipientAccessData;
    }

    public void setRecipientAccessData(String recipientAccessData) {
        this.recipientAccessData = recipientAccessData;
    }

    public int getRecipientAccessDataType() {
        return this.recipientAccessDataType;
    }

    public void setRecipientAccessDataType(int recipientAccessDataType) {
        this.recipientAccessDataType = recipientAccessDataType;
    }

    public int getInvitationStatus() {
        return invitationStatus;
    }

    public void setInvitationStatus(int invitationStatus) {
        this.invitationStatus = invitationStatus;
    }

    public String getProgramId() {
        return programId;
    }

    public void setProgramId(String programId) {
        this.programId = programId;
    }
}
