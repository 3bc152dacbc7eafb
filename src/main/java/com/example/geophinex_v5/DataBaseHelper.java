/*
 * Stores survey records in one SQLite table, one row per survey, keyed by an autoincrement s_no
 * that is separate from the text id column. Inserts start each row with file_status "0". Updates
 * and status changes find rows by the id column, while single-row reads and deletes use s_no, so
 * callers must know which key they hold. Every column except s_no is TEXT, numbers included.
 */
package com.example.geophinex_v5;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DataBaseHelper extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "GP_DB";
    public static final String TABLE_NAME = "survays";
    public static final String COL_1 = "id";
    public static final String COL_2 = "timestamp";
    public static final String COL_3 = "min_depth";
    public static final String COL_4 = "max_depth";
    public static final String COL_5 = "tbhd";
    public static final String COL_6 = "client_name";
    public static final String COL_7 = "location";
    public static final String COL_8 = "notes";
    public static final String COL_9 = "h_range";
    public static final String COL_10 = "file_status";

    public DataBaseHelper(Context context) {
        // Schema version 1; raising this number makes Android call onUpgrade on existing installs.
        super(context,DATABASE_NAME,null,1);
    }
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Column order here fixes the positions a select * returns, from s_no at 0 and id at 1
        // through file_status at 10, and callers that read with getString by index depend on it.
        db.execSQL("create table " + TABLE_NAME +" (s_no INTEGER PRIMARY KEY AUTOINCREMENT," +
                "id TEXT," +
                "timestamp TEXT," +
                "min_depth TEXT," +
                "max_depth TEXT," +
                "tbhd TEXT," +
                "client_name TEXT,"+
                "location TEXT," +
                "notes TEXT," +
                "h_range TEXT," +
                "file_status TEXT"+
                ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drops every stored survey and recreates an empty table, so an upgrade keeps no data.
        db.execSQL("DROP TABLE IF EXISTS "+TABLE_NAME);
        onCreate(db);
    }

    public boolean insertData(String id,String time_stamp,String min_depth ,String max_depth,String tbhd,String client_name,String location,String notes,String h_range) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(COL_1,id);
        contentValues.put(COL_2,time_stamp);
        contentValues.put(COL_3,min_depth);
        contentValues.put(COL_4,max_depth);
        contentValues.put(COL_5,tbhd);
        contentValues.put(COL_6,client_name);
        contentValues.put(COL_7,location);
        contentValues.put(COL_8,notes);
        contentValues.put(COL_9,h_range);
        // New rows always start with status "0"; among these methods only update_file_status
        // changes it afterwards.
        contentValues.put(COL_10,"0");
        long result = db.insert(TABLE_NAME,null ,contentValues);
        // SQLiteDatabase.insert returns -1 when the row could not be written, which becomes false
        // here.
        if(result == -1)
            return false;
        else
            return true;
    }

    public Cursor getAllData() {
        SQLiteDatabase db = this.getWritableDatabase();
        // The caller owns the returned cursor and must close it.
        return db.rawQuery("select * from "+TABLE_NAME,null);
    }

    public Cursor getData(String item) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Looks up by s_no, the autoincrement key, not by id; an unmatched value yields an empty
        // cursor rather than null.
        return db.rawQuery("select * from "+TABLE_NAME+" WHERE s_no=?",new String[] { String.valueOf(item) });
    }

    public boolean updateData(String id,String time_stamp,String min_depth ,String max_depth,String tbhd,String client_name,String location,String notes,String h_range) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(COL_1,id);
        contentValues.put(COL_2,time_stamp);
        contentValues.put(COL_3,min_depth);
        contentValues.put(COL_4,max_depth);
        contentValues.put(COL_5,tbhd);
        contentValues.put(COL_6,client_name);
        contentValues.put(COL_7,location);
        contentValues.put(COL_8,notes);
        contentValues.put(COL_9,h_range);
        // SQLite column names are case-insensitive, so "ID" matches the id column; every row
        // sharing this id is overwritten, and true is returned whatever number of rows changed.
        db.update(TABLE_NAME,contentValues,"ID = ?",new String[] { id });
        return true;
    }

    public boolean update_file_status(String id,String file_status) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(COL_10,file_status);
        // Changes only file_status, for every row whose id matches; true is returned even when
        // nothing matched.
        db.update(TABLE_NAME,contentValues,"ID = ?",new String[] { id });
        return true;
    }

    public Integer deleteData(String s_no) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Returns how many rows were removed, 0 when no row has this s_no.
        return db.delete(TABLE_NAME,"s_no = ?",new String[] {s_no});
    }

}
