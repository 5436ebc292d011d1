package com.taltevo.awing.jaipongsunda;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Loads a live stream's status from its SHOUTcast v1 server's 7.html page, whose body is
 * "currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle".
 * Any other answer (Icecast has no such page) is reported as an error with the stream URL.
 */
public class MetadataTask extends TrackInfoLoadTask<String> {
    private static final Pattern BODY =
        Pattern.compile("<body[^>]*>(.*)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final int TIMEOUT_MS = 15000;
    /** A status page is a line; more than this is not one (a stream, say). */
    private static final int MAX_PAGE = 16384;

    public MetadataTask(MetadataReceiver receiver) {
        super(receiver);
    }

    @Override
    protected StreamMetadata doInBackground(String... urls) {
        String url = urls[0];
        try {
            URL stream = new URL(url);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            try {
                // A v1 server sends its pages only to browsers; any other client gets the audio.
                connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android)");
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                int status = connection.getResponseCode();
                if (status != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + status + " for " + page);
                }
                return parse(read(connection.getInputStream()));
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            return fail(e, url);
        }
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while (out.size() < MAX_PAGE && (n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    private static StreamMetadata parse(String html) throws IOException {
        Matcher body = BODY.matcher(html);
        // The song title comes last and may itself hold commas.
        String[] values = (body.find() ? body.group(1) : html).trim().split(",", 7);
        if (values.length != 7) {
            throw new IOException("Not a 7.html page: " + html);
        }
        return new StreamMetadata(values[6], number(values[1]), number(values[0]), number(values[4]),
            number(values[2]), number(values[3]), number(values[5]));
    }

    private static int number(String value) {
        return Integer.parseInt(value.trim());
    }
}
