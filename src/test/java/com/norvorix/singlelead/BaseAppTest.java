package com.norvorix.singlelead;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.norvorix.singlelead.model.UserModel;
import com.norvorix.singlelead.util.ACache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** Logging out forgets the login (whichever getter reads it) but keeps the language and debug settings. */
@RunWith(RobolectricTestRunner.class)
public class BaseAppTest {

    @Test
    public void logoutClearsLoginKeepsSettings() {
        BaseApp app = BaseApp.getInstance();
        ACache cache = ACache.get(app);
        UserModel user = new UserModel();
        user.userId = "0123456789abcdef0123456789abcdef";
        cache.put("user_model", user);
        cache.put("user_id", user.userId);
        cache.put("user_login", "1");
        cache.put("access_token", "t1");
        cache.put("language", "en");
        cache.put("mac_filter", "1");
        // getString and getAsString are used for the same keys
        assertEquals(user.userId, cache.getString("user_id"));
        assertEquals(user.userId, cache.getAsString("user_id"));
        assertEquals(user.userId, ((UserModel) ACache.get(app).getAsObject("user_model")).userId);

        Activity screen = Robolectric.buildActivity(Activity.class).create().get();
        app.addActivity(screen);
        app.logout();

        assertTrue(screen.isFinishing());
        for (String key : new String[]{"user_model", "user_id", "user_login", "access_token"}) {
            assertNull(key, cache.getString(key));
            assertNull(key, cache.getAsObject(key));
        }
        assertEquals("en", cache.getString("language"));
        assertEquals("1", cache.getAsString("mac_filter"));
        Intent login = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals("com.norvorix.singlelead.app.account.LoginActivity", login.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, login.getFlags());
    }
}
