/*
 * Checks navigation through the menu screens filled from the menu database. Each button on
 * SelectNewOneActivity starts MenuListActivity with its own menu id. In MenuListActivity a tapped
 * row that has children replaces the list in place and extends the title breadcrumb, while a
 * tapped leaf starts CargaActivity with the full breadcrumb and its Menu. Back goes up one level,
 * and from the top it starts the buttons screen again. The helpers open a list with an id and a
 * title, read the visible descriptions and tap a row by position.
 */
package com.cymevan.fazmais.activities;

import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.cymevan.fazmais.R;
import com.cymevan.fazmais.Ui;
import com.cymevan.fazmais.models.Menu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The buttons screen opens the menu lists, which drill down, keep the breadcrumb and come back. */
@RunWith(RobolectricTestRunner.class)
public class MenuListActivityTest {

    @After
    public void tearDown() {
        // Runs after every test, including a failing one.
        Ui.reset();
    }

    private static MenuListActivity open(String menuId, String title) {
        // The list screen takes its root menu id and the first crumb of its title from these two
        // extras.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MenuListActivity.class)
                .putExtra("menuId", menuId).putExtra("title", title);
        return Robolectric.buildActivity(MenuListActivity.class, intent).setup().get();
    }

    /**
     * Each row is built from the adapter with no view to reuse, so every item the adapter holds is
     * read, whether or not it is laid out on screen.
     */
    private static List<String> rows(MenuListActivity screen) {
        ListView list = screen.findViewById(R.id.listMenu);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView row = list.getAdapter().getView(i, null, list).findViewById(R.id.txtMenuDescription);
            rows.add(row.getText().toString());
        }
        return rows;
    }

    /**
     * No row view is passed: the position is given both as position and as id, and that alone
     * picks the row.
     */
    private static void tap(MenuListActivity screen, int position) {
        ((ListView) screen.findViewById(R.id.listMenu)).performItemClick(null, position, position);
    }

    @Test
    public void eachButtonOpensTheMenuOfItsTag() {
        SelectNewOneActivity screen = Robolectric.buildActivity(SelectNewOneActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SelectNewOneActivity.class)).setup().get();
        // The buttons are taken in order, so button i must open menu id i + 1 with the button's
        // own text as its title.
        int[] buttons = {R.id.btnTransponder, R.id.btnMemory, R.id.btnSpecialFunction};
        for (int i = 0; i < buttons.length; i++) {
            Button button = screen.findViewById(buttons[i]);
            button.performClick();
            Intent list = Ui.nextStarted(MenuListActivity.class);
            assertEquals(String.valueOf(i + 1), list.getStringExtra("menuId"));
            assertEquals(button.getText().toString(), list.getStringExtra("title"));
        }
    }

    @Test
    public void drillsDownAndBackUpToTheButtonsScreen() {
        List<String> transponder = Arrays.asList("Leitura de transponder", "Cópia de transponder", "Programação de chave");
        // Menu 1 opened with the title "Transponder" lists its three children in database order.
        MenuListActivity screen = open("1", "Transponder");
        assertEquals(transponder, rows(screen));

        // Row 2 is "Programação de chave", which has children, so the same screen now shows them
        // and the breadcrumb gains a crumb.
        tap(screen, 2);
        assertEquals(Arrays.asList("Chave tipo A", "Chave tipo B"), rows(screen));
        assertEquals("Transponder > Programação de chave", screen.getTitle().toString());

        // A leaf opens the carga screen but leaves the list's title as it was.
        tap(screen, 1);
        // Both leaves start the carga screen with their name appended to the breadcrumb, while the
        // list's own title stays the same.
        assertEquals("Transponder > Programação de chave > Chave tipo B", Ui.nextStarted(CargaActivity.class).getStringExtra("title"));
        tap(screen, 0);
        assertEquals("Transponder > Programação de chave > Chave tipo A", Ui.nextStarted(CargaActivity.class).getStringExtra("title"));
        assertEquals("Transponder > Programação de chave", screen.getTitle().toString());

        // Back restores the parent's rows and drops the last crumb.
        screen.onBackPressed();
        assertEquals(transponder, rows(screen));
        assertEquals("Transponder", screen.getTitle().toString());

        // At the top level, back starts the buttons screen instead of staying on the list.
        screen.onBackPressed();
        Ui.nextStarted(SelectNewOneActivity.class);
    }

    @Test
    public void leafOpensTheCargaScreenWithTheBreadcrumb() {
        MenuListActivity screen = open("2", "Memória");
        // Row 1 of menu 2 is the leaf "Memória 16 bits", whose menu id is 22.
        tap(screen, 1);
        Intent carga = Ui.nextStarted(CargaActivity.class);
        assertEquals("Memória > Memória 16 bits", carga.getStringExtra("title"));
        assertEquals("22", ((Menu) carga.getSerializableExtra("menu")).getMenuId());
    }
}
