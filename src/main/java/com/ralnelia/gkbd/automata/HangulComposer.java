/*
 * Composers live in a static list reached by handle, and setAutomataInfo must run before keys are
 * handled, since it sets the layout, copies the key codes and clears multitap entries. handleKey
 * sends a key to layoutKey, multitapKey or deleteKey. Layout keys become steps, a jamo or stroke
 * char in the low 16 bits with the layout's vowel rules above, which input() hands to the current
 * Syllable. The Syllable keeps its steps and rebuilds itself by replaying them, so splits, deletes
 * and repeated presses can redo it; output() encodes the result and remembers its length for the
 * next replace.
 */
package com.ralnelia.gkbd.automata;

import com.ralnelia.gkbd.DisplayInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Korean composition engine behind the TSKoreanAutomata wrappers. Handles are 1, 2, ... (index + 1
 * into instances); handle 0 or an unknown handle does nothing.
 *
 * Each output is written as "text\nnDel\n": nDel chars written before are replaced by text, and
 * the last getCompositionLength() chars of it are still being composed.
 */
public class HangulComposer {
    /**
     * Same value as Android's KeyEvent.KEYCODE_DEL; it is only taken while something is composed
     * or a multitap cycle is open.
     */
    private static final int KEYCODE_DEL = 67;

    /**
     * Per layout (TSKoreanAutomata.layoutNames), the chars of each key in the order of
     * TSKoreanAutomata.layoutChars: the first char is the layout char, the others are what a
     * repeat of the key cycles through.
     */
    private static final String[][] KEYS = new String[][] {
        // qwerty
        { "ㅁ", "ㅠ", "ㅊ", "ㅇ", "ㄷ", "ㄹ", "ㅎ", "ㅗ", "ㅑ", "ㅓ", "ㅏ", "ㅣ", "ㅡ", "ㅜ", "ㅐ", "ㅔ", "ㅂ", "ㄱ", "ㄴ",
          "ㅅ", "ㅕ", "ㅍ", "ㅈ", "ㅌ", "ㅛ", "ㅋ" },
        // 17
        { "ㅣ", "·", "ㅡ", "ㄱㄲ", "ㄴ", "ㄷㄸ", "ㄹ", "ㅁ", "ㅂㅃ", "ㅅㅆ", "ㅇ", "ㅈㅉ", "ㅊ", "ㅋ", "ㅌ", "ㅍ", "ㅎ" },
        // danmoeum
        { "ㄱㄲ", "ㄴ", "ㄷㄸ", "ㄹ", "ㅁ", "ㅂㅃ", "ㅅㅆ", "ㅇ", "ㅈㅉ", "ㅊ", "ㅋ", "ㅌ", "ㅍ", "ㅎ", "ㅓㅕ", "ㅏㅑ", "ㅣ",
          "ㅗㅛ", "ㅐㅒ", "ㅔㅖ", "ㅜㅠ", "ㅡ" },
        // chunjiin
        { "ㅣ", "·", "ㅡ", "ㄱㅋㄲ", "ㄴㄹ", "ㄷㅌㄸ", "ㅂㅍㅃ", "ㅅㅎㅆ", "ㅈㅊㅉ", "ㅇㅁ" },
        // naragul: 획 and 쌍 change the last jamo
        { "획", "쌍", "ㄱ", "ㄴ", "ㅏㅓ", "ㄹ", "ㅁ", "ㅗㅜ", "ㅅ", "ㅇ", "ㅣ", "ㅡ" },
        // vega
        { "ㄱㅋㄲ", "ㅣㅡ", "ㅏㅑ", "ㄷㅌㄸ", "ㄴㄹ", "ㅓㅕ", "ㅁㅅㅆ", "ㅂㅍㅃ", "ㅗㅛ", "ㅈㅊㅉ", "ㅇㅎ", "ㅜㅠ" },
    };

