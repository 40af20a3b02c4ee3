package com.meltelix.wibmo.core.pojo;

import java.io.Serializable;
import com.meltelix.wibmo.backend.pojo.*;

/** Server data, mapped by Gson. */
public class DashboardIcon implements Serializable {
    static final long serialVersionUID = 1L;

    private Runnable action;
    private int colour;
    private int icon;
    private String label;

    public Runnable getAction() {
        return action;
    }

    public void setAction(Runnable action) {
        this.action = action;
    }

    public int getColour() {
        return colour;
    }

    public int getIcon() {
        return icon;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public void setColour(int colour) {
        this.colour = colour;
    }
}
