/*
 * Keeps an EditText in DD/MM/YYYY form as digits are typed, inserting slashes and filling empty
 * places from the DDMMYYYY placeholder. onTextChanged rebuilds the whole text and remembers it in
 * previousText, so the change made by its own setText is recognised and skipped. Once eight digits
 * are present, the date is clamped to a valid range and stored as a Date in the EditText's tag;
 * otherwise the tag is null.
 */
package com.meltelix.wibmo.core.android.util;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.bugsnag.android.Bugsnag;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public final class DateTextWatcher implements TextWatcher {

    private EditText editText;

    private int minYear = 1900;
    private int maxYear = 2100;

    private String pattern = "DDMMYYYY";
    private String previousText = "";

    private Calendar calendar = null;
    private SimpleDateFormat formatter;

    public DateTextWatcher(EditText editText){
        this.editText = editText;
        formatter = new SimpleDateFormat("ddMMyyyy");
        calendar = Calendar.getInstance();
        // maxYear is ten years before the current year and minYear is a hundred years before that,
        // so for a current year Y entries are clamped to Y-110..Y-10. The calendar is then reset
        // to now.
        calendar.add(Calendar.YEAR, -10);
        maxYear = calendar.get(Calendar.YEAR);
        calendar.add(Calendar.YEAR, -100);
        minYear = calendar.get(Calendar.YEAR);
        calendar = Calendar.getInstance();
        Logger.i("minYear: " + minYear);
        Logger.i("maxYear: " + maxYear);
    }

    public String format(Date date){
        return formatter.format(date);
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    public void onTextChanged(CharSequence s, int start, int before, int count) {

        Logger.i("Start: " + start + "; before: " + before + "; count: " + count);
        int sel;
        if (!s.toString().equals(previousText)) {
            String clean = s.toString().replaceAll("[^\\d.]", "");
            String previousClean = previousText.replaceAll("[^\\d.]", "");
            int cl = clean.length();
            sel = cl;
            // The cursor goes after the digits plus one slash for each completed pair, at most
            // two: 3 digits put it at 4 ("12/0") and 5 digits put it at 7.
            for (int i = 2; i <= cl && i < 6; i += 2) {
                sel++;
            }
            // Digits unchanged: move the cursor back over the slash
            if (clean.equals(previousClean)) sel--;
            Logger.i("clean.length(): " + clean.length());
            Logger.i("previousClean.length(): " + previousClean.length());
            // When digits were removed and the edit began before index previousClean.length()+1,
            // the whole entry is cleared instead of patched.
            if(clean.length() < previousClean.length() && start < (previousClean.length() + 1)) clean = "";

            if (clean.length() < 8) {
                // Pads the digits with the placeholder tail, so "120" becomes "120MYYYY", which is
                // shown as "12/0M/YYYY".
                clean = clean + pattern.substring(clean.length());
                this.editText.setTag(null);
            }else{
                //This part makes sure that when we finish entry, everything is in order.
                int day = 0;
                int mon = 0;
                int year = 0;
                try {
                    day = Integer.parseInt(clean.substring(0, 2));
                    mon = Integer.parseInt(clean.substring(2, 4));
                    year = Integer.parseInt(clean.substring(4, 8));
                    if(mon < 1) mon = 1;
                    if(mon > 12) mon = 12;
                    // The day is set to 1 before month and year so the calendar cannot roll into
                    // the next month (for example the 31st combined with February), and
                    // getActualMaximum then reports the chosen month's length.
                    calendar.set(Calendar.DATE, 1);
                    calendar.set(Calendar.MONTH, mon - 1);
                    if(year < minYear){
                        year = minYear;
                    }else if(year > maxYear){
                        year = maxYear;
                    }
                    calendar.set(Calendar.YEAR, year);
                    if(day < 1) day = 1;
                    if(day > calendar.getActualMaximum(Calendar.DATE)) day = calendar.getActualMaximum(Calendar.DATE);
                    // After clamping the year has four digits, so the result is eight characters;
                    // for example, day 31 with month 02 drops to 28 or 29 depending on the year.
                    // Digits past the eighth are dropped.
                    clean = String.format("%02d%02d%02d", day, mon, year);
                    try {
                        this.editText.setTag(formatter.parse(clean));
                    } catch (ParseException e) {
                        Logger.i("ParseException: " + e);
                        this.editText.setTag(null);
                    }
                }catch(NumberFormatException ne){
                    Logger.e("Error: ", ne);
                    Bugsnag.notify(ne);
                    this.editText.setTag(null);
                    this.editText.setText("");
                    clean = pattern;
                }
            }
            clean = String.format("%s/%s/%s", clean.substring(0, 2),
                    clean.substring(2, 4), clean.substring(4, 8));
            sel = sel < 0 ? 0 : sel;
            // previousText is updated before setText so that the nested onTextChanged call sees
            // identical text and returns.
            previousText = clean;
            this.editText.setText(previousText);
            this.editText.setSelection(sel >= previousText.length() ? previousText.length() : sel);
            Logger.i("current: " + previousText);
        }
    }

    public void afterTextChanged(Editable s) {}
}
