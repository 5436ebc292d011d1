package com.taltevo.awing.jaipongsunda;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads one URL at a time over HTTP to a local path, off the main thread, and tells
 * AudioCacheService how it went: DOWNLOADING when it begins, then DOWNLOADED, CANCELLED or ERROR.
 */
public class FileDownloader extends IntentService {
    static final String ACTION_CANCEL = "com.taltevo.awing.jaipongsunda.FileDownloader.action.CANCEL";
    static final String BROADCAST_DOWNLOADING = "com.taltevo.awing.jaipongsunda.FileDownloader.broadcast.DOWNLOADING";
    static final String BROADCAST_DOWNLOADED = "com.taltevo.awing.jaipongsunda.FileDownloader.broadcast.DOWNLOADED";
    static final String BROADCAST_CANCELLED = "com.taltevo.awing.jaipongsunda.FileDownloader.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.taltevo.awing.jaipongsunda.FileDownloader.broadcast.ERROR";

    /** URLs whose download is to stop; the worker looks between reads. */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Cancel is handled here, on the main thread, because the worker is busy with the download it
     * is meant to stop. The cancel intent still goes to super, where onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
            cancelled.add(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The body goes to a ".part" file next to the target and is renamed only when complete, so a
     * cancelled or failed download never looks like a cached file.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent.getAction() != null)
            return;
        final String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        final String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        final String accept = intent.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER);
        final boolean autoplay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
        final ArrayList<String> refused = intent.getStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES);
        final File target = new File(toPath);
        final File part = new File(toPath + ".part");

        // A cancel left over from an earlier download of this URL must not stop this one.
        cancelled.remove(fromUri);
        sendBroadcast(reply(BROADCAST_DOWNLOADING, fromUri, toPath, autoplay));
        boolean stopped = false;
        String error = null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            final int code = connection.getResponseCode();
            if ((code < 200) || (code >= 300))
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            final String type = connection.getContentType();
            final String mimeType = (type != null) ? type.split(";")[0].trim().toLowerCase(Locale.US) : "";
            if ((refused != null) && refused.contains(mimeType))
                throw new IOException("refused content type " + mimeType);

            final InputStream in = connection.getInputStream();
            final OutputStream out = new FileOutputStream(part);
            try {
                final byte[] buffer = new byte[8192];
                int count;
                while (!(stopped = cancelled.remove(fromUri)) && ((count = in.read(buffer)) != -1))
                    out.write(buffer, 0, count);
            } finally {
                out.close();
                in.close();
            }
            if (!stopped && ((target.exists() && !target.delete()) || !part.renameTo(target)))
                throw new IOException("cannot move the download to " + toPath);
        } catch (IOException | RuntimeException e) {
            error = e.toString();
        } finally {
            if (connection != null)
                connection.disconnect();
        }
        if (stopped || (error != null))
            part.delete();
        final Intent broadcast = reply(stopped ? BROADCAST_CANCELLED : (error != null) ? BROADCAST_ERROR : BROADCAST_DOWNLOADED,
                fromUri, toPath, autoplay);
        if (error != null)
            broadcast.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, error);
        sendBroadcast(broadcast);
    }

    private Intent reply(final String action, final String fromUri, final String toPath, final boolean autoplay) {
        final Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.setPackage(getPackageName());
        broadcast.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
        broadcast.putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoplay);
        return broadcast;
    }
}
