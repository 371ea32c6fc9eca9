/*
 * Immutable value for one row, built by VideoCursorMapper and passed between screens as a
 * Parcelable. The title getters split the stored name at its first separator.
 */
package fenririo.adrama.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A title of the video table. The stored name is "English title / Cantonese title"; a name
 * without " / " serves as both.
 */
public class Video implements Parcelable {
    /**
     * Three characters with the spaces; getCantoneseTitle skips exactly this length.
     */
    private static final String TITLE_SEPARATOR = " / ";

    private final long id;
    private final String key;
    private final String title;
    private final String category;
    private final String description;
    private final String cardImageUrl;
    private final long release;

    public Video(long id, String key, String title, String category, String description,
                 String cardImageUrl, long release) {
        this.id = id;
        this.key = key;
        this.title = title;
        this.category = category;
        this.description = description;
        this.cardImageUrl = cardImageUrl;
        this.release = release;
    }

    /**
     * Must read the same types in the same order as writeToParcel. A change to one needs the same
     * change to the other, or every later field shifts.
     */
    protected Video(Parcel in) {
        id = in.readLong();
        key = in.readString();
        title = in.readString();
        category = in.readString();
        description = in.readString();
        cardImageUrl = in.readString();
        release = in.readLong();
    }

    public static final Creator<Video> CREATOR = new Creator<Video>() {
        @Override
        public Video createFromParcel(Parcel in) {
            return new Video(in);
        }

        @Override
        public Video[] newArray(int size) {
            return new Video[size];
        }
    };

    public long getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public String getTitle() {
        return title;
    }

    public String getCategory() {
        return category;
    }

    public String getDescription() {
        return description;
    }

    public String getCardImageUrl() {
        return cardImageUrl;
    }

    /**
     * Release date in epoch milliseconds.
     */
    public long getRelease() {
        return release;
    }

    /**
     * "Rain / Yu" gives "Rain"; "Rain", which has no separator, gives "Rain".
     */
    public String getEnglishTitle() {
        int index = title.indexOf(TITLE_SEPARATOR);
        return index < 0 ? title : title.substring(0, index);
    }

    public String getCantoneseTitle() {
        int index = title.indexOf(TITLE_SEPARATOR);
        // "Rain / Yu" gives "Yu". Only the first separator splits, so "A / B / C" gives "B / C".
        return index < 0 ? title : title.substring(index + TITLE_SEPARATOR.length());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the one the Parcel constructor reads back.
        dest.writeLong(id);
        dest.writeString(key);
        dest.writeString(title);
        dest.writeString(category);
        dest.writeString(description);
        dest.writeString(cardImageUrl);
        dest.writeLong(release);
    }
}
