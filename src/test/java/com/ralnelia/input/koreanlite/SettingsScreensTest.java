/*
 * Robolectric tests of the keyboard's settings screens: which rows each screen lists, which
 * activity or intent each row starts, the hidden debug mode in the about dialog, and whether
 * values saved from a row reach a keyboard made with ImeHost afterwards. Rows are found by the
 * first text of each adapter view, not by position, through the static helpers rows, tapRow, row
 * and click. DownloadAndServerTest and SuggestionTest also use these helpers, along with
 * turnOnDebugMode. Settings changes reach a running keyboard only once it starts input again,
 * which is why several tests call startInput after a change.
 */
package com.ralnelia.input.koreanlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralnelia.gkbd.settings.SettingsStore;
import com.ralnelia.gkbd.view.customview.TSSimpleListView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@GraphicsMode(GraphicsMode.Mode.NATIVE) // real text metrics: the app sizes its dialog text by them
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
    @Before
    public void setUp() {
        // Clears the singletons left by earlier tests, such as the saved settings and the
        // keyboard's state.
        ImeHost.freshSingletons();
    }

    @Test
    public void eachSettingsScreenListsItsRows() {
        TSKeyboardSettingActivity main = Robolectric.buildActivity(TSKeyboardSettingActivity.class).setup().get();
        List<String> mainRows = rows((TSSimpleListView) main.findViewById(R.id.ts_pref_list));
        // rows() counts every adapter item, so the 38 includes the disabled section headings as
        // well as the rows that can be tapped.
        assertEquals(38, mainRows.size());
        assertTrue(mainRows.containsAll(Arrays.asList("스킨 선택", "배경 이미지", "한국어 자판 설정", "한손 모드",
                "학습 사전 초기화", "키 소리 크기", "버전 정보", "감사의 글")));

        TSCustomSkinActivity custom = Robolectric.buildActivity(TSCustomSkinActivity.class).setup().get();
        assertEquals("[배경 이미지 사용, 세로 화면 배경, 가로 화면 배경]",
                rows((TSSimpleListView) custom.findViewById(R.id.ts_pref_list)).toString());

        TSKoreanSettingDetailActivity korean = Robolectric.buildActivity(TSKoreanSettingDetailActivity.class).setup().get();
        assertEquals("[두벌식, 단모음, 천지인, 나랏글, 멀티탭 입력, 멀티탭 대기 시간, QWERTY]",
                rows((TSSimpleListView) korean.findViewById(R.id.ts_setting_list_view)).toString());

        // the wizard's size and options steps, reached with the keyboard already on and chosen
        SetupWizardTest.enableIme(main);
        SetupWizardTest.selectIme(main);
        TSKeyboardInstallerMain wizard = Robolectric.buildActivity(TSKeyboardInstallerMain.class).setup().get();
        SetupWizardTest.next(wizard);
        SetupWizardTest.next(wizard);
        SetupWizardTest.next(wizard);
        assertEquals("[키보드 높이]", rows((TSSimpleListView) wizard.findViewById(R.id.ts_setting_list_view)).toString());
        SetupWizardTest.next(wizard);
        assertEquals("[키 소리, 키 진동, 키 미리보기, 단어 추천, 툴바 사용]",
                rows((TSSimpleListView) wizard.findViewById(R.id.ts_setting_list_view)).toString());
    }

    @Test
    public void settingsRowsOpenTheirScreensAndIntents() {
        TSKeyboardSettingActivity s = Robolectric.buildActivity(TSKeyboardSettingActivity.class).setup().get();
        TSSimpleListView list = s.findViewById(R.id.ts_pref_list);
        // Pairs each row title with the activity class it should start. The title is the assertion
        // message, so a failure names the row.
        String[][] screens = {{"스킨 선택", TSSkinSettingActivity.class.getName()},
                {"배경 이미지", TSCustomSkinActivity.class.getName()},
                {"한국어 자판 설정", TSKoreanSettingDetailActivity.class.getName()},
                {"사전 다운로드", TSDictionaryDownloadActivity.class.getName()},
                {"도움말", TSKeyboardHelpDetailActivity.class.getName()},
                {"숫자 툴바 편집", TSEditToolbarKeyActivity.class.getName()},
                {"구매 정보", TSPurchaseActivity.class.getName()}};
        for (String[] screen : screens) {
            tapRow(list, screen[0]);
            assertEquals(screen[0], screen[1], shadowOf(s).getNextStartedActivity().getComponent().getClassName());
        }

        tapRow(list, "추천하기");
        // The started activity is a chooser, and the share intent is wrapped in its EXTRA_INTENT.
        Intent share = shadowOf(s).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(s.getPackageName())); // the app's download link

        tapRow(list, "개인정보 처리방침");
        assertEquals("http://m.vendor.example/online_policy/eng", shadowOf(s).getNextStartedActivity().getDataString());

        tapRow(list, "의견 보내기");
        // The question dialog is shown a moment after the tap, so the looper is advanced before
        // the dialog is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        click(ask, AlertDialog.BUTTON_POSITIVE);
        // Also wrapped in a chooser, like the share intent.
        Intent mail = shadowOf(s).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertEquals("mobile@vendor.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        tapRow(list, "감사의 글");
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("mintcat님"));
    }

    @Test
    public void aboutDialogTurnsOnDebugMode() {
        TSKeyboardSettingActivity s = Robolectric.buildActivity(TSKeyboardSettingActivity.class).setup().get();
        TSSimpleListView list = s.findViewById(R.id.ts_pref_list);

        // about: eleven taps on its icon ask for the debug password, which turns debug mode on for the keyboard
        AlertDialog about = turnOnDebugMode(list);
        // The returned dialog is the about dialog, not the password one, so its version text can
        // still be read.
        assertTrue(((TextView) about.findViewById(R.id.version_info)).getText().toString().startsWith("한글 키보드 1.0"));
        // Accepting the password also closes the about dialog.
        assertFalse(about.isShowing());
        assertEquals("디버깅 모드가 실행되었습니다.", ShadowToast.getTextOfLatestToast());
        // A new keyboard reads the debug setting when it is made and says so in a toast.
        new ImeHost();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("디버그 모드"));
    }

    @Test
    public void intAndSelectRowsAreSavedAndReadByTheKeyboard() {
        TSKeyboardSettingActivity s = Robolectric.buildActivity(TSKeyboardSettingActivity.class).setup().get();
        TSSimpleListView list = s.findViewById(R.id.ts_pref_list);
        ((SeekBar) ImeHost.find(row(list, "진동 세기"), SeekBar.class::isInstance)).setProgress(8);
        tapRow(list, "한손 모드");
        // The second choice in the list dialog is the one saved as one_hand_right.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(8, SettingsStore.getInstance(s).getKeyVibDuration());
        assertEquals("one_hand_right", SettingsStore.getInstance(s).getOneHandMode());
        assertEquals("[진동 세기, 현재: 8]", ImeHost.texts(row(list, "진동 세기")).toString());
        assertEquals("[한손 모드, 현재: 오른손 모드]", ImeHost.texts(row(list, "한손 모드")).toString());

        ImeHost host = new ImeHost();
        host.tap("a");
        Vibrator vibrator = (Vibrator) s.getSystemService(Context.VIBRATOR_SERVICE);
        // The saved strength 8 is read back by the keyboard as an 80 ms vibration on a key tap.
        assertEquals(80, shadowOf(vibrator).getMilliseconds());
        // In one-hand mode the keyboard is narrower than the input view that holds it.
        assertTrue(host.keyboard().getWidth() < host.inputView.getWidth());
    }

    @Test
    public void doubleSpacePeriodRowReachesTheKeyboard() {
        ImeHost host = new ImeHost().focusWindow(); // with the setting off, space goes to the editor as a key event
        host.type("hi", "KEYCODE_SPACE", "KEYCODE_SPACE");
        // The two spaces stay as typed while the setting is off.
        assertEquals("hi  ", host.text());

        TSKeyboardSettingActivity s = Robolectric.buildActivity(TSKeyboardSettingActivity.class).setup().get();
        // The row toggles the setting, which starts off, so one tap turns it on.
        tapRow(s.findViewById(R.id.ts_pref_list), "스페이스 두 번으로 마침표");
        host.editor.setText("");
        // Restarting input makes the keyboard read the new setting; the editor is emptied first so
        // the two runs don't mix.
        host.startInput();
        host.type("hi", "KEYCODE_SPACE", "KEYCODE_SPACE");
        // With the setting on, the second space turns into a period followed by a space.
        assertEquals("hi. ", host.text());
    }

    @Test
    public void choosingAKoreanLayoutChangesTheKeyboard() {
        ImeHost host = new ImeHost();
        host.tap("KEYCODE_USER_LANGUAGE");
        // The language key switches to Korean, whose default layout here is QWERTY.
        assertEquals("kbd_ko_qwerty", host.layout().layoutName);

        TSKoreanSettingDetailActivity korean = Robolectric.buildActivity(TSKoreanSettingDetailActivity.class).setup().get();
        TSSimpleListView list = korean.findViewById(R.id.ts_setting_list_view);
        tapRow(list, "천지인");
        // The radio buttons are read from views newly made by the adapter, so they reflect the
        // saved choice rather than the tapped view.
        assertTrue(((RadioButton) ImeHost.find(row(list, "천지인"), RadioButton.class::isInstance)).isChecked());
        assertFalse(((RadioButton) ImeHost.find(row(list, "두벌식"), RadioButton.class::isInstance)).isChecked());

        host.startInput(); // the user goes back to typing
        assertEquals("kbd_ko_chunjiin", host.layout().layoutName);
    }

    /** The first text of each row the list shows. */
    static List<String> rows(TSSimpleListView list) {
        ListAdapter a = list.getAdapter();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < a.getCount(); i++) {
            // Uses getView with no recycled view, so it covers every item, including those a
            // ListView would not have laid out, and takes the first text found in each.
            out.add(ImeHost.texts(a.getView(i, null, list)).get(0));
        }
        return out;
    }

    /** Opens the about dialog, taps its icon eleven times and gives the debug password; returns the about dialog. */
    static AlertDialog turnOnDebugMode(TSSimpleListView list) {
        tapRow(list, "정보");
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        // Eleven clicks on the info icon bring up the debug password dialog.
        for (int i = 0; i < 11; i++) {
            about.findViewById(R.id.info_icon).performClick();
        }
        // The password dialog appears after a short post, so the looper is advanced before it is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        AlertDialog password = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ImeHost.find(password.getWindow().getDecorView(), EditText.class::isInstance)).setText("Xkdlatmvpdltm!23$");
        // Clicks the positive button, which turns debug mode on and closes the about dialog.
        click(password, AlertDialog.BUTTON_POSITIVE);
        return about;
    }

    /** Taps the row with this first text, as the list does for a tap on an enabled row. */
    static void tapRow(TSSimpleListView list, String text) {
        List<String> rows = rows(list);
        // A heading can share its text with a row below it. When the first match is disabled, the
        // last match is used instead, so a tap on "정보" reaches the row and not the heading.
        int i = rows.indexOf(text);
        if (i >= 0 && !list.getAdapter().isEnabled(i)) {
            i = rows.lastIndexOf(text); // a section heading with the same text
        }
        // Fails when the text is missing or when both the first and the last match are disabled.
        assertTrue("no enabled row " + text, i >= 0 && list.getAdapter().isEnabled(i));
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        // Lets the handlers posted by the click run before the caller checks what was started.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static View row(TSSimpleListView list, String text) {
        // Takes the first item with this text, even if it is a disabled heading, and returns a
        // newly made view for it.
        int i = rows(list).indexOf(text);
        return list.getAdapter().getView(i, null, list);
    }

    static void click(AlertDialog dialog, int button) {
        // The idle after the click runs what the button's handler posts, such as the next dialog
        // or activity.
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
