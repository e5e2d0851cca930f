/*
 * Holds an ordered group of key layouts with one selected index, and offers selection by index, by
 * relative step, by layout name or by language code. Bulk operations pass layout and row-flag
 * changes on to every layout. switchLanguage replaces each layout with the one loaded from its
 * landscape or portrait file and leaves selectedIndex unchanged, so the same position now points
 * at the replacement.
 */
package com.ralnelia.gkbd.key;

import android.graphics.Rect;

import java.util.ArrayList;

public class KeyLayoutList {
    int groupId;
    int selectedIndex;
    ArrayList<KeyLayout> keyLayouts = new ArrayList<KeyLayout>();

    public KeyLayoutList(int groupId) {
        this.selectedIndex = 0;
        this.groupId = groupId;
    }

    /**
     * Each non-null layout runs its own size check, so layouts already measured at this size
     * return early.
     */
    public void layoutAll(final Rect rect, final boolean b, final boolean b2) {
        if (this.keyLayouts != null) {
            for (final KeyLayout keyLayout : this.keyLayouts) {
                if (keyLayout != null) {
                    keyLayout.layoutKeys(rect, b, b2);
                }
            }
        }
    }

    public int getGroupId() {
        return this.groupId;
    }

    public int getSelectedIndex() {
        return this.selectedIndex;
    }

    /**
     * Recreates the list if it is null and always resets the selection to the first position.
     */
    public void clear() {
        if (this.keyLayouts == null) {
            this.keyLayouts = new ArrayList<KeyLayout>();
        } else {
            this.keyLayouts.clear();
        }
        this.selectedIndex = 0;
    }

    public void setShiftedAll(final boolean b) {
        for (int size = this.size(), i = 0; i < size; ++i) {
            final KeyLayout keyLayout = this.get(i);
            if (keyLayout != null) {
                keyLayout.setRowsShifted(b);
            }
        }
    }

    public int size() {
        int size = 0;
        try {
            return this.keyLayouts.size();
        } catch (Exception ex) {
            return size;
        }
    }

    public void add(final KeyLayout keyLayout) {
        if (keyLayout != null) {
            this.keyLayouts.add(keyLayout);
        }
    }

    /**
     * A true argument uses each layout's landscapeFile and a false one uses its portraitFile. A
     * layout keeps its place when it has no such file or when the registry returns null. The new
     * list is built separately and swapped in at the end.
     */
    public void switchLanguage(final boolean b) {
        int size = size();
        ArrayList<KeyLayout> keyLayouts = new ArrayList<KeyLayout>();
        KeyboardRegistry keyboardRegistry = KeyboardRegistry.getInstance();
        for (int i = 0; i < size; i++) {
            KeyLayout keyLayout;
            KeyLayout keyLayout2 = get(i);
            if (b && keyLayout2.landscapeFile != null) {
                keyLayout = keyboardRegistry.loadKeyboard(keyLayout2.landscapeFile);
            }
            else if (!b && keyLayout2.portraitFile != null) {
                keyLayout = keyboardRegistry.loadKeyboard(keyLayout2.portraitFile);
            }
            else {
                keyLayout = null;
            }
            if (keyLayout != null) {
                keyLayout2 = keyLayout;
            }
            keyLayouts.add(keyLayout2);
        }
        this.keyLayouts = keyLayouts;
    }

    public KeyLayout get(final int n) {
        try {
            return this.keyLayouts.get(n);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * An out-of-range index leaves the selection unchanged and returns the current selection.
     */
    public KeyLayout select(final int selectedIndex) {
        if (0 <= selectedIndex && selectedIndex < this.size()) {
            this.selectedIndex = selectedIndex;
        }
        return this.getSelected();
    }

    /**
     * A negative result wraps to the last layout, however far below zero it goes. A result at or
     * past the end wraps by modulo. With four layouts, moving +1 from index 3 gives 0, and moving
     * -1 or -2 from index 0 gives 3.
     */
    public KeyLayout move(final int n) {
        int n2 = this.keyLayouts.size();
        this.selectedIndex = this.selectedIndex + n;
        if (this.selectedIndex < 0) {
            this.selectedIndex = --n2;
        }
        else {
            this.selectedIndex %= n2;
        }
        return this.getSelected();
    }

    /**
     * If no layout name matches, the previous selection is kept and returned.
     */
    public KeyLayout selectByLayoutName(final String obj) {
        int size = this.size();
        for (int i = 0; i < size; ++i) {
            final KeyLayout keyLayout = get(i);
            if (keyLayout != null && keyLayout.layoutName.equals(obj)) {
                this.selectedIndex = i;
                break;
            }
        }
        return this.getSelected();
    }

    public KeyLayout selectByLanguage(final CharSequence obj) {
        int size = this.size();
        for (int i = 0; i < size; ++i) {
            final KeyLayout keyLayout = get(i);
            // Layouts with no languageCode are skipped.
            // indexOfLanguage checks for null the same way.
            if (keyLayout != null && keyLayout.languageCode != null && keyLayout.languageCode.equals(obj)) {
                this.selectedIndex = i;
                break;
            }
        }
        return this.getSelected();
    }

    private int indexOfLanguage(final String s) {
        int size = this.keyLayouts.size();
        for (int i = 0; i < size; ++i) {
            final KeyLayout keyLayout = this.keyLayouts.get(i);
            if (keyLayout.languageCode != null && keyLayout.languageCode.equals(s)) {
                return i;
            }
        }
        return -1;
    }

    public KeyLayout findByLanguage(final String s) {
        final int indexOfLanguage = this.indexOfLanguage(s);
        if (indexOfLanguage < 0) {
            return null;
        }
        return this.keyLayouts.get(indexOfLanguage);
    }

    /**
     * Finds the first layout whose language code is set and is not "en"; returns -1 if there is
     * none.
     */
    private int indexOfNonEnglish() {
        int size = this.keyLayouts.size();
        for (int i = 0; i < size; ++i) {
            final KeyLayout keyLayout = this.keyLayouts.get(i);
            if (keyLayout.languageCode != null && !keyLayout.languageCode.equals("en")) {
                return i;
            }
        }
        return -1;
    }

    public KeyLayout findNonEnglish() {
        final int indexOfNonEnglish = this.indexOfNonEnglish();
        if (indexOfNonEnglish < 0) {
            return null;
        }
        return this.keyLayouts.get(indexOfNonEnglish);
    }

    /**
     * Unlike findNonEnglish, this also moves the selection to the layout it finds, and it returns
     * null without changing the selection when no such layout exists.
     */
    public KeyLayout selectNonEnglish() {
        final int indexOfNonEnglish = this.indexOfNonEnglish();
        if (indexOfNonEnglish < 0) {
            return null;
        }
        return this.keyLayouts.get(this.selectedIndex = indexOfNonEnglish);
    }

    public KeyLayout getSelected() {
        return this.get(this.selectedIndex);
    }

    /**
     * Wraps from the first position to the last. Neither this method nor getNext changes
     * selectedIndex.
     */
    public KeyLayout getPrevious() {
        int index = this.selectedIndex - 1;
        if (index < 0) {
            index = this.size() - 1;
        }
        return this.get(index);
    }

    public KeyLayout getNext() {
        return this.get((this.selectedIndex + 1) % this.size());
    }
}
