/*
 * Hosts TSGlobalIME the way the system would: it builds an activity with an EditText and the IME's
 * input view stacked vertically, then starts input through InputMethodService's own path. Keys are
 * found by label or key code on KeyboardView2's current layout and pressed with touch events at
 * their centres. After each event, idle() runs the main looper and draws the input view. Static
 * helpers search view trees, register pack packages on the shadow package manager and clear app
 * singletons between tests; freshSingletons must run before an ImeHost is built.
 */
package com.ralnelia.input.koreanlite;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.inputmethodservice.InputMethodService;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnelia.gkbd.DisplayInfo;
import com.ralnelia.gkbd.dic.TSSuggestAI;
import com.ralnelia.gkbd.feedback.VibrationFeedback;
import com.ralnelia.gkbd.key.KeyDefinition;
import com.ralnelia.gkbd.key.KeyLayout;
import com.ralnelia.gkbd.key.TSKeyCode;
import com.ralnelia.gkbd.language.LanguageList;
import com.ralnelia.gkbd.language.LanguagePackManager;
import com.ralnelia.gkbd.loader.AppUpdater;
import com.ralnelia.gkbd.loader.SkinLoader;
import com.ralnelia.gkbd.purchase.PurchaseManager;
import com.ralnelia.gkbd.settings.SettingsStore;
import com.ralnelia.gkbd.skin.KeyCache;
import com.ralnelia.gkbd.skin.SkinManager;
import com.ralnelia.gkbd.view.keyboard.KeyboardView2;
import com.ralnelia.gkbd.view.keyboard.KeyboardViewManager;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Does the host's part for the keyboard inside Robolectric, as Android does it: creates TSGlobalIME through the
 * service lifecycle, shows its input view under an EditText, starts input for that editor, and taps keys by touch
 * events on the real KeyboardView2 at the bounds of the current layout's keys. Used by the start and the tests.
 */
public class ImeHost {
    public final Activity activity;
    public final EditText editor;
    public final TSGlobalIME ime;
    public final View inputView;
    /**
     * Replaced on every startInput, so it always describes the latest start of input.
     */
    public EditorInfo editorInfo;

