/*
 * Implements an Android input method service that turns hardware keys and soft-keyboard actions
 * into edits on the focused editor through InputConnectionHelper. It keeps the last word as
 * composing text so a suggestion engine can offer candidates, and it applies per-field rules
 * (auto-capitalisation, double-space period, autocomplete, direct input) that it derives from the
 * EditorInfo input type. Four layout chains are held in keyboardChains, indexed by group id:
 * language, symbols, number pad and frequent phrases. Deferred UI work such as dialogs, activity
 * launches and candidate delivery runs through MessageHandler, while SuggestTickListener debounces
 * suggestion requests on the shared TickTimer. The lifecycle order is: onCreate builds state in
 * initState, onCreateInputView creates the keyboard view, onStartInput and onStartInputView reset
 * composition, classify the field, rebuild the chains and pick one, and onUpdateSelection decides
 * whether composing text survives a cursor move.
 */
package com.ralnelia.input.koreanlite;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.inputmethodservice.InputMethodService;
import android.inputmethodservice.KeyboardView;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.InputConnection;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnelia.gkbd.DisplayInfo;
import com.ralnelia.gkbd.AppSettings;
import com.ralnelia.gkbd.automata.InputState;
import com.ralnelia.gkbd.automata.KeyMap;
import com.ralnelia.gkbd.automata.TSDefaultEngAutomata;
import com.ralnelia.gkbd.database.FqusDatabase;
import com.ralnelia.gkbd.dic.CandidateList;
import com.ralnelia.gkbd.dic.SituationManager;
import com.ralnelia.gkbd.dic.TSSuggestAI;
import com.ralnelia.gkbd.key.KeyDefinition;
import com.ralnelia.gkbd.key.KeyLayout;
import com.ralnelia.gkbd.key.KeyLayoutList;
import com.ralnelia.gkbd.key.KeyTypeTable;
import com.ralnelia.gkbd.key.KeyboardRegistry;
import com.ralnelia.gkbd.key.TSKeyCode;
import com.ralnelia.gkbd.language.LanguageInfo;
import com.ralnelia.gkbd.language.LanguageList;
import com.ralnelia.gkbd.language.LanguagePackManager;
import com.ralnelia.gkbd.loader.AppUpdater;
import com.ralnelia.gkbd.loader.SkinLoader;
import com.ralnelia.gkbd.purchase.PurchaseManager;
import com.ralnelia.gkbd.receiver.TSPackageReceiver;
import com.ralnelia.gkbd.settings.SettingsStore;
import com.ralnelia.gkbd.skin.Skin;
import com.ralnelia.gkbd.skin.SkinManager;
import com.ralnelia.gkbd.util.FontManager;
import com.ralnelia.gkbd.util.InputConnectionHelper;
import com.ralnelia.gkbd.util.RecycledStringBuilder;
import com.ralnelia.gkbd.util.SelectionState;
import com.ralnelia.gkbd.util.StringUtils;
import com.ralnelia.gkbd.feedback.VibrationFeedback;
import com.ralnelia.gkbd.timer.TickTimer;
import com.ralnelia.gkbd.view.KeyboardLayoutMetrics;
import com.ralnelia.gkbd.view.OneHandKeyboardView;
import com.ralnelia.gkbd.view.popup.ListMenuDialog;
import com.ralnelia.gkbd.view.popup.MenuPopup;
import com.ralnelia.gkbd.view.toolbar.CandidateToolbar;

import github.ankushsachdeva.emojicon.h;

import java.util.ArrayList;

/**
 * Several lifecycle callbacks store this instance in the static _instance. Most methods get the
 * keyboard view through getKeyboardView(false), so they must tolerate null before
 * onCreateInputView runs or after onDestroy releases the view.
 */
public class TSGlobalIME extends InputMethodService implements KeyboardView.OnKeyboardActionListener
{
	/**
	 * Caches the last language written by rememberText, so repeating the same language skips the
	 * settings write; being static, it outlives a single service instance.
	 */
	private static String lastText = null;


    /**
     * Dispatches deferred work on the main looper, keyed by msg.what: 0 chain dialog, 1 language
     * settings, 2 menu command, 3 phrase editor, 4 clear chain then deliver candidates, 5 help
     * poll, 6 deliver candidates, 8 emoticon editor then version record, 9 version record, 10
     * purchase refresh, 11 emoticon picker.
     */
    private static class MessageHandler extends Handler {
        TSGlobalIME ime;

        public MessageHandler(TSGlobalIME ime) {
			this.ime = ime;
		}

