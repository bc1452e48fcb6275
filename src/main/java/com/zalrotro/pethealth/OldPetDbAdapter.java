/*
 * Opens an existing SQLite database file, named by DB_NAME, for reading only. Its tables are read
 * as a single json column. The helper's onCreate and onUpgrade do nothing, so it never creates or
 * changes a schema. Callers check oldDatabaseExists, call open, use the fetch methods and then
 * close. A fetch before open fails because mDbOld is still null.
 */
package com.zalrotro.pethealth;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

public class OldPetDbAdapter {
    
	private static String DB_NAME = "phdb10112";
	
	private DatabaseHelper mDbHelperOld;
    private SQLiteDatabase mDbOld;

    private final Context mCtx;

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DB_NAME, null, 1);
        }

    	@Override
        public void onCreate(SQLiteDatabase db) {
        
        }
    	
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        
		}
        
    }
        
    public OldPetDbAdapter(Context ctx) {
        this.mCtx = ctx;
    }

    public OldPetDbAdapter open() throws SQLException {
        mDbHelperOld = new DatabaseHelper(mCtx);
        // SQLiteOpenHelper creates an empty file when none exists, so checking oldDatabaseExists
        // first keeps this from making a database without tables.
        mDbOld = mDbHelperOld.getReadableDatabase();
        return this;
    }

    public void close() {
        // Throws if open was never called, since mDbHelperOld is only set there.
        mDbHelperOld.close();
    }
    
    public boolean oldDatabaseExists(){
    	// Checks the file path directly, so it works before open and does not create anything.
    	File dbFile = new File("/data/data/com.zalrotro.pethealth/databases/" + DB_NAME);
    	return dbFile.exists();
    }
    
    public Cursor fetchAllPets() {
    	return mDbOld.rawQuery("select json from PetsModel", null);
    }
    
    public Cursor fetchAccount() {
    	return mDbOld.rawQuery("select json from Account", null);
    }
    
    public Cursor fetchAllAppointments() {
    	return mDbOld.rawQuery("select json from AppointmentsModel", null);
    }
    
    public Cursor fetchAllTables() {
    	// Lists the table names, which lets a caller see which of the json tables are present
    	// before querying them.
    	return mDbOld.rawQuery("select name from sqlite_master where type='table'", null);
    }
 
}
