/*
 * Generic envelope that Gson fills from a strategy response: JSON "err" goes to state, "action"
 * goes to msg, and "data" goes to the payload of type T. equals and hashCode use all three fields
 * and handle null, so equal envelopes also hash equal.
 */
package com.tormeren.float_window;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class StrategyBaseResponse<T> implements Serializable {

    @SerializedName("err")
    public int state;
    @SerializedName("action")
    public String msg;
    @SerializedName("data")
    public T data;

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        StrategyBaseResponse that = (StrategyBaseResponse) o;

        if (state != that.state) {
            return false;
        }
        if (msg != null ? !msg.equals(that.msg) : that.msg != null) {
            return false;
        }
        return data != null ? data.equals(that.data) : that.data == null;
    }

    @Override
    public int hashCode() {
        int result = state;
        result = 31 * result + (msg != null ? msg.hashCode() : 0);
        result = 31 * result + (data != null ? data.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // The text is labelled BaseResponse and uses the Java field names state and msg, not the
        // JSON keys err and action.
        return "BaseResponse{" +
                "state=" + state +
                ", msg='" + msg + '\'' +
                ", data=" + data +
                '}';
    }
}
