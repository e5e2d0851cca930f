/*
 * Drives the IME through ImeHost to check Korean typing on each layout. A helper stores a Korean
 * layout id in FqusDatabase, builds a fresh ImeHost and taps the language key, then asserts that
 * the stored layout is the one loaded. Keys are then sent by their labels, by KEYCODE_ names or as
 * hardware key events, and the editor text is compared after each step. ImeHost.freshSingletons
 * runs before every test so that a layout or setting stored by one test never reaches the next.
 */
package com.ralnelia.input.koreanlite;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.KeyEvent;

import com.ralnelia.gkbd.database.FqusDatabase;
import com.ralnelia.gkbd.settings.SettingsStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Korean typing from the IME: each Korean layout reached by the 한/영 key, 한국어 typed by its keys and
 * taken back by backspace, through TSKoreanAutomata and HangulComposer as the keyboard view joins them.
 */
@RunWith(RobolectricTestRunner.class)
public class KoreanKeyboardTest {
    @Before
    public void freshSingletons() {
        ImeHost.freshSingletons();
    }

    /** Stores the layout as the Korean settings screen does, starts the IME and switches to Korean. */
    private static ImeHost korean(String layoutId) {
        // The layout row is written and the database closed before ImeHost is built, so the host
        // finds the stored id when the language key loads Korean.
        FqusDatabase db = FqusDatabase.getInstance(RuntimeEnvironment.getApplication());
        db.setKeyboardLayout("ko", layoutId);
        db.close();
        ImeHost host = new ImeHost();
        // The tap switches to Korean, and the next assertion stops a test from running on the
        // wrong layout if the stored id was not picked up.
        host.tap("KEYCODE_USER_LANGUAGE");
        assertEquals(layoutId, host.layout().layoutName);
        return host;
    }

    /** Taps keys by their whole labels. */
    private static void keys(ImeHost host, String... labels) {
        for (String label : labels) {
            host.tap(label);
        }
    }

    /** Backspace from 한국어 takes the open syllable back one typed key at a time, then deletes 국. */
    private static void assertBackspace(ImeHost host, String... steps) {
        // Precondition: the caller has already typed 한국어, since every layout test checks the same
        // word.
        assertEquals("한국어", host.text());
        for (String step : steps) {
            // One backspace per expected step, with the whole editor text compared after each tap.
            host.tap("KEYCODE_DEL");
            assertEquals(step, host.text());
        }
    }

    @Test
    public void qwerty() {
        ImeHost host = korean("kbd_ko_qwerty");
        // Two-set QWERTY letters: g k s n r → 한국 split over the keys, then d j → 어. Backspace
        // turns 어 into ㅇ, then removes ㅇ, then removes the closed syllable 국 whole.
        keyCodes(host, "gksrnrdj");
        assertBackspace(host, "한국ㅇ", "한국", "한");
    }

    @Test
    public void danmoeum() {
        ImeHost host = korean("kbd_ko_danmoeum");
        // Each jamo has its own key here, so the key sequence is the jamo of 한국어 in order.
        keys(host, "ㅎ", "ㅏ", "ㄴ", "ㄱ", "ㅜ", "ㄱ", "ㅇ", "ㅓ");
        assertBackspace(host, "한국ㅇ", "한국", "한");
    }

    @Test
    public void chunjiin() {
        ImeHost host = korean("kbd_ko_chunjiin");
        // ㅎ = ㅅ repeated, ㅏ = ㅣ·, ㅜ = ㅡ·, ㅓ = ·ㅣ
        keys(host, "ㅅㅎ", "ㅅㅎ", "ㅣ", "·", "ㄴㄹ", "ㄱㅋ", "ㅡ", "·", "ㄱㅋ", "ㅇㅁ", "·", "ㅣ");
        // the last stroke goes first: 어 → ㅇ· → ㅇ
        assertBackspace(host, "한국ㅇ·", "한국ㅇ", "한국");
    }

    @Test
    public void naragul() {
        ImeHost host = korean("kbd_ko_naragul");
        // ㅎ = ㅇ+획, ㅜ = ㅗ repeated, ㅓ = ㅏ repeated
        keys(host, "ㅇ", "획", "ㅏㅓ", "ㄴ", "ㄱ", "ㅗㅜ", "ㅗㅜ", "ㄱ", "ㅇ", "ㅏㅓ", "ㅏㅓ");
        // Two ㅏㅓ taps make ㅓ, yet one backspace removes ㅓ whole, so these steps match the QWERTY
        // test.
        assertBackspace(host, "한국ㅇ", "한국", "한");
    }

