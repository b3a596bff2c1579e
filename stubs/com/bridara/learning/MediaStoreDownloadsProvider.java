// Stand-in for the device's MediaStore Downloads provider (authority "media"), which Robolectric
// lacks: keeps each inserted entry and writes its bytes to target/media/<relative path>/<name>.
package com.bridara.learning;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

/**
 * Ids count up from one by entry count. update merges values into the stored entry and reports one
 * row. openFile creates missing folders before opening. query and getType give null and delete
 * removes nothing, unlike the device provider, which returns a cursor for queries.
 */
public class MediaStoreDownloadsProvider extends ContentProvider {
    /** Each entry by id: display name, MIME type, relative path and pending flag. */
    public final Map<Long, ContentValues> entries = new HashMap<>();

    public File file(Uri uri) {
        ContentValues entry = entries.get(ContentUris.parseId(uri));
        return new File(new File("target/media", entry.getAsString(MediaStore.MediaColumns.RELATIVE_PATH)),
            entry.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
        long id = entries.size() + 1;
        entries.put(id, new ContentValues(values));
        return ContentUris.withAppendedId(uri, id);
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = file(uri);
        file.getParentFile().mkdirs();
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        entries.get(ContentUris.parseId(uri)).putAll(values);
        return 1;
    }

    @Override public boolean onCreate() {
        return true;
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override public String getType(Uri uri) {
        return null;
    }

    @Override public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
}
