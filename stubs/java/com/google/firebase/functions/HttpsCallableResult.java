package com.google.firebase.functions;

/**
 * Stand-in for Firebase Functions' result (Firebase is not served here): the "result" member of
 * the function's answer.
 */
public class HttpsCallableResult {

    private final Object data;

    HttpsCallableResult(Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }
}
