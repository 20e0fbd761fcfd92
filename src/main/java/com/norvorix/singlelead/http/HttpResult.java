package com.norvorix.singlelead.http;

/**
 * The server's reply: resultCode ("200" = success), resultMsg, resultData (any JSON; numbers keep the text
 * the server sent).
 */
public class HttpResult {
    public String resultCode;
    public String resultMsg;
    public Object resultData;
}
