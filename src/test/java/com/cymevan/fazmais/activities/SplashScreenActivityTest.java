/*
 * Checks the app's launch path. The package's launcher intent must resolve to
 * SplashScreenActivity, which is built through its whole start-up. The MainActivity it starts is
 * then built from the very intent the splash passed on, so that its server icon can be read. A
 * TestServer started before each test and stopped after answers the connection check. Ui.reset in
 * tearDown clears what Ui recorded, so one test's started intents do not reach the next.
 */
package com.cymevan.fazmais.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.cymevan.fazmais.R;
import com.cymevan.fazmais.TestServer;
import com.cymevan.fazmais.Ui;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start, from the LAUNCHER intent. */
@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {

    private TestServer server;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
        Ui.reset();
    }

    private SplashScreenActivity launch() {
        Context ctx = RuntimeEnvironment.getApplication();
        Intent launcher = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        // Fails early if the manifest's launcher entry points elsewhere, since every test here
        // depends on the splash being the screen the system opens.
        assertEquals(SplashScreenActivity.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(SplashScreenActivity.class, launcher).setup().get();
    }

    /** Starts the activity the splash screen asked for and gives its server icon's visibility. */
    private int serverIconOfNextScreen() {
        Intent next = Ui.nextStarted(MainActivity.class);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        return main.findViewById(R.id.imgServerConnection).getVisibility();
    }

    @Test
    public void startReachesMainScreenWithServerIconOnlyWhenServerAnswers200() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The icon shows only for the body "200"; "500" on the same path hides it, so one test
        // covers both outcomes with two launches.
        server.answer("/appfacil/teste_conexao.php", "200");
        launch();
        assertEquals(View.VISIBLE, serverIconOfNextScreen());

        server.answer("/appfacil/teste_conexao.php", "500");
        launch();
        assertEquals(View.INVISIBLE, serverIconOfNextScreen());
    }

    @Test
    public void bluetoothOffAsksToEnableItThenGoesOnOrCloses() {
        server.answer("/appfacil/teste_conexao.php", "200");
        SplashScreenActivity splash = launch();
        // Bluetooth is never enabled before this launch, so the first thing the splash starts is
        // the system request to turn it on, not the main screen.
        Intent request = Ui.nextStarted();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());

        // Accepted: the start runs again and reaches the main screen.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // RESULT_OK with the adapter now enabled makes the splash redo its start, which reaches
        // MainActivity while the server still answers 200.
        shadowOf(splash).receiveResult(request, Activity.RESULT_OK, null);
        assertEquals(View.VISIBLE, serverIconOfNextScreen());

        // Refused: the app closes.
        shadowOf(splash).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertTrue(splash.isFinishing());
    }
}
