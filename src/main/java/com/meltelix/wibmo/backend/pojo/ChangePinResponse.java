package com.meltelix.wibmo.backend.pojo;

import java.io.Serializable;
import com.meltelix.wibmo.core.pojo.*;

/** Server data, mapped by Gson. */
public class ChangePinResponse extends WibmoResponse implements Serializable {
    static final long serialVersionUID = 1L;
    private String secretQuestion;
    private String validationToken;


    public String getSecretQuestion() {
        return secretQuestion;
    }

    public String getValidationToken() {
        return validationToken;
    }
}
