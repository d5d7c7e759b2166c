/*
 * Checks the validation of the password, user-name and disable-password forms. Each test opens a
 * screen, types into its EditText fields, clicks its button and compares the error on each field
 * with text resolved from the string resources. The forms read the static MyApplication fields
 * (HAS_PASSWORD, CURRENT_PASSWORD, BLUETOOTH_CONNECTED, INTERFACE_INFO_DTO), so each test sets
 * them before it opens a screen. The last test queues the interface's answers on FakeInterface
 * before clicking and then waits for the refusal toast instead of a field error.
 */
package com.cymevan.fazmais.activities;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.cymevan.fazmais.FakeInterface;
import com.cymevan.fazmais.MyApplication;
import com.cymevan.fazmais.R;
import com.cymevan.fazmais.Ui;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The checks of RegisterPasswordActivity, RegisterUserNameActivity, DisablePasswordActivity. */
@RunWith(RobolectricTestRunner.class)
public class FormActivitiesTest {

    /**
     * The application context, used both to build the intents and to turn message ids into the
     * text the field errors are compared with.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // JUnit runs @After methods even when a test fails, so Ui.reset runs after every test
        // whatever its outcome.
        Ui.reset();
    }

    private <T extends Activity> T open(Class<T> form) {
        // setup() takes the activity through create, start and resume, so the screen is fully
        // shown and its click handlers work.
        return Robolectric.buildActivity(form, new Intent(ctx, form)).setup().get();
    }

    /**
     * A field with no error returns null from getError(), so toString() throws and the test fails
     * there.
     */
    private void assertError(int message, EditText... fields) {
        // Every field passed must carry the same message.
        for (EditText field : fields) assertEquals(ctx.getString(message), field.getError().toString());
    }

    @Test
    public void registerPasswordShowsEachRuleItBreaks() {
        // These are set before the form is created, because the form reads them when it opens;
        // with a stored password the old-password field must be shown.
        MyApplication.HAS_PASSWORD = true;
        MyApplication.CURRENT_PASSWORD = "1234";
        MyApplication.BLUETOOTH_CONNECTED = true;
        RegisterPasswordActivity form = open(RegisterPasswordActivity.class);
        EditText old = form.findViewById(R.id.txtOldPassword);
        EditText pass = form.findViewById(R.id.txtPassword);
        EditText repeat = form.findViewById(R.id.txtRepeatPassword);
        View save = form.findViewById(R.id.btnSaveInfo);
        assertEquals(View.VISIBLE, old.getVisibility());

        // A wrong old password and a nine-digit new password fail two rules in one click, and each
        // error goes on its own field. The repeat field equals the new password, so it gets no
        // error.
        old.setText("9999");
        pass.setText("123456789");
        repeat.setText("123456789");
        save.performClick();
        assertError(R.string.error_current_password_does_not_mactch, old);
        assertError(R.string.error_password_min_length, pass);
        assertNull(repeat.getError());

        // With the right old password its error is gone. Eight digits pass the length rule, so the
        // only failure is the mismatch, which is set on both password fields.
        old.setText("1234");
        pass.setText("12345678");
        repeat.setText("87654321");
        save.performClick();
        assertNull(old.getError());
        assertError(R.string.error_password_does_not_match, pass, repeat);

        // Once every rule passes, the connection check is reached, and its message replaces the
        // earlier errors on both password fields.
        MyApplication.BLUETOOTH_CONNECTED = false;
        repeat.setText("12345678");
        save.performClick();
        assertError(R.string.could_not_connect_to_bluetooth, pass, repeat);
    }

    @Test
    public void registerUserNameShowsEachRuleItBreaks() {
        // The field must show the stored name before anything is typed.
        MyApplication.INTERFACE_INFO_DTO.setUsername("Oficina");
        RegisterUserNameActivity form = open(RegisterUserNameActivity.class);
        EditText name = form.findViewById(R.id.txtName);
        View save = form.findViewById(R.id.btnSaveUserInfo);
        assertEquals("Oficina", name.getText().toString());

        // The empty name fails the minimum-length rule and the 25-character name fails the
        // maximum; the 24-character one below passes.
        name.setText("");
        save.performClick();
        assertError(R.string.error_name_min_length, name);

        name.setText("1234567890123456789012345");
        save.performClick();
        assertError(R.string.error_name_over_max_length, name);

        // 24 characters pass the length rule; without Bluetooth nothing is sent.
        name.setText("123456789012345678901234");
        save.performClick();
        assertError(R.string.could_not_connect_to_bluetooth, name);
    }

    @Test
    public void disablePasswordShowsEachRuleItBreaks() {
        // This is the password the form compares the typed one with: "0000" is refused, and "1234"
        // reaches the connection check.
        MyApplication.CURRENT_PASSWORD = "1234";
        DisablePasswordActivity form = open(DisablePasswordActivity.class);
        EditText password = form.findViewById(R.id.txtCurrentPassword);
        View disable = form.findViewById(R.id.btnDisablePassword);

        password.setText("0000");
        disable.performClick();
        assertError(R.string.error_invalid_password, password);

        password.setText("1234");
        disable.performClick();
        assertError(R.string.could_not_connect_to_bluetooth, password);
    }

    @Test
    public void answerTooShortToHoldTheTextIsARefusal() throws Exception {
        // The fake link is connected before any form is created, and the finally block disconnects
        // it even if an assertion fails.
        FakeInterface fake = FakeInterface.connect();
        try {
            // Each answer ends with a checksum equal to the text's first byte ('1', then 'O').
            fake.raw('O', 'K').reply(0x0C, 0x01, 0x22);
            // Created and started only, as the helper at the end of the class explains.
            RegisterPasswordActivity passwordForm = created(RegisterPasswordActivity.class);
            ((EditText) passwordForm.findViewById(R.id.txtPassword)).setText("1234");
            ((EditText) passwordForm.findViewById(R.id.txtRepeatPassword)).setText("1234");
            passwordForm.findViewById(R.id.btnSaveInfo).performClick();
            // The refusal is shown only after the exchange with the fake interface, so the test
            // polls the latest toast instead of checking it right after the click.
            Ui.await(() -> ctx.getString(R.string.error_creating_password).equals(ShadowToast.getTextOfLatestToast()));

            // The name read back afterwards: 24 characters in a hidden format, so "".
            int[] nameAnswer = new int[27];
            // The answer is 27 values: the three header bytes 0C 01 04 followed by 24 text bytes.
            // Filling the array with spaces first makes every text byte a space.
            Arrays.fill(nameAnswer, ' ');
            nameAnswer[0] = 0x0C;
            nameAnswer[1] = 0x01;
            nameAnswer[2] = 0x04;
            // Two answers are queued for the name save: the short one to the write, then the name
            // read back.
            fake.raw('O', 'K').reply(0x0C, 0x01, 0x40).reply(nameAnswer);
            RegisterUserNameActivity nameForm = created(RegisterUserNameActivity.class);
            ((EditText) nameForm.findViewById(R.id.txtName)).setText("Oficina");
            nameForm.findViewById(R.id.btnSaveUserInfo).performClick();
            Ui.await(() -> ctx.getString(R.string.error_changing_name).equals(ShadowToast.getTextOfLatestToast()));
            // No queued byte is left over, so both forms read every answer queued for them.
            assertEquals(0, fake.pending());
        } finally {
            FakeInterface.disconnect();
        }
    }

    /** Created and started, not resumed: resuming would turn on battery polling, which shares the link. */
    private <T extends Activity> T created(Class<T> form) {
        return Robolectric.buildActivity(form, new Intent(ctx, form)).create().start().get();
    }
}
