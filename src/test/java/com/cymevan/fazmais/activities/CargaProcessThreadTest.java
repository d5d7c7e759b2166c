/*
 * Runs CargaActivity against a FakeInterface that answers the app's writes from queued raw bytes
 * and reply frames. The tests check what the worker thread shows and which frames the app writes.
 * Each test queues enterCarga's answers first, through enabledTotally or blockedWithPrices, then
 * the frames the worker will read, and only then starts the screen. The balance and menu action
 * are statics in MyApplication that outlive the activity. setUp saves them and tearDown puts them
 * back. tearDown also stops the worker and waits for it, so the next test does not share its link.
 */
package com.cymevan.fazmais.activities;

import static com.cymevan.fazmais.Ui.await;
import static com.cymevan.fazmais.Ui.awaitDialog;
import static com.cymevan.fazmais.Ui.batteryOff;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.cymevan.fazmais.FakeInterface;
import com.cymevan.fazmais.MyApplication;
import com.cymevan.fazmais.R;
import com.cymevan.fazmais.dao.impl.BluetoothDAOImpl;
import com.cymevan.fazmais.dao.impl.MenuDAO;
import com.cymevan.fazmais.models.Menu;
import com.cymevan.fazmais.services.ThreadBatteryKeepCommunicationService;
import com.cymevan.fazmais.utils.Utils;
import com.cymevan.fazmais.vo.MenuActionVO;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Entering and buying through the interface, and CargaProcessThread, the worker that CargaTask
 * starts once enterCarga succeeds. The carga is the seeded menu 11 ("80 02", both
 * buying buttons), opened as MenuListActivity opens it. Every command the app writes is answered
 * by the interface's two bytes "OK" before any frame.
 */
