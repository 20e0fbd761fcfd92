// Stand-in for Android-PickerView (com.bigkoo.pickerview), which is not served here: only what the app calls.
package com.bigkoo.pickerview.listener;

import android.view.View;

import java.util.Date;

/** Called with the picked date (at midnight). */
public interface OnTimeSelectListener {

    void onTimeSelect(Date date, View v);
}
