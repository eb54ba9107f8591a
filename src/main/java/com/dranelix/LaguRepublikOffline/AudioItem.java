package com.dranelix.LaguRepublikOffline;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Arrays;

/**
 * One track of a playlist: an asset path or a remote url with its texts.
 */
public class AudioItem implements Parcelable {

    public String url, title, description, album, artist, genre;
    public Type type;

    public enum Type {
        AUDIO, LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * Reads a value of the track types array ("audio", "live_stream"); anything else is AUDIO.
         */
        public static Type parse(String s) {
            // equalsIgnoreCase(null) is false, so null parses as AUDIO.
            return "live_stream".equalsIgnoreCase(s) ? LIVE_STREAM : AUDIO;
        }
    }

    public AudioItem(String url, String title, String description, Type type) {
        this.url = url;
        this.title = title;
        this.description = description;
        // A null type becomes AUDIO.
        this.type = type != null ? type : Type.AUDIO;
    }

    /**
     * An item without a url, which matches no track.
     */
    public static AudioItem empty() {
        return new AudioItem(null, null, null, Type.AUDIO);
    }

    public boolean isRemote() {
        return url != null
                && (url.regionMatches(true, 0, "http://", 0, 7) || url.regionMatches(true, 0, "https://", 0, 8));
    }

    /**
     * Whether the url is a path inside the assets: neither remote, absolute nor with a scheme.
     */
    public boolean isAsset() {
        // The regex matches a scheme prefix such as "content:", so "a:b.mp3" is not an asset,
        // while "music/a.mp3" is.
        return !TextUtils.isEmpty(url) && !isRemote() && !url.startsWith("/")
                && !url.matches("[A-Za-z][A-Za-z0-9+.-]*:.*");
    }

    /**
     * Whether the url can be handed to others: a remote url, which is never empty.
     */
    public boolean hasShareableUrl() {
        return isRemote();
    }

    public static String normalizeUrl(String url) {
        // Null becomes "".
        return url == null ? "" : url.trim();
    }

    /**
     * Whether both are null, or their urls are equal ignoring case.
     */
    public static boolean same(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            return a == b;
        }
        // Only the url is compared, ignoring case, whereas equals() compares every field with
        // case. Two items can be same() without being equal, and two url-less items are the same.
        return a.url == null ? b.url == null : a.url.equalsIgnoreCase(b.url);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return TextUtils.equals(url, other.url) && TextUtils.equals(title, other.title)
                && TextUtils.equals(description, other.description) && TextUtils.equals(album, other.album)
                && TextUtils.equals(artist, other.artist) && TextUtils.equals(genre, other.genre)
                && type == other.type;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[]{url, title, description, album, artist, genre, type});
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(genre);
        // The write order must match the read order in CREATOR.
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {

        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Passing null sets AUDIO for now; the parceled type then replaces it.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.genre = in.readString();
            // An unknown name throws IllegalArgumentException.
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
