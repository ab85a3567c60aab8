package com.google.firebase.functions;

/**
 * Stand-in for Firebase Functions' error (Firebase is not served here): the failure of a call,
 * with its code.
 */
public class FirebaseFunctionsException extends Exception {

    public enum Code { UNAVAILABLE, INTERNAL }

    private final Code code;
    private final Object details;

    FirebaseFunctionsException(String message, Code code, Object details, Throwable cause) {
        super(message, cause);
        this.code = code;
        this.details = details;
    }

    public Code getCode() {
        return code;
    }

    public Object getDetails() {
        return details;
    }
}
