/*
 * Checks that MacBindUtil stores bound MACs by ACache "user_id". One context serves two user ids
 * in turn, and each id sees only what was written while it was set.
 */
package com.norvorix.singlelead.app.ble;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.norvorix.singlelead.util.ACache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

/** The bound devices of the logged-in user (ACache "user_id"), most recently bound first. */
@RunWith(RobolectricTestRunner.class)
public class MacBindUtilTest {

    @Test
    public void bindTwoReadUnbindOne() {
        Context context = RuntimeEnvironment.getApplication();
        ACache.get(context).put("user_id", "0123456789abcdef0123456789abcdef");
        MacBindUtil.writeBindInfo(context, "AA:BB:CC:DD:EE:01");
        MacBindUtil.writeBindInfo(context, "AA:BB:CC:DD:EE:02");
        assertEquals(Arrays.asList("AA:BB:CC:DD:EE:02", "AA:BB:CC:DD:EE:01"), MacBindUtil.getBindInfo(context));

        // another user sees none of them
        ACache.get(context).put("user_id", "fedcba9876543210fedcba9876543210");
        // The second id has written nothing, so its list is empty rather than null.
        assertEquals(Collections.emptyList(), MacBindUtil.getBindInfo(context));

        ACache.get(context).put("user_id", "0123456789abcdef0123456789abcdef");
        // Back under the first id, both MACs are there again, and unbinding one leaves exactly the
        // other.
        MacBindUtil.unBindDevice(context, "AA:BB:CC:DD:EE:02");
        assertEquals(Collections.singletonList("AA:BB:CC:DD:EE:01"), MacBindUtil.getBindInfo(context));
    }
}
