/*
 * Rebuilds a VideoInfo from a safe-parcel encoded Parcel. Fields 2, 3 and 4 are read as integers
 * for width, height and HDR type. Unrecognised ids are skipped so that newer writers stay
 * readable.
 */
package com.google.android.gms.cast;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class zzdl implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        // Each value defaults to 0 when its field is missing. For example, a parcel carrying only
        // field 2 = 1920 yields width 1920, height 0 and HDR type 0.
        int width = 0;
        int height = 0;
        int hdrType = 0;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            int fieldId = SafeParcelReader.getFieldId(header);
            if (fieldId != 2) {
                if (fieldId != 3) {
                    if (fieldId != 4) {
                        SafeParcelReader.skipUnknownField(parcel, header);
                    } else {
                        hdrType = SafeParcelReader.readInt(parcel, header);
                    }
                } else {
                    height = SafeParcelReader.readInt(parcel, header);
                }
            } else {
                width = SafeParcelReader.readInt(parcel, header);
            }
        }
        // Fails unless reading ended exactly at the object's end offset.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new VideoInfo(width, height, hdrType);
    }

    @Override
    public final Object[] newArray(int i) {
        return new VideoInfo[i];
    }
}
