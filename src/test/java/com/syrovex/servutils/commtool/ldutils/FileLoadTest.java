/*
 * Drives FileLoad end to end against a local MockWebServer, covering downloads, resumes, failures,
 * list requests, cancelling and uploads. Recorder turns every callback into a line of text, and
 * tests block on its queue until the expected event arrives. Between steps, tests parse the
 * breakpoint file set through SetConfigFilePath as a LoadList to see which entries and positions
 * FileLoad saved. tearDown cancels any call still running before the server stops.
 */
package com.syrovex.servutils.commtool.ldutils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.gson.Gson;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileLoadTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final MockWebServer server = new MockWebServer();
    private final Recorder recorder = new Recorder();
    private final byte[] content = new byte[3000];
    private FileLoad load;
    private File breakpoints;

    /** Every callback as one line of text, in the order the okhttp threads made them. */
    static class Recorder extends LoadCBfun {
        /**
         * A blocking queue lets okhttp's threads add events while the test thread waits for them
         * in await.
         */
        final BlockingQueue<String> events = new LinkedBlockingQueue<>();

        @Override
        public void DownloadResponse(LoadList.LoadInfo info, String step, String status, String ret) {
            // A null step, status or ret prints as "null", which the tests match, as in "ST_STORES
            // null null".
            events.add("DownloadResponse " + info.getXID() + " " + step + " " + status + " " + ret);
        }

        @Override
        public void DownloadFailure(LoadList.LoadInfo info, String step, String status, String err) {
            events.add("DownloadFailure " + info.getXID() + " " + step + " " + status + " " + err);
        }

        @Override
        public void DownloadUpdate(LoadList.LoadInfo info, boolean success, long finish, long total) {
            events.add("DownloadUpdate " + info.getXID() + " " + success + " " + finish + " " + total);
        }

        @Override
        public void UploadResponse(LoadList.LoadInfo info, String status, String ret) {
            events.add("UploadResponse " + info.getXID() + " " + status + " " + ret);
        }

        @Override
        public void UploadFailure(LoadList.LoadInfo info, String status, String err) {
            events.add("UploadFailure " + info.getXID() + " " + status + " " + err);
        }

        @Override
        public void UploadUpdate(LoadList.LoadInfo info, boolean success, long finish, long total) {
            events.add("UploadUpdate " + info.getXID() + " " + success + " " + finish + " " + total);
        }

        /** The events up to and including the first that contains part. */
        List<String> await(String part) throws InterruptedException {
            List<String> seen = new ArrayList<>();
            while (true) {
                // Each poll waits up to 10 seconds. A null means nothing arrived, and fail then
                // ends the test and lists what was seen.
                String event = events.poll(10, TimeUnit.SECONDS);
                if (event == null) {
                    fail("no " + part + " after " + seen);
                }
                // Events taken here are gone from the queue, so a second await starts after the
                // first match. listRequestLoadsEveryFile relies on this to wait for two successes.
                seen.add(event);
                if (event.contains(part)) {
                    return seen;
                }
            }
        }
    }

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < content.length; i++) {
            content[i] = (byte) (i * 13);
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        breakpoints = new File(tmp.getRoot(), "breakpoint.txt");
        load = new FileLoad();
        load.SetCBfun(recorder);
        // FileLoad saves its positions to this file in the temporary folder, and the tests read it
        // back with savedList.
        load.SetConfigFilePath(breakpoints.getPath());
    }

    @After
    public void tearDown() throws Exception {
        // Cancelling first stops throttled or failing calls that would otherwise still be running
        // when the server shuts down.
        load.CancelAllRequest();
        server.shutdown();
    }

    private LoadList.LoadInfo download(String xid) {
        LoadList.LoadInfo info = new LoadList.LoadInfo();
        info.setXID(xid);
        info.setUrl(server.url("/" + xid).toString());
        info.setTargetFile(new File(tmp.getRoot(), xid + ".bin").getPath());
        info.setLoadType(LoadList.DOWNLOAD);
        info.setUnitLength("1000");
        return info;
    }

    private byte[] target(String xid) throws Exception {
        return Files.readAllBytes(new File(tmp.getRoot(), xid + ".bin").toPath());
    }

    private LoadList savedList() throws Exception {
        return new Gson().fromJson(new String(Files.readAllBytes(breakpoints.toPath())), LoadList.class);
    }

    /** Waits until a saved position of xid is in the breakpoint file, which is rewritten in place. */
    private void awaitSavedEntry(String xid) throws Exception {
        for (int i = 0; i < 100; i++) {
            // A read made while FileLoad rewrites the file can see truncated JSON, which Gson
            // rejects. Such a read counts as not yet saved and is retried, up to 100 times 50 ms,
            // about 5 seconds in all.
            try {
                if (savedList().getLoadInfo(xid) != null) {
                    return;
                }
            } catch (Exception partlyWritten) {
            }
            Thread.sleep(50);
        }
        fail("no saved position of " + xid);
    }

    @Test
    public void downloadStoresTheFileAndDropsItsEntry() throws Exception {
        server.enqueue(new MockResponse().setBody(new Buffer().write(content)));

        assertEquals(0, load.Request(download("D")));
        // await returns every event up to this one, so the checks below see the whole sequence
        // that led to it.
        List<String> events = recorder.await("DownloadResponse D ST_STOREE");

        assertArrayEquals(content, target("D"));
        assertTrue(events.contains("DownloadUpdate D true 3000 3000"));
        assertTrue(events.contains("DownloadResponse D ST_STORES null null"));
        assertEquals("DownloadResponse D ST_STOREE Succeed " + new File(tmp.getRoot(), "D.bin").getPath(),
                events.get(events.size() - 1));
        // positions were saved on the way, and the finished entry has left the file
        LoadList saved = savedList();
        // The file still passes its checksum after the last rewrite, the one that removed D.
        assertTrue(saved.IsContRight());
        assertNull(saved.getLoadInfo("D"));
        // With no saved position, the request carries no Range header.
        assertNull(server.takeRequest().getHeader("Range"));
    }

    @Test
    public void resumeAppendsOn206AndRewritesOn200() throws Exception {
        // The target already holds the first 1000 bytes, as if an earlier download had stopped
        // there.
        Files.write(new File(tmp.getRoot(), "R.bin").toPath(), Arrays.copyOf(content, 1000));
        // A 206 reply carries bytes 1000 to 2999, the 2000 missing bytes.
        server.enqueue(new MockResponse().setResponseCode(206)
                .setHeader("Content-Range", "bytes 1000-2999/3000")
                .setBody(new Buffer().write(content, 1000, 2000)));
        LoadList.LoadInfo info = download("R");
        info.setCurrPos("1000");

        assertEquals(0, load.Request(info));
        recorder.await("DownloadResponse R ST_STOREE Succeed");
        assertEquals("bytes=1000-", server.takeRequest().getHeader("Range"));
        // The 1000 bytes already on disk plus the 2000 appended make the full 3000.
        assertArrayEquals(content, target("R"));

        // a server that ignores Range sends the whole file, which is written again from 0
        Files.write(new File(tmp.getRoot(), "R.bin").toPath(), new byte[4000]);
        server.enqueue(new MockResponse().setBody(new Buffer().write(content)));
        assertEquals(0, load.Request(info));
        recorder.await("DownloadResponse R ST_STOREE Succeed");
        // The same info still asks from 1000, but the server answers 200 with the whole body
        // anyway.
        assertEquals("bytes=1000-", server.takeRequest().getHeader("Range"));
        assertArrayEquals(content, target("R"));

        // when that whole file breaks off before one unit, the saved position goes back to 0
        info.setUnitLength("2000");
        // The connection drops partway through the body, so fewer than 2000 bytes arrive before
        // the failure.
        server.enqueue(new MockResponse().setBody(new Buffer().write(content))
                .setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY));
        assertEquals(0, load.Request(info));
        recorder.await("DownloadFailure R ST_STOREE");
        // The 200 reply restarted the file at 0 and no whole unit of 2000 was stored, so the saved
        // position is 0, not the 1000 it started from.
        assertEquals("0", savedList().getLoadInfo("R").getCurrPos());
    }

    @Test
    public void refusedConnectionFailsAndKeepsTheEntry() throws Exception {
        int closedPort;
        // Binding to port 0 and closing the socket at once leaves a port with nothing listening,
        // so the connection is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closedPort = socket.getLocalPort();
        }
        LoadList.LoadInfo info = download("F");
        info.setUrl("http://127.0.0.1:" + closedPort + "/F");

        assertEquals(0, load.Request(info));
        assertTrue(recorder.await("DownloadFailure").get(0).startsWith("DownloadFailure F ST_REPLY Failed"));
        // any later rewrite of the breakpoint file still holds the failed entry
        load.CancelRequest("other");
        assertNotNull(savedList().getLoadInfo("F"));

        // An HTTP error status is reported as a failure carrying "Error_" and the code.
        server.enqueue(new MockResponse().setResponseCode(404));
        info.setUrl(server.url("/F").toString());
        assertEquals(0, load.Request(info));
        List<String> events = recorder.await("DownloadFailure");
        assertEquals("DownloadFailure F ST_REPLY Failed Error_404", events.get(events.size() - 1));

        info.setUrl("not a url");
        // Request itself returns -2 here, while the failures above returned 0 and were reported
        // through callbacks.
        assertEquals(-2, load.Request(info));
    }

    @Test
    public void listRequestLoadsEveryFile() throws Exception {
        server.enqueue(new MockResponse().setBody(new Buffer().write(content)));
        // The two bodies are equal, so it does not matter which queued reply serves L1 and which
        // serves L2.
        server.enqueue(new MockResponse().setBody(new Buffer().write(content)));
        ArrayList<LoadList.LoadInfo> list = new ArrayList<>();
        list.add(download("L1"));
        list.add(download("L2"));

        assertEquals(0, load.Request(list));
        // Each await consumes events up to one success, so two calls wait for both files.
        recorder.await("ST_STOREE Succeed");
        recorder.await("ST_STOREE Succeed");
        assertArrayEquals(content, target("L1"));
        assertArrayEquals(content, target("L2"));
    }

    @Test
    public void cancelStopsTheCallAndDropsItsEntry() throws Exception {
        // the first 1000 bytes come at once, the rest one part a second
        server.enqueue(new MockResponse().setBody(new Buffer().write(content)).throttleBody(1000, 1, TimeUnit.SECONDS));
        // Three throttled replies, one each for C1, C2 and C3. At 1000 bytes a second, each body
        // takes about two more seconds, long enough to cancel mid-transfer.
        server.enqueue(new MockResponse().setBody(new Buffer().write(content)).throttleBody(1000, 1, TimeUnit.SECONDS));
        server.enqueue(new MockResponse().setBody(new Buffer().write(content)).throttleBody(1000, 1, TimeUnit.SECONDS));

        load.Request(download("C1"));
        // Waiting for a saved entry makes sure C1 is under way before it is cancelled.
        awaitSavedEntry("C1");
        load.CancelRequest("C1");
        // The entry is already gone when CancelRequest returns, without waiting for the call to
        // end.
        assertNull(savedList().getLoadInfo("C1"));
        List<String> events = recorder.await("DownloadFailure");
        assertTrue(events.get(events.size() - 1).startsWith("DownloadFailure C1"));

        load.Request(download("C2"));
        load.Request(download("C3"));
        awaitSavedEntry("C2");
        awaitSavedEntry("C3");
        // CancelAllRequest drops both entries at once, and each call reports its own failure.
        load.CancelAllRequest();
        LoadList saved = savedList();
        assertNull(saved.getLoadInfo("C2"));
        assertNull(saved.getLoadInfo("C3"));
        recorder.await("DownloadFailure");
        recorder.await("DownloadFailure");
        // This looks only at events still in the queue, the ones after the two failures just
        // awaited.
        assertFalse(recorder.events.stream().anyMatch(e -> e.contains("ST_STOREE Succeed")));
    }

    @Test
    public void uploadSendsTheFileAndReportsThroughUploadCallbacks() throws Exception {
        File file = tmp.newFile("up.bin");
        Files.write(file.toPath(), content);
        // No LoadType is set here, yet the assertions below expect a POST that carries the file
        // and is reported through the Upload callbacks.
        LoadList.LoadInfo info = new LoadList.LoadInfo();
        info.setXID("U");
        info.setUrl(server.url("/upload").toString());
        info.setTargetFile(file.getPath());
        server.enqueue(new MockResponse().setBody("stored"));

        assertEquals(0, load.Request(info));
        List<String> events = recorder.await("UploadResponse");
        assertEquals("UploadResponse U Succeed stored", events.get(events.size() - 1));
        // The last progress report, 3000 of 3000, comes just before the response.
        assertEquals("UploadUpdate U true 3000 3000", events.get(events.size() - 2));
        assertFalse(events.stream().anyMatch(e -> e.startsWith("Download")));
        RecordedRequest request = server.takeRequest();
        assertEquals("POST", request.getMethod());
        assertArrayEquals(content, request.getBody().readByteArray());
        assertArrayEquals(content, Files.readAllBytes(file.toPath()));

        server.enqueue(new MockResponse().setResponseCode(500));
        assertEquals(0, load.Request(info));
        events = recorder.await("UploadFailure");
        assertEquals("UploadFailure U Failed Error_500", events.get(events.size() - 1));
    }
}
