/*
 * Holds a request code and an optional string payload, which DIDSessionBase fills with JSON text
 * or null, and can be carried in a Parcel between components. Both fields stay mutable through
 * setters.
 */
package com.evtetec.id.android;

import android.os.Parcel;
import android.os.Parcelable;

import com.evtetec.id.android.constants.DIDRequestCode;
import com.evtetec.id.android.processor.DIDInternalElement;

@DIDInternalElement
public class DIDRequest implements Parcelable, DIDRequestCode {
    private int requestCode;
    private String requestData;

    /**
     * Android looks up this static CREATOR field to rebuild instances from a Parcel.
     */
    public static final Parcelable.Creator<DIDRequest> CREATOR = new Parcelable.Creator<DIDRequest>() {
        @Override
        public DIDRequest createFromParcel(Parcel in) {
            return new DIDRequest(in);
        }

        @Override
        public DIDRequest[] newArray(int size) {
            return new DIDRequest[size];
        }
    };

    /**
     * Reads the fields in the same order writeToParcel writes them, int first and then string;
     * changing one side without the other misaligns the data.
     */
    private DIDRequest(Parcel in) {
        requestCode = in.readInt();
        requestData = in.readString();
    }

    @Override
    @DIDInternalElement
    public int describeContents() {
        // Returns 0 because nothing special, such as a file descriptor, is flattened here.
        return 0;
    }

    @Override
    @DIDInternalElement
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(requestCode);
        dest.writeString(requestData);
    }

    @DIDInternalElement
    public DIDRequest(int requestCode, String requestData) {
        this.requestCode = requestCode;
        this.requestData = requestData;
    }

    @DIDInternalElement
    public DIDRequest(int requestCode) {
        // Leaves requestData null; Parcel.writeString accepts null, so the null survives
        // parcelling.
        this(requestCode, null);
    }

    @DIDInternalElement
    public int getRequestCode() {
        return requestCode;
    }

    @DIDInternalElement
    public String getRequestData() {
        return requestData;
    }

    @DIDInternalElement
    public void setRequestCode(int requestCode) {
        this.requestCode = requestCode;
    }

    @DIDInternalElement
    public void setRequestData(String requestData) {
        this.requestData = requestData;
    }

    @Override
    public String toString() {
        // Prints only the code, as a readable name from DIDWebUtils; the payload is left out of
        // the output.
        return "{requestCode: " + DIDWebUtils.getRequestCodeStr(requestCode) + "}";
    }
}
