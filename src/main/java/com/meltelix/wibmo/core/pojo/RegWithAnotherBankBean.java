package com.meltelix.wibmo.core.pojo;

import java.io.Serializable;
import com.meltelix.wibmo.backend.pojo.*;

/** Server data, mapped by Gson. */
public class RegWithAnotherBankBean implements Serializable {
    static final long serialVersionUID = 1L;

    private String invitationCode;
    private String password;

    public String getInvitationCode() {
        return invitationCode;
    }

    public void setInvitationCode(String invitationCode) {
        this.invitationCode = invitationCode;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
