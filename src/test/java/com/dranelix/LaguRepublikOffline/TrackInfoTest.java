/*
 * Tests the track info dialog opened from context menu group 6 for a shipped song, a remote track
 * and a live stream. savePlaylist writes the manager's JSON file directly, and select sends a
 * RoboMenuItem, with the group and track, to onContextItemSelected; RingtoneTest uses both
 * helpers. Tags come from ShadowMediaMetadataRetriever entries keyed by data source. Live stream
 * status comes from the server's /7.html page, which ShoutcastInfo parses. text gives a field's
 * text only when the view is visible, so null means the field is hidden.
 */
package com.dranelix.LaguRepublikOffline;

import android.app.Dialog;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.view.View;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collections;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The context menu's track info (group 6) for shipped songs, remote tracks and live streams. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    private final Device device = new Device();
    /**
     * Created only by the tests that need remote tracks; closeServer skips it when it is null.
     */
    private ShoutcastServer server;

    @After
    public void closeServer() {
        if (server != null) {
            server.close();
        }
    }

    /** Saves, as the playlist manager would, a fresh playlist of the given urls and types. */
    static void savePlaylist(Context context, String[] urls, String[] titles, String[] types) throws Exception {
        // Carries the fields the manager's file holds, with a timestamp of now so the load takes
        // it as fresh.
        JSONObject json = new JSONObject()
            .put("id", "Audio556387/playlist_0").put("source", "AUTOMATIC")
            .put("playMode", "SEQUENTIAL").put("repeatMode", "OFF")
            .put("files", new JSONArray(Arrays.asList(urls))).put("titles", new JSONArray(Arrays.asList(titles)))
            .put("descriptions", new JSONArray(Collections.nCopies(urls.length, "")))
            .put("trackTypes", new JSONArray(Arrays.asList(types)))
            .put("timestamp", System.currentTimeMillis());
        // Same file name as PlaylistTest's FILE, in the app's private files directory.
        try (FileOutputStream out = context.openFileOutput("Audio556387_playlist.json", Context.MODE_PRIVATE)) {
            out.write(json.toString().getBytes("UTF-8"));
        }
    }

    static boolean select(Audio556387 activity, int group, int track) {
        // The item id is the track index and the group chooses the action, such as 6 for track
        // info.
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(group);
        return activity.onContextItemSelected(item);
    }

    /** Opens the track's info from its context menu and waits for the info dialog. */
    private Dialog trackInfo(Audio556387 activity, int track) {
        select(activity, 6, track);
        // The dialog appears after an asynchronous fetch, so the test polls up to 10 s for a
        // showing dialog that holds title_text.
        assertTrue(device.runUntil(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && d.findViewById(R.id.title_text) != null;
        }, 10000));
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // Null for a hidden field, so absence can be asserted with assertNull.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private Audio556387 startWithServerTracks() throws Exception {
        server = new ShoutcastServer();
        // Track 0 is the remote song at /song.ogg; track 1 is the live stream at /stream.
        savePlaylist(device.app, new String[] {server.url("/song.ogg"), server.url("/stream")},
            new String[] {"Remote Song", "Radio"}, new String[] {"audio", "live_stream"});
        return Launcher.start(device).get();
    }

    @Test
    public void shippedSongShowsItsTitleAndDescription() throws Exception {
        // The shadow keys an fd source by the fd's identity, new for each openFd: key by offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        long offset;
        try (AssetFileDescriptor afd = device.app.getAssets().openFd("song_one.ogg")) {
            // The offset is read while the descriptor is open; the key built from it stays valid
            // after the descriptor closes.
            offset = afd.getStartOffset();
        }
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@" + offset),
            METADATA_KEY_TITLE, "Calm Tone");
        Audio556387 activity = Launcher.start(device).get();

        Dialog dialog = trackInfo(activity, 0);

        assertEquals("Calm Tone", text(dialog, R.id.title_text));
        // The title comes from the file's metadata, the description from the app; artist and
        // server status stay hidden.
        assertEquals("A calm tone in A", text(dialog, R.id.description_text));
        assertNull(text(dialog, R.id.artist_text));
        assertNull(text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void remoteTrackShowsItsTags() throws Exception {
        Audio556387 activity = startWithServerTracks();
        String url = server.url("/song.ogg");
        // Tags are keyed by the remote url, the data source the retriever is given for a remote
        // track.
        ShadowMediaMetadataRetriever.addMetadata(url, METADATA_KEY_TITLE, "Tagged Title");
        ShadowMediaMetadataRetriever.addMetadata(url, METADATA_KEY_ARTIST, "The Artist");
        ShadowMediaMetadataRetriever.addMetadata(url, METADATA_KEY_ALBUM, "The Album");
        ShadowMediaMetadataRetriever.addMetadata(url, METADATA_KEY_YEAR, "1999");

        Dialog dialog = trackInfo(activity, 0);

        assertEquals("Tagged Title", text(dialog, R.id.title_text));
        assertEquals("The Artist", text(dialog, R.id.artist_text));
        assertEquals("The Album", text(dialog, R.id.album_text));
        assertEquals("1999", text(dialog, R.id.year_text));
    }

    @Test
    public void liveStreamShowsTheSongAndTheServersStatus() throws Exception {
        Audio556387 activity = startWithServerTracks();
        server.songTitle = "Artist - Song, Live";
        server.currentListeners = 7;
        server.uniqueListeners = 5;
        server.peakListeners = 12;
        server.maxListeners = 50;
        server.bitrate = 96;

        Dialog dialog = trackInfo(activity, 1);

        // The playlist title and the server's song title, separated by a blank line.
        assertEquals("Radio\n\nArtist - Song, Live", text(dialog, R.id.title_text));
        assertEquals(activity.getString(R.string.metadata_status_online) + "\n"
            + activity.getString(R.string.metadata_current_listeners, 7, 5) + "\n"
            + activity.getString(R.string.metadata_peak_listeners, 12) + "\n"
            + activity.getString(R.string.metadata_max_listeners, 50) + "\n"
            + activity.getString(R.string.metadata_bitrate, 96), text(dialog, R.id.shoutcast_text));
        // Opening the dialog fetched the status page exactly once.
        assertEquals(1, server.requestCount("/7.html"));
    }

    @Test
    public void liveStreamWithoutStatusShowsThePlainTitleAndIsNotAskedAgain() throws Exception {
        Audio556387 activity = startWithServerTracks();
        // The status page is replaced by HTML that is not a status line, so parsing fails.
        server.addFile("/7.html", "<html><body>Not a status page</body></html>".getBytes("UTF-8"), "text/html");

        Dialog dialog = trackInfo(activity, 1);
        assertEquals("Radio", text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.shoutcast_text));
        // The activity remembers the stream url whose status page could not be read.
        assertEquals(server.url("/stream"), activity.lastBad7Html);
        dialog.dismiss();

        dialog = trackInfo(activity, 1);
        assertEquals("Radio", text(dialog, R.id.title_text));
        // The second opening still counts one request, so the remembered url is not asked again.
        assertEquals(1, server.requestCount("/7.html"));
    }

    @Test
    public void parsesTheStatusPageAndRejectsOthers() {
        // Fields are read in order: current 3, status 1, peak 9, max 100, unique 2, bitrate 128;
        // the rest, commas included, is the song title.
        ShoutcastInfo info = ShoutcastInfo.parse(
            "<html><body>3,1,9,100,2,128,Band - Title, Part 2</body></html>");
        assertEquals(3, info.currentListeners);
        assertEquals(1, info.streamStatus);
        assertEquals(9, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(2, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Band - Title, Part 2", info.getSongTitle());

        // Fewer than seven fields, a non-number field, or text with no HTML body each give null.
        assertNull(ShoutcastInfo.parse("<html><body>3,1,9,100</body></html>"));
        assertNull(ShoutcastInfo.parse("<html><body>3,x,9,100,2,128,Title</body></html>"));
        assertNull(ShoutcastInfo.parse("Server busy"));
    }
}
