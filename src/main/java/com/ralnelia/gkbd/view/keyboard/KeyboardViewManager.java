/*
 * Holds keyboard view state that outlives any one view instance: two same-sized drawing buffers,
 * the automata for the current layout with a cache keyed by automata name, popups, the space key
 * label drawables and the touch tracker. getInstance creates one shared manager and, on later
 * calls, rebinds it and its helpers to the given view, so popups and callbacks act on the latest
 * view. applyLayout runs when the layout changes and resize runs when the view size changes. Both
 * reach back into the view for candidates, drawing and key lookups.
 */
package com.ralnelia.gkbd.view.keyboard;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;

import com.ralnelia.gkbd.automata.TSAutomata;
import com.ralnelia.gkbd.key.KeyDefinition;
import com.ralnelia.gkbd.key.KeyLayout;
import com.ralnelia.gkbd.ui.KeyPopup;
import com.ralnelia.gkbd.util.DrawUtils;
import com.ralnelia.gkbd.view.BitmapCanvas;
import com.ralnelia.gkbd.view.popup.KeyPopupOverlay;
import com.ralnelia.gkbd.view.popup.KeyPopupWindow;
import com.ralnelia.gkbd.view.popup.MenuPopup;
import com.ralnelia.input.koreanlite.TSGlobalIME;

import java.util.Hashtable;

/**
 * Shared state for KeyboardView2: drawing buffers, automata, popups and space key labels.
 */
public class KeyboardViewManager {
    /**
     * Single shared instance, created on the first getInstance call and never cleared here.
     */
    private static KeyboardViewManager instance;

    public BitmapCanvas primaryBuffer;
    public BitmapCanvas secondaryBuffer;

    public TSAutomata automata;
    public KeyboardView2.ViewHandler layoutHelper;
    private KeyboardView2 view;

    public KeyPopupOverlay symbolPopup;
    public KeyPopup textPopup;
    public KeyPopupWindow keyPopup;

    public Rect clipBounds = new Rect();
    public Rect dirtyBounds = new Rect();
    public Rect tmpBounds = new Rect();

    /**
     * Index 0 holds the normal space label and index 1 the alternate one. activeLabels is emptied
     * for layouts without a space key, while labelCache keeps both drawables for reuse.
     */
    public KeyLabelDrawable[] activeLabels = new KeyLabelDrawable[2];
    public KeyLabelDrawable[] labelCache = new KeyLabelDrawable[2];

    public Paint labelPaint = DrawUtils.obtainPaint((Typeface) null);

    /**
     * Automata instances keyed by the layout's automata name, so each name is created once and
     * reused across layout switches.
     */
    private Hashtable<String, TSAutomata> automataCache = new Hashtable<String, TSAutomata>();

    public TouchTracker touchTracker = new TouchTracker();

    /**
     * Selecting a menu item closes the popup keyboard and passes the item index on as a command.
     */
    public MenuPopup.ItemSelectListener popupListener = new MenuPopup.ItemSelectListener() {
        @Override
        public void onItemSelected(int index) {
            view.closePopupKeyboard();
            TSGlobalIME.getInstance().postCommand(index);
        }
    };

    /**
     * Each later call rebinds the existing manager to the new view instead of building new buffers
     * and popups.
     */
    public static KeyboardViewManager getInstance(KeyboardView2 view) {
        if (instance == null) {
            instance = new KeyboardViewManager(view);
        } else {
            // update view ref to follow up a new instance of keyboard.
            instance.attach(view);
        }

        return instance;
    }

    private KeyboardViewManager(KeyboardView2 view) {
        attach(view);
    }

    /**
     * Both buffers are kept at the same size. They are created on the first call and resized only
     * when the size differs. On any exception or out-of-memory error both are released and set to
     * null, leaving nothing to draw into. Candidates are refreshed only after a creation or resize
     * in which both buffers succeeded.
     */
    public void resize(int width, int height) {
        boolean failed = false;
        boolean changed = false;

        try {
            if (primaryBuffer == null) {
                primaryBuffer = new BitmapCanvas(width, height);
                secondaryBuffer = new BitmapCanvas(width, height);
                failed = false;
                changed = true;
            } else {
                if (primaryBuffer.getWidth() == width && primaryBuffer.getHeight() == height) {
                    failed = false;
                } else {
                    primaryBuffer.resize(width, height);
                    secondaryBuffer.resize(width, height);
                    failed = false;
                    changed = true;
                }
            }
        } catch (OutOfMemoryError ex) {
            failed = true;
        } catch (Exception ex) {
            failed = true;
        }

        if (failed) {
            if (primaryBuffer != null) {
                primaryBuffer.release();
                primaryBuffer = null;
            }
            if (secondaryBuffer != null) {
                secondaryBuffer.release();
                secondaryBuffer = null;
            }
        }

        if (changed) {
            view.updateCandidates();
        }
    }

