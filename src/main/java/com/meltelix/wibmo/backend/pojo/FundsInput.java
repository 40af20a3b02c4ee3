/*
 * InputFields subtype adding a convenience constructor that sets id and inputValue through the
 * inherited setters.
 */
package com.meltelix.wibmo.backend.pojo;

import java.io.Serializable;

public class FundsInput extends InputFields implements Serializable, Cloneable {
    /** Serial ID. */
    static final long serialVersionUID = 1;

    public FundsInput() {
    }

    public FundsInput(String id, String inputValue){
        setId(id);
        setInputValue(inputValue);
    }
}
