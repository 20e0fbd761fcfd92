/*
 * Carries a single version string as an event.
 */
package com.norvorix.singlelead.event;

public class VersionInfoEvent {

    public String version;
}
