package com.solbevio.dj.ramadhantiba;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A list of tracks with a current index, a play order and the shuffle and repeat modes.
 * Track-type words of the *_track_types arrays: see {@link AudioItem} ("asset", "remote", "stream", "list").
 * The id is the expander's key (e.g. "Audio525091/playlist_2"), which is also the assets folder of
 * the tracks unless folder is set.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpandMode { AUTOMATIC }

    /** MANUAL: the user asked for the next track; COMPLETED: the current track finished playing. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    private static final Random RANDOM = new Random();

    public String id;
    public String name;
    public String title;
    public String description;
    public String genre;
    public String author;
    public String coverArt;
    public String imageUrl;
    public String category;
    public String folder;
    public String subfolder;
    /** Assets folder of the tracks: folder, plus "/" + subfolder when there is one. */
    public String folderPath;
    public String vastId;
    public int firstAdTrackIndex;
    public int adTrackMultiplier;
    public boolean startedWithVideo;
    public String ownerName;
    public ExpandMode expandMode = ExpandMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /** Play order when shuffled: item indices. */
    private int[] order = new int[0];
    private int currentIndex = -1;

    Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /** True when the track arrays hold a remote list, whose tracks are only known after fetching it. */
    public static boolean isExpandable(Context ctx, int typesArrayRes, int filesArrayRes) {
        Resources res = ctx.getResources();
        String[] types = res.getStringArray(typesArrayRes);
        String[] files = res.getStringArray(filesArrayRes);
        for (int i = 0; i < files.length; i++) {
            if (AudioItem.Source.of(i < types.length ? types[i] : null, files[i]) == AudioItem.Source.LIST) {
                return true;
            }
        }
        return false;
    }

    /** Playlists are complete once built or read, so there is nothing left to load. */
    public static void ensureLoaded() {
    }

    /** Same logical playlist: same id, kept across building, saving, loading and expanding. */
    public boolean isSameAs(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /** The very same object. */
    public boolean isIdentical(Object other) {
        return this == other;
    }

    /** Same playlist with the same tracks in the same display order. */
    public boolean contentEquals(Playlist other) {
        if (other == this) {
            return true;
        }
        if (!isSameAs(other) || other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            AudioItem a = items.get(i);
            AudioItem b = other.items.get(i);
            if (!a.isSameAs(b) && !(a.uri == null && b.uri == null)) {
                return false;
            }
            if (a.source != b.source || !equal(a.title, b.title) || !equal(a.description, b.description)) {
                return false;
            }
        }
        return true;
    }

    /** Same tracks played in the same order. */
    public boolean hasSameShuffle(Playlist other) {
        return other == this || (contentEquals(other) && shuffleMode == other.shuffleMode && Arrays.equals(order, other.order));
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /** An index out of range is ignored. */
    public void setCurrentIndex(int index) {
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    /** The item at a display row, or null for an invalid index. */
    public AudioItem getItemAt(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItemAt(currentIndex);
    }

    /** The uri of the item at the index (the cache key of its file), or null. */
    public String getFileNameAt(int index) {
        AudioItem item = getItemAt(index);
        return item != null ? item.uri : null;
    }

    public int indexOfItem(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfFile(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    public int getSize() {
        return items.size();
    }

    /** A new random play order that starts with the current track. Display order is unchanged. */
    public void shuffle() {
        List<Integer> rest = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                rest.add(i);
            }
        }
        Collections.shuffle(rest, RANDOM);
        int k = 0;
        if (isValidIndex(currentIndex)) {
            order[k++] = currentIndex;
        }
        for (Integer i : rest) {
            order[k++] = i;
        }
    }

    /**
     * Moves to the next track in play order (the shuffled order when shuffleMode is SHUFFLE). A
     * finished track is repeated with ONE_TRACK; after the last track the list starts over only
     * with ALL_TRACKS. Returns false when there is no next track (the index stays).
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        int position = playPosition() + 1;
        if (position >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = indexAtPlayPosition(position);
        return true;
    }

    /** Moves to the previous track in play order; wraps to the last only with ALL_TRACKS. */
    public boolean moveToPrevious() {
        if (items.isEmpty()) {
            return false;
        }
        int position = playPosition() - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = items.size() - 1;
        }
        currentIndex = indexAtPlayPosition(position);
        return true;
    }

    private int playPosition() {
        if (currentIndex < 0) {
            return -1;
        }
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            for (int k = 0; k < order.length; k++) {
                if (order[k] == currentIndex) {
                    return k;
                }
            }
        }
        return currentIndex;
    }

    private int indexAtPlayPosition(int position) {
        return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
    }

    private void setItems(List<AudioItem> newItems) {
        items.clear();
        items.addAll(newItems);
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        currentIndex = items.isEmpty() ? -1 : 0;
    }

    private static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    private static String text(JSONObject json, String key) {
        return json.isNull(key) ? null : json.optString(key, null);
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("name", name);
        json.put("title", title);
        json.put("description", description);
        json.put("genre", genre);
        json.put("author", author);
        json.put("coverArt", coverArt);
        json.put("imageUrl", imageUrl);
        json.put("category", category);
        json.put("folder", folder);
        json.put("subfolder", subfolder);
        json.put("folderPath", folderPath);
        json.put("vastId", vastId);
        json.put("firstAdTrackIndex", firstAdTrackIndex);
        json.put("adTrackMultiplier", adTrackMultiplier);
        json.put("startedWithVideo", startedWithVideo);
        json.put("ownerName", ownerName);
        json.put("expandMode", expandMode.name());
        json.put("shuffleMode", shuffleMode.name());
        json.put("repeatMode", repeatMode.name());
        json.put("playerState", playerState.name());
        json.put("currentIndex", currentIndex);
        JSONArray jsonOrder = new JSONArray();
        for (int i : order) {
            jsonOrder.put(i);
        }
        json.put("order", jsonOrder);
        JSONArray jsonItems = new JSONArray();
        for (AudioItem item : items) {
            JSONObject jsonItem = new JSONObject();
            jsonItem.put("uri", item.uri);
            jsonItem.put("title", item.title);
            jsonItem.put("description", item.description);
            jsonItem.put("album", item.album);
            jsonItem.put("artist", item.artist);
            jsonItem.put("year", item.year);
            jsonItem.put("type", item.source.typeName);
            jsonItems.put(jsonItem);
        }
        json.put("items", jsonItems);
        return json;
    }

    static Playlist fromJson(JSONObject json) throws JSONException {
        Playlist playlist = new Playlist(json.getString("id"), text(json, "name"));
        playlist.title = text(json, "title");
        playlist.description = text(json, "description");
        playlist.genre = text(json, "genre");
        playlist.author = text(json, "author");
        playlist.coverArt = text(json, "coverArt");
        playlist.imageUrl = text(json, "imageUrl");
        playlist.category = text(json, "category");
        playlist.folder = text(json, "folder");
        playlist.subfolder = text(json, "subfolder");
        playlist.folderPath = text(json, "folderPath");
        playlist.vastId = text(json, "vastId");
        playlist.firstAdTrackIndex = json.optInt("firstAdTrackIndex");
        playlist.adTrackMultiplier = json.optInt("adTrackMultiplier");
        playlist.startedWithVideo = json.optBoolean("startedWithVideo");
        playlist.ownerName = text(json, "ownerName");
        try {
            playlist.expandMode = ExpandMode.valueOf(json.getString("expandMode"));
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.playerState = AudioService.PlayerState.valueOf(json.getString("playerState"));
        } catch (IllegalArgumentException e) {
            throw new JSONException("unknown mode: " + e.getMessage());
        }
        List<AudioItem> items = new ArrayList<AudioItem>();
        JSONArray jsonItems = json.getJSONArray("items");
        for (int i = 0; i < jsonItems.length(); i++) {
            JSONObject jsonItem = jsonItems.getJSONObject(i);
            String uri = text(jsonItem, "uri");
            AudioItem item = new AudioItem(uri, text(jsonItem, "title"), text(jsonItem, "description"),
                    AudioItem.Source.of(jsonItem.optString("type"), uri));
            item.album = text(jsonItem, "album");
            item.artist = text(jsonItem, "artist");
            item.year = text(jsonItem, "year");
            items.add(item);
        }
        playlist.setItems(items);
        JSONArray jsonOrder = json.getJSONArray("order");
        if (jsonOrder.length() == items.size()) {
            for (int i = 0; i < jsonOrder.length(); i++) {
                playlist.order[i] = jsonOrder.getInt(i);
            }
        }
        playlist.setCurrentIndex(json.optInt("currentIndex", 0));
        return playlist;
    }

    /**
     * Saves a playlist to an app-private JSON file with its save time, and reads it back. A load
     * is: load(ctx, filename), then (unless cancelled or failed) timestamp and readPlaylist(ctx).
     * Cancelling is done by setting state to CANCELLED; running work checks it.
     */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.PENDING;
        /** Save time of the stored playlist, ms since the epoch. */
        public long timestamp;

        private final Playlist playlist;
        private JSONObject loaded;

        /** For loading. */
        public PlaylistLoader() {
            this(null);
        }

        /** For saving the given playlist. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /** True when the last load or save ended in an error. */
        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        /**
         * Reads the app-private file and its save time. A missing file throws
         * FileNotFoundException, unreadable content IOException. A cancel leaves it unread.
         */
        public void load(Context ctx, String filename) throws IOException {
            if (!begin()) {
                return;
            }
            try {
                FileInputStream in = ctx.openFileInput(filename);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        if (isCancelled()) {
                            return;
                        }
                        bytes.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
                loaded = json.getJSONObject("playlist");
                finish(LoaderState.DONE);
            } catch (JSONException e) {
                finish(LoaderState.FAILED);
                throw new IOException("bad playlist file " + filename, e);
            } catch (IOException e) {
                finish(LoaderState.FAILED);
                throw e;
            }
        }

        /** The playlist read by load. */
        public Playlist readPlaylist(Context ctx) throws IOException {
            if (loaded == null) {
                throw new IOException("no playlist loaded");
            }
            try {
                return fromJson(loaded);
            } catch (JSONException e) {
                throw new IOException("bad playlist", e);
            }
        }

        /** Writes the playlist as JSON with the current time to the app-private file (overwriting it). */
        public void save(Context ctx, String filename) throws IOException {
            if (!begin()) {
                throw new IOException("save cancelled");
            }
            try {
                if (playlist == null) {
                    throw new IOException("no playlist to save");
                }
                long now = System.currentTimeMillis();
                JSONObject json = new JSONObject();
                json.put("timestamp", now);
                json.put("playlist", playlist.toJson());
                byte[] bytes = json.toString().getBytes("UTF-8");
                if (isCancelled()) {
                    throw new IOException("save cancelled");
                }
                FileOutputStream out = ctx.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(bytes);
                } finally {
                    out.close();
                }
                timestamp = now;
                finish(LoaderState.DONE);
            } catch (JSONException e) {
                finish(LoaderState.FAILED);
                throw new IOException("cannot write playlist", e);
            } catch (IOException e) {
                finish(LoaderState.FAILED);
                throw e;
            }
        }

        private synchronized boolean begin() {
            if (state == LoaderState.CANCELLED) {
                return false;
            }
            state = LoaderState.RUNNING;
            return true;
        }

        private synchronized void finish(LoaderState end) {
            if (state != LoaderState.CANCELLED) {
                state = end;
            }
        }
    }

    /**
     * Builds a playlist from parallel arrays of files, titles, descriptions and track types. Entries
     * of type "list" are fetched (an .m3u over http) when built, and their entries take their place.
     */
    public static class PlaylistExpander {

        public String key;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerName;
        public String title;
        public String description;
        public String genre;
        public String author;
        public String coverArt;
        public String imageUrl;
        public String category;
        public String folder;
        public String subfolder;
        public String vastId;
        public int firstAdTrackIndex;
        public int adTrackMultiplier;
        public boolean startedWithVideo;

        private final String id;
        private final String name;
        private final List<String[]> entries = new ArrayList<String[]>();
        private volatile boolean cancelled;
        private volatile boolean running;
        private volatile boolean finished;
        private volatile HttpURLConnection connection;

        /** For expanding a playlist: the built list keeps this id. */
        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** For building from resources; the id is taken from key. */
        public PlaylistExpander(Context ctx) {
            this(null, null);
        }

        /** Adds the tracks of the four string arrays. */
        public PlaylistExpander configure(Context ctx, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = ctx.getResources();
            return addTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
        }

        /** Adds parallel arrays; missing titles, descriptions or types count as "". */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            for (int i = 0; i < files.length; i++) {
                entries.add(new String[] {
                        files[i],
                        titles != null && i < titles.length ? titles[i] : "",
                        descriptions != null && i < descriptions.length ? descriptions[i] : "",
                        trackTypes != null && i < trackTypes.length ? trackTypes[i] : ""});
            }
            return this;
        }

        /** The built playlist, or null when cancelled or a remote list could not be fetched. */
        public Playlist build() {
            if (cancelled) {
                return null;
            }
            running = true;
            try {
                String playlistId = id != null ? id : key;
                Playlist playlist = new Playlist(playlistId, name != null ? name : key);
                playlist.title = title;
                playlist.description = description;
                playlist.genre = genre;
                playlist.author = author;
                playlist.coverArt = coverArt;
                playlist.imageUrl = imageUrl;
                playlist.category = category;
                playlist.folder = folder != null ? folder : playlistId;
                playlist.subfolder = subfolder;
                playlist.folderPath = subfolder == null || subfolder.isEmpty() ? playlist.folder
                        : playlist.folder == null || playlist.folder.isEmpty() ? subfolder : playlist.folder + "/" + subfolder;
                playlist.vastId = vastId;
                playlist.firstAdTrackIndex = firstAdTrackIndex;
                playlist.adTrackMultiplier = adTrackMultiplier;
                playlist.startedWithVideo = startedWithVideo;
                playlist.ownerName = ownerName;
                playlist.expandMode = expandMode;
                playlist.shuffleMode = shuffleMode != null ? shuffleMode : ShuffleMode.SEQUENTIAL;
                playlist.repeatMode = repeatMode != null ? repeatMode : RepeatMode.OFF;
                List<AudioItem> items = new ArrayList<AudioItem>();
                for (String[] entry : entries) {
                    AudioItem.Source source = AudioItem.Source.of(entry[3], entry[0]);
                    if (source == AudioItem.Source.LIST) {
                        items.addAll(fetchList(entry[0], entry[2]));
                    } else {
                        items.add(new AudioItem(entry[0], entry[1], entry[2], source));
                    }
                    if (cancelled) {
                        return null;
                    }
                }
                playlist.setItems(items);
                if (playlist.shuffleMode == ShuffleMode.SHUFFLE) {
                    playlist.shuffle();
                }
                return cancelled ? null : playlist;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            } finally {
                running = false;
                finished = true;
            }
        }

        /** Fetches an .m3u list; "#EXTINF:-1,Title" marks a live stream, other entries are remote files. */
        private List<AudioItem> fetchList(String listUrl, String listDescription) throws IOException {
            List<AudioItem> items = new ArrayList<AudioItem>();
            URL base = new URL(listUrl);
            HttpURLConnection conn = (HttpURLConnection) base.openConnection();
            connection = conn;
            try {
                if (cancelled) {
                    return items;
                }
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + conn.getResponseCode() + " for " + listUrl);
                }
                InputStream in = conn.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                String entryTitle = null;
                boolean live = false;
                String line;
                while (!cancelled && (line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        String info = line.substring("#EXTINF:".length());
                        int comma = info.indexOf(',');
                        live = (comma >= 0 ? info.substring(0, comma) : info).trim().startsWith("-");
                        entryTitle = comma >= 0 ? info.substring(comma + 1).trim() : null;
                    } else if (!line.isEmpty() && !line.startsWith("#")) {
                        String uri = new URL(base, line).toString();
                        if (entryTitle == null || entryTitle.isEmpty()) {
                            entryTitle = uri.substring(uri.lastIndexOf('/') + 1);
                        }
                        items.add(new AudioItem(uri, entryTitle, listDescription,
                                live ? AudioItem.Source.STREAM : AudioItem.Source.REMOTE));
                        entryTitle = null;
                        live = false;
                    }
                }
                reader.close();
            } catch (IOException e) {
                if (!cancelled) {
                    throw e;
                }
            } finally {
                connection = null;
                conn.disconnect();
            }
            return items;
        }

        /** May be called from another thread while build runs; the result is then discarded. */
        public void cancel() {
            cancelled = true;
            HttpURLConnection conn = connection;
            if (conn != null) {
                conn.disconnect();
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return !running && !finished && !cancelled;
        }

        public boolean isRunning() {
            return running;
        }
    }
}
