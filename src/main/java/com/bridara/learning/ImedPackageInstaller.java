package com.bridara.learning;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Installs a downloaded package: extracts the job's archive into the package's storage root,
 * replacing an earlier install, and marks the job ready with its files and SQLite databases.
 * The archive stays, so a finished download can be installed again.
 */
final class ImedPackageInstaller {
    private static final byte[] SQLITE_HEADER = "SQLite format 3\u0000".getBytes(StandardCharsets.US_ASCII);

    private ImedPackageInstaller() {
    }

    static JSONObject install(Context context, String id) throws Exception {
        SharedPreferences preferences = context.getSharedPreferences(ImedDownloadsPlugin.PREFS, Context.MODE_PRIVATE);
        JSONObject allJobs = new JSONObject(preferences.getString("jobs", "{}"));
        JSONObject job = allJobs.optJSONObject(id);
        if (job == null) throw new Exception("Download not found");

        File root = ImedDownloadsPlugin.getPackageStorageRoot(context, id);
        JSONArray files = new JSONArray();
        JSONArray databases = new JSONArray();
        try (ZipFile archive = new ZipFile(job.getString("archive"))) {
            // Every path is checked before anything is written, so a bad archive installs nothing.
            for (Enumeration<? extends ZipEntry> entries = archive.entries(); entries.hasMoreElements(); ) {
                ImedDownloadsPlugin.safeName(entries.nextElement().getName());
            }
            ImedDownloadsPlugin.deleteTree(root);
            for (Enumeration<? extends ZipEntry> entries = archive.entries(); entries.hasMoreElements(); ) {
                ZipEntry entry = entries.nextElement();
                String name = ImedDownloadsPlugin.safeName(entry.getName());
                File target = new File(root, name);
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                File parent = target.getParentFile();
                if (!parent.isDirectory() && !parent.mkdirs()) throw new Exception("Could not create " + parent);
                try (InputStream input = archive.getInputStream(entry);
                     OutputStream output = new FileOutputStream(target)) {
                    byte[] buffer = new byte[65_536];
                    int count;
                    while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
                }
                files.put(name);
                if (isSqlite(target)) databases.put(name);
            }
        }

        job.put("state", "ready");
        job.put("root", root.getAbsolutePath());
        job.put("files", files);
        job.put("databases", databases);
        job.put("installedAt", System.currentTimeMillis());
        allJobs.put(id, job);
        preferences.edit().putString("jobs", allJobs.toString()).commit();
        return job;
    }

    private static boolean isSqlite(File file) throws Exception {
        byte[] header = new byte[SQLITE_HEADER.length];
        try (InputStream input = new FileInputStream(file)) {
            return input.read(header) == header.length && Arrays.equals(header, SQLITE_HEADER);
        }
    }
}
