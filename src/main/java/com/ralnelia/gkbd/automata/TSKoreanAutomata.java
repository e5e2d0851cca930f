/*
 * Drives Korean composition by forwarding keys to HangulComposer through the handle in
 * nativeInstance, and adds multitap timing and Hanja conversion. parseParams passes the "mode"
 * parameter to setLayout, which picks the layout index, reads the multitap settings, builds or
 * reuses a cached MultitapTable from the visible keyboard and hands it to the composer. On-screen
 * keys go through onKeyPress and then handleKey, and hardware keys through onKeyEvent. Composer
 * output lands in outputBuffer, is copied into a reused builder, parsed by the shared
 * CandidateState and written into the inherited result. The multitap timer is only a timestamp,
 * checked at the start of key and label calls rather than fired on its own.
 */
package com.ralnelia.gkbd.automata;

import android.view.KeyEvent;
import android.widget.Toast;

import com.ralnelia.gkbd.DisplayInfo;
import com.ralnelia.gkbd.automata.hanja.HanjaCandidates;
import com.ralnelia.gkbd.automata.hanja.HanjaPopup;
import com.ralnelia.gkbd.automata.hanja.TSKoreanHanja;
import com.ralnelia.gkbd.key.KeyDefinition;
import com.ralnelia.gkbd.settings.SettingsStore;
import com.ralnelia.gkbd.util.DateUtils;
import com.ralnelia.gkbd.util.RecycledStringBuilder;
import com.ralnelia.gkbd.util.ResourceResolver;
import com.ralnelia.gkbd.util.StringUtils;
import com.ralnelia.input.koreanlite.TSGlobalIME;

import java.util.ArrayList;

public class TSKoreanAutomata extends TSAutomata implements HanjaPopup.PopupListener {
    /**
     * Position in this array is the layout index used for layoutChars and multitapTables;
     * setLayout compares names ignoring case and keeps index 0 when none matches, and index 3 gets
     * its own space handling in onKeyPress.
     */
    protected static final String[] layoutNames = new String[] {
        "qwerty", "17", "danmoeum", "chunjiin", "naragul", "vega",
    };
    /**
     * A character's position in its string becomes a slot in MultitapTable.keyCodes, which
     * buildMultitapTable fills with the code of the key labelled with that character. onKeyEvent
     * also indexes the first string by keyCode minus KEYCODE_A, so it needs 26 characters in A to
     * Z order: KEYCODE_D, for instance, reads index 3, which is ㅇ.
     */
    protected static final String[] layoutChars = new String[] {
        // qwerty
        "ㅁㅠㅊㅇㄷㄹㅎㅗㅑㅓㅏㅣㅡㅜㅐㅔㅂㄱㄴㅅㅕㅍㅈㅌㅛㅋ",
        // 17
        "ㅣ·ㅡㄱㄴㄷㄹㅁㅂㅅㅇㅈㅊㅋㅌㅍㅎ",
        // danmoeum
        "ㄱㄴㄷㄹㅁㅂㅅㅇㅈㅊㅋㅌㅍㅎㅓㅏㅣㅗㅐㅔㅜㅡ",
        // chunjiin
        "ㅣ·ㅡㄱㄴㄷㅂㅅㅈㅇ",
        // naragul
        "\ud68d\uc30d\u3131\u3134\u314f\u3139\u3141\u3157\u3145\u3147\u3163\u3161",
        // vega
        "ㄱㅣㅏㄷㄴㅓㅁㅂㅗㅈㅇㅜ",
    };
    
    /**
     * Handle from HangulComposer.create, passed to every composer call; it stays 0 until setLayout
     * creates it and is then kept across later layout changes.
     */
    protected int nativeInstance;
    
    protected int layoutIndex;
    protected boolean multitapEnabled;
    protected int multitapDelay;
    /**
     * Time of the last key that left a multitap pending, or 0 when the timer is stopped;
     * checkMultitapTimeout only compares against it when it is non-zero.
     */
    protected long lastKeyTime = 0L;
    
