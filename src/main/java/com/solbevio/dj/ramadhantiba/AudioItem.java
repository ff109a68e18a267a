package com.solbevio.dj.ramadhantiba;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist.
 *
 * Track types, as written in the string arrays R.array.*_track_types (one word per track):
 *   "asset"  - a file bundled under the app's assets, in the playlist's folder (folderPath + "/" + file)
 *   "remote" - a remote file, the file entry is its http(s) URL; it can be downloaded and cached
 *   "stream" - a live stream, the file entry is the stream URL
 *   "list"   - a remote list (an .m3u over http); expanding the playlist fetches it and puts its
 *              entries in its place ("#EXTINF:-1,..." entries are live streams, others remote files)
 * An empty or unknown word is judged from the file: ".m3u" is a list, "http" a remote file, else an asset.
 */
public class AudioItem implements Parcelable {

    /** What a track is, from its track-type word. */
    public enum Source {
        ASSET("asset"),
        REMOTE("remote"),
        STREAM("stream"),
        LIST("list");

        public final String typeName;

        Source(String typeName) {
            this.typeName = typeName;
        }

        public boolean isStream() {
            return this == STREAM;
        }

        /** The source named by a track-type word; an empty or unknown word is judged from the file. */
        public static Source of(String trackType, String file) {
            if (trackType != null) {
                String word = trackType.trim();
                for (Source source : values()) {
                    if (source.typeName.equalsIgnoreCase(word)) {
                        return source;
                    }
                }
            }
            String uri = file == null ? "" : file.trim().toLowerCase();
            if (uri.endsWith(".m3u")) {
                return LIST;
            }
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                return REMOTE;
            }
            return ASSET;
        }
    }

    public final String uri;
    public final String title;
    public final String description;
    public String album;
    public String artist;
    public String year;
    public final Source source;

    public AudioItem(String uri, String title, String description, Source source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source != null ? source : Source.ASSET;
    }

    protected AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        album = in.readString();
        artist = in.readString();
        year = in.readString();
        source = Source.valueOf(in.readString());
    }

    /** A placeholder that is never the same as a real item. */
    public static AudioItem empty() {
        return new AudioItem(null, "", "", Source.ASSET);
    }

    /** True when the uri is a web URL, so it can be shared. */
    public boolean hasWebUri() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    /** A remote file that can be downloaded and cached. */
    public boolean isRemote() {
        return source == Source.REMOTE;
    }

    /** Same track: same uri. The empty item is never the same as any item. */
    public boolean isSameAs(AudioItem other) {
        return other != null && uri != null && uri.equals(other.uri);
    }

    /** Null-safe isSameAs: false when either side is null. */
    public static boolean isSame(AudioItem a, AudioItem b) {
        return a != null && a.isSameAs(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        dest.writeString(source.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
