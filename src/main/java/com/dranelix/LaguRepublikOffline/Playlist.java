/*
 * Keeps parallel lists of file, title, description and track type, plus AudioItems built from them
 * once, a current index, and the play and repeat modes. next and previous walk an order list that
 * is either 0..size-1 or a shuffled permutation, which is rebuilt lazily when its size no longer
 * matches. Builder makes a playlist from resource arrays, Loader writes it to or reads it from a
 * private JSON file, and Expander appends tracks to copied lists and builds a new, larger
 * playlist. Loader and Expander keep volatile states that other threads may set to CANCELLED while
 * they work.
 */
package com.dranelix.LaguRepublikOffline;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks with the current track and the play and repeat modes.
 */
public class Playlist {

    /**
     * matches compares these ids null-safely, so two playlists with null ids also match.
     */
    public String id;
    /**
     * Built once in the constructor; later changes to the parallel lists do not reach it.
     */
    public List<AudioItem> items;
    /**
     * Indexed alike; the constructor reads titles, descriptions and trackTypes at every index of
     * files, so a shorter list throws IndexOutOfBoundsException.
     */
    public List<String> files, titles, descriptions, trackTypes;
    /**
     * A permutation of 0..size-1, used only in SHUFFLE mode.
     */
    public List<Integer> shuffleOrder;
    public PlayMode playMode = PlayMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.State playerState = AudioService.State.Stopped;
    /** The asset folder the track paths are relative to; empty for none. */
    public String audioFolder = "";
    public Source source = Source.AUTOMATIC;
    public String ownerClassName;
    /**
     * -1 means no current track; setCurrentIndex stores any value, so readers go through
     * isValidIndex.
     */
    private int currentIndex = -1;

    public enum PlayMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** Why the player moves on: AUTOMATIC when a track ended by itself. */
    public enum AdvanceReason { MANUAL, AUTOMATIC }

    public enum Source { AUTOMATIC, USER }

    /**
     * The four lists are kept by reference, not copied.
     */
    private Playlist(String id, Source source, List<String> files, List<String> titles,
                     List<String> descriptions, List<String> trackTypes) {
        this.id = id;
        this.source = source;
        this.files = files;
        this.titles = titles;
        this.descriptions = descriptions;
        this.trackTypes = trackTypes;
        items = new ArrayList<>();
        for (int i = 0; i < files.size(); i++) {
            items.add(new AudioItem(files.get(i), titles.get(i), descriptions.get(i),
                    AudioItem.Type.parse(trackTypes.get(i))));
        }
    }

    /**
     * Rebuilds the playlist that the loader has read.
     */
    public Playlist(Loader loader, Context context) {
        // shuffleOrder is not carried over, so a SHUFFLE playlist gets a fresh order on its first
        // next or previous.
        this(loader.playlist.id, loader.playlist.source, loader.playlist.files, loader.playlist.titles,
                loader.playlist.descriptions, loader.playlist.trackTypes);
        Playlist saved = loader.playlist;
        playMode = saved.playMode;
        repeatMode = saved.repeatMode;
        audioFolder = saved.audioFolder;
        ownerClassName = saved.ownerClassName;
        // Copied as saved, without checking it against the size.
        currentIndex = saved.currentIndex;
    }