    /**
     * The composer writes into this array, and the returned length counts characters from index 0;
     * labels, on-screen keys and hardware keys all share it.
     */
    protected char[] outputBuffer = new char[60];
    
    /**
     * Created on the first lookup that finds candidates, and set back to null when it is closed or
     * when showing it fails.
     */
    protected HanjaPopup hanjaPicker;
    
    /**
     * Both builders are reused, so text handed out from getKeyLabel or taken as composition text
     * is overwritten by the next call of the same kind.
     */
    private RecycledStringBuilder bubbleBuffer = new RecycledStringBuilder();
    private RecycledStringBuilder compositionBuffer = new RecycledStringBuilder();
    
    /**
     * Static, one slot per layout: each table is built from the keyboard attached when that layout
     * is first selected, then reused by every instance.
     */
    protected static MultitapTable[] multitapTables;
    /**
     * Static parse target shared by all instances; every constructor clears it.
     */
    protected static CandidateState candidateState;
    
    /**
     * Parses composer output laid out as a text line followed by a line holding the candidate
     * count; "각\n3\n" gives text "각" and count 3.
     */
    static class CandidateState {
        public RecycledStringBuilder text = new RecycledStringBuilder();
        public int count;
    
        public CandidateState(String str) {
            parse(str);
        }
    
        /**
         * Both fields are cleared first, so null or malformed input leaves empty text and count 0.
         * Returns false only when the text and the count both end up empty.
         */
        public boolean parse(CharSequence str) {
            text.clear();
            count = 0;

            if (str == null)
                return false;
            
            int idx;
            
            idx = 0;
            
            // Read current keybuffer text
            copyLine(str, idx, text);
            // For "각\n3\n" this moves idx from 0 to 2, so the second copyLine starts at the count;
            // an empty first line moves it to 1.
            idx += text.length() + 1; // Skip newline character
            
            // Read candidate count
            RecycledStringBuilder candidateText = RecycledStringBuilder.obtain();
            copyLine(str, idx, candidateText);
            if (candidateText.length() < 1) {
                count = 0;
            }
            else {
                count = parseDigits(candidateText);
            }
            
            candidateText.recycle();
            
            return (!isEmpty());
        }
    
        /**
         * Output stays empty unless the newline found lies beyond idx, so an unterminated or empty
         * line reads as empty.
         */
        static private void copyLine(CharSequence str, int idx, RecycledStringBuilder output) {
            output.clear();
            int end = StringUtils.indexOfChar(str, '\n', idx);
            if (end > idx) {
                output.append(str, idx, end);
            }
        }

        /**
         * Only decimal digits count and anything else is skipped: "3" gives 3, "1 2" gives 12, and
         * a line with no digits gives 0.
         */
        private static int parseDigits(CharSequence str) {
            int i, len = str.length();
            int digit, value = 0;
            char ch;
            for (i=0; i<len; i++) {
                ch = str.charAt(i);
                if (ch < '0' || ch > '9') // 48=0, 57=9
                    continue;
                digit = ch - '0';
                value = value * 10 + digit;
            }
            return value;
        }
    
        private boolean isEmpty() {
            return (text.length() <= 0 && count <= 0);
        }
    }
    
    /**
     * keyCodes has one slot per layout character in layoutChars order, then four fixed keys, and a
     * slot stays 0 when no key matched it. entries lists keys whose label is not a layout
     * character, each keeping its whole label as its multitap sequence.
     */
    static class MultitapTable {
        public int[] keyCodes = null;
        public ArrayList<MultitapEntry> entries = null;
        
        public MultitapTable() { }
        
        /**
         * The list is created on the first entry, so entries stays null when every key matched a
         * layout character.
         */
        public void addEntry(int keyCode, String chars) {
            if (entries == null) {
                entries = new ArrayList<MultitapEntry>();
            }
            entries.add(new MultitapEntry(keyCode, chars));
        }
    }
    
