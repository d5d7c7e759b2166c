package com.cymevan.fazmais.dao.impl;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.cymevan.fazmais.models.Menu;
import com.cymevan.fazmais.vo.CargaBuyingButtonVO;

import java.util.ArrayList;
import java.util.List;

/**
 * The menu tree of carga functions. The top parent ids are the tags of the three
 * SelectNewOneActivity buttons, "1" (Transponder), "2" (Memória) and "3" (Funções especiais); they
 * have no row of their own. A row without function is a submenu, one with a function opens the
 * carga screen. Lists come in the order the rows were inserted.
 */
public class MenuDAO {
    private static final String MENU_TABLE = "menu";
    private static final String MENU_ID = "menu_id";
    private static final String MENU_DESCRIPTION = "description";
    private static final String MENU_FUNCTION = "function";
    private static final String PARENT_MENU_ID = "parent_menu_id";
    private static final String MENU_DATA = "data";
    /**
     * Holds the CargaBuyingButtonVO ordinal, read back through Menu.setCargaBuyingButton(int).
     */
    private static final String CARGA_BUYING_BUTTON = "carga_buying_button";
    private static final String[] COLUMNS = {MENU_ID, MENU_DESCRIPTION, MENU_FUNCTION, PARENT_MENU_ID, MENU_DATA, CARGA_BUYING_BUTTON};
    private static final String SECRET_MENU_ID = "39";

    private SQLiteOpenHelper sqLiteOpenHelper;

    /**
     * Keeps the helper only; nothing is opened here, so SQLiteOpenHelperDAO can build this before
     * its database exists.
     */
    public MenuDAO(SQLiteOpenHelper sqLiteOpenHelper) {
        this.sqLiteOpenHelper = sqLiteOpenHelper;
    }

    /**
     * menu_id is the primary key, so an id can be inserted only once.
     */
    public void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + MENU_TABLE + "("
                + MENU_ID + " text primary key,"
                + MENU_DESCRIPTION + " text,"
                + MENU_FUNCTION + " text,"
                + PARENT_MENU_ID + " text,"
                + MENU_DATA + " text,"
                + CARGA_BUYING_BUTTON + " integer) ");
    }

    public void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + MENU_TABLE);
    }

    /**
     * Seeds the menu. Every function code is in CargaActivity's whitelist; all but '80 06' also
     * have manuals in the carga info table. The '80 06' entry says "16 bits", which makes
     * CymevanService.isInverted true.
     */
    public void createMenu(SQLiteDatabase db) {
        // Transponder
        insert(db, new Menu("11", "Leitura de transponder", "80 02", "1", CargaBuyingButtonVO.BOTH_BUYING_BUTTONS));
        insert(db, new Menu("12", "Cópia de transponder", "80 0A", "1", CargaBuyingButtonVO.ONLY_TOTAL_BUYING));
        insert(db, new Menu("13", "Programação de chave", "", "1", CargaBuyingButtonVO.NULL_CHOICE));
        insert(db, new Menu("131", "Chave tipo A", "80 0B", "13", CargaBuyingButtonVO.ONLY_PARTIALL_BUYING));
        insert(db, new Menu("132", "Chave tipo B", "80 0C", "13", CargaBuyingButtonVO.NULL_CHOICE));

        // Memória
        insert(db, new Menu("21", "Memória 8 bits", "80 0D", "2", CargaBuyingButtonVO.BOTH_BUYING_BUTTONS));
        insert(db, new Menu("22", "Memória 16 bits", "80 06", "2", CargaBuyingButtonVO.BOTH_BUYING_BUTTONS));
        insert(db, new Menu("23", "Gravação de memória", "80 13", "2", CargaBuyingButtonVO.ONLY_PARTIALL_BUYING));

        // Funções especiais
        insert(db, new Menu("31", "Leitura de código", "80 10", "3", CargaBuyingButtonVO.ONLY_TOTAL_BUYING));
        insert(db, new Menu("32", "Reset de módulo", "80 11", "3", CargaBuyingButtonVO.NULL_CHOICE));
    }

    public List<Menu> getChildren(String parentId) {
        return find(PARENT_MENU_ID + " = ?", new String[]{parentId});
    }

    /**
     * Returns null when no row has that id, as for the top ids "1", "2" and "3".
     */
    public Menu findById(String id) {
        List<Menu> list = find(MENU_ID + " = ?", new String[]{id});
        return (list.isEmpty() ? null : list.get(0));
    }

    /**
     * The level that holds parentMenuId: that row and the rows sharing its parent. For a top id,
     * which has no row, the list is empty, so MenuListActivity goes back to SelectNewOneActivity.
     */
    public List<Menu> getParentAndSibilings(String parentMenuId) {
        return find(PARENT_MENU_ID + " = (SELECT " + PARENT_MENU_ID + " FROM " + MENU_TABLE
                + " WHERE " + MENU_ID + " = ?)", new String[]{parentMenuId});
    }

    /**
     * Adds the secret carga under "3". Its fixed id is the primary key, so a second call adds
     * nothing.
     */
    public void addSecretMenu() {
        SQLiteDatabase db = sqLiteOpenHelper.getWritableDatabase();
        insert(db, new Menu(SECRET_MENU_ID, "Carga secreta", "80 12", "3", CargaBuyingButtonVO.BOTH_BUYING_BUTTONS));
    }

    /**
     * Values go in as ContentValues. An id already present is ignored, not replaced.
     */
    private void insert(SQLiteDatabase db, Menu menu) {
        ContentValues values = new ContentValues();
        values.put(MENU_ID, menu.getMenuId());
        values.put(MENU_DESCRIPTION, menu.getDescription());
        values.put(MENU_FUNCTION, menu.getFunction());
        values.put(PARENT_MENU_ID, menu.getParentMenuId());
        values.put(MENU_DATA, menu.getData());
        values.put(CARGA_BUYING_BUTTON, menu.getCargaBuyingButton().ordinal());
        db.insertWithOnConflict(MENU_TABLE, null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /**
     * Closes the cursor, including when the query throws. The database belongs to the shared
     * helper and stays open.
     */
    private List<Menu> find(String selection, String[] selectionArgs) {
        List<Menu> ret = new ArrayList<>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = sqLiteOpenHelper.getReadableDatabase();
            cursor = db.query(MENU_TABLE, COLUMNS, selection, selectionArgs, null, null, "rowid");

            while (cursor.moveToNext()) {
                Menu menu = new Menu();
                menu.setMenuId(cursor.getString(cursor.getColumnIndex(MENU_ID)));
                menu.setDescription(cursor.getString(cursor.getColumnIndex(MENU_DESCRIPTION)));
                menu.setFunction(cursor.getString(cursor.getColumnIndex(MENU_FUNCTION)));
                menu.setParentMenuId(cursor.getString(cursor.getColumnIndex(PARENT_MENU_ID)));
                menu.setData(cursor.getString(cursor.getColumnIndex(MENU_DATA)));
                menu.setCargaBuyingButton(cursor.getInt(cursor.getColumnIndex(CARGA_BUYING_BUTTON)));
                ret.add(menu);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return ret;
    }
}
