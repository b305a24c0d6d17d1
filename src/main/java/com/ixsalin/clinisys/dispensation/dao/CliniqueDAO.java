/*
 * Stores clinics in the SQLite table clinique and reads them back through mDb, which each method
 * opens and closes around its own statements. Every column is written as text, so the id and the
 * active flag become strings on the way in and are parsed on the way out, and the active lookup
 * compares against the string "true". The class does not choose the active clinic itself:
 * updateCliniqueDesactiveAll clears the flag on the clinics it is given, and updateClinique writes
 * whatever flag an object carries. Errors are logged and swallowed, so reads return what was
 * gathered and writes just stop.
 */
package com.ixsalin.clinisys.dispensation.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.ixsalin.clinisys.dispensation.helper.MessageLog;
import com.ixsalin.clinisys.dispensation.model.Clinique;

import java.util.ArrayList;

/**
 * The clinics received from the registry, one of them marked active once a user has logged in.
 */
public class CliniqueDAO extends DAOBase {

    private static final String TABLE_NAME = "clinique";
    private static final String KEY_IDCLI = "idCli";
    private static final String KEY_NOMCLI = "nomCli";
    private static final String KEY_CODCLI = "codCli";
    private static final String KEY_ISACTIVE = "isActive";
    private static final String KEY_URLCLI = "urlCli";
    private static final String KEY_URLLOCALCLI = "urlLocalCli";

    public CliniqueDAO(Context context) {
        super(context);
    }

    /**
     * Builds the row used by both insert and update. String.valueOf on the flag gives "true" or
     * "false", the text getCliniqueActive searches for. isSSLEnabled has no column here.
     */
    private ContentValues toValues(Clinique clinique) {
        ContentValues valeur = new ContentValues();
        valeur.put(KEY_IDCLI, String.valueOf(clinique.getIdCli()));
        valeur.put(KEY_NOMCLI, clinique.getNomCli());
        valeur.put(KEY_CODCLI, clinique.getCodCli());
        valeur.put(KEY_ISACTIVE, String.valueOf(clinique.getActive()));
        valeur.put(KEY_URLCLI, clinique.getUrlCli());
        valeur.put(KEY_URLLOCALCLI, clinique.getUrlLocalCli());
        return valeur;
    }

    /**
     * Queries clinique with an optional WHERE clause and its arguments (both null for every row)
     * and maps each row to a Clinique. On an exception the list returned still holds the rows read
     * before the failure.
     */
    private ArrayList<Clinique> getCliniques(String selection, String[] selectionArgs) {
        ArrayList<Clinique> list = new ArrayList<>();
        try {
            open();
            Cursor cur = mDb.query(TABLE_NAME, null, selection, selectionArgs, null, null, null);
            while (cur.moveToNext()) {
                // Rows are rebuilt with isSSLEnabled false, since it is not stored.
                // Integer.parseInt throws on a null or non-numeric idCli, which sends control to
                // the catch and ends the read.
                Clinique clinique = new Clinique(Integer.parseInt(cur.getString(cur.getColumnIndex(KEY_IDCLI))),
                        cur.getString(cur.getColumnIndex(KEY_NOMCLI)),
                        cur.getString(cur.getColumnIndex(KEY_CODCLI)),
                        cur.getString(cur.getColumnIndex(KEY_URLCLI)),
                        cur.getString(cur.getColumnIndex(KEY_URLLOCALCLI)), false);
                clinique.setActive(Boolean.parseBoolean(cur.getString(cur.getColumnIndex(KEY_ISACTIVE))));
                list.add(clinique);
            }
            cur.close();
            close();
        } catch (Exception e) {
            MessageLog.CatchMessage(new Exception().getStackTrace(), e);
        }
        return list;
    }

    public ArrayList<Clinique> getAllClinique() {
        return getCliniques(null, null);
    }

    /**
     * Returns an inactive empty Clinique, never null, when no clinic is active.
     */
    public Clinique getCliniqueActive() {
        // When several rows hold "true", the first one the query returns wins. An empty Clinique
        // has id 0 and code "".
        ArrayList<Clinique> list = getCliniques(KEY_ISACTIVE + " = ?", new String[]{"true"});
        return list.isEmpty() ? new Clinique() : list.get(0);
    }

    public Clinique getCliniqueByCodeCli(String codCli) {
        // String.valueOf turns a null code into the text "null", which matches no normal code, so
        // the result is the empty Clinique.
        ArrayList<Clinique> list = getCliniques(KEY_CODCLI + " = ?", new String[]{String.valueOf(codCli)});
        return list.isEmpty() ? new Clinique() : list.get(0);
    }

    public void deleteAllClinique() {
        try {
            open();
            mDb.delete(TABLE_NAME, null, null);
            close();
        } catch (Exception e) {
            MessageLog.CatchMessage(new Exception().getStackTrace(), e);
        }
    }

    /**
     * Inserts each clinic as a new row, with nothing here checking for an idCli already present.
     * SQLiteDatabase.insert reports a refused row by returning -1 rather than throwing. A failure
     * part way leaves the earlier inserts in place.
     */
    public void addListClinique(ArrayList<Clinique> cliniques) {
        try {
            open();
            for (Clinique clinique : cliniques) {
                mDb.insert(TABLE_NAME, null, toValues(clinique));
            }
            close();
        } catch (Exception e) {
            MessageLog.CatchMessage(new Exception().getStackTrace(), e);
        }
    }

    /**
     * Clears the flag on the objects in memory as well as in the table. Each clinic costs one
     * update and one open and close.
     */
    public void updateCliniqueDesactiveAll(ArrayList<Clinique> cliniques) {
        for (Clinique clinique : cliniques) {
            clinique.setActive(false);
            updateClinique(clinique);
        }
    }

    public void updateClinique(Clinique clinique) {
        try {
            open();
            // The match is on idCli, so a Clinique whose id is absent from the table changes
            // nothing. Every column, the id included, is rewritten from the object.
            mDb.update(TABLE_NAME, toValues(clinique), KEY_IDCLI + " = ?", new String[]{String.valueOf(clinique.getIdCli())});
            close();
        } catch (Exception e) {
            MessageLog.CatchMessage(new Exception().getStackTrace(), e);
        }
    }
}