    static class MultitapEntry {
        public int keyCode;
        public String chars;
        
        public MultitapEntry(int keyCode, String chars) {
            this.keyCode = keyCode;
            this.chars = chars;
        }
    }
    
    public TSKoreanAutomata() {
        if (candidateState == null) {
            candidateState = new CandidateState(null);
        } else {
            candidateState.parse(null);
        }
    }
    
    @Override
    public boolean acceptsKey(int keyCode) {
        // Hanja key
        return keyCode == 126;
    }
    
    /**
     * Clears output before the check, so a false return for a null buffer or a length below 1
     * leaves it empty.
     */
    private boolean copyChars(char[] buffer, int len, RecycledStringBuilder output) {
        output.clear();
        if (buffer == null || len < 1) {
            return false;
        }
        output.append(buffer, 0, len);
        return true;
    }
    
    @Override
    public String getName() {
        char ln = nativeGetLastOutputCharacter(nativeInstance);
        if (ln != 0) {
            return String.valueOf(ln);
        }
        return null;
    }
    
    /**
     * setLayout reads settings through context and, for a layout not yet cached, scans
     * this.keyboard, so both must be set before params are parsed.
     */
    @Override
    public void parseParams(String param) {
        super.parseParams(param);
        
        String mode = getParam("mode", "qwerty");
        setLayout(mode);
    }
    
    /**
     * The timeout check runs first, so an expired multitap is finalised before the composer is
     * asked for this key's bubble text; upper-case requests return null.
     */
    @Override
    public CharSequence getKeyLabel(KeyDefinition key, boolean upperCase) {
        checkMultitapTimeout();
        if (key.keyCode == 126) {
            // Hanja key
            return "漢";
        }
        if (upperCase) {
            return null;
        }
        
        boolean landscape = DisplayInfo.getInstance(context).isLandscape();
        int len = nativeGetStringForBubbleV2(nativeInstance, key.keyCode, landscape, outputBuffer);
        if (copyChars(outputBuffer, len, bubbleBuffer)) {
            return bubbleBuffer;
        }

        return null;
    }

    /**
     * With multitapDelay 800 and lastKeyTime 1000, a check at 1900 sees 900 > 800 and finalises
     * the pending tap, while a check at 1700 does nothing.
     */
    private void checkMultitapTimeout() {
        long currentTime;
        if (lastKeyTime != 0L && (currentTime = DateUtils.currentTimeMillis()) - lastKeyTime > (long)multitapDelay) {
            onMultitapTimeout();
        }
    }
    
    /**
     * Space is claimed only on layout 3, and there only while a multitap is pending or the
     * composition is non-empty, so an idle space is not taken. The Hanja key is always claimed,
     * other long presses are refused, and any other key depends on the composer's check.
     */
    @Override
    public boolean onKeyPress(KeyDefinition key, boolean longPress) {
        checkMultitapTimeout();
        if (key.keyCode == KeyEvent.KEYCODE_SPACE) {
            if (layoutIndex == 3) {
                boolean multitapRunning = nativeIsMultitapRunning(nativeInstance);
                if (multitapRunning) {
                    return true;
                }

                int len = nativeGetCompositionLength(nativeInstance);
                return len > 0;
            }
            return false;
        }
        else if (key.keyCode == 126) {
            return true;
        }
        if (longPress) {
            return false;
        }
        
        boolean landscape = DisplayInfo.getInstance(context).isLandscape();
        return nativeCanHandleKey(nativeInstance, key.keyCode, landscape);
    }
    