    @Test
    public void qwertyRules() {
        ImeHost host = korean("kbd_ko_qwerty");
        // r k r t gives ㄱㅏㄱㅅ, and ㄱ with ㅅ makes the double final consonant of 갃. Backspace
        // removes only the ㅅ.
        keyCodes(host, "rkrt");
        assertEquals("갃", host.text());
        host.tap("KEYCODE_DEL");
        assertEquals("각", host.text());
        // After the backspace, 각 is still open. The ㅅ joins it as 갃 again, and the vowel ㅏ then
        // pulls the ㅅ into a new syllable, giving 각사.
        keyCodes(host, "tk");
        assertEquals("각사", host.text());
        // d h k gives ㅇ ㅗ ㅏ, and ㅗ with ㅏ joins into the compound vowel of 와.
        keyCodes(host, "dhk");
        assertEquals("각사와", host.text());
        // The on-screen shift applies to the next letter, so q types ㅃ instead of ㅂ.
        host.tap("KEYCODE_SHIFT_LEFT");
        keyCodes(host, "q");
        assertEquals("각사와ㅃ", host.text());
        // hardware keys: shift+t is ㅆ
        hardKey(host, KeyEvent.KEYCODE_T, KeyEvent.META_SHIFT_ON);
        // A vowel after ㅆ opens 싸 as a new syllable next to the lone ㅃ.
        hardKey(host, KeyEvent.KEYCODE_K, 0);
        assertEquals("각사와ㅃ싸", host.text());
    }

    @Test
    public void chunjiinMultitap() throws InterruptedException {
        SettingsStore settings = SettingsStore.getInstance(RuntimeEnvironment.getApplication());
        // Multitap is on with a 2000 ms window, so repeated taps of one key cycle its letters
        // instead of typing new ones.
        settings.putBoolean("kor_use_multitap", true);
        settings.putInt("kor_multitap_delay", 2000);
        // else a space may put a suggestion in place of the word
        settings.putBoolean("use_autocomplete", false);
        ImeHost host = korean("kbd_ko_chunjiin");
        // Three taps inside the window cycle ㄱ → ㅋ → ㄲ.
        keys(host, "ㄱㅋ", "ㄱㅋ", "ㄱㅋ");
        assertEquals("ㄲ", host.text());
        // the timer reads the wall clock
        Thread.sleep(2100);
        // The 2100 ms sleep outlasts the 2000 ms window, so this tap starts a new ㄱ.
        keys(host, "ㄱㅋ");
        assertEquals("ㄲㄱ", host.text());
        // the first space ends the composition, the second is typed
        keys(host, "KEYCODE_SPACE", "KEYCODE_SPACE");
        assertEquals("ㄲㄱ ", host.text());
        // Two taps inside the window cycle . → , on the punctuation key.
        keys(host, ".,?!", ".,?!");
        assertEquals("ㄲㄱ ,", host.text());
    }

    @Test
    public void naragulStrokeAndDouble() {
        ImeHost host = korean("kbd_ko_naragul");
        // 획 changes the consonant before it, so with nothing typed yet it types nothing.
        keys(host, "획");
        assertEquals("", host.text());
        // ㄴ → ㄷ → ㅌ by 획, ㄱ → ㄲ by 쌍
        keys(host, "ㄴ", "획", "획", "ㅏㅓ", "ㄱ", "쌍", "ㅏㅓ");
        assertEquals("타까", host.text());
    }

    /**
     * Maps each character to a KEYCODE_ key name by upper-casing it, so only letters name real
     * keys.
     */
    private static void keyCodes(ImeHost host, String letters) {
        for (char c : letters.toCharArray()) {
            host.tap("KEYCODE_" + Character.toUpperCase(c));
        }
    }

    /**
     * Sends a down and an up event straight to the IME with the same meta state, skipping the
     * on-screen keys. Idling afterwards runs the work the IME posts.
     */
    private static void hardKey(ImeHost host, int keyCode, int meta) {
        long now = SystemClock.uptimeMillis();
        host.ime.onKeyDown(keyCode, new KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0, meta));
        host.ime.onKeyUp(keyCode, new KeyEvent(now, now + 10, KeyEvent.ACTION_UP, keyCode, 0, meta));
        host.idle();
    }
}
