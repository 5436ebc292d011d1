package com.taltevo.awing.jaipongsunda;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the ringtone, notification or alarm sound: copies it to the public folder for
 * that kind of sound (a bundled or remote track has no file the system could play), registers the
 * copy in MediaStore as that kind of sound and makes it the default. The work (a file copy, maybe
 * a download) runs on the IntentService's own thread; the screens hear RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.taltevo.awing.jaipongsunda.SetRingtoneService.";
    private static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    /** RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. */
    private static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    private static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    private static final String ACTION_ERROR = PREFIX + "ERROR";
    private static final String EXTRA_MESSAGE = PREFIX + "MESSAGE";
    private static final int TIMEOUT_MS = 30000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            InputStream in = open(item, folder);
            Uri sound;
            try {
                sound = store(in, item, type);
            } finally {
                in.close();
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
            result = new Intent(ACTION_RINGTONE_SET);
        } catch (Exception e) {
            e.printStackTrace();
            result = new Intent(ACTION_ERROR).putExtra(EXTRA_MESSAGE, e.toString());
        }
        // The screens register for these with the DEFAULT category.
        result.addCategory(Intent.CATEGORY_DEFAULT).setPackage(getPackageName());
        sendBroadcast(result);
    }

    /** A bundled track from the playlist's folder, or the file behind the item's URL. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            String path = item.url;
            if ((folder != null) && (!"".equals(folder))) {
                path = folder + "/" + path;
            }
            return getAssets().open(path);
        }
        URLConnection connection = new URL(item.url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        return connection.getInputStream();
    }

    /** Copies the track into the public folder for its type and returns its MediaStore row. */
    private Uri store(InputStream in, AudioItem item, int type) throws IOException {
        String dir = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
            : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
            : Environment.DIRECTORY_RINGTONES;
        String name = Uri.parse(item.url).getLastPathSegment();
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
            MimeTypeMap.getFileExtensionFromUrl(name));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Scoped storage: a public folder is written through MediaStore, and the row stays
            // hidden until the copy is whole.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, dir);
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            Uri row = inserted(resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values), name);
            try {
                write(in, resolver.openOutputStream(row));
            } catch (IOException e) {
                resolver.delete(row, null, null);
                throw e;
            }
            values.clear();
            values.put(MediaStore.MediaColumns.IS_PENDING, 0);
            resolver.update(row, values, null, null);
            return row;
        }
        File folder = Environment.getExternalStoragePublicDirectory(dir);
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("Cannot make " + folder);
        }
        String path = new File(folder, name).getAbsolutePath();
        write(in, new FileOutputStream(path));
        // A track set before has its row already: update that rather than add a second.
        Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
        Cursor cursor = resolver.query(table, new String[] { MediaStore.MediaColumns._ID },
            MediaStore.MediaColumns.DATA + "=?", new String[] { path }, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    Uri row = ContentUris.withAppendedId(table, cursor.getLong(0));
                    resolver.update(row, values, null, null);
                    return row;
                }
            } finally {
                cursor.close();
            }
        }
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        return inserted(resolver.insert(table, values), path);
    }

    private static Uri inserted(Uri row, String name) throws IOException {
        if (row == null) {
            throw new IOException("MediaStore took no row for " + name);
        }
        return row;
    }

    private static void write(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            out.close();
        }
    }
}
