/*
 * Turns the keyboard into a paged symbol pad. setPage writes one page of symbolPages onto the
 * digit and letter keys, including long-press choices, and labels key 127 with the page number.
 * Key 127 is the only key consumed: a short press moves to the next page and a long press opens a
 * SelectOneDialog listing all pages. pageIndex is static, so the page outlives an instance and
 * setKeyboard reapplies it to each keyboard attached. setActive only dismisses the dialog, and
 * reset also returns to the first page.
 */
package com.ralnelia.gkbd.automata;

import android.app.AlertDialog;
import android.view.KeyEvent;

import com.ralnelia.gkbd.key.KeyDefinition;
import com.ralnelia.gkbd.key.KeyLayout;
import com.ralnelia.gkbd.view.popup.SelectOneDialog;
import com.ralnelia.input.koreanlite.TSGlobalIME;

public class TSSymbolAutomata extends TSAutomata {
    
    /**
     * Stored before setPage checks for a keyboard, so a page chosen while no keyboard is attached
     * is applied by the next setKeyboard.
     */
    protected static int pageIndex;
    /**
     * The open page picker, or null; both dismissDialog and the dialog's button callbacks clear
     * it.
     */
    AlertDialog pickerDialog;
    
    /**
     * Each page maps digit keys 1 to 9 then 0 to entries 0 to 9 and letters A to Z to entries 10 to 35. A
     * multi-character entry shows its first char, and the rest become long-press choices. Pages
     * with fewer entries leave the remaining keys unchanged.
     */
    static protected String[][] symbolPages = {
            new String[]{
                    "1¹½⅓¼⅛",
                    "2²⅔",
                    "3³¾⅜",
                    "4⁴",
                    "5⅝",
                    "6",
                    "7⅞",
                    "8",
                    "9",
                    "0ⁿ∅",
                    "@",
                    "#",
                    "~",
                    "^",
                    "*†‡★", // Asterisk, Daggers, Star
                    "/",
                    "-_–—", // 하이픈, 언더바, En-dash, Em-dash
                    "+±",
                    "([{<",
                    ")]}>",
                    "!¡",
                    "\"“”«»˝", // 따옴표류, Guillemets
                    "'‘’", // Single-quote
                    ":",
                    ";",
                    ",",
                    "?¿",
            },
            new String[]{
                    "%‰", // %, Per-mille
                    "=",
                    "_",
                    "<",
                    ">",
                    "{",
                    "}",
                    "[",
                    "]",
                    "|",  // Pipe
                    "$",
                    "€", // Euro, Sterling, Yen, Cent, Full won
                    "£",
                    "¥",
                    "¢",
                    "￦",
                    "§",
                    "&",
                    "`",
                    "°",
                    "¿",
                    "¡",
                    "\\",  // Backslash
                    "«",
                    "»",
                    "®",
                    "©", // Copyright, Registered
            },
            new String[]{
                    "★",
                    "☆",
                    "⊙",
                    "♬", // Music
                    "「",
                    "」",
                    "♥",
                    "“",
                    "”",
                    "◐",
                    "○",
                    "●",
                    "•", // Bullet point
                    "◑",
                    "♩", // Music note
                    "♪", // Music note
                    "♨", // Hot spring
                    "♀", // Female
                    "♂", // Male
                    "☎",
                    "♡",
                    "≠", // Not equal
                    "≒", // Almost equal with both dots
                    "±", // ± minus or plus
                    "+", // plus
                    "×", // multiply
                    "÷", // divide
            },
            new String[]{
                    "₠",
                    "₡",
                    "₢",
                    "₣",
                    "₤",
                    "₥", // Mill
                    "₦", // Naira
                    "₧", // Peseta
                    "₨", // Rupee
                    "₩", // Won
                    "₪", // Shekel
                    "₫", // Dong
                    "€", // Euro
                    "₭", // Kip
                    "₮", // Tugrik
                    "₯", // Drachma
                    "₰", // Penny
                    "₱", // Peso
                    "₲", // Guarani
                    "₳", // Austral
                    "₴", // Hryvnia
                    "₵", // Cedi
                    "℃", // degree in Celsius
                    "\u212b", // Angstrom
                    "℮", // Estimate
                    "∀", // For All
                    "∂", // Differential sign
            },
            new String[]{
                    "Ⅰ",
                    "Ⅱ",
                    "Ⅲ",
                    "Ⅳ",
                    "Ⅴ",
                    "Ⅵ",
                    "Ⅶ",
                    "Ⅷ",
                    "Ⅸ",
                    "Ⅹ",
                    "Ⅺ",
                    "Ⅻ",
                    "ⅰ",
                    "ⅱ",
                    "ⅲ",
                    "ⅳ",
                    "ⅴ",
                    "ⅵ",
                    "ⅶ",
                    "ⅷ",
                    "ⅸ",
                    "ⅹ",
                    "℡", // Tel
                    "™", // Trade mark
                    "\u2126", // Ohm
                    "\u2133",
                    "ℵ", // Alef
            },
            new String[]{
                    "ⓐ",
                    "ⓑ",
                    "ⓒ",
                    "ⓓ",
                    "ⓔ",
                    "ⓕ",
                    "ⓖ",
                    "ⓗ",
                    "ⓘ",
                    "ⓙ",
                    "ⓚ",
                    "ⓛ",
                    "ⓜ",
                    "ⓝ",
                    "ⓞ",
                    "ⓟ",
                    "ⓠ",
                    "ⓡ",
                    "ⓢ",
                    "ⓣ",
                    "ⓤ",
                    "ⓥ",
                    "ⓦ",
                    "ⓧ",
                    "ⓨ",
                    "ⓩ",
                    "▓",
            },
            new String[]{
                    "①",
                    "②",
                    "③",
                    "④",
                    "⑤",
                    "⑥",
                    "⑦",
                    "⑧",
                    "⑨",
                    "⑩",
                    "⑪",
                    "⑫",
                    "⑬",
                    "⑭",
                    "⑮",
                    "⑯",
                    "⑰",
                    "⑱",
                    "⑲",
                    "⑳",
                    "⅓",
                    "⅔",
                    "⅛",
                    "⅜",
                    "⅝",
                    "⅞",
                    "▒",
            },
            new String[] {
                    "■",
                    "□",
                    "▣",
                    "▤",
                    "▥",
                    "▦",
                    "▧",
                    "▨",
                    "▩",
                    
                    "▲",
                    "△",
                    "▶",
                    "▷",
                    "▼",
                    "▽",
                    
                    "◀",
                    "◁",
                    "◆",
                    "◇",
                    "◈",
                    "◊",
                    "◌",
                    "◎", // Target
                    
                    "℉",
                    "ℓ", // liter
                    "№", // Number
                    "∃",
            },
            new String[] {
                    "━",
                    "┃",
                    "┅",
                    "┇",
                    "┉",
                    "┋",
                    "═",
                    "║",
                    "╔",
                    "╗",
                    "╚",
                    "╝",
                    "╠",
                    "╣",
                    "╦",
                    "╩",
                    "╬",
                    
                    "┏",
                    "┓",
                    "┗",
                    "┛",
                    "┣",
                    "┫",
                    "┳",
                    "┻",
                    
                    "⊗",
                    "⊙",
            },
            new String[] {
                    // Star, Phone, Hands, Check marks
                    "★",
                    "☆",
                    "\u260f",
                    "☜",
                    "☞",
                    "✓",
                    "✔",
                    "✕",
                    "✖",
                    "✘",
                    
                    // Cards, Circle, Brackets
                    "♤",
                    "♧",
                    "◯",
                    "⌈",
                    "⌉",
                    "⌊",
                    "⌋",
                    "⌒",
                    "\ufe35",
                    "\ufe36",
                    "\ufe37",
                    "\ufe38",
                    "\ufe3b",
                    "\ufe3c",
                    "▪",
                    
                    // Product, Sum of
                    "∏",
                    "∑",
            }
    };
    
