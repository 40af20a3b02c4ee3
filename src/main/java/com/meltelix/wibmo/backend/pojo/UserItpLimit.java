/*
 * Holds day and month limits with the same sixteen fields, types and starting values as
 * UserCardTxnLimit, but as a separate class with no common supertype, so one cannot be passed
 * where the other is expected. Each window tracks a count and an amount, and each has a maximum, a
 * default, a user and a current value. These are exposed only through getters and setters that
 * store and return values unchanged.
 */
package com.meltelix.wibmo.backend.pojo;

import java.io.Serializable;

public class UserItpLimit implements Serializable {

    /**
     * Fixed serialization version; if it changes, objects already serialized with the old value
     * fail to deserialize with InvalidClassException.
     */
    static final long serialVersionUID = 1L;

    /**
     * Starts at -1, so an instance whose setter was never called reports -1 here rather than 0.
     * The other limit fields in this class follow the same rule.
     */
    private int maxNoOfTxnInDay = -1;
    private int defaultNoOfTxnInDay = -1;
    private int userValueNoOfTxnInDay = -1;
    /**
     * Has no initializer, so it starts at 0, unlike the limit fields around it.
     */
    private int currentValueNoOfTxnInDay;
    /**
     * Amounts are long and counts are int, so an amount of 3000000000 fits here but would overflow
     * an int field.
     */
    private long maxAmtTxnInDay = -1;
    private long defaultAmtTxnInDay = -1;
    private long userValueAmtTxnInDay = -1;
    private long currentValueAmtTxnInDay;

    /**
     * The month fields repeat the day layout, with identical types and identical -1 or 0 starting
     * values.
     */
    private int maxNoOfTxnInMonth = -1;
    private int defaultNoOfTxnInMonth = -1;
    private int userValueNoOfTxnInMonth = -1;
    private int currentValueNoOfTxnInMonth;
    private long maxAmtTxnInMonth = -1;
    private long defaultAmtTxnInMonth = -1;
    private long userValueAmtTxnInMonth = -1;
    private long currentValueAmtTxnInMonth;


    public int getMaxNoOfTxnInDay() {
        return this.maxNoOfTxnInDay;
    }
    public void setMaxNoOfTxnInDay(int maxNoOfTxnInDay) {
        this.maxNoOfTxnInDay = maxNoOfTxnInDay;
    }

    public int getDefaultNoOfTxnInDay() {
        return this.defaultNoOfTxnInDay;
    }
    public void setDefaultNoOfTxnInDay(int defaultNoOfTxnInDay) {
        this.defaultNoOfTxnInDay = defaultNoOfTxnInDay;
    }

    public int getUserValueNoOfTxnInDay() {
        return this.userValueNoOfTxnInDay;
    }
    /**
     * No range check is made, so any int, including a negative other than -1, is stored as is.
     */
    public void setUserValueNoOfTxnInDay(int userValueNoOfTxnInDay) {
        this.userValueNoOfTxnInDay = userValueNoOfTxnInDay;
    }

    public int getCurrentValueNoOfTxnInDay() {
        return this.currentValueNoOfTxnInDay;
    }
    public void setCurrentValueNoOfTxnInDay(int currentValueNoOfTxnInDay) {
        this.currentValueNoOfTxnInDay = currentValueNoOfTxnInDay;
    }

    public long getMaxAmtTxnInDay() {
        return this.maxAmtTxnInDay;
    }
    public void setMaxAmtTxnInDay(long maxAmtTxnInDay) {
        this.maxAmtTxnInDay = maxAmtTxnInDay;
    }

    public long getDefaultAmtTxnInDay() {
        return this.defaultAmtTxnInDay;
    }
    public void setDefaultAmtTxnInDay(long defaultAmtTxnInDay) {
        this.defaultAmtTxnInDay = defaultAmtTxnInDay;
    }

    public long getUserValueAmtTxnInDay() {
        return this.userValueAmtTxnInDay;
    }
    public void setUserValueAmtTxnInDay(long userValueAmtTxnInDay) {
        this.userValueAmtTxnInDay = userValueAmtTxnInDay;
    }

    public long getCurrentValueAmtTxnInDay() {
        return this.currentValueAmtTxnInDay;
    }
    public void setCurrentValueAmtTxnInDay(long currentValueAmtTxnInDay) {
        this.currentValueAmtTxnInDay = currentValueAmtTxnInDay;
    }

    public int getMaxNoOfTxnInMonth() {
        return this.maxNoOfTxnInMonth;
    }
    public void setMaxNoOfTxnInMonth(int maxNoOfTxnInMonth) {
        this.maxNoOfTxnInMonth = maxNoOfTxnInMonth;
    }

    public int getDefaultNoOfTxnInMonth() {
        return this.defaultNoOfTxnInMonth;
    }
    public void setDefaultNoOfTxnInMonth(int defaultNoOfTxnInMonth) {
        this.defaultNoOfTxnInMonth = defaultNoOfTxnInMonth;
    }

    public int getUserValueNoOfTxnInMonth() {
        return this.userValueNoOfTxnInMonth;
    }
    public void setUserValueNoOfTxnInMonth(int userValueNoOfTxnInMonth) {
        this.userValueNoOfTxnInMonth = userValueNoOfTxnInMonth;
    }

    public int getCurrentValueNoOfTxnInMonth() {
        return this.currentValueNoOfTxnInMonth;
    }
    public void setCurrentValueNoOfTxnInMonth(int currentValueNoOfTxnInMonth) {
        this.currentValueNoOfTxnInMonth = currentValueNoOfTxnInMonth;
    }

    public long getMaxAmtTxnInMonth() {
        return this.maxAmtTxnInMonth;
    }
    public void setMaxAmtTxnInMonth(long maxAmtTxnInMonth) {
        this.maxAmtTxnInMonth = maxAmtTxnInMonth;
    }

    public long getDefaultAmtTxnInMonth() {
        return this.defaultAmtTxnInMonth;
    }
    public void setDefaultAmtTxnInMonth(long defaultAmtTxnInMonth) {
        this.defaultAmtTxnInMonth = defaultAmtTxnInMonth;
    }

    public long getUserValueAmtTxnInMonth() {
        return this.userValueAmtTxnInMonth;
    }
    public void setUserValueAmtTxnInMonth(long userValueAmtTxnInMonth) {
        this.userValueAmtTxnInMonth = userValueAmtTxnInMonth;
    }

    public long getCurrentValueAmtTxnInMonth() {
        return this.currentValueAmtTxnInMonth;
    }
    public void setCurrentValueAmtTxnInMonth(long currentValueAmtTxnInMonth) {
        this.currentValueAmtTxnInMonth = currentValueAmtTxnInMonth;
    }
}