@RunWith(RobolectricTestRunner.class)
public class CargaProcessThreadTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private FakeInterface fake;
    private CargaActivity activity;
    /**
     * Copy of the shared balance, put back in tearDown because buying changes it.
     */
    private Integer balance;
    /**
     * Copy of MyApplication.MENU_ACTION, restored in tearDown.
     */
    private MenuActionVO menuAction;

    @Before
    public void setUp() throws Exception {
        batteryOff();
        balance = MyApplication.INTERFACE_INFO_DTO.getBalance();
        menuAction = MyApplication.MENU_ACTION;
        fake = FakeInterface.connect();
    }

    @After
    public void tearDown() throws Exception {
        // Stops the worker: a stray byte ends a read that is waiting with the long timeout.
        CargaProcessThread.KEEP_CARGA_RUNNING = false;
        // The flag is cleared before the stray byte is queued, so the read that byte ends does not
        // start another loop.
        BluetoothDAOImpl.RX_TIMEOUT_MS = 0;
        fake.raw(0x00);
        // Waits up to ten seconds; thread is null when a test never got a worker started.
        if (activity != null && activity.thread != null) activity.thread.join(10000);
        FakeInterface.disconnect();
        MyApplication.INTERFACE_INFO_DTO.setBalance(balance);
        MyApplication.MENU_ACTION = menuAction;
        batteryOff();
    }

    // ---- CargaProcessThread ---------------------------------------------------------------

    @Test
    public void workerShowsMessageLinesAndTheEnd() throws Exception {
        // Entry answers are queued before the worker's frames, so they are read first.
        enabledTotally();
        fake.reply(0x16, 0x00, 0, 12, 0, 'X')                    // rewrite with no line yet: ignored
                .reply(0x0E, 0x00, 1, 14, 1, 'O', 'l', 'a')      // new line (red, bold)
                .reply(0x16, 0x00, 0, 12, 0, 'F', 'i', 'm')      // rewrites that line
                .reply(0x17, 0x00, 0x00);                        // finished

        // Every frame is already queued when the screen starts, so the worker finds them ready.
        start();
        awaitDialog(R.string.finish_successfully);

        assertEquals(activity.getString(R.string.form_software_enabled_totally), text(R.id.txtState));
        LinearLayout grid = activity.findViewById(R.id.gridMessages);
        // One line only: the first 0x16 rewrite had no line to change and was dropped, and the
        // second replaced "Ola" in place.
        assertEquals(1, grid.getChildCount());
        TextView line = (TextView) grid.getChildAt(0);
        assertEquals("Fim", line.getText().toString());
        // The rewrite's own style wins, so the line is black and not the red of the 0x0E frame
        // that created it.
        assertEquals(activity.getColor(R.color.colorBlack), line.getCurrentTextColor());
        // Zero pending means every queued byte was read, including the final 0x17 frame.
        assertEquals(0, fake.pending());
    }

    @Test
    public void optionListSendsTheChosenPositionOrTheCancel() throws Exception {
        enabledTotally();
        // Each list is a count frame then one frame per option; the raw OK answers the app's reply
        // to that list.
        fake.reply(0x1B, 0x00, 0x00, 2).reply(0x1B, 0x01, 0x01, 'A', 'B').reply(0x1B, 0x01, 0x02, 'C', 'D')
                .raw('O', 'K')
                .reply(0x1B, 0x00, 0x00, 0)     // no options: answered with the cancel
                .raw('O', 'K')
                .reply(0x1B, 0x00, 0x00, 1).reply(0x1B, 0x01, 0x01, 'E', 'F')
                .raw('O', 'K');
        start();

        AlertDialog list = awaitOptionList("AB", "CD");
        // Index 1 is "CD", the second option.
        list.getListView().setItemChecked(1, true);
        list.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Positions are sent 1-based.
        AlertDialog next = awaitOptionList("EF");
        // Index 1 goes out as 02 because positions are sent 1-based.
        assertTrue(written("00 55 AA 03 1B 00 02 1F"));
        // The zero-option list is answered with the same FF value that the cancel button sends.
        assertTrue(written("00 55 AA 03 1B 00 FF 1C"));

        next.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The cancel's write is made after the click returns, so the test waits for its OK to be
        // read.
        await(() -> fake.pending() == 0);
        assertWrite("00 55 AA 03 1B 00 FF 1C", last());
    }

    @Test
    public void enableFrameShowsTaggedOptionsAndExecuteSendsTheOption() throws Exception {
        enabledTotally();
        // Tags 01 and 02 are option radio buttons, 00 the buying controls.
        fake.reply(0x10, 0x00, 0x01, 0x02, 0x00);
        start();
        answerBatteryPoll();

        // Both the execute button and the total-price layout turn active once the enable frame is
        // handled.
        await(() -> activity.btnExecute.isEnabled() && activity.layoutTotalPrice.isClickable());
        View options = activity.layoutCargaOption;
        assertEquals(View.VISIBLE, options.findViewWithTag("01").getVisibility());
        assertEquals(View.VISIBLE, options.findViewWithTag("02").getVisibility());
        // Tag 03 was not in the frame, so its radio stays hidden.
        assertEquals(View.GONE, options.findViewWithTag("03").getVisibility());
        // The first option shown is selected.
        assertEquals(activity.getString(R.string.carga_check_compability), activity.btnOptions.getText().toString());
        assertTrue(activity.btnOptions.isEnabled() && activity.layoutPartialPrice.isClickable());

        // Executing stops the battery polling and sends the selected option's tag.
        fake.raw('O', 'K');
        activity.btnExecute.performClick();
        // Waits for the OK to be read and the button to be disabled, as the click's work finishes
        // on another thread.
        await(() -> fake.pending() == 0 && !activity.btnExecute.isEnabled());
        // The command carries 01, the tag of the option selected by default.
        assertWrite("00 55 AA 03 0D 00 01 10", last());
        assertFalse(ThreadBatteryKeepCommunicationService.getInstance(activity).isRunning());
        assertFalse(activity.btnOptions.isEnabled());
    }

    @Test
    public void confirmFrameHandsTheAnswerToANewWorker() throws Exception {
        enabledTotally();
        // The text after the header bytes becomes the confirm dialog's message.
        fake.reply(0x19, 0x00, 0x00, 'S', 'e', 'g', 'u', 'e', '?')
                .raw('O', 'K')
                .reply(0x17, 0x00, 0x00);
        start();

        AlertDialog confirm = awaitDialog("Segue?");
        // Kept to prove that the answer is followed by a different worker thread.
        Thread first = activity.thread;
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The answer is sent, then a new worker reads the next frame.
        awaitDialog(R.string.finish_successfully);
        // The first worker has ended and a new one read the 0x17 frame.
        assertTrue(activity.thread != first && !first.isAlive());
        // Written when the positive button is clicked.
        assertTrue(written("00 55 AA 03 13 00 01 16"));
    }

    // ---- Entering and buying ------------------------------------------------------------

    @Test
    public void enteringBlockedFunctionShowsPricesAndUsage() throws Exception {
        blockedWithPrices();
        start();

        // Entry is handled off the main thread, so the state text is awaited.
        await(() -> text(R.id.txtState).equals(activity.getString(R.string.form_software_blocked)));
        // 300 and 500 come from the byte pairs 01 2C and 01 F4 read high byte first.
        assertEquals("R$ 300", text(R.id.txtPartialPrice));
        assertEquals("R$ 500", text(R.id.txtTotalPrice));
        // Used count over allowed count, 3 and 10, from the 0x07 frame.
        assertEquals("3/10", text(R.id.txtQtyToAllowFullyUsage));
        // Entry command for code 80 02 without a value, then the OKs of the two answers.
        assertWrite("00 55 AA 05 07 00 80 02 00 8D", fake.writes().get(0));
        assertEquals(3, fake.writes().size());
        // No further frame is queued, so the worker stays alive waiting for one.
        assertTrue(activity.thread.isAlive());
    }

    @Test
    public void buyingTotalAsksConfirmationBuysAndShowsNewBalance() throws Exception {
        blockedWithPrices();
        // Only tag 00 is enabled: the buying controls, with no option radios.
        fake.reply(0x10, 0x00, 0x00);
        start();
        answerBatteryPoll();
        await(() -> activity.layoutTotalPrice.isClickable());
        batteryOff();

        activity.layoutTotalPrice.performClick();
        AlertDialog confirm = awaitDialog(String.format(activity.getString(R.string.would_like_buy), "R$ 500"));
        Thread worker = activity.thread;
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The worker stops before buying; then the interface answers: bought, new balance 700.
        await(() -> !worker.isAlive());
        // Queued only after the worker ends, so these answers reach the buying code and not the
        // worker.
        fake.raw('O', 'K').reply(0x08, 0x01, 0x02).reply(0x02, 0x01, 0x02, 0x00, 0x02, 0xBC);

        await(() -> activity.isFinishing());
        assertEquals(activity.getString(R.string.buying_successfull), ShadowToast.getTextOfLatestToast());
        // 0x02BC is 700, read high byte first from the 0x02 frame.
        assertEquals("Saldo: R$ 700", text(R.id.txtSaldo));
        assertEquals(Integer.valueOf(700), MyApplication.INTERFACE_INFO_DTO.getBalance());
        List<byte[]> writes = fake.writes();
        assertWrite("00 55 AA 03 08 00 00 0A", writes.get(writes.size() - 4));
        // The screen restarts with its own intent to read the state again.
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(CargaActivity.class.getName(), restart.getComponent().getClassName());
        // The restart keeps the same menu, so the screen reads code 80 02 again.
        assertEquals("80 02", ((Menu) restart.getSerializableExtra("menu")).getFunction());
    }

    // ---- helpers ---------------------------------------------------------------------------

    /** enterCarga's answers for code 80 02: state enabled, released totally. */
    private void enabledTotally() {
        // The raw OK answers the entry command, as every write is answered, and then come the two
        // answer frames.
        fake.raw('O', 'K').reply(0x07, 0x01, 0x80, 0x02, 0x01, 0xFF).reply(0x05, 0x02, 0x00, 0x00);
    }

    /** enterCarga's answers: blocked, 3 of 10 uses, partial price 300, total price 500. */
    private void blockedWithPrices() {
        // After code 80 02 and state 02 come 3 and 10 uses and two price pairs, high byte first.
        fake.raw('O', 'K').reply(0x07, 0x01, 0x80, 0x02, 0x02, 3, 10, 0x01, 0x2C, 0x01, 0xF4)
                .reply(0x05, 0x02, 0x00, 0x00);
    }

    /**
     * The 0x10 frame turns battery polling on: its poll is answered (50 %, no flags) so that it
     * leaves the link to the worker.
     */
    private void answerBatteryPoll() throws Exception {
        // Polling must be running first, or the worker would read the poll's answer queued next.
        await(() -> ThreadBatteryKeepCommunicationService.getInstance(activity).isRunning());
        fake.raw('O', 'K').reply(0x15, 0x01, 50, 0x00);
        // Waiting until nothing is pending keeps the poll's answer from being read by a later
        // step.
        await(() -> fake.pending() == 0);
    }

    private void start() {
        // Seeded menu 11 from the app database, passed as MenuListActivity passes it.
        Menu menu = new MenuDAO(MyApplication.database).findById("11");
        Intent intent = new Intent(app, CargaActivity.class)
                .putExtra("title", menu.getDescription())
                .putExtra("menu", menu);
        activity = Robolectric.buildActivity(CargaActivity.class, intent).setup().get();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The most recent write the app made.
     */
    private byte[] last() {
        List<byte[]> writes = fake.writes();
        return writes.get(writes.size() - 1);
    }

    /**
     * Compares hex with spaces removed, so a frame may match anywhere in the write history, not
     * only the last write.
     */
    private boolean written(String hex) {
        String wanted = hex.replace(" ", "");
        return fake.writes().stream().anyMatch(w -> Utils.bytesToHex(Utils.parse(w)).equals(wanted));
    }

    /**
     * Each parsed int is narrowed to a byte, so values above 0x7F such as 0xAA wrap to negative
     * bytes, as the written arrays hold them.
     */
    private static void assertWrite(String hex, byte[] actual) {
        List<Integer> expected = Utils.parse(hex);
        byte[] bytes = new byte[expected.size()];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) (int) expected.get(i);
        assertArrayEquals(bytes, actual);
    }

    private static AlertDialog awaitOptionList(String... options) throws Exception {
        // Keeps polling until the latest dialog is a showing AlertDialog whose list has exactly
        // these items in order; any other dialog keeps it waiting.
        await(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            if (!(d instanceof AlertDialog) || !d.isShowing()) return false;
            ListView list = ((AlertDialog) d).getListView();
            if (list == null || list.getAdapter() == null || list.getAdapter().getCount() != options.length) return false;
            for (int i = 0; i < options.length; i++) {
                if (!options[i].equals(String.valueOf(list.getAdapter().getItem(i)))) return false;
            }
            return true;
        });
        // Returns the latest dialog, the one the wait just checked.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }
}
