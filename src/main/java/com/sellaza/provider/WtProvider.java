/*
 * Exposes the wt table through a ContentProvider. The path wt addresses all rows, and wt/<number>
 * narrows delete, update and query to rows whose id column equals that number. Insert accepts only
 * the collection URI. Each write notifies the content resolver, and query cursors watch the URI
 * they were built from.
 */
package com.sellaza.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.sellaza.provider.WtContract.WtColumns;

import java.util.HashMap;

public class WtProvider extends ContentProvider{
	/**
	 * Created in onCreate; the database file opens on the first getReadableDatabase or
	 * getWritableDatabase call.
	 */
	private WtDatabaseHelper dbHelper;
	private static final UriMatcher uriMatcher;
	private static final int WT = 1;
	private static final int WT_ID = 2;
	private static HashMap<String, String> projectionMap;

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int count;
        switch (uriMatcher.match(uri)) {
            case WT:
                count = db.delete("wt", selection, selectionArgs);
                break;
            case WT_ID:
                // Segment 0 is "wt" and segment 1 is the number. The filter is on the text id
                // column, not _id, and a caller's selection is ANDed in inside parentheses.
                String id =  uri.getPathSegments().get(1);
                count = db.delete("wt", "id=" + id + (!TextUtils.isEmpty(selection) ? " AND (" +selection+ ')' : ""), selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Notifies on the URI as given, even when count is 0.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
	}

	@Override
	public String getType(Uri uri) {
        switch (uriMatcher.match(uri)) {
            case WT:
                return WtColumns.CONTENT_TYPE;
            case WT_ID:
                return WtColumns.CONTENT_ITEM_TYPE;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		// A wt/<number> URI is rejected here.
		if (uriMatcher.match(uri) != WT) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		ContentValues values;
		if (initialValues != null) {
			// Works on a copy; a null argument becomes an empty ContentValues.
			values = new ContentValues(initialValues);
		} else {
			values = new ContentValues();
		}

		SQLiteDatabase db = dbHelper.getWritableDatabase();
		long rowId = db.insert("wt", null, values);
		// SQLiteDatabase.insert returns -1 on failure, which is turned into a SQLException below.
		if (rowId >= 0) {
			// The returned URI carries the new _id, while delete, update and query read a path
			// number as the id column.
			Uri wtUri = ContentUris.withAppendedId(WtColumns.contentUri, rowId);
			getContext().getContentResolver().notifyChange(wtUri, null);
			return wtUri;
		}
		throw new SQLException("Failed to insert row into " + uri);
	}

	@Override
	public boolean onCreate() {
		dbHelper = new WtDatabaseHelper(getContext());
        
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		 SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
	        qb.setTables("wt");

	        switch (uriMatcher.match(uri)) {
	            case WT:
	                // Column names in the projection are translated through projectionMap, which
	                // covers id, name, d, time and e.
	                qb.setProjectionMap(projectionMap);
	                break;
	            case WT_ID:
	                qb.setProjectionMap(projectionMap);
	                // appendWhere is ANDed with the caller's selection.
	                qb.appendWhere("id=" + uri.getPathSegments().get(1));
	                break;
	            default:
	                throw new IllegalArgumentException("Unknown URI " + uri);
	        }

	        // If no sort order is specified use the default
	        String orderBy;
	        if (TextUtils.isEmpty(sortOrder)) {
	            // With no sort order given, rows with the newest _id come first.
	            orderBy = "_id desc";
	        } else {
	            orderBy = sortOrder;
	        }
	        
	        // Get the database and run the query
	        SQLiteDatabase db = dbHelper.getReadableDatabase();
	        Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, orderBy);

	        // Tell the cursor what uri to watch, so it knows when its source data changes
	        c.setNotificationUri(getContext().getContentResolver(), uri);
	        return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int count;
        switch (uriMatcher.match(uri)) {
            case WT:
                count = db.update("wt", values, selection, selectionArgs);
                break;
            case WT_ID:
                String id = uri.getPathSegments().get(1);
                // Uses the same id filter as delete; selectionArgs bind only the placeholders in
                // the caller's selection.
                count = db.update("wt", values, "id=" +  id + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
	}
	
	static {
		// NO_MATCH makes unknown URIs match as -1, which every switch sends to its default and an
		// IllegalArgumentException. The "#" wildcard matches only digits.
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI(WtColumns.AUTHORITY, "wt", WT);
		uriMatcher.addURI(WtColumns.AUTHORITY, "wt/#", WT_ID);
		
		// _id and columns f through i are not mapped.
		projectionMap = new HashMap<String, String>();
		projectionMap.put(WtColumns.CITY_ID, WtColumns.CITY_ID);
		projectionMap.put(WtColumns.CITY_NAME, WtColumns.CITY_NAME);
		projectionMap.put(WtColumns.DATA, WtColumns.DATA);
		projectionMap.put(WtColumns.TIME, WtColumns.TIME);	
		projectionMap.put("e", "e");
	}
}
