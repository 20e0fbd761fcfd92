/*
 * Builds a titled options picker whose selections go to the given listener. The returned picker
 * has no options yet, so the caller must supply them before showing it.
 */
package com.norvorix.singlelead.util;

import android.content.Context;

import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.view.OptionsPickerView;

public class PickerUtil {

    /**
     * 带标题的单列选择器
     */
    public static OptionsPickerView<String> getOptionsPicker(Context context, String title, OnOptionsSelectListener listener) {
        return new OptionsPickerBuilder(context, listener).setTitleText(title).build();
    }
}
