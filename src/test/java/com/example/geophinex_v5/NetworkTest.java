/*
 * Robolectric tests that drive py_req and backupViewReport against an in-process HttpServer, which
 * records each request line in seen and answers with the current reply. The @Before step points
 * the server setting at loopback, and tests that use the device write that setting themselves.
 * Replies come back on other threads and are posted to the main looper, so await keeps idling it
 * until the expected toast appears.
 */
package com.example.geophinex_v5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** Each test runs its own small fake server: the report server on 127.0.0.1:1880, the device on a free port. */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
    /**
     * Holds the server that serve last started, and stop() shuts it down after each test; each
     * test here calls serve at most once.
     */
    HttpServer server;
    /**
     * Written on the server's handler thread and read on the test thread, hence a concurrent list.
     */
    final List<String> seen = new CopyOnWriteArrayList<>();
    /**
     * Volatile so that a reply changed by the test thread, as in
     * deviceButtonsAndMenuDownloadHandleEachReply, is seen by the handler thread on later
     * requests.
     */
    volatile String reply;

    /** Answers every request with reply and records its method and URI; returns the port. */
    int serve(int port, String answer) throws IOException {
        reply = answer;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            seen.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // With port 0 the system picks a free port, and the actual port is returned for use in the
        // device setting.
        return server.getAddress().getPort();
    }

    @Before
    public void pointSettingsHere() {
        setting("server", "127.0.0.1");
    }

    @After
    public void stop() {
        if (server != null) server.stop(0);
    }

    static void setting(String key, String value) {
        // commit writes synchronously, so the value is stored before the next activity is built
        // and reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE)
                .edit().putString(key, value).commit();
    }

    /** Idles the main looper, where OkHttp's and AsyncTask's results are posted, until done. */
    static void await(String what, BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            assertTrue("waiting for " + what, System.currentTimeMillis() < deadline);
            // Idling runs the posted callbacks, and the sleep gives the network threads time to
            // deliver.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    static void awaitToast(String text) throws InterruptedException {
        // Only the latest toast is compared, so a matching toast left from an earlier step ends
        // the wait at once.
        await(text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    static String storedStatus(String sNo) {
        Cursor res = new DataBaseHelper(RuntimeEnvironment.getApplication()).getData(sNo);
        res.moveToFirst();
        // Column 10 holds the file status: "0" as inserted, "1" once a report is ready. If the row
        // is missing, moveToFirst returns false and this read fails.
        String status = res.getString(10);
        res.close();
        return status;
    }

    static void assertDownload(Activity screen, String url, String title) {
        ShadowDownloadManager manager = shadowOf((DownloadManager) screen.getSystemService(Context.DOWNLOAD_SERVICE));
        ShadowDownloadManager.ShadowRequest request = shadowOf(manager.getRequest(manager.getRequestCount() - 1));
        assertEquals(url, request.getUri().toString());
        assertEquals(title, request.getTitle().toString());
    }

    @Test
    public void leftButtonReachesReportServer() throws Exception {
        serve(1880, "{\"status\":\"Connected\"}");
        py_req control = Robolectric.buildActivity(py_req.class).setup().get();
        View progress = control.findViewById(R.id.progressBar);
        control.findViewById(R.id.btn_left).performClick();
        // Checked before any idling, so the reply's callback cannot have hidden the bar yet.
        assertEquals(View.VISIBLE, progress.getVisibility());
        awaitToast("Successfully Connected with GeoPhinex");
        assertEquals(View.GONE, progress.getVisibility());
        assertEquals(List.of("POST /req"), seen);
    }

    @Test
    public void deviceButtonsAndMenuDownloadHandleEachReply() throws Exception {
        // Reserves a free port and then closes it, so the device address refuses connections and
        // the up button gets "Not Connected!!!".
        ServerSocket closed = new ServerSocket(0);
        setting("device", "127.0.0.1:" + closed.getLocalPort());
        closed.close();
        py_req control = Robolectric.buildActivity(py_req.class).setup().get();
        control.findViewById(R.id.btn_up).performClick();
        awaitToast("Not Connected!!!");

        setting("device", "127.0.0.1:" + serve(0, "not json"));
        control.findViewById(R.id.btn_right).performClick();
        awaitToast("Incorrect JSON");
        reply = "{\"status\":\"Connected\"}";
        shadowOf(control).clickMenuItem(R.id.download);
        awaitToast("Successfully Connected with GeoPhinex");
        // The refused up press never reached a server, so only the right move and the menu
        // download's POST to the root appear.
        assertEquals(List.of("POST /right", "POST /"), seen);
    }

    @Test
    public void uploadReadyReportThenDownloadIt() throws Exception {
        serve(1880, "{\"status\":\"ready\",\"file\":\"profile.pdf\"}");
        ScreensTest.store(ScreensTest.SURVEY);
        // Stored as s_no "1" with an empty h_range, and as s_no "2" with h_range "10".
        ScreensTest.store("S2", "t2", "2", "50", "4", "A B", "1.5,2.5", "Site B", "10");

        backupViewReport screen = ScreensTest.view("1");
        shadowOf(screen).clickMenuItem(R.id.upload);
        awaitToast("Report File Ready");
        assertEquals("1", storedStatus("1"));
        // An empty h_range selects /req. s_name comes from the notes field, c_name from
        // client_name and depth from the max depth. lat and lon come from splitting "12.5,77.1" at
        // the comma, and spaces are sent as %20.
        assertEquals("GET /req?s_name=Site%20A&c_name=Acme%20Ltd&depth=40&place=Client&lat=12.5&lon=77.1", seen.get(0));
        shadowOf(screen).clickMenuItem(R.id.download);
        assertDownload(screen, "http://127.0.0.1/GeoPhinex/profile.pdf", "profile.pdf");

        // Clears the first "Report File Ready" toast, so the next awaitToast waits for the second
        // upload's own toast.
        ShadowToast.reset();
        screen = ScreensTest.view("2");
        shadowOf(screen).clickMenuItem(R.id.upload);
        awaitToast("Report File Ready");
        assertEquals("GET /WD_3D_MF?s_name=Site%20B&c_name=A%20B&depth=50&place=Client&lat=1.5&lon=2.5&h_range=10", seen.get(1));
        shadowOf(screen).clickMenuItem(R.id.download);
        // The same reply names profile.pdf, yet this URL is built from the client name with spaces
        // as underscores, and the title adds _profile.
        assertDownload(screen, "http://127.0.0.1/GeoPhinex/wd_3D_MF/A_B.zip", "A_B_profile.zip");
    }

    @Test
    public void failedUploadsLeaveNoReport() throws Exception {
        ScreensTest.store(ScreensTest.SURVEY);
        backupViewReport screen = ScreensTest.view("1");
        // Nothing listens on 1880 yet, so the request fails outright.
        shadowOf(screen).clickMenuItem(R.id.upload);
        awaitToast("Failed to call the URL");

        serve(1880, "error");
        shadowOf(screen).clickMenuItem(R.id.upload);
        awaitToast("Error on Request; Some parameter missing");
        assertEquals("0", storedStatus("1"));
        shadowOf(screen).clickMenuItem(R.id.download);
        // Read without waiting: with status "0", the download is refused at once.
        assertEquals("Request Failed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void storedReportIsNotRequestedAgainButDownloads() throws Exception {
        serve(1880, "{\"status\":\"ready\"}");
        ScreensTest.store(ScreensTest.SURVEY);
        // Passes the id value "S1" rather than an s_no, and makes row 1 count as already reported.
        new DataBaseHelper(RuntimeEnvironment.getApplication()).update_file_status("S1", "1");
        backupViewReport screen = ScreensTest.view("1");
        shadowOf(screen).clickMenuItem(R.id.upload);
        // Asserted without await, so this toast is shown synchronously and no request is made.
        assertEquals("File Existed", ShadowToast.getTextOfLatestToast());
        shadowOf(screen).clickMenuItem(R.id.download);
        assertDownload(screen, "http://127.0.0.1/GeoPhinex/profile.pdf", "profile.pdf");
        // Gives any request that was sent time to reach the server before checking that none did.
        Thread.sleep(200);
        assertTrue(seen.isEmpty());
    }
}
