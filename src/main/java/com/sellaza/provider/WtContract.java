/*
 * Names the content URI, MIME types, authority and column names for the wt provider. contentUri
 * can use AUTHORITY before its declaration because a constant string is inlined.
 */
package com.sellaza.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public class WtContract {
	public static final class WtColumns implements BaseColumns {
		public static final Uri contentUri = Uri.parse("content://"
				+ WtColumns.AUTHORITY + "/wt");
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/ok121.wt";
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/ok121.wt.item";
		public static final String AUTHORITY = "com.sellaza.wt";
		public static final String CITY_ID = "id";
		public static final String CITY_NAME = "name";
		public static final String DATA = "d";
		public static final String TIME = "time";
	}
}
