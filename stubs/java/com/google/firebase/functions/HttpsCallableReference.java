package com.google.firebase.functions;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for Firebase Functions' callable (Firebase is not served here): call() runs the named
 * function through FirebaseFunctions on a background thread.
 */
public class HttpsCallableReference {

    private final FirebaseFunctions functions;
    private final String name;

    HttpsCallableReference(FirebaseFunctions functions, String name) {
        this.functions = functions;
        this.name = name;
    }

    public Task<HttpsCallableResult> call() {
        return Tasks.call(FirebaseFunctions.EXECUTOR, () -> functions.callFunction(name));
    }
}
