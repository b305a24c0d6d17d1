/*
 * Base for the DAOs. Each instance builds its own open helper for dispensation.db at schema
 * version 1, and subclasses call open before using mDb and close after.
 */
package com.ixsalin.clinisys.dispensation.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public abstract class DAOBase {
    protected final static int    VERSION = 1;
    protected final static String NOM     = "dispensation.db";

    protected SQLiteDatabase mDb = null;
    protected DatabaseHandler mHandler = null;

    public DAOBase(Context pContext) {
        this.mHandler = new DatabaseHandler(pContext, NOM, null, VERSION);
    }

    public SQLiteDatabase open() {
        // Each call replaces mDb, and mDb stays null until the first open, so close needs an open
        // first.
        mDb = mHandler.getWritableDatabase();
        Log.e("VERSION_SQLITE",mDb.getVersion()+"");
        return mDb;
    }

    public void close() {
        mDb.close();
    }

    public SQLiteDatabase getDb() {
        return mDb;
    }
}