    /**
     * Whether the playlist may grow beyond the track resources (then it is loaded, expanded and
     * saved through the playlist manager).
     */
    public static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.playlist_expandable);
    }

    public boolean matches(Playlist other) {
        return other != null && TextUtils.equals(id, other.id);
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int i) {
        return i >= 0 && i < items.size();
    }

    public boolean isCurrentIndex(int i) {
        // -1 or an index past the end is never current.
        return isValidIndex(i) && i == currentIndex;
    }

    public AudioItem getItem(int i) {
        return isValidIndex(i) ? items.get(i) : null;
    }

    public String getUrl(int i) {
        return isValidIndex(i) ? items.get(i).url : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int i) {
        currentIndex = i;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Makes a new random play order for SHUFFLE mode.
     */
    public void shuffle() {
        // For 3 items, [0, 1, 2] is shuffled in place into, say, [2, 0, 1].
        shuffleOrder = sequence();
        Collections.shuffle(shuffleOrder);
    }

    /**
     * Moves to the next track in play order. False, with the index unchanged, when there is none.
     */
    public boolean next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // A track that ends by itself is replayed; true only if there is a current track, while a
        // manual next moves on as usual.
        if (repeatMode == RepeatMode.ONE_TRACK && reason == AdvanceReason.AUTOMATIC) {
            return isValidIndex(currentIndex);
        }
        List<Integer> order = order();
        // Looks up the position of the current index within the order, not the index itself.
        int position = order.indexOf(currentIndex);
        // With no current track, such as -1, the first track in the order is chosen.
        if (position == -1) {
            position = 0;
        } else if (position + 1 < order.size()) {
            position++;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            position = 0;
        } else {
            return false;
        }
        currentIndex = order.get(position);
        return true;
    }

    /**
     * Moves to the previous track in play order. False, with the index unchanged, when there is
     * none. With no current track it moves to the first one, as next does.
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        // ONE_TRACK repeat does not affect previous; only ALL_TRACKS wraps.
        List<Integer> order = order();
        int position = order.indexOf(currentIndex);
        if (position == -1) {
            position = 0;
        } else if (position > 0) {
            position--;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            // From the first position, wraps to the last track in the order.
            position = order.size() - 1;
        } else {
            return false;
        }
        currentIndex = order.get(position);
        return true;
    }

    private List<Integer> order() {
        // SEQUENTIAL builds a fresh list on every call.
        if (playMode != PlayMode.SHUFFLE) {
            return sequence();
        }
        // Also catches a playlist that has grown or shrunk since the last shuffle.
        if (shuffleOrder == null || shuffleOrder.size() != items.size()) {
            shuffle();
        }
        return shuffleOrder;
    }

    private List<Integer> sequence() {
        List<Integer> sequence = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            sequence.add(i);
        }
        return sequence;
    }

    /**
     * A copy of the list (an empty one for null) with the array added.
     */
    private static List<String> append(List<String> list, String[] array) {
        // Works on a copy, so the list passed in is left unchanged.
        List<String> result = list != null ? new ArrayList<>(list) : new ArrayList<String>();
        result.addAll(Arrays.asList(array));
        return result;
    }

    /**
     * Makes a playlist from the track resources.
     */
    public static class Builder {

        /**
         * Becomes the id of the built playlist.
         */
        public String name;
        public Choice choice;
        public Source source = Source.AUTOMATIC;
        public PlayMode playMode = PlayMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        private List<String> files = new ArrayList<>(), titles = new ArrayList<>(),
                descriptions = new ArrayList<>(), trackTypes = new ArrayList<>();

        public enum Choice { Yes, No }

        public Builder(Context context) {
        }

        /**
         * Each array is copied into a new list; the arrays need matching lengths, since the
         * constructor indexes all of them by files.
         */
        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = append(null, files);
            this.titles = append(null, titles);
            this.descriptions = append(null, descriptions);
            this.trackTypes = append(null, types);
        }

        public Playlist build() {
            Playlist playlist = new Playlist(name, source, files, titles, descriptions, trackTypes);
            playlist.playMode = playMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClassName = ownerClassName;
            // Makes the order at once; order() would otherwise create it on the first move.
            if (playMode == PlayMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /**
     * Saves a playlist as JSON to the app's private file, or loads one from it.
     */
    public static class Loader {

        /**
         * Set by load from the file's "timestamp" value; save writes the current time to the file
         * but does not set this field.
         */
        public volatile long timestamp;
        /**
         * Volatile because another thread may set CANCELLED while load or save runs; they check it
         * only after their I/O.
         */
        public volatile State state = State.IDLE;
        private Playlist playlist;

        public enum State { IDLE, WAITING, ACTIVE, DONE, CANCELLED, FAILED }

        public Loader() {
        }

        public Loader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Reads the file. A missing file throws FileNotFoundException; content that is not a saved
         * playlist leaves the state FAILED.
         */
        public void load(Context context, String filename) throws IOException {
            // If opening or reading throws, the state stays ACTIVE.
            state = State.ACTIVE;
            InputStream in = context.openFileInput(filename);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            // A cancel that arrives during the read skips parsing and leaves the loaded playlist
            // as it was.
            if (isCancelled()) {
                return;
            }
            try {
                // Decoded as UTF-8, the encoding save writes.
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                // id, source, the four arrays, playMode, repeatMode and timestamp are required; an
                // unknown enum name throws IllegalArgumentException, which is not caught here.
                Playlist p = new Playlist(json.getString("id"), Source.valueOf(json.getString("source")),
                        toList(json.getJSONArray("files")), toList(json.getJSONArray("titles")),
                        toList(json.getJSONArray("descriptions")), toList(json.getJSONArray("trackTypes")));
                p.playMode = PlayMode.valueOf(json.getString("playMode"));
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                // Optional keys fall back to their defaults; org.json's put drops a null value, so
                // a null ownerClassName saved earlier comes back as null.
                p.audioFolder = json.optString("audioFolder", "");
                p.ownerClassName = json.optString("ownerClassName", null);
                p.currentIndex = json.optInt("currentIndex", -1);
                playlist = p;
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                state = State.FAILED;
                return;
            }
            // A cancel during parsing keeps CANCELLED instead of DONE.
            if (!isCancelled()) {
                state = State.DONE;
            }
        }

        public void save(Context context, String filename) throws IOException {
            // Needs the loader made with a playlist; the no-argument constructor leaves it null.
            state = State.ACTIVE;
            String text;
            try {
                JSONObject json = new JSONObject();
                json.put("id", playlist.id);
                json.put("source", playlist.source.name());
                json.put("playMode", playlist.playMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("audioFolder", playlist.audioFolder);
                json.put("ownerClassName", playlist.ownerClassName);
                json.put("currentIndex", playlist.currentIndex);
                json.put("files", new JSONArray(playlist.files));
                json.put("titles", new JSONArray(playlist.titles));
                json.put("descriptions", new JSONArray(playlist.descriptions));
                json.put("trackTypes", new JSONArray(playlist.trackTypes));
                json.put("timestamp", System.currentTimeMillis());
                text = json.toString();
            } catch (JSONException e) {
                // Wrapping lets callers handle a single exception type.
                throw new IOException(e);
            }
            // MODE_PRIVATE replaces any earlier content of the file.
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(text.getBytes("UTF-8"));
            } finally {
                out.close();
            }
            if (!isCancelled()) {
                state = State.DONE;
            }
        }

        private static List<String> toList(JSONArray array) throws JSONException {
            List<String> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(array.getString(i));
            }
            return list;
        }
    }

    /**
     * Adds tracks to the lists of a playlist and builds the grown playlist.
     */
    public static class Expander {

        /**
         * These start null and are treated as empty by the first expand; a caller may set them to
         * a playlist's lists, because expand copies them.
         */
        public List<String> files, titles, descriptions, trackTypes;
        public volatile State state = State.IDLE;
        private final String id;
        private final Source source;

        public enum State { IDLE, WAITING, ACTIVE, DONE, CANCELLED }

        public Expander(String id, Source source) {
            this.id = id;
            this.source = source;
        }

        /**
         * Appends the arrays to copies of the lists, so a playlist whose lists were handed in is
         * left as it was.
         */
        public Expander expand(String[] moreFiles, String[] moreTitles, String[] moreDescriptions, String[] moreTrackTypes) {
            state = State.ACTIVE;
            files = append(files, moreFiles);
            titles = append(titles, moreTitles);
            descriptions = append(descriptions, moreDescriptions);
            trackTypes = append(trackTypes, moreTrackTypes);
            // A cancel during expand keeps CANCELLED, though the lists have still grown.
            if (!isCancelled()) {
                state = State.DONE;
            }
            return this;
        }

        public Playlist build() {
            // The lists must be set, by expand or by the caller, before this is called.
            return new Playlist(id, source, files, titles, descriptions, trackTypes);
        }

        public void cancel() {
            // Only sets the state; expand checks it at its end and still appends the tracks.
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }
}
