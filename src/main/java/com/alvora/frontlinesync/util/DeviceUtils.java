/*
 * Gathers identifying details about the device. getDeviceInfo returns build properties from
 * android.os.Build together with the Firebase installation id, in a string map that is also
 * written to the Android log.
 */
package com.alvora.frontlinesync.util;

import android.os.Build;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.installations.FirebaseInstallations;

import java.util.HashMap;
import java.util.concurrent.ExecutionException;

public class DeviceUtils {



    public static String getDeviceId() {
        Task<String> task = FirebaseInstallations.getInstance().getId();
        try {
            // The id may still be on its way; uploads call this off the main thread, where it can
            // be waited for.
            return task.isComplete() ? task.getResult() : Tasks.await(task);
        } catch (ExecutionException | InterruptedException e) {
            // Both failure and interruption are rethrown unchecked, so callers get no device id
            // rather than a partial one.
            throw new RuntimeException(e);
        }
    }
    public static HashMap<String, String> getDeviceInfo() {
        HashMap<String, String> deviceInfo = new HashMap<>();
        // The "deviceId" key holds the Build.ID build label. The installation id is stored under
        // "deviceIdentifier" instead.
        deviceInfo.put("deviceId", Build.ID);
        deviceInfo.put("deviceBrand", Build.BRAND);
        deviceInfo.put("deviceManufacturer", Build.MANUFACTURER);
        deviceInfo.put("deviceSdk", String.valueOf(Build.VERSION.SDK_INT));
        deviceInfo.put("deviceVersion", Build.VERSION.RELEASE);
        deviceInfo.put("deviceModel", Build.MODEL);
        deviceInfo.put("deviceSerial", Build.SERIAL);
        deviceInfo.put("deviceCodeName", Build.VERSION.CODENAME);
        deviceInfo.put("deviceIdentifier", getDeviceId());
        Log.i("Device Details", deviceInfo.toString());
        return deviceInfo;
    }
}
