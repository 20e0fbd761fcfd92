/*
 * Marker event with no fields, so a receiver can act only on its type.
 */
package com.norvorix.singlelead.event;

public class WarnEvent {
}
