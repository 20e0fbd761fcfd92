package com.norvorix.singlelead;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.util.ReflectionHelpers;

/**
 * Every test starts with a new EventBus. A main-thread post that another thread queued just before
 * Robolectric cleared the main looper at the end of a test would leave the old bus's main poster
 * marked busy, and no later test would get an event on the main thread.
 */
public final class FreshEventBus implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
    }
}
