/*
 * Reads and writes the single flags row, id 1, of the updates table that SQLiteOpenHelperDAO
 * creates and seeds. Each call opens the database through the helper, runs one statement and
 * closes the database in a finally block. Each call also reassigns the db field.
 */
package com.cymevan.fazmais.dao.impl;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cymevan.fazmais.models.Update;

public class UpdateDAO {
    private SQLiteOpenHelperDAO sqlLiteHelperDAO;
    private SQLiteDatabase db;

    public UpdateDAO(Context context) {
        sqlLiteHelperDAO = new SQLiteOpenHelperDAO(context);
    }

    /**
     * Returns the row with id 1 as an Update, or null when that row is absent. The cursor and
     * database are closed even if the query throws.
     */
    public Update getLast() {
        Cursor cursor = null;
        Update ret = null;
        try {
            db = sqlLiteHelperDAO.getReadableDatabase();

            String query = " SELECT "
                    + "    " + SQLiteOpenHelperDAO.UPDATE_ID
                    + "    ," + SQLiteOpenHelperDAO.SHOULD_UPDATE_FIRWMARE
                    + "    ," + SQLiteOpenHelperDAO.SHOULD_UPDATE_APP
                    + " FROM "
                    + "    " + SQLiteOpenHelperDAO.UPDATE_TABLE
                    + " WHERE "
                    + "    " + SQLiteOpenHelperDAO.UPDATE_ID + " = 1";

            cursor = db.rawQuery(query, null);

            // Columns are found by name, so their order in the SELECT does not matter.
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                ret = new Update();
                ret.setUpdateId(cursor.getInt(cursor.getColumnIndex(SQLiteOpenHelperDAO.UPDATE_ID)));
                ret.setShouldUpdateApp(cursor.getInt(cursor.getColumnIndex(SQLiteOpenHelperDAO.SHOULD_UPDATE_APP)));
                ret.setShouldUpdateFirmware(cursor.getInt(cursor.getColumnIndex(SQLiteOpenHelperDAO.SHOULD_UPDATE_FIRWMARE)));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
        return ret;
    }

    /**
     * Writes both flags onto row 1 as the literals 1 or 0. A null argument is ignored, and the id
     * held by the argument is not used.
     */
    public void update(Update update) {
        if (update == null) {
            return;
        }
        StringBuilder query = new StringBuilder();
        query.append(" UPDATE ");
        query.append(SQLiteOpenHelperDAO.UPDATE_TABLE);
        query.append(" SET ");
        query.append(SQLiteOpenHelperDAO.SHOULD_UPDATE_APP).append(" = ");
        query.append((update.isShouldUpdateApp() ? "1" : "0"));
        query.append("        ,");
        query.append(SQLiteOpenHelperDAO.SHOULD_UPDATE_FIRWMARE).append(" = ");
        query.append((update.isShouldUpdateFirmware() ? "1" : "0"));
        query.append(" WHERE ");
        query.append("   " + SQLiteOpenHelperDAO.UPDATE_ID).append(" = 1");

        db = sqlLiteHelperDAO.getWritableDatabase();
        try {
            db.execSQL(query.toString());
        } finally {
            db.close();
        }
    }
}