    // How a step's vowel joins the syllable; kept in the step's upper bits.
    private static final int RULES_QWERTY = 0;   // compound medials
    private static final int RULES_SEQUENCE = 1; // compound medials, plus ㅐ ㅒ ㅔ ㅖ ㅙ ㅞ by sequence
    private static final int RULES_STROKE = 2;   // ㅣ · ㅡ strokes
    /**
     * Indexed by layout, in the same order as KEYS.
     */
    private static final int[] LAYOUT_RULES = new int[] {
        RULES_QWERTY, RULES_STROKE, RULES_QWERTY, RULES_STROKE, RULES_SEQUENCE, RULES_SEQUENCE,
    };

    private static final char STROKE = '\u00b7';

    /**
     * CHO holds the 19 initials and JONG the 28 finals in syllable order, JONG index 0 meaning no
     * final, so indexOf gives the numbers toString needs.
     */
    private static final String CHO = "ㄱㄲㄴㄷㄸㄹㅁㅂㅃㅅㅆㅇㅈㅉㅊㅋㅌㅍㅎ";
    private static final String JONG = "\0ㄱㄲㄳㄴㄵㄶㄷㄹㄺㄻㄼㄽㄾㄿㅀㅁㅂㅄㅅㅆㅇㅈㅊㅋㅌㅍㅎ";

    // Triples: first, second, compound.
    private static final String MEDIALS = "ㅗㅏㅘㅗㅐㅙㅗㅣㅚㅜㅓㅝㅜㅔㅞㅜㅣㅟㅡㅣㅢ";
    private static final String SEQUENCE_MEDIALS = "ㅏㅣㅐㅑㅣㅒㅓㅣㅔㅕㅣㅖㅘㅣㅙㅝㅣㅞ";
    private static final String FINALS = "ㄱㅅㄳㄴㅈㄵㄴㅎㄶㄹㄱㄺㄹㅁㄻㄹㅂㄼㄹㅅㄽㄹㅌㄾㄹㅍㄿㄹㅎㅀㅂㅅㅄ";
    private static final String STROKE_MEDIALS = "ㅣ·ㅏㅏ·ㅑㅡ·ㅜㅜ·ㅠㅡㅣㅢㅏㅣㅐㅑㅣㅒㅓㅣㅔㅕㅣㅖㅚ·ㅘㅘㅣㅙㅠㅣㅝㅝㅣㅞㅜㅣㅟㅗㅣㅚ";
    private static final String STROKE_VOWELS = "·ㅣㅓ·ㅡㅗ";
    private static final String DOUBLE_STROKE_VOWELS = "ㅣㅕㅡㅛ";

    // Pairs: from, to.
    private static final String SHIFTED = "ㅂㅃㅈㅉㄷㄸㄱㄲㅅㅆㅐㅒㅔㅖ";
    private static final String TENSE = "ㄱㄲㄷㄸㅂㅃㅅㅆㅈㅉ";
    private static final String ADD_STROKE = "ㄱㅋㄴㄷㄷㅌㅁㅂㅂㅍㅅㅈㅈㅊㅇㅎㅏㅑㅓㅕㅗㅛㅜㅠ";

    /**
     * Entries are never removed, so a handle keeps pointing at the same composer.
     */
    private static final ArrayList<HangulComposer> instances = new ArrayList<HangulComposer>();

    private int layout;
    /**
     * Empty until setAutomataInfo, so no layout key matches before it.
     */
    private int[] keyCodes = new int[0];
    private boolean multitap;
    private ArrayList<Integer> entryKeys = new ArrayList<Integer>();
    private ArrayList<String> entryChars = new ArrayList<String>();

    private Syllable current = new Syllable();
    private int lastKey;
    private int cyclePos;
    private boolean cycleOpen;
    private char lastOut;

    // The syllable before the last jamo, to put another jamo in its place (repeats, 획, 쌍);
    // null when there is none. undoLen is the length of the text written since.
    private ArrayList<Integer> undoSteps;
    private int undoLen;
    private int lastStep;

    /**
     * One syllable being composed, kept as the steps (jamo or strokes) typed for it.
     */
    private static class Syllable {
        ArrayList<Integer> steps = new ArrayList<Integer>();
        char cho, jung, jong;
        /**
         * Index of the step that made the final (for a compound final, its second part); a
         * following vowel cuts the syllable there.
         */
        int jongStep;
        String strokes = "";
        /**
         * Index of the first pending stroke; a stroke vowel that cannot join the medial starts the
         * new syllable from here.
         */
        int strokeStep;

