/*
 * Pairs an immutable playlist with two mutable builders. PlaylistLoader fills its fields from an
 * app file or an existing playlist and writes them back, while PlaylistExpander collects tracks
 * from parallel arrays. Both expose a volatile state that PlaylistManager changes from the main
 * thread to cancel work on its worker thread. Both produce a Playlist by copying their track list.
 */
package com.norvatia.roro;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist and its tracks. PlaylistLoader reads and writes it as an app file; PlaylistExpander
 * builds one from arrays of track data.
 */
public class Playlist {

    /**
     * Immutable. PlaylistLoader.save writes every field with writeUTF, which rejects null, so a
     * track with a null field cannot be saved.
     */
    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String type;

        Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    final String id;
    final String name;
    final String title;
    final String description;
    final String subtitle;
    final String image;
    final List<Track> tracks;

    private Playlist(String id, String name, String title, String description, String subtitle,
                     String image, List<Track> tracks) {
        this.id = id;
        this.name = name;
        this.title = title;
        this.description = description;
        this.subtitle = subtitle;
        this.image = image;
        // Copying into an unmodifiable list detaches the playlist from the builder's list, so
        // later additions to a loader or expander do not change it.
        this.tracks = Collections.unmodifiableList(new ArrayList<>(tracks));
    }

    /** Built from what the loader read; the context and flags are not needed for that here. */
    Playlist(PlaylistLoader loader, Context context, byte flags) {
        this(loader.id, loader.name, loader.title, loader.description, loader.subtitle,
            loader.image, loader.tracks);
    }

    /** Reads a playlist from an app file, or writes one to it. */
    public static class PlaylistLoader {

        enum LoaderState { PENDING, RUNNING, CANCELLING, CANCELLED }

        /**
         * PlaylistManager writes it from the main thread to request cancellation, and load reads
         * it on the worker thread. Being volatile makes the change visible between the two.
         */
        volatile LoaderState state = LoaderState.PENDING;
        /** When the data was written, in milliseconds since the epoch. */
        long timestamp;
        private String id = "";
        private String name = "";
        private String title = "";
        private String description = "";
        private String subtitle = "";
        private String image = "";
        private final List<Track> tracks = new ArrayList<>();

        PlaylistLoader() {
        }

        /**
         * Copies the playlist's fields so save can write them. The Track objects are shared, and
         * Track is immutable.
         */
        PlaylistLoader(Playlist playlist) {
            id = playlist.id;
            name = playlist.name;
            title = playlist.title;
            description = playlist.description;
            subtitle = playlist.subtitle;
            image = playlist.image;
            tracks.addAll(playlist.tracks);
        }

        boolean isCancelled() {
            return state == LoaderState.CANCELLING || state == LoaderState.CANCELLED;
        }

        /**
         * Reads the app's file of that name, stopping early once the state is CANCELLING.
         * FileNotFoundException when there is no such file.
         */
        void load(Context context, String filename) throws IOException {
            // Only PENDING becomes RUNNING. A CANCELLING state set before the call is kept, so
            // load stops before the first track.
            if (state == LoaderState.PENDING) {
                state = LoaderState.RUNNING;
            }
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(
                context.openFileInput(filename)))) {
                // Must read in exactly the order save writes: timestamp, six strings, track count,
                // then four strings per track.
                timestamp = in.readLong();
                id = in.readUTF();
                name = in.readUTF();
                title = in.readUTF();
                description = in.readUTF();
                subtitle = in.readUTF();
                image = in.readUTF();
                for (int count = in.readInt(); count > 0; count--) {
                    // Cancellation is checked once per track, after the whole header has been
                    // read. Tracks read so far stay in the list.
                    if (state == LoaderState.CANCELLING) {
                        state = LoaderState.CANCELLED;
                        return;
                    }
                    tracks.add(new Track(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
                }
            }
        }

        /** Writes the playlist to the app's file of that name, with the time of writing. */
        void save(Context context, String filename) throws IOException {
            // Unlike load, save has no cancellation check and runs to the end once started.
            state = LoaderState.RUNNING;
            // The same value stays in timestamp and is written first in the file. loadPlaylist
            // later compares it with the current time to judge the data's age.
            timestamp = System.currentTimeMillis();
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
                out.writeLong(timestamp);
                out.writeUTF(id);
                out.writeUTF(name);
                out.writeUTF(title);
                out.writeUTF(description);
                out.writeUTF(subtitle);
                out.writeUTF(image);
                out.writeInt(tracks.size());
                for (Track track : tracks) {
                    out.writeUTF(track.file);
                    out.writeUTF(track.title);
                    out.writeUTF(track.description);
                    out.writeUTF(track.type);
                }
            }
        }
    }

    /** Builds a playlist from arrays of track data, one track per index. */
    public static class PlaylistExpander {

        enum ExpanderState { PENDING, RUNNING, CANCELLED }

        /**
         * Volatile for the same reason as the loader's state: cancel is called from the main
         * thread while addTracks runs on the worker thread.
         */
        volatile ExpanderState state = ExpanderState.PENDING;
        String title = "";
        String description = "";
        String subtitle = "";
        String image = "";
        private final String id;
        private final String name;
        private final List<Track> tracks = new ArrayList<>();

        PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        void cancel() {
            state = ExpanderState.CANCELLED;
        }

        boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        /** Adds a track per index that all four arrays have, until cancelled. */
        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                                   String[] trackTypes) {
            // A cancelled expander stays CANCELLED, and the loop below then adds nothing.
            if (!isCancelled()) {
                state = ExpanderState.RUNNING;
            }
            // Entries beyond the shortest array are ignored: lengths 5, 4, 6 and 5 give 4 tracks.
            final int count = Math.min(Math.min(files.length, titles.length),
                Math.min(descriptions.length, trackTypes.length));
            for (int i = 0; i < count && !isCancelled(); i++) {
                tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        Playlist build() {
            return new Playlist(id, name, title, description, subtitle, image, tracks);
        }
    }
}
