/*
 * Holds the state, message and payload that Gson fills from a server answer; toString prints all
 * three for logging.
 */
package com.tormeren.net;

import java.io.Serializable;

/**
 * The envelope of every server answer: state 0 means success, msg tells why not, data is the
 * payload.
 */
public class BaseResponse<T> implements Serializable {

    public int state;
    public String msg;
    public T data;

    @Override
    public String toString() {
        return "BaseResponse{" +
                "state=" + state +
                ", msg='" + msg + '\'' +
                ", data=" + data +
                '}';
    }
}
