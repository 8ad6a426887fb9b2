package com.mukeshsolanki;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Stand-in for the OtpView library widget, which no registry here serves: a digit field that
 * calls its completion listener once the typed PIN reaches its full length.
 */
public class OtpView extends EditText {
    private static final int PIN_LENGTH = 4;
    private OnOtpCompletionListener otpCompletionListener;

    public interface OnOtpCompletionListener {
        void onOtpCompleted(String otp);
    }

    public OtpView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(PIN_LENGTH)});
    }

    public void setOtpCompletionListener(OnOtpCompletionListener listener) {
        otpCompletionListener = listener;
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        if (otpCompletionListener != null && text.length() == PIN_LENGTH) {
            otpCompletionListener.onOtpCompleted(text.toString());
        }
    }
}
