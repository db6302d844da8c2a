package com.ralvilin.doctor.net;

/**
 * The server's answer envelope: {code, msg, data}. Code 0 is success.
 */
public class BaseResponse<T> {

    public int code;
    public String msg;
    public T data;
}