    /**
     * Delete goes to the composer, A to Z become jamo through the first layoutChars string, and
     * other keys go to TSDefaultEngAutomata. When delete yields no composition text, the composer
     * is reset and the event also falls through to the English automaton.
     */
    @Override
    public InputState onKeyEvent(int keyCode, KeyEvent event) {
        InputState result = null;
        
        char ch = 0;
        RecycledStringBuilder compositionText = null;
        
        boolean shiftKey = event.isShiftPressed();
        
        if (keyCode == KeyEvent.KEYCODE_DEL) {
            clearMultitapTimer();
            if (nativeCanHandleKey(nativeInstance, keyCode, shiftKey)) {
                int len = nativeHandleKeyV2(nativeInstance, keyCode, shiftKey, outputBuffer);
                if (copyChars(outputBuffer, len, compositionBuffer)) {
                    // We have some characters to display in composition
                    compositionText = compositionBuffer;
                }
            }
            if (compositionText == null) {
                setActive(true);
            }
        }
        else if (keyCode >= KeyEvent.KEYCODE_A && keyCode <= KeyEvent.KEYCODE_Z) {
            ch = layoutChars[0].charAt(keyCode - KeyEvent.KEYCODE_A);
            
            // Hardware letters never arm the multitap timer: it is cleared here and not restarted.
            clearMultitapTimer();
            
            int len = nativeAddCharacterV2(nativeInstance, ch, shiftKey, outputBuffer);
            if (copyChars(outputBuffer, len, compositionBuffer)) {
                // We have some characters to display in composition
                compositionText = compositionBuffer;
            }
        }
        
        // Output that parses as empty leaves result null and skips the English fallback.
        if (compositionText != null) {
            if (candidateState.parse(compositionText)) {
                // The inherited result is reused: mode carries the candidate count and index the
                // composer's composition length.
                result = this.result;
                result.reset();
                result.setText(candidateState.text);
                result.mode = candidateState.count;
                result.index = nativeGetCompositionLength(nativeInstance);
            }
        }
        else {
            // It is not a korean character
            // Send it to English layout
            result = TSDefaultEngAutomata.getInstance().onKeyEvent(keyCode, event);
            if (result != null) {
                // Reset the automata
                setActive(true);
            }
        }
        
        return result;
    }
    
