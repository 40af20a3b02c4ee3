/*
 * Extends the design-library text input so that its enclosing TextInputLayout shows a short hint
 * while the field is empty and unfocused, and a label hint otherwise. When validation is on, each
 * text change builds a "count / max" string. If the length falls outside the min–max range, that
 * string is shown as the layout's error and the configured error text is stored. Focus changes
 * read the stored text: gaining focus shows the count error again, and losing focus with text
 * present moves the error onto the field itself.
 */
package com.meltelix.wibmo.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.AlignmentSpan;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

import com.meltelix.wibmo.main.R;

public class TextEditor extends TextInputEditText implements
        TextWatcher, View.OnFocusChangeListener {

    private static final String TAG = "TextEditor";

    private String defaultHint = "";
    private String labelHint = "";
    /**
     * Resource id of the enclosing TextInputLayout. The layout view itself is looked up from the
     * root view on each focus change.
     */
    private int textInputLayout;

    private TextInputLayout inputLayout;

    private final SpannableStringBuilder mCountText = new SpannableStringBuilder();
    /**
     * Holds the configured error text only while the last validated length was out of range; focus
     * handling treats non-empty as invalid.
     */
    private final SpannableStringBuilder mErrorText = new SpannableStringBuilder();

    private ForegroundColorSpan mNormalTextAppearance = null;

    private AlignmentSpan mAlignmentSpan = new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE);

    /**
     * Both default to 0, so with validation on and no max set, any non-empty text fails the range
     * check.
     */
    private int mMinLen;
    private int mMaxLen;
    private boolean isValidationReq;
    private String errorText;

    public TextEditor(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Attributes are read by position in the hintTextInput styleable: hint, label, layout id,
        // min, max, error text, validation flag.
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.hintTextInput, 0, 0);

        defaultHint = a.getString(0);
        labelHint = a.getString(1);
        textInputLayout = a.getResourceId(2, 0);
        isValidationReq = a.getBoolean(6,false);
        mMinLen = a.getInteger(3,0);
        mMaxLen = a.getInteger(4,0);
        errorText = a.getString(5);
        a.recycle();

        setHint(defaultHint);
        setOnFocusChangeListener(this);
        addTextChangedListener(this);
    }

    /**
     * Reads no attributes and registers no listeners, so hint switching and validation stay off.
     */
    public TextEditor(Context context) {
        super(context);
    }

    private void updateErrorText() {
        mCountText.clear();
        mCountText.clearSpans();
        // Empty text appends nothing, so the layout's existing error state is left unchanged.
        int textlen = getText().toString().length();

        if (textlen > 0) {
            mCountText.append(String.valueOf(textlen));
            mCountText.append(" / ");
            mCountText.append(String.valueOf(mMaxLen));
            inputLayout.setError(null);
            inputLayout.setErrorEnabled(false);

            if(hasValidLength()) {
                mErrorText.clear();
                mCountText.clearSpans();
                mCountText.setSpan(mNormalTextAppearance, 0, mCountText.length(),
                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            } else {
                mErrorText.clear();
                mErrorText.append(errorText);
                // Opposite alignment places the count at the far end of the error line.
                mCountText.setSpan(mAlignmentSpan, 0, mCountText.length(),
                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                inputLayout.setError(mCountText);
                inputLayout.setErrorEnabled(true);
            }
        }
    }

    /**
     * The range is inclusive: with min 4 and max 10, lengths 4 to 10 pass, while 3 or 11 fail.
     */
    public boolean hasValidLength() {
        int textlen = getText().toString().length();

        if(textlen >= mMinLen && textlen <= mMaxLen)
            return true;
        else
            return false;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // The layout is looked up on every focus change, so inputLayout stays null until the first
        // one.
        inputLayout = (TextInputLayout) v.getRootView().findViewById(
                textInputLayout);

        CharSequence enteredText;

        if (hasFocus) {
            inputLayout.setHint(labelHint);
            if (mErrorText.length() > 0) {
                inputLayout.setErrorEnabled(true);
                inputLayout.setError(mCountText);
            } else {
                inputLayout.setError(null);
                setError(null);
                inputLayout.setErrorEnabled(false);
            }
        } else {
            enteredText = ((EditText) v).getText().toString();

            if (enteredText.toString().equalsIgnoreCase("")) {
                inputLayout.setHint(defaultHint);
                inputLayout.setError(null);
                inputLayout.setErrorEnabled(false);
                mErrorText.clear();
                mCountText.clearSpans();
                mCountText.setSpan(mNormalTextAppearance, 0, mCountText.length(),
                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            } else {
                inputLayout.setHint(labelHint);
                if (mErrorText.length() > 0) {
                    // With text present and an invalid length, the error is shown on the field
                    // itself rather than under the layout.
                    setError(errorText);
                    inputLayout.setError(null);
                    inputLayout.setErrorEnabled(false);
                } else if (inputLayout != null) {
                    inputLayout.setError(null);
                    inputLayout.setErrorEnabled(false);
                }

            }
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (isValidationReq) {
            try {
                    updateErrorText();
            } catch (Exception e) {
                // ignored; the layout may not be bound yet
            }
        }

    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }
}
