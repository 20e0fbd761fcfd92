/*
 * Pairs a fixed action number with a payload. The payload stays null when the one-argument
 * constructor is used.
 */
package com.norvorix.singlelead.event;

/**
 * EventBus 消息：action 为 EventAction 中的编号，t 为可选的附带数据
 */
public class MsgEvent<T> {

    private final int action;

    private T t;

    public MsgEvent(int action) {
        this.action = action;
    }

    public MsgEvent(int action, T t) {
        this.action = action;
        this.t = t;
    }

    public int getAction() {
        return action;
    }

    public T getT() {
        return t;
    }
}
