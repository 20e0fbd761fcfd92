/*
 * Transfer count payload, with finish items done out of all.
 */
package com.norvorix.singlelead.event;

public class FileMessageEvent {

    public int finish;

    public int all;
}
