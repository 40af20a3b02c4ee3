/*
 * One row in a source-of-fund list: a name, a flag marking the row as a heading, and optional
 * references to a favourite or a new source of fund.
 */
package com.meltelix.wibmo.core.pojo;

import java.io.Serializable;

public class SourceOfFund implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean heading;
    private String name;


    private FavSourceOfFund favFund;
    private NewSourceOfFund newFund;

    /**
     * Leaves heading false and both fund references null; the two-argument form sets the heading
     * flag.
     */
    public SourceOfFund(String name) {
        this.name = name;
    }

    public SourceOfFund(String name, boolean isHeading) {
        this.name = name;
        this.heading = isHeading;
    }

    public boolean isHeading() {
        return heading;
    }

    public void setHeading(boolean heading) {
        this.heading = heading;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public FavSourceOfFund getFavFund() {
        return favFund;
    }

    public void setFavFund(FavSourceOfFund favFund) {
        this.favFund = favFund;
    }

    public NewSourceOfFund getNewFund() {
        return newFund;
    }

    public void setNewFund(NewSourceOfFund newFund) {
        this.newFund = newFund;
    }
}
