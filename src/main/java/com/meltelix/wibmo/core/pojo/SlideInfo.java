package com.meltelix.wibmo.core.pojo;

import java.io.Serializable;
import com.meltelix.wibmo.backend.pojo.*;

/** Server data, mapped by Gson. */
public class SlideInfo implements Serializable {
    static final long serialVersionUID = 1L;

    private int action;
    private String actionData;
    private String imageUrl;
    private String imageUrlWebp;
    private String name;

    public int getAction() {
        return action;
    }

    public String getActionData() {
        return actionData;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getImageUrlWebp() {
        return imageUrlWebp;
    }

    public String getName() {
        return name;
    }
}
