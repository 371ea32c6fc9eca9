/*
 * Rebuilds a CastDevice from a safe-parcel encoded Parcel. Fields 2 to 17 are read into locals:
 * strings, ints, a typed list of WebImage, a byte array and a boolean. Unknown ids are skipped.
 * The reads are then checked to end exactly at the object's end offset, and the values go to the
 * CastDevice constructor.
 */
package com.google.android.gms.cast;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.images.WebImage;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

import java.util.ArrayList;

public final class zzr implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        String deviceId = null;
        String hostAddress = null;
        String friendlyName = null;
        String modelName = null;
        String deviceVersion = null;
        String serviceInstanceName = null;
        // Left null when field 8 is absent, rather than becoming an empty list.
        ArrayList icons = null;
        String receiverMetricsId = null;
        // Read as a raw byte array from field 15. Its length is whatever the writer stored, and
        // nothing here checks it.
        byte[] ipLowestTwoBytes = null;
        String hotspotBssid = null;
        String cloudDeviceId = null;
        int servicePort = 0;
        int capabilities = 0;
        boolean isCloudOnlyDevice = false;
        // The only local defaulting to -1 rather than 0 or null, so a parcel without field 10
        // gives a status of -1, while every other missing int gives 0.
        int status = -1;
        int rcnEnabledStatus = 0;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            // Each id maps to exactly one local, so field order in the parcel is free. A repeated
            // id keeps the last value read.
            switch (SafeParcelReader.getFieldId(header)) {
                case 2:
                    deviceId = SafeParcelReader.createString(parcel, header);
                    break;
                case 3:
                    hostAddress = SafeParcelReader.createString(parcel, header);
                    break;
                case 4:
                    friendlyName = SafeParcelReader.createString(parcel, header);
                    break;
                case 5:
                    modelName = SafeParcelReader.createString(parcel, header);
                    break;
                case 6:
                    deviceVersion = SafeParcelReader.createString(parcel, header);
                    break;
                case 7:
                    servicePort = SafeParcelReader.readInt(parcel, header);
                    break;
                case 8:
                    // Each element is decoded with WebImage's own CREATOR. The typed list is
                    // produced in one pass from this field's bytes.
                    icons = SafeParcelReader.createTypedList(parcel, header, WebImage.CREATOR);
                    break;
                case 9:
                    capabilities = SafeParcelReader.readInt(parcel, header);
                    break;
                case 10:
                    status = SafeParcelReader.readInt(parcel, header);
                    break;
                case 11:
                    serviceInstanceName = SafeParcelReader.createString(parcel, header);
                    break;
                case 12:
                    receiverMetricsId = SafeParcelReader.createString(parcel, header);
                    break;
                case 13:
                    rcnEnabledStatus = SafeParcelReader.readInt(parcel, header);
                    break;
                case 14:
                    hotspotBssid = SafeParcelReader.createString(parcel, header);
                    break;
                case 15:
                    ipLowestTwoBytes = SafeParcelReader.createByteArray(parcel, header);
                    break;
                case 16:
                    cloudDeviceId = SafeParcelReader.createString(parcel, header);
                    break;
                case 17:
                    isCloudOnlyDevice = SafeParcelReader.readBoolean(parcel, header);
                    break;
                // Skipping by the encoded size keeps the parcel position aligned for the next
                // header, even for ids this reader does not know.
                default:
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }
        // Throws if the position does not equal the end offset from the object header. A malformed
        // or truncated CastDevice parcel fails here instead of yielding a partial object.
        SafeParcelReader.ensureAtEnd(parcel, end);
        // Arguments follow field ids 2 to 17 in order: servicePort (7) is the sixth argument and
        // isCloudOnlyDevice (17) is the last. Inserting a field means keeping that positional
        // match.
        return new CastDevice(deviceId, hostAddress, friendlyName, modelName, deviceVersion, servicePort, icons, capabilities, status, serviceInstanceName, receiverMetricsId, rcnEnabledStatus, hotspotBssid, ipLowestTwoBytes, cloudDeviceId, isCloudOnlyDevice);
    }

    @Override
    public final Object[] newArray(int i) {
        // Gives the Parcelable framework a CastDevice array of the requested size.
        return new CastDevice[i];
    }
}
