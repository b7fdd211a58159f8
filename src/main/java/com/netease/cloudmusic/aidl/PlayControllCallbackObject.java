/*
 * Wraps one Serializable value so it can travel as a Parcelable: writeToParcel serializes data,
 * and CREATOR rebuilds the object through the protected constructor from the same parcel.
 */
package com.netease.cloudmusic.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * Carries the message object of a play command or a play callback across the process boundary.
 */
public class PlayControllCallbackObject implements Parcelable {

    public Serializable data;

    public PlayControllCallbackObject(Serializable data) {
        this.data = data;
    }

    protected PlayControllCallbackObject(Parcel in) {
        // Reads back exactly what writeToParcel wrote, in the same single step.
        data = in.readSerializable();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(data);
    }

    @Override
    public int describeContents() {
        // 0: the content holds no file descriptors.
        return 0;
    }

    public static final Creator<PlayControllCallbackObject> CREATOR = new Creator<PlayControllCallbackObject>() {
        @Override
        public PlayControllCallbackObject createFromParcel(Parcel in) {
            return new PlayControllCallbackObject(in);
        }

        @Override
        public PlayControllCallbackObject[] newArray(int size) {
            return new PlayControllCallbackObject[size];
        }
    };
}
