/*
 * Tests the context menu entries that copy a track into public storage and make it the ringtone,
 * notification or alarm sound. Before each test, the screen is launched on three tracks: a shipped
 * song, a file served by the local ShoutcastServer and a live stream. The MediaProvider,
 * registered as "media", keeps the rows the service inserts. A test sets permissions with grant,
 * selects a group and track, then waits for SetRingtoneService's broadcast. It checks the default
 * sound, the media row and the copied bytes. Other tests check the toast or dialog that refuses
 * the request or asks for permission.
 */
package com.dranelix.LaguRepublikOffline;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The context menu's ringtone, notification and alarm sound entries (groups 1, 2, 3). */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    /** The host's media provider, which Robolectric lacks: keeps the audio rows in memory. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Rows by id, filled by insert and checked by assertSoundSet.
         */
        final Map<Long, ContentValues> rows = new HashMap<>();

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Ids count up from 1 with the row count, so the first insert returns the given uri
            // with id 1 appended.
            long id = rows.size() + 1;
            rows.put(id, new ContentValues(values));
            return ContentUris.withAppendedId(uri, id);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            int before = rows.size();
            // Deletes rows whose DATA path equals the first selection argument; the selection text
            // itself is not read. Returns how many rows went.
            rows.values().removeIf(row -> args[0].equals(row.getAsString(MediaStore.MediaColumns.DATA)));
            return before - rows.size();
        }

        /**
         * The other operations return fixed values; none of them keeps data.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private final Device device = new Device();
    private final List<Intent> broadcasts = new ArrayList<>();
    private MediaProvider media;
    private ShoutcastServer server;
    private Audio556387 activity;

    @Before
    public void setUp() throws Exception {
        // Registered under the "media" authority, so MediaStore inserts and deletes reach this
        // provider.
        media = Robolectric.buildContentProvider(MediaProvider.class).create("media").get();
        // Storage starts mounted; the refusal test unmounts it and mounts it again.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
        filter.addAction(SetRingtoneService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(device.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);

        server = new ShoutcastServer();
        // The remote track's content is these five bytes, which the notification test expects to
        // find in the copied file.
        server.addFile("/remote.ogg", new byte[] {5, 4, 3, 2, 1}, "audio/ogg");
        // Tracks 0, 1 and 2 are the shipped song, the remote file and the live stream; select's
        // track argument indexes this list.
        TrackInfoTest.savePlaylist(device.app,
            new String[] {"song_one.ogg", server.url("/remote.ogg"), server.url("/stream")},
            new String[] {"Song One", "Remote", "Radio"}, new String[] {"audio", "audio", "live_stream"});
        activity = Launcher.start(device).get();
    }

    @After
    public void closeServer() {
        server.close();
    }

    private void grant(boolean writeSettings, boolean storage) {
        // Write-settings access is an app op, so it is set through AppOpsManager; storage is an
        // ordinary runtime permission.
        shadowOf(device.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
            Process.myUid(), device.app.getPackageName(),
            writeSettings ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
        if (storage) {
            shadowOf(device.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        } else {
            shadowOf(device.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    /** Waits for the service's answer; checks file, MediaStore row, default sound and broadcast. */
    private void assertSoundSet(int type, String folder, String flag, byte[] content) throws Exception {
        // The copy and the insert run in the service, so the test waits up to 10 s for its first
        // broadcast.
        assertTrue(device.runUntil(() -> !broadcasts.isEmpty(), 10000));
        Intent set = broadcasts.get(0);
        assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, set.getAction());

        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(device.app, type);
        // The default sound stored for this type must be the uri the broadcast reports.
        assertEquals(set.getStringExtra(SetRingtoneService.EXTRA_RINGTONE_URI), uri.toString());
        // The row id is the uri's last path segment.
        ContentValues row = media.rows.get(ContentUris.parseId(uri));
        for (String f : new String[] {MediaStore.Audio.Media.IS_RINGTONE,
                MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM}) {
            // Exactly the flag passed in is true; the other two of ringtone, notification and
            // alarm are false.
            assertEquals(f, f.equals(flag), row.getAsBoolean(f));
        }
        File file = new File(row.getAsString(MediaStore.MediaColumns.DATA));
        // The copy must sit directly in the public folder for this sound type and hold the
        // expected bytes.
        assertEquals(Environment.getExternalStoragePublicDirectory(folder), file.getParentFile());
        assertArrayEquals(content, Files.readAllBytes(file.toPath()));
    }

    private byte[] asset(String name) throws Exception {
        try (InputStream in = device.app.getAssets().open(name)) {
            return in.readAllBytes();
        }
    }

    @Test
    public void setsTheShippedSongAsRingtone() throws Exception {
        grant(true, true);
        // Group 1 is the ringtone entry and track 0 the shipped asset, so the copy must match the
        // asset's bytes.
        TrackInfoTest.select(activity, 1, 0);
        assertSoundSet(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES,
            MediaStore.Audio.Media.IS_RINGTONE, asset("song_one.ogg"));
    }

    @Test
    public void setsTheRemoteTrackAsNotificationSound() throws Exception {
        grant(true, true);
        // Group 2 is the notification entry; track 1 is fetched from the server.
        TrackInfoTest.select(activity, 2, 1);
        assertSoundSet(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS,
            MediaStore.Audio.Media.IS_NOTIFICATION, new byte[] {5, 4, 3, 2, 1});
    }

    @Test
    public void setsTheShippedSongAsAlarmSound() throws Exception {
        grant(true, true);
        TrackInfoTest.select(activity, 3, 0);
        assertSoundSet(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS,
            MediaStore.Audio.Media.IS_ALARM, asset("song_one.ogg"));
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void asksForMissingPermissionsThenSetsTheSound() throws Exception {
        // Both permissions are missing and a rationale is due, so dialogs come before any request.
        grant(false, false);
        shadowOf(device.app.getPackageManager()).setShouldShowRequestPermissionRationale(
            Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        TrackInfoTest.select(activity, 3, 0);

        // The write-settings dialog leads to the system's settings screen (request 50).
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.write_settings_permission_request), message(dialog));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        device.step();
        // The dialog's positive button starts the system write-settings screen for a result.
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        grant(true, false);
        // The grant is made first, then result 50 is delivered as the system would after the
        // settings screen closes.
        activity.onActivityResult(50, Activity.RESULT_OK, null);

        // Then the storage dialog asks for the permission.
        AlertDialog storageDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // A second, showing dialog is required, not the first one left open.
        assertTrue(storageDialog != dialog && storageDialog.isShowing());
        assertEquals(activity.getString(R.string.file_save_permission_request), message(storageDialog));
        storageDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        device.step();
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
            shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        grant(true, true);
        // The grant is delivered with the request code the activity used, which lets the pending
        // alarm request go on.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
            new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});

        assertSoundSet(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS,
            MediaStore.Audio.Media.IS_ALARM, asset("song_one.ogg"));
    }

    @Test
    public void remoteTrackThatCannotBeFetchedEndsInError() {
        grant(true, true);
        // The server is closed before selecting, so fetching the remote track fails.
        server.close();
        TrackInfoTest.select(activity, 2, 1);
        assertTrue(device.runUntil(() -> !broadcasts.isEmpty(), 10000));
        assertEquals(SetRingtoneService.BROADCAST_ERROR, broadcasts.get(0).getAction());
        // After the error, no default notification sound is stored and no media row was inserted.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(device.app, RingtoneManager.TYPE_NOTIFICATION));
        assertTrue(media.rows.isEmpty());
    }

    @Test
    public void refusesLiveStreamsMissingStorageAndRingtonesWithoutTelephony() {
        grant(true, true);
        // Group 2 on track 2, the live stream, is refused with a toast naming the notification
        // sound.
        TrackInfoTest.select(activity, 2, 2);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream,
            activity.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        TrackInfoTest.select(activity, 3, 0);
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage,
            activity.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
        // Storage is mounted again, so the next refusal can only come from the missing telephony.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // With no phone type, the ringtone entry is refused.
        shadowOf(device.app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        TrackInfoTest.select(activity, 1, 0);
        assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());

        // None of the three refused selections started a service.
        assertNull(shadowOf(device.app).peekNextStartedService());
    }
}
