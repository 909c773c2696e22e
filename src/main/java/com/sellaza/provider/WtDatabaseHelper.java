/*
 * Creates and upgrades the SQLite file wt.db with one wt table: an autoincrement _id, text id and
 * name, blob columns d through i, and a time column.
 */
package com.sellaza.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class WtDatabaseHelper extends SQLiteOpenHelper{

    public WtDatabaseHelper(Context context) {
        // Version 2; raising it makes onUpgrade run on databases created with a lower version.
        super(context, "wt.db", null, 2);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.beginTransaction();
        try{
            db.execSQL("CREATE TABLE wt (_id INTEGER PRIMARY KEY AUTOINCREMENT ,"
                    + "id VARCHAR,"
                    + "name VARCHAR,"
                    + "d BLOB,"
                    + "e BLOB,"
                    + "f BLOB,"
                    + "g BLOB,"
                    + "h BLOB,"
                    + "i BLOB,"
                    + "time  long);");
        db.setTransactionSuccessful();
        }finally{
             db.endTransaction();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only the step from version 1 is handled, adding e through i so upgraded and fresh
        // databases end with the same columns. A higher version needs its own branch here.
        if(oldVersion==1){
            try{
                db.beginTransaction();
                db.execSQL("alter table wt add e BLOB;");
                db.execSQL("alter table wt add f BLOB;");
                db.execSQL("alter table wt add g BLOB;");
                db.execSQL("alter table wt add h BLOB;");
                db.execSQL("alter table wt add i BLOB;");
                db.setTransactionSuccessful();
            }finally {
                db.endTransaction();
            }
        }
    }
}
