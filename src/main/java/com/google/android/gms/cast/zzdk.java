/*
 * Rebuilds a VastAdsRequest from a safe-parcel encoded Parcel. Field 2 is read as the ad tag URL
 * string and field 3 as the ads response string. Other ids are skipped.
 */
package com.google.android.gms.cast;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class zzdk implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        String adTagUrl = null;
        String adsResponse = null;
        // Either string may be absent, in which case it stays null.
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            int fieldId = SafeParcelReader.getFieldId(header);
            if (fieldId != 2) {
                if (fieldId != 3) {
                    SafeParcelReader.skipUnknownField(parcel, header);
                } else {
                    adsResponse = SafeParcelReader.createString(parcel, header);
                }
            } else {
                adTagUrl = SafeParcelReader.createString(parcel, header);
            }
        }
        // Fails unless reading ended exactly at the object's end offset.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new VastAdsRequest(adTagUrl, adsResponse);
    }

    @Override
    public final Object[] newArray(int i) {
        return new VastAdsRequest[i];
    }
}