        void clear() {
            steps.clear();
            cho = 0;
            jung = 0;
            jong = 0;
            strokes = "";
        }

        void replay(List<Integer> list) {
            // The list is often a subList view of steps, which clear() would empty, so it is
            // copied first.
            ArrayList<Integer> copy = new ArrayList<Integer>(list);
            clear();
            for (int step : copy) {
                add(step);
            }
        }

        /**
         * Adds a step; returns the text of the syllable it closed, or "" when it joined this one.
         */
        String add(int step) {
            char ch = (char) step;
            // Only stroke layouts send ㅣ, ㅡ and · through the stroke rules; other vowels and all
            // consonants take the common path.
            if ((step >> 16) == RULES_STROKE && (ch == 'ㅣ' || ch == 'ㅡ' || ch == STROKE)) {
                return addStroke(ch, step);
            }
            if (isVowel(ch)) {
                // A full vowel while strokes are pending closes the syllable with the strokes
                // still in its text.
                if (strokes.length() > 0) {
                    return split(steps.size(), step);
                }
                return addVowel(ch, step, steps.size());
            }
            if (strokes.length() > 0) {
                return split(steps.size(), step);
            }
            // A consonant becomes the final only after an initial and a medial; indexOf > 0 skips
            // the empty slot and turns away ㄸ ㅃ ㅉ, which JONG lacks, so they split off.
            if (cho != 0 && jung != 0 && jong == 0 && JONG.indexOf(ch) > 0) {
                jong = ch;
                jongStep = steps.size();
                steps.add(step);
                return "";
            }
            // e.g. final ㄹ then ㄱ gives ㄺ, and jongStep moves to the ㄱ so a later vowel takes only
            // the ㄱ.
            if (jong != 0 && find(FINALS, jong, ch) != 0) {
                jong = find(FINALS, jong, ch);
                jongStep = steps.size();
                steps.add(step);
                return "";
            }
            if (cho == 0 && jung == 0) {
                cho = ch;
                steps.add(step);
                return "";
            }
            // e.g. a consonant after a bare vowel, or one that cannot extend the final.
            return split(steps.size(), step);
        }

        private String addStroke(char ch, int step) {
            if (strokes.length() > 0) {
                // With one pending stroke, ㅣ gives ㅓ and ㅡ gives ㅗ; with two, ㅣ gives ㅕ and ㅡ
                // gives ㅛ. A further · finds nothing and changes the stroke count below.
                char vowel = strokes.length() == 1 ? find(STROKE_VOWELS, STROKE, ch) : map(DOUBLE_STROKE_VOWELS, ch);
                if (vowel != 0) {
                    return addVowel(vowel, step, strokeStep);
                }
                // A third stroke goes back to one
                strokes = strokes.length() == 1 ? "··" : "·";
                steps.add(step);
                return "";
            }
            // While there is no final a stroke can extend the medial, e.g. ㅣ then · gives ㅏ,
            // another · gives ㅑ, and ㅏ then ㅣ gives ㅐ.
            if (jung != 0 && jong == 0 && find(STROKE_MEDIALS, jung, ch) != 0) {
                jung = find(STROKE_MEDIALS, jung, ch);
                steps.add(step);
                return "";
            }
            if (ch == STROKE) {
                strokes = "·";
                strokeStep = steps.size();
                steps.add(step);
                return "";
            }
            return addVowel(ch, step, steps.size());
        }

        /**
         * A vowel after a final takes the final (its last part) into a new syllable; a vowel that
         * does not join the medial starts a new syllable with the steps from index from.
         */
        private String addVowel(char vowel, int step, int from) {
            if (jong != 0) {
                // Example: 갈 (steps ㄱ ㅏ ㄹ, jongStep 2) plus ㅏ closes 가 and leaves 라; 닭 plus ㅏ
                // closes 달 and leaves 가.
                return split(jongStep, step);
            }
            if (jung != 0) {
                char compound = 0;
                // Stroke layouts build compound medials through STROKE_MEDIALS in addStroke, so
                // here they only split.
                if ((step >> 16) != RULES_STROKE) {
                    compound = find(MEDIALS, jung, vowel);
                    if (compound == 0 && (step >> 16) == RULES_SEQUENCE) {
                        compound = find(SEQUENCE_MEDIALS, jung, vowel);
                    }
                }
                if (compound == 0) {
                    return split(from, step);
                }
                jung = compound;
            } else {
                jung = vowel;
            }
            strokes = "";
            steps.add(step);
            return "";
        }

