/*
 * Parcelable holder for the list of connections in a login response. Android rebuilds instances
 * through the static CREATOR, which passes the parcel to the protected constructor, and uses
 * describeContents to check for special parcel contents.
 */
package com.alvora.frontlinesync.util.json;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * Holds the list of connection details returned in JSON format
 */
public class FrontlineSMSLoginResponseTemplate implements Parcelable{

    /**
     * Each element carries one connection's id, new flag, name and secret.
     */
    public List<JsonConnection> connections;

    protected FrontlineSMSLoginResponseTemplate(Parcel in) {
    }

    @Override
    public int describeContents() {
        // Zero declares that the parcel holds no file descriptors or other special objects.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }

    /**
     * Android looks up this public static CREATOR to unmarshal instances and to allocate typed
     * arrays of them.
     */
    public static final Creator<FrontlineSMSLoginResponseTemplate> CREATOR = new Creator<FrontlineSMSLoginResponseTemplate>() {
        @Override
        public FrontlineSMSLoginResponseTemplate createFromParcel(Parcel in) {
            return new FrontlineSMSLoginResponseTemplate(in);
        }

        @Override
        public FrontlineSMSLoginResponseTemplate[] newArray(int size) {
            return new FrontlineSMSLoginResponseTemplate[size];
        }
    };
}
