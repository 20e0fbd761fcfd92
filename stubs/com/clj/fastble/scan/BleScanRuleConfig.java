/*
 * Stands in only for service UUIDs, device names and the timeout; FastBLE's Builder also offers
 * setDeviceMac and setAutoConnect, which this stub lacks.
 */
package com.clj.fastble.scan;

import java.util.UUID;

/**
 * Stand-in for FastBLE's BleScanRuleConfig: which advertisements a scan reports (service UUIDs,
 * names, exact or fuzzy) and how long it runs.
 */
public class BleScanRuleConfig {

    private UUID[] serviceUuids;
    private String[] deviceNames;
    private boolean fuzzy;
    private long scanTimeOut = 10000;

    /** True when an advertisement with this name and these services passes the rule. */
    public boolean matches(String name, UUID[] services) {
        if (serviceUuids != null && serviceUuids.length > 0) {
            boolean found = false;
            for (UUID want : serviceUuids) {
                for (UUID has : services) {
                    if (want.equals(has)) {
                        found = true;
                    }
                }
            }
            if (!found) {
                return false;
            }
        }
        if (deviceNames != null && deviceNames.length > 0) {
            if (name == null) {
                return false;
            }
            for (String want : deviceNames) {
                if (fuzzy ? name.contains(want) : name.equals(want)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    public long getScanTimeOut() {
        return scanTimeOut;
    }

    public static class Builder {
        private final BleScanRuleConfig config = new BleScanRuleConfig();

        public Builder setServiceUuids(UUID[] uuids) {
            config.serviceUuids = uuids;
            return this;
        }

        public Builder setDeviceName(boolean fuzzy, String... names) {
            config.fuzzy = fuzzy;
            config.deviceNames = names;
            return this;
        }

        public Builder setScanTimeOut(long timeOut) {
            config.scanTimeOut = timeOut;
            return this;
        }

        public BleScanRuleConfig build() {
            return config;
        }
    }
}
