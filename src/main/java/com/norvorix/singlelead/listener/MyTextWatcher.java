/*
 * Gives the three TextWatcher callbacks empty bodies, so a subclass overrides only the stage it
 * needs: before the change, during it, or after it with the editable text.
 */
package com.norvorix.singlelead.listener;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * 输入框监听，只需重写用到的方法
 */
public abstract class MyTextWatcher implements TextWatcher {

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