        private String split(int from, int step) {
            // The steps from index from onward, plus the new step, form the new syllable; the
            // earlier ones are replayed to get the closed text.
            ArrayList<Integer> moved = new ArrayList<Integer>(steps.subList(from, steps.size()));
            moved.add(step);
            replay(steps.subList(0, from));
            String closed = toString();
            replay(moved);
            return closed;
        }

        @Override
        public String toString() {
            String text;
            if (cho != 0 && jung != 0) {
                // Example 한: ㅎ is CHO index 18, ㅏ offset 0, ㄴ JONG index 4, so 0xAC00 + (18*21 +
                // 0)*28 + 4 = 0xD55C; subtracting 'ㅏ' works because the 21 vowels ㅏ..ㅣ run
                // consecutively in syllable order.
                text = String.valueOf((char) (0xAC00 + (CHO.indexOf(cho) * 21 + jung - 'ㅏ') * 28 + JONG.indexOf(jong)));
            } else if (cho != 0) {
                text = String.valueOf(cho);
            } else if (jung != 0) {
                text = String.valueOf(jung);
            } else {
                text = "";
            }
            return text + strokes;
        }
    }

    private static boolean isVowel(char ch) {
        // The stroke · lies outside this range, so it is never a vowel here.
        return ch >= 'ㅏ' && ch <= 'ㅣ';
    }

    /**
     * Returns the third char of the first triple starting with first, second, or 0 when none
     * matches.
     */
    private static char find(String triples, char first, char second) {
        for (int i = 0; i + 2 < triples.length(); i += 3) {
            if (triples.charAt(i) == first && triples.charAt(i + 1) == second) {
                return triples.charAt(i + 2);
            }
        }
        return 0;
    }

    private static char map(String pairs, char ch) {
        for (int i = 0; i + 1 < pairs.length(); i += 2) {
            if (pairs.charAt(i) == ch) {
                return pairs.charAt(i + 1);
            }
        }
        return 0;
    }

    private static boolean isShifted() {
        // False until some caller has created the shared DisplayInfo.
        return DisplayInfo.getInstance() != null && DisplayInfo.getInstance().isShifted();
    }

    private static HangulComposer get(int handle) {
        if (handle < 1 || handle > instances.size()) {
            return null;
        }
        return instances.get(handle - 1);
    }

    private static int write(String text, char[] out) {
        // Text longer than out is cut to out's length; the return value is the number of chars
        // written.
        int len = Math.min(text.length(), out.length);
        text.getChars(0, len, out, 0);
        return len;
    }

    public static int create() {
        instances.add(new HangulComposer());
        // The handle is the list size after adding, i.e. index plus one.
        return instances.size();
    }

    public static void setAutomataInfo(int handle, int index, int[] keyCodes, int numKeyCodes, boolean enableMultitap) {
        HangulComposer hc = get(handle);
        if (hc == null) {
            return;
        }
        hc.layout = index;
        hc.keyCodes = new int[numKeyCodes];
        // numKeyCodes must not exceed keyCodes.length, or arraycopy throws.
        System.arraycopy(keyCodes, 0, hc.keyCodes, 0, numKeyCodes);
        hc.multitap = enableMultitap;
        hc.entryKeys.clear();
        hc.entryChars.clear();
        hc.reset();
    }

    public static void init(int handle) {
        HangulComposer hc = get(handle);
        if (hc != null) {
            hc.reset();
        }
    }

    public static void addMultitap(int handle, int keyCode, String chars) {
        HangulComposer hc = get(handle);
        if (hc != null) {
            hc.entryKeys.add(keyCode);
            hc.entryChars.add(chars);
        }
    }

