package com.bridara.learning;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.provider.MediaStore;
import android.util.Pair;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part at the start: does what the device and the WebView would do, and none of the
 * app's own work. Launches MainActivity, posts the web layer's bridge calls from the file named by
 * -Dcalls and prints the app's answers and what the device shows. Tests use its pieces.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    private static final String FROM_NATIVE = "window.Capacitor.fromNative(";

    MainActivity activity;
    MediaStoreDownloadsProvider mediaStore;
    WebView webView;
    /** What a person would see, in order: answers, started activities, notifications, orientation. */
    final List<String> shown = new ArrayList<>();
    /** The activities that the app started, in order. */
    final List<Intent> started = new ArrayList<>();
    private final Map<String, JSONObject> answers = new HashMap<>();
    /** Activities that the app started for a result and that are still open. */
    private final List<ShadowActivity.IntentForResult> forResult = new ArrayList<>();
    private String lastScript;
    private int callbackIds;
    private int notifications;
    private int orientation = -1;

    @Test public void run() throws Exception {
        launch();
        int printed = 0;
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (line.isBlank()) continue;
            JSONObject step = new JSONObject(line);
            String host = step.optString("host", null);
            if ("downloads".equals(host)) downloads();
            else if ("back".equals(host)) back();
            else if (host != null) throw new IllegalArgumentException("Unknown host line: " + line);
            else answer(post(step.getString("pluginId"), step.getString("methodName"),
                step.optJSONObject("options") != null ? step.getJSONObject("options") : new JSONObject()));
            for (; printed < shown.size(); printed++) System.out.println(shown.get(printed));
        }
    }

    /** Launches MainActivity as Android does, on a device with a current WebView and MediaStore. */
    void launch() throws Exception {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        mediaStore = Robolectric.buildContentProvider(MediaStoreDownloadsProvider.class).create(MediaStore.AUTHORITY).get();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.getBridge().getWebView();
        observe();
    }

    /** Posts a call to the WebView's "androidBridge" as the web layer does; returns its callbackId. */
    String post(String pluginId, String methodName, JSONObject options) throws Exception {
        String callbackId = String.valueOf(++callbackIds);
        JSONObject message = new JSONObject().put("type", "message").put("callbackId", callbackId)
            .put("pluginId", pluginId).put("methodName", methodName).put("options", options);
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(message.toString());
        return callbackId;
    }

    /**
     * Waits (10 s at most) for the answer to a call, as handed to window.Capacitor.fromNative. A call
     * that started an activity for a result is answered only when that activity closes.
     */
    JSONObject answer(String callbackId) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        int open = forResult.size();
        observe();
        while (!answers.containsKey(callbackId) && System.currentTimeMillis() < end && forResult.size() == open) {
            Thread.sleep(10);
            observe();
        }
        return answers.get(callbackId);
    }

    JSONObject call(String methodName, String options) throws Exception {
        return answer(post("ImedDownloads", methodName, new JSONObject(options)));
    }

    /**
     * DownloadManager's part: fetches every queued download, broadcasts ACTION_DOWNLOAD_COMPLETE for
     * each and waits (30 s at most) for the background work that the app starts.
     */
    void downloads() throws Exception {
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        for (long id : fetch()) {
            activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .setPackage(activity.getPackageName()).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        }
        long end = System.currentTimeMillis() + 30_000;
        observe();
        while (System.currentTimeMillis() < end && Thread.getAllStackTraces().keySet().stream()
            .anyMatch(thread -> !before.contains(thread) && !thread.isDaemon() && !(thread instanceof android.os.HandlerThread))) {
            Thread.sleep(20);
            observe();
        }
        observe();
    }

    /**
     * Fetches every queued download from its URL with its request headers into its destination and
     * sets its sizes and status; returns their ids.
     */
    List<Long> fetch() throws Exception {
        List<Long> fetched = new ArrayList<>();
        Map<Long, DownloadManager.Request> requests = ReflectionHelpers.getStaticField(ShadowDownloadManager.class, "requestMap");
        for (Map.Entry<Long, DownloadManager.Request> entry : new ArrayList<>(requests.entrySet())) {
            ShadowDownloadManager.ShadowRequest request = shadowOf(entry.getValue());
            if (request.getStatus() == DownloadManager.STATUS_SUCCESSFUL || request.getStatus() == DownloadManager.STATUS_FAILED) continue;
            HttpURLConnection connection = (HttpURLConnection) new URL(request.getUri().toString()).openConnection();
            for (Pair<String, String> header : request.getRequestHeaders()) connection.setRequestProperty(header.first, header.second);
            File destination = new File(request.getDestination().getPath());
            destination.getParentFile().mkdirs();
            try (InputStream input = connection.getInputStream()) {
                request.setTotalSize(Files.copy(input, destination.toPath(), StandardCopyOption.REPLACE_EXISTING));
                request.setBytesSoFar(request.getTotalSize());
                request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
            } catch (Exception error) {
                request.setStatus(DownloadManager.STATUS_FAILED);
            }
            fetched.add(entry.getKey());
        }
        return fetched;
    }

    /**
     * Android's part for the activity that the app started for a result: creates and shows it,
     * lets it run for a moment, closes it with Back and hands its result to MainActivity.
     */
    @SuppressWarnings("unchecked")
    void back() throws Exception {
        ShadowActivity.IntentForResult request = forResult.remove(0);
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(request.intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, request.intent).setup();
        for (int step = 0; step < 50; step++) {
            Thread.sleep(10);
            shadowMainLooper().idleFor(Duration.ofMillis(10));
        }
        controller.get().onBackPressed();
        controller.pause().stop().destroy();
        ShadowActivity player = shadowOf(controller.get());
        shadowOf(activity).receiveResult(request.intent, player.getResultCode(), player.getResultIntent());
        observe();
    }

    /** Runs the main looper task by task, noting each answer and what the device shows. */
    void observe() throws Exception {
        do {
            if (!shadowMainLooper().isIdle()) shadowMainLooper().runOneTask();
            List<Intent> latest = new ArrayList<>();
            for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) latest.add(0, intent);
            for (Intent intent : latest) {
                started.add(intent);
                shown.add("activity: " + (intent.getAction() != null ? intent.getAction() : intent.getComponent().getClassName()) + " " + intent.getData());
            }
            String script = shadowOf(webView).getLastEvaluatedJavascript();
            if (script != null && !script.equals(lastScript) && script.startsWith(FROM_NATIVE)) {
                lastScript = script;
                String data = script.substring(FROM_NATIVE.length(), script.length() - 1);
                answers.put(new JSONObject(data).getString("callbackId"), new JSONObject(data));
                shown.add(data);
            }
        } while (!shadowMainLooper().isIdle());
        List<ShadowActivity.IntentForResult> newlyOpen = new ArrayList<>();
        for (ShadowActivity.IntentForResult intent; (intent = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            if (intent.requestCode >= 0) newlyOpen.add(0, intent);
        }
        forResult.addAll(newlyOpen);
        List<Notification> posted = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        for (; notifications < posted.size(); notifications++) {
            Notification notification = posted.get(notifications);
            shown.add("notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                + " | " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        if (activity.getRequestedOrientation() != orientation) {
            orientation = activity.getRequestedOrientation();
            shown.add("orientation: " + orientation);
        }
    }
}