    public ImeHost(int inputType) {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        editor = new EditText(activity);
        editor.setInputType(inputType);
        // create() takes the service through onCreate, which onCreateInputView depends on.
        ime = Robolectric.buildService(TSGlobalIME.class).create().get();
        inputView = ime.onCreateInputView();
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(editor, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The input view sits under the editor in the same window, so a layout pass gives it a
        // size and real key bounds.
        root.addView(inputView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        activity.setContentView(root);
        // The editor needs focus before startInput asks it for an InputConnection.
        editor.requestFocus();
        startInput();
    }

    public ImeHost() {
        this(InputType.TYPE_CLASS_TEXT);
    }

    /** Starts input for the editor: onStartInput through the service's own path, then onStartInputView. */
    public void startInput() {
        editorInfo = new EditorInfo();
        // The editor fills editorInfo and returns the connection the IME will write into, so typed
        // text lands in this EditText.
        InputConnection ic = editor.onCreateInputConnection(editorInfo);
        // Set after the editor has filled the rest, so this value is the one the IME sees.
        editorInfo.packageName = activity.getPackageName();
        // doStartInput is InputMethodService's own entry point, which also runs onStartInput;
        // restarting is false, so each call is a fresh start.
        ReflectionHelpers.callInstanceMethod(InputMethodService.class, ime, "doStartInput",
                ClassParameter.from(InputConnection.class, ic),
                ClassParameter.from(EditorInfo.class, editorInfo),
                ClassParameter.from(boolean.class, false));
        // onStartInputView and onWindowShown follow, in the order the system uses when the
        // keyboard appears.
        ime.onStartInputView(editorInfo, false);
        ime.onWindowShown();
        idle();
    }

    /** Lets the main looper run, then draws the input view as its window would. */
    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        // A view not yet laid out has zero width or height, and Bitmap.createBitmap rejects a zero
        // size, so drawing waits until layout has given it one.
        if (inputView.getWidth() > 0 && inputView.getHeight() > 0) {
            // Drawing runs the view's draw pass, so anything computed while drawing is up to date
            // before a test reads it.
            inputView.draw(new Canvas(Bitmap.createBitmap(inputView.getWidth(), inputView.getHeight(), Bitmap.Config.ARGB_8888)));
        }
    }

    public KeyboardView2 keyboard() {
        // The view is taken from KeyboardView2's static accessor, so it always follows the view
        // the keyboard is currently using.
        return KeyboardView2.getInputView();
    }

    public KeyLayout layout() {
        return keyboard().getCurrentMainKeyboard();
    }

    /** The key of the current layout with this label (a single char) or key code name (KEYCODE_...). */
    public KeyDefinition key(String name) {
        KeyLayout layout = layout();
        // -1 marks a label search, since no key code is negative; a KEYCODE_ name is turned into
        // its code by TSKeyCode.
        int code = name.startsWith("KEYCODE_") ? TSKeyCode.keyCodeOf(name) : -1;
        // Only visible rows are searched, and the first match in row-major order is returned.
        for (int r = 0; r < layout.getVisibleRowCount(); r++) {
            for (int k = 0; k < layout.getRowKeyCount(r); k++) {
                KeyDefinition key = layout.getKeyAt(r, k);
                if (code >= 0 ? key.keyCode == code : name.equals(key.label)) {
                    return key;
                }
            }
        }
        // Fails loudly, naming the current layout, when no key matches, such as a Latin label
        // asked for on the Korean layout.
        throw new IllegalArgumentException("no key " + name + " on " + layout.layoutName);
    }

    public void tap(String name) {
        press(name, 10);
    }

    public void longPress(String name) {
        // 1500 ms holds the key long enough to count as a long press, against 10 ms for a tap.
        press(name, 1500);
    }

    private void press(String name, long holdMillis) {
        Rect b = key(name).getBounds();
        // Presses at the key's centre, so the touch falls inside the key's bounds.
        touch(MotionEvent.ACTION_DOWN, b.centerX(), b.centerY(), 0);
        // The hold advances the clock between down and up, so the keyboard sees a press of
        // holdMillis; the idle after it runs timers that fire while the key is held.
        SystemClock.sleep(holdMillis);
        idle();
        touch(MotionEvent.ACTION_UP, b.centerX(), b.centerY(), holdMillis);
        idle();
    }

    /**
     * Set only by ACTION_DOWN, so later events of the same gesture carry its down time, as real
     * events do.
     */
    private long downTime;

    public void touch(int action, float x, float y, long after) {
        if (action == MotionEvent.ACTION_DOWN) {
            downTime = SystemClock.uptimeMillis();
        }
        // Uses the current uptime as the event time, so after a 1500 ms hold the up event is 1500
        // ms after its down.
        MotionEvent ev = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        keyboard().dispatchTouchEvent(ev);
        ev.recycle();
    }

    /** Taps each char of each word as a key label; a word starting with KEYCODE_ is one key by code name. */
    public void type(String... words) {
        for (String w : words) {
            // "KEYCODE_SPACE" is one key, while "hi" taps the keys labelled h and i in turn.
            if (w.startsWith("KEYCODE_")) {
                tap(w);
            } else {
                for (int i = 0; i < w.length(); i++) {
                    tap(String.valueOf(w.charAt(i)));
                }
            }
        }
    }

    public String text() {
        return editor.getText().toString();
    }

    /** The first view under v (v included) that matches, or null. */
    public static View find(View v, Predicate<View> match) {
        // Depth-first, preorder search: v is tested before its children, and the first match in
        // child order wins.
        if (match.test(v)) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), match);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The texts that the visible views under v show, in order. */
    public static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        // A view that is not visible hides its whole subtree, so none of its descendants' texts
        // are added.
        if (v.getVisibility() != View.VISIBLE) {
            return out;
        }
        // Empty TextViews add nothing, so the list holds only text actually shown.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        }
        return out;
    }

    /**
     * Gives the editor's window the window focus, as a device does for the app being typed into (Robolectric's setup()
     * does not). Only then do the key events the keyboard sends through the InputConnection (delete, enter, arrows)
     * reach the editor.
     */
    public ImeHost focusWindow() {
        // windowFocusChanged is called on the decor view's ViewRootImpl by reflection, because the
        // public API gives no way to set window focus.
        ReflectionHelpers.callInstanceMethod(activity.getWindow().getDecorView().getViewRootImpl(), "windowFocusChanged",
                ClassParameter.from(boolean.class, true));
        idle();
        return this;
    }

    /**
     * Installs a pack package as the package manager lists it (the host's part): a receiver for each detect action
     * (named pack + ".PackReceiver" + its index), and its resources.
     */
    public static void installPack(String pack, Resources resources, String... actions) {
        PackageInfo info = new PackageInfo();
        info.packageName = pack;
        // Every simulated pack reports the same fixed version name.
        info.versionName = "1.0.1";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pack;
        ShadowPackageManager spm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        spm.installPackage(info);
        // Receiver i is named pack + ".PackReceiver" + i and answers only actions[i], so a caller
        // removing the package can rebuild the same component names from the index.
        for (int i = 0; i < actions.length; i++) {
            ActivityInfo receiver = new ActivityInfo();
            receiver.packageName = pack;
            receiver.name = pack + ".PackReceiver" + i;
            receiver.applicationInfo = info.applicationInfo;
            spm.addOrUpdateReceiver(receiver);
            spm.addIntentFilterForReceiver(new ComponentName(pack, receiver.name), new IntentFilter(actions[i]));
        }
        // The shadow package manager returns these resources for this package name, so the app's
        // resource lookups on the pack use them.
        ShadowPackageManager.resources.put(pack, resources);
    }

    /**
     * For the @Before of a class with several tests (each class runs in its own JVM): the app's singletons outlive a
     * test, with its application, database, freed drawing buffers and state, so they are dropped as a new process
     * starts without them. Settings and display info are made at once for this test's application, before a late task
     * of the previous test can make them on its own.
     */
    public static void freshSingletons() {
        // Each class keeps its singleton in a static field named "instance", and setting it to
        // null makes the next getInstance build a new one for the current application.
        for (Class<?> c : new Class<?>[] {SettingsStore.class, PurchaseManager.class, DisplayInfo.class,
                KeyboardViewManager.class, AppUpdater.class, SkinManager.class, KeyCache.class, LanguageList.class,
                LanguagePackManager.class, TSSuggestAI.class, VibrationFeedback.class}) {
            ReflectionHelpers.setStaticField(c, "instance", null);
        }
        // Static state outside the singletons is reset to its starting values: the help check
        // flag, the last text, the skin list version and time, and the language pack list, load
        // time and loader.
        ReflectionHelpers.setStaticField(TSGlobalIME.class, "helpChecked", false);
        ReflectionHelpers.setStaticField(TSGlobalIME.class, "lastText", null);
        ReflectionHelpers.setStaticField(SkinLoader.class, "listVersion", 0L);
        ReflectionHelpers.setStaticField(SkinLoader.class, "versionTime", 0L);
        ReflectionHelpers.setStaticField(LanguagePackManager.class, "languages", null);
        ReflectionHelpers.setStaticField(LanguagePackManager.class, "lastLoad", 0L);
        ReflectionHelpers.setStaticField(LanguagePackManager.class, "loader", null);
        // Created at once for this test's application, so a late task from the previous test
        // cannot create them first with its own application.
        SettingsStore.getInstance(RuntimeEnvironment.getApplication());
        DisplayInfo.getInstance(RuntimeEnvironment.getApplication());
    }
}
