/*
 * Runs a step-by-step keyboard setup wizard: each step swaps in its own layout, the next button
 * moves on, and a fixed-size history array drives back navigation. Step 0 decides where to go from
 * whether the input method is enabled and selected. Step 1 sends the user to the system input
 * settings and re-checks in onResume. Step 2 shows the picker and polls until the keyboard is
 * selected. Steps 3 to 6 fill one shared list view through the provider callbacks: layouts, skins
 * and preference items, all keyed on displayedStep. A background thread loads shared data behind a
 * progress overlay that blocks back navigation until a message removes it.
 */
package com.ralnelia.input.koreanlite;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.SearchView;
import android.widget.TextView;

import com.ralnelia.gkbd.DisplayInfo;
import com.ralnelia.gkbd.database.FqusDatabase;
import com.ralnelia.gkbd.framework.PreferenceItem;
import com.ralnelia.gkbd.framework.TSActivity;
import com.ralnelia.gkbd.framework.TSPreferenceActivity;
import com.ralnelia.gkbd.framework.view.TSSettingListItemWithCheckBox;
import com.ralnelia.gkbd.framework.view.TSSettingListItemWithNone;
import com.ralnelia.gkbd.key.KeyLayout;
import com.ralnelia.gkbd.key.KeyboardRegistry;
import com.ralnelia.gkbd.loader.SkinLoader;
import com.ralnelia.gkbd.loader.VersionChecker;
import com.ralnelia.gkbd.popup.PopupImpl;
import com.ralnelia.gkbd.popup.PopupMenuItem;
import com.ralnelia.gkbd.settings.SettingsStore;
import com.ralnelia.gkbd.skin.AppItem;
import com.ralnelia.gkbd.skin.KeyCache;
import com.ralnelia.gkbd.skin.Skin;
import com.ralnelia.gkbd.skin.SkinManager;
import com.ralnelia.gkbd.util.ResourceResolver;
import com.ralnelia.gkbd.view.customview.TSSimpleListView;
import com.ralnelia.gkbd.view.customview.TSSkinImageView;
import com.ralnelia.gkbd.view.customview.listcells.TSInstallSkinListCell;
import com.ralnelia.gkbd.view.popup.EditTextDialog;

import java.util.ArrayList;

