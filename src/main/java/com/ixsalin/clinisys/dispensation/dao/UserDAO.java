/*
 * Keeps users in the SQLite table user and reads back the one marked active, with the same open,
 * statement, close pattern and text columns as CliniqueDAO. The active flag is stored as the text
 * "true" or "false". A user is tied to a clinic only by the codeCli text, which
 * deleteUserByCodeCli filters on. On errors, which are logged, getUserActive returns the empty
 * user, addUser returns false and the deletes do nothing.
 */
package com.ixsalin.clinisys.dispensation.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.ixsalin.clinisys.dispensation.helper.MessageLog;
import com.ixsalin.clinisys.dispensation.model.User;

/**
 * The logged-in user of the active clinic and the token its server gave.
 */
public class UserDAO extends DAOBase {

    private static final String TABLE_NAME = "user";
    private static final String KEY_USERNAME = "userName";
    private static final String KEY_PASSWORD = "passWord";
    private static final String KEY_CODECLI = "codeCli";
    private static final String KEY_ACTIVE = "active";
    private static final String KEY_TOKEN = "token";

    public UserDAO(Context context) {
        super(context);
    }

    /**
     * Returns an inactive User with an empty name, never null, when nobody is logged in.
     */
    public User getUserActive() {
        // Starts from User's defaults (empty strings, inactive), so callers can test getActive or
        // the empty name instead of checking for null.
        User user = new User();
        try {
            open();
            Cursor cur = mDb.query(TABLE_NAME, null, KEY_ACTIVE + " = ?", new String[]{"true"}, null, null, null);
            // Only the first row holding "true" is read. Any others are ignored.
            if (cur.moveToFirst()) {
                user.setUserName(cur.getString(cur.getColumnIndex(KEY_USERNAME)));
                user.setPassWord(cur.getString(cur.getColumnIndex(KEY_PASSWORD)));
                user.setCodeCli(cur.getString(cur.getColumnIndex(KEY_CODECLI)));
                user.setToken(cur.getString(cur.getColumnIndex(KEY_TOKEN)));
                // Set directly, because the query returns only rows whose active column is "true".
                user.setActive(true);
            }
            cur.close();
            close();
        } catch (Exception e) {
            MessageLog.CatchMessage(new Exception().getStackTrace(), e);
        }
        return user;
    }

    public Boolean addUser(User user) {
        try {
            open();
            ContentValues valeur = new ContentValues();
            valeur.put(KEY_USERNAME, user.getUserName());
            valeur.put(KEY_PASSWORD, user.getPassWord());
            valeur.put(KEY_CODECLI, user.getCodeCli());
            valeur.put(KEY_ACTIVE, String.valueOf(user.getActive()));
            valeur.put(KEY_TOKEN, user.getToken());
            // insert returns -1 when the row is refused, which becomes false. An exception also
            // gives false, after logging.
            long id = mDb.insert(TABLE_NAME, null, valeur);
            close();
            return id != -1;
        } catch (Exception e) {
            MessageLog.CatchMessage(new Exception().getStackTrace(), e);
        }
        return false;
    }

    public void deleteAllUser() {
        deleteUsers(null, null);
    }

    public void deleteUserByCodeCli(String codeCli) {
        // String.valueOf turns a null code into the text "null", so a null code does not widen the
        // delete to every row.
        deleteUsers(KEY_CODECLI + " = ?", new String[]{String.valueOf(codeCli)});
    }

    /**
     * A null whereClause deletes every row of the table, which is how deleteAllUser works.
     */
    private void deleteUsers(String whereClause, String[] whereArgs) {
        try {
            open();
            mDb.delete(TABLE_NAME, whereClause, whereArgs);
            close();
        } catch (Exception e) {
            MessageLog.CatchMessage(new Exception().getStackTrace(), e);
        }
    }
}
