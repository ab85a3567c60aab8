package com.alvora.frontlinesync.util;

import android.os.Build;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.firebase.installations.FirebaseInstallations;

import java.util.HashMap;

public class DeviceUtils {



    public static String getDeviceId() {
        Task<String> task = FirebaseInstallations.getInstance().getId();
        return task.getResult();
    }
    public static HashMap<String, String> getDeviceInfo() {
        HashMap<String, String> deviceInfo = new HashMap<>();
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