    /** Binds this manager to the given view and initializes touch helpers/popups */
    private void attach(KeyboardView2 view) {
        Context context = view.getContext();

        this.view = view;

        // Existing helpers and popups are kept and only pointed at the new view, so their state
        // survives a view rebuild.
        if (layoutHelper == null) {
            layoutHelper = new KeyboardView2.ViewHandler(view);
        } else {
            layoutHelper.setView(view);
        }

        if (symbolPopup == null) {
            symbolPopup = new KeyPopupOverlay(context, this.view, new KeyPopupOverlay.KeyPopupContentProvider() {
                @Override
                public Drawable getDrawable(KeyDefinition key) {
                    return KeyboardViewManager.this.view.getKeyDrawable(key, false, true);
                }

                @Override
                public CharSequence getLabel(KeyDefinition key) {
                    return KeyboardViewManager.this.view.getKeyLabel(key);
                }

                @Override
                public float getTextSize(KeyDefinition key) {
                    return KeyboardViewManager.this.view.getKeyTextSize(key);
                }
            });
        } else {
            symbolPopup.setAnchorView(this.view);
        }

        if (keyPopup == null) {
            keyPopup = new KeyPopupWindow(context, this.view, new KeyPopupWindow.KeyPopupListener() {
                @Override
                public void onKeySelected(KeyDefinition key) {
                    // A key with code 135 is treated as if no key was chosen: the popup still
                    // closes but nothing is typed.
                    if (key != null && key.keyCode == 135) {
                        key = null;
                    }
                    KeyboardViewManager.this.view.showKeyPopup(null, false);
                    // Prediction is reset before the chosen key is sent as a normal key press.
                    if (key != null) {
                        KeyboardViewManager.this.view.updatePrediction(null, true);
                        KeyboardViewManager.this.view.onKeyPress(key, false, 0);
                    }
                }

                @Override
                public boolean isEnabled() {
                    KeyLayout keyboard = KeyboardViewManager.this.view.getCurrentKeyboard();
                    if (keyboard == null) {
                        return false;
                    } else {
                        return keyboard.isLanguageAvailable();
                    }
                }
            });
        } else {
            keyPopup.setAnchor(this.view);
        }

        if (textPopup == null) {
            textPopup = new KeyPopup(context, this.view, new KeyPopup.Callback() {
                @Override
                public void onKeySelected(String text) {
                    textPopup.dismissPopup();

                    // Empty or null text only dismisses the popup.
                    if (text != null && text.length() > 0) {
                        TSGlobalIME.getInstance().sendString(text, 0, 0);
                    }
                }
            });
        } else {
            textPopup.setAnchor(this.view);
        }
    }

    /** Applies a new keyboard layout: configures automata, binds space labels */
    public void applyLayout(KeyLayout layout) {
        // The previous automata is remembered so the automata is reset only when the layout brings
        // a different one.
        TSAutomata old = automata;

        if (automata != null) {
            automata.setActive(true);
        }

        // Automata stays null for a null layout or for one without an automata name.
        automata = null;
        if (layout != null && layout.automata != null) {
            // Composing text is cleared whenever the new layout names an automata, even when the
            // cached instance is the same one.
            TSGlobalIME.getInstance().clearComposing();
            automata = automataCache.get(layout.automata);
            if (automata == null) {
                automata = TSAutomata.create2(view.getContext(), layout.automata, layout, view);
                automataCache.put(layout.automata, automata);
            }

            // A null result leaves the layout without automata and skips configuration.
            if (automata != null) {
                automata.setKeyboard(layout);
                automata.setView2(view);
                // Parameters are parsed each time the layout is applied, cached instances
                // included.
                if (layout.automataParam != null) {
                    automata.parseParams(layout.automataParam);
                }
            }
        }

        activeLabels[0] = null;
        activeLabels[1] = null;
        Context context = view.getContext();
        // A null layout has no space key.
        KeyDefinition spaceKey = layout != null ? layout.findKeyByCode(KeyEvent.KEYCODE_SPACE) : null;
        if (spaceKey != null) {

            // Sliding on the space key is allowed only when the view reports it as a composition
            // key; GestureTracker then reports horizontal drag for it instead of switching keys.
            spaceKey.slidable = false;
            spaceKey.slidable = view.isCompositionKey(spaceKey);

            // Both space label drawables are created once, with the first space key seen, and then
            // reused; setKey below points them at the current layout's key.
            if (labelCache[0] == null) {
                labelCache[0] = new SpaceLabelDrawable(context, spaceKey, false);
            }
            if (labelCache[1] == null) {
                labelCache[1] = new SpaceLabelDrawable(context, spaceKey, true);
            }

            activeLabels[0] = labelCache[0];
            activeLabels[1] = labelCache[1];
        }

        // Both labels get the same texts, and their offset is reset to 0, so a new layout starts
        // with the labels unshifted.
        if (activeLabels[0] != null) {
            // update cached space key label names
            boolean shift = view.keyboardSet.getSelected().isNarrowSpace();
            // Side labels come from the previous and next languages and the center from the
            // current one, all with the current layout's narrow-space flag.
            String le = view.keyboardSet.getPrevious().getLabelText(shift, false);
            String ce = view.keyboardSet.getSelected().getLabelText(shift, true);
            String re = view.keyboardSet.getNext().getLabelText(shift, false);

            for (int i = 0; i < activeLabels.length; i++) {
                activeLabels[i].setKey(spaceKey);
                ((SpaceLabelDrawable) activeLabels[i]).setLabels(shift, le, ce, re);
                activeLabels[i].setOffset(0);
            }
        }

        if (textPopup != null) {
            textPopup.dismissPopup();
        }

        // equals decides whether the automata changed, so the same cached instance counts as
        // unchanged and keeps its state.
        boolean automataChanged = (automata != null && !automata.equals(old));
        if (automataChanged) {
            automata.reset();
        }
    }
}
