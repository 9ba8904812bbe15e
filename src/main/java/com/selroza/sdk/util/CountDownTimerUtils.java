/*
 * Drives a countdown on a verification-code button: each tick disables the TextView and shows the
 * seconds left, and onFinish restores the label and enables it again.
 */
package com.selroza.sdk.util;

import android.content.Context;
import android.os.CountDownTimer;
import android.widget.TextView;

/**
 * 获取验证码按钮倒计时
 */
public class CountDownTimerUtils extends CountDownTimer {
    private final TextView mTextView;

    public CountDownTimerUtils(Context context, TextView textView, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.mTextView = textView;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        mTextView.setClickable(false);
        mTextView.setEnabled(false);
        // Adding 999 before dividing rounds up, so 59001 ms shows 60 and 59000 ms shows 59.
        mTextView.setText((millisUntilFinished + 999) / 1000 + "秒后重试");
    }

    @Override
    public void onFinish() {
        mTextView.setText("获取验证码");
        mTextView.setClickable(true);
        mTextView.setEnabled(true);
    }
}
