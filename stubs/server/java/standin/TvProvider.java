// Stand-in for the TV's home-screen provider (the platform's TvContract authority), which the TV, not the app, holds.
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Keeps the rows of each table ({@code channel}, {@code preview_program}, {@code watch_next_program}, ...) in memory,
 * by {@code _id}. Ids grow per table and are never reused, as the TV's. {@code <table>} is every row of the table,
 * {@code <table>/<id>} one row; selections are not read.
 */
public class TvProvider extends ContentProvider {

    private final Map<String, TreeMap<Long, ContentValues>> mTables = new LinkedHashMap<>();
    private final Map<String, Long> mLastIds = new LinkedHashMap<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<ContentValues> rows = rows(uri);
        Set<String> columns = new LinkedHashSet<>();
        columns.add("_id");
        if (projection != null) {
            columns.addAll(Arrays.asList(projection));
        } else {
            for (ContentValues row : rows) {
                columns.addAll(row.keySet());
            }
        }
        MatrixCursor cursor = new MatrixCursor(columns.toArray(new String[0]));
        for (ContentValues row : rows) {
            Object[] values = new Object[columns.size()];
            int i = 0;
            for (String column : columns) {
                values[i++] = row.get(column);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        String table = uri.getPathSegments().get(0);
        long id = mLastIds.getOrDefault(table, 0L) + 1;
        mLastIds.put(table, id);
        ContentValues row = new ContentValues(values);
        row.put("_id", id);
        table(table).put(id, row);
        return ContentUris.withAppendedId(Uri.parse("content://" + uri.getAuthority() + "/" + table), id);
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        List<ContentValues> rows = rows(uri);
        for (ContentValues row : rows) {
            row.putAll(values);
        }
        return rows.size();
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        List<ContentValues> rows = rows(uri);
        for (ContentValues row : rows) {
            table(uri.getPathSegments().get(0)).remove(row.getAsLong("_id"));
        }
        return rows.size();
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    private TreeMap<Long, ContentValues> table(String name) {
        return mTables.computeIfAbsent(name, k -> new TreeMap<>());
    }

    private List<ContentValues> rows(Uri uri) {
        List<String> segments = uri.getPathSegments();
        TreeMap<Long, ContentValues> table = table(segments.get(0));
        List<ContentValues> rows = new ArrayList<>();
        if (segments.size() > 1) {
            ContentValues row = table.get(Long.parseLong(segments.get(1)));
            if (row != null) {
                rows.add(row);
            }
        } else {
            rows.addAll(table.values());
        }
        return rows;
    }
}
