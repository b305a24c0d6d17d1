/*
 * Builds the SQLite schema for the clinique, user and demande tables when the database is first
 * created, and rebuilds it when the stored version is lower than the requested one.
 */
package com.ixsalin.clinisys.dispensation.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHandler extends SQLiteOpenHelper{
    public DatabaseHandler(Context context, String name,
                           SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS clinique(idCli TEXT PRIMARY KEY,nomCli TEXT, codCli TEXT, isActive TEXT, urlCli TEXT, urlLocalCli TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS user(id integer PRIMARY KEY AUTOINCREMENT,userName TEXT, passWord TEXT, codeMed TEXT, codeCli TEXT, statu TEXT, active TEXT, isInf TEXT, islocal TEXT, description TEXT, etage TEXT, codePin TEXT , isBlocked TEXT , DateBlockage TEXT , token TEXT )");
        // The demande definition comes from DemandeDAO, so the DAO's positional column reads and
        // this schema share one source.
        db.execSQL(DemandeDAO.TABLE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion,int newVersion) {
        // When the version rises, clinique and user are dropped and recreated empty, but demande
        // is only created if missing, so its stored rows are kept.
        db.execSQL("DROP TABLE IF EXISTS clinique;");
        db.execSQL("CREATE TABLE IF NOT EXISTS clinique(idCli TEXT PRIMARY KEY,nomCli TEXT, codCli TEXT, isActive TEXT, urlCli TEXT, urlLocalCli TEXT)");
        db.execSQL("DROP TABLE IF EXISTS user;");
        db.execSQL("CREATE TABLE IF NOT EXISTS user(id integer PRIMARY KEY AUTOINCREMENT,userName TEXT, passWord TEXT, codeMed TEXT, codeCli TEXT, statu TEXT, active TEXT, isInf TEXT, islocal TEXT, description TEXT, etage TEXT, codePin TEXT , isBlocked TEXT , DateBlockage TEXT , token TEXT )");
        db.execSQL(DemandeDAO.TABLE_CREATE);
    }
}
