/*
 * Stores requests as JSON text in the demande table, with the bon number, user name and clinic
 * code as lookup columns. Saving serializes the whole DemandeRecuperation with Gson, and reading
 * parses the json column back into that type; listing returns only bon numbers. Every public
 * method opens the database itself and closes it before returning, so callers do no opening or
 * closing of their own.
 */
package com.ixsalin.clinisys.dispensation.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.ixsalin.clinisys.dispensation.helper.MessageLog;
import com.ixsalin.clinisys.dispensation.model.DemandeRecuperation;
import com.google.gson.Gson;

import java.util.ArrayList;

public class DemandeDAO extends DAOBase {

    /**
     * This column order fixes the positional reads below, where index 1 is numBon and index 2 is
     * json.
     */
    public static final String  TABLE_CREATE = "CREATE TABLE IF NOT EXISTS demande"
            + "("
            + "idDemande integer PRIMARY KEY AUTOINCREMENT,"
            + "numBon TEXT, "
            + "json TEXT, "
            + "userName TEXT, "
            + "codCli TEXT"
            + ")";
    private static final String TABLE_NAME   = "demande";
    private static final String KEY_IDDEMANDE      = "idDemande";
    private static final String KEY_NUMBON              = "numBon";
    private static final String KEY_JSON          = "json";
    private static final String KEY_USERNAME            = "userName";
    private static final String KEY_CODCLI            = "codCli";
    public static final  String TABLE_DROP   = "DROP TABLE IF EXISTS " + TABLE_NAME + ";";


    public DemandeDAO(Context context) {
        super(context);
    }

    /**
     * A single Gson instance is created with each DAO and used both to write and to read the json
     * column.
     */
    Gson gson = new Gson();

    public Boolean addDemande(DemandeRecuperation demandeRecuperation, String username , String codCli) {
        try {
            open();
            ContentValues valeur = new ContentValues();
            // A null id lets the AUTOINCREMENT key assign the next value.
            valeur.putNull(KEY_IDDEMANDE);
            valeur.put(KEY_NUMBON, demandeRecuperation.getNumBon());
            valeur.put(KEY_JSON, gson.toJson(demandeRecuperation));
            valeur.put(KEY_USERNAME, username);
            valeur.put(KEY_CODCLI, codCli);
            // insert returns -1 when the row could not be written; any other value is the new row
            // id.
            if ((mDb.insert(TABLE_NAME, null, valeur)) == -1) {
                close();
                return false;
            } else {
                close();
                return true;

            }
        } catch (Exception e) {
            close();
            return false;
        }
    }

    public DemandeRecuperation getDemandeByNumBonAndUserAndCodCli(String numBon , String username , String codCli) {
        // When no row matches, this empty object is returned as it is, so the caller gets an empty
        // object rather than null.
        DemandeRecuperation demandeRecuperation = new DemandeRecuperation();
        Cursor cur = null;
        try {
            open();
            cur = mDb.rawQuery("select * from " + TABLE_NAME + " where " + KEY_NUMBON + " = ? and " + KEY_USERNAME + " = ? and " + KEY_CODCLI + " = ?",
                    new String[]{String.valueOf(numBon), String.valueOf(username), String.valueOf(codCli)});
            // Each pass rewinds to the first row and steps forward i rows. With two matches, the
            // second row's JSON is parsed last and is the one returned.
            for (int i = 0; i < cur.getCount(); i++) {
                if (cur != null && cur.moveToFirst()) {
                    cur.move(i);
                    String json = cur.getString(2);
                    demandeRecuperation = gson.fromJson(json, DemandeRecuperation.class);
                }
            }
            cur.close();
            close();
            return demandeRecuperation;

        } catch (Exception e) {
            MessageLog.CatchMessage(new Exception().getStackTrace(), e);
            if (cur != null) {
                cur.close();
            }
            if (mDb != null) {
                close();
            }
        }

        return demandeRecuperation;
    }

    /**
     * Returns the numBon column (index 1) of every row stored by this user in this clinic.
     */
    public ArrayList<String> getAllDemandeByCodCliAndUser(String codeClinique,String user) {
        ArrayList<String> list = new ArrayList<>();
        try {
            open();
            Cursor cur = mDb.rawQuery("select * from " + TABLE_NAME + " where " + KEY_CODCLI + " = ? and " + KEY_USERNAME + " = ?",
                    new String[]{String.valueOf(codeClinique), String.valueOf(user)});
            // This uses the same rewind-and-step walk as above, and an empty result leaves the
            // list empty.
            for (int i = 0; i < cur.getCount(); i++) {
                if (cur != null && cur.moveToFirst()) {
                    cur.move(i);
                    list.add(cur.getString(1));
                }
            }
            cur.close();
            close();

        } catch (Exception e) {
            // After an error, the list still holds whatever bon numbers were added before it.
            MessageLog.CatchMessage(new Exception().getStackTrace(), e);
        }
        return list;
    }

    public Boolean deleteDemandeByNumBonAndUserAndCodCli(String numBon, String username , String codCli) {
        try {
            open();
            // delete returns the number of rows removed, so false means nothing matched; on an
            // exception false is also returned, after closing.
            if (mDb.delete(TABLE_NAME, KEY_NUMBON + " = ? and " + KEY_USERNAME + " = ? and " + KEY_CODCLI + " = ?",
                    new String[]{String.valueOf(numBon), String.valueOf(username), String.valueOf(codCli)}) == 0) {
                close();
                return false;
            } else {
                close();
                return true;
            }
        } catch (Exception e) {
            MessageLog.CatchMessage(new Exception().getStackTrace(), e);
            if (mDb != null) {
                close();
            }
        }
        return false;
    }
}
