/*
 * A name/value pair that identifies an object on the server, mapped from the SOAP element
 * "ServerId". It is Parcelable and compares by content, so lists of these can be matched against
 * each other.
 */
package com.pelbefen.tasks.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelbefen.parser.mapper.SoapDeserialize;
import com.pelbefen.parser.mapper.SoapEntity;
import com.pelbefen.parser.mapper.SoapField;

import unnamed.AppUtils;

@SoapEntity("ServerId")
public class ServerId implements Parcelable {
    @SoapField("Name")
    @SoapDeserialize
    public String name;
    @SoapField("Value")
    @SoapDeserialize
    public String value;

    public ServerId() {
        this("", "");
    }

    public ServerId(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public ServerId(Parcel in) {
        // Java evaluates arguments left to right, so the first string read becomes name and the
        // second becomes value, which matches the order writeToParcel writes them.
        this(in.readString(), in.readString());
    }

    public ServerId(ServerId sourceServerId){
        this(sourceServerId.name, sourceServerId.value );
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(value);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ServerId> CREATOR = new Creator<ServerId>() {
        @Override
        public ServerId createFromParcel(Parcel in) {
            return new ServerId(in);
        }

        @Override
        public ServerId[] newArray(int size) {
            return new ServerId[size];
        }
    };

    @Override
    public boolean equals(Object object) {
        if (object instanceof ServerId) {
            ServerId inObject = (ServerId) object;
            return (AppUtils.stringsEqual(name, inObject.name) && AppUtils.stringsEqual(value, inObject.value));

        }
        return false;
    }
}
