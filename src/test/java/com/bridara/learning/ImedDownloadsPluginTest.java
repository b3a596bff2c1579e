/*
 * Runs the plugin's download, install and read calls end to end through AppHost, which launches
 * MainActivity and posts real bridge messages. A local HTTP server stands in for the content host.
 * It serves whatever zip `start` last built in `served` and records the Authorization header it
 * received, so each test builds its archive before calling `host.downloads()` or `host.fetch()`.
 * Assertions then read the bridge answers, the shadowed DownloadManager requests, the extracted
 * files, and the notifications or activities AppHost collected.
 */
package com.bridara.learning;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The download, install and installed-content jobs, through MainActivity's bridge. */
@RunWith(RobolectricTestRunner.class)
public class ImedDownloadsPluginTest {
    /**
     * The first nine characters ("%PDF-1.4 ") come before "heart sounds", so a range read from
     * byte 9 yields exactly that phrase. The whole string is 21 bytes, which the range and
     * fileInfo checks compare against.
     */
    static final String PDF = "%PDF-1.4 heart sounds";

    /**
     * A fresh host per test, so `shown` and `started` hold only what this test caused;
     * `started.get(0)` relies on that.
     */
    final AppHost host = new AppHost();
    private HttpServer server;
    private byte[] served;
    private String authorization;

    @Before public void launch() throws Exception {
        // Port 0 lets the OS pick a free port; `start` and the resume test read it back with
        // `getAddress().getPort()`.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The context "/" matches every path, so any package URL gets the same `served` bytes.
        server.createContext("/", exchange -> {
            // Recorded for `installsWhenTheDownloadCompletes`, which checks that the bearer token
            // passed to `start` reached the server.
            authorization = exchange.getRequestHeaders().getFirst("Authorization");
            exchange.sendResponseHeaders(200, served.length);
            exchange.getResponseBody().write(served);
            exchange.close();
        });
        server.start();
        host.launch();
    }

    @After public void stop() {
        server.stop(0);
    }

