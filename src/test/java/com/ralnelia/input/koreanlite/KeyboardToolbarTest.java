/*
 * Drives the real ToolbarView with raw touch events at computed positions and checks the editor
 * text, the clipboard or the started activity. Each toolbar is chosen first through the mode
 * button's popup, and selectToolbar confirms the choice with getCurToolbarID. Because no system
 * reports cursor changes here, reportSelection calls onUpdateSelection after edits, keeping the
 * previous selection to pass as the old values. All events go through dispatch, which idles the
 * main looper after each one so posted work is done before the next step. The number-row string
 * saved by the last test is put back after each test.
 */
package com.ralnelia.input.koreanlite;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.SystemClock;
import android.text.Editable;
import android.text.Selection;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.widget.EditText;

import com.ralnelia.gkbd.settings.SettingsStore;
import com.ralnelia.gkbd.view.toolbar.ArrowKeyToolbar;
import com.ralnelia.gkbd.view.toolbar.CharDragToolbar;
import com.ralnelia.gkbd.view.toolbar.CharToolbar;
import com.ralnelia.gkbd.view.toolbar.CopyPasteToolbar;
import com.ralnelia.gkbd.view.toolbar.ToolbarView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/**
 * The toolbar above the keys, touched on the real ToolbarView: the mode button and its popup pick a
 * toolbar; the arrow, edit, char-drag and number-row toolbars act on the editor. Native graphics, so the editor's text
 * layout moves the cursor as on a device.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KeyboardToolbarTest {
    private ImeHost host;
    private ToolbarView bar;

    @Before
    public void setUp() {
        ImeHost.freshSingletons();
        // Every test gets a new host with its window focused, and the toolbar found inside its
        // input view.
        host = new ImeHost().focusWindow();
        bar = (ToolbarView) ImeHost.find(host.inputView, ToolbarView.class::isInstance);
    }

    @After
    public void restoreNumberRow() {
        // The number-row test saves "@" as the first key, and SettingsStore keeps it; restoring
        // the default keeps other tests reading 1234567890.
        SettingsStore.getInstance(RuntimeEnvironment.getApplication()).setNumpadKeyString("1234567890");
    }

    @Test
    public void arrowToolbarMovesTheCursor() {
        host.type("abc");
        selectToolbar(2);
        // Bounds are in the bar's coordinates and the four keys are equal, so width/8 is the
        // middle of the first key and 7/8 the middle of the last.
        Rect r = ArrowKeyToolbar.getInstance(bar).getBounds();
        // keys: left, up, down, right
        tap(bar, r.left + r.width() / 8, r.centerY());
        tap(bar, r.left + r.width() / 8, r.centerY());
        host.type("x");
        assertEquals("axbc", host.text());
        tap(bar, r.left + r.width() * 7 / 8, r.centerY());
        host.type("y");
        assertEquals("axbyc", host.text());
    }

    @Test
    public void editToolbarCopiesCutsAndPastes() {
        host.type("abc", "KEYCODE_SPACE", "def");
        // Without this report the IME would not know where the cursor is after typing.
        reportSelection();
        selectToolbar(0);
        ClipboardManager clip = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        // buttons: copy, cut, select, paste, select all
        editButton(2);
        editButton(0);
        assertEquals("def", clip.getPrimaryClip().getItemAt(0).getText().toString());
        editButton(2);
        // Select followed by paste leaves "abc defdef" in the editor.
        editButton(3);
        assertEquals("abc defdef", host.text());
        editButton(4);
        // Select all then cut empties the editor, and the paste after it brings back the whole cut
        // text.
        editButton(1);
        assertEquals("", host.text());
        editButton(3);
        assertEquals("abc defdef", host.text());
    }

    @Test
    public void charDragToolbarTrashesAndMovesACharacter() throws Exception {
        host.type("abc", "KEYCODE_SPACE", "def");
        reportSelection();
        selectToolbar(1);
        CharDragToolbar drag = CharDragToolbar.obtain(bar);
        // Cell rects are relative to the drag toolbar, so the bar's left is added to each centre
        // below.
        Rect[] cells = cellsShowing(drag);
        int left = drag.getBounds().left;
        int y = cells[0].centerY();
        // 'b' dragged up onto the trash icon, which sits above the middle of the toolbar
        long down = SystemClock.uptimeMillis();
        send(down, MotionEvent.ACTION_DOWN, left + cells[1].centerX(), y);
        // The move and up at y = -10 lie above the bar's top edge; they share the down time, so
        // the bar still takes them as part of the same drag.
        send(down, MotionEvent.ACTION_MOVE, bar.getWidth() / 2, -10);
        send(down, MotionEvent.ACTION_UP, bar.getWidth() / 2, -10);
        assertEquals("ac def", host.text());
        // The edit is reported first, and the cells are read again for the shorter text, so the
        // old rects are no longer used.
        reportSelection();
        cells = cellsShowing(drag);
        // 'a' dropped on the third cell goes before it
        down = SystemClock.uptimeMillis();
        send(down, MotionEvent.ACTION_DOWN, left + cells[0].centerX(), y);
        send(down, MotionEvent.ACTION_MOVE, left + cells[2].centerX(), y);
        send(down, MotionEvent.ACTION_UP, left + cells[2].centerX(), y);
        // Cell 2 now holds the space of "ac def", so dropping a before it gives "ca def".
        assertEquals("ca def", host.text());
    }

    @Test
    public void numberRowCommitsDigitsAndShowsTheKeysSavedInItsEditor() {
        selectToolbar(3);
        Rect r = CharToolbar.getInstance(bar).getBounds();
        // Ten equal keys: width/20 is the middle of the first and 19/20 the middle of the tenth,
        // so the default row commits 1 and then 0.
        int first = r.left + r.width() / 20;
        tap(bar, first, r.centerY());
        tap(bar, r.left + r.width() * 19 / 20, r.centerY());
        assertEquals("10", host.text());

        long down = SystemClock.uptimeMillis();
        send(down, MotionEvent.ACTION_DOWN, first, r.centerY());
        // Holding 600 ms on the fake clock makes a long press, which starts the key editor and
        // commits nothing.
        SystemClock.sleep(600);
        host.idle();
        send(down, MotionEvent.ACTION_UP, first, r.centerY());
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(TSEditToolbarKeyActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("10", host.text());

        // The editor is built from the started intent, so it gets whatever extras the toolbar put
        // in it.
        TSEditToolbarKeyActivity editor = Robolectric.buildActivity(TSEditToolbarKeyActivity.class, started).setup().get();
        ((EditText) editor.findViewById(R.id.et_num_1)).setText("@");
        editor.findViewById(R.id.btn_save).performClick();
        host.idle();
        // After saving, the first key commits "@".
        tap(bar, first, r.centerY());
        assertEquals("10@", host.text());
    }

    /** Taps the mode button at the right end, then the toolbar's item in the popup it opens. */
    private void selectToolbar(int index) {
        // The mode button sits at the right end, 3 px in from the edge.
        tap(bar, bar.getWidth() - 3, bar.getHeight() / 2);
        View items = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // square items, as wide as the popup is high, 2 px apart
        int size = items.getHeight();
        // The middle of item i is at x = i × (size + 2) + size/2; with size 40, index 2 gives 84 +
        // 20 = 104. y is a third of the way down.
        tap(items, index * (size + 2) + size / 2, size / 3);
        assertEquals(index, bar.getCurToolbarID());
    }

    private void editButton(int index) {
        Rect r = CopyPasteToolbar.obtain(bar).getBounds();
        tap(bar, r.left + r.width() * (2 * index + 1) / 10, r.centerY());
        reportSelection();
    }

    /**
     * The char-drag toolbar reads the text around the cursor on its own timer; waits until its cells show the whole
     * (short) editor text from its start, and returns the cells.
     */
    private Rect[] cellsShowing(CharDragToolbar drag) throws InterruptedException {
        // Thread.sleep waits real time, unlike SystemClock.sleep under Robolectric: at most 60 ×
        // 50 ms, or 3 s, before failing.
        for (int i = 0; i < 60; i++) {
            // The toolbar keeps its text window in a private field named layout, with start and
            // text fields, and its cell rectangles in charRects.
            Object segments = ReflectionHelpers.getField(drag, "layout");
            if (segments != null && (Integer) ReflectionHelpers.getField(segments, "start") == 0
                    && host.text().equals(ReflectionHelpers.getField(segments, "text").toString())) {
                return ReflectionHelpers.getField(drag, "charRects");
            }
            Thread.sleep(50);
            host.idle();
        }
        throw new AssertionError("the char-drag toolbar never showed [" + host.text() + "]");
    }

    /**
     * onUpdateSelection takes the old selection as well as the new one, so the previous report is
     * kept here; it starts at 0, 0.
     */
    private int[] lastSelection = {0, 0};

    /** What Android does after an edit: tells the keyboard the editor's new selection and composing span. */
    private void reportSelection() {
        Editable e = host.editor.getText();
        int start = Selection.getSelectionStart(e);
        int end = Selection.getSelectionEnd(e);
        host.ime.onUpdateSelection(lastSelection[0], lastSelection[1], start, end,
                BaseInputConnection.getComposingSpanStart(e), BaseInputConnection.getComposingSpanEnd(e));
        lastSelection = new int[] {start, end};
        host.idle();
    }

    private void tap(View v, float x, float y) {
        long down = SystemClock.uptimeMillis();
        dispatch(v, down, MotionEvent.ACTION_DOWN, x, y);
        // 10 ms between down and up keeps this a tap, well short of the 600 ms hold that makes a
        // long press.
        SystemClock.sleep(10);
        dispatch(v, down, MotionEvent.ACTION_UP, x, y);
    }

    private void send(long down, int action, float x, float y) {
        dispatch(bar, down, action, x, y);
    }

    private void dispatch(View v, long down, int action, float x, float y) {
        // Each event carries its own current time but the shared down time, so a sequence forms
        // one gesture; recycle returns the event to the pool.
        MotionEvent ev = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        v.dispatchTouchEvent(ev);
        ev.recycle();
        host.idle();
    }
}
