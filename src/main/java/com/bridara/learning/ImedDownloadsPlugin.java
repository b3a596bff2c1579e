package com.bridara.learning;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.json.JSONArray;
import org.json.JSONObject;

@CapacitorPlugin(name = "ImedDownloads")
public class ImedDownloadsPlugin extends Plugin {
    static final String PREFS = "imed_download_jobs";

    private BroadcastReceiver downloadCompleteReceiver;

    @PluginMethod
    public void openExternalUrl(PluginCall call) {
        String rawUrl = call.getString("url", "");
        try {
            Uri uri = Uri.parse(rawUrl);
            String scheme = uri.getScheme();
            if (!"https".equalsIgnoreCase(scheme) || uri.getHost() == null) {
                call.reject("Only secure HTTPS links can be opened.");
                return;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
            JSObject result = new JSObject();
            result.put("opened", true);
            call.resolve(result);
        } catch (Exception error) {
            call.reject("No browser is available to open this video link.", error);
        }
    }

    @Override
    public void load() {
        super.load();
        registerDownloadReceiver();
    }

    @Override
    protected void handleOnDestroy() {
        if (downloadCompleteReceiver != null) {
            try {
                getContext().unregisterReceiver(downloadCompleteReceiver);
            } catch (Exception ignored) {}
            downloadCompleteReceiver = null;
        }
        super.handleOnDestroy();
    }

    private void registerDownloadReceiver() {
        downloadCompleteReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null || !DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
                    return;
                }
                long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                if (downloadId != -1) {
                    handleDownloadCompleted(downloadId);
                }
            }
        };
        try {
            IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                getContext().registerReceiver(downloadCompleteReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                getContext().registerReceiver(downloadCompleteReceiver, filter);
            }
        } catch (Exception ignored) {}
    }

    private JSONObject jobs() throws Exception {
        SharedPreferences preferences = getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        return new JSONObject(preferences.getString("jobs", "{}"));
    }

    private final Object readJobsLock = new Object();
    private JSONObject cachedReadJobs;
    private String cachedJobsJson;

    private JSONObject readJobs() throws Exception {
        synchronized (readJobsLock) {
            SharedPreferences preferences = getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String currentString = preferences.getString("jobs", "{}");
            if (cachedReadJobs == null || !currentString.equals(cachedJobsJson)) {
                cachedReadJobs = new JSONObject(currentString);
                cachedJobsJson = currentString;
            }
            return cachedReadJobs;
        }
    }

    private JSONObject readJob(String id) throws Exception {
        return readJobs().optJSONObject(id);
    }

    private synchronized void saveJobs(JSONObject next) {
        SharedPreferences preferences = getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        preferences.edit().putString("jobs", next.toString()).commit();
    }

    static String hash(String value) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
        StringBuilder builder = new StringBuilder();
        for (int index = 0; index < 16; index++) builder.append(String.format("%02x", digest[index]));
        return builder.toString();
    }

    static File getPackageStorageRoot(Context context, String id) throws Exception {
        File appStorageDir = context.getExternalFilesDir("storage");
        if (appStorageDir == null) {
            appStorageDir = new File(context.getFilesDir(), "imed/storage");
        }
        return new File(appStorageDir, hash(id));
    }

    @PluginMethod
    public void start(PluginCall call) {
        try {
            String id = call.getString("id");
            String url = call.getString("url");
            String authorization = call.getString("authorization");
            boolean replaceExisting = call.getBoolean("force", false);
            if (id == null || url == null) {
                call.reject("Missing download id or URL");
                return;
            }

            JSONObject allJobs = jobs();
            JSONObject existingJob = allJobs.optJSONObject(id);
            if (existingJob != null) {
                JSObject existingStatus = statusOf(existingJob);
                String existingState = existingStatus.getString("state");
                if (!replaceExisting && ("downloading".equals(existingState) || "paused".equals(existingState))) {
                    // Return existing live state instead of forcing a restart
                    call.resolve(existingStatus);
                    return;
                }

                long oldDownloadId = existingJob.optLong("downloadId", -1);
                if (oldDownloadId != -1) {
                    DownloadManager oldManager = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
                    oldManager.remove(oldDownloadId);
                }
            }

            File directory = new File(getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "imed-packages");
            if (!directory.exists() && !directory.mkdirs()) {
                call.reject("Could not create the private download directory");
                return;
            }

            File archive = new File(directory, hash(id) + ".zip");
            if (archive.exists()) archive.delete();

            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            if (authorization != null && !authorization.isEmpty()) {
                request.addRequestHeader("Authorization", authorization);
            }
            request.setTitle(call.getString("title", "iMed content"));
            request.setDescription("Downloading for offline use");
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
            request.setAllowedOverMetered(true);
            request.setAllowedOverRoaming(true);
            request.setDestinationInExternalFilesDir(getContext(), Environment.DIRECTORY_DOWNLOADS, "imed-packages/" + hash(id) + ".zip");

            DownloadManager manager = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
            long downloadId = manager.enqueue(request);

            JSONObject job = existingJob != null ? existingJob : new JSONObject();
            job.put("id", id);
            job.put("title", call.getString("title", "iMed content"));
            job.put("relativePath", call.getString("relativePath", id));
            job.put("kind", call.getString("kind", "qbank"));
            job.put("downloadId", downloadId);
            job.put("archive", archive.getAbsolutePath());
            job.put("state", "downloading");
            allJobs.put(id, job);
            saveJobs(allJobs);

            JSObject result = new JSObject();
            result.put("id", id);
            result.put("downloadId", downloadId);
            call.resolve(result);
        } catch (Exception error) {
            call.reject("Could not start download", error);
        }
    }

    @PluginMethod
    public void resume(PluginCall call) {
        try {
            String id = call.getString("id");
            String url = call.getString("url");
            String authorization = call.getString("authorization");
            if (id == null) {
                call.reject("Missing download id");
                return;
            }

            JSONObject allJobs = jobs();
            JSONObject existingJob = allJobs.optJSONObject(id);
            if (existingJob == null || url == null || url.isEmpty()) {
                call.reject("Cannot resume without download metadata or URL");
                return;
            }

            // Remove stuck/old download
            DownloadManager manager = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
            long oldId = existingJob.optLong("downloadId", -1);
            if (oldId != -1) {
                manager.remove(oldId);
            }

            File archiveFile = new File(existingJob.optString("archive"));
            if (archiveFile.exists()) {
                archiveFile.delete();
            }

            // Start fresh download
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            if (authorization != null && !authorization.isEmpty()) {
                request.addRequestHeader("Authorization", authorization);
            }
            request.setTitle(call.getString("title", existingJob.optString("title", "iMed content")));
            request.setDescription("Downloading for offline use");
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
            request.setAllowedOverMetered(true);
            request.setAllowedOverRoaming(true);
            request.setDestinationInExternalFilesDir(getContext(), Environment.DIRECTORY_DOWNLOADS, "imed-packages/" + hash(id) + ".zip");

            long downloadId = manager.enqueue(request);
            existingJob.put("downloadId", downloadId);
            existingJob.put("kind", call.getString("kind", existingJob.optString("kind", "qbank")));
            existingJob.put("state", "downloading");
            allJobs.put(id, existingJob);
            saveJobs(allJobs);

            JSObject result = new JSObject();
            result.put("id", id);
            result.put("downloadId", downloadId);
            result.put("state", "downloading");
            call.resolve(result);
        } catch (Exception error) {
            call.reject("Could not resume download", error);
        }
    }

    private JSObject statusOf(JSONObject job) throws Exception {
        return statusOf(job, true);
    }

    private JSObject statusOf(JSONObject job, boolean fullInventory) throws Exception {
        JSObject result = new JSObject();
        result.put("id", job.getString("id"));
        result.put("title", job.optString("title"));
        result.put("relativePath", job.optString("relativePath"));
        result.put("kind", job.optString("kind"));

        if ("ready".equals(job.optString("state"))) {
            String firstFile = "";
            File readyRoot = new File(job.optString("root", ""));
            JSONArray databases = job.optJSONArray("databases");
            JSONArray files = job.optJSONArray("files");
            if (databases != null && databases.length() > 0) {
                firstFile = databases.optString(0, "");
            } else if (files != null && files.length() > 0) {
                firstFile = files.optString(0, "");
            }
            boolean filesPresent = readyRoot.isDirectory() && !firstFile.isEmpty() && new File(readyRoot, firstFile).isFile();
            if (!filesPresent) {
                result.put("state", "missing");
                result.put("percent", 0);
                result.put("message", "Downloaded content is missing from this device. Download it again.");
                return result;
            }
            result.put("state", "ready");
            result.put("percent", 100);
            result.put("root", job.optString("root"));
            result.put("revision", job.optString("downloadId") + ":" + readyRoot.lastModified());
            result.put("installedAt", job.optString("installedAt"));
            result.put("fileCount", files != null ? files.length() : 0);
            if (fullInventory) {
                result.put("files", files);
                result.put("databases", databases);
            }
            return result;
        }

        DownloadManager manager = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
        try (Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(job.getLong("downloadId")))) {
            if (!cursor.moveToFirst()) {
                result.put("state", job.optString("state", "cancelled"));
                return result;
            }

            int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
            long loaded = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
            long total = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
            result.put("loadedBytes", Math.max(0, loaded));
            result.put("totalBytes", Math.max(0, total));
            result.put("percent", total > 0 ? Math.min(100, Math.round(loaded * 100.0 / total)) : 0);

            if (status == DownloadManager.STATUS_SUCCESSFUL) {
                result.put("state", "downloaded");
            } else if (status == DownloadManager.STATUS_FAILED) {
                int reason = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON));
                result.put("state", "error");
                result.put("reason", reason);
                String errorMessage = "Android download service error (" + reason + ").";
                if (reason == DownloadManager.ERROR_HTTP_DATA_ERROR) errorMessage = "The download connection was interrupted.";
                else if (reason == DownloadManager.ERROR_TOO_MANY_REDIRECTS) errorMessage = "The secure download link redirected too many times.";
                else if (reason == DownloadManager.ERROR_INSUFFICIENT_SPACE) errorMessage = "Not enough free storage on this device.";
                else if (reason == DownloadManager.ERROR_CANNOT_RESUME) errorMessage = "The connection was interrupted and could not resume.";
                result.put("message", errorMessage);
            } else if (status == DownloadManager.STATUS_PAUSED) {
                int pausedReason = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON));
                result.put("reason", pausedReason);
                if (pausedReason == DownloadManager.PAUSED_WAITING_TO_RETRY || 
                    pausedReason == DownloadManager.PAUSED_WAITING_FOR_NETWORK) {
                    result.put("state", "downloading");
                    result.put("message", "Connecting to content server...");
                } else {
                    result.put("state", "paused");
                    String msg = "Download paused.";
                    if (pausedReason == DownloadManager.PAUSED_QUEUED_FOR_WIFI) msg = "Waiting for Wi-Fi connection.";
                    result.put("message", msg);
                }
            } else {
                result.put("state", "downloading");
            }
        }
        return result;
    }

    @PluginMethod
    public void status(PluginCall call) {
        try {
            JSONObject job = readJob(call.getString("id", ""));
            if (job == null) {
                call.reject("Download not found");
                return;
            }
            call.resolve(statusOf(job, call.getBoolean("includeFiles", true)));
        } catch (Exception error) {
            call.reject("Could not read download status", error);
        }
    }

    @PluginMethod
    public void list(PluginCall call) {
        try {
            JSONObject allJobs = readJobs();
            JSArray result = new JSArray();
            java.util.Iterator<String> iterator = allJobs.keys();
            while (iterator.hasNext()) {
                result.put(statusOf(allJobs.getJSONObject(iterator.next()), call.getBoolean("includeFiles", true)));
            }
            JSObject response = new JSObject();
            response.put("jobs", result);
            call.resolve(response);
        } catch (Exception error) {
            call.reject("Could not list downloads", error);
        }
    }

    @PluginMethod
    public void cancel(PluginCall call) {
        try {
            String id = call.getString("id", "");
            JSONObject allJobs = jobs();
            JSONObject job = allJobs.optJSONObject(id);
            if (job != null) {
                ((DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE)).remove(job.optLong("downloadId"));
                new File(job.optString("archive")).delete();
                allJobs.remove(id);
                saveJobs(allJobs);
            }
            call.resolve();
        } catch (Exception error) {
            call.reject("Could not cancel download", error);
        }
    }

    static String safeName(String raw) throws Exception {
        String value = raw.replace('\\', '/');
        while (value.startsWith("./")) value = value.substring(2);
        if (value.startsWith("/") || value.matches("^[A-Za-z]:/.*")) throw new Exception("Archive contains an unsafe file path");
        for (String part : value.split("/")) {
            if (part.equals("..") || part.indexOf(':') >= 0 || part.indexOf('\u0000') >= 0) {
                throw new Exception("Archive contains an unsafe file path");
            }
        }
        return value;
    }

    @PluginMethod
    public void removeInstalledPackage(PluginCall call) {
        getBridge().execute(() -> {
            try {
                String id = call.getString("id", "");
                JSONObject allJobs = jobs();
                JSONObject job = allJobs.optJSONObject(id);
                if (job == null) {
                    call.resolve();
                    return;
                }
                String root = job.optString("root");
                if (root != null && !root.isEmpty()) {
                    File rootDir = new File(root);
                    if (rootDir.exists()) {
                        deleteTree(rootDir);
                    }
                }
                String archivePath = job.optString("archive");
                if (archivePath != null && !archivePath.isEmpty()) {
                    File archiveFile = new File(archivePath);
                    if (archiveFile.exists()) {
                        archiveFile.delete();
                    }
                }
                long downloadId = job.optLong("downloadId");
                DownloadManager manager = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
                manager.remove(downloadId);

                allJobs.remove(id);
                saveJobs(allJobs);
                call.resolve();
            } catch (Exception error) {
                call.reject("Could not remove installed package", error);
            }
        });
    }

    private synchronized JSObject extractArchiveInternal(String id, JSONObject job) throws Exception {
        return statusOf(ImedPackageInstaller.install(getContext().getApplicationContext(), id));
    }

    private void handleDownloadCompleted(long downloadId) {
        new Thread(() -> {
            try {
                JSONObject allJobs = jobs();
                String matchingJobId = null;
                JSONObject matchingJob = null;
                java.util.Iterator<String> iterator = allJobs.keys();
                while (iterator.hasNext()) {
                    String id = iterator.next();
                    JSONObject job = allJobs.optJSONObject(id);
                    if (job != null && job.optLong("downloadId", -1) == downloadId) {
                        matchingJobId = id;
                        matchingJob = job;
                        break;
                    }
                }
                if (matchingJobId != null && matchingJob != null) {
                    DownloadManager manager = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
                    try (Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(downloadId))) {
                        if (cursor != null && cursor.moveToFirst()) {
                            int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                            if (status == DownloadManager.STATUS_SUCCESSFUL) {
                                extractArchiveInternal(matchingJobId, matchingJob);
                                postPackageReadyNotification(matchingJob.optString("title", "iMed Content"));
                            }
                        }
                    }
                }
            } catch (Exception ignored) {}
        }).start();
    }

    private void postPackageReadyNotification(String title) {
        try {
            Context context = getContext();
            android.app.NotificationManager notificationManager = (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            String channelId = "imed_package_downloads";

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                android.app.NotificationChannel channel = new android.app.NotificationChannel(
                        channelId,
                        "iMed Study Content",
                        android.app.NotificationManager.IMPORTANCE_DEFAULT
                );
                channel.setDescription("Notifications when medical study content is downloaded and ready");
                notificationManager.createNotificationChannel(channel);
            }

            Intent intent = new Intent(context, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            android.app.PendingIntent pendingIntent = android.app.PendingIntent.getActivity(
                    context,
                    0,
                    intent,
                    android.app.PendingIntent.FLAG_UPDATE_CURRENT | android.app.PendingIntent.FLAG_IMMUTABLE
            );

            androidx.core.app.NotificationCompat.Builder builder = new androidx.core.app.NotificationCompat.Builder(context, channelId)
                    .setSmallIcon(android.R.drawable.stat_sys_download_done)
                    .setContentTitle("Content Ready: " + title)
                    .setContentText("Package downloaded and installed inside iMed. Tap to practice.")
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent);

            notificationManager.notify(title.hashCode(), builder.build());
        } catch (Exception ignored) {}
    }

    @PluginMethod
    public void finalizeDownload(PluginCall call) {
        new Thread(() -> {
            try {
                String id = call.getString("id", "");
                JSONObject allJobs = jobs();
                JSONObject job = allJobs.optJSONObject(id);
                if (job == null) {
                    call.reject("Download not found");
                    return;
                }
                JSObject initialStatus = statusOf(job);
                String state = initialStatus.getString("state");
                if (!"downloaded".equals(state) && !"ready".equals(state)) {
                    call.reject("Download is not complete");
                    return;
                }

                call.resolve(extractArchiveInternal(id, job));
            } catch (Exception error) {
                call.reject("Could not extract downloaded package: " + error.getMessage(), error);
            }
        }, "iMedExtraction").start();
    }

    @PluginMethod
    public void queryDatabase(PluginCall call) {
        getBridge().execute(() -> {
            SQLiteDatabase database = null;
            Cursor cursor = null;
            try {
                JSONObject job = readJob(call.getString("id", ""));
                if (job == null || !"ready".equals(job.optString("state"))) {
                    call.reject("Package is not installed");
                    return;
                }
                String sql = call.getString("sql", "").trim();
                if (!(sql.regionMatches(true, 0, "select", 0, 6) || sql.regionMatches(true, 0, "pragma", 0, 6)) || sql.contains(";")) {
                    call.reject("Only one read-only SQLite query is allowed");
                    return;
                }

                File root = new File(job.getString("root"));
                File databaseFile = new File(root, safeName(call.getString("path", "")));
                if (!databaseFile.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator) || !databaseFile.isFile()) {
                    call.reject("Database file not found");
                    return;
                }

                JSArray args = call.getArray("args", new JSArray());
                String[] values = new String[args.length()];
                boolean includeBlobs = call.getBoolean("includeBlobs", false);
                for (int index = 0; index < args.length(); index++) values[index] = args.isNull(index) ? null : String.valueOf(args.get(index));

                database = SQLiteDatabase.openDatabase(databaseFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
                cursor = database.rawQuery(sql, values);

                JSArray rows = new JSArray();
                String[] columns = cursor.getColumnNames();
                int count = 0;
                while (cursor.moveToNext()) {
                    count++;
                    if (count > 5000) throw new Exception("Query result is too large; request a smaller page");
                    JSObject row = new JSObject();
                    for (int column = 0; column < columns.length; column++) {
                        switch (cursor.getType(column)) {
                            case Cursor.FIELD_TYPE_NULL:
                                row.put(columns[column], JSONObject.NULL);
                                break;
                            case Cursor.FIELD_TYPE_INTEGER:
                                row.put(columns[column], cursor.getLong(column));
                                break;
                            case Cursor.FIELD_TYPE_FLOAT:
                                row.put(columns[column], cursor.getDouble(column));
                                break;
                            case Cursor.FIELD_TYPE_STRING:
                                row.put(columns[column], cursor.getString(column));
                                break;
                            default:
                                byte[] value = cursor.getBlob(column);
                                if (includeBlobs && value != null && value.length <= 4 * 1024 * 1024) {
                                    row.put(columns[column], Base64.encodeToString(value, Base64.NO_WRAP));
                                } else {
                                    row.put(columns[column], "");
                                }
                        }
                    }
                    rows.put(row);
                }
                JSObject result = new JSObject();
                result.put("rows", rows);
                call.resolve(result);
            } catch (Exception error) {
                call.reject("Could not query installed database", error);
            } finally {
                if (cursor != null) cursor.close();
                if (database != null) database.close();
            }
        });
    }

    @PluginMethod
    public void readFileRange(PluginCall call) {
        getBridge().execute(() -> {
            try {
                JSONObject job = readJob(call.getString("id", ""));
                if (job == null || !"ready".equals(job.optString("state"))) { call.reject("Package is not installed"); return; }
                File root = new File(job.getString("root")).getCanonicalFile();
                File file = new File(root, safeName(call.getString("path", ""))).getCanonicalFile();
                if (!file.getPath().startsWith(root.getPath() + File.separator) || !file.isFile()) { call.reject("PDF file not found"); return; }
                Long begin = PdfByteOffset.parse(call.getData().opt("begin"));
                Long end = PdfByteOffset.parse(call.getData().opt("end"));
                if (begin == null || end == null) { call.reject("Missing PDF byte range"); return; }
                long fileSize = file.length();
                long safeEnd = Math.min(end, fileSize);
                long requestedLength = safeEnd - begin;
                if (begin < 0 || begin >= fileSize || requestedLength <= 0 || requestedLength > 2 * 1024 * 1024) {
                    call.reject("Invalid or oversized PDF byte range");
                    return;
                }
                byte[] bytes = new byte[(int) requestedLength];
                try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
                    raf.seek(begin);
                    raf.readFully(bytes);
                }
                JSObject result = new JSObject();
                result.put("data", Base64.encodeToString(bytes, Base64.NO_WRAP));
                result.put("begin", begin);
                result.put("end", safeEnd);
                result.put("size", fileSize);
                call.resolve(result);
            } catch (Exception error) {
                call.reject("Could not read PDF byte range: " + error.getMessage(), error);
            }
        });
    }

    @PluginMethod
    public void readFile(PluginCall call) {
        getBridge().execute(() -> {
            try {
                JSONObject job = readJob(call.getString("id", ""));
                if (job == null || !"ready".equals(job.optString("state"))) {
                    call.reject("Package is not installed");
                    return;
                }
                File root = new File(job.getString("root"));
                File file = new File(root, safeName(call.getString("path", "")));
                if (!file.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator) || !file.isFile()) {
                    call.reject("File not found");
                    return;
                }
                if (file.length() > 16 * 1024 * 1024) {
                    call.reject("This file is too large to load into memory. Use the offline database reader.");
                    return;
                }
                ByteArrayOutputStream output = new ByteArrayOutputStream((int) file.length());
                byte[] buffer = new byte[65_536];
                try (FileInputStream input = new FileInputStream(file)) {
                    int count;
                    while ((count = input.read(buffer)) != -1) {
                        output.write(buffer, 0, count);
                    }
                }
                JSObject result = new JSObject();
                result.put("data", Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP));
                call.resolve(result);
            } catch (Exception error) {
                call.reject("Could not read installed file", error);
            }
        });
    }

    @PluginMethod
    public void openVideo(PluginCall call) {
        try {
            JSONObject job = readJob(call.getString("id", ""));
            if (job == null || !"ready".equals(job.optString("state"))) {
                call.reject("Package is not installed");
                return;
            }
            File root = new File(job.getString("root")).getCanonicalFile();
            File file = new File(root, safeName(call.getString("path", ""))).getCanonicalFile();
            if (!file.getPath().startsWith(root.getPath() + File.separator) || !file.isFile()) {
                call.reject("File not found");
                return;
            }
            Intent intent = new Intent(getContext(), OfflineVideoActivity.class);
            intent.putExtra("path", file.getPath());
            JSObject data = call.getData();
            intent.putExtra("position", Math.max(0, data.optInt("position", 0)));
            JSONArray subtitles = call.getArray("subtitles");
            JSONArray safeSubtitles = new JSONArray();
            if (subtitles != null) {
                for (int index = 0; index < Math.min(subtitles.length(), 20); index++) {
                    JSONObject subtitle = subtitles.optJSONObject(index);
                    if (subtitle == null) continue;
                    String format = subtitle.optString("format", "").toLowerCase();
                    if (!("vtt".equals(format) || "srt".equals(format) || "ass".equals(format) || "ssa".equals(format))) continue;
                    try {
                        File subtitleFile = new File(root, safeName(subtitle.optString("path", ""))).getCanonicalFile();
                        if (subtitleFile.getPath().startsWith(root.getPath() + File.separator) && subtitleFile.isFile()) {
                            JSONObject safe = new JSONObject();
                            safe.put("path", subtitleFile.getPath());
                            safe.put("label", subtitle.optString("label", "Subtitles"));
                            safe.put("language", subtitle.optString("language", "und"));
                            safe.put("format", format);
                            safeSubtitles.put(safe);
                        }
                    } catch (Exception ignored) {}
                }
            }
            intent.putExtra("subtitles", safeSubtitles.toString());
            getActivity().runOnUiThread(() -> {
                try {
                    startActivityForResult(call, intent, "videoClosed");
                } catch (Exception error) {
                    call.reject("Could not start Android player", error);
                }
            });
        } catch (Exception error) {
            call.reject("Could not open downloaded lecture", error);
        }
    }

    @ActivityCallback
    private void videoClosed(PluginCall call, ActivityResult result) {
        if (call == null) return;
        Intent intent = result.getData();
        JSObject output = new JSObject();
        output.put("position", intent != null ? intent.getLongExtra("position", 0) : 0);
        output.put("duration", intent != null ? intent.getLongExtra("duration", 0) : 0);
        output.put("completed", intent != null && intent.getBooleanExtra("completed", false));
        if (intent != null && intent.hasExtra("error")) output.put("error", intent.getStringExtra("error"));
        call.resolve(output);
    }

    @PluginMethod
    public void fileInfo(PluginCall call) {
        try {
            JSONObject job = readJob(call.getString("id", ""));
            if (job == null || !"ready".equals(job.optString("state"))) {
                call.reject("Package is not installed");
                return;
            }
            File root = new File(job.getString("root"));
            File file = new File(root, safeName(call.getString("path", "")));
            if (!file.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator) || !file.isFile()) {
                call.reject("File not found");
                return;
            }
            JSObject result = new JSObject();
            result.put("size", file.length());
            result.put("uri", Uri.fromFile(file).toString());
            call.resolve(result);
        } catch (Exception error) {
            call.reject("Could not inspect installed file", error);
        }
    }

    @PluginMethod
    public void fileUri(PluginCall call) {
        try {
            JSONObject job = readJob(call.getString("id", ""));
            File root = new File(job.getString("root"));
            File file = new File(root, safeName(call.getString("path", "")));
            if (!file.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator) || !file.isFile()) {
                call.reject("File not found");
                return;
            }
            JSObject result = new JSObject();
            result.put("uri", Uri.fromFile(file).toString());
            call.resolve(result);
        } catch (Exception error) {
            call.reject("Could not resolve installed file", error);
        }
    }

    @PluginMethod
    public void setDeviceOrientation(PluginCall call) {
        String orientation = call.getString("orientation", "default");
        getActivity().runOnUiThread(() -> {
            try {
                if ("landscape".equalsIgnoreCase(orientation)) {
                    MainActivity.setOrientationLocked(true);
                    getActivity().setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                } else if ("portrait".equalsIgnoreCase(orientation)) {
                    MainActivity.setOrientationLocked(true);
                    getActivity().setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else if ("unlocked".equalsIgnoreCase(orientation) || "sensor".equalsIgnoreCase(orientation)) {
                    MainActivity.setOrientationLocked(true);
                    getActivity().setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
                } else {
                    MainActivity.setOrientationLocked(false);
                    if (getActivity() instanceof MainActivity) {
                        ((MainActivity) getActivity()).applyDefaultOrientationPolicy();
                    }
                }
                call.resolve();
            } catch (Exception error) {
                call.reject("Failed to set orientation: " + error.getMessage());
            }
        });
    }

    @PluginMethod
    public void saveToPublicDownloads(PluginCall call) {
        try {
            String filename = call.getString("filename", "export.pdf");
            String base64Data = call.getString("base64", "");
            String mimeType = call.getString("mimeType", "application/pdf");
            boolean openAfterSave = call.getBoolean("openAfterSave", true);

            if (base64Data == null || base64Data.isEmpty()) {
                call.reject("Missing file data");
                return;
            }

            byte[] fileBytes = Base64.decode(base64Data, Base64.DEFAULT);
            Uri saveUri = null;
            String savePath = "Downloads/" + filename;

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                android.content.ContentResolver resolver = getContext().getContentResolver();
                android.content.ContentValues values = new android.content.ContentValues();
                values.put(android.provider.MediaStore.MediaColumns.DISPLAY_NAME, filename);
                values.put(android.provider.MediaStore.MediaColumns.MIME_TYPE, mimeType);
                values.put(android.provider.MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
                values.put(android.provider.MediaStore.MediaColumns.IS_PENDING, 1);

                saveUri = resolver.insert(android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                if (saveUri == null) {
                    throw new Exception("Could not create public download entry");
                }

                try (java.io.OutputStream out = resolver.openOutputStream(saveUri)) {
                    if (out == null) {
                        throw new Exception("Could not open output stream for download");
                    }
                    out.write(fileBytes);
                    out.flush();
                }

                values.clear();
                values.put(android.provider.MediaStore.MediaColumns.IS_PENDING, 0);
                resolver.update(saveUri, values, null, null);
            } else {
                File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                if (!downloadsDir.exists() && !downloadsDir.mkdirs()) {
                    throw new Exception("Could not access Downloads directory");
                }
                File file = new File(downloadsDir, filename);
                if (!file.getCanonicalPath().startsWith(downloadsDir.getCanonicalPath() + File.separator)) {
                    throw new Exception("Invalid file name");
                }
                try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
                    out.write(fileBytes);
                    out.flush();
                }
                savePath = file.getAbsolutePath();

                try {
                    saveUri = androidx.core.content.FileProvider.getUriForFile(
                        getContext(),
                        getContext().getPackageName() + ".fileprovider",
                        file
                    );
                } catch (Exception ignored) {
                    saveUri = Uri.fromFile(file);
                }
            }

            if (openAfterSave && saveUri != null) {
                try {
                    Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                    viewIntent.setDataAndType(saveUri, mimeType);
                    viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    Intent chooser = Intent.createChooser(viewIntent, "Open " + filename);
                    chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getContext().startActivity(chooser);
                } catch (Exception openError) {
                    // Fail gracefully without crashing if no app can open it (file is still successfully saved!)
                }
            }

            JSObject resultObj = new JSObject();
            resultObj.put("success", true);
            resultObj.put("filePath", savePath);
            if (saveUri != null) {
                resultObj.put("uri", saveUri.toString());
            }
            call.resolve(resultObj);

        } catch (Exception error) {
            call.reject("Could not save to Downloads: " + error.getMessage(), error);
        }
    }

    static void deleteTree(File path) {
        if (path == null || !path.exists()) return;
        File[] children = path.listFiles();
        if (children != null) for (File child : children) deleteTree(child);
        path.delete();
    }
}