        @Override public void handleMessage(Message msg) {
            int what = msg.what;

            switch (what) {
                case 0: { // Show the keyboard chain dialog.
                    // A zero arg1 only dismisses any open dialog; postResetDelayed(false) relies
                    // on this to close the chain dialog without opening a new one.
                    boolean showDialog = msg.arg1 != 0;

                    // Dismissing first keeps at most one dialog tracked in alertDialog, because a
                    // second show would otherwise leave the earlier dialog orphaned.
                    if (ime.alertDialog != null) {
                        ime.alertDialog.dismiss();
                        ime.alertDialog = null;
                    }

                    if (showDialog) {
                        Resources resources = ime.getResources();
                        OneHandKeyboardView view = ime.getKeyboardView(false);
                        if (view == null) {
                            return;
                        }

                        KeyLayoutList chains = view.getCurrentKeyboardChain();
                        if (chains == null) {
                            return;
                        }

                        String title;
                        String btn1;
                        String btn2;
                        // initState gives each chain its array index as group id, so group 0 is
                        // the language chain, which gets a settings button in addition to cancel.
                        boolean isLangChain = chains.getGroupId() == 0;

                        if (isLangChain) {
                            title = resources.getString(R.string.dlg_langchange_title);
                            btn1 = resources.getString(R.string.dlg_langchange_btn_setting);
                            btn2 = resources.getString(R.string.dlg_langchange_btn_cancel);
                        } else {
                            title = resources.getString(R.string.dlg_change_keyboard_title);
                            btn2 = resources.getString(R.string.dlg_change_keyboard_btn_cancel);
                            btn1 = null;
                        }

                        ListMenuDialog dialog = new ListMenuDialog(ime,
                                title, view, new ChainDialogListener(ime, view));

                        if (btn1 != null) {
                            // Button ids 100 and 101 are the values
                            // ChainDialogListener.onButtonClick compares; only 100 leads anywhere,
                            // to the language settings via message 1.
                            dialog.addButton(btn1, 100);
                        }

                        if (btn2 != null) {
                            dialog.addButton(btn2, 101);
                        }

                        // The shown dialog is stored so that later messages, the listener or
                        // another show can dismiss it and null the field.
                        ime.alertDialog = dialog.show();
                    }
                    break;
                }
                case 1: // Open the language settings.
                    if (ime.alertDialog != null) {
                        ime.alertDialog.dismiss();
                        ime.alertDialog = null;
                    }

                    TSKoreanSettingDetailActivity.start(ime);
                    break;
                case 2: // Menu command in arg1.
                    switch (msg.arg1) {
                        case 0:
                            PurchaseManager.getInstance(ime).showPurchaseDialog();
                            break;
                        case 1: {
                            long version = SkinLoader.getListVersion(ime);
                            // needAlert is 1 only when a skin list version is known (nonzero) and
                            // newer than the one last shown: list 7 with shown 5 gives 1, shown 7
                            // gives 0, list 0 always gives 0.
                            int needAlert = (version == 0L
                                    || SettingsStore.getInstance(ime).getOnlineSkinVersionShown() >= version) ? 0 : 1;

                            TSSkinSettingActivity.launch(ime, needAlert);
                            break;
                        }
                        case 2:
                            ime.toggleOneHandSelectorReset();
                            break;
                        case 3:
                            TSKeyboardSettingActivity.launch(ime);
                            break;
                        case 4:
                            ime.toggleOneHandModeReset();
                            break;
                        default:
                            break;
                    }
                    break;
                case 3: { // Open the frequent phrase editor.
                    // Leaves the frequent-phrase chain before the editor activity opens, returning
                    // the view to the remembered chainIndex.
                    ime.setSwitchChainFlag(false);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setClass(ime, TSFQUSEditActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The label id comes from openFqusEditor via arg1; FLAG_ACTIVITY_NEW_TASK is
                    // needed because a service, not an activity, starts it.
                    intent.putExtra("labelid", msg.arg1);
                    ime.startActivity(intent);
                    break;
                }
                case 4:
                    // Falls through into case 6, so after the chain is reset the candidates in
                    // msg.obj are applied; scheduleChainClear sends no object, so the list is
                    // cleared with compState 0.
                    ime.clearChainIfEmpty();
                    // falls through
                case 6:
                    ime.setCandidates((CandidateList)msg.obj, msg.arg1);
                    break;
                case 5: { // Show the help once the keyboard view is visible.
                    OneHandKeyboardView view = ime.getKeyboardView(false);
                    if (view != null && view.isShown()) {
                        // Runs only once the keyboard view is on screen; otherwise the bottom of
                        // this case re-posts message 5 every 500 ms until it is.
                        helpChecked = SettingsStore.getInstance(ime).isNoticeShown();

                        if (!helpChecked) {
                            try {
                                // Any failure while showing the help is ignored, so the help poll
                                // never crashes the input method.
                                TSKeyboardHelpDetailActivity.checkHasShowing(view);
                            } catch (Exception e) {
                            }
                        }
                        break;
                    }

                    sendEmptyMessageDelayed(5, 500L);
                    break;
                }
                case 8:
                    // Falls through into case 9, so opening the emoticon editor also records the
                    // current version.
                    TSEmoticonEditActivity.start(ime, msg.arg1);
                    // falls through
                case 9:
                    ime.updateVersionRecord();
                    break;
                case 10:
                    ime.refreshPurchase();
                    break;
                case 11:
                    // The picker needs a keyboard view to attach to; without one the request is
                    // dropped.
                    if (ime.getKeyboardView(false) == null) return;
                    ime.showEmoticonPicker();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Debounces suggestion lookups: setAI arms a timestamp, onTick fires the lookup once 400 ms of
     * tick time pass, and reset disarms it. The constructor registers with TickTimer, so each new
     * instance adds a listener; updateSuggestions creates only one.
     */
    static class SuggestTickListener implements TickTimer.TickListener {
        /**
         * Tick time at which a lookup was armed; 0 means idle, and scheduleCandidates drops any
         * result produced while the listener is idle.
         */
        long getPropertyAt;
        TSSuggestAI suggestAI;
        TSGlobalIME ime;

        public SuggestTickListener(TSGlobalIME ime) {
			this.ime = ime;
            TickTimer.addListener(this);
		}

        public void reset() {
            getPropertyAt = 0L;
            suggestAI = null;
        }

        public boolean isIdle() {
            return getPropertyAt == 0L;
        }

        /**
         * Each call re-stamps the time, and updateSuggestions(false) calls reset then setAI per
         * keystroke, so typing faster than 400 ms keeps postponing the lookup.
         */
        public void setAI(TSSuggestAI ai)
        {
        	suggestAI = ai;
        	if (suggestAI == null) {
        		getPropertyAt = 0L;
        	} else {
                getPropertyAt = TickTimer.getTime();
        	}
        }

        /**
         * Runs the lookup at once; stamping an idle listener first is what lets scheduleCandidates
         * accept the result instead of discarding it.
         */
        public void requestSuggestions(TSSuggestAI ai) {
            if (getPropertyAt == 0L) {
                getPropertyAt = TickTimer.getTime();
            }

            suggestAI = ai;
            if (suggestAI == null) {
            	return;
            }

            try
            {
				CharSequence composing = InputConnectionHelper.getInstance().getComposing();
				ime.resetCursorPos();

	            CandidateList candidates = suggestAI.getSuggestions(composing);
				// compState 1 is passed when there is composing text and -1 when there is none.
				int index = composing.length() > 0 ? 1 : -1;

				ime.scheduleCandidates(candidates, index);
			}
			catch (Exception e)
			{
				// On any failure, null candidates are scheduled so the view clears its list rather
				// than keeping stale words.
				ime.scheduleCandidates(null, -1);
				e.printStackTrace();
			}
        }

        @Override public void onTick(TickTimer timer, long mseconds) {
            // Example: armed at 1000 ms, a tick at 1399 does nothing and a tick at 1400 runs the
            // lookup. reset comes after the request so scheduleCandidates still sees a non-idle
            // listener.
            if (getPropertyAt != 0L && suggestAI != null && mseconds - getPropertyAt >= 400L) {
                requestSuggestions(suggestAI);
                reset();
            }
        }
    }

    /**
     * Drives the ListMenuDialog for the current chain; the chain is captured at construction, so
     * item indexes refer to that chain even if the view switches later.
     */
    static class ChainDialogListener implements ListMenuDialog.Listener {
        TSGlobalIME ime;
        OneHandKeyboardView view;
        KeyLayoutList chains;

        public ChainDialogListener(TSGlobalIME ime, OneHandKeyboardView view) {
            this.ime = ime;
            this.view = view;
            chains = view.getCurrentKeyboardChain();
        }

        @Override public void onItemSelected(ListMenuDialog dialog, int index) {
            dialog.dismiss();
            ime.alertDialog = null;

            // A language pick goes through selectLanguage with save true, so the choice is
            // remembered; other chains just move their selection and redraw.
            if (chains.getGroupId() == 0) {
                KeyLayout layout = chains.get(index);
                ime.selectLanguage(layout.languageCode, true);
            } else {
                chains.select(index);
                view.showKeyboard();
            }
        }

        @Override public void onButtonClick(ListMenuDialog dialog, int button) {
            dialog.dismiss();
            ime.alertDialog = null;

            if (button == 100) {
                // Button 100 opens the language settings via message 1 after 20 ms, once this
                // dialog has been dismissed.
                ime.handler.sendEmptyMessageDelayed(1, 20L);
            }
        }

        @Override public String getItemText(ListMenuDialog dialog, int index) {
            return chains.get(index).getDisplayLabel();
        }

        @Override public int getItemCount(ListMenuDialog dialog) {
            return chains.size();
        }
    }

    /**
     * Set in onCreate, onCreateInputView, onStartInput and onStartInputView; the emoticon callback
     * reaches the service through it.
     */
    private static TSGlobalIME _instance;

    /**
     * Delay for the dismiss-only reset posted by postResetDelayed(false).
     */
    private static final long WRAPPER_SELECT_LATENCY = 1L;
    /**
     * Delay for the forced reset, scheduleChainClear and openEmoticonEditor.
     */
    private static final long WRAPPER_POSTPONE_LATENCY = 10L;
	/**
	 * Becomes true once settings report the notice as shown; while false, onStartInputView may
	 * start the 500 ms help poll.
	 */
	private static boolean helpChecked;

    public static TSGlobalIME getInstance() {
		return _instance;
	}

    @Override public void onCreate() {
        super.onCreate();
        _instance = this;

        // initState must run before any message is posted, because it creates the handler that the
        // rest of the class sends to.
        initState();
        InputConnectionHelper.attach(this);
    }

    @Override public void onInitializeInterface() {
        super.onInitializeInterface();
    }

    @Override public View onCreateInputView() {
		_instance = this;
        // Always rebuilds the view: getKeyboardView(true) releases any previous view before
        // creating a new one.
        return getKeyboardView(true);
    }

    /**
     * The default skin id is never checked; any other stored id that the manager cannot resolve is
     * replaced by the default id.
     */
    public static void ensureValidSkin(Context context) {
        SettingsStore setting = SettingsStore.getInstance(context);
        String skinId = setting.getCurrentSkin();
        String defaultSkinId = SkinManager.getDefaultSkinId();

        if (skinId.equals(defaultSkinId)) {
            return;
        }

        if (SkinManager.getInstance(context).getSkinOrDefault(skinId) == null) {
            setting.setCurrentSkin(defaultSkinId);
        }
    }

	/**
	 * Returns the skin named in settings, releasing the cached one when the stored id changed. It
	 * then unloads every other skin and calls load() on the result, which happens on each call.
	 */
	public Skin loadCurrentSkin() {
        SettingsStore setting = SettingsStore.getInstance(this);
        String skinId = setting.getCurrentSkin();

        if (currentSkin == null || !currentSkin.getSkinId().equals(skinId)) {
            if (currentSkin != null) {
                currentSkin.release();
            }

            currentSkin = null;
        }

        SkinManager manager = SkinManager.getInstance(this);

        if (currentSkin == null) {
            currentSkin = manager.getSkinOrDefault(skinId);
            // Writing the id back makes the setting name whatever skin was actually returned, for
            // example the default when the stored id was missing.
            setting.setCurrentSkin(currentSkin.getSkinId());
        }

        if (currentSkin != null) {
            manager.releaseOthers(currentSkin.getSkinId());
            currentSkin.load();
        }

        return currentSkin;
    }

    @Override public void setCandidatesViewShown(boolean shown) {
    	super.setCandidatesViewShown(shown);
    }

    /**
     * Stops the shared tick timer, so no debounced lookup fires while hidden. It also leaves the
     * phrase chain and pauses the keyboard view.
     */
    @Override public void hideWindow() {
    	super.hideWindow();
        hideStatusIcon();
        TickTimer.setRunning(false);
        setSwitchChainFlag(false);

        OneHandKeyboardView rootView = getKeyboardView(false);
        if (rootView != null) {
            rootView.pauseKeyboard();
        }
    }

    /**
     * Unregisters the package receiver and releases the view before super.onDestroy, so no
     * callback reaches a destroyed service.
     */
    @Override public void onDestroy() {
    	if (packageReceiver != null) {
            packageReceiver.unregister(this);
            packageReceiver = null;
        }

        OneHandKeyboardView rootView = getKeyboardView(false);

        if (rootView != null) {
            rootView.release();
            keyboardView = null;
        }

        if( null != emoji && emoji.isShowing() ) {
        	emoji.dismiss();
        }

        TickTimer.setRunning(false);
        super.onDestroy();
    }

    @Override public void onStartInput( EditorInfo attribute, boolean restarting ) {

        if ( true == debug )  {
        	Log.d("", "onStartInput");
        }

        // When the app's debug mode is on, a short toast appears on every input start.
        if( AppSettings.getInstance(this).isDebugMode() )
        {
            Toast.makeText(this, "TS\ud0a4\ubcf4\ub4dc\uac00 \ub514\ubc84\uadf8 \ubaa8\ub4dc\ub85c \ub3d9\uc791\uc911\uc785\ub2c8\ub2e4.",  Toast.LENGTH_SHORT).show();
        }


        _instance = this;
        super.onStartInput(attribute, restarting);
        // Singletons are re-initialised on every input start, so a context change or cleared state
        // is picked up before composition is reset.
        initSingletons(this);
        InputConnectionHelper.attach(this);

        if ( true == debug )  {
        	Log.d("", "onStartInput 1111");
        }
        // Resets without committing: the view's input is disabled, and any composing text is
        // passed to setComposing as null instead of being finished.
        resetAllComposition(false);

        // Text queued by setPendingText is sent only once a connection exists, then cleared, so it
        // is delivered a single time.
        if (pendingText != null && pendingText.length() > 0) {
            sendString(pendingText, 0, 0);
            pendingText = null;
        }
    }


    @Override public void onStartInputView(EditorInfo attribute, boolean restarting) {
        _instance = this;
        // Restarts the tick timer that hideWindow stopped, so suggestion debouncing works while
        // the view is visible.
        TickTimer.setRunning(true);
        super.onStartInputView(attribute, restarting);
        InputConnectionHelper.getInstance().updateToolbar();
        isPurchased = PurchaseManager.getInstance(this).isPurchased();

        isSamsungModel = isSamsungModel();

        setCandidatesViewShown(false);
        clearComposing();
        clearCandidates();
        // applyInputType must run before the inputMode switch below, and reloadKeyboards must
        // rebuild the chains before layouts are selected by name.
        applyInputType(attribute);
        initSingletons(this);
        InputConnectionHelper.attach(this);
        reloadKeyboards();
        boolean ol = DisplayInfo.getInstance(this).isLandscape();

        // skipDefaultChain is true when orientation changed since the last start. A user on
        // symbols (1) who rotates stays there, while number pad (2) falls back to language (0) in
        // a normal field.
        boolean skipDefaultChain;
        if (lastLandscape != ol) {
            skipDefaultChain = true;
            lastLandscape = ol;
        } else {
            skipDefaultChain = false;
        }

        // Maps inputMode to a chain: 1 language chain, 2 symbols with the number layout, 3 number
        // pad, 4 symbols with the emoticon layout. Both portrait and landscape layout names are
        // tried in turn.
        switch (inputMode) {
            case 1:
                chainIndex = 0;
                keyboardChains[chainIndex].selectByLanguage("");
                break;
        	case 2:
        		chainIndex = 1;
        		keyboardChains[chainIndex].selectByLayoutName("kbd_symbol_number");
        		keyboardChains[chainIndex].selectByLayoutName("kbd_symbol_numberland");
        		break;
        	case 3:
        		chainIndex = 2;
        		break;
        	case 4:
        		chainIndex = 1;
        		keyboardChains[chainIndex].selectByLayoutName("kbd_symbol_emoticon");
        		keyboardChains[chainIndex].selectByLayoutName("kbd_symbol_emoticonland");
        		break;
            default:
                if (skipDefaultChain) {
                    // Keep the current chain on rotation, except the number pad.
                    if (chainIndex == 2) {
                        chainIndex = 0;
                    }
                } else {
                    chainIndex = 0;
                }

                break;
        }

        OneHandKeyboardView rootView = getKeyboardView(false);

        if (rootView != null) {
             rootView.startInput(attribute, keyboardChains[chainIndex], chainIndex);
        }

        // Re-applies the selected language layout's code, which remembers it and clears composing
        // text and candidates.
        if (keyboardChains != null && keyboardChains[0] != null) {
            KeyLayout layout = keyboardChains[0].getSelected();

            if (layout != null && layout.languageCode != null && layout.languageCode.length() > 0) {
                applyLanguageChange(layout.languageCode);
            }
        }

        applyAutoPunctuation(true);
        SettingsStore settings = SettingsStore.getInstance(this);
        boolean doDopping = false;

        // The help poll starts only when the notice was not shown and settings report a recent
        // install.
        if (!helpChecked) {
            if (settings.isRecentlyInstalled()) {
                doDopping = true;
            }
        }
        if (true == doDopping) {
            handler.sendEmptyMessageDelayed(5, 500L);
        }

        resetCursorPos();

        AppUpdater apd = AppUpdater.getInstance(this);

        // When the stored version is older than the running version code, message 9 records the
        // new version after 10 ms.
        if (settings.getOldVersion() < apd.getCurrentVersionCode()) {
    		postDelayedVersionCheck();
        }
    }

    /**
     * Returns false when the brand is missing or does not match case-insensitively; otherwise the
     * model checks below decide.
     */
    private boolean isSamsungModel() {
    	String brand = null;
    	String model = null;

    	try {
    		brand = Build.BRAND;
    		model = Build.MODEL;
    	} catch(Exception ex) {
    	}

    	if( null == brand ) {
    		return false;
    	}

    	if( !"samsung".equalsIgnoreCase(brand) ) {
    		return false;
    	}
  		if( model.contains("") ) {
    		return true;
    	}
  		if( model.contains("") ) {
    		return true;
    	}
  		if( model.contains("") ) {
    		return true;
    	}
  		if( model.contains("") ) {
    		return true;
    	}
    	return false;
    }

    /**
     * The version is recorded only when a keyboard view exists, so message 9 without a view
     * changes nothing.
     */
    private void updateVersionRecord() {
    	OneHandKeyboardView view = getKeyboardView(false);

    	if( null == view ) {
    		return;
    	}

        SettingsStore.getInstance(this).updateOldVersion();
    }

    private void postDelayedVersionCheck() {
        Message msg = handler.obtainMessage(9, 0, 0, null);
        handler.sendMessageDelayed(msg, 10L);
    }

    /**
     * Finishes composing, clears candidates and closes any chain dialog before the editor
     * detaches, so nothing is left half-composed.
     */
    @Override public void onFinishInput() {
		clearComposing();
		clearCandidates();
        postResetDelayed(false);

        OneHandKeyboardView rootView = getKeyboardView(false);

        if (rootView != null) {
            rootView.hideKeyboard();
        }

		if( null != emoji )
		{
			if( emoji.isShowing() )
			{
				emoji.dismiss();
			}
		}

        super.onFinishInput();
    }

    @Override public void onUpdateExtractedText(int token, ExtractedText text) {
        super.onUpdateExtractedText(token, text);
    }

    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * With checkAutoCap false, first turns two spaces after a word into a period and space;
     * afterwards it may set shift. Example: before-cursor text ending "i  " is rewritten, and the
     * buffer becomes ". " with count 2.
     */
    private void applyAutoPunctuation(boolean checkAutoCap) {
        if (!autoCap && !autoPunc) return;
        InputConnectionHelper editUtil = InputConnectionHelper.getInstance();

        if (editUtil.getComposing().length() > 0) {
            return;
        }

        SettingsStore settings = SettingsStore.getInstance(this);
        int countRead;

        if (!checkAutoCap && autoPunc && settings.isUseAutopunc()) {
            // Reads up to three characters before the cursor into the shared static textBuffer;
            // countRead is how many were available.
            countRead = editUtil.copyTextBeforeCursor(3, textBuffer);

            // Double space after a word becomes ". ".
            if (countRead == 3 && textBuffer[1] == SP && textBuffer[2] == SP
                    && !TSSuggestAI.isBoundaryChar(currentLanguageCode(), textBuffer[0])) {
                editUtil.applyDoubleSpacePeriod();
                textBuffer[0] = '.';
                textBuffer[1] = ' ';
                countRead = 2;
            }
        } else {
            // -1 marks the buffer as not yet read, so the auto-cap step reads it fresh below.
            countRead = -1;
        }

        if (!autoCap) return;

        DisplayInfo dspInfo = DisplayInfo.getInstance(this);

        if (dspInfo.isSuppressed()) {
            return;
        }

        OneHandKeyboardView rootView = getKeyboardView(false);

        if (rootView == null) {
            return;
        }

        KeyLayout currentLayout = rootView.getCurrentMainKeyboard();
        if (currentLayout == null) return;
        if (!currentLayout.allowAutoCap) return;
        if (countRead < 0) countRead = editUtil.copyTextBeforeCursor(3, textBuffer);
        boolean shouldAutoCap = false;

        // A count of 0 means the cursor is at the start of the field, so shift is set. A count of
        // 1 returns without changing shift.
        if (countRead == 0) {
            shouldAutoCap = true;
        } else if (countRead < 2) {
            return;
        } else {
            char ch1 = textBuffer[countRead - 2];
            char ch2 = textBuffer[countRead - 1];

            if ((ch2 == SP || ch2 == '\n') && "".indexOf(ch1) > -1) {
                shouldAutoCap = true;
            }
        }

        if (shouldAutoCap) {
            // Shift state 1 is set in DisplayInfo, and clearKeyboard makes the view reflect it.
            dspInfo.setShiftState(1, true);
        	rootView.clearKeyboard();
        }
    }

    /**
     * Commits the candidate at index 1, never index 0, when the field allows autocomplete, the
     * setting is on and the toolbar holds at least two candidates. It returns false when the
     * toolbar is hidden, because getCandidateList then yields null.
     */
    private boolean tryCommitSuggestion() {
        if (!autoComplete) {
            return false;
        }

        if (!SettingsStore.getInstance(this).isUseAutocomplete()) {
            return false;
        }

        OneHandKeyboardView rootView = getKeyboardView(false);

        if (rootView == null) {
            return false;
        }

        CandidateList candidates = getCandidateList();
        int countCandidates = candidates == null ? 0 : candidates.getCount();

        if (countCandidates < 2) {
            return false;
        }

        handleCharInput(1, candidates.getCandidate(1), true);
        return true;
    }

    /**
     * Derives inputMode and the auto flags from the editor. Example: an e-mail field turns all
     * autos off and sets mode 1; a phone field sets mode 3; a number field sets mode 2 and keeps
     * the autos on. privateImeOptions "emoid" forces emoticon mode.
     */
    private void applyInputType(EditorInfo attribute) {
        autoPunc = autoCap = autoComplete = true;
        inputMode = 0;

    	if( null != attribute.privateImeOptions && attribute.privateImeOptions.equals("emoid")) {
    		inputMode = 4;
    		autoPunc = autoCap = autoComplete = false;

    		return;
    	}
        int nInputClass = (attribute.inputType & InputType.TYPE_MASK_CLASS);
        int nInputVariation = (attribute.inputType & InputType.TYPE_MASK_VARIATION);

        if( true == debug ) {
        	Log.d("", "nInputClass -> " + nInputClass + " nInputVariation-> " + nInputVariation);
        }
        // noSuggestion is true only for the three password variations, and it makes sendString
        // commit single characters directly.
        noSuggestion = isPasswordType(nInputClass, nInputVariation);

        if(
            nInputClass == InputType.TYPE_CLASS_PHONE ||
            nInputVariation == InputType.TYPE_TEXT_VARIATION_PASSWORD ||
            nInputVariation == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD ||
            nInputVariation == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD ||
            nInputVariation == InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS ||
            nInputVariation == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS ||
            nInputVariation == InputType.TYPE_TEXT_VARIATION_URI
            ) {
            autoPunc = autoCap = autoComplete = false;
        }

        if( nInputVariation == InputType.TYPE_TEXT_VARIATION_PASSWORD ||
        		nInputVariation == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD ||
        		nInputVariation == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD ||
        		nInputVariation == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS ||
        		nInputVariation == InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS)
        {
        	inputMode = 1;
        }
        else if (nInputClass == InputType.TYPE_CLASS_PHONE) {
            inputMode = 3;
        } else if (nInputClass == InputType.TYPE_CLASS_NUMBER
                || nInputClass == InputType.TYPE_CLASS_DATETIME) {
            inputMode = 2;
        } else {
            inputMode = 0;
        }

        // Settings can only narrow these flags: a field type that cleared them keeps them off.
        // autoComplete is not gated here; tryCommitSuggestion checks its setting separately.
        if (autoCap) {
            autoCap = SettingsStore.getInstance(this).isUseAutocap();
        }

        if (autoPunc) {
            autoPunc = SettingsStore.getInstance(this).isUseAutopunc();
        }
    }

    /**
     * Records the selection and refreshes the toolbar, then gives the view the first chance to
     * consume the change. Example with composing 5..8: a cursor at 8 keeps composing, while a
     * cursor at 6 or 10 commits it.
     */
    @Override public void onUpdateSelection(int oldSelStart, int oldSelEnd,
            int newSelStart, int newSelEnd, int candidatesStart, int candidatesEnd) {

    	if( true == debug )
    	{
    		Log.d("", "onUpdateSelection-> candidatesStart : " + candidatesStart + " candidatesEnd : " + candidatesEnd );
    	}
        SelectionState.getInstance().setSelection(oldSelStart, oldSelEnd, newSelStart, newSelEnd, candidatesStart,
                candidatesEnd);
        InputConnectionHelper editUtil = InputConnectionHelper.getInstance();

        editUtil.refreshToolbar(oldSelStart, oldSelEnd, newSelStart, newSelEnd, candidatesStart,
                candidatesEnd);

        OneHandKeyboardView rootView = getKeyboardView(false);
        if (rootView != null && rootView.handleMotionEvent(oldSelStart, oldSelEnd, newSelStart, newSelEnd, candidatesStart,
                candidatesEnd)) {
            return;
        }

        int nCurComposingLength = editUtil.getComposing().length();

        if( null != emoji )
		{
			if( emoji.isShowing() )
			{
				resetAllComposition(true);
			}
		}


        if (nCurComposingLength > 0) {
        	int start = Math.min(newSelStart, newSelEnd);
        	int end = Math.max(newSelStart, newSelEnd);


            // A lost composing region (-1,-1) resets composition: with isSamsungModel set it
            // commits, otherwise it drops the composing text.
            if (candidatesStart < 0 && candidatesEnd < 0) {
                if ( true == debug )  {
                	Log.d("", "updateSelection 2222");
                }

            	if( !isSamsungModel  ) {
            		resetAllComposition(false);
            	} else {
            		resetAllComposition(true);
            	}
            } else if (start >= candidatesStart) {
            	if (end <= candidatesEnd) {
            		if (candidatesEnd != end) {
                		resetAllComposition(true);
                	}
            	} else {
                    resetAllComposition(true);
            	}
            } else {
            	resetAllComposition(true);
            }
        } else {
            // With no composing text, the word before the cursor is reloaded to give the
            // suggestion engine fresh context.
            updateCursorWord(newSelStart, newSelEnd);
        }
        super.onUpdateSelection(oldSelStart, oldSelEnd, newSelStart, newSelEnd,
        		candidatesStart, candidatesEnd);
    }

    @Override public void onDisplayCompletions(CompletionInfo[] completions) {
        super.onDisplayCompletions(completions);
    }

    /**
     * The handled flag is true when called from onKeyDown and false from onKeyUp. Ctrl chords, and
     * every key when there is no view, go to the platform; isCtrlPressed needs API 11.
     */
    @SuppressLint("NewApi")
    private boolean dispatchKey(int keyCode,
            KeyEvent event, int mappedKey, boolean handled) {
        boolean isUtilOpt = KeyMap.isModifierDown();
        InputState state;

        if (Build.VERSION.SDK_INT >= 11 && event.isCtrlPressed()) {
            if (handled) {
                return super.onKeyDown(keyCode, event);
            } else {
                return super.onKeyUp(keyCode, event);
            }
        }

        OneHandKeyboardView rootView = getKeyboardView(false);

        if (rootView == null) {
            if (handled) {
                return super.onKeyDown(keyCode, event);
            } else {
                return super.onKeyUp(keyCode, event);
            }
        }

        if (handled) {
            // A key press clears the held mark first, so it reflects only this press's outcome.
            KeyMap.setHeld(mappedKey, false);
        }

        // Delete acts only on key down: the view may consume it, otherwise onKeyAction deletes
        // with repeat 0. The release is swallowed either way.
        if (mappedKey == KeyEvent.KEYCODE_DEL) {
            if (handled) {
                if (rootView != null && rootView.handleKeyEvent(mappedKey, event)) {
                    KeyMap.setHeld(mappedKey, true);
                } else {
                    onKeyAction(mappedKey, 0);
                }
            }

            return true;
        } else if (mappedKey == KeyEvent.KEYCODE_ALT_RIGHT) {
            if (!handled && !KeyMap.isHeld(mappedKey)) {
                moveChainBack();
            }
        } else if (mappedKey == KeyEvent.KEYCODE_SPACE && isUtilOpt) {
            if (!handled) {
                moveChainBack();
                KeyMap.setHeld(KeyEvent.KEYCODE_SPACE, true);
            }
        } else {
            // Other keys produce text on key down through the view or the default English
            // automata, with state.mode passed as the delete count. A key marked held is skipped
            // on release, so a key either types on down or fires onKeyAction on up, never both.
            if (handled) {
                if (rootView.handleKeyEvent(mappedKey, event)) {
                    KeyMap.setHeld(mappedKey, true);
                } else {
                    state = defaultAutomata.onKeyEvent(mappedKey, event);
                    if (state != null) {
                        sendString(state.getText(), state.mode, 0);
                        KeyMap.setHeld(mappedKey, true);
                    } else {
                        KeyMap.setHeld(mappedKey, false);
                    }
                }

                return true;
            } else {
                if (!KeyMap.isHeld(mappedKey)) {
                    onKeyAction(mappedKey, 0);
                }

                return true;
            }
        }

        return true;
    }

    /**
     * Maps the key, lets unmapped keys and lock failures reach the platform, and swallows layout
     * toggles. Alt chords also pass through; Back closes the overlay when one is shown.
     */
    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        int mappedKey = KeyMap.mapKeyCode(keyCode, event.getScanCode());
        if (KeyMap.isEmptyKey(mappedKey)) return super.onKeyDown(keyCode, event);
        try {
            KeyMap.setLocked(mappedKey, true);
        } catch (Exception e) {
            return super.onKeyDown(keyCode, event);
        }

        if (KeyMap.isLayoutToggle(mappedKey)) {
            return true;
        }

        if (event.isAltPressed()) {
            return super.onKeyDown(keyCode, event);
        }

        OneHandKeyboardView rootView = getKeyboardView(false);

        if (keyCode == KeyEvent.KEYCODE_BACK)  {
        	if (rootView != null && rootView.isOverlayShown()) {
                // Back with an overlay shown re-enables input and is consumed instead of closing
                // the input method.
                setInputEnabled(true);
                KeyMap.setHeld(keyCode, true);
                return true;
            } else {
                return super.onKeyDown(keyCode, event);
            }
        }

        return dispatchKey(keyCode, event, mappedKey, true);
    }

    /**
     * Releases a mapped key: layout toggles and held keys were already handled on down. The held
     * and locked marks are cleared afterwards, and if clearing fails an unhandled release still
     * reaches the platform.
     */
    @Override public boolean onKeyUp(int keyCode, KeyEvent event) {
        int mappedKey = KeyMap.mapKeyCode(keyCode, event.getScanCode());

        if (KeyMap.isEmptyKey(mappedKey)) return super.onKeyUp(keyCode, event);
       boolean handled = true;

        if (KeyMap.isLayoutToggle(mappedKey) || KeyMap.isHeld(mappedKey)) {
            // Already handled on key down.
        } else if (event.isAltPressed()) {
            handled = super.onKeyUp(keyCode, event);
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            handled = super.onKeyUp(keyCode, event);
        } else {
    		handled = dispatchKey(keyCode, event, mappedKey, false);
        }

        try {
            KeyMap.setHeld(mappedKey, false);
            KeyMap.setLocked(mappedKey, false);
        } catch (Exception e) {
            if (!handled) {
            	super.onKeyUp(keyCode, event);
            }
        }

        return handled;
    }

    /**
     * All KeyboardView listener callbacks are no-ops; in this class, text changes go through
     * dispatchKey, onKeyAction, sendString and handleCharInput.
     */
    @Override public void onKey(int primaryCode, int[] keyCodes) {
    }

    @Override public void onText(CharSequence text) {
    }

    @Override public void swipeDown() {
    }

    @Override public void swipeLeft() {
    }

    @Override public void swipeRight() {
    }

    @Override public void swipeUp() {
    }

    @Override public void onPress(int primaryCode) {
    }

    @Override public void onRelease(int primaryCode) {
    }


    /**
     * Creates or refreshes the shared singletons in a fixed order; an exception stops the
     * remaining steps and is only logged. reloadKeyboards later uses the no-argument
     * KeyboardRegistry.getInstance, which relies on this having run.
     */
    public static void initSingletons(Context context) {
    	try {
    	    VibrationFeedback.getInstance(context);
            PurchaseManager.init(context, true);
            AppUpdater.getInstance(context).checkUpdate(null, false);
            SituationManager.getInstance(context);
            FontManager.init(context);
            DisplayInfo.getInstance(context).refresh();
            LanguageList.load(context);
            KeyTypeTable.loadInstance(context);
            TSKeyCode.loadKeyNames(context);
            KeyboardRegistry.getInstance(context);
            LanguagePackManager.getInstance(context);
            SkinManager.getInstance(context);

            if (!helpChecked) {
            	helpChecked = SettingsStore.getInstance(context).isNoticeShown();
            }

        } catch (Exception e) {
        	e.printStackTrace();
        }
    }

    /**
     * Outside fullscreen, content insets start at the visible top except for two specific package
     * names, one of them only in landscape. In fullscreen, content insets always start at the
     * visible top.
     */
    @Override public void onComputeInsets(Insets outInsets) {
        super.onComputeInsets(outInsets);
        EditorInfo normalEditorInfo = getCurrentInputEditorInfo();

        if (!isFullscreenMode()) {
            boolean overrideTop = normalEditorInfo != null
                    && !normalEditorInfo.packageName.equals("com.android.vending")
                    && (!normalEditorInfo.packageName.equals("com.android.browser")
                            || !DisplayInfo.getInstance(this).isLandscape());

            if (overrideTop) {
                outInsets.contentTopInsets = outInsets.visibleTopInsets;
            }
        } else {
            outInsets.contentTopInsets = outInsets.visibleTopInsets;
        }
    }

    /**
     * Rebuilds the language chain on each start from the names stored in FqusDatabase, using the
     * orientation-specific layout file when one is set and loads. Empty chains are then filled
     * from presetLayouts, and display names are reloaded for every layout.
     */
    protected void reloadKeyboards() {
        boolean isLandscape = DisplayInfo.getInstance(this).isLandscape();
        KeyboardRegistry keyboardRegistry = KeyboardRegistry.getInstance();
        // Only chain 0 is cleared; the other chains keep their layouts across starts, so their
        // presets load once and are then reused.
        keyboardChains[0].clear();

        FqusDatabase fqusDb = null;
        try {
            fqusDb = FqusDatabase.getInstance(this);
            ArrayList<String> names = fqusDb.getAllNames();
            int nameCount = names.size();

            for (int i = 0; i < nameCount; i++) {
                KeyLayout layoutData = keyboardRegistry.loadKeyboard(fqusDb.getKeyboardId(names.get(i)));
                if (layoutData == null) continue;

                KeyLayout orientedLayout;
                if (isLandscape && layoutData.landscapeFile != null) {
                    orientedLayout = keyboardRegistry.loadKeyboard(layoutData.landscapeFile);
                } else if (!isLandscape && layoutData.portraitFile != null) {
                    orientedLayout = keyboardRegistry.loadKeyboard(layoutData.portraitFile);
                } else {
                    orientedLayout = layoutData;
                }
                // A failed orientation load falls back to the base layout instead of dropping the
                // entry.
                if (orientedLayout != null) {
                	layoutData = orientedLayout;
                }
                keyboardChains[0].add(layoutData);
            }

            CharSequence lastLanguage = getMainLang();
            // The remembered language is selected without saving, since it came from settings.
            selectLanguage(lastLanguage, false);

            SettingsStore settings = SettingsStore.getInstance(this);
            String mainLangExceptEng = settings != null ? settings.getMainLangExceptEng() : null;

            // When the stored main language matches none of the database names, it is rewritten
            // with a lower-cased value chosen from the last language or a name collected in the
            // loop.
            if (null!=mainLangExceptEng) {
                boolean hasMainLi = false;
                String langNativesExceptEng = null;

                for (int i = 0; i < nameCount; i++) {
                    String name = names.get(i);

                    if (name.equalsIgnoreCase(mainLangExceptEng)) {
                        hasMainLi = true;
                        break;
                    }
                    if (!name.equalsIgnoreCase("")) {
                        langNativesExceptEng = name;
                    }
                }

                if (!hasMainLi) {
                	String mainLi = StringUtils.toLower(lastLanguage);

                	settings.setMainLangExceptEng(mainLi.equalsIgnoreCase("")
                			? StringUtils.toLower(langNativesExceptEng) : mainLi);
                }
            }

        } catch (Exception e) {

        } finally {
            if (fqusDb != null) {
                fqusDb.close();
            }
        }

        // Non-language chains are always told the orientation; the language chain already picked
        // orientation-specific files above.
        for (int i = 0; i < 4; i++) {
            if (keyboardChains[i].size() > 0) {
                if (i != 0) {
                    keyboardChains[i].switchLanguage(isLandscape);
                }

                continue;
            }

            final int preSets = presetLayouts[i].length;

            for (int localC = 0; localC < preSets; localC++) {
                KeyLayout layout = keyboardRegistry.loadKeyboard(presetLayouts[i][localC]);
                if (layout == null) continue;
                keyboardChains[i].add(layout);
            }

            if (i != 0) {
                keyboardChains[i].switchLanguage(isLandscape);
            }
        }

        for (int i = 0; i < 4; i++) {
            final int preSets = keyboardChains[i].size();

            for (int localC = 0; localC < preSets; localC++) {
                KeyLayout layout = keyboardChains[i].get(localC);

                if (layout == null) {
                    continue;
                }

                layout.reloadDisplayName(this);
            }
        }
    }

    /**
     * Ignores languages the list does not know. The chain may select a layout with a different
     * code, and that code is then used. With save true the change is remembered, and an unknown
     * stored main language is replaced by the last layout in chain 0 with a usable code.
     */
    protected void selectLanguage(CharSequence lang, boolean save) {
	LanguageList list = LanguageList.getInstance();
	if ( !list.hasLanguage(lang)) {
		return;
	}
	KeyLayoutList layouts = keyboardChains[ POS_LANGUAGE_CHAIN ];
	KeyLayout layout = layouts.selectByLanguage(lang);
	if (!layout.languageCode.equals(lang)) {
	    lang = layout.languageCode;
	}
	if (save)
		applyLanguageChange(lang);

	String mainLangExceptEng = null;
	SettingsStore settings = SettingsStore.getInstance(this);
	if (settings != null) {
		mainLangExceptEng = settings.getMainLangExceptEng();
	}
	if (!list.hasLanguage(mainLangExceptEng) || mainLangExceptEng.equals("")) {
	    int layoutCount = layouts.size();
	    for ( int i  = 0; i < layoutCount; ++ i ) {
		KeyLayout innerLayout = layouts.get(i);
		if (innerLayout != null && innerLayout.languageCode != null && !innerLayout.languageCode.equals("")) {
			settings.setMainLangExceptEng(innerLayout.languageCode);
		}
	    }
	}

	OneHandKeyboardView rootView = getKeyboardView( false );
	if( null != rootView ) {
	    rootView.showKeyboard();
	}
}

    /**
     * Returns null on any failure, including when no keyboard view exists.
     */
    private String currentLanguageCode() {
        try {
            return getKeyboardView(false).getCurrentLangageCode();
        } catch (Exception e) {
        	return null;
        }
    }

    /**
     * With forceCreate, re-initialises singletons, posts a dismiss-only reset, releases any old
     * view and builds a new one. Without it, the field is returned as is and may be null.
     */
    protected OneHandKeyboardView getKeyboardView(boolean forceCreate) {
        if (forceCreate) {
        	initSingletons(this);
            InputConnectionHelper.attach(this);
        	postResetDelayed(false);

	        if (keyboardView != null) {
	        	keyboardView.release();
	        	keyboardView = null;
	        }

            keyboardView = OneHandKeyboardView.createInstance(this);
        }

        return keyboardView;
    }

    private void toggleOneHandModeReset()
    {
		OneHandKeyboardView rootView = getKeyboardView(false);

        if (rootView != null) {
			rootView.toggleOneHandMode();
        }
    }

    private void toggleOneHandSelectorReset()
    {
    	OneHandKeyboardView rootView = getKeyboardView(false);

        if (rootView != null) {
			rootView.toggleOneHandSelector();
        }
    }

	private h emoji;

    /**
     * Built only when a keyboard view exists. The callbacks route a picked item through sendString
     * on the current instance and a delete request through sendKeyToInput.
     */
    public void showEmoticonPicker() {

    	OneHandKeyboardView rootView = getKeyboardView(false);

    	if( null != rootView ) {
	    	emoji = new h( rootView, this );

			emoji.a();
	    	emoji.a( new github.ankushsachdeva.emojicon.b.a() {

				@Override
				public void a(github.ankushsachdeva.emojicon.a.a emojicon) {
					if( null == emojicon ) {
						return;
					}
					TSGlobalIME.getInstance().sendString( emojicon.a(), 0, emojicon.a().length());
				}
	    	});

	    	emoji.a( new h.b() {
				@Override
				public void a(View view) {
					sendKeyToInput( KeyEvent.KEYCODE_DEL );
				}
	    	});
    	}

	}

    /**
     * Shows a centred long toast built from the customtoast layout, then clears the
     * need-language-guide setting.
     */
    public void showCustomToast()
    {
        LinearLayout layout = (LinearLayout) View.inflate(this, R.layout.customtoast, null);
        Toast toast = new Toast(this);

        TextView toastTV = (TextView)layout.findViewById(R.id.message);
        toast.setView(layout);

        toastTV.setTextSize(18.0F);
        toastTV.setText("");
        toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL,0,0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.show();
        SettingsStore.getInstance(this).setNeedLangGuide(false);
    }

    /**
     * Recomputes the shared metrics from the size setting and the screen rectangle on every call,
     * and returns the same object each time.
     */
    public KeyboardLayoutMetrics getLayoutMetrics() {
        int kbdSize = SettingsStore.getInstance(this).getKbdSize();
        Rect rect = DisplayInfo.getInstance(this).getScreenRect();
        layoutMetrics.update(kbdSize, rect.width(), rect.height());
        return layoutMetrics;
    }

    public void resetComposition() {
        resetAllComposition(true);
    }

    /**
     * When the view does not take the input, composing is finished and suggestions are requested
     * at once. Any exception, including a missing view, is swallowed.
     */
    public void handleCharInput(int nOpt, CharSequence inputSeq, boolean isEndGame) {
        try {
        if (!getKeyboardView(false).handleCharInput(nOpt, inputSeq, isEndGame)) {
            clearComposing();
            updateSuggestions(true);
        }
        } catch ( Exception ex ) {

        }
    }

    public void setLanguage(CharSequence lang) {
        applyLanguageChange(lang);
    }

    /**
     * Writes the main language to settings unless it is null or equal to the last value written.
     */
    private void rememberText(CharSequence lang) {
    	try {
	    	if (lang == null || (lastText != null && lastText.equals(lang))) {
	            return;
	        }

	    	SettingsStore settings = SettingsStore.getInstance(this);
	        String mainLang = lang.toString();
	        settings.setMainLang(mainLang);

		lastText = mainLang;
    	} catch ( Exception ex ) {

    	}
    }

    public CharSequence getMainLang() {
    	try {
	        return SettingsStore.getInstance(this).getMainLang();
    	} catch ( Exception ex ) {
    		return null;
    	}
    }

    /**
     * Only a language the list knows is remembered, and it also finishes composing and clears
     * candidates.
     */
    private void applyLanguageChange(CharSequence lang) {
        LanguageList lis = LanguageList.getInstance();

        if (lis.hasLanguage(lang)) {
            rememberText(lang);
            clearComposing();
            clearCandidates();
        }
    }

    /**
     * Replaces the position characters before the cursor with text while keeping trailing
     * whitespace (any char at or below space). Example: before-cursor "hello  ", position 5 and
     * text "Hi" give position 7 and "Hi  ", so the two spaces are deleted and re-added.
     */
    public void commitTextWithSpaces(int position, CharSequence text) {

	if(null== text || text.length() < 1) {
		return;
	}
        InputConnectionHelper editUtil = InputConnectionHelper.getInstance();
        CharSequence curSelection = editUtil.getSelectedText();

        if( null==curSelection || curSelection.length()<1 ) {
            curSelection = editUtil.getTextBeforeCursor(200);
        }

        int curSelLen = curSelection==null ? 0 :curSelection.length();
        int countSpaces = 0;

        // Keep the whitespace that follows the replaced text.
        for (int i = curSelLen - 1; i >= 0; --i) {
            if (curSelection.charAt(i) <= SP) {
                ++countSpaces;
            } else {
                break;
            }
        }

        if (countSpaces > 0) {
            position += countSpaces;
            text = text.toString()
                    + curSelection.subSequence(curSelLen - countSpaces, curSelLen).toString();
        }

        sendString(text, position, 0);
        clearComposing();
        updateSuggestions(true);
    }

    /**
     * Takes the selection, or else twice size characters before the cursor, trims both ends and
     * keeps the last size characters. Example: size 3 and "b cde " become "cde"; all-blank text
     * gives null.
     */
    public CharSequence getTextBeforeCursorTrimmed(int size) {
    	InputConnectionHelper editUtil = InputConnectionHelper.getInstance();
        CharSequence curSelection = editUtil.getSelectedText();

        if (curSelection == null || curSelection.length() < 1) {
            curSelection = editUtil.getTextBeforeCursor(size * 2);
        }

        if (curSelection == null) return null;
        curSelection = curSelection.toString().trim();
        int curSelLen = curSelection.length();

        if (curSelLen < 1) return null;
        if (curSelLen > size) curSelection = curSelection.subSequence(curSelLen - size, curSelLen);
        return curSelection;
    }

    /**
     * The editor opens through message 3 after 100 ms, carrying labelId in arg1.
     */
    public void openFqusEditor(int labelId) {
        handler.sendMessageDelayed(
                Message.obtain(handler, 3, labelId, 0),
                100L);
    }

    /**
     * Group id 3 is the frequent-phrase chain; any failure, such as no view, counts as false.
     */
    public boolean isFqusChain() {
        try {
            return getKeyboardView(false).getCurrentKeyboardChain().getGroupId() == 3;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Targets chain 3 when true, otherwise the remembered chainIndex, and switches only when the
     * view's current group differs. An unknown current group counts as 0.
     */
    public void setSwitchChainFlag(boolean isFqusChain) {
        int newChainIndex = isFqusChain ? 3 : chainIndex;
        int curChainIndex = 0;

        try {
            OneHandKeyboardView rootView = getKeyboardView(false);
            if (rootView != null) {
                KeyLayoutList keyboardChain = rootView.getCurrentKeyboardChain();
                if (keyboardChain != null) {
                    curChainIndex = keyboardChain.getGroupId();
                }
            }
        } catch (Exception e) {
        	e.printStackTrace();
        }

        if (curChainIndex != newChainIndex) {
            try {
            	selectChain(newChainIndex);
            } catch (Exception e) {
            	e.printStackTrace();
            }
        }
    }

    /**
     * Only the value 0 toggles the phrase chain; any other value does nothing.
     */
    public void toggleFqusChain(int pangu) {

        if (pangu == 0) {
            try {
                setSwitchChainFlag(!isFqusChain());
            } catch (Exception e) {
            }
        }
    }

    /**
     * Enables or disables view input according to commit; composing text is finished when commit
     * is true, otherwise passed as null. Candidates are always cleared and the cursor word is
     * recomputed.
     */
    private void resetAllComposition(boolean commit) {

        if ( true == debug ) {
       	Log.d("", "resetAllComposition : " + commit );
        }


        InputConnectionHelper editUtil = InputConnectionHelper.getInstance();
        setInputEnabled(commit);

        if (editUtil.getComposing().length() > 0) {
            if (commit) {
                clearComposing();
            } else {
                setComposing(null, false);
            }
        }

        clearCandidates();
        resetCursorPos();
    }

    /**
     * Commits composition first. Operator 0 deletes through deleteCharBefore; operator 1 deletes,
     * moves the cursor to len2 (one less when len1 <= len2) and composes press_key; operator 2
     * only moves the cursor to len1.
     */
    public void editComposition(int operator, int len1, int len2, char press_key) {
        InputConnectionHelper editUtil = InputConnectionHelper.getInstance();

        resetAllComposition(true);

        if (operator == 0) {
            editUtil.deleteCharBefore(len1, -1);
        } else if (operator == 1) {
        	editUtil.deleteCharBefore(len1, len1);
            if (len1 <= len2) {
                len2--;
            }
            editUtil.setSelection(len2, len2);
            editUtil.composeText(String.valueOf(press_key));
        } else if (operator == 2) {
            editUtil.setSelection(len1, len1);
        }
    }

    /**
     * Composition is committed first, so copy, cut, paste and select all act on committed text.
     */
    public void performMenuAction(int action) {
        InputConnectionHelper editUtil = InputConnectionHelper.getInstance();
        resetAllComposition(true);

        switch (action) {
            case 0: // copy
                editUtil.performContextMenuAction(android.R.id.copy);
                editUtil.performContextMenuAction(android.R.id.stopSelectingText);
                break;
            case 1: // cut
                editUtil.performContextMenuAction(android.R.id.cut);
                break;
            case 2: // toggle selection mode
                // x and y of getScreenSize serve as the selection bounds here: when they differ
                // the selection collapses to y, otherwise the last word is selected and selection
                // mode starts.
                Point screenSize = editUtil.getScreenSize();

                if (screenSize.x != screenSize.y) {
                    editUtil.setSelection(screenSize.y, screenSize.y);
                    editUtil.performContextMenuAction(android.R.id.stopSelectingText);
                } else {
                    editUtil.selectLastWord();
                    editUtil.performContextMenuAction(android.R.id.startSelectingText);
                }
                break;
            case 3: // paste
                editUtil.performContextMenuAction(android.R.id.paste);
                break;
            case 4: // select all
                editUtil.performContextMenuAction(android.R.id.selectAll);
                break;
            default:
                break;
        }
    }

    public void setComposing(CharSequence text, boolean overwriteOld) {
        InputConnectionHelper editUtil = InputConnectionHelper.getInstance();
        // With overwriteOld, existing composing text is committed before the new text replaces the
        // composing region.
        if (overwriteOld && editUtil.getComposing().length() > 0) clearComposing();
        editUtil.setComposingText(text, 1);
    }

    /**
     * Appending a space lets updateWordBuffer see the suggestion as a finished word before the
     * immediate lookup.
     */
    public void commitSuggestion(CharSequence commitText) {
        InputConnectionHelper.getInstance().composeText(commitText);
        updateWordBuffer(commitText + " ", true);
        updateSuggestions(true);
    }

    public void clearComposing() {
    	InputConnectionHelper.getInstance().finishComposing();
    }

    public void applyAutoSpace() {
        InputConnectionHelper.getInstance().commitSpace(" ");
    }

    /**
     * Builds the new composing string as composing, minus nDel trailing chars, plus text. Deletes
     * that exceed composing apply to committed text. nAll is the count of trailing chars left
     * composing. Single characters are committed directly in password fields and on the number
     * pad.
     */
    public void sendString(CharSequence text, int nDel, int nAll) {
    	if( isDirectInput() && nDel==0 && null != text && text.length() == 1 ) {
	       	if ( true == debug ) {
	           	Log.d("", "onSendString this");
	        }

			InputConnection cnn = this.getCurrentInputConnection();

			if( null != cnn ) {
				cnn.commitText(text, 1);
			}
			return;
    	}

        OneHandKeyboardView rootView = getKeyboardView(false);
        TSSuggestAI suggestAI = (rootView == null) ? null : rootView.getSuggestionAI();

        if ((text==null ? 0 : text.length()) == 0 && nDel == 0 && nAll == 0) {
            // Nothing to send, delete or compose.
            return;
        }

        RecycledStringBuilder resultText = RecycledStringBuilder.obtain();
        InputConnectionHelper editUtil = InputConnectionHelper.getInstance();

        int curComposingLength = editUtil.getComposing().length();
        // Without a view, the remembered chain stands in for the view's current chain.
        KeyLayoutList keyboardChain = (rootView == null) ? keyboardChains[chainIndex] : rootView.getCurrentKeyboardChain();
        int keyboardChainID = keyboardChain.getGroupId();
        int selectedChainIndex = keyboardChain.getSelectedIndex();

        // Language chain, or symbol / number layouts while composing.
        boolean bUseAutoIME = (
                keyboardChainID == 0 ||
                (keyboardChainID == 1 &&
                (selectedChainIndex == 0 || selectedChainIndex == 2) &&
                curComposingLength > 0));

        // Compose
        if (curComposingLength > 0) {
        	if ( true == debug )  {
        		Log.d("", "nCurComposingLength : " + curComposingLength + "editUtil.getComposing() : " + editUtil.getComposing() );
        	}
            resultText.append(editUtil.getComposing());
        }

        // Del
        if (nDel > 0) {
        	if ( true == debug )  {
        		Log.d("", "nDel > 0");
        	}
            // Example: composing "cat" with nDel 1 leaves "ca" and nDel 0. With nothing composing,
            // nDel 2 stays 2, so the composing region is emptied and two committed chars are
            // deleted.
            if (curComposingLength >= nDel) {
                resultText.deleteLast(nDel);
                nDel = 0;
            } else {
                resultText.clear();
                nDel -= curComposingLength;
            }
        }

        // Now, insert text.
        if (text != null && text.length() > 0) {
        	resultText.append(text);
        }
        int newComposingLength = resultText.length();

        if (nDel > 0) {
            editUtil.setComposingText(null, 1);
            editUtil.deleteSurroundingText(nDel, 0);
        }

        // Keep the last word (up to MAX_LEFT_WORD_SIZE chars) as composing text.
        int autoUsewordCount = MAX_LEFT_WORD_SIZE;
        // nAll is raised to the length of the last word, capped at 30. Example: "cat d" with a
        // boundary at index 3 gives ccount 1, so "cat " is committed and "d" stays composing; "cat
        // " gives 0, so everything commits.
        if (suggestAI != null && bUseAutoIME && !isSamsungModel) {
            String langCode = currentLanguageCode();
            int ccount = resultText.length();
            int boundary = TSSuggestAI.findLastBoundary(langCode, resultText);
            if (boundary >= 0) {
                ccount = ccount - boundary - 1;
            }
            if (ccount <= MAX_LEFT_WORD_SIZE) {
                autoUsewordCount = ccount;
            }
            if (autoUsewordCount > nAll) {
                nAll = autoUsewordCount;
            }
        } else if (bUseAutoIME && isSamsungModel) {
            String langCode = currentLanguageCode();

            if( "".equalsIgnoreCase(langCode) ) {
                int ccount = resultText.length();
                int boundary = TSSuggestAI.findLastBoundary(langCode, resultText);
                if (boundary >= 0) {
                    ccount = ccount - boundary - 1;
                }
                if (ccount <= MAX_LEFT_WORD_SIZE) {
                    autoUsewordCount = ccount;
                }
                if (autoUsewordCount > nAll) {
                    nAll = autoUsewordCount;
                }
            }
        }

        // Append
        if (nAll > 0) {
            if (newComposingLength < nAll) {
            	// When the result is shorter than nAll, missing chars are read from before the
            	// cursor and prepended, so an earlier part of the word becomes composing again.
            	CharSequence beforeCursorText = editUtil.getTextBeforeCursor(nAll - newComposingLength);

                if (beforeCursorText != null && beforeCursorText.length() > 0) {
                	if (resultText.length() > 0) {
                		resultText.insert(0, beforeCursorText);
                	} else {
                		resultText.append(beforeCursorText);
                	}
                }

                editUtil.setComposingText(resultText, 1);
            } else if (newComposingLength > nAll) {
                // The first newComposingLength minus nAll chars are committed and the last nAll
                // stay composing.
                editUtil.commitPartial(resultText, newComposingLength - nAll);
            } else {
            	editUtil.setComposingText(resultText, 1);
            }
        } else {
        	editUtil.composeText(resultText);
        }

        if (resultText != null) {
            resultText.recycle();
        }

        // After the edit, suggestions are debounced, the keyboard redraws when caps is on, and
        // auto-capitalisation is rechecked.
        updateSuggestions(false);
        updateCandidates();
        applyAutoPunctuation(true);
    }

    private void updateCandidates()
    {
    	// Only redraws the keyboard, and only while the caps state is on; no candidates are
    	// touched.
    	if (DisplayInfo.getInstance(this).isCapStateOn()) {
	        OneHandKeyboardView rootView = getKeyboardView(false);

	        if (rootView != null) {
	            rootView.clearKeyboard();
	        }
    	}
    }

    /**
     * Cancels any pending debounced lookup so it cannot overwrite this list; null clears the
     * view's candidates.
     */
    public void setCandidates(CandidateList candidates, int compState) {
        if (suggestTick != null) {
            suggestTick.reset();
        }

        OneHandKeyboardView rootView = getKeyboardView(false);

        if (rootView != null) {
            rootView.setDictionary(candidates, compState);
        }
    }

    public void clearCandidates() {
        if (suggestTick != null) {
            suggestTick.reset();
        }

    	setCandidates(null, -1);
    }

    /**
     * Results that arrive after reset, for example after clearCandidates, are dropped as stale.
     * The rest are posted as message 6 so the view updates on the handler's next turn.
     */
    private void scheduleCandidates(CandidateList candidates, int compState) {
        if (suggestTick == null || suggestTick.isIdle()) {
            return;
        }
        Message msg = handler.obtainMessage(6);
        msg.obj = candidates;
        msg.arg1 = compState;
        handler.sendMessageDelayed(msg, 0L);
    }

    /**
     * Creates the listener lazily and disarms it. With an engine, done false waits 400 ms and done
     * true looks up at once. Without one, candidates are cleared except for CJK languages.
     */
    private void updateSuggestions(boolean done) {
        if (suggestTick == null) {
            suggestTick = new SuggestTickListener(this);
        }
        suggestTick.reset();

        TSSuggestAI suggestAI;
        OneHandKeyboardView rootView = getKeyboardView(false);
        suggestAI = (rootView == null) ? null : rootView.getSuggestionAI();

        if (suggestAI != null) {
            if (!done) {
                suggestTick.setAI(suggestAI);
            } else {
                suggestTick.requestSuggestions(suggestAI);
            }

        } else if (rootView != null && !LanguageInfo
                .isCjk(rootView.getCurrentLangageCode())) {
            clearCandidates();
        }
    }

    /**
     * Deactivates the view, dismisses the emoticon picker if shown and leaves the phrase chain
     * whenever the window is hidden.
     */
    @Override public void onWindowHidden() {
        super.onWindowHidden();
        OneHandKeyboardView rootView = getKeyboardView(false);

        if (rootView != null) {
            rootView.setActive(false);
        }

        if( null != emoji )
		{
			if( emoji.isShowing() )
			{
				emoji.dismiss();
			}
		}

        setSwitchChainFlag(false);
    }

    /**
     * Reactivates the view and makes sure the phrase chain is not the one shown.
     */
    @Override public void onWindowShown() {
        super.onWindowShown();
        OneHandKeyboardView rootView = getKeyboardView(false);

        if (rootView != null) {
            rootView.setActive(true);
        }

        setSwitchChainFlag(false);
    }

    /**
     * The phrase chain (3) is never stored in chainIndex, so setSwitchChainFlag(false) can return
     * to the previous chain. For symbols, each layout's language key is relabelled with the main
     * language's native abbreviation, and any failure in that step is ignored.
     */
    protected void selectChain(int chain) {

        OneHandKeyboardView rootView = getKeyboardView(false);
        if (rootView == null) return;

        // The frequent phrase chain is temporary and not remembered.
        if (chain != 3) {
            chainIndex = chain;
        }

        if (chain == 1) {
            try {
                String emcLang = LanguageList.getNativeAbbr(getMainLang().toString());

                if (emcLang != null && emcLang.length() > 0) {
                    KeyLayoutList symChain = keyboardChains[chain];
                    int layoutCount = symChain.size();

                    for (int i = 0; i < layoutCount; i++) {
                        KeyDefinition languageKey = symChain.get(i).findKeyByCode(PHANTOM_LANGUAGE);

                        if (languageKey != null) {
                            languageKey.setLabel(emcLang, emcLang);
                        }
                    }
                }

            } catch (Exception e) {
            }
        }

        rootView.setKeyboardChain(keyboardChains[chain], chain);
    }

    /**
     * Composing text is finished first, so the key press applies after the committed text.
     */
    protected void sendKeyToInput(int keyCode) {
        InputConnectionHelper inputConnection = InputConnectionHelper.getInstance();
        if (inputConnection == null) return;

        if (inputConnection.getComposing() != null && inputConnection.getComposing().length() > 0) {
            clearComposing();
        }

        inputConnection.sendKeyPress(keyCode);
    }

    /**
     * Posts message 4 after 10 ms, which resets the chain and then clears candidates.
     */
    public void scheduleChainClear() {
        handler.sendEmptyMessageDelayed(4, WRAPPER_POSTPONE_LATENCY);
    }

    public void openEmoticonEditor(int type) {
        Message msg = handler.obtainMessage(8, type, 0, null);
        handler.sendMessageDelayed(msg, WRAPPER_POSTPONE_LATENCY);
    }

    public void refreshKeyboardView() {
        OneHandKeyboardView rootView = getKeyboardView(false);

        if (rootView == null) {
            return;
        }

        rootView.refreshKeyboard();
    }

    /**
     * Either applies a language change on the language chain, or selects chain 0's layout by
     * language code and makes chain 0 current. It does nothing without a view or chain.
     */
    private void clearChainIfEmpty() {
        OneHandKeyboardView rootView = getKeyboardView(false);
        KeyLayoutList layoutChain;

        if (rootView == null || (layoutChain = rootView.getCurrentKeyboardChain()) == null) {
            return;
        }

        if (layoutChain.getGroupId() == 0
                && layoutChain.getSelected().languageCode.equals("")) {
            applyLanguageChange("");

        } else {
            keyboardChains[0].selectByLanguage("");
            selectChain(0);
        }
    }

    /**
     * Needs at least two layouts; it steps the current chain forward by one and re-applies it
     * under the same chain id.
     */
    private boolean moveChainBack() {
        OneHandKeyboardView rootView = getKeyboardView(false);
        if (rootView == null) return false;
        KeyLayoutList currentChain = rootView.getCurrentKeyboardChain();
        if (currentChain == null) return false;
        if (currentChain.size() < 2) return false;
        currentChain.move(1);
        rootView.setKeyboardChain(currentChain, rootView.getCurrentKeyboardChainID());
        return true;
    }

    /**
     * Language key toggles symbols and language chains (any other chain goes to symbols). Delete
     * removes one composing char, finishing composing past 3 repeats, or sends delete, clearing
     * all text before the cursor past 15 repeats. Space may commit a suggestion; Enter goes
     * through performEnter.
     */
    public void onKeyAction(int keyCode, int repeatCount) {
        InputConnectionHelper inputConnection = InputConnectionHelper.getInstance();
        int nCurComposingLength = inputConnection.getComposing().length();

        if (keyCode == PHANTOM_LANGUAGE) {
            OneHandKeyboardView rootView = getKeyboardView(false);

            if (rootView == null) {
                return;
            }

            KeyLayoutList chain = rootView.getCurrentKeyboardChain();
            if (chain == null) {
                return;
            }

            if (chain.getGroupId() == 1) {
                selectChain(0);
            } else {
                selectChain(1);
            }
        } else if (keyCode == KeyEvent.KEYCODE_DEL) {
            if (nCurComposingLength > 0) {
            	sendString(null, 1, 0);

               	if( repeatCount > 3 ) {
            		clearComposing();
            	}
            } else {
            	if( repeatCount > 15 ) {
            		inputConnection.clearBeforeCursor();
            	} else {
            		sendKeyToInput( keyCode );
            	}

            	updateCandidates();
                clearCandidates();
            }

            applyAutoPunctuation(true);

        } else if (keyCode == KeyEvent.KEYCODE_SPACE) {
        	if( !tryCommitSuggestion() ) {
        		if( nCurComposingLength > 0 ) {
        			if( !tryCommitSuggestion() ) {
		        			inputConnection.commitSpace( " " );
		        			updateSuggestions(true);
        			}
        		} else {
                    // With autoPunc the space is committed as text, otherwise a space key event is
                    // sent.
                    if (!autoPunc) {
            			sendKeyToInput( keyCode );
            		} else {
                		inputConnection.commitText(" ",1);
            		}

                    updateCandidates();
                    // Two spaces before the cursor clear the candidate list.
                    if( getCandidateCount() > 0 ) {
            			CharSequence chkSpace = inputConnection.getTextBeforeCursor(2);

	            		if( null != chkSpace && chkSpace.length() == 2 ) {
	            			if( chkSpace.charAt(0 ) == ' ' && chkSpace.charAt(1)==' ' ) {
	            				clearCandidates();
	            			}
	            		}
                    }
        		}
        	}

            // false enables the double-space-to-period rule in applyAutoPunctuation.
            applyAutoPunctuation(false);
        } else if (keyCode == KeyEvent.KEYCODE_ENTER) {
            performEnter();
            clearCandidates();
            applyAutoPunctuation(false);
        } else {
    		sendKeyToInput( keyCode );
        	clearCandidates();
        }
    }

    /**
     * Commits composing text and records the last word. It then tries the editor's default action
     * and, when that returns false, sends an enter key event or a newline. Example: a multi-line
     * short-message field gets "\n", and a single-line field gets the key event.
     */
    private void performEnter()
    {
        EditorInfo ei = getCurrentInputEditorInfo();
        int inputFlags;
        int myInputType;
        int inputTypePart2;

        if (ei != null) {
            inputFlags = ei.inputType & InputType.TYPE_MASK_FLAGS;
            myInputType = ei.inputType & InputType.TYPE_MASK_VARIATION;
            inputTypePart2 = ei.imeOptions & 2;
        } else {
            inputTypePart2 = 0;
            inputFlags = 0;
            myInputType = 0;
        }

        InputConnectionHelper inputConnection = InputConnectionHelper.getInstance();
        int nCurComposingLength = 0;

        try
        {
            nCurComposingLength = inputConnection.getComposing().length();
        } catch (Exception e)
        {
        }

        if (nCurComposingLength > 0) {
            clearComposing();
            clearCandidates();
        }

        if( null != inputConnection )
        {
            CharSequence curText = inputConnection.getTextBeforeCursor(MAX_LEFT_WORD_SIZE);

            if( null != curText && curText.length() > 0 )
            {
                // The trailing space lets updateWordBuffer treat the last typed word as complete.
                updateWordBuffer(curText.toString() + " ", true);
            }
        }

 		if (!sendDefaultEditorAction(true))
 		{
            // A multi-line short message field gets a newline instead of the enter key.
            boolean enterNeeded = ((inputFlags & InputType.TYPE_TEXT_FLAG_MULTI_LINE) == 0
                    && (inputFlags & InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE) == 0)
                    || inputTypePart2 == 2
                    || myInputType != InputType.TYPE_TEXT_VARIATION_SHORT_MESSAGE;

            if (enterNeeded) {
         		sendKeyToInput( KeyEvent.KEYCODE_ENTER );
            } else if( null != inputConnection ) {
            	inputConnection.commitText( "\n", 1 );
            }
 		}

        applyAutoPunctuation(true);
    }

    /**
     * The menu id goes in arg1 and is dispatched by message 2 on the handler.
     */
    public void postCommand(int command) {
        handler.sendMessage(Message.obtain(handler, 2, command, 0));
    }

    public void setTouchOverlay(boolean showOverlay) {
    	OneHandKeyboardView rootView = getKeyboardView(false);

        if (rootView != null) {
            rootView.setTouchOverlay(showOverlay);
        }
    }

    /**
     * Commits composition first and returns null without a view. The one-hand item appears only
     * when DisplayInfo reports support, and its label follows the current setting.
     */
    public MenuPopup createMenu(View anchor) {
        boolean normalOneHand = false;

        if (getKeyboardView(false) == null) {
            return null;
        }

        resetAllComposition(true);
        MenuPopup mPopupMenu = new MenuPopup(this, anchor);
        mPopupMenu.addItem(0, R.drawable.menu_icon_go_purchase, R.string.menu_str_go_purchase );
        mPopupMenu.addItem(1, R.drawable.menu_icon_change_skin, R.string.menu_str_change_skin );
        SettingsStore setting = SettingsStore.getInstance(this);

        try
        {
        	normalOneHand = DisplayInfo.getInstance(this).oneHandSupported;
        } catch(Exception ex) {
        }

        if( normalOneHand ) {
	        	mPopupMenu.addItem(2 , R.drawable.menu_icon_set_onehandmode, setting.isOneHandMode() ? R.string.menu_str_disable_one_handemode : R.string.menu_str_enable_one_handemode );
        }
        setting.isUseToolbar();
        mPopupMenu.addItem(4, R.drawable.menu_icon_show_toolbar, (setting.isUseToolbar() ? R.string.menu_str_hide_toolbar : R.string.menu_str_show_toolbar ) );

        mPopupMenu.addItem(3, R.drawable.menu_icon_go_settings, R.string.menu_str_go_settings);
        return mPopupMenu;
    }

    /**
     * forceCommit true sets arg1 1, which shows the chain dialog after 10 ms; false only dismisses
     * an open dialog after 1 ms.
     */
    public void postResetDelayed(boolean forceCommit) {
        Message msg = Message.obtain(handler, 0, forceCommit ? 1 : 0, 0);
        long delay = forceCommit ? WRAPPER_POSTPONE_LATENCY : WRAPPER_SELECT_LATENCY;
        handler.sendMessageDelayed(msg, delay);
    }

    @Override public void onExtractedTextClicked() {
        super.onExtractedTextClicked();
        setInputEnabled(true);
    }

    private void setInputEnabled(boolean enabled) {
        OneHandKeyboardView rootView = getKeyboardView(false);

        if (rootView != null) {
            rootView.setInputEnabled(enabled);
        }
    }

    /**
     * Candidates are read from the toolbar, so with the toolbar hidden the count is 0 and
     * tryCommitSuggestion does nothing.
     */
    private CandidateToolbar getCandidateToolbar() {
        OneHandKeyboardView rootView = getKeyboardView(false);
        if (rootView == null) return null;
        return rootView.isToolbarShown() ? rootView.getDicToolbar() : null;
    }

    private int getCandidateCount() {
        CandidateList candidates = getCandidateList();
        return candidates == null ? 0 : candidates.getCount();
    }

    private CandidateList getCandidateList() {
        CandidateToolbar toolBar = getCandidateToolbar();
        return toolBar == null ? null : toolBar.getCandidates();
    }

	/**
	 * Each step runs only when its field is null, so repeated calls keep existing objects. Chains
	 * get group ids equal to their index, which the handler and listeners compare against.
	 */
	private void initState() {
		if (handler == null) {
		    handler = new MessageHandler(this);
		}
		if (layoutMetrics == null) {
		    layoutMetrics = new KeyboardLayoutMetrics();
		}

		if (keyboardChains == null) {
		    keyboardChains = new KeyLayoutList[4];
		    for (int i = 0; i < 4; i++) {
		        keyboardChains[i] = new KeyLayoutList(i);
		    }
		}

		if (defaultAutomata == null) {
		    defaultAutomata = new TSDefaultEngAutomata();
		}

		if (packageReceiver == null) {
            // On a package change, language packs are notified, skins are rescanned and the cached
            // skin is dropped, so the next loadCurrentSkin reloads it. Action codes 4 and 5 also
            // validate the stored skin id.
            packageReceiver = new TSPackageReceiver(
                    new TSPackageReceiver.PackageChangeListener() {
                @Override public void onPackageChanged(String pkgName, int action, String version) {
                	LanguagePackManager manager = LanguagePackManager.getInstance(TSGlobalIME.this);
                    if (manager != null) {
                        manager.onPackageChanged(pkgName, action, version);
                    }
                    SkinManager skinManager = SkinManager.getInstance(TSGlobalIME.this);
                    if (skinManager != null) {
                        skinManager.detectSkinPacks();
                    }
                    if (currentSkin != null) {
                        currentSkin.release();
                        currentSkin = null;
                    }

                    if (action == 4 || action == 5) {
                        ensureValidSkin(TSGlobalIME.this);
                    }
                }
            });
            packageReceiver.register(this);
		}
    }

    /**
     * The -1000 sentinel makes updateCursorWord read the current selection from the helper.
     */
    private void resetCursorPos() {
        updateCursorWord(-1000, -1000);
    }

    /**
     * Scans backward for the last word followed by a non-word char. Example: "hello world " yields
     * " world", including the preceding space; "hello " yields "hello"; "hello" yields nothing.
     * With suggest true, the result is fed to the engine.
     */
    private void updateWordBuffer(CharSequence surrounding, boolean suggest)
    {
    	if (isNoSuggestion()) return;

        if (wordBuffer == null) {
            wordBuffer = new StringBuilder();
        }

        if (cursorPoint == null) {
            cursorPoint = new Point(-1000, -1000);
        }

        wordBuffer.setLength(0);

        if (surrounding != null) {
            // Find the last word that is followed by a boundary character.
            int length = surrounding.length();
            int beforeWordEndedAt = -1;
            int startPos = 0;

            for (int i = length - 1; i >= 0; i--) {
                char inputCharacter = surrounding.charAt(i);
                // Characters at or below space are always non-word; other characters count as word
                // chars unless TSSuggestAI marks them as boundaries.
                if (inputCharacter > SP ? !TSSuggestAI.isBoundaryChar(null, inputCharacter) : false) {
                	if (beforeWordEndedAt < 0) beforeWordEndedAt = i + 1;
                } else if (beforeWordEndedAt >= 0) {
                	startPos = i;
                    break;
                }
            }

            if (beforeWordEndedAt < length && beforeWordEndedAt > startPos) {
                wordBuffer.append(surrounding.subSequence(startPos, beforeWordEndedAt));
        	}
        }

        if (suggest) {
            TSSuggestAI suggestAI = TSSuggestAI.getInstance(this);

            if (suggestAI != null) {
            	suggestAI.addWordSequence(wordBuffer);
            }
        }
    }

    /**
     * Skipped while composing, for a non-collapsed selection, or when the cursor has not moved
     * since the last call. Otherwise the word before the cursor is reloaded (empty at position 0),
     * the position is cached and the word is fed to the engine; any throwable is ignored.
     */
    private void updateCursorWord(int nCurPosLeft, int nCurPosRight)
    {
        if (isNoSuggestion()) return;
        if (wordBuffer == null) {
            wordBuffer = new StringBuilder();
        }

        if (cursorPoint == null) {
            cursorPoint = new Point(-1000, -1000);
        }

        InputConnectionHelper editUtil = InputConnectionHelper.getInstance();

        if (editUtil.getComposing().length() > 0) {
            return;
        }

        // -1000 means: read the current selection.
        if (nCurPosLeft == -1000) {
            Point sizeXY = editUtil.getScreenSize();
            nCurPosLeft = sizeXY.x;
            nCurPosRight = sizeXY.y;
        }

        if (nCurPosLeft != nCurPosRight) {
            return;
        }

        // cursorPoint.x caches the last handled cursor, so repeated calls for the same position do
        // no work.
        if (cursorPoint.x == nCurPosLeft) {
            return;
        }

        wordBuffer.setLength(0);

        if (nCurPosLeft > 0) {
            updateWordBuffer(editUtil.getTextBeforeCursor(MAX_LEFT_WORD_SIZE), false);
        }

        cursorPoint.x = nCurPosLeft;
        cursorPoint.y = nCurPosRight;

        try {
            TSSuggestAI suggestAI = TSSuggestAI.getInstance(this);
            if (suggestAI != null) {
                suggestAI.addWordSequence(wordBuffer);
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Sent and cleared on the next onStartInput.
     */
    public void setPendingText(String text) {
        pendingText = text;
    }

/**
 * Password fields and the number pad chain commit single characters directly.
 */
private boolean isDirectInput()
{
	if( true == isNoSuggestion() ) {
		return true;
	}

	return chainIndex == 2;
}

	private boolean isNoSuggestion() {
		return noSuggestion;
	}

	private void refreshPurchase()
	{
		PurchaseManager me = PurchaseManager.getInstance(this);
		me.refresh( true );
	}

	/**
	 * TYPE_NULL fields never count; otherwise only the three password variations do.
	 */
	private static boolean isPasswordType(int inputClass, int inputVariants) {
        if (inputClass == EditorInfo.TYPE_NULL) {
            return false;
        }

        switch (inputVariants) {
            case EditorInfo.TYPE_TEXT_VARIATION_PASSWORD:
            case EditorInfo.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD:
            case EditorInfo.TYPE_TEXT_VARIATION_WEB_PASSWORD:
                return true;
        }

        return false;
    }

    /**
     * Shared three-character scratch buffer for applyAutoPunctuation; it is static, so every
     * instance writes the same array.
     */
    static char[] textBuffer = new char[3];

	/**
	 * Last collapsed cursor position handled by updateCursorWord; it starts at (-1000, -1000).
	 */
	Point cursorPoint;
	/**
	 * Word handed to the suggestion engine; rewritten on each cursor or word update.
	 */
	StringBuilder wordBuffer;
    private TSGlobalIME.MessageHandler handler;
    /**
     * Created lazily by updateSuggestions; null until then, and reset and schedule calls check for
     * that.
     */
    private SuggestTickListener suggestTick;

    /**
     * Single metrics object returned by getLayoutMetrics and refreshed on each call.
     */
    private KeyboardLayoutMetrics layoutMetrics;
    // 0: language, 1: symbols, 2: number pad, 3: frequent phrases
    private KeyLayoutList[] keyboardChains;
    /**
     * Index of the last non-phrase chain chosen; setSwitchChainFlag(false) returns to it.
     */
    private int chainIndex;
    private OneHandKeyboardView keyboardView;
    private boolean autoPunc;
    private boolean autoCap;
    private boolean autoComplete;
    private TSDefaultEngAutomata defaultAutomata;
    /**
     * Orientation at the previous onStartInputView, used to detect rotation.
     */
    private boolean lastLandscape;
    // 0: normal, 1: password/e-mail, 2: number/date, 3: phone, 4: emoticon
    private int inputMode;
    /**
     * The currently shown chain dialog, or null; the handler and ChainDialogListener clear it on
     * dismissal.
     */
    private AlertDialog alertDialog = null;
    String pendingText;
    /**
     * Skin kept by loadCurrentSkin; dropped when packages change so the next call reloads it.
     */
    private Skin currentSkin;
    /**
     * Set by applyInputType for password fields; it stops word tracking and forces direct input.
     */
    private boolean noSuggestion;
    private boolean isPurchased;
    /**
     * Recomputed at every onStartInputView; it changes how composing text is reset and kept in
     * onUpdateSelection and sendString.
     */
    private boolean isSamsungModel;
    private TSPackageReceiver packageReceiver;

    /**
     * Gates the Log.d calls throughout the class.
     */
    private boolean debug = false;

    private static final int POS_LANGUAGE_CHAIN = 0;

	/**
	 * onKeyAction treats this code as the chain toggle, and selectChain relabels the key with this
	 * code on symbol layouts.
	 */
	private static final int	PHANTOM_LANGUAGE = 124;
    /**
     * Characters at or below this value count as whitespace in word scanning and
     * commitTextWithSpaces.
     */
    private static final char SP = ' ';

    /**
     * Caps both the composing word length in sendString and the text read back before the cursor.
     */
    private static final int MAX_LEFT_WORD_SIZE = 30;

	/**
	 * One row of layout names per chain index, loaded only into a chain that is empty; the
	 * language chain's row holds a single null entry.
	 */
	private final String[][] presetLayouts = { {null},
    		{
    			"kbd_symbol_symbol",
    			"kbd_symbol_emoticon",
    			"kbd_symbol_number"
    		},
    		{"kbd_number_phonepad"},
    		{"kbd_fqus_frequent"},
		};
}
