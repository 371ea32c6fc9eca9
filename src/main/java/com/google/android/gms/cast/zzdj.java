/*
 * Rebuilds a TextTrackStyle from a safe-parcel encoded Parcel. It reads one float, nine ints and
 * two strings by field id, 2 through 13, into locals. After checking that the reads consumed the
 * object exactly, it passes all of them to the constructor. Unlike the SessionState creator, it
 * hands the custom data over as a raw string instead of converting it to JSON.
 */
package com.google.android.gms.cast;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class zzdj implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        // Every local starts at zero or null, so a field absent from the parcel reaches the
        // constructor with that default rather than failing.
        float fontScale = 0.0f;
        String fontFamily = null;
        String customDataJson = null;
        int foregroundColor = 0;
        int backgroundColor = 0;
        int edgeType = 0;
        int edgeColor = 0;
        int windowType = 0;
        int windowColor = 0;
        int windowCornerRadius = 0;
        int fontGenericFamily = 0;
        int fontStyle = 0;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            // Field ids are matched one by one, so the order of fields in the parcel does not
            // matter. If an id repeats, the later value overwrites the earlier one.
            switch (SafeParcelReader.getFieldId(header)) {
                case 2:
                    fontScale = SafeParcelReader.readFloat(parcel, header);
                    break;
                case 3:
                    foregroundColor = SafeParcelReader.readInt(parcel, header);
                    break;
                case 4:
                    backgroundColor = SafeParcelReader.readInt(parcel, header);
                    break;
                case 5:
                    edgeType = SafeParcelReader.readInt(parcel, header);
                    break;
                case 6:
                    edgeColor = SafeParcelReader.readInt(parcel, header);
                    break;
                case 7:
                    windowType = SafeParcelReader.readInt(parcel, header);
                    break;
                case 8:
                    windowColor = SafeParcelReader.readInt(parcel, header);
                    break;
                case 9:
                    windowCornerRadius = SafeParcelReader.readInt(parcel, header);
                    break;
                case 10:
                    fontFamily = SafeParcelReader.createString(parcel, header);
                    break;
                case 11:
                    fontGenericFamily = SafeParcelReader.readInt(parcel, header);
                    break;
                case 12:
                    fontStyle = SafeParcelReader.readInt(parcel, header);
                    break;
                case 13:
                    customDataJson = SafeParcelReader.createString(parcel, header);
                    break;
                // Unknown ids are skipped by their encoded size, so a parcel written with extra
                // fields still decodes.
                default:
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }
        // Throws if the position is not exactly at the end offset taken from the object header,
        // which catches a truncated or overrunning object.
        SafeParcelReader.ensureAtEnd(parcel, end);
        // Constructor arguments follow field ids 2 to 13 in order. Adding a field means adding a
        // case and an argument in the matching position.
        return new TextTrackStyle(fontScale, foregroundColor, backgroundColor, edgeType, edgeColor, windowType, windowColor, windowCornerRadius, fontFamily, fontGenericFamily, fontStyle, customDataJson);
    }

    @Override
    public final Object[] newArray(int i) {
        return new TextTrackStyle[i];
    }
}
