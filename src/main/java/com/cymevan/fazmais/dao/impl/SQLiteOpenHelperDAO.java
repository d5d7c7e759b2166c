/*
 * Creates and seeds the app's local SQLite database through Android's SQLiteOpenHelper. The helper
 * opens the file lazily. It calls onCreate the first time a database is requested, and onUpgrade
 * or onDowngrade when the stored version differs from DB_VERSION. onCreate builds the tables and
 * lets MenuDAO create and fill its own table. It then inserts 85 fixed rows of per-code document
 * links and a single flags row with id 1. A version change in either direction drops every table
 * and runs onCreate again, so all stored data, including the flags, returns to the seeded
 * defaults. UpdateDAO builds its SQL from the public table and column names declared here.
 */
package com.cymevan.fazmais.dao.impl;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SQLiteOpenHelperDAO extends SQLiteOpenHelper {
    /**
     * File name passed to SQLiteOpenHelper. The database is stored under the app's databases
     * directory with this name, so renaming it starts a new, empty database rather than carrying
     * the old data over.
     */
    private static final String DB_NAME = "faz-mais.db";
    /**
     * Compared with the version stored in the database file. Any change to this value, up or down,
     * makes the helper run onUpgrade or onDowngrade, and both rebuild every table from scratch.
     * SQLiteOpenHelper rejects versions below 1.
     */
    private static final int DB_VERSION = 2302200;
    /**
     * Table holding the app and firmware update flags. onCreate seeds exactly one row, with id 1,
     * and UpdateDAO reads and writes only that row.
     */
    public static final String UPDATE_TABLE = "updates";
    public static final String UPDATE_ID = "update_id";
    public static final String SHOULD_UPDATE_APP = "should_update_app";
    public static final String SHOULD_UPDATE_FIRWMARE = "should_update_firmware";
    /**
     * Table of document entries keyed by a load code. The code column has no uniqueness
     * constraint, so one code can map to several rows, as '80 02' does.
     */
    public static final String CARGA_INFO_ITEM_TABLE = "carga_info_item_table";
    public static final String CODE_CARGA = "code_carga";
    public static final String CARGA_INFO_DESCRIPTION = "description";
    public static final String CARGA_INFO_LINK = "link";

    /**
     * Owns the menu table's DDL and seed data. It is assigned in the constructor, so it is already
     * set when the helper first calls onCreate or onUpgrade.
     */
    private MenuDAO menuDAO;

    public SQLiteOpenHelperDAO(Context context) {
        // A null factory selects the default cursor factory. The super constructor does not open
        // the database, so no callback can run before menuDAO is assigned on the next line.
        super(context, DB_NAME, null, DB_VERSION);
        // MenuDAO receives this helper, so it works against the same database file.
        menuDAO = new MenuDAO(this);
    }

    /**
     * Runs once, when the database file does not exist yet, inside the transaction
     * SQLiteOpenHelper opens around it. If any statement throws, the whole creation rolls back and
     * the next open tries again. Tables must exist before any insert, so createTables runs first,
     * followed by the menu seed, the document rows and the flags row.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        createTables(db);
        menuDAO.createMenu(db);
        createInfoCarga(db);

        // Seeds the single flags row that UpdateDAO looks up by id 1, with both flags off. Without
        // this row, getLast returns null and update changes nothing.
        db.execSQL("insert into " + UPDATE_TABLE + " (" + UPDATE_ID + ","
                + SHOULD_UPDATE_APP + "," + SHOULD_UPDATE_FIRWMARE + ")" +
                " VALUES (1, 0, 0);");
    }

    /**
     * Inserts 85 rows in the order written, one statement per row. The table declares no key, so
     * each insert gets the next rowid, and rowid order follows this list rather than any sort of
     * the codes. Running this again on a populated table would duplicate every row; onCreate only
     * calls it right after the table is created empty.
     */
    private void createInfoCarga(SQLiteDatabase db) {
        // The first two rows share code '80 02', one for 'Manual completo' and one for 'Esquema de
        // pinagem'. A lookup by that code returns two entries, while every other code seeded here
        // has exactly one.
        db.execSQL("insert into " + CARGA_INFO_ITEM_TABLE + " (" + CODE_CARGA + "," + CARGA_INFO_DESCRIPTION + "," + CARGA_INFO_LINK + ") VALUES ('80 02', 'Manual completo', 'http://docs.example/pdf/8002_1.pdf');");
        db.execSQL("insert into " + CARGA_INFO_ITEM_TABLE + " (" + CODE_CARGA + "," + CARGA_INFO_DESCRIPTION + "," + CARGA_INFO_LINK + ") VALUES ('80 02', 'Esquema de pinagem', 'http://docs.example/pdf/8002_2.pdf');");
        // From here on each code gets only a 'Manual completo' entry. The link's file name is the
        // code without its space plus a '_1' suffix; for example, '80 0A' maps to 800A_1.pdf.
        db.execSQL("insert into " + CARGA_INFO_ITEM_TABLE + " (" + CODE_CARGA + "," + CARGA_INFO_DESCRIPTION + "," + CARGA_INFO_LINK + ") VALUES ('80 0A', 'Manual completo', 'http://docs.example/pdf/800A_1.pdf');");
        db.execSQL("insert into " + CARGA_INFO_ITEM_TABLE + " (" + CODE_CARGA + "," + CARGA_INFO_DESCRIPTION + "," + CARGA_INFO_LINK + ") VALUES ('80 0B', 'Manual completo', 'http://docs.example/pdf/800B_1.pdf');");
        db.execSQL("insert into " + CARGA_INFO_ITEM_TABLE + " (" + CODE_CARGA + "," + CARGA_INFO_DESCRIPTION + "," + CARGA_INFO_LINK + ") VALUES ('80 0C', 'Manual completo', 'http://docs.example/pdf/800C_1.pdf');");
        db.execSQL("insert into " + CARGA_INFO_ITEM_TABLE + " (" + CODE_CARGA + "," + CARGA_INFO_DESCRIPTION + "," + CARGA_INFO_LINK + ") VALUES ('80 0D', 'Manual completo', 'http://docs.example/pdf/800D_1.pdf');");
        db.execSQL("insert into " + CARGA_INFO_ITEM_TABLE + " (" + CODE_CARGA + "," + CARGA_INFO_DESCRIPTION + "," + CARGA_INFO_LINK + ") VALUES ('80 10', 'Manual completo', 'http://docs.example/pdf/8010_1.pdf');");
        db.execSQL("insert into " + CARGA_INFO_ITEM_TABLE + " (" + CODE_CARGA + "," + CARGA_INFO_DESCRIPTION + "," + CARGA_INFO_LINK + ") VALUES ('80 11', 'Manual completo', 'http://docs.example/pdf/8011_1.pdf');");
        // '80 0E' is inserted after '80 11', so it gets a higher rowid than both '80 10' and '80
        // 11'. Here, insert order differs from the text order of the codes.
        db.execSQL("insert into " + CARGA_INFO_ITEM_TABLE + " (" + CODE_CARGA + "," + CARGA_INFO_DESCRIPTION + "," + CARGA_INFO_LINK + ") VALUES ('80 0E', 'Manual completo', 'http://docs.example/pdf/800E_1.pdf');");
        db.execSQL("insert into " + CARGA_INFO_ITEM_TABLE + " (" + CODE_CARGA + "," + CARGA_INFO_DESCRIPTION + "," + CARGA_INFO_LINK + ") VALUES ('80 12', 'Manual completo', 'http://docs.example/pdf/8012_1.pdf');");
        db.execSQL("insert into " + CARGA_INFO_ITEM_TABLE + " (" + CODE_CARGA + "," + CARGA_INFO_DESCRIPTION + "," + CARGA_INFO_LINK + ") VALUES ('80 13', 'Manual completo', 'http://docs.example/pdf/8013_1.pdf');");
        db.execSQL("insert into " + CARGA_INFO_ITEM_TABLE + " (" + CODE_CARGA + "," + CARGA_INFO_DESCRIPTION + "," + CARGA_INFO_LINK + ") VALUES ('80 14', 'Manual completo', 'http://docs.example/pdf/8014_1.pdf');");
        db.execSQL("insert into " + CARGA_INFO_ITEM_TABLE + " (" + CODE_CARGA + "," + CARGA_INFO_DESCRIPTION + "," + CARGA_INFO_LINK + ") VALUES ('80 15', 'Manual completo', 'http://docs.example/pdf/8015_1.pdf');");
        db.execSQL("insert into " + CARGA_INFO_ITEM_TABLE + " (" + CODE_CARGA + "," + CARGA_INFO_DESCRIPTION + "," + CARGA_INFO_LINK + ") VALUES ('80 1E', 'Manual completo', 'http://docs.example/pdf/801E_1.pdf');");
        db.execSQL("insert into " + CARGA_INFO_ITEM_TABLE + " (" + CODE_CARGA + "," + CARGA_INFO_DESCRIPTION + "," + CARGA_INFO_LINK + ") VALUES ('80 1F', 'Manual completo', 'http://docs.example/pdf/801F_1.pdf');");
        db.execSQL("insert into " + CARGA_INFO_ITEM_TABLE + " (" + CODE_CARGA + "," + CARGA_INFO_DESCRIPTION + "," + CARGA_INFO_LINK + ") VALUES ('80 20', 'Manual completo', 'http://docs.example/pdf/8020_1.pdf');");
        db.execSQL("insert into " + CARGA_INFO_ITEM_TABLE + " (" + CODE_CARGA + "," + CARGA_INFO_DESCRIPTION + "," + CARGA_INFO_LINK + ") VALUES ('80 22', 'Manual completo', 'http://docs.example/pdf/8022_1.pdf');");
        db.execSQL("insert into " + CARGA_INFO_ITEM_TABLE + " (" + CODE_CARGA + "," + CARGA_INFO_DESCRIPTION + "," + CARGA_INFO_LINK + ") VALUES ('80 23', 'Manual completo', 'http://docs.example/pdf/8023_1.pdf');");
        db.execSQL("insert into " + CARGA_INFO_ITEM_TABLE + " (" + CODE_CARGA + "," + CARGA_INFO_DESCRIPTION + "," + CARGA_INFO_LINK + ") VALUES ('80 24', 'Manual completo', 'http://docs.example/pdf/8024_1.pdf');");
        db.execSQL("insert into " + CARGA_INFO_ITEM_TABLE + " (" + CODE_CARGA + "," + CARGA_INFO_DESCRIPTION + "," + CARGA_INFO_LINK + ") VALUES ('80 27', 'Manual completo', 'http://docs.example/pdf/8027_1.pdf');");
        db.execSQL("insert into " + CARGA_INFO_ITEM_TABLE + " (" + CODE_CARGA + "," + CARGA_INFO_DESCRIPTION + "," + CARGA_INFO_LINK + ") VALUES ('80 28', 'Manual completo', 'http://docs.example/pdf/8028_1.pdf');");
        db.execSQL("insert into " + CARGA_INFO_ITEM_TABLE + " (" + CODE_CARGA + "," + CARGA_INFO_DESCRIPTION + "," + CARGA_INFO_LINK + ") VALUES ('80 29', 'Manual completo', 'http://docs.example/pdf/8029_1.pdf');");
        db.execSQL("insert into " + CARGA_INFO_ITEM_TABLE + " (" + CODE_CARGA + "," + CARGA_INFO_DESCRIPTION + "," + CARGA_INFO_LINK + ") VALUES ('80 2A', 'Manual completo', 'http://docs.example/pdf/802A_1.pdf');");
        db.execSQL("insert into " + CARGA_INFO_ITEM_TABLE + " (" + CODE_CARGA + "," + CARGA_INFO_DESCRIPTION + "," + CARGA_INFO_LINK + ") VALUES ('80 2B', 'Manual completo', 'http://docs.example/pdf/802B_1.pdf');");
        db.execSQL("insert into " + CARGA_INFO_ITEM_TABLE + " (" + CODE_CARGA + "," + CARGA_INFO_DESCRIPTION + "," + CARGA_INFO_LINK + ") VALUES ('80 2C', 'Manual completo', 'http://docs.example/pdf/802C_1.pdf');");
        db.execSQL("insert into " + CARGA_INFO_ITEM_TABLE + " (" + CODE_CARGA + "," + CARGA_INFO_DESCRIPTION + "," + CARGA_INFO_LINK + ") VALUES ('80 2E', 'Manual completo', 'http://docs.example/pdf/802E_1.pdf');");
        db.execSQL("insert into " + CARGA_INFO_ITEM_TABLE + " (" + CODE_CARGA + "," + CARGA_INFO_DESCRIPTION + "," + CARGA_INFO_LINK + ") VALUES ('80 2F', 'Manual completo', 'http://docs.example/pdf/802F_1.pdf');");
        db.execSQL("insert into " + CARGA_INFO_ITEM_TABLE + " (" + CODE_CARGA + "," + CARGA_INFO_DESCRIPTION + "," + CARGA_INFO_LINK + ") VALUES ('80 30', 'Manual completo', 'http://docs.example/pdf/8030_1.pdf');");
        db.execSQL("insert into " + CARGA_INFO_ITEM_TABLE + " (" + CODE_CARGA + "," + CARGA_INFO_DESCRIPTION + "," + CARGA_INFO_LINK + ") VALUES ('80 32', 'Manual completo', 'http://docs.example/pdf/8032_1.pdf');");
        db.execSQL("insert into " + CARGA_INFO_ITEM_TABLE + " (" + CODE_CARGA + "," + CARGA_INFO_DESCRIPTION + "," + CARGA_INFO_LINK + ") VALUES ('80 33', 'Manual completo', 'http://docs.example/pdf/8033_1.pdf');");
        db.execSQL("insert into " + CARGA_INFO_ITEM_TABLE + " (" + CODE_CARGA + "," + CARGA_INFO_DESCRIPTION + "," + CARGA_INFO_LINK + ") VALUES ('80 34', 'Manual completo', 'http://docs.example/pdf/8034_1.pdf');");
        db.execSQL("insert into " + CARGA_INFO_ITEM_TABLE + " (" + CODE_CARGA + "," + CARGA_INFO_DESCRIPTION + "," + CARGA_INFO_LINK + ") VALUES ('80 35', 'Manual completo', 'http://docs.example/pdf/8035_1.pdf');");
        db.execSQL("insert into " + CARGA_INFO_ITEM_TABLE + " (" + CODE_CARGA + "," + CARGA_INFO_DESCRIPTION + "," + CARGA_INFO_LINK + ") VALUES ('80 36', 'Manual completo', 'http://docs.example/pdf/8036_1.pdf');");
        db.execSQL("insert into " + CARGA_INFO_ITEM_TABLE + " (" + CODE_CARGA + "," + CARGA_INFO_DESCRIPTION + "," + CARGA_INFO_LINK + ") VALUES ('80 37', 'Manual completo', 'http://docs.example/pdf/8037_1.pdf');");
        // These four rows go in the order '80 3C', '80 3B', '80 39', '80 3A', so a reader that
        // wants them by code has to sort them itself.
        db.execSQL("insert into " + CARGA_INFO_ITEM_TABLE + " (" + CODE_CARGA + "," + CARGA_INFO_DESCRIPTION + "," + CARGA_INFO_LINK + ") VALUES ('80 3C', 'Manual completo', 'http://docs.example/pdf/803C_1.pdf');");
        db.execSQL("insert into " + CARGA_INFO_ITEM_TABLE + " (" + CODE_CARGA + "," + CARGA_INFO_DESCRIPTION + "," + CARGA_INFO_LINK + ") VALUES ('80 3B', 'Manual completo', 'http://docs.example/pdf/803B_1.pdf');");
        db.execSQL("insert into " + CARGA_INFO_ITEM_TABLE + " (" + CODE_CARGA + "," + CARGA_INFO_DESCRIPTION + "," + CARGA_INFO_LINK + ") VALUES ('80 39', 'Manual completo', 'http://docs.example/pdf/8039_1.pdf');");
        db.execSQL("insert into " + CARGA_INFO_ITEM_TABLE + " (" + CODE_CARGA + "," + CARGA_INFO_DESCRIPTION + "," + CARGA_INFO_LINK + ") VALUES ('80 3A', 'Manual completo', 'http://docs.example/pdf/803A_1.pdf');");
        db.execSQL("insert into " + CARGA_INFO_ITEM_TABLE + " (" + CODE_CARGA + "," + CARGA_INFO_DESCRIPTION + "," + CARGA_INFO_LINK + ") VALUES ('80 3D', 'Manual completo', 'http://docs.example/pdf/803D_1.pdf');");
        db.execSQL("insert into " + CARGA_INFO_ITEM_TABLE + " (" + CODE_CARGA + "," + CARGA_INFO_DESCRIPTION + "," + CARGA_INFO_LINK + ") VALUES ('80 3E', 'Manual completo', 'http://docs.example/pdf/803E_1.pdf');");
        db.execSQL("insert into " + CARGA_INFO_ITEM_TABLE + " (" + CODE_CARGA + "," + CARGA_INFO_DESCRIPTION + "," + CARGA_INFO_LINK + ") VALUES ('80 3F', 'Manual completo', 'http://docs.example/pdf/803F_1.pdf');");
        db.execSQL("insert into " + CARGA_INFO_ITEM_TABLE + " (" + CODE_CARGA + "," + CARGA_INFO_DESCRIPTION + "," + CARGA_INFO_LINK + ") VALUES ('80 40', 'Manual completo', 'http://docs.example/pdf/8040_1.pdf');");
        db.execSQL("insert into " + CARGA_INFO_ITEM_TABLE + " (" + CODE_CARGA + "," + CARGA_INFO_DESCRIPTION + "," + CARGA_INFO_LINK + ") VALUES ('80 42', 'Manual completo', 'http://docs.example/pdf/8042_1.pdf');");
        db.execSQL("insert into " + CARGA_INFO_ITEM_TABLE + " (" + CODE_CARGA + "," + CARGA_INFO_DESCRIPTION + "," + CARGA_INFO_LINK + ") VALUES ('80 43', 'Manual completo', 'http://docs.example/pdf/8043_1.pdf');");
        db.execSQL("insert into " + CARGA_INFO_ITEM_TABLE + " (" + CODE_CARGA + "," + CARGA_INFO_DESCRIPTION + "," + CARGA_INFO_LINK + ") VALUES ('80 45', 'Manual completo', 'http://docs.example/pdf/8045_1.pdf');");
        db.execSQL("insert into " + CARGA_INFO_ITEM_TABLE + " (" + CODE_CARGA + "," + CARGA_INFO_DESCRIPTION + "," + CARGA_INFO_LINK + ") VALUES ('80 46', 'Manual completo', 'http://docs.example/pdf/8046_1.pdf');");
        db.execSQL("insert into " + CARGA_INFO_ITEM_TABLE + " (" + CODE_CARGA + "," + CARGA_INFO_DESCRIPTION + "," + CARGA_INFO_LINK + ") VALUES ('80 47', 'Manual completo', 'http://docs.example/pdf/8047_1.pdf');");
        db.execSQL("insert into " + CARGA_INFO_ITEM_TABLE + " (" + CODE_CARGA + "," + CARGA_INFO_DESCRIPTION + "," + CARGA_INFO_LINK + ") VALUES ('80 48', 'Manual completo', 'http://docs.example/pdf/8048_1.pdf');");
        db.execSQL("insert into " + CARGA_INFO_ITEM_TABLE + " (" + CODE_CARGA + "," + CARGA_INFO_DESCRIPTION + "," + CARGA_INFO_LINK + ") VALUES ('80 49', 'Manual completo', 'http://docs.example/pdf/8049_1.pdf');");
        db.execSQL("insert into " + CARGA_INFO_ITEM_TABLE + " (" + CODE_CARGA + "," + CARGA_INFO_DESCRIPTION + "," + CARGA_INFO_LINK + ") VALUES ('80 4A', 'Manual completo', 'http://docs.example/pdf/804A_1.pdf');");
        db.execSQL("insert into " + CARGA_INFO_ITEM_TABLE + " (" + CODE_CARGA + "," + CARGA_INFO_DESCRIPTION + "," + CARGA_INFO_LINK + ") VALUES ('80 4B', 'Manual completo', 'http://docs.example/pdf/804B_1.pdf');");
        db.execSQL("insert into " + CARGA_INFO_ITEM_TABLE + " (" + CODE_CARGA + "," + CARGA_INFO_DESCRIPTION + "," + CARGA_INFO_LINK + ") VALUES ('80 4C', 'Manual completo', 'http://docs.example/pdf/804C_1.pdf');");
        db.execSQL("insert into " + CARGA_INFO_ITEM_TABLE + " (" + CODE_CARGA + "," + CARGA_INFO_DESCRIPTION + "," + CARGA_INFO_LINK + ") VALUES ('80 4D', 'Manual completo', 'http://docs.example/pdf/804D_1.pdf');");
        db.execSQL("insert into " + CARGA_INFO_ITEM_TABLE + " (" + CODE_CARGA + "," + CARGA_INFO_DESCRIPTION + "," + CARGA_INFO_LINK + ") VALUES ('80 4E', 'Manual completo', 'http://docs.example/pdf/804E_1.pdf');");
        db.execSQL("insert into " + CARGA_INFO_ITEM_TABLE + " (" + CODE_CARGA + "," + CARGA_INFO_DESCRIPTION + "," + CARGA_INFO_LINK + ") VALUES ('80 4F', 'Manual completo', 'http://docs.example/pdf/804F_1.pdf');");
        db.execSQL("insert into " + CARGA_INFO_ITEM_TABLE + " (" + CODE_CARGA + "," + CARGA_INFO_DESCRIPTION + "," + CARGA_INFO_LINK + ") VALUES ('80 50', 'Manual completo', 'http://docs.example/pdf/8050_1.pdf');");
        db.execSQL("insert into " + CARGA_INFO_ITEM_TABLE + " (" + CODE_CARGA + "," + CARGA_INFO_DESCRIPTION + "," + CARGA_INFO_LINK + ") VALUES ('80 51', 'Manual completo', 'http://docs.example/pdf/8051_1.pdf');");
        db.execSQL("insert into " + CARGA_INFO_ITEM_TABLE + " (" + CODE_CARGA + "," + CARGA_INFO_DESCRIPTION + "," + CARGA_INFO_LINK + ") VALUES ('80 52', 'Manual completo', 'http://docs.example/pdf/8052_1.pdf');");
        db.execSQL("insert into " + CARGA_INFO_ITEM_TABLE + " (" + CODE_CARGA + "," + CARGA_INFO_DESCRIPTION + "," + CARGA_INFO_LINK + ") VALUES ('80 53', 'Manual completo', 'http://docs.example/pdf/8053_1.pdf');");
        db.execSQL("insert into " + CARGA_INFO_ITEM_TABLE + " (" + CODE_CARGA + "," + CARGA_INFO_DESCRIPTION + "," + CARGA_INFO_LINK + ") VALUES ('80 54', 'Manual completo', 'http://docs.example/pdf/8054_1.pdf');");
        db.execSQL("insert into " + CARGA_INFO_ITEM_TABLE + " (" + CODE_CARGA + "," + CARGA_INFO_DESCRIPTION + "," + CARGA_INFO_LINK + ") VALUES ('80 55', 'Manual completo', 'http://docs.example/pdf/8055_1.pdf');");
        db.execSQL("insert into " + CARGA_INFO_ITEM_TABLE + " (" + CODE_CARGA + "," + CARGA_INFO_DESCRIPTION + "," + CARGA_INFO_LINK + ") VALUES ('80 56', 'Manual completo', 'http://docs.example/pdf/8056_1.pdf');");
        db.execSQL("insert into " + CARGA_INFO_ITEM_TABLE + " (" + CODE_CARGA + "," + CARGA_INFO_DESCRIPTION + "," + CARGA_INFO_LINK + ") VALUES ('80 57', 'Manual completo', 'http://docs.example/pdf/8057_1.pdf');");
        db.execSQL("insert into " + CARGA_INFO_ITEM_TABLE + " (" + CODE_CARGA + "," + CARGA_INFO_DESCRIPTION + "," + CARGA_INFO_LINK + ") VALUES ('80 58', 'Manual completo', 'http://docs.example/pdf/8058_1.pdf');");
        db.execSQL("insert into " + CARGA_INFO_ITEM_TABLE + " (" + CODE_CARGA + "," + CARGA_INFO_DESCRIPTION + "," + CARGA_INFO_LINK + ") VALUES ('80 59', 'Manual completo', 'http://docs.example/pdf/8059_1.pdf');");
        db.execSQL("insert into " + CARGA_INFO_ITEM_TABLE + " (" + CODE_CARGA + "," + CARGA_INFO_DESCRIPTION + "," + CARGA_INFO_LINK + ") VALUES ('80 5A', 'Manual completo', 'http://docs.example/pdf/805A_1.pdf');");
        db.execSQL("insert into " + CARGA_INFO_ITEM_TABLE + " (" + CODE_CARGA + "," + CARGA_INFO_DESCRIPTION + "," + CARGA_INFO_LINK + ") VALUES ('80 5B', 'Manual completo', 'http://docs.example/pdf/805B_1.pdf');");
        db.execSQL("insert into " + CARGA_INFO_ITEM_TABLE + " (" + CODE_CARGA + "," + CARGA_INFO_DESCRIPTION + "," + CARGA_INFO_LINK + ") VALUES ('80 5C', 'Manual completo', 'http://docs.example/pdf/805C_1.pdf');");
        db.execSQL("insert into " + CARGA_INFO_ITEM_TABLE + " (" + CODE_CARGA + "," + CARGA_INFO_DESCRIPTION + "," + CARGA_INFO_LINK + ") VALUES ('80 5D', 'Manual completo', 'http://docs.example/pdf/805D_1.pdf');");
        db.execSQL("insert into " + CARGA_INFO_ITEM_TABLE + " (" + CODE_CARGA + "," + CARGA_INFO_DESCRIPTION + "," + CARGA_INFO_LINK + ") VALUES ('80 5E', 'Manual completo', 'http://docs.example/pdf/805E_1.pdf');");
        db.execSQL("insert into " + CARGA_INFO_ITEM_TABLE + " (" + CODE_CARGA + "," + CARGA_INFO_DESCRIPTION + "," + CARGA_INFO_LINK + ") VALUES ('80 5F', 'Manual completo', 'http://docs.example/pdf/805F_1.pdf');");
        // No row exists for '80 60', nor for other codes skipped in this list, such as '80 21' or
        // '80 41'. A lookup of such a code finds nothing in this table.
        db.execSQL("insert into " + CARGA_INFO_ITEM_TABLE + " (" + CODE_CARGA + "," + CARGA_INFO_DESCRIPTION + "," + CARGA_INFO_LINK + ") VALUES ('80 61', 'Manual completo', 'http://docs.example/pdf/8061_1.pdf');");
        db.execSQL("insert into " + CARGA_INFO_ITEM_TABLE + " (" + CODE_CARGA + "," + CARGA_INFO_DESCRIPTION + "," + CARGA_INFO_LINK + ") VALUES ('80 62', 'Manual completo', 'http://docs.example/pdf/8062_1.pdf');");
        db.execSQL("insert into " + CARGA_INFO_ITEM_TABLE + " (" + CODE_CARGA + "," + CARGA_INFO_DESCRIPTION + "," + CARGA_INFO_LINK + ") VALUES ('80 63', 'Manual completo', 'http://docs.example/pdf/8063_1.pdf');");
        db.execSQL("insert into " + CARGA_INFO_ITEM_TABLE + " (" + CODE_CARGA + "," + CARGA_INFO_DESCRIPTION + "," + CARGA_INFO_LINK + ") VALUES ('80 64', 'Manual completo', 'http://docs.example/pdf/8064_1.pdf');");
        db.execSQL("insert into " + CARGA_INFO_ITEM_TABLE + " (" + CODE_CARGA + "," + CARGA_INFO_DESCRIPTION + "," + CARGA_INFO_LINK + ") VALUES ('80 65', 'Manual completo', 'http://docs.example/pdf/8065_1.pdf');");
        db.execSQL("insert into " + CARGA_INFO_ITEM_TABLE + " (" + CODE_CARGA + "," + CARGA_INFO_DESCRIPTION + "," + CARGA_INFO_LINK + ") VALUES ('80 66', 'Manual completo', 'http://docs.example/pdf/8066_1.pdf');");
        db.execSQL("insert into " + CARGA_INFO_ITEM_TABLE + " (" + CODE_CARGA + "," + CARGA_INFO_DESCRIPTION + "," + CARGA_INFO_LINK + ") VALUES ('80 67', 'Manual completo', 'http://docs.example/pdf/8067_1.pdf');");
        db.execSQL("insert into " + CARGA_INFO_ITEM_TABLE + " (" + CODE_CARGA + "," + CARGA_INFO_DESCRIPTION + "," + CARGA_INFO_LINK + ") VALUES ('80 68', 'Manual completo', 'http://docs.example/pdf/8068_1.pdf');");
        db.execSQL("insert into " + CARGA_INFO_ITEM_TABLE + " (" + CODE_CARGA + "," + CARGA_INFO_DESCRIPTION + "," + CARGA_INFO_LINK + ") VALUES ('80 69', 'Manual completo', 'http://docs.example/pdf/8069_1.pdf');");
        db.execSQL("insert into " + CARGA_INFO_ITEM_TABLE + " (" + CODE_CARGA + "," + CARGA_INFO_DESCRIPTION + "," + CARGA_INFO_LINK + ") VALUES ('80 6A', 'Manual completo', 'http://docs.example/pdf/806A_1.pdf');");
        db.execSQL("insert into " + CARGA_INFO_ITEM_TABLE + " (" + CODE_CARGA + "," + CARGA_INFO_DESCRIPTION + "," + CARGA_INFO_LINK + ") VALUES ('80 6B', 'Manual completo', 'http://docs.example/pdf/806B_1.pdf');");
        db.execSQL("insert into " + CARGA_INFO_ITEM_TABLE + " (" + CODE_CARGA + "," + CARGA_INFO_DESCRIPTION + "," + CARGA_INFO_LINK + ") VALUES ('80 6C', 'Manual completo', 'http://docs.example/pdf/806C_1.pdf');");
        db.execSQL("insert into " + CARGA_INFO_ITEM_TABLE + " (" + CODE_CARGA + "," + CARGA_INFO_DESCRIPTION + "," + CARGA_INFO_LINK + ") VALUES ('80 6D', 'Manual completo', 'http://docs.example/pdf/806D_1.pdf');");
        // Last seeded row. A code appended here only reaches existing installs if DB_VERSION also
        // changes, because onCreate does not run again on a database that already exists.
        db.execSQL("insert into " + CARGA_INFO_ITEM_TABLE + " (" + CODE_CARGA + "," + CARGA_INFO_DESCRIPTION + "," + CARGA_INFO_LINK + ") VALUES ('80 6E', 'Manual completo', 'http://docs.example/pdf/806E_1.pdf');");
    }

    /**
     * Creates the menu table through MenuDAO, then the two tables owned here. It is called only
     * from onCreate, so each table is absent when its CREATE TABLE runs, either because the
     * database is new or because onUpgrade just dropped it. That is why the plain CREATE without
     * IF NOT EXISTS does not fail.
     */
    private void createTables(SQLiteDatabase db) {
        menuDAO.createTable(db);

        // update_id is declared integer primary key, which makes it an alias of the rowid, so the
        // explicit id 1 used by the seed and by UpdateDAO identifies the row directly. The two
        // flags are stored as integers, 0 or 1.
        db.execSQL("CREATE TABLE " + UPDATE_TABLE + "("
                + UPDATE_ID + " integer primary key,"
                + SHOULD_UPDATE_APP + " integer,"
                + SHOULD_UPDATE_FIRWMARE + " integer) ");

        // No primary key or constraints: all three columns are free text, duplicates are accepted
        // and nulls are allowed.
        db.execSQL("CREATE TABLE " + CARGA_INFO_ITEM_TABLE + "("
                + CODE_CARGA + " text,"
                + CARGA_INFO_DESCRIPTION + " text,"
                + CARGA_INFO_LINK + " text) ");
    }

    /**
     * Discards the old schema instead of migrating it. Every table is dropped, and onCreate
     * rebuilds and reseeds them, so saved flags and any rows the app wrote are lost. For example,
     * a flags row holding 1, 1, 0 at the old version comes back as 1, 0, 0. This runs inside the
     * helper's transaction, so a failure midway leaves the old tables in place.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // MenuDAO drops the table it created, so that table's name stays inside MenuDAO.
        menuDAO.dropTable(db);
        // IF EXISTS keeps the drop from throwing when the table is absent, so the rebuild still
        // completes from any earlier schema.
        db.execSQL("DROP TABLE IF EXISTS " + UPDATE_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + CARGA_INFO_ITEM_TABLE);
        onCreate(db);
    }

    /**
     * SQLiteOpenHelper's default onDowngrade throws, which would leave the database unopenable
     * after DB_VERSION is lowered. Routing to onUpgrade makes a downgrade drop, rebuild and reseed
     * the same way.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onUpgrade(db, oldVersion, newVersion);
    }
}
