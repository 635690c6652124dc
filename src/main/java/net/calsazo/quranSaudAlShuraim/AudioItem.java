/*
 * Holds one playlist track's metadata and its type code, and says where the audio comes from: an
 * asset, a local file, or a remote download or stream. It is written to and read from a Parcel
 * field by field, in the same fixed order, so it can travel inside Intents.
 */
package net.calsazo.quranSaudAlShuraim;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a Playlist. It travels in AudioService broadcasts, so it is Parcelable. The type
 * comes from the expander's track types and decides where the audio is read from.
 */
public class AudioItem implements Parcelable {
    /**
     * Type codes kept in type; a stream counts as remote as well.
     */
    static final int TYPE_ASSET = 0;
    static final int TYPE_LOCAL_FILE = 1;
    static final int TYPE_REMOTE = 2;
    static final int TYPE_STREAM = 3;

    public String uri;
    public String title;
    public String description;
    public String pubDate;
    public String author;
    public String album;
    /** Length in seconds, 0 when unknown. */
    public int duration;
    /** The file as the playlist names it: asset name, file path or the remote file's name. */
    public String path;
    /**
     * Package-private: outside code reads it only through the is… tests.
     */
    int type;

    public AudioItem(String uri, String title, String description, int type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public boolean isAsset() { return type == TYPE_ASSET; }
    public boolean isLocalFile() { return type == TYPE_LOCAL_FILE; }
    public boolean isRemote() { return type == TYPE_REMOTE || type == TYPE_STREAM; }
    public boolean isStream() { return type == TYPE_STREAM; }

    public boolean isSameItem(AudioItem other) {
        // A track with a null uri never counts as the same item, not even as itself.
        return other != null && uri != null && uri.equals(other.uri);
    }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(pubDate);
        out.writeString(author);
        out.writeString(album);
        out.writeInt(duration);
        out.writeString(path);
        out.writeInt(type);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates the arguments from left to right, so the first three strings are read
            // in the order they were written; the 0 type is replaced by the value read last.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), 0);
            item.pubDate = in.readString();
            item.author = in.readString();
            item.album = in.readString();
            item.duration = in.readInt();
            item.path = in.readString();
            item.type = in.readInt();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) { return new AudioItem[size]; }
    };
}
