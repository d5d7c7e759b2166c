/*
 * Runs the DAOs against the app's seeded SQLite database through MyApplication.database, which is
 * closed after each test so the next one opens it afresh. The tests check three things: the update
 * row keeps written flags across DAO instances, manuals are matched by their carga code, and a
 * changed stored schema version makes the next open restore every checked table to its seed.
 */
package com.cymevan.fazmais.dao.impl;

import static org.junit.Assert.*;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.cymevan.fazmais.MyApplication;
import com.cymevan.fazmais.models.CargaInfoItem;
import com.cymevan.fazmais.models.Update;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The seeded tables behind the update prompts (UpdateDAO), the manuals (CargaInfoDAO) and upgrades. */
@RunWith(RobolectricTestRunner.class)
public class SQLiteOpenHelperDAOTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        MyApplication.database.close();
    }

    @Test
    public void updateFlagsLiveInTheSeededRow() {
        UpdateDAO updates = new UpdateDAO(ctx);
        Update last = updates.getLast();
        assertFalse(last.isShouldUpdateApp());
        assertFalse(last.isShouldUpdateFirmware());

        last.setShouldUpdateFirmware(true);
        updates.update(last);
        // Passing null after a real update leaves the stored row as written, as the reads below
        // show.
        updates.update(null);
        // A new DAO rereads the row, so the flag comes from the database and not from the object
        // in hand.
        last = new UpdateDAO(ctx).getLast();
        assertTrue(last.isShouldUpdateFirmware());
        assertFalse(last.isShouldUpdateApp());
    }

    @Test
    public void manualsAreFoundByCodeAsParameter() {
        CargaInfoDAO infos = new CargaInfoDAO(ctx);
        List<CargaInfoItem> manuals = infos.getInfosByCarga("80 02");
        assertEquals("http://docs.example/pdf/8002_2.pdf", manuals.get(1).getLink());
        assertEquals(2, manuals.size());
        assertEquals(0, infos.getInfosByCarga("99 99").size());
        // Quote-laden text matches no row, showing that the code is bound as a value and not
        // pasted into the SQL.
        assertEquals(0, infos.getInfosByCarga("80' OR '1'='1").size());
    }

    @Test
    public void versionChangeRebuildsAndReseeds() {
        // For each stored version, three tables are first changed so that a reseed is visible
        // afterwards.
        for (int version : new int[]{1, Integer.MAX_VALUE}) {
            new MenuDAO(MyApplication.database).addSecretMenu();
            Update flags = new UpdateDAO(ctx).getLast();
            flags.setShouldUpdateApp(true);
            new UpdateDAO(ctx).update(flags);
            SQLiteDatabase db = MyApplication.database.getWritableDatabase();
            db.execSQL("DELETE FROM " + SQLiteOpenHelperDAO.CARGA_INFO_ITEM_TABLE);
            db.setVersion(version);
            // Closing makes the next DAO reopen the helper, where SQLiteOpenHelper compares the
            // stored version with its own and runs its upgrade or downgrade handling.
            MyApplication.database.close();

            assertFalse(new UpdateDAO(ctx).getLast().isShouldUpdateApp());
            assertEquals(2, new CargaInfoDAO(ctx).getInfosByCarga("80 02").size());
            assertNull(new MenuDAO(MyApplication.database).findById("39"));
            assertEquals("80 02", new MenuDAO(MyApplication.database).findById("11").getFunction());
        }
    }
}
