/*
 * Drives the keyboard menu popup and the long presses on the menu and language keys, then checks
 * what follows: started activities, the toolbar and one-hand layout of the root
 * OneHandKeyboardView, and the language dialog. Menu rows are read by reflection from the
 * MenuPopup and touched at computed heights, because the popup draws its rows itself. The keyboard
 * width measured before any change is the baseline for the one-hand checks. Each pick reopens the
 * menu first, and the started-activity queue is drained one entry per check.
 */
package com.ralnelia.input.koreanlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.ralnelia.gkbd.util.DimenUtils;
import com.ralnelia.gkbd.view.OneHandKeyboardView;
import com.ralnelia.gkbd.view.customview.TSSimpleListView;
import com.ralnelia.gkbd.view.popup.MenuPopup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The keyboard menu (key 122) and its long press. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KeyboardMenuTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ImeHost host;

    @Before
    public void freshProcess() {
        ImeHost.freshSingletons();
    }

    @Test
    public void menuItemsAndLongPress() {
        host = new ImeHost();
        OneHandKeyboardView root = host.ime.getKeyboardView(false);
        View keyboard = host.keyboard();
        // This is the full width before any one-hand mode, and later positions are compared with
        // it.
        int fullWidth = keyboard.getWidth();

        assertEquals("[구매하기, 스킨 변경, 한손 모드, 툴바 숨기기, 키보드 설정]", openMenu().toString());
        // Each pick reopens the menu; nextActivity takes the next queued start, so every activity
        // check must follow its own pick.
        pick("구매하기");
        assertEquals(TSPurchaseActivity.class.getName(), nextActivity());
        pick("스킨 변경");
        assertEquals(TSSkinSettingActivity.class.getName(), nextActivity());
        pick("키보드 설정");
        assertEquals(TSKeyboardSettingActivity.class.getName(), nextActivity());

        assertTrue(root.isToolbarShown());
        // The toolbar row's label follows the current state, so after hiding the toolbar the menu
        // offers 툴바 보이기.
        pick("툴바 숨기기");
        assertTrue(!root.isToolbarShown());
        pick("툴바 보이기");
        assertTrue(root.isToolbarShown());

        // Left hand: the keyboard narrows towards the left, its keys still answer; back through the menu.
        pick("한손 모드");
        pickOneHand(1);
        assertTrue(keyboard.getWidth() < fullWidth);
        // The margin left of the keyboard is smaller than the one on its right, so the narrowed
        // keyboard sits towards the left edge.
        assertTrue(left(keyboard) < fullWidth - left(keyboard) - keyboard.getWidth());
        Rect p = host.key("p").getBounds();
        // Key bounds are in keyboard coordinates, so p lying within the new width shows the keys
        // were laid out again for the narrow keyboard.
        assertTrue(p.right <= keyboard.getWidth());
        host.type("pa");
        assertEquals("pa", host.text());
        // While one-hand mode is on, the same menu row reads 양손 모드 and brings the full width back.
        pick("양손 모드");
        assertEquals(fullWidth, keyboard.getWidth());

        // Right hand: the keyboard moves right; the arrow beside it brings both hands back.
        pick("한손 모드");
        pickOneHand(0);
        assertTrue(left(keyboard) > fullWidth - left(keyboard) - keyboard.getWidth());
        // The test takes the root's first child as the arrow shown beside the right-hand keyboard.
        View arrow = root.getChildAt(0);
        tapCentre(arrow);
        assertEquals(0, left(keyboard));
        assertEquals(fullWidth, keyboard.getWidth());

        // A long press on the menu key skips the menu and starts the settings activity directly.
        host.longPress("KEYCODE_USER_SETTING");
        assertEquals(TSKeyboardSettingActivity.class.getName(), nextActivity());
    }

    /** A long press on 한/영 opens the language list: a pick switches to it, 언어 설정 opens the settings, 취소 closes. */
    @Test
    public void languageKeyLongPressOpensTheLanguageList() {
        host = new ImeHost();
        assertEquals("kbd_en_qwerty", host.layout().layoutName);
        AlertDialog dialog = longPressLanguageKey();
        assertEquals("입력 언어 선택", shadowOf(dialog).getTitle().toString());
        TSSimpleListView list = (TSSimpleListView) ImeHost.find(dialog.getWindow().getDecorView(), TSSimpleListView.class::isInstance);
        // Rows are read through the helpers of SettingsScreensTest, in the order the dialog lists
        // them.
        assertEquals("[한국어(Korean), English(English)]", SettingsScreensTest.rows(list).toString());
        SettingsScreensTest.tapRow(list, "한국어(Korean)");
        assertTrue(!dialog.isShowing());
        assertEquals("kbd_ko_qwerty", host.layout().layoutName);
        // Switching language from the list commits no text.
        assertEquals("", host.text());

        dialog = longPressLanguageKey();
        SettingsScreensTest.click(dialog, AlertDialog.BUTTON_POSITIVE);
        // idleFor advances the main looper 50 ms, so delayed work from the button runs before the
        // started activity is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertEquals(TSKoreanSettingDetailActivity.class.getName(), nextActivity());
        dialog = longPressLanguageKey();
        SettingsScreensTest.click(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(!dialog.isShowing());
        assertEquals("kbd_ko_qwerty", host.layout().layoutName);
    }

    private AlertDialog longPressLanguageKey() {
        host.longPress("KEYCODE_USER_LANGUAGE");
        // The dialog is shown by delayed work, so the looper is advanced before the latest dialog
        // is fetched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /** Taps the menu key and returns the rows it shows. */
    private List<String> openMenu() {
        host.tap("KEYCODE_USER_SETTING");
        PopupWindow menu = shadowOf(app).getLatestPopupWindow();
        assertTrue(menu instanceof MenuPopup && menu.isShowing());
        List<String> rows = new ArrayList<>();
        // The popup keeps its rows in a private list named items, each with a private text field.
        for (Object item : (List<?>) ReflectionHelpers.getField(menu, "items")) {
            rows.add((String) ReflectionHelpers.getField(item, "text"));
        }
        return rows;
    }

    /** Opens the menu and touches the row with this text. */
    private void pick(String text) {
        List<String> rows = openMenu();
        int row = rows.indexOf(text);
        assertTrue(text + " in " + rows, row >= 0);
        View v = shadowOf(app).getLatestPopupWindow().getContentView();
        float top = DimenUtils.dpToPx(30), bottom = DimenUtils.dpToPx(10);
        // The rows share the view height less 30 dp on top and 10 dp below, and y is the middle of
        // the chosen row. For example, with a 500 px view, 30 and 10 px paddings and 5 rows, each
        // row is 92 px, so row 2 gives 30 + 92 × 2.5 = 260.
        float y = top + (v.getHeight() - top - bottom) / rows.size() * (row + 0.5f);
        long t = SystemClock.uptimeMillis();
        // x at a third of the width falls inside the row; the down and up share one down time, so
        // they form a single tap.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, v.getWidth() / 3f, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, v.getWidth() / 3f, y, 0));
        host.idle();
    }

    /** Picks a row of the one-hand dialog: 0 right hand, 1 left hand. */
    private void pickOneHand(int row) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        ListView list = (ListView) shadowOf(dialog).getView();
        // The row index is passed as both position and id.
        list.performItemClick(list.getChildAt(row), row, row);
        host.idle();
        assertTrue(!dialog.isShowing());
    }

    private void tapCentre(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, v.getWidth() / 2f, v.getHeight() / 2f, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, v.getWidth() / 2f, v.getHeight() / 2f, 0));
        host.idle();
    }

    private static int left(View v) {
        int[] loc = new int[2];
        // Positions in the window are compared against widths to work out the margins on each
        // side.
        v.getLocationInWindow(loc);
        return loc[0];
    }

    private String nextActivity() {
        // getNextStartedActivity removes the intent it returns, so a second call sees the next
        // start.
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }
}