    /**
     * Reapplies the stored page so the new keyboard's labels match pageIndex right away.
     */
    @Override
    public void setKeyboard(KeyLayout keyboard) {
        super.setKeyboard(keyboard);
    
        setPage(pageIndex);
    }
    
    /**
     * Asks onKeyPress as if for a long press; only the page key counts as consumed.
     */
    @Override
    public boolean isKeyConsumed(KeyDefinition key) {
        boolean consumed = onKeyPress(key, true);
        return consumed;
    }
    
    /**
     * Key 127 is the page-switch key, and the long-press flag does not change the answer.
     */
    @Override
    public boolean onKeyPress(KeyDefinition key, boolean longpress) {
        // Page switch key
        return (key.keyCode == 127);
    }
    
    /**
     * Every key gets the reset result back, but only key 127 acts. A short press advances with
     * wrap-around, so from the tenth page it returns to the first, and it sets pending. A long
     * press builds the page dialog instead and leaves the result empty.
     */
    @Override
    public InputState handleKey(KeyDefinition key, boolean longpress) {
        result.reset();
        if (key.keyCode == 127) {
            if (longpress) {
                // Show popup and select page index;
                pickerDialog = new SelectOneDialog(context, view, true,
                        new SelectOneDialog.SelectOneListener() {
                    // The callback's argument is the page index; after switching, the dialog is
                    // closed and the composing text is cleared.
                    @Override
                    public void onItemSelected(int appWidgetId) {
                        setPage(appWidgetId);
                        dismissDialog();
                        TSGlobalIME.getInstance().clearComposing();
                    }
                    
                    @Override
                    public int getSelectOneDlgItemCount() {
                        return symbolPages.length;
                    }
                    
                    @Override
                    public int getSelectOneDlgDefaultSelection() {
                        return pageIndex;
                    }
                    
                    // Previews a page as the first character of each entry separated by spaces,
                    // e.g. "1 2 3 4 5 6 7 8 9 0 @ # ..." for the first page.
                    @Override
                    public String getItemText(int appWidgetId) {
                        String[] page = symbolPages[appWidgetId];
                        StringBuffer sb = new StringBuffer();
                        sb.append(page[0].charAt(0));
                        int total = page.length, i;
                        for (i=1; i<total; i++) {
                            sb.append(' ');
                            sb.append(page[i].charAt(0));
                        }
                        return sb.toString();
                    }
                    
                    // Both buttons only drop the dialog reference.
                    @Override
                    public void onNegativeClick() {
                        pickerDialog = null;
                    }
                    
                    @Override
                    public void onPositiveClick(int which) {
                        pickerDialog = null;
                    }
                }).buildDialog();
            }
            else {
                setPage(pageIndex + 1);
                result.pending = true;
            }
        }
        return result;
    }
    
