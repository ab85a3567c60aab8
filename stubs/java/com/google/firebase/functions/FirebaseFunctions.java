package com.google.firebase.functions;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Stand-in for Firebase Functions (Firebase is not served here, and there is no Firebase project).
 * As the real useEmulator(host, port) does, it calls a function by POSTing {"data": null} to
 * http://host:port/<name> and reads the "result" member of the JSON answer. With no address set,
 * every call fails with a FirebaseFunctionsException.
 */
public class FirebaseFunctions {

    static final Executor EXECUTOR = Executors.newSingleThreadExecutor();

    private static FirebaseFunctions instance;

    private String origin;

    public static synchronized FirebaseFunctions getInstance() {
        if (instance == null) {
            instance = new FirebaseFunctions();
        }
        return instance;
    }

    public synchronized void useEmulator(String host, int port) {
        origin = "http://" + host + ":" + port;
    }

    public HttpsCallableReference getHttpsCallable(String name) {
        return new HttpsCallableReference(this, name);
    }

    HttpsCallableResult callFunction(String name) throws FirebaseFunctionsException {
        String target;
        synchronized (this) {
            target = origin;
        }
        if (target == null) {
            throw new FirebaseFunctionsException("no functions address is set", FirebaseFunctionsException.Code.UNAVAILABLE, null, null);
        }
        try {
            // The address is the origin plus the bare function name. The real client's emulator
            // address also carries the project id and region.
            HttpURLConnection connection = (HttpURLConnection) new URL(target + "/" + name).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write("{\"data\":null}".getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            InputStream in = status == 200 ? connection.getInputStream() : connection.getErrorStream();
            String body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            if (status != 200) {
                // Every non-200 answer becomes INTERNAL here, whereas the real client maps the
                // HTTP status to a matching error code.
                throw new FirebaseFunctionsException("function " + name + " answered " + status, FirebaseFunctionsException.Code.INTERNAL, body, null);
            }
            JsonObject answer = new Gson().fromJson(body, JsonObject.class);
            return new HttpsCallableResult(new Gson().fromJson(answer.get("result"), Object.class));
        } catch (IOException e) {
            throw new FirebaseFunctionsException("function " + name + " could not be reached", FirebaseFunctionsException.Code.UNAVAILABLE, null, e);
        }
    }
}
