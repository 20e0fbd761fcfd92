package com.clj.fastble.exception;

/** Stand-in for FastBLE's BleException: why a link operation failed. */
public class BleException {

    private final String description;

    public BleException(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
