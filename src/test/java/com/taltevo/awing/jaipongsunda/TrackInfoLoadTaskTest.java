/*
 * Tests the two metadata tasks, one against a local HTTP server and one against Robolectric's
 * metadata retriever. Before each test an HttpServer on a free port records the requested path and
 * User-Agent, waits on the hold latch, then answers any path with the status and page the test
 * set. load runs a task on the stream url and lets AndroidHost run until Heard has received a
 * call. The tests cover parsing SHOUTcast's seven values, the error report for any other answer, a
 * cancel that must call nothing back, and asset title tags with the descriptor closed afterwards.
 */
package com.taltevo.awing.jaipongsunda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoLoadTaskTest {
    private final AndroidHost host = new AndroidHost();
    private HttpServer server;
    private String streamUrl;
    /**
     * These fields are volatile because the server's handler thread writes path and userAgent and
     * reads status, page and hold while the test thread sets and polls them.
     */
    private volatile int status = 200;
    private volatile String page;
    private volatile String path;
    private volatile String userAgent;
    /**
     * A count of 0 lets the handler answer at once; a test swaps in a latch of 1 to hold the
     * answer back.
     */
    private volatile CountDownLatch hold = new CountDownLatch(0);

    /** What a screen's receiver heard, on the main thread. */
    private static class Heard implements MetadataReceiver {
        /**
         * Both callbacks raise calls, so a second callback, or an error in place of a result,
         * shows in the count.
         */
        int calls;
        StreamMetadata metadata;
        Exception error;
        String url;

        @Override
        public void onTrackInfoLoaded(StreamMetadata metadata) {
            calls++;
            this.metadata = metadata;
        }

        @Override
        public void receiveMetadataError(StreamMetadata emptyMetadata, Exception exc, String lastHtml) {
            calls++;
            metadata = emptyMetadata;
            error = exc;
            // The third argument is kept as url because the error test expects it to equal the
            // stream url.
            url = lastHtml;
        }
    }

    @Before
    public void startServer() throws Exception {
        // Stands in for the stream's SHOUTcast server.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            path = exchange.getRequestURI().getPath();
            userAgent = exchange.getRequestHeaders().getFirst("User-Agent");
            try {
                // The request is recorded before this wait, so a test can see that it arrived
                // while the answer is still held.
                hold.await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The test then expects a request for "/7.html", so the task asks the same host and port
        // for that page rather than the stream's path.
        streamUrl = "http://localhost:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    @After
    public void stopServer() {
        // A delay of 0 stops the server without waiting for open exchanges to finish.
        server.stop(0);
    }

    private Heard load(TrackInfoLoadTask<String> task, Heard heard) {
        task.execute(streamUrl);
        // A false result after 10000 ms fails here instead of returning a Heard that was never
        // filled.
        assertTrue(host.runUntil(() -> heard.calls > 0, 10000));
        return heard;
    }

    @Test
    public void metadataTaskReadsTheServersSevenValues() {
        // The values are current 12, online 1, peak 40, max 100, unique 9 and bitrate 128, then
        // the title, whose own comma must survive, so only the first six commas split.
        page = "<html><body>12,1,40,100,9,128,Rina, Dewi - Jaipong</body></html>";
        Heard heard = new Heard();
        StreamMetadata m = load(new MetadataTask(heard), heard).metadata;
        assertEquals("/7.html", path);
        assertTrue(userAgent, userAgent.startsWith("Mozilla"));
        assertEquals("Rina, Dewi - Jaipong", m.getStreamTitle());
        assertEquals(12, m.currentListeners);
        assertEquals(1, m.online);
        assertEquals(40, m.peakListeners);
        assertEquals(100, m.maxListeners);
        assertEquals(9, m.uniqueListeners);
        assertEquals(128, m.bitrate);
        assertEquals(1, heard.calls);
    }

    @Test
    public void metadataTaskReportsAnyOtherAnswerWithTheStreamUrl() {
        // Three answers that must fail: a 404, a 200 page that isn't the seven values, and a 200
        // body with no html wrapping and a non-number in the third place.
        String[][] answers = {{"404", "<html><body>Not found</body></html>"},
            {"200", "<html><body>Icecast, Status</body></html>"}, {"200", "1,1,x,4,5,6,t"}};
        for (String[] answer : answers) {
            status = Integer.parseInt(answer[0]);
            page = answer[1];
            Heard heard = new Heard();
            load(new MetadataTask(heard), heard);
            assertNotNull(answer[1], heard.error);
            // The error path hands over the shared empty instance, which is compared by identity.
            assertSame(StreamMetadata.empty(), heard.metadata);
            assertEquals(streamUrl, heard.url);
        }
    }

    @Test
    public void cancelledMetadataTaskCallsNothingBack() {
        page = "<html><body>1,1,1,1,1,1,t</body></html>";
        Heard heard = new Heard();
        MetadataTask task = new MetadataTask(heard);
        // Holding the answer makes the cancel land while the request is still open.
        hold = new CountDownLatch(1);
        task.execute(streamUrl);
        assertTrue(host.runUntil(() -> path != null, 10000));
        task.cancel(true);
        hold.countDown();
        // countDown lets the server answer; the task must still reach FINISHED after cancel(true).
        assertTrue(host.runUntil(() -> task.getStatus() == AsyncTask.Status.FINISHED, 10000));
        // The answer arrived, yet a cancelled task calls neither callback.
        assertEquals(0, heard.calls);
    }

    @Test
    public void assetMetadataTaskReadsTheTitleTagAndClosesTheDescriptor() throws Exception {
        // The second asset gets no registered title, so the task must report an empty title and
        // the shared empty metadata.
        String[] titles = {"Kendang Isuk", null};
        String[] assets = {"Audio263136/kendang_isuk.wav", "Audio263136/tepak_peuting.wav"};
        for (int i = 0; i < 2; i++) {
            AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets().openFd(assets[i]);
            if (titles[i] != null) {
                // The title is registered for the data source built from the same descriptor,
                // offset and length that the task receives.
                ShadowMediaMetadataRetriever.addMetadata(
                    DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()),
                    MediaMetadataRetriever.METADATA_KEY_TITLE, titles[i]);
            }
            Heard heard = new Heard();
            new AssetMetadataTask(heard).execute(fd);
            assertTrue(host.runUntil(() -> heard.calls > 0, 10000));
            assertEquals(titles[i] == null ? "" : titles[i], heard.metadata.getStreamTitle());
            assertEquals(titles[i] == null, heard.metadata == StreamMetadata.empty());
            // Once the task is done the descriptor is closed, so asking for its fd throws
            // IllegalStateException.
            assertThrows(IllegalStateException.class, () -> fd.getParcelFileDescriptor().getFd());
        }
    }
}
