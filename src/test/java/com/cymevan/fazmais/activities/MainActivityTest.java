/*
 * Drives MainActivity through Robolectric: the last-used tile, the permission request at launch,
 * the connect and recharge tiles, and the drawer's folder-sharing action and logo. Each test
 * builds a new activity with start(), acts on its views and checks the result through the view
 * state, the shadowed toast or dialog, or the next started intent taken from Ui.nextStarted. State
 * outlives a single activity, because it lives in SharedPreferences, in MyApplication's static
 * fields and in the menu database reached through MenuDAO. For that reason a test writes what it
 * needs and then starts a new activity so that the activity reads it. The Bluetooth adapter is
 * enabled before every test.
 */
package com.cymevan.fazmais.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.cymevan.fazmais.MyApplication;
import com.cymevan.fazmais.R;
import com.cymevan.fazmais.Ui;
import com.cymevan.fazmais.dao.impl.MenuDAO;
import com.cymevan.fazmais.models.Menu;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The main screen, its tiles and its drawer. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The application context, used to build intents, reach the package manager and write the
     * preferences the screen reads.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // The default adapter is marked enabled before each test, so every start sees Bluetooth
        // switched on.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @After
    public void tearDown() {
        // JUnit calls this after every test, including one that fails.
        Ui.reset();
    }

    private MainActivity start() {
        // Every call builds a new instance and runs the full create, start and resume, so it
        // rereads any preferences written since the last call.
        return Robolectric.buildActivity(MainActivity.class, new Intent(ctx, MainActivity.class)).setup().get();
    }

    @Test
    public void lastSelectedTileOpensTheSavedCarga() {
        MainActivity main = start();
        // With nothing saved yet, the last-selected tile does not respond to clicks.
        assertFalse(main.findViewById(R.id.layoutLastSelected).isClickable());

        // Menu 12 comes from the app's own database and is stored as JSON. Both keys go into the
        // one preferences file named after the title key, and commit() writes them before the next
        // start reads them.
        Menu menu = new MenuDAO(MyApplication.database).findById("12");
        String titleKey = ctx.getString(R.string.preference_last_title_used);
        ctx.getSharedPreferences(titleKey, Context.MODE_PRIVATE).edit()
                .putString(titleKey, "Transponder > Cópia")
                .putString(ctx.getString(R.string.preference_last_menu_used), new Gson().toJson(menu)).commit();
        // A new activity is needed for the saved title and menu to be read.
        main = start();
        assertEquals("Transponder > Cópia", ((TextView) main.findViewById(R.id.txtLastSelected)).getText().toString());
        assertTrue(main.findViewById(R.id.layoutLastSelected).isClickable());

        main.findViewById(R.id.layoutLastSelected).performClick();
        // The carga screen gets the saved title and the saved menu back. Its function matching the
        // database row shows that the menu came through the JSON round trip intact.
        Intent carga = Ui.nextStarted(CargaActivity.class);
        assertEquals("Transponder > Cópia", carga.getStringExtra("title"));
        assertEquals("80 0A", ((Menu) carga.getSerializableExtra("menu")).getFunction());
    }

    @Test
    public void permissionsAreRequestedDirectlyOrAfterTheRationaleDialog() {
        String[] wanted = {Manifest.permission.BLUETOOTH_CONNECT};
        // With no rationale flagged, the first start asks for BLUETOOTH_CONNECT right away.
        assertArrayEquals(wanted, shadowOf(start()).getLastRequestedPermission().requestedPermissions);

        // With the rationale flagged, nothing is asked at start; the request waits until the
        // dialog's positive button is pressed.
        shadowOf(ctx.getPackageManager()).setShouldShowRequestPermissionRationale(wanted[0], true);
        MainActivity main = start();
        assertNull(shadowOf(main).getLastRequestedPermission());
        AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(ctx.getString(R.string.must_have_write_external_storage_permission), Ui.message(rationale).toString());
        rationale.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The request made after the click is polled for, not read at once.
        PermissionsRequest request = Ui.await(() -> shadowOf(main).getLastRequestedPermission());
        assertArrayEquals(wanted, request.requestedPermissions);
        assertEquals(1, request.requestCode);

        // Before Android 12 BLUETOOTH_CONNECT does not exist: with storage granted nothing is asked.
        shadowOf(ctx.getPackageManager()).setShouldShowRequestPermissionRationale(wanted[0], false);
        // SDK_INT is lowered to API 30 through reflection. The finally block sets it back so that
        // a failing assertion cannot leave the lower level set for later tests.
        shadowOf((Application) ctx).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.R);
        try {
            assertNull(shadowOf(start()).getLastRequestedPermission());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM);
        }
    }

    @Test
    public void connectTileWithoutLinkOpensTheDeviceList() {
        MainActivity main = start();
        // With no link and no saved address, the tile goes straight to the device list.
        main.findViewById(R.id.sublayout_conectar).performClick();
        Ui.nextStarted(BluetoothDiscoverActivity.class);

        // A saved address is tried first (connect ends at the hidden UUID), then the list.
        ctx.getSharedPreferences("address", Context.MODE_PRIVATE).edit().putString("address", "00:11:22:33:44:66").commit();
        // The saved address is copied into MyApplication.ADDRESS and tried first; the device list
        // still opens after that.
        main.findViewById(R.id.sublayout_conectar).performClick();
        Ui.nextStarted(BluetoothDiscoverActivity.class);
        assertEquals("00:11:22:33:44:66", MyApplication.ADDRESS);
    }

    @Test
    public void cargaFolderSharesTheChosenFileAsContentUri() throws Exception {
        // A file in the app's folder gives the chooser a row to show. A share activity registered
        // for ACTION_SEND of any type gives the send intent a target that resolves.
        File folder = new File(MyApplication.FAZ_MAIS_FOLDER_PATH);
        folder.mkdirs();
        assertTrue(new File(folder, "carga.bin").createNewFile());
        ComponentName share = new ComponentName("com.example.share", "com.example.share.Share");
        shadowOf(ctx.getPackageManager()).addActivityIfNotPresent(share);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("*/*");
        shadowOf(ctx.getPackageManager()).addIntentFilterForActivity(share, filter);

        MainActivity main = start();
        // performIdentifierAction returns true only when the drawer handles the item.
        assertTrue(((NavigationView) main.findViewById(R.id.nav_view)).getMenu()
                .performIdentifierAction(R.id.nav_open_carga_folder, 0));
        Dialog chooser = ShadowDialog.getLatestDialog();
        ArrayList<View> found = new ArrayList<>();
        // The row is found by the file name among the chooser dialog's views and clicked.
        chooser.getWindow().getDecorView().findViewsWithText(found, "carga.bin", View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();

        Intent send = Ui.nextStarted();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(ctx.getString(R.string.type), send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file is shared as a content URI under the app's authority and not as a file path,
        // and it carries the read grant so the receiver can open it.
        assertEquals("content", uri.getScheme());
        assertEquals(ctx.getString(R.string.authority), uri.getAuthority());
        assertTrue(uri.getPath().endsWith("/FazMais/carga.bin"));
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Picking a file also closes the chooser.
        assertFalse(chooser.isShowing());
    }

    @Test
    public void rechargeTileOpensThePageWithTheSerial() {
        MyApplication.INTERFACE_INFO_DTO.setSerial("SER123");
        start().findViewById(R.id.sublayout_recarregar).performClick();
        Intent page = Ui.nextStarted();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // The page's URL carries the interface serial as its serial query parameter.
        assertEquals("SER123", page.getData().getQueryParameter("serial"));
    }

    @Test
    public void elevenQuickTapsOnTheDrawerLogoAddTheSecretCargaOnce() {
        MainActivity main = start();
        View logo = ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.logoImageNavView);
        MenuDAO menus = new MenuDAO(MyApplication.database);
        // Menu 3 has two children before the logo is tapped.
        assertEquals(2, menus.getChildren("3").size());
        // Ten taps show no toast; the eleventh enables the secret carga, which is added to menu 3
        // as its third child with id 39.
        for (int i = 0; i < 10; i++) logo.performClick();
        assertEquals(0, ShadowToast.shownToastCount());
        logo.performClick();
        assertEquals(ctx.getString(R.string.enabled_secret_carga), ShadowToast.getTextOfLatestToast());
        assertEquals("39", menus.getChildren("3").get(2).getMenuId());

        // Eleven more taps show no second toast, so the count stays at one and the menu is added
        // only once.
        for (int i = 0; i < 11; i++) logo.performClick();
        assertEquals(1, ShadowToast.shownToastCount());
    }
}