    public static int handleKey(int handle, int keyCode, char[] out) {
        HangulComposer hc = get(handle);
        if (hc == null) {
            return -1;
        }
        // Returns the chars written, or -1 when the key is not taken; layout keys win over
        // multitap entries with the same code.
        int index = hc.indexOfKey(keyCode);
        if (index >= 0) {
            return hc.layoutKey(keyCode, index, out);
        }
        index = hc.entryKeys.indexOf(keyCode);
        if (index >= 0) {
            return hc.multitapKey(keyCode, hc.entryChars.get(index), out);
        }
        if (keyCode == KEYCODE_DEL && (hc.compositionLength() > 0 || hc.cycleOpen)) {
            return hc.deleteKey(out);
        }
        return -1;
    }

    public static int addCharacter(int handle, char ch, boolean shift, char[] out) {
        HangulComposer hc = get(handle);
        if (hc == null) {
            return 0;
        }
        if (shift && map(SHIFTED, ch) != 0) {
            ch = map(SHIFTED, ch);
        }
        // A typed character ends any key cycle, so the next layout key starts a new jamo; it
        // always uses the qwerty rules.
        hc.lastKey = 0;
        hc.cycleOpen = false;
        return hc.input(ch | (RULES_QWERTY << 16), out);
    }

    public static boolean canHandleKey(int handle, int keyCode) {
        HangulComposer hc = get(handle);
        if (hc == null) {
            return false;
        }
        if (hc.indexOfKey(keyCode) >= 0 || hc.entryKeys.contains(keyCode)) {
            return true;
        }
        return keyCode == KEYCODE_DEL && (hc.compositionLength() > 0 || hc.cycleOpen);
    }

    public static boolean isMultitapRunning(int handle) {
        HangulComposer hc = get(handle);
        return hc != null && hc.multitap && hc.cycleOpen;
    }

    public static int getCompositionLength(int handle) {
        HangulComposer hc = get(handle);
        return hc == null ? 0 : hc.compositionLength();
    }

    public static int getStringForBubble(int handle, int keyCode, char[] out) {
        HangulComposer hc = get(handle);
        if (hc == null) {
            return 0;
        }
        String chars;
        int index = hc.indexOfKey(keyCode);
        if (index >= 0) {
            chars = KEYS[hc.layout][index];
        } else {
            index = hc.entryKeys.indexOf(keyCode);
            if (index < 0) {
                return 0;
            }
            chars = hc.entryChars.get(index);
        }
        char ch = chars.charAt(0);
        if (keyCode == hc.lastKey && hc.cycleOpen) {
            // Previews the next char of the cycle, e.g. key "ㄱㅋㄲ" at cyclePos 0 shows ㅋ.
            ch = chars.charAt((hc.cyclePos + 1) % chars.length());
        } else if (hc.layout == 0 && isShifted() && map(SHIFTED, ch) != 0) {
            ch = map(SHIFTED, ch);
        }
        out[0] = ch;
        return 1;
    }

    public static void timerExpired(int handle) {
        HangulComposer hc = get(handle);
        if (hc != null) {
            // The next press of the same key then starts a new jamo instead of replacing the last
            // one.
            hc.cycleOpen = false;
        }
    }

    public static char getLastOutputCharacter(int handle) {
        HangulComposer hc = get(handle);
        return hc == null ? 0 : hc.lastOut;
    }

    private void reset() {
        current.clear();
        lastKey = 0;
        cyclePos = 0;
        cycleOpen = false;
        lastOut = 0;
        undoSteps = null;
    }

    private int compositionLength() {
        return current.toString().length();
    }

    private int indexOfKey(int keyCode) {
        // The last four key codes are never layout keys, and a shorter KEYS row caps the count;
        // with under four codes total is negative and nothing matches.
        int total = Math.min(keyCodes.length - 4, KEYS[layout].length);
        for (int i = 0; i < total; i++) {
            if (keyCode != 0 && keyCodes[i] == keyCode) {
                return i;
            }
        }
        return -1;
    }

