/*
 * A serializable bean carrying a label, an int action code with string action data, a slide JSON
 * string, an id, two icon URL strings and two boolean flags. It has only getters and setters and
 * no validation, and its fields default to null, 0 and false.
 */
package com.meltelix.wibmo.core.pojo;

import java.io.Serializable;

public class DashItemInfo implements Serializable {

    /**
     * Changing the fields while keeping this id can make older serialized copies deserialize with
     * mismatched data.
     */
    private static final long serialVersionUID = 1L;

    private String label;
    private int actionCode;
    private String actionData;
    private String slideJson;
    private String id;
    private String iconUrl;
    private String iconUrlWebp;
    private boolean showDisclaimer;
    private boolean isNew;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getActionCode() {
        return actionCode;
    }

    public void setActionCode(int actionCode) {
        this.actionCode = actionCode;
    }

    public String getActionData() {
        return actionData;
    }

    public void setActionData(String actionData) {
        this.actionData = actionData;
    }

    public String getSlideJson() {
        return slideJson;
    }

    public void setSlideJson(String slideJson) {
        this.slideJson = slideJson;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getIconUrlWebp() {
        return iconUrlWebp;
    }

    public void setIconUrlWebp(String iconUrlWebp) {
        this.iconUrlWebp = iconUrlWebp;
    }

    public boolean isShowDisclaimer() {
        return showDisclaimer;
    }

    public void setShowDisclaimer(boolean showDisclaimer) {
        this.showDisclaimer = showDisclaimer;
    }

    public boolean isNew() {
        return isNew;
    }

    /**
     * The setter is named setNew to pair with isNew(), while writing the field isNew.
     */
    public void setNew(boolean aNew) {
        isNew = aNew;
    }
}
