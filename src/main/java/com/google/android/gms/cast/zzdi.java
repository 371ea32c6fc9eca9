/*
 * Rebuilds a SessionState from a safe-parcel encoded Parcel. Field 2 holds a nested
 * MediaLoadRequestData, read through that class's own CREATOR, and field 3 holds custom data as a
 * JSON string. Other field ids are skipped.
 */
package com.google.android.gms.cast;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.cast.internal.CastUtils;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class zzdi implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        MediaLoadRequestData loadRequestData = null;
        String customDataJson = null;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            int fieldId = SafeParcelReader.getFieldId(header);
            if (fieldId != 2) {
                if (fieldId != 3) {
                    SafeParcelReader.skipUnknownField(parcel, header);
                } else {
                    customDataJson = SafeParcelReader.createString(parcel, header);
                }
            } else {
                loadRequestData = SafeParcelReader.createParcelable(parcel, header, MediaLoadRequestData.CREATOR);
            }
        }
        // Any field missing from the parcel stays null. The JSON string is converted only after
        // the loop, so fields 2 and 3 may arrive in either order.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new SessionState(loadRequestData, CastUtils.jsonStringToJsonObject(customDataJson));
    }

    @Override
    public final Object[] newArray(int i) {
        // Used by the Parcelable framework to size arrays when reading lists of SessionState.
        return new SessionState[i];
    }
}
