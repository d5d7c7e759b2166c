/*
 * Opens the carga screen with a title and a Menu extra while no interface is connected, so its
 * CargaTask fails and alerts. The tests check the toolbar title and the last title and menu saved
 * in shared preferences. They also check the manuals list behind the info button and the
 * unavailable-function alerts. open waits for CargaTask's progress dialog to close before handing
 * back the screen. That way, dialogs the test inspects later come from its own clicks.
 */
package com.cymevan.fazmais.activities;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.cymevan.fazmais.MyApplication;
import com.cymevan.fazmais.R;
import com.cymevan.fazmais.Ui;
import com.cymevan.fazmais.dao.impl.MenuDAO;
import com.cymevan.fazmais.models.Menu;
import com.cymevan.fazmais.vo.CargaBuyingButtonVO;
import com.google.gson.Gson;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The carga screen: title, last selected, manuals, whitelist. The interface is not connected. */
@RunWith(RobolectricTestRunner.class)
public class CargaActivityTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        Ui.reset();
    }

    /**
     * Passes the title and Menu as extras, the way the screen reads them in setup.
     */
    private CargaActivity open(String title, Menu menu) {
        Intent intent = new Intent(ctx, CargaActivity.class).putExtra("title", title).putExtra("menu", menu);
        CargaActivity screen = Robolectric.buildActivity(CargaActivity.class, intent).setup().get();
        // CargaTask fails (no link) and alerts: wait for it so later dialogs are the test's own.
        Dialog progress = ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ProgressDialog)
                .reduce((first, last) -> last).get();
        Ui.await(() -> !progress.isShowing());
        return screen;
    }

    /**
     * Counts every shown AlertDialog whose message is the unavailable-function text, across all
     * screens opened in the test, so the count only grows as alerts pile up.
     */
    private List<Dialog> unavailableAlerts() {
        String unavailable = ctx.getString(R.string.unavailable_function);
        return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog
                && unavailable.equals(Ui.message(d).toString())).collect(Collectors.toList());
    }

    @Test
    public void showsTitleSavesItselfAndOpensTheChosenManual() {
        // Menu 11 is read from the app database; its two manuals are the entries checked below.
        Menu menu = new MenuDAO(MyApplication.database).findById("11");
        CargaActivity screen = open("Transponder > Leitura", menu);
        assertEquals("Transponder > Leitura", ((TextView) screen.findViewById(R.id.toolbar_title)).getText().toString());
        SharedPreferences prefs = ctx.getSharedPreferences(ctx.getString(R.string.preference_last_title_used), Context.MODE_PRIVATE);
        assertEquals("Transponder > Leitura", prefs.getString(ctx.getString(R.string.preference_last_title_used), null));
        // The last menu is stored as Gson JSON, so it is parsed back to compare its id.
        assertEquals("11", new Gson().fromJson(prefs.getString(ctx.getString(R.string.preference_last_menu_used), null), Menu.class).getMenuId());

        screen.findViewById(R.id.imgInfo).performClick();
        AlertDialog manuals = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = manuals.getListView();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Manual completo", list.getAdapter().getItem(0).toString());
        assertEquals("Esquema de pinagem", list.getAdapter().getItem(1).toString());
        // Choosing the second manual and then the positive button opens that manual's PDF address
        // in a viewer.
        list.performItemClick(null, 1, 1);
        manuals.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent view = Ui.nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://docs.example/pdf/8002_2.pdf", view.getDataString());
    }

    @Test
    public void unavailableFunctionAlerts() {
        // A code outside the whitelist: the alert closes the screen.
        CargaActivity screen = open("Fora", new Menu("99", "Fora", "80 01", "3", CargaBuyingButtonVO.BOTH_BUYING_BUTTONS));
        ((AlertDialog) unavailableAlerts().get(0)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Finishing follows the button click, so it is awaited rather than asserted at once.
        Ui.await(screen::isFinishing);

        // A whitelisted code with no manuals: the info button alerts and the screen stays.
        screen = open("Memória 16 bits", new MenuDAO(MyApplication.database).findById("22"));
        // Still one: the alert counted is the first screen's, so opening whitelisted menu 22 adds
        // none.
        assertEquals(1, unavailableAlerts().size());
        screen.findViewById(R.id.imgInfo).performClick();
        // The info button adds a second alert because menu 22 has no manuals.
        assertEquals(2, unavailableAlerts().size());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Ui.await(() -> !ShadowDialog.getLatestDialog().isShowing());
        // Unlike the alert for a code outside the whitelist, this one leaves the screen open.
        assertFalse(screen.isFinishing());

        // Execute before any option is chosen: nothing to execute.
        screen.findViewById(R.id.btnExecute).performClick();
        // No option radio was chosen, so the selected tag stays null and nothing is sent.
        assertNull(screen.tagOptionSelected);
    }
}