    /**
     * Dismisses only a showing dialog but always drops the reference, so a dialog closed elsewhere
     * is released too.
     */
    private void dismissDialog() {
        if (pickerDialog != null) {
            if (pickerDialog.isShowing()) {
                pickerDialog.dismiss();
            }
            pickerDialog = null;
        }
    }
    
    /**
     * The flag is ignored; activating or deactivating only closes an open page picker.
     */
    @Override
    public void setActive(boolean paramBoolean) {
        dismissDialog();
    }
    
    /**
     * Closes the picker and returns to the first page, relabelling keys if a keyboard is attached.
     */
    @Override
    public void reset() {
        setActive(true);
        setPage(0);
    }
    
    /**
     * Wraps out-of-range indexes: -1 becomes the last page and symbolPages.length becomes 0. It
     * then labels the page key, e.g. "3/10" for index 2, and relabels each visible key whose code
     * maps to an entry of the page.
     */
    protected void setPage(int pageIndex) {
        int total = symbolPages.length;
        if (pageIndex < 0)
            pageIndex = total - 1;
        if (pageIndex >= total)
            pageIndex = 0;
        TSSymbolAutomata.pageIndex = pageIndex;
        if (keyboard == null) {
            // Can't update key label (we need a keyboard)
            return;
        }
        
        KeyDefinition key;
        // The label is built before total is reused below for each entry's length.
        String label = (TSSymbolAutomata.pageIndex + 1) + "/" + total;
        // The key with code 127 is expected on every keyboard used here, since its label is set
        // without a null check.
        key = keyboard.findKeyByCode(127);
        key.label = label;
    
        String[] symbols = symbolPages[TSSymbolAutomata.pageIndex];
        int currentSymbolIndex;
        int i, j;
        int keyCount;
        int rowCount = this.keyboard.getVisibleRowCount();
        for (i=0; i<rowCount; i++) {
            keyCount = this.keyboard.getRowKeyCount(i);
            for (j=0; j<keyCount; j++) {
                key = this.keyboard.getKeyAt(i, j);
        
                // Find the symbol index for the key
                currentSymbolIndex = -1;
                if (key.keyCode >= KeyEvent.KEYCODE_0 && key.keyCode <= KeyEvent.KEYCODE_9) {
                    // KEYCODE_1 gives (0 + 10) % 10 = 0 and KEYCODE_0 gives (-1 + 10) % 10 = 9;
                    // letters start at 10, so KEYCODE_A is 10 and KEYCODE_Q is 26.
                    currentSymbolIndex = (key.keyCode - KeyEvent.KEYCODE_1 + 10) % 10;
                }
                else if (key.keyCode >= KeyEvent.KEYCODE_A && key.keyCode <= KeyEvent.KEYCODE_Z) {
                    currentSymbolIndex = (key.keyCode - KeyEvent.KEYCODE_A) + 10;
                }
                // Every page holds 27 entries, so only digits and A to Q are relabelled, and R to
                // Z and other keys keep their current labels.
                if (currentSymbolIndex < 0 || currentSymbolIndex >= symbols.length) {
                    // No-op, do not update the key
                    continue;
                }
                
                String label2 = symbols[currentSymbolIndex];
                // Long-press choices from the previous page are cleared first, so a
                // single-character entry ends up with none.
                key.clearLongKeys();
                total = label2.length();
                // A one-character entry sets only label and leaves shiftLabel as it was. A longer
                // entry uses its first character for both labels and the rest as long-press
                // choices, so "2²⅔" shows 2 with ² and ⅔ on long press.
                if (total < 2) {
                    key.label = label2;
                }
                else {
                    key.label = label2.substring(0, 1);
                    key.shiftLabel = key.label;
                    // setLongChars gets offset 1 and count total - 1, which skips the character
                    // already shown as the label.
                    char[] longChars = label2.toCharArray();
                    key.setLongChars(longChars, 1, total - 1);
                }
            }
        }
    }
}
