package com.meltelix.wibmo.backend.pojo;

import java.io.Serializable;
import com.meltelix.wibmo.core.pojo.*;

/** Server data, mapped by Gson. */
public class RegistrationResult implements Serializable {
    static final long serialVersionUID = 1L;

}
