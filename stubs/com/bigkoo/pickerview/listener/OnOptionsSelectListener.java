// Stand-in for Android-PickerView (com.bigkoo.pickerview), which is not served here: only what the app calls.
package com.bigkoo.pickerview.listener;

import android.view.View;

/** Called with the index of the picked option (options2/options3 are always 0: one column only). */
public interface OnOptionsSelectListener {

    void onOptionsSelect(int options1, int options2, int options3, View v);
}
