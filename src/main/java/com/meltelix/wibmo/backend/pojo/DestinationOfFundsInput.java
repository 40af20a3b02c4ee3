/*
 * Reuses InputFields unchanged, adding only its own serialization version identifier.
 */
package com.meltelix.wibmo.backend.pojo;

import java.io.Serializable;

public class DestinationOfFundsInput extends InputFields implements Serializable {
    /** Serial ID. */
    static final long serialVersionUID = 1;
}