    private int layoutKey(int keyCode, int index, char[] out) {
        String chars = KEYS[layout][index];
        if (layout == 4 && index < 2) {
            // 획, 쌍
            lastKey = keyCode;
            cycleOpen = false;
            // 획 maps the last jamo through ADD_STROKE (ㄱ to ㅋ, ㄴ to ㄷ, ㅏ to ㅑ) and 쌍 through TENSE
            // (ㄱ to ㄲ); with nothing to map an empty text deleting nothing is written. Because
            // replace() updates lastStep, ㄴ 획 획 gives ㄷ then ㅌ.
            char next = undoSteps == null ? 0 : map(index == 0 ? ADD_STROKE : TENSE, (char) lastStep);
            if (next == 0) {
                return write("\n0\n", out);
            }
            return replace(next, out);
        }
        if (keyCode == lastKey && cycleOpen) {
            // On a chunjiin key "ㄱㅋㄲ" presses give ㄱ, ㅋ, ㄲ, then ㄱ again, each replacing the one
            // before.
            cyclePos = (cyclePos + 1) % chars.length();
            return replace(chars.charAt(cyclePos), out);
        }
        char ch = chars.charAt(0);
        if (layout == 0 && isShifted() && map(SHIFTED, ch) != 0) {
            ch = map(SHIFTED, ch);
        }
        lastKey = keyCode;
        cyclePos = 0;
        cycleOpen = chars.length() > 1;
        return input(ch | (LAYOUT_RULES[layout] << 16), out);
    }

    private int multitapKey(int keyCode, String chars, char[] out) {
        // With the undo state dropped, 획 and 쌍 do nothing right after a multitap char.
        undoSteps = null;
        if (keyCode == lastKey && cycleOpen) {
            cyclePos = (cyclePos + 1) % chars.length();
            lastOut = chars.charAt(cyclePos);
            return write(lastOut + "\n1\n", out);
        }
        // The syllable stays in the text as written (nDel 0) and is only forgotten here, so later
        // output no longer replaces it.
        current.clear();
        lastKey = keyCode;
        cyclePos = 0;
        cycleOpen = chars.length() > 1;
        lastOut = chars.charAt(0);
        return write(lastOut + "\n0\n", out);
    }

    private int deleteKey(char[] out) {
        lastKey = KEYCODE_DEL;
        cycleOpen = false;
        int nDel = compositionLength();
        // Nothing composed means an open multitap cycle, so its one char is deleted.
        if (nDel == 0) {
            // The multitap char
            undoSteps = null;
            lastOut = 0;
            return write("\n1\n", out);
        }
        ArrayList<Integer> steps = current.steps;
        // Drops the last step by replaying the rest, e.g. 각 (ㄱ ㅏ ㄱ) becomes 가 and "가\n1\n" is
        // written; the new last step becomes the undo point for 획 and 쌍.
        current.replay(steps.subList(0, steps.size() - 1));
        steps = current.steps;
        if (steps.isEmpty()) {
            undoSteps = null;
        } else {
            undoSteps = new ArrayList<Integer>(steps.subList(0, steps.size() - 1));
            lastStep = steps.get(steps.size() - 1);
        }
        return output(current.toString(), nDel, out);
    }

    private int input(int step, char[] out) {
        int nDel = compositionLength();
        // The syllable before this step, so a repeat of the key can redo it with another jamo.
        undoSteps = new ArrayList<Integer>(current.steps);
        lastStep = step;
        String closed = current.add(step);
        // Example: with 갈 composed (nDel 1), ㅏ gives closed 가 and current 라, so "가라\n1\n" replaces
        // 갈 and undoLen becomes 2.
        return output(closed + current, nDel, out);
    }

    /**
     * Puts ch in place of the last jamo, in the syllable as it was before that jamo.
     */
    private int replace(char ch, char[] out) {
        // Keeps the rule bits of the last step and swaps only its char.
        lastStep = (lastStep & ~0xFFFF) | ch;
        current.replay(undoSteps);
        String closed = current.add(lastStep);
        // All text of the last output is replaced: chunjiin 가 plus ㄴ writes 간, and a second press
        // replays 가, adds ㄹ and writes 갈 over 간.
        return output(closed + current, undoLen, out);
    }

    private int output(String text, int nDel, char[] out) {
        undoLen = text.length();
        lastOut = text.length() > 0 ? text.charAt(text.length() - 1) : 0;
        return write(text + "\n" + nDel + "\n", out);
    }
}
