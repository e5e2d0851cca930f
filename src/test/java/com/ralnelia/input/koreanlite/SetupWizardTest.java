/*
 * Walks the setup wizard, TSKeyboardInstallerMain, step by step the way a user does. System state
 * the wizard polls is set by hand: enableIme records this keyboard as enabled, and selectIme
 * records it as the default input method. next waits until the Next button is enabled before
 * pressing it, because steps load with a delay. Checks in each step also start ImeHost, so the
 * layout, size and toolbar options chosen in the wizard are seen to reach the keyboard.
 * SettingsScreensTest uses these static helpers too.
 */
package com.ralnelia.input.koreanlite;

import static com.ralnelia.input.koreanlite.SettingsScreensTest.row;
import static com.ralnelia.input.koreanlite.SettingsScreensTest.rows;
import static com.ralnelia.input.koreanlite.SettingsScreensTest.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.SeekBar;

import com.ralnelia.gkbd.view.customview.TSSimpleListView;
import com.ralnelia.gkbd.view.toolbar.ToolbarView;

import java.time.Duration;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@GraphicsMode(GraphicsMode.Mode.NATIVE) // real text metrics: the app sizes its dialog text by them
@RunWith(RobolectricTestRunner.class)
public class SetupWizardTest {
    @Before
    public void freshSingletons() {
        ImeHost.freshSingletons();
    }

    @Test
    public void walksTheWizardFromEnablingTheKeyboardToTheLastStep() {
        ActivityController<TSKeyboardInstallerMain> c = Robolectric.buildActivity(TSKeyboardInstallerMain.class).setup();
        TSKeyboardInstallerMain wizard = c.get();
        assertTrue(ImeHost.texts(wizard.getWindow().getDecorView()).contains("한글 키보드 설치를 시작합니다"));
        // back while the first screen is still loading is ignored
        wizard.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        wizard.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // The wizard must still be open after the ignored back key.
        assertTrue(!wizard.isFinishing());

        next(wizard); // not enabled yet: step 1
        assertTrue(ImeHost.texts(wizard.getWindow().getDecorView()).contains("설정에서 키보드를 사용하도록 켜 주세요"));
        next(wizard); // opens the system's keyboard settings
        // The wizard sends the user to the system's input method settings.
        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, shadowOf(wizard).getNextStartedActivity().getAction());

        // the user turns the keyboard on there and comes back
        enableIme(wizard);
        // Pause and resume make the wizard check the enabled state again and move on to step 2.
        c.pause().resume();
        assertTrue(ImeHost.texts(wizard.getWindow().getDecorView()).contains(wizard.getString(R.string.z_install_main_step2)));
        next(wizard); // shows the picker and polls until this keyboard is chosen
        selectIme(wizard);
        // The wizard polls on a delay, so idling 600 ms lets it see the new default input method
        // and go to step 3.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));

        // step 3: the Korean layouts; the choice is saved and the keyboard uses it
        TSSimpleListView list = list(wizard);
        assertEquals("[두벌식, 단모음, 천지인, 나랏글]", rows(list).toString());
        // Reaching step 3 also starts TSTransActivity.
        assertEquals(TSTransActivity.class.getName(), shadowOf(wizard).getNextStartedActivity().getComponent().getClassName());
        tapRow(list, "단모음");
        ImeHost host = new ImeHost();
        host.tap("KEYCODE_USER_LANGUAGE");
        // The layout tapped in the wizard is the one the keyboard loads for Korean.
        assertEquals("kbd_ko_danmoeum", host.layout().layoutName);

        next(wizard); // step 4: skins, and a field to try the keyboard in
        assertEquals("[  1. 섀도 그레이]", rows(list(wizard)).toString());
        // This button opens the dialog with a field to try the keyboard in.
        wizard.findViewById(R.id.btn_kbdup).performClick();
        AlertDialog tryIt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(wizard.getString(R.string.dlg_test_input), shadowOf(tryIt).getTitle().toString());
        tryIt.dismiss();
        next(wizard); // step 5: keyboard size, step 6: options; the keyboard takes both up
        // The height is taken before the size change, so growth can be checked after startInput.
        int height = host.inputView.getHeight();
        ((SeekBar) ImeHost.find(row(list(wizard), "키보드 높이"), SeekBar.class::isInstance)).setProgress(8);
        next(wizard);
        // The row is tapped once to turn the toolbar off; the toolbar is then expected to be GONE.
        tapRow(list(wizard), "툴바 사용");
        host.startInput();
        assertTrue(host.inputView.getHeight() > height);
        assertEquals(View.GONE, ImeHost.find(host.inputView, ToolbarView.class::isInstance).getVisibility());
        next(wizard); // step 7: help, options, close
        wizard.findViewById(R.id.btn_options).performClick();
        assertEquals(TSKeyboardSettingActivity.class.getName(), shadowOf(wizard).getNextStartedActivity().getComponent().getClassName());
        wizard.findViewById(R.id.btn_helps).performClick();
        assertEquals(TSKeyboardHelpDetailActivity.class.getName(), shadowOf(wizard).getNextStartedActivity().getComponent().getClassName());

        back(wizard); // back walks the steps back
        // Back from step 7 shows step 6, the options step.
        assertTrue(ImeHost.texts(wizard.getWindow().getDecorView()).contains("기본 설정을 고르세요"));
        next(wizard);
        wizard.findViewById(R.id.btn_close).performClick();
        assertTrue(wizard.isFinishing());
    }

    static TSSimpleListView list(Activity wizard) {
        return wizard.findViewById(R.id.ts_setting_list_view);
    }

    static void next(Activity wizard) {
        // Tries at most 100 rounds, each advancing the looper 100 ms and sleeping 50 ms of real
        // time for work on other threads. That gives up to 10 s of looper time. An interrupt is
        // ignored.
        for (int i = 0; i < 100 && !wizard.findViewById(R.id.btn_next).isEnabled(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
            }
        }
        // checkedPerformClick fails if the button is still disabled or hidden after the wait, so a
        // stuck step shows up here.
        shadowOf((Button) wizard.findViewById(R.id.btn_next)).checkedPerformClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void back(Activity a) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** As the system records it when the user turns this keyboard on in its settings. */
    static void enableIme(Context ctx) {
        InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Only this keyboard is listed as enabled, and the wizard's check for being enabled reads
        // this list.
        shadowOf(imm).setEnabledInputMethodInfoList(Collections.singletonList(
                new InputMethodInfo(ctx.getPackageName(), TSGlobalIME.class.getName(), "TS", null)));
    }

    /** As the system records it when the user picks this keyboard. */
    static void selectIme(Context ctx) {
        // The value is in package/class form, the way Secure.DEFAULT_INPUT_METHOD is stored, and
        // the wizard polls it.
        Settings.Secure.putString(ctx.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD,
                ctx.getPackageName() + "/" + TSGlobalIME.class.getName());
    }
}