    /**
     * The timeout check comes before clearing the timer, so an expired tap is finalised first.
     * Space and the Hanja key reset the composer and return null, long presses return null, and
     * other keys go to the composer. The timer is re-armed at the end only if a tap is still
     * pending.
     */
    @Override
    public InputState handleKey(KeyDefinition key, boolean longPress) {
        RecycledStringBuilder compositionText = null;
        
        checkMultitapTimeout();
        
        clearMultitapTimer();
        
        if (key.keyCode == KeyEvent.KEYCODE_SPACE) {
            setActive(true);
            return null;
        }
        
        if (key.keyCode == 126) {
            // Hanja key
            setActive(true);
            try {
                translateToHanja();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
        
        if (longPress) {
            return null;
        }
        
        boolean landscape = DisplayInfo.getInstance(context).isLandscape();
        
        int len = nativeHandleKeyV2(nativeInstance, key.keyCode, landscape, outputBuffer);
        // A negative length leaves compositionText null. parse then clears the shared state, and
        // this path still returns a result with empty text and count 0, whereas onKeyEvent returns
        // null in that case.
        if (len > -1) {
            copyChars(outputBuffer, len, compositionBuffer);
            compositionText = compositionBuffer;
        }
        
        InputState result = null;
        try {
            candidateState.parse(compositionText);
            result = this.result;
            result.reset();
            result.setText(candidateState.text);
            result.mode = candidateState.count;
            result.index = nativeGetCompositionLength(nativeInstance);
        } catch (Exception e) {
            result = null;
        }
        
        startMultitapTimer();
        return result;
    }
    
    /**
     * The flag is ignored; every call reinitialises the composer, stops the timer and closes the
     * Hanja picker, so the class uses it as a full reset.
     */
    @Override
    public void setActive(boolean paramBoolean) {
        nativeInitAutomata(nativeInstance);
        
        // Reset structures..
        clearMultitapTimer();
        closeHanjaPicker();
    }
    
    /**
     * Acts only when dummy1 differs from longpress or from velocity. In that case a negative
     * velocity with a pending multitap returns true and keeps the tap, and otherwise composition
     * is reset. For example, dummy1 0, longpress 1 and velocity -3 with a tap pending returns
     * true.
     */
    @Override
    public boolean onGesture(int direction, int longperss, int dummy1, int longpress, int distance, int velocity) {
        if (dummy1 != longpress || dummy1 != velocity) {
            if (velocity < 0 && nativeIsMultitapRunning(nativeInstance)) {
                return true;
            }
            setActive(false);
        }
        return false;
    }
    
    /**
     * The steps run in order: reset, create the composer once, resolve the index, read settings,
     * build or reuse the table, send its key codes, then add its multitap entries.
     */
    protected void setLayout(String layoutName) {
        int i;
        
        setActive(true);
        
        if (nativeInstance == 0) {
            nativeInstance = nativeCreateNativeInstance();
        }
        
        // Set defaults
        layoutIndex = 0; // qwerty
        multitapEnabled = false;
        multitapDelay = 0;
        
        // Find layout by its name
        int total = layoutNames.length;
        for (i=0; i<total; i++) {
            if (!layoutNames[i].equalsIgnoreCase(layoutName)) {
                continue;
            }
            layoutIndex = i;
            break;
        }
        
        SettingsStore settings = SettingsStore.getInstance(context);
        multitapEnabled = settings.getBoolean("kor_use_multitap", false);
        multitapDelay = settings.getInt("kor_multitap_delay", 800);
        // A stored delay below 1 turns multitap off, and the clamp below then makes 0 into 200,
        // 150 into 200 and leaves 800 unchanged.
        if (multitapDelay < 1) {
            multitapEnabled = false;
        }
        multitapDelay = Math.max(200, multitapDelay);
        
        if (multitapTables == null) {
            multitapTables = new MultitapTable[layoutNames.length];
        }
        if (multitapTables[layoutIndex] == null) {
            String characters = layoutChars[layoutIndex];
            multitapTables[layoutIndex] = buildMultitapTable(characters);
        }
        // The count includes the four fixed keys at the end of keyCodes.
        nativeSetAutomataInfo(nativeInstance, layoutIndex,
                multitapTables[layoutIndex].keyCodes,
                multitapTables[layoutIndex].keyCodes.length,
                multitapEnabled);
        // When entries is null the exception is swallowed and the composer gets no multitap
        // entries.
        try {
            total = multitapTables[layoutIndex].entries.size();
            for (i=0; i<total; i++) {
                MultitapEntry it = multitapTables[layoutIndex].entries.get(i);
                nativeAddMultitap(nativeInstance, it.keyCode, it.chars);
            }
        }
        catch (Exception e) { }
    }
    
    protected void translateToHanja() {
        closeHanjaPicker();

        ResourceResolver rr = ResourceResolver.getInstance(context);
        
        // Only the last 4 characters before the cursor (or of the selection), trailing spaces
        // trimmed, are used; the word is the text after the last space among them.
        CharSequence prevCharStr = TSGlobalIME.getInstance().getTextBeforeCursorTrimmed(4);
        if (prevCharStr != null) {
            // Find word end (space character)
            int last = prevCharStr.length();
            int idx, space = -1;
            char ch;
            // Scans backwards for the last space: for "가 한국" it stops at index 1 and the word
            // becomes "한국", while text with no space is used whole.
            for (idx = last - 1; idx >= 0; idx--) {
                ch = prevCharStr.charAt(idx);
                if (ch != ' ')
                    continue;
                space = idx;
                break;
            }
            if (space >= 0 && space < last) {
                // Move index to next character
                prevCharStr = prevCharStr.subSequence(space + 1, last);
            }
        }
        // Only null is rejected here; an empty sequence still goes to the lookup.
        if (prevCharStr == null) {
            String message = rr.getStringByName("@string/hanja_alert_no_character", "Can't find character to translate.");
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            return;
        }
    
        HanjaCandidates tc = TSKoreanHanja.lookupHanja(prevCharStr);
        if (tc == null || tc.getCount() < 1) {
            String message = rr.getStringByName("@string/hanja_alert_cant_convert", "Can't convert to hanja");
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            return;
        }

        if (hanjaPicker == null) {
            hanjaPicker = new HanjaPopup(context, view, this);
        }
        try {
            hanjaPicker.show(tc);
        } catch (Exception e) {
            e.printStackTrace();
            hanjaPicker = null;
        }
    }
    
    /**
     * A negative or out-of-range index closes the picker and commits nothing. type picks the form:
     * with word W and text T, 1 gives "W(T)", 2 gives "T(W)" and any other value gives "W". The
     * string is committed along with T's length, exceptions are dropped, and the pooled builder is
     * recycled in every case.
     */
    @Override
    public void onSelect(HanjaCandidates candidates, int index, int type) {
        RecycledStringBuilder str = null;
        
        closeHanjaPicker();
        if (index < 0) {
            return;
        }
        
        try {
            if (index >= candidates.getCount()) {
                return;
            }
            
            str = RecycledStringBuilder.obtain();
    
            switch (type) {
                case 1: {
                    str.append(candidates.getWord(index));
                    str.append('(');
                    str.append(candidates.getText());
                    str.append(')');
                }
                break;
            
                case 2: {
                    str.append(candidates.getText());
                    str.append('(');
                    str.append(candidates.getWord(index));
                    str.append(')');
                }
                break;
            
                default:
                case 0: {
                    str.append(candidates.getWord(index));
                }
                break;
            }
    
            TSGlobalIME.getInstance().commitTextWithSpaces(
                candidates.getText().length(), str
            );
        }
        catch (Exception e) {
            // Ignored
        }
        finally {
            if (str != null) {
                str.recycle();
            }
        }
    }
    
    /**
     * Only a showing picker is hidden and released; one that is not showing stays in hanjaPicker
     * and is reused by the next lookup.
     */
    protected void closeHanjaPicker() {
        if (hanjaPicker != null && hanjaPicker.isShowing()) {
            hanjaPicker.hide();
            hanjaPicker.onHidden();
            hanjaPicker = null;
        }
    }
    
    /**
     * Matches the first label character of each visible A to Z key against the layout characters.
     * With the chunjiin string, a key labelled "ㄱㅋ" matches position 3 and writes its code into
     * keyCodes[3], while a key labelled "ㄲ" matches nothing and becomes an entry holding "ㄲ". When
     * two keys share a first character, the later one wins.
     */
    protected MultitapTable buildMultitapTable(String characters) {
        MultitapTable table = new MultitapTable();
        int len = characters.length();
        char[] charArray = characters.toCharArray();
        // For the ten chunjiin characters this gives 14 slots: 0 to 9 for layout keys and 10 to 13
        // for shift, delete, space and enter.
        table.keyCodes = new int[len + 4];
        
        // Add few basic keys
        int keyCodeIndex = table.keyCodes.length - 4;
        table.keyCodes[keyCodeIndex++] = KeyEvent.KEYCODE_SHIFT_LEFT;
        table.keyCodes[keyCodeIndex++] = KeyEvent.KEYCODE_DEL;
        table.keyCodes[keyCodeIndex++] = KeyEvent.KEYCODE_SPACE;
        table.keyCodes[keyCodeIndex++] = KeyEvent.KEYCODE_ENTER;
        
        // Build char table from current keyboard layout
        int i, j;
        int keyCount;
        KeyDefinition key;
        int row = this.keyboard.getVisibleRowCount();
        for (i=0; i<row; i++) {
            keyCount = this.keyboard.getRowKeyCount(i);
            for (j=0; j<keyCount; j++) {
                key = keyboard.getKeyAt(i, j);
                if (key == null) {
                    continue;
                }
                // Check the key code range for the job
                // We only need character keys
                // ie. from KeyEvent.KEYCODE_A to KeyEvent.KEYCODE_Z
                if (key.keyCode < KeyEvent.KEYCODE_A || key.keyCode > KeyEvent.KEYCODE_Z) {
                    continue;
                }
                if (key.label == null || key.label.length() < 1) {
                    // The key should have first character of the key label
                    continue;
                }
                char ch = key.label.charAt(0);
                
                // Check whether the character is one of the layout characters
                int existedIndex = -1;
                int k, m = charArray.length;
                for (k=0; k<m; k++) {
                    if (charArray[k] == ch) {
                        existedIndex = k;
                        break;
                    }
                }
                if (existedIndex > -1) {
                    // If we found the character in the table
                    // Set the key code of the character
                    table.keyCodes[existedIndex] = key.keyCode;
                }
                else {
                    // Add entry to handle multitap
                    table.addEntry(key.keyCode, key.label);
                }
            }
        }
        
        return table;
    }
    
    // Clear the multitap timer
    protected void clearMultitapTimer() {
        lastKeyTime = 0L;
    }
    // Start/Reset the multitap timer
    protected void startMultitapTimer() {
        clearMultitapTimer();
        if (nativeIsMultitapRunning(nativeInstance)) {
            lastKeyTime = DateUtils.currentTimeMillis();
        }
    }
    /**
     * The timer is stopped before the composer is told, so later checks do not fire again for the
     * same tap.
     */
    protected void onMultitapTimeout() {
        clearMultitapTimer();
        nativeTimerExpred(nativeInstance);
    }
    
    /**
     * These wrappers pass the handle straight to HangulComposer; the landscape argument of
     * nativeHandleKeyV2, nativeCanHandleKey and nativeGetStringForBubbleV2 is not passed on.
     */
    protected static int  nativeCreateNativeInstance() {
        return HangulComposer.create();
    }
    protected static void nativeSetAutomataInfo(int nativeInstance, int index,
                                                int[] keyCodes, int numKeyCodes, boolean enableMultitap) {
        HangulComposer.setAutomataInfo(nativeInstance, index, keyCodes, numKeyCodes, enableMultitap);
    }
    protected static void nativeInitAutomata(int nativeInstance) {
        HangulComposer.init(nativeInstance);
    }
    protected static void nativeAddMultitap(int nativeInstance, int keyCode, String chars) {
        HangulComposer.addMultitap(nativeInstance, keyCode, chars);
    }
    protected static int  nativeHandleKeyV2(int nativeInstance, int keyCode, boolean landscape, char[] outString) {
        return HangulComposer.handleKey(nativeInstance, keyCode, outString);
    }
    protected static int  nativeAddCharacterV2(int nativeInstance, char ch, boolean shift, char[] outString) {
        return HangulComposer.addCharacter(nativeInstance, ch, shift, outString);
    }
    protected static boolean nativeCanHandleKey(int nativeInstance, int keyCode, boolean landscape) {
        return HangulComposer.canHandleKey(nativeInstance, keyCode);
    }
    protected static boolean nativeIsMultitapRunning(int nativeInstance) {
        return HangulComposer.isMultitapRunning(nativeInstance);
    }
    protected static int  nativeGetCompositionLength(int nativeInstance) {
        return HangulComposer.getCompositionLength(nativeInstance);
    }
    protected static int  nativeGetStringForBubbleV2(int nativeInstance, int keyCode, boolean landscape, char[] outString) {
        return HangulComposer.getStringForBubble(nativeInstance, keyCode, outString);
    }
    protected static void nativeTimerExpred(int nativeInstance) {
        HangulComposer.timerExpired(nativeInstance);
    }
    protected static char nativeGetLastOutputCharacter(int nativeInstance) {
        return HangulComposer.getLastOutputCharacter(nativeInstance);
    }
}