    /** Starts the download of a package holding these entries (name, then bytes) and answers start. */
    JSONObject start(String id, Object... entries) throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream output = new ZipOutputStream(zip)) {
            // Entries alternate name and content, and the content is either raw bytes or a String
            // written as UTF-8. An odd count fails on `entries[index + 1]`. For example,
            // ("readme.txt", "hello") becomes one five-byte entry.
            for (int index = 0; index < entries.length; index += 2) {
                output.putNextEntry(new ZipEntry((String) entries[index]));
                Object data = entries[index + 1];
                output.write(data instanceof byte[] ? (byte[]) data : ((String) data).getBytes(StandardCharsets.UTF_8));
            }
        }
        served = zip.toByteArray();
        // The URL path ends in id + ".zip" only for readability; the server ignores it.
        return host.call("start", new JSONObject().put("id", id).put("title", "Cardiology").put("authorization", "Bearer t0k")
            .put("url", "http://127.0.0.1:" + server.getAddress().getPort() + "/" + id + ".zip").toString());
    }

    JSONObject startQbank() throws Exception {
        File file = new File(host.activity.getCacheDir(), "qbank.db");
        // Deleting first lets a test call `startQbank` twice, as the first test does, without
        // CREATE TABLE failing on an existing table.
        SQLiteDatabase.deleteDatabase(file);
        try (SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(file, null)) {
            database.execSQL("CREATE TABLE questions (id INTEGER, stem TEXT, score REAL, image BLOB)");
            // Row 2 holds NULLs to check that the query answer keeps nulls. The blob x'0102'
            // should come back as base64 "AQI=".
            database.execSQL("INSERT INTO questions VALUES (1, 'Murmur', 2.5, x'0102'), (2, 'Rub', NULL, NULL)");
        }
        // Only qbank.db begins with the SQLite file header, so the install is expected to list it
        // alone under `databases`.
        return start("cardio", "data/qbank.db", Files.readAllBytes(file.toPath()), "notes/intro.pdf", PDF, "readme.txt", "hello");
    }

    /**
     * Fails the test with the whole answer in the message when the call did not succeed. Returns
     * null when the answer carries no data.
     */
    static JSONObject data(JSONObject answer) throws Exception {
        assertTrue(answer.toString(), answer.getBoolean("success"));
        return answer.optJSONObject("data");
    }

    /**
     * The counterpart of `data`: it asserts the call failed and returns only the error message
     * that tests compare.
     */
    static String error(JSONObject answer) throws Exception {
        assertFalse(answer.toString(), answer.getBoolean("success"));
        return answer.getJSONObject("error").getString("message");
    }

    @Test public void startQueuesTheDownloadOnceWithItsAuthorization() throws Exception {
        JSONObject started = data(startQbank());
        assertEquals("cardio", started.getString("id"));
        DownloadManager.Request request = shadowOf((DownloadManager) host.activity.getSystemService(Context.DOWNLOAD_SERVICE))
            .getRequest(started.getLong("downloadId"));
        assertTrue(shadowOf(request).getRequestHeaders().toString().contains("Bearer t0k"));
        // The destination is named by `hash(id)`, not by the raw id, under the imed-packages
        // folder.
        assertTrue(shadowOf(request).getDestination().getPath().endsWith("/imed-packages/" + ImedDownloadsPlugin.hash("cardio") + ".zip"));
        assertEquals("downloading", data(host.call("status", "{id:'cardio'}")).getString("state"));

        // A second start while the first is still downloading must reuse the job rather than queue
        // another request. That is why no `downloadId` appears and `list` holds one job.
        JSONObject again = data(startQbank());
        assertEquals("downloading", again.getString("state"));
        assertFalse(again.has("downloadId"));
        JSONArray jobs = data(host.call("list", "{}")).getJSONArray("jobs");
        assertEquals(1, jobs.length());
        assertEquals("cardio", jobs.getJSONObject(0).getString("id"));
    }

    @Test public void installsWhenTheDownloadCompletes() throws Exception {
        startQbank();
        // `downloads()` fetches the queued request, broadcasts ACTION_DOWNLOAD_COMPLETE and waits
        // for the install work it starts, so the status below is already "ready".
        host.downloads();
        assertEquals("Bearer t0k", authorization);
        JSONObject status = data(host.call("status", "{id:'cardio'}"));
        assertEquals("ready", status.getString("state"));
        // The expected order is the order the zip entries were written in, since the installer
        // appends names as it walks the archive.
        assertEquals("[\"data\\/qbank.db\",\"notes\\/intro.pdf\",\"readme.txt\"]", status.getJSONArray("files").toString());
        assertEquals("[\"data\\/qbank.db\"]", status.getJSONArray("databases").toString());

        Notification notification = shadowOf((NotificationManager) host.activity.getSystemService(Context.NOTIFICATION_SERVICE))
            .getAllNotifications().get(0);
        assertEquals("Content Ready: Cardiology", notification.extras.getString(Notification.EXTRA_TITLE));
        // The completion notification's tap intent must reopen MainActivity.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
    }

    @Test public void finalizeDownloadInstallsOnlyACompleteDownload() throws Exception {
        startQbank();
        // Before `fetch()` the request has no successful status, so finalizing is refused.
        assertEquals("Download is not complete", error(host.call("finalizeDownload", "{id:'cardio'}")));
        // `fetch()` completes the download without the completion broadcast, leaving the job
        // "downloaded" so that `finalizeDownload` can be driven by hand.
        host.fetch();
        assertEquals("downloaded", data(host.call("status", "{id:'cardio'}")).getString("state"));
        JSONObject installed = data(host.call("finalizeDownload", "{id:'cardio'}"));
        assertEquals("ready", installed.getString("state"));
        assertEquals(3, installed.getInt("fileCount"));

        // A file added after install must vanish on reinstall, because the installer clears the
        // whole storage root before extracting.
        File stale = new File(installed.getString("root"), "stale.txt");
        Files.write(stale.toPath(), new byte[] {1});
        assertEquals("ready", data(host.call("finalizeDownload", "{id:'cardio'}")).getString("state"));
        assertFalse(stale.exists());
    }

    @Test public void aFailedDownloadIsReportedAndNotInstalled() throws Exception {
        // Nothing listens on port 1 of the loopback address, so `fetch()` marks the request failed
        // and the job should end in "error".
        data(host.call("start", "{id:'gone',url:'http://127.0.0.1:1/gone.zip'}"));
        host.downloads();
        JSONObject status = data(host.call("status", "{id:'gone'}"));
        assertEquals("error", status.getString("state"));
        assertEquals("Android download service error (0).", status.getString("message"));
        // A failed download must post no notification.
        assertTrue(host.shown.stream().noneMatch(line -> line.startsWith("notification:")));
    }

    @Test public void anUnsafeArchiveInstallsNothing() throws Exception {
        // The archive holds one harmless entry and one path that climbs out of the root.
        start("evil", "readme.txt", "hello", "../escape.txt", "outside");
        host.downloads();
        // The automatic install after the broadcast fails, so the job stays "downloaded".
        assertEquals("downloaded", data(host.call("status", "{id:'evil'}")).getString("state"));
        assertEquals("Could not extract downloaded package: Archive contains an unsafe file path",
            error(host.call("finalizeDownload", "{id:'evil'}")));
        // The installer validates every entry name before touching the root, so even the harmless
        // readme.txt is never written.
        assertFalse(ImedDownloadsPlugin.getPackageStorageRoot(host.activity, "evil").exists());
    }

    @Test public void resumeCancelAndRemoveDropWhatTheyReplace() throws Exception {
        long first = data(startQbank()).getLong("downloadId");
        // Resuming must queue a new request and remove the old one from the DownloadManager.
        JSONObject resumed = data(host.call("resume", "{id:'cardio',url:'http://127.0.0.1:" + server.getAddress().getPort() + "/cardio.zip'}"));
        assertNotEquals(first, resumed.getLong("downloadId"));
        DownloadManager manager = (DownloadManager) host.activity.getSystemService(Context.DOWNLOAD_SERVICE);
        assertNull(shadowOf(manager).getRequest(first));
        data(host.call("cancel", "{id:'cardio'}"));
        // Cancel removes the job entirely, so status no longer finds it.
        assertEquals("Download not found", error(host.call("status", "{id:'cardio'}")));

        startQbank();
        host.downloads();
        File root = new File(data(host.call("status", "{id:'cardio'}")).getString("root"));
        data(host.call("removeInstalledPackage", "{id:'cardio'}"));
        assertEquals("Download not found", error(host.call("status", "{id:'cardio'}")));
        assertFalse(root.exists());
        // Removing the installed package must also leave no request queued in the DownloadManager.
        assertEquals(0, shadowOf(manager).getRequestCount());
    }

    @Test public void readsInstalledFilesInsideThePackageOnly() throws Exception {
        startQbank();
        host.downloads();
        String text = data(host.call("readFile", "{id:'cardio',path:'readme.txt'}")).getString("data");
        assertEquals("hello", new String(Base64.decode(text, Base64.DEFAULT), StandardCharsets.UTF_8));
        // A path that climbs out of the package root is refused even when it names an existing
        // file.
        assertEquals("Could not read installed file", error(host.call("readFile", "{id:'cardio',path:'../readme.txt'}")));

        // `end` 100 lies past the 21-byte file, so the read stops at the file end and the answer
        // reports `end` as 21.
        JSONObject range = data(host.call("readFileRange", "{id:'cardio',path:'notes/intro.pdf',begin:9,end:100}"));
        assertEquals("heart sounds", new String(Base64.decode(range.getString("data"), Base64.DEFAULT), StandardCharsets.UTF_8));
        assertEquals(PDF.length(), range.getLong("end"));
        // A fractional offset is rejected as an invalid offset.
        assertEquals("Could not read PDF byte range: Invalid PDF byte offset",
            error(host.call("readFileRange", "{id:'cardio',path:'notes/intro.pdf',begin:1.5,end:4}")));
        // An empty range (begin equals end) is rejected.
        assertEquals("Invalid or oversized PDF byte range",
            error(host.call("readFileRange", "{id:'cardio',path:'notes/intro.pdf',begin:4,end:4}")));

        JSONObject info = data(host.call("fileInfo", "{id:'cardio',path:'notes/intro.pdf'}"));
        assertEquals(PDF.length(), info.getLong("size"));
        // The returned URI must point straight at the extracted file inside the package storage
        // root.
        assertEquals(Uri.parse(info.getString("uri")).getPath(),
            new File(ImedDownloadsPlugin.getPackageStorageRoot(host.activity, "cardio"), "notes/intro.pdf").getPath());
    }

    @Test public void queriesAnInstalledDatabaseReadOnly() throws Exception {
        startQbank();
        host.downloads();
        // A bound argument and `includeBlobs` are exercised together. Each row's JSON keys follow
        // the column order, and the BLOB comes back as base64.
        JSONArray rows = data(host.call("queryDatabase",
            "{id:'cardio',path:'data/qbank.db',sql:'SELECT * FROM questions WHERE id >= ? ORDER BY id',args:[1],includeBlobs:true}"))
            .getJSONArray("rows");
        assertEquals("{\"id\":1,\"stem\":\"Murmur\",\"score\":2.5,\"image\":\"AQI=\"}", rows.getJSONObject(0).toString());
        assertEquals("{\"id\":2,\"stem\":\"Rub\",\"score\":null,\"image\":null}", rows.getJSONObject(1).toString());
        // Any statement other than a single read-only query is refused.
        assertEquals("Only one read-only SQLite query is allowed",
            error(host.call("queryDatabase", "{id:'cardio',path:'data/qbank.db',sql:'DELETE FROM questions'}")));
    }

    @Test public void savesToThePublicDownloads() throws Exception {
        JSONObject saved = data(host.call("saveToPublicDownloads", "{filename:'notes.pdf',base64:'"
            + Base64.encodeToString(PDF.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP) + "'}"));
        assertEquals("Downloads/notes.pdf", saved.getString("filePath"));
        Uri uri = Uri.parse(saved.getString("uri"));
        // After the write completes, IS_PENDING must be cleared to 0 in the MediaStore row so the
        // file becomes visible.
        assertEquals(0, (int) host.mediaStore.entries.get(ContentUris.parseId(uri)).getAsInteger(MediaStore.MediaColumns.IS_PENDING));
        assertArrayEquals(PDF.getBytes(StandardCharsets.UTF_8), Files.readAllBytes(host.mediaStore.file(uri).toPath()));
        // The first started activity wraps an ACTION_VIEW intent in EXTRA_INTENT, which opens the
        // saved PDF by its MediaStore URI.
        Intent target = host.started.get(0).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, target.getAction());
        assertEquals(uri, target.getData());
        assertEquals("application/pdf", target.getType());

        // An empty base64 payload is refused.
        assertEquals("Missing file data", error(host.call("saveToPublicDownloads", "{filename:'empty.pdf',base64:''}")));
    }

    @Test public void playsAnInstalledLectureAndAnswersWhenItCloses() throws Exception {
        start("lecture", "lecture.mp4", Files.readAllBytes(new File("src/test/resources/lecture.mp4").toPath()),
            "lecture.vtt", Files.readAllBytes(new File("src/test/resources/lecture.vtt").toPath()));
        host.downloads();
        assertEquals("Could not open downloaded lecture", error(host.call("openVideo", "{id:'lecture',path:'../lecture.mp4'}")));

        String callbackId = host.post("ImedDownloads", "openVideo", new JSONObject("{id:'lecture',path:'lecture.mp4',position:500,"
            + "subtitles:[{path:'lecture.vtt',format:'vtt',label:'English'},{path:'lecture.vtt',format:'txt'}]}"));
        // `answer` stops waiting as soon as a new activity-for-result opens, so null here shows
        // the call stays unanswered while the player is open.
        assertNull(host.answer(callbackId));
        Intent player = host.started.get(0);
        // The player extras carry canonical paths, so the expected paths are built from the
        // canonical root.
        File root = ImedDownloadsPlugin.getPackageStorageRoot(host.activity, "lecture").getCanonicalFile();
        assertEquals(new File(root, "lecture.mp4").getPath(), player.getStringExtra("path"));
        JSONArray subtitles = new JSONArray(player.getStringExtra("subtitles"));
        // Two subtitles are requested, but the test expects only the "vtt" one to be passed on, so
        // the "txt" entry is dropped.
        assertEquals(1, subtitles.length());
        assertEquals(new File(root, "lecture.vtt").getPath(), subtitles.getJSONObject(0).getString("path"));

        // `back()` runs the player for about half a second, presses Back and hands its result to
        // MainActivity. Only then is the pending call answered.
        host.back();
        JSONObject closed = data(host.answer(callbackId));
        assertEquals(2000, closed.getLong("duration"));
        // Playback started at 500 and the player ran briefly, so the position is checked as at
        // least 500 rather than an exact value.
        assertTrue(closed.toString(), closed.getLong("position") >= 500);
        assertFalse(closed.getBoolean("completed"));
        assertFalse(closed.has("error"));
    }

    @Test public void thePlayerRefusesAFileOutsidePrivateStorage() throws Exception {
        File outside = new File(host.activity.getCacheDir(), "lecture.mp4");
        Files.write(outside.toPath(), new byte[] {0});
        // The player is launched directly with a file in the cache directory, outside package
        // storage, bypassing the plugin's own path checks.
        Intent intent = new Intent(host.activity, OfflineVideoActivity.class).putExtra("path", outside.getPath());
        OfflineVideoActivity player = Robolectric.buildActivity(OfflineVideoActivity.class, intent).setup().get();
        assertEquals("Downloaded lecture file was not found.", shadowOf(player).getResultIntent().getStringExtra("error"));
    }
}
