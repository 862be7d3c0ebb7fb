package com.applitools.eyes.android.common.network;

/**
 * An HTTP status code with the response body.
 */
public class ResponseObject {
    private final int code;
    private final String message;

    public ResponseObject(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    /**
     * True for any 2xx status.
     */
    public boolean isSuccessful() {
        return code >= 200 && code < 300;
    }

    @Override
    public String toString() {
        return "ResponseObject{code=" + code + ", message='" + message + "'}";
    }
}