public class TSKeyboardInstallerMain extends TSActivity
        implements View.OnClickListener,
        SkinLoader.SkinListCallback,
        TSSettingListItemWithNone.Callback,
        TSSimpleListView.ItemProvider,
        TSSimpleListView.ListController,
        TSInstallSkinListCell.InstallCellCallback {

    /**
     * Language codes whose keyboard layouts are offered at step 3; languageLists and
     * selectedValues are parallel to this array, index for index.
     */
    private static final String[] languageCodes = {"ko"};

    TSSimpleListView listView;
    TSPreferenceActivity.PrefStorage settings;
    /**
     * Preference rows shown by steps 5 and 6; step 3 and step 4 set it to null, so the list
     * callbacks treat it as possibly null.
     */
    ArrayList<PreferenceItem> items;
    /**
     * Per language code, the layout ids the registry reports; entries are null until loadLanguages
     * fills them.
     */
    ArrayList<String>[] languageLists;
    /**
     * Per language code, the layout id stored in the database as selected; getView2 checks a row's
     * radio button when its id matches any entry here.
     */
    String[] selectedValues;
    /**
     * Non-null exactly while the loading overlay is shown; back handling and openRedirectTarget
     * test this field rather than the view's visibility.
     */
    FrameLayout progressOverlay;
    /**
     * Set when step 1 opens the system input settings, so that the next onResume checks whether
     * the keyboard is now enabled.
     */
    private boolean pendingRefresh;
    /**
     * Step whose layout is on screen; the list callbacks branch on this, while navigation uses the
     * top of stepHistory.
     */
    private int displayedStep;
    /**
     * Stack of visited steps with a fixed capacity of ten entries; stepCount is the number in use
     * and the top entry is the current step.
     */
    private int[] stepHistory;
    private int stepCount;
    /**
     * Name of an activity class to open once loading ends; onCreate keeps it only when it starts
     * with this app's package name.
     */
    private String redirectTarget;
    /**
     * Called by the popup action's click listener built in goToStep, only when non-null.
     */
    private PopupImpl actionCallback;
    private SearchView searchView;
    /**
     * Layout per step, indexed by step number, so valid steps run from 0 to 7.
     */
    private final int[] stepLayouts = {
            R.layout.install_main_activity,
            R.layout.install_step1_activity,
            R.layout.install_step2_activity,
            R.layout.install_step3_activity,
            R.layout.install_step4_activity,
            R.layout.install_step5_activity,
            R.layout.install_step6_activity,
            R.layout.install_step7_activity
    };
    private boolean searchExpanded = false;
    /**
     * Runs once per install: an empty "check1" preference marks the first launch, which sends the
     * launcher a broadcast asking for a home-screen shortcut to this activity, with "duplicate"
     * false. The flag is then written on every call, so later launches skip the broadcast.
     */
    public
    void ensureContainer() {
        SharedPreferences parma = getSharedPreferences("pref", Context.MODE_PRIVATE);
        String value = parma.getString("check1", "");

        if(value.isEmpty()) // value 식별자가 유효하지 않다면.
        {
            Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
            shortcutIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            // The shortcut points back at this exact class, so tapping it reopens the wizard in a
            // new or reset task.
            shortcutIntent.setClassName(this, this.getClass().getName());
            shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            Intent intent = new Intent();
            intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
            intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getResources().getString(R.string.app_name));
            Parcelable iconResource = Intent.ShortcutIconResource.fromContext(this, R.drawable.ic_launcher);
            intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
            intent.putExtra("duplicate", false);
            intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
            sendBroadcast(intent);
        }
        // commit() writes the flag synchronously, so it is on disk before setup goes on.
        SharedPreferences.Editor editor2 = parma.edit();
        editor2.putString("check1", "exist");
        editor2.commit();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        // The shortcut check runs straight after base initialisation, before any step layout is
        // set.
        super.initActivity(bundle, false);
        this.ensureContainer();

        // Navigation state is reset before goToStep(0) so that currentStep() returns -1 and the
        // first step is not skipped as the same step.
        this.stepHistory = new int[10];
        this.stepCount = 0;
        this.displayedStep = 0;
        this.redirectTarget = null;
        if (ContextCompat.checkSelfPermission(this, "android.permission.READ_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            // The read-storage permission is requested only when no rationale needs showing; the
            // result arrives under request code 1.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.READ_EXTERNAL_STORAGE")) {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.READ_EXTERNAL_STORAGE"}, 1);
            }
        }

        Intent intent = getIntent();
        if (intent != null) {
            String packageName = getPackageName();
            // A redirect to a class outside this package is discarded, so openRedirectTarget can
            // only start this app's own activities.
            this.redirectTarget = intent.getStringExtra("redirect");
            if (this.redirectTarget != null
                    && !this.redirectTarget.startsWith(packageName)) {
                this.redirectTarget = null;
            }
        }
        // A search intent closes the activity at once without showing any step.
        if ("android.intent.action.SEARCH".equals(intent.getAction())) {
            intent.getStringExtra("query");
            finish();
        } else {
            // Order matters: step 0's layout must exist before setProgressVisible looks up
            // btn_next and adds the overlay to contentView, and the overlay must be up before the
            // thread starts, because the thread's final message removes it.
            sendMessage(2039, 0);
            goToStep(0, true);
            setAnimated(true);
            setProgressVisible(true);
            new BackgroundInit(this).start();
        }
    }


    /**
     * Shows or hides the full-screen loading overlay and toggles the next button. Hiding also
     * tries the redirect, which is how a redirected launch leaves the wizard once loading ends.
     */
    protected void setProgressVisible(boolean visible) {
        boolean redirectEnabled = false;
        if (visible) {
            ((Button) this.findViewById(R.id.btn_next)).setEnabled(false);
            // The overlay is built only when none exists, so repeated show calls never stack a
            // second one.
            if (this.progressOverlay == null) {
                this.progressOverlay = new FrameLayout(this);
                this.progressOverlay.setBackgroundColor(-1073741824);
                ProgressBar progress = new ProgressBar(this);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.CENTER;
                this.progressOverlay.addView(progress, params);
                this.contentView.addView(this.progressOverlay,
                        new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT));
            }
        } else {
            ((Button) this.findViewById(R.id.btn_next))
                    .setEnabled(this.redirectTarget == null ? true : redirectEnabled);
            if (this.progressOverlay != null) {
                this.contentView.removeView(this.progressOverlay);
                this.progressOverlay = null;
            }
            openRedirectTarget();
        }
    }

    @Override
    public void onBackPressed() {
        // While loading, the system back action is ignored, matching the check in onKeyUp.
        if (this.progressOverlay != null) {
            return;
        }
        super.onBackPressed();
    }

    /**
     * Reached through message 2048, which BackgroundInit sends when it finishes; its only effect
     * is ending the loading state.
     */
    protected void updateTitle() {
        setProgressVisible(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The list is redrawn on every return, since settings or skins may have changed in another
        // screen.
        if (this.listView != null) {
            this.listView.refresh();
        }
        // Coming back from the system input settings at step 1: if the keyboard is now enabled,
        // the wizard moves to the picker step, otherwise it stays where it was.
        if (this.pendingRefresh) {
            DisplayInfo info = DisplayInfo.getInstance(this);
            if (info.isImeEnabled()) {
                goToStep(2, true);
            }
        }
        // Cleared either way, so that a later resume from some other screen does not repeat the
        // check.
        this.pendingRefresh = false;
        openRedirectTarget();
    }

    /**
     * Starts the redirect activity only after loading has ended, then posts message 3096, which
     * onMessage turns into finish(); this wizard closes shortly after handing off.
     */
    private void openRedirectTarget() {
        if (this.progressOverlay == null && this.redirectTarget != null) {
            Intent intent = new Intent("android.intent.action.VIEW");
            intent.setClassName(getPackageName(), this.redirectTarget);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            this.postMessage(3096, null, 1000);
        }
    }

    /**
     * Switches to a step: cancels any pending picker poll, swaps the layout, binds the list for
     * steps 3 to 6 and wires whichever buttons the layout has. With push true the step is recorded
     * in the history; back navigation passes false and pops the history itself.
     */
    private void goToStep(int step, boolean push) {
        this.cancelCheck();
        this.pendingRefresh = false;
        // Compared with the top of the history, not displayedStep, so asking for the step already
        // current does nothing, including leaving the history as it is.
        if (this.currentStep() == step) {
            return;
        }
        this.displayedStep = step;
        this.setContentView(this.stepLayouts[step]);
        // Cleared because the old list view went away with the old layout; only steps 3 to 6 set
        // it again.
        this.listView = null;
        if (step == 6) {
            this.listView = (TSSimpleListView) this.findViewById(R.id.ts_setting_list_view);
            SettingsStore pref = SettingsStore.getInstance(this);
            this.loadSettingsList("pref_6step_settings", pref);
            this.listView.bind(this, this);
        }
        if (step == 5) {
            this.listView = (TSSimpleListView) this.findViewById(R.id.ts_setting_list_view);
            SettingsStore pref = SettingsStore.getInstance(this);
            this.loadSettingsList("pref_kbd_size_setting", pref);
            this.listView.bind(this, this);
        }
        if (step == 3) {
            this.listView = (TSSimpleListView) this.findViewById(R.id.ts_setting_list_view);
            // Step 3 reads settings from the store without a preference key, because its rows come
            // from loadLanguages, not from PreferenceItem.loadItems.
            this.settings = SettingsStore.getInstance(this);
            TSGlobalIME.initSingletons(this);
            this.loadLanguages();
            if (this.listView != null) {
                this.listView.bind(this, this);
            }
        }
        if (step == 4) {
            this.listView = (TSSimpleListView) this.findViewById(R.id.ts_setting_list_view);
            // Skin packs are detected again before binding, so getCount2 and getItem2 see the
            // current set; the version shown is also recorded as seen.
            this.refreshState();
            long version = SkinLoader.getListVersion(this);
            SettingsStore.getInstance(this).setOnlineSkinVersionShown(version);
            this.items = null;
            if (this.listView != null) {
                this.listView.bind(this, this);
            }
        }
        PopupMenuItem action = new PopupMenuItem();
        action.setLabel("이곳을 눌러 키보드를\n확인할 수 있습니다.");
        action.setIcon((Drawable) null);
        action.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionCallback != null) {
                    actionCallback.onAction();
                }
            }
        });
        // Buttons without a tag (btn_next) advance the wizard in onClick; tagged buttons do what
        // their tag names, so the tag must be set before the listener can act on it.
        Button btn = (Button) this.findViewById(R.id.btn_next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (Button) this.findViewById(R.id.btn_kbdup);
        if (btn != null) {
            btn.setTag("kbdup");
            btn.setOnClickListener(this);
        }
        btn = (Button) this.findViewById(R.id.btn_helps);
        if (btn != null) {
            btn.setTag("helps");
            btn.setOnClickListener(this);
        }
        btn = (Button) this.findViewById(R.id.btn_options);
        if (btn != null) {
            btn.setTag("options");
            btn.setOnClickListener(this);
        }
        btn = (Button) this.findViewById(R.id.btn_close);
        if (btn != null) {
            btn.setTag("close");
            btn.setOnClickListener(this);
        }
        if (push) {
            this.pushStep(step);
        }
        // The extra activity opens only on a forward move into step 3, not when back navigation
        // returns there.
        if (step == 3 && push) {
            TSTransActivity.launch(this);
        }
    }

    private void refreshState() {
        SkinManager.getInstance(this).detectSkinPacks();
    }

    /**
     * Fills the layout ids and the stored selection for each language code. Both arrays are
     * cleared first, so a failing lookup leaves nulls, which the list callbacks count as empty,
     * rather than stale data. Any exception is swallowed, the database is closed if it was opened,
     * and items is set to null so step 3 lists only layouts.
     */
    private void loadLanguages() {
        if (this.languageLists == null) {
            this.languageLists = new ArrayList[languageCodes.length];
            this.selectedValues = new String[languageCodes.length];
        }
        for (int i = 0; i < languageCodes.length; i++) {
            this.languageLists[i] = null;
            this.selectedValues[i] = null;
        }
        FqusDatabase database = null;
        try {
            database = FqusDatabase.getInstance(this);
            KeyboardRegistry registry = KeyboardRegistry.getInstance();
            for (int i = 0; i < languageCodes.length; i++) {
                this.languageLists[i] = registry.findIdsForLayout(languageCodes[i]);
                this.selectedValues[i] = database.getKeyboardId(languageCodes[i]);
            }
        } catch (Exception e) {
        }
        if (database != null) {
            database.close();
        }
        this.items = null;
    }

    /**
     * Loads the preference rows described under the given key, using pref for both storage and
     * change callbacks, then binds the list if the layout has one.
     */
    private void loadSettingsList(String key, SettingsStore pref) {
        this.settings = pref;
        this.items = PreferenceItem.loadItems(this, key, this.settings, this);
        if (this.listView != null) {
            this.listView.bind(this, this);
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the current step; for example, at step 0 with the keyboard enabled but not
        // selected, the click goes to step 2.
        DisplayInfo info = DisplayInfo.getInstance(this);
        switch (this.currentStep()) {
            case 0:
                if (info.isImeEnabled()) {
                    if (info.isImeSelected()) {
                        this.goToStep(3, true);
                    } else {
                        this.goToStep(2, true);
                    }
                } else {
                    this.goToStep(1, true);
                }
                break;
            case 1:
                // Set before leaving, so that onResume knows to re-check the enabled state on
                // return.
                this.pendingRefresh = true;
                DisplayInfo.openImeSettings(this);
                break;
            case 2:
                DisplayInfo.showImePicker(this);
                // The picker gives no result callback, so the selection is polled through message
                // 1024 until onMessage sees it.
                this.postDelayedCheck();
                break;
            case 3:
                // Steps 3 to 6 share one scheme: the "kbdup" button opens the test dialog, while
                // the untagged next button moves one step on.
                String tag = (String) v.getTag();
                if (tag != null) {
                    if (tag.equals("kbdup")) {
                        this.showTestInputDialog();
                    }
                } else {
                    this.goToStep(4, true);
                }
                break;
            case 4:
                tag = (String) v.getTag();
                if (tag != null) {
                    if (tag.equals("kbdup")) {
                        this.showTestInputDialog();
                    }
                } else {
                    this.goToStep(5, true);
                }
                break;
            case 5:
                tag = (String) v.getTag();
                if (tag != null) {
                    if (tag.equals("kbdup")) {
                        this.showTestInputDialog();
                    }
                } else {
                    this.goToStep(6, true);
                }
                break;
            case 6:
                tag = (String) v.getTag();
                if (tag != null) {
                    if (tag.equals("kbdup")) {
                        this.showTestInputDialog();
                    }
                } else {
                    this.goToStep(7, true);
                }
                break;
            case 7:
                // The last step has no next move; only the close, options and help buttons act.
                tag = (String) v.getTag();
                if (tag != null) {
                    if (tag.equals("close")) {
                        finish();
                    } else if (tag.equals("options")) {
                        TSKeyboardSettingActivity.launch(this);
                    } else if (tag.equals("helps")) {
                        TSKeyboardHelpDetailActivity.start(this);
                    }
                }
                break;
        }
    }

    /**
     * Opens a text field titled by string resource so the user can try the new keyboard; the
     * confirm listener does nothing with the text.
     */
    private void showTestInputDialog() {
        String title = Build.MODEL;
        EditTextDialog dialog = new EditTextDialog(this, 0,
                new EditTextDialog.ConfirmListener() {
                    @Override
                    public void onConfirm(EditTextDialog dialog, String text) {
                    }
                });
        dialog.setTitle(R.string.dlg_test_input);
        dialog.show();
    }

    /**
     * Queues the picker poll; cancelCheck removes it, and goToStep always cancels it first so a
     * poll never outlives step 2.
     */
    protected void postDelayedCheck() {
        this.sendMessage(1024, 500);
    }

    protected void cancelCheck() {
        this.removeMessages2(1024);
    }

    @Override
    public void onMessage(int what, Object extra) {
        // The poll acts only while step 2 is current: once the keyboard is selected it advances to
        // step 3, otherwise it queues itself again.
        if (what == 1024) {
            if (this.currentStep() == 2) {
                if (DisplayInfo.getInstance(this).isImeSelected()) {
                    this.goToStep(3, true);
                    return;
                }
                this.postDelayedCheck();
                return;
            }
            return;
        }
        if (what == 2048) {
            this.updateTitle();
        } else if (what == 3096) {
            this.finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The back key is handled on release and walks back through the steps.
        // onKeyDown consumes the press so the default back handling does not also run.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (this.progressOverlay == null) {
                this.popStep();
            }
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    private void pushStep(int step) {
        // Records the step on top of the history and grows stepCount by one.
        this.stepHistory[this.stepCount++] = step;
    }

    /**
     * Goes back to the entry below the top, without pushing, then drops the top. With only one
     * entry left, the wizard finishes. Example: history [0, 1, 2] with count 3 shows step 1 and
     * leaves count 2.
     */
    private void popStep() {
        if (this.stepCount > 1) {
            this.goToStep(this.stepHistory[this.stepCount - 2], false);
            this.stepCount--;
        } else {
            this.finish();
        }
    }

    /**
     * Returns -1 when the history is empty, which never equals a real step, so the first goToStep
     * always goes ahead.
     */
    private int currentStep() {
        if (this.stepCount > 0) {
            return this.stepHistory[this.stepCount - 1];
        }
        return -1;
    }

    /**
     * Linear search of items by key. A null or empty tag gives null, as does a failure such as
     * items being null, which is printed.
     */
    protected PreferenceItem findItemByTag(String tag) {
        if (tag != null && tag.length() > 0) {
            try {
                int count = this.items.size();
                for (int i = 0; i < count; i++) {
                    PreferenceItem item = (PreferenceItem) this.items.get(i);
                    if (item.key.equals(tag)) {
                        return item;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    public int getCount2(TSSimpleListView listView) {
        if (this.displayedStep == 3) {
            int count = 0;
            for (int i = 0; i < languageCodes.length; i++) {
                if (this.languageLists[i] != null) {
                    count += this.languageLists[i].size();
                }
            }
            try {
                count += this.items.size();
            } catch (Exception e) {
            }
            return count;
        } else if (this.displayedStep == 4) {
            try {
                return SkinManager.getInstance(this).getSkinCount();
            } catch (Exception e) {
                return 0;
            }
        } else {
            try {
                return this.items.size();
            } catch (Exception e) {
                return 0;
            }
        }
    }

    @Override
    public Object getItem2(TSSimpleListView listView, int position) {
        // Step 3 positions run through the first language's layouts first, then preference rows,
        // then the second language's layouts. With one language code and items null, getCount2
        // equals the first list's size, so every position is served by the first branch; for
        // example, with 3 layouts, positions 0 to 2 map to those ids.
        if (this.displayedStep == 3) {
            int langCount = this.languageLists != null && this.languageLists[0] != null
                    ? this.languageLists[0].size() : 0;
            if (position < langCount) {
                return this.languageLists[0].get(position);
            }
            position -= langCount;
            int itemCount = this.items != null ? this.items.size() : 0;
            if (position < itemCount) {
                return this.items.get(position);
            }
            position -= itemCount;
            langCount = this.languageLists != null && this.languageLists[1] != null
                    ? this.languageLists[1].size() : 0;
            if (position < langCount) {
                return this.languageLists[1].get(position);
            }
            return null;
        } else if (this.displayedStep == 4) {
            try {
                return SkinManager.getInstance(this).getSkin(position);
            } catch (Exception e) {
                return null;
            }
        } else {
            try {
                return this.items.get(position);
            } catch (Exception e) {
                return null;
            }
        }
    }

    @Override
    public boolean isEnabled2(TSSimpleListView listView, int position) {
        // Uses the same position mapping as getItem2: layout rows are always enabled, preference
        // rows follow their own flag.
        if (this.displayedStep == 3) {
            int langCount = this.languageLists != null && this.languageLists[0] != null
                    ? this.languageLists[0].size() : 0;
            if (position < langCount) {
                return true;
            }
            position -= langCount;
            int itemCount = this.items != null ? this.items.size() : 0;
            if (position < itemCount) {
                return this.items.get(position).enabled;
            }
            position -= itemCount;
            langCount = this.languageLists != null && this.languageLists[1] != null
                    ? this.languageLists[1].size() : 0;
            return position < langCount;
        } else if (this.displayedStep == 4) {
            return true;
        } else {
            // Anything not a PreferenceItem, or a failed lookup, makes the row disabled.
            try {
                PreferenceItem item = (PreferenceItem) this.getItem2(listView, position);
                return item.enabled;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
    }

    @Override
    public View getView2(TSSimpleListView listView, int position, View reuseView) {
        // Step 3 returns a preference row's own view, enabled from its dependency's boolean;
        // layout rows get a recycled or newly inflated radio cell with preview image and display
        // name.
        if (this.displayedStep == 3) {
            Object item = this.getItem2(listView, position);
            if (item == null) {
                return null;
            } else if (item instanceof PreferenceItem) {
                PreferenceItem prefItem = (PreferenceItem) item;
                String depend = prefItem.depend;
                if (depend != null) {
                    boolean enabled = this.getBooleanValue(depend, false);
                    prefItem.setEnabled(enabled);
                }
                return prefItem.view;
            } else {
                // A recycled view is reused only when it is a layout cell, meaning not a
                // preference row and still holding a radio button; anything else is replaced by a
                // fresh inflate.
                LinearLayout layout = reuseView instanceof TSSettingListItemWithNone ? null
                        : (LinearLayout) reuseView;
                try {
                    if (layout != null) {
                        if (((RadioButton) layout.findViewById(R.id.raido_button)) == null) {
                            layout = null;
                        }
                    }
                    if (layout == null) {
                        layout = (LinearLayout) ResourceResolver.inflateLayout(this,
                                R.layout.install_language_setting_detail_list_cell);
                    }
                    String value = (String) this.getItem2(listView, position);
                    TSSkinImageView previewImg = (TSSkinImageView) layout.findViewById(R.id.img_preview);
                    Drawable preview = KeyLayout.loadPreviewDrawable(this, value);
                    previewImg.setImage(preview);
                    TextView textView = (TextView) layout.findViewById(R.id.text_view);
                    String label = KeyLayout.lookupDisplayName(this, value);
                    textView.setText(label);
                    RadioButton radio = (RadioButton) layout.findViewById(R.id.raido_button);
                    boolean checked = false;
                    // A row is checked when its id equals the stored choice of any language, and
                    // the preview's applying state mirrors the radio button.
                    if (this.selectedValues != null) {
                        for (int i = 0; i < languageCodes.length; i++) {
                            if (this.selectedValues[i] != null
                                    && this.selectedValues[i].equals(value)) {
                                checked = true;
                            }
                        }
                    }
                    if (previewImg != null) {
                        previewImg.setApplying(checked);
                    }
                    if (radio != null) {
                        radio.setChecked(checked);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return layout;
            }
        } else if (this.displayedStep == 4) {
            try {
                // The reuse view is replaced when it is not a skin cell; the current-skin flag
                // lets the cell mark the applied skin.
                TSInstallSkinListCell cell = (TSInstallSkinListCell) reuseView;
                if (reuseView == null || !(reuseView instanceof TSInstallSkinListCell)) {
                    cell = TSInstallSkinListCell.inflate(this);
                }
                Skin skin = (Skin) this.getItem2(listView, position);
                boolean isCurrent = this.isCurrentSetting(skin.getSkinId());
                cell.bindSkin(position, listView, skin, isCurrent);
                cell.setCallback(this);
                return cell;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        } else {
            try {
                PreferenceItem item = (PreferenceItem) this.getItem2(listView, position);
                // Type code 1 rows have a check box view, which is synced to the stored value only
                // when it differs, to avoid needless updates.
                if (item.typeCode == 1) {
                    boolean checked = item.isChecked();
                    TSSettingListItemWithCheckBox checkItem =
                            (TSSettingListItemWithCheckBox) item.view;
                    if (checkItem.checkBox.isChecked() != checked) {
                        checkItem.checkBox.setChecked(checked);
                    }
                }
                String depend = item.depend;
                // A row with a dependency is enabled only if the row it depends on is checked or
                // cannot be found.
                if (depend != null && depend.length() > 0) {
                    PreferenceItem dependItem = this.findItemByTag(depend);
                    if (dependItem != null && !dependItem.isChecked()) {
                        item.setEnabled(false);
                    } else {
                        item.setEnabled(true);
                    }
                }
                // Step 5 rows have their background cleared to a transparent colour.
                if (this.displayedStep == 5) {
                    item.view.setBackgroundColor(0);
                }
                return item.view;
            } catch (Exception e) {
                return null;
            }
        }
    }

    @Override
    public void onItemClick2(TSSimpleListView listView, int position) {
        // At step 3, a preference row forwards the click to its own view; a layout row saves its
        // id as the choice for the language named by the id's second part, both in memory and in
        // the database, then refreshes to move the radio check.
        if (this.displayedStep == 3) {
            Object item = this.getItem2(listView, position);
            if (item == null) {
                return;
            } else if (item instanceof PreferenceItem) {
                View prefItemView = ((PreferenceItem) item).view;
                if (prefItemView instanceof TSSettingListItemWithNone) {
                    ((TSSettingListItemWithNone) prefItemView).onClick2();
                }
            } else {
                try {
                    String value = (String) this.getItem2(listView, position);
                    String code = KeyLayout.getSecondPart(value, (String) null);
                    if (code != null) {
                        int idx = -1;
                        for (int i = 0; i < languageCodes.length; i++) {
                            if (languageCodes[i].equals(code)) {
                                idx = i;
                                break;
                            }
                        }
                        if (idx > -1) {
                            // Updated in memory before the database write, so the refresh below
                            // shows the new choice even if the database cannot be opened.
                            this.selectedValues[idx] = value;
                            FqusDatabase database = FqusDatabase.getInstance(this);
                            if (database != null) {
                                database.setKeyboardLayout(code, value);
                                database.close();
                            }
                        }
                    }
                    listView.refresh();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (this.displayedStep == 4) {
            Skin skin = (Skin) this.getItem2(listView, position);
            if (skin == null) {
                return;
            }
            String skinId = skin.getSkinId();
            // Tapping the skin already applied does nothing.
            if (!this.isCurrentSetting(skinId)) {
                this.applySetting(skinId);
            }
        } else {
            // At steps 5 and 6 every row is a PreferenceItem, so only the first branch is taken
            // there.
            Object item = this.getItem2(listView, position);
            if (item == null) {
                return;
            } else if (item instanceof PreferenceItem) {
                View prefItemView = ((PreferenceItem) item).view;
                if (prefItemView instanceof TSSettingListItemWithNone) {
                    ((TSSettingListItemWithNone) prefItemView).onClick2();
                }
            } else {
                try {
                    String value = (String) this.getItem2(listView, position);
                    String code = KeyLayout.getSecondPart(value, (String) null);
                    if (code != null) {
                        int idx = -1;
                        for (int i = 0; i < languageCodes.length; i++) {
                            if (languageCodes[i].equals(code)) {
                                idx = i;
                                break;
                            }
                        }
                        if (idx > -1) {
                            this.selectedValues[idx] = value;
                            FqusDatabase database = FqusDatabase.getInstance(this);
                            if (database != null) {
                                database.setKeyboardLayout(code, value);
                                database.close();
                            }
                        }
                    }
                    listView.refresh();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onBooleanChanged(String key, boolean value) {
        try {
            this.settings.putBoolean(key, value);
            this.listView.refresh();
        } catch (Exception e) {
        }
    }

    @Override
    public boolean getBooleanValue(String key, boolean defaultVal) {
        try {
            return this.settings.getBoolean(key, defaultVal);
        } catch (Exception e) {
            return defaultVal;
        }
    }

    @Override
    public void onStringChanged(String key, String value) {
        try {
            this.settings.putString(key, value);
        } catch (Exception e) {
        }
    }

    @Override
    public String getStringValue(String key, String defaultVal) {
        try {
            return this.settings.getString(key, defaultVal);
        } catch (Exception e) {
            return defaultVal;
        }
    }

    @Override
    public int getIntValue(String key, int defaultVal) {
        try {
            return this.settings.getInt(key, defaultVal);
        } catch (Exception e) {
            return defaultVal;
        }
    }

    @Override
    public void onIntChanged(String key, int value) {
        try {
            this.settings.putInt(key, value);
        } catch (Exception e) {
        }
    }

    @Override
    public void onCellAction(int action, Skin skin, AppItem app, String skinId) {
        switch (action) {
            case 1:
                this.applySetting(skinId);
                break;
            case 2:
            case 3:
                if (app != null) {
                    app.openStore(this);
                }
                break;
            case 4:
                if (app != null) {
                    app.uninstall(this);
                } else if (skin.external) {
                    AppItem.uninstallPackage(this, skin.packageName);
                }
                break;
        }
    }

    @Override
    public void onLoaded(ArrayList<AppItem> items, boolean success, String errorMessage) {
        if (items != null) {
            KeyCache.getInstance().setKeys(items, success, errorMessage);
        }
    }

    /**
     * False when the store or the lookup fails, so a failure shows the skin as not applied.
     */
    private boolean isCurrentSetting(String skinId) {
        try {
            SettingsStore pref = SettingsStore.getInstance(this);
            String current = pref.getCurrentSkin();
            return skinId.equals(current);
        } catch (Exception e) {
            return false;
        }
    }


    /**
     * Does nothing if the skin is already current. Otherwise it saves the id before applying it,
     * so the refresh marks the new cell, and then re-checks whether the list should show.
     */
    private void applySetting(String skinId) {
        SettingsStore pref = SettingsStore.getInstance(this);
        String currentSkin = pref.getCurrentSkin();
        if (!skinId.equals(currentSkin)) {
            pref.setCurrentSkin(skinId);
            SkinLoader.applySkin(this, skinId);
            this.listView.refresh();
            this.updateListVisibility();
        }
    }

    /**
     * Hides the list when the current step's provider reports no rows.
     */
    private void updateListVisibility() {
        int count = this.getCount2(this.listView);
        if (count == 0) {
            this.listView.setVisibility(View.GONE);
        } else {
            this.listView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getDividerColor(TSSimpleListView listView) {
        return -12040120;
    }

    @Override
    public int getDividerHeight(TSSimpleListView listView) {
        return 1;
    }

    @Override
    public void onItemViewChanged(String key, View view) {

    }

    @Override
    public void onReset(String key) {

    }

    @Override
    public void onScrollStateChanged2(TSSimpleListView listView, int scrolState) {
    }

    /**
     * Runs the slow startup work off the UI thread. A failure in initialising singletons is
     * ignored so the skin version refresh and update check still run. It always ends by sending
     * message 2048, which removes the loading overlay.
     */
    static class BackgroundInit extends Thread {
        private TSKeyboardInstallerMain activity;

        public BackgroundInit(TSKeyboardInstallerMain activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            try {
                TSGlobalIME.initSingletons(this.activity);
            } catch (Throwable e) {
            }
            SkinLoader.refreshListVersion(this.activity);
            VersionChecker.checkLatest(this.activity);
            this.activity.sendMessage(2048, 10);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Each search view listener only logs and returns false, leaving the query to the view's
        // default handling.
        getMenuInflater().inflate(R.menu.menu, menu);
        MenuItem searchItem = menu.findItem(R.id.search);
        searchView = (SearchView)searchItem.getActionView();
        searchView.setQueryHint("SSSSSS");
        SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                Log.d("TSK", "DDDDDDDD");
                return false;
            }
            @Override
            public boolean onQueryTextChange(String newText) {
                Log.d("TSK", "CCCCCCC");
                return false;
            }
        };
        searchView.setOnQueryTextListener(queryTextListener);
        return super.onCreateOptionsMenu(menu);
    }

}
