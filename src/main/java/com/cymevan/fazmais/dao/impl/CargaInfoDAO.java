package com.cymevan.fazmais.dao.impl;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cymevan.fazmais.models.CargaInfoItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the manuals seeded by SQLiteOpenHelperDAO.createInfoCarga. The constructor does not open
 * the database, so it can be built before the context is ready; the query opens it.
 */
public class CargaInfoDAO {
    private SQLiteOpenHelperDAO sqlLiteHelperDAO;
    private SQLiteDatabase db;

    public CargaInfoDAO(Context context) {
        sqlLiteHelperDAO = new SQLiteOpenHelperDAO(context);
    }

    /**
     * Returns the rows of that code, in the form '80 02', or an empty list. Closes the cursor and
     * the database before returning, including when the query throws.
     */
    public List<CargaInfoItem> getInfosByCarga(String code) {
        Cursor cursor = null;
        List<CargaInfoItem> ret = new ArrayList<>();
        try {
            db = sqlLiteHelperDAO.getReadableDatabase();

            String query = " SELECT "
                    + "    " + SQLiteOpenHelperDAO.CARGA_INFO_DESCRIPTION
                    + "    ," + SQLiteOpenHelperDAO.CARGA_INFO_LINK
                    + " FROM "
                    + "    " + SQLiteOpenHelperDAO.CARGA_INFO_ITEM_TABLE
                    + " WHERE "
                    + "    " + SQLiteOpenHelperDAO.CODE_CARGA + " = ?";

            // The code goes in as a parameter, never into the SQL text.
            cursor = db.rawQuery(query, new String[]{code});

            while (cursor.moveToNext()) {
                CargaInfoItem item = new CargaInfoItem();
                item.setDescription(cursor.getString(cursor.getColumnIndex(SQLiteOpenHelperDAO.CARGA_INFO_DESCRIPTION)));
                item.setLink(cursor.getString(cursor.getColumnIndex(SQLiteOpenHelperDAO.CARGA_INFO_LINK)));
                ret.add(item);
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
}
