package com.ralnelia.input.koreanlite;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.text.Editable;
import android.text.Selection;
import android.view.MotionEvent;
import android.view.inputmethod.BaseInputConnection;

import com.ralnelia.gkbd.dic.CandidateList;
import com.ralnelia.gkbd.dic.TSSuggestAI;
import com.ralnelia.gkbd.view.customview.TSSimpleListView;
import com.ralnelia.gkbd.view.toolbar.CandidateToolbar;
import com.ralnelia.gkbd.view.toolbar.ToolbarView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * Word suggestions from the IME: the app's own language pack (dic_en) through TSSuggestAI to the candidate bar, picking
 * a candidate by touch, learning typed words, and clearing what was learned from the settings screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SuggestionTest {
    private ImeHost host;
    private int selStart, selEnd;

    /**
     * Robolectric keeps static fields between tests, as one long-lived process would: the view manager's drawing
     * buffers (whose canvases it has freed), the settings with the previous test's language, and the suggestion engine
     * with its learned words.
     */
    @Before
    public void freshProcess() {
        ImeHost.freshSingletons();
        host = new ImeHost();
    }

    @Test
    public void suggestsAndPicks() throws Exception {
        type("tha");
        // the typed text first, then the dictionary's words for it by frequency
        assertEquals("[tha, that, thanks]", shown().toString());
        tapCandidate(2);
        assertEquals("thanks ", host.text());
        // word completion puts in the best match on space
        type("tha");
        shown();
        type("KEYCODE_SPACE");
        assertEquals("thanks that ", host.text());
    }

    @Test
    public void learnsWordsTypedTwice() throws Exception {
        words("wonder", "wombat", "wonder", "the");
        type("wo");
        // neither is in the dictionary; the one typed twice comes first
        assertEquals("[wo, wonder, wombat]", shown().toString());
    }

    @Test
    public void settingsRowClearsLearnedWords() throws Exception {
        words("wombat", "the");
        type("wo");
        assertEquals("[wo, wombat]", shown().toString());

        TSKeyboardSettingActivity settings = Robolectric.buildActivity(TSKeyboardSettingActivity.class).setup().get();
        SettingsScreensTest.tapRow((TSSimpleListView) settings.findViewById(R.id.ts_pref_list), "학습 사전 초기화");
        SettingsScreensTest.click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);

        type("m");
        assertEquals("[]", shown().toString());
    }

    @Test
    public void learnedWordsPredictTheNextAndOutliveTheProcess() throws Exception {
        words("wombat", "good", "night", "good");
        // after a finished word, the words learned after it
        assertEquals("[night]", shown().toString());

        // leaving the editor saves what was learned; a new process reads it back
        host.startInput();
        Thread.sleep(500); // the save runs on its own thread
        freshProcess();
        selStart = selEnd = 0;
        type("wo");
        assertEquals("[wo, wombat]", shown().toString());
        type("KEYCODE_SPACE", "good", "KEYCODE_SPACE");
        assertEquals("[night]", shown().toString());
    }

    @Test
    public void restartedKeyboardDoesNotCommitTheOldCandidates() throws Exception {
        type("tha");
        assertEquals("[tha, that, thanks]", shown().toString());
        // the keyboard service made again in the same process, as when the user switches to another keyboard and back while the process lives on
        host = new ImeHost();
        selStart = selEnd = 0;
        type("x", "KEYCODE_SPACE");
        assertEquals("x ", host.text());
    }

    @Test
    public void koreanSyllableBeingComposedMatchesLongerOnes() throws Exception {
        host.tap("KEYCODE_USER_LANGUAGE");
        type("KEYCODE_G");
        // a lone initial: every word whose first syllable starts with it
        assertEquals("[ㅎ, 한국, 하지만, 학교, 회사, 한국어]", shown().toString());
        type("KEYCODE_K");
        // an open syllable: the same syllable with any final
        assertEquals("[하, 한국, 하지만, 학교, 한국어]", shown().toString());
        type("KEYCODE_S");
        assertEquals("[한, 한국, 한국어]", shown().toString());
    }

    /** Types each word and a space, pausing before the space as a user reading the candidate bar does. */
    private void words(String... words) throws InterruptedException {
        for (String w : words) {
            type(w);
            shown();
            type("KEYCODE_SPACE");
        }
    }

    /** The words the candidate bar shows, once the IME's suggest tick (400 ms after the last key) has run. */
    private List<String> shown() throws InterruptedException {
        Thread.sleep(600);
        host.idle();
        CandidateToolbar dic = ((ToolbarView) ImeHost.find(host.inputView, ToolbarView.class::isInstance)).getDicToolbar();
        CandidateList list = dic.isVisible() ? dic.getCandidates() : null;
        List<String> words = new ArrayList<String>();
        for (int i = 0; list != null && i < list.getCount(); i++) {
            words.add(list.getCandidate(i).toString());
        }
        return words;
    }

    /** Touches candidate i where the bar drew it. */
    private void tapCandidate(int i) {
        ToolbarView bar = (ToolbarView) ImeHost.find(host.inputView, ToolbarView.class::isInstance);
        int[] offsets = ReflectionHelpers.getStaticField(CandidateToolbar.class, "offsets");
        float x = offsets[i] + 12, y = bar.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0);
        bar.dispatchTouchEvent(down);
        bar.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
        updateSelection();
    }

    /** Types as ImeHost.type does, telling the IME after each key about the editor's new selection. */
    private void type(String... words) {
        for (String w : words) {
            for (String key : w.startsWith("KEYCODE_") ? new String[]{w} : w.split("")) {
                host.tap(key);
                updateSelection();
            }
        }
    }

    /** What the framework does after each edit: InputMethodService.onUpdateSelection, on which the IME learns words. */
    private void updateSelection() {
        Editable e = host.editor.getText();
        int start = Selection.getSelectionStart(e), end = Selection.getSelectionEnd(e);
        if (start != selStart || end != selEnd) {
            host.ime.onUpdateSelection(selStart, selEnd, start, end,
                    BaseInputConnection.getComposingSpanStart(e), BaseInputConnection.getComposingSpanEnd(e));
            selStart = start;
            selEnd = end;
        }
        host.idle();
    }
}
