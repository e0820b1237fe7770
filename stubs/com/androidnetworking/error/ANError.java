// Stand-in for Fast Android Networking's error: HTTP status (0 when no answer) and body.
package com.androidnetworking.error;

public class ANError extends Exception {
    private final int code;
    private final String body;

    public ANError(int code, String body, String message) { super(message); this.code = code; this.body = body; }

    public int getErrorCode() { return code; }

    public String getErrorBody() { return body; }
}
