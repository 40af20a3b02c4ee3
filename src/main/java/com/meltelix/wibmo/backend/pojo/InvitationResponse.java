package com.meltelix.wibmo.backend.pojo;

import java.io.Serializable;

public class InvitationResponse extends WibmoResponse implements Serializable {

    /** Serial ID. */
    static final long serialVersionUID = 1;
    /**
     * Reads 0 if never set, so an unset status cannot be told apart from an explicit 0.
     */
    private  int invitationStatus;

    /**
     * @return the invitationStatus
     */
    public int getInvitationStatus() {
        return invitationStatus;
    }

    /**
     * @param invitationStatus the invitationStatus to set
     */
    public void setInvitationStatus(int invitationStatus) {
        this.invitationStatus = invitationStatus;
    }
}
