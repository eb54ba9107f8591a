/*
 * Runs each request on the IntentService worker thread, one intent at a time, in three steps that
 * must stay in order: copy the track to a file, insert that file into the MediaStore, then set the
 * new row's uri as the default sound. An IOException or SecurityException from any step stops the
 * chain and is reported as BROADCAST_ERROR with the exception message. Otherwise
 * BROADCAST_RINGTONE_SET carries the type and uri. The sound type chosen by the caller picks the
 * folder, the MediaStore flags and which default is replaced.
 */
package com.dranelix.LaguRepublikOffline;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Copies a track into the public Ringtones, Notifications or Alarms folder, adds it to the
 * MediaStore and makes it the default sound of that type. Reports RINGTONE_SET or ERROR
 * through a local broadcast.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Prefixes every extra and action name, so they cannot clash with other apps' names.
     */
    private static final String PREFIX = "com.dranelix.LaguRepublikOffline.SetRingtoneService.";

    public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    /** RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM; also sent with RINGTONE_SET. */
    public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    /** The MediaStore uri of the new default sound, as a String, sent with RINGTONE_SET. */
    public static final String EXTRA_RINGTONE_URI = PREFIX + "RINGTONE_URI";
    /** What went wrong, sent with ERROR. */
    public static final String EXTRA_MESSAGE = PREFIX + "MESSAGE";

    public static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // With no type extra the track becomes the ringtone. The item extra is required, because
        // its url and title are read without a check.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        try {
            File file = copyTrack(item, folder, type);
            Uri uri = addToMediaStore(file, item.title, type);
            // Runs only after the insert returned a uri, so the default never points at a row that
            // failed to be created.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);

            Intent li = new Intent(BROADCAST_RINGTONE_SET);
            // Every category on an intent must appear in a receiver's filter, so listeners have to
            // list CATEGORY_DEFAULT.
            li.addCategory(Intent.CATEGORY_DEFAULT);
            li.putExtra(EXTRA_RINGTONE_TYPE, type);
            li.putExtra(EXTRA_RINGTONE_URI, uri.toString());
            LocalBroadcastManager.getInstance(this).sendBroadcast(li);
        } catch (IOException | SecurityException e) {
            Intent li = new Intent(BROADCAST_ERROR);
            li.addCategory(Intent.CATEGORY_DEFAULT);
            // The message may be null, for example for an exception thrown without one.
            li.putExtra(EXTRA_MESSAGE, e.getMessage());
            LocalBroadcastManager.getInstance(this).sendBroadcast(li);
        }
    }

    /**
     * Copies the track from the assets or the web into the public folder of the sound type.
     */
    private File copyTrack(AudioItem item, String folder, int type) throws IOException {
        // The result of mkdirs is not checked; if the folder cannot be made, opening the output
        // stream fails with an IOException.
        File dir = Environment.getExternalStoragePublicDirectory(getDirectory(type));
        dir.mkdirs();
        File file = new File(dir, Uri.parse(item.url).getLastPathSegment());

        InputStream in;
        if (item.isAsset()) {
            in = getAssets().open(folder != null && !folder.isEmpty() ? folder + "/" + item.url : item.url);
        } else {
            // getInputStream throws an IOException for an error status, which ends in
            // BROADCAST_ERROR.
            HttpURLConnection connection = (HttpURLConnection) new URL(item.url).openConnection();
            in = connection.getInputStream();
        }

        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int count;
            // Copies 8192 bytes at a time until read returns -1 at the end of the stream.
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } catch (IOException e) {
            // Removes the partly written file, so no truncated sound is left behind, then rethrows
            // so onHandleIntent reports the error.
            file.delete();
            throw e;
        } finally {
            // Both streams are closed on success and on failure; out is still null when the file
            // could not be opened.
            in.close();
            if (out != null) {
                out.close();
            }
        }
        return file;
    }

    /**
     * Adds the file to the MediaStore as a sound of the type, replacing an earlier row for it.
     *
     * @return the new row's uri
     */
    private Uri addToMediaStore(File file, String title, int type) throws IOException {
        String path = file.getAbsolutePath();
        String name = file.getName();
        // Takes the text after the last dot, in lower case: song.MP3 gives mp3. A name with no dot
        // yields the whole name, since lastIndexOf returns -1.
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        // For each of the three RingtoneManager types exactly one of these flags is true, and
        // IS_MUSIC false keeps the file out of music listings.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);

        // The content uri is picked from the path, so a file on external storage goes into the
        // external audio table.
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        ContentResolver resolver = getContentResolver();
        // Deleting any row with the same DATA path first means setting the same track again leaves
        // one row, and the uri made default is always the fresh one.
        resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        Uri uri = resolver.insert(contentUri, values);
        // A failed insert becomes an IOException, so it is reported like a failed copy.
        if (uri == null) {
            throw new IOException("Unable to add " + path + " to the media store");
        }
        return uri;
    }

    /**
     * Any type other than notification or alarm, including an unknown one, uses the Ringtones
     * folder.
     */
    private static String getDirectory(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }
}
