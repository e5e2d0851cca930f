/*
 * Turns raw touch and hardware key events into key presses for an Android soft keyboard, draws the
 * current layout from a skin, and hands the resulting text or actions to the TSGlobalIME singleton
 * or to an optional automata held in viewState. On the touch path, onTouchEvent calls
 * handleMultiTouch, which feeds one GestureTracker per pointer id. The protected onTouchDown,
 * onTouchMove, onTouchRelease and onTouchUp callbacks resolve the key and end in onKeyPress, while
 * long-press timers run as messages on the layoutHelper. Drawing uses two off-screen buffers:
 * updateCandidates paints every key into the primary buffer and copies it to the secondary one,
 * markKeyPressed repaints single keys in the secondary buffer, and onDraw copies the secondary
 * buffer to the screen. onStartInput must set editorInfo and the layout list before labels are
 * applied, and after release the drawing, measuring and touch entry points stop doing their normal
 * work.
 */
package com.ralnelia.gkbd.view.keyboard;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.speech.SpeechRecognizer;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;

import com.ralnelia.gkbd.DeviceInfoText;
import com.ralnelia.gkbd.DisplayInfo;
import com.ralnelia.gkbd.automata.InputState;
import com.ralnelia.gkbd.automata.TSAutomata;
import com.ralnelia.gkbd.dic.TSSuggestAI;
import com.ralnelia.gkbd.key.ImeModes;
import com.ralnelia.gkbd.key.KeyDefinition;
import com.ralnelia.gkbd.key.KeyLayout;
import com.ralnelia.gkbd.key.KeyLayoutList;
import com.ralnelia.gkbd.key.TSKeyCode;
import com.ralnelia.gkbd.language.LanguageInfo;
import com.ralnelia.gkbd.language.LanguageList;
import com.ralnelia.gkbd.language.LanguagePack;
import com.ralnelia.gkbd.language.LanguagePackManager;
import com.ralnelia.gkbd.loader.SkinLoader;
import com.ralnelia.gkbd.purchase.PurchaseManager;
import com.ralnelia.gkbd.settings.SettingsStore;
import com.ralnelia.gkbd.skin.LabelKeyStyle;
import com.ralnelia.gkbd.skin.Skin;
import com.ralnelia.gkbd.util.ArrowDrawable;
import com.ralnelia.gkbd.util.DrawUtils;
import com.ralnelia.gkbd.util.InputConnectionHelper;
import com.ralnelia.gkbd.util.RecycledStringBuilder;
import com.ralnelia.gkbd.util.ResourceResolver;
import com.ralnelia.gkbd.util.StringUtils;
import com.ralnelia.gkbd.util.cache.PooledRect;
import com.ralnelia.gkbd.util.cache.RectPool;
import com.ralnelia.gkbd.feedback.SoundFeedback;
import com.ralnelia.gkbd.feedback.SoundManager;
import com.ralnelia.gkbd.feedback.VibrationFeedback;
import com.ralnelia.gkbd.view.KeyboardLayoutMetrics;
import com.ralnelia.gkbd.view.effect.BaseEffect;
import com.ralnelia.gkbd.view.popup.MenuPopup;
import com.ralnelia.input.koreanlite.TSGlobalIME;
import com.ralnelia.input.koreanlite.TSKeyboardSettingActivity;
import com.ralnelia.input.koreanlite.TSVoiceInputActivity;

import java.util.ArrayList;

public class KeyboardView2 extends View implements BaseEffect.Drawer {

    /**
     * Holds the view built most recently, assigned only in the constructor and returned by
     * getInputView; release does not clear it.
     */
    private static KeyboardView2 instance;

    /**
     * Shared view state: the automata, the pixel buffers, the popups, the layoutHelper timer
     * queue, the touch tracker and scratch rectangles. Almost every method here goes through it.
     */
    public KeyboardViewManager viewState;
    /**
     * Merges redraw requests: invalidateKeyboard and ViewHandler.requestRedraw only invalidate
     * while this is false, and onDraw clears it when it finishes, so a burst of requests leads to
     * a single frame.
     */
    private boolean redrawPending = false;

    /**
     * Layout list whose getSelected() gives the active layout; it is null before onStartInput and
     * again after release, and most users check for that.
     */
    public KeyLayoutList keyboardSet;
    public int keyboardMode; // 0: main keyboard, 1: keypad
    private TSSuggestAI suggestionAI;
    /**
     * Custom enter-key text taken from EditorInfo.actionLabel in onStartInput; null means
     * drawActionLabel falls back to the skin's enter icon.
     */
    private String actionLabel;
    // action label shortened to fit the enter key
    private String cachedActionLabel;

    /**
     * Copied from the dictionary setting in loadSettings; when false, getSuggestionAI returns null
     * and updateSuggestionAI builds no TSSuggestAI.
     */
    private boolean suggestionEnabled;
    /**
     * Turns the user and AI dictionaries on or off in TSSuggestAI, and keeps a TSSuggestAI whose
     * setInput failed. It is forced false when suggestionEnabled is off.
     */
    private boolean suggestMode;
    /**
     * Loaded from the key-sound setting; when true, loadSettings creates autoCorrector, and
     * together with learningEnabled it enables per-key sounds through SoundManager.
     */
    private boolean predictionEnabled;
    /**
     * Loaded from isUseKeyToSound. When both this and predictionEnabled are set, prepareKeySounds
     * loads sounds for the current language, and ensurePrediction no longer plays the default
     * click on touch down.
     */
    private boolean learningEnabled;
    /**
     * Key tone name passed to SoundFeedback.getInstance whenever autoCorrector is created.
     */
    private String dictionaryName;
    /**
     * Volume given both to SoundFeedback and to SoundManager. A value of 0 stops
     * ensurePrediction(true) from playing anything.
     */
    private int predictionLevel;
    /**
     * Alpha from 0 to 255 for unpressed key background images, computed by setTransparent; pressed
     * keys always use 255.
     */
    private int currentAlpha = 255;
    /**
     * Set only by prepareKeySounds, and only after a load attempt was made; isPredictionActive
     * needs it.
     */
    private boolean dictionaryReady;
    /**
     * Vibration setting; when true, loadSettings fetches spellChecker and updateWithKey vibrates
     * on each feedback call.
     */
    private boolean spellCheckEnabled;
    /**
     * Vibration level handed to VibrationFeedback.setLevel.
     */
    private int candidateLevel;
    /**
     * Key-bubble setting; updatePopupState shows or dismisses the symbol popup only when this is
     * true.
     */
    private boolean popupEnabled;

    /**
     * True when PurchaseManager reports a purchase, in which case spaceDisabled is never set.
     */
    private boolean legacyMode;
    /**
     * Set from isTrialExpired for users without a purchase; together with altKeyboard being false,
     * every onKeyPress opens the purchase screen instead of typing.
     */
    private boolean spaceDisabled;
    /**
     * Licence flag that overrides spaceDisabled in onKeyPress.
     */
    private boolean altKeyboard;
    /**
     * When true, onCharInput adds a trailing space to text the automata did not take.
     * applyKeyboardLabels sets it and clears it for web, email and password fields.
     */
    private boolean appendSpace;
    /**
     * Set by markKeyPressed during a touch dispatch; handleMultiTouch clears it before dispatching
     * and checks it afterwards to refresh the bubble and redraw.
     */
    private boolean keyMarked;

    /**
     * Delay in milliseconds before a held key counts as long-pressed; space uses the shorter
     * longPressDelay. It is static, so it applies to every instance.
     */
    public static long pressDelay = 400L;
    /**
     * Vertical shift subtracted from touch Y in findKeyAt. It is computed as 3% of the view height
     * the first time it is still 0, so a height of 300 gives 9 pixels.
     */
    private float topOffset;
    /**
     * Trace effect created by loadSettings only when tracing is enabled; null otherwise, and every
     * user checks for null.
     */
    public BaseEffect candidateView;
    /**
     * Loaded from the language-guide setting; the first space press on a multi-layout set shows a
     * toast once and clears this.
     */
    private boolean initialSpaceEnabled = true;

    /**
     * Click-sound player; loadSettings sets it to null and may rebuild it, and ensurePrediction
     * creates it on demand.
     */
    private SoundFeedback autoCorrector;
    /**
     * Vibration player used by updateWithKey; null when vibration is off or after release.
     */
    private VibrationFeedback spellChecker;

    /**
     * Layout returned by the automata (InputState.lastKey) that temporarily replaces the selected
     * layout in getCurrentKeyboard.
     */
    private KeyLayout privateKeyboard;
    private EditorInfo editorInfo;
    /**
     * Settings menu opened from key 122; non-null only while it is shown.
     */
    private MenuPopup popupKeyboard;
    /**
     * Timer helper for key repeat and effects. Its longPressDelay field holds the trace effect
     * timing, not a touch delay. It is set to null by release.
     */
    public KeyRepeatTimer eventHandler;
    /**
     * Long-press delay for the space key, 200 ms against 400 ms for other keys, so sliding on
     * space reacts sooner.
     */
    private static long longPressDelay = 200L;
    /**
     * True for CJK layouts, set in resetKeyboard and passed to keyPopup.showKey.
     */
    private boolean composingDisabled;

    /**
     * Parent view cached on the first ACTION_DOWN; told to stop intercepting between a handled
     * press and the matching ACTION_UP.
     */
    private ViewGroup parentGroup;
    /**
     * Cached enter-key label size; 0 means not computed yet. onStartInput resets it so a new
     * field's label is measured again.
     */
    private float labelTextSize;
    /**
     * When set, a plain (not long-pressed) release skips effects and the key press, because a
     * gesture already handled the touch.
     */
    private boolean touchConsumedByGesture;

    // touch
    private ArrayList<GestureTracker> touchStates;
    /**
     * Key last passed to markKeyPressed with pressed true during the current dispatch; read by
     * handleMultiTouch to show the key bubble.
     */
    private KeyDefinition pressedKey;
    /**
     * Layout metrics from the IME whose keyboardSize gives the measured size in onMeasure.
     */
    private KeyboardLayoutMetrics themeHolder;
    /**
     * Set by updateBadgeState when a newer online skin list exists; onDraw then draws a badge on
     * the settings key and the menu receives it.
     */
    private boolean showBadge;

    /**
     * Number of valid entries in pointerIds. Both are static, so pointer bookkeeping is shared by
     * all instances.
     */
    private static int activePointers = 0;
    private static int[] pointerIds;
    /**
     * Set at the end of release; onDraw, onMeasure and handleMultiTouch check it.
     */
    private boolean released;
    /**
     * Badge image loaded lazily once and kept for all instances.
     */
    private static Drawable badgeDrawable;

    /**
     * Two label drawables for the slidable key being touched, index 0 for the key face and 1 for
     * its hint. It is null when no slidable key is active, and updateKeyState and onTouchRelease
     * replace or clear it.
     */
    private KeyLabelDrawable[] keyboardWindow;
    /**
     * Reused for drawing arrow keys so onDraw does not allocate; hintArrowDrawable serves hint
     * images in getKeyDrawable in the same way.
     */
    private ArrowDrawable arrowDrawable;
    private ArrowDrawable hintArrowDrawable;

    /**
     * Key codes treated as shift by isShiftCode; onKeyPress skips activating the automata for
     * them.
     */
    static final int[] shiftKeyCodes = {
            KeyEvent.KEYCODE_SHIFT_LEFT, KeyEvent.KEYCODE_SHIFT_RIGHT
    };

    /**
     * The KeyRepeatTimer has to exist before loadSettings, which writes
     * eventHandler.longPressDelay and arms or disarms it through collapseCandidates.
     */
    public KeyboardView2(Context context) {
        super(context);
        KeyboardView2.instance = this;
        this.viewState = KeyboardViewManager.getInstance(this);
        this.eventHandler = new KeyRepeatTimer(this);
        this.touchStates = new ArrayList<GestureTracker>();
        DisplayInfo.getInstance(context);
        loadSettings();
    }

    /**
     * Returns the instance registered by the latest constructor, or null if none has been built.
     */
    public static KeyboardView2 getInputView(){
        return instance;
    }

    /**
     * Hands a hardware key to the automata. A null InputState means it did not take the key, so
     * the automata is set active and false lets the caller process the key; otherwise the result
     * is applied and true is returned.
     */
    public boolean onKeyEvent(int keyCode, KeyEvent event){
        if(viewState.automata!=null){
            InputState inputState = viewState.automata.onKeyEvent(keyCode, event);
            if(inputState==null){
                viewState.automata.setActive(true);
                return false;
            }
            applyAutomataResult(viewState.automata,inputState);
            return true;
        }
        return false;
    }

    /**
     * Reloads every feedback, effect and dictionary option from SettingsStore, then redraws.
     * Feedback objects are dropped first so they are rebuilt with the new settings.
     */
    public void loadSettings() {
        // Stops a running trace effect before candidateView may be replaced further down.
        collapseCandidates();
        autoCorrector = null;
        spellChecker = null;
        SettingsStore settings = SettingsStore.getInstance(getContext());
        this.initialSpaceEnabled = settings.isNeedLangGuide();
        this.popupEnabled = settings.isUseKeyBubble();
        this.predictionEnabled = settings.isUseKeySound();
        this.dictionaryName = settings.getKeyTone();
        this.predictionLevel = settings.getKeyToneVol();
        this.learningEnabled = settings.isUseKeyToSound();
        this.spellCheckEnabled = settings.isUseKeyVib();
        this.candidateLevel = settings.getKeyVibDuration();
        // Transparency applies only to custom skins; setTransparent(0) gives currentAlpha 255, so
        // default skins stay opaque.
        if (settings.isUseCustomSkin()){
            setTransparent(settings.getKeyTransparency());
        } else {
            setTransparent(0);
        }
        if(this.predictionEnabled) {
            this.autoCorrector = SoundFeedback.getInstance(getContext(), this.dictionaryName);
            this.autoCorrector.setVolume(this.predictionLevel);
        }
        if (spellCheckEnabled){
            spellChecker = VibrationFeedback.getInstance(getContext());
            if (spellChecker!=null){
                spellChecker.setLevel(this.candidateLevel);
            }
        }
        themeHolder = TSGlobalIME.getInstance().getLayoutMetrics();
        // The effect delay is reset to 0 so that, with tracing off, updateEffects (which needs at
        // least 5) never runs the effect.
        this.eventHandler.longPressDelay = 0;
        this.candidateView = null;
        if (settings.isUseTrace()) {
            // The trace duration becomes duration*100/10, so a setting of 3 gives 30, and any
            // setting of 1 or more passes the ≥5 check in updateEffects.
            int eventDelay = settings.getTraceDuration() * 100;
            this.eventHandler.longPressDelay = (int) (((double) eventDelay) / 10.0d);
            this.candidateView = BaseEffect.create(getContext(), settings.getTraceEffect());
        }
        this.suggestionEnabled = settings.isUseDic();
        if (this.suggestionEnabled) {
            this.suggestMode = settings.isUseAidic();
            // An existing TSSuggestAI gets the new dictionary flags at once; a new one is set up
            // by updateSuggestionAI on the next resetKeyboard.
            if (this.suggestionAI != null) {
                this.suggestionAI.enableUserDictionary(this.suggestMode);
                this.suggestionAI.enableAiDictionary(this.suggestMode);
            }
        } else {
            this.suggestMode = false;
        }
        if (this.learningEnabled && this.predictionEnabled) {
            prepareKeySounds();
        }
        // Re-measures, repaints the key buffers and invalidates, because transparency and effects
        // may have changed.
        requestLayout();
        updateCandidates();
        invalidateKeyboard();
    }

    /**
     * Rebuilds suggestionAI for the selected language. It is null when suggestions are off or the
     * language has privateDic set. If setInput fails for the language pack, the instance is kept
     * only when suggestMode is on, and any kept instance has both dictionaries toggled to
     * suggestMode.
     */
    private void updateSuggestionAI() {
        this.suggestionAI = null;
        if (this.suggestionEnabled && (!isCurrentLanguageDisabled())) {
            this.suggestionAI = TSSuggestAI.getInstance(getContext());
            LanguagePack layout = LanguagePackManager.getInstance(getContext()).findPack(getCurrentLangageCode());
            if (!(this.suggestionAI == null || this.suggestionAI.setInput(layout))) {
                if( !this.suggestMode ){
                    this.suggestionAI = null;
                }
            }
            if (this.suggestionAI != null) {
                this.suggestionAI.enableUserDictionary(this.suggestMode);
                this.suggestionAI.enableAiDictionary(this.suggestMode);
            }
        }
    }

    /**
     * Brings the view back to the selected layout: pending popup dismissal is cancelled, the
     * private layout is dropped, labels and layout are reapplied, shift is cleared, suggestions
     * are rebuilt and all keys are repainted.
     */
    public void resetKeyboard(){
        if(this.viewState.symbolPopup!=null){
            viewState.layoutHelper.cancelPopup();
            this.viewState.symbolPopup.dismiss();
        }
        this.composingDisabled = false;
        this.cachedActionLabel = null;
        // Cleared before getCurrentKeyboard so the labels and layout below come from the selected
        // layout, not from an automata overlay.
        setPrivateKeyboard(null);
        KeyLayout currentLayout = getCurrentKeyboard();
        if(currentLayout != null){
            // CJK layouts turn composing off for the key popup, which receives this flag in
            // showKeyPopup.
            this.composingDisabled = LanguageInfo.isCjk(currentLayout.languageCode);
            applyKeyboardLabels(currentLayout);
            this.viewState.applyLayout(currentLayout);
        }
        if(learningEnabled && predictionEnabled){
            prepareKeySounds();
        }
        // Shift goes back to off (0) on every reset, so switching layouts never carries shift
        // over.
        DisplayInfo.getInstance(getContext()).setShiftState(0, false);
        updateSuggestionAI();
        // Drops any slide labels kept from the previous layout before repainting.
        this.keyboardWindow = null;
        updateCandidates();
        invalidateKeyboard();
    }

    /**
     * Returns the suggestion engine only when suggestions are on and the field's variation is not
     * one of the three text password variations. With no editorInfo the variation is 0, so the
     * engine is returned.
     */
    public TSSuggestAI getSuggestionAI(){
        if(!this.suggestionEnabled){
            return null;
        }
        int inputVariation = 0;
        if(editorInfo != null)
            inputVariation= editorInfo.inputType & InputType.TYPE_MASK_VARIATION;
        if(inputVariation==InputType.TYPE_TEXT_VARIATION_PASSWORD
                || inputVariation==InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD
                || inputVariation==InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)
            return null;
        return this.suggestionAI;
    }

    /**
     * Returns the language's privateDic flag, which updateSuggestionAI uses to block suggestions.
     * It is false when there is no layout or the language is unknown.
     */
    public boolean isCurrentLanguageDisabled(){
        String currentLanguage = getCurrentLangageCode();
        LanguageInfo language = LanguageList.getInstance().findLanguage(currentLanguage);
        if( language != null ){
            return language.privateDic;
        }
        return false;
    }

    /**
     * Offers committed text to the automata first. If it yields a state, that state is applied and
     * true is returned. Otherwise the automata is set active, composing text is cleared and the
     * text is sent directly, followed by a space when appendSpace is set.
     */
    public boolean onCharInput(int key, CharSequence text, boolean alwaysAppend){
        isCurrentLanguageDisabled();
        boolean supressed=false;
        InputState state;
        if( viewState.automata != null ){
            state = viewState.automata.onCharEvent(key, text, alwaysAppend );
            if( state != null ){
                applyAutomataResult(viewState.automata,state);
                supressed = true;
            }
        }
        if(!supressed){
            TSGlobalIME instance = TSGlobalIME.getInstance();
            if(viewState.automata != null)
                viewState.automata.setActive(true);
            instance.setComposing(null, false);
            if(appendSpace )
                instance.sendString(text + " ", 0, 0);
            else
                instance.sendString(text, 0, 0);
        }
        return supressed;
    }

    /**
     * Installs a new layout list and mode and then calls resetKeyboard. In main mode with two or
     * more layouts, it also keeps the stored non-English main language in step with the selection.
     */
    public void setKeyboardSet(KeyLayoutList layoutList,int mode){
        this.keyboardSet = layoutList;
        this.keyboardMode = mode;
        if(keyboardMode==0 && keyboardSet != null && keyboardSet.size()>1){
            KeyLayout currentKeyboard = keyboardSet.getSelected();
            SettingsStore settingsInstance = SettingsStore.getInstance(getContext());
            if(currentKeyboard != null && settingsInstance != null){
                // While English is selected, the stored language is replaced only when it is
                // missing from this set, by the first non-English layout found. For example, a
                // stored "ja" with only "en" and "ko" layouts becomes "ko".
                if("en".equals(currentKeyboard.languageCode)){
                    String languageCode = settingsInstance.getMainLangExceptEng();
                    if(keyboardSet.findByLanguage(languageCode)==null){
                        KeyLayout keyboard = keyboardSet.findNonEnglish();
                        if(keyboard != null){
                            settingsInstance.setMainLangExceptEng(keyboard.languageCode);
                        }
                    }
                }else
                    settingsInstance.setMainLangExceptEng(currentKeyboard.languageCode);    // remember the last non-English layout
            }
        }

        Context context = getContext();
        DisplayInfo dpInfo = DisplayInfo.getInstance(context);
        // Voice counts as available when DisplayInfo is null or voice input is enabled, and also
        // the platform speech recognizer exists; the result goes to every layout through
        // setShiftedAll.
        boolean useVoice = (dpInfo == null || dpInfo.isVoiceInputEnabled())&&SpeechRecognizer.isRecognitionAvailable(context);
        if(this.keyboardSet != null){
            this.keyboardSet.setShiftedAll(useVoice);
        }
        resetKeyboard();
    }

    /**
     * Measures from the layout metrics: resolveSize keeps keyboardSize for UNSPECIFIED, caps it at
     * the spec for AT_MOST and uses the spec size for EXACTLY.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if(released){
            super.onMeasure(widthMeasureSpec,widthMeasureSpec);
            return;
        }
        // The size comes from the layout metrics; after release the width spec is passed for both sides.
        setMeasuredDimension(resolveSize(themeHolder.keyboardSize.x, widthMeasureSpec), resolveSize(themeHolder.keyboardSize.y, heightMeasureSpec));
    }

    /**
     * Maps a view point to an enabled key of the current layout after removing topOffset; returns
     * null with no layout, on a miss or for a disabled key.
     */
    protected KeyDefinition findKeyAt(float touchX, float touchY) {
        if (this.topOffset == 0.0f) {
            this.topOffset =getHeight() * 0.03f;
        }
        float touchY2 = touchY - this.topOffset;
        KeyLayout keyboard = getCurrentKeyboard();
        if (keyboard == null) {
            return null;
        }
        KeyDefinition key = keyboard.findKeyAtPoint((int) touchX, (int) touchY2);
        if (key == null) {
            return null;
        }
        if (!key.isEnabled()) {
            return null;
        }
        return key;
    }

    /**
     * A private layout can change the whole key set, so the buffers are repainted both when one is
     * set and when one is removed. null replacing null does no work.
     */
    protected void setPrivateKeyboard(KeyLayout b) {
        // refresh when a private keyboard is removed or set
        boolean needRefresh = this.privateKeyboard != null;
        this.privateKeyboard = b;
        if (b != null) {
            needRefresh = true;
        }
        if (needRefresh) {
            refreshKeyboard();
        }
    }

    public void requestRefresh(){
        refreshKeyboard();
    }

    /**
     * Cancels the pending long-press timer that startTouchTimer queued on layoutHelper.
     */
    public void cancelLongPress() {
        if (viewState != null && viewState.layoutHelper != null){
            viewState.layoutHelper.cancelTouch();
        }
    }

    /**
     * Only one long-press timer is pending at a time: any earlier one is cancelled before the
     * tracker is queued with the new delay.
     */
    protected void startTouchTimer(GestureTracker tracker, long delay) {
        cancelLongPress();
        if (viewState != null && viewState.layoutHelper != null) {
            viewState.layoutHelper.sendTouchEvent(tracker, delay);
        }
    }

    /**
     * Hands the tracker to KeyRepeatTimer so a held key keeps acting; hidePressPopup clears it
     * with false and null.
     */
    protected void showPressPopup(GestureTracker tracker) {
        if (eventHandler != null) {
            eventHandler.setGesture(true, tracker);
        }
    }

    protected void hidePressPopup(){
        if (eventHandler != null) {
            eventHandler.setGesture(false, null);
        }
    }

    /**
     * Runs when a tracker's long-press timer fires (handler message 0x00). A non-repeating key
     * gets a long press, after which the pressed look and the tracker are cleared. A repeating key
     * is pressed once normally and then repeated through showPressPopup. A missing key or a
     * slidable non-space key only cancels the timer.
     */
    protected void onTouchUp(GestureTracker tracker) {
        if (tracker == null) {
            return;
        }
        KeyDefinition key = tracker.pressedKey;
        // slidable keys other than space are handled by the slide logic
        boolean handleKey = key != null && !(key.slidable && key.keyCode != KeyEvent.KEYCODE_SPACE);
        if(handleKey){
            if (!key.isAutoRepeat()) {
                onKeyPress(key, true, 0);
                updateKeyState(null, false);
                tracker.reset();
                invalidateKeyboard();
            } else {
                onKeyPress(key, false, 0);
                showPressPopup(tracker);
            }
        }else{
            cancelLongPress();
        }
    }

    /**
     * Trackers are indexed by pointer id, so the list grows until that index exists. For example,
     * id 3 with one tracker present adds trackers 1, 2 and 3.
     */
    private GestureTracker getTouchState(int pointerId) {
        ArrayList<GestureTracker> states = this.touchStates;
        for (int i = states.size(); i <= pointerId; i++) {
            states.add(new GestureTracker(i, this));
        }
        return states.get(pointerId);
    }

    /**
     * Fallback without multi-touch support: only tracker 0 is used, and only the unmasked DOWN,
     * MOVE and UP actions are handled. Pointer and cancel actions return false.
     */
    private boolean onSingleTouch(MotionEvent event) {
        int action = event.getAction();
        long eventTime = event.getEventTime();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP) {
            int x = (int) event.getX();
            int y = (int) event.getY();
            GestureTracker gestureState = getTouchState(0);
            if (action == MotionEvent.ACTION_DOWN) {
                return gestureState.press(x, y, eventTime);
            }
            if (action == MotionEvent.ACTION_UP) {
                return gestureState.release(x, y, eventTime);
            }
            if (action == MotionEvent.ACTION_MOVE) {
                return gestureState.move(x, y, eventTime);
            }
        }
        return false;
    }

    // tracks at most two pointers
    private static void addPointer(int id) {
        // The first pointer ever allocates the two-slot array and resets the count. Once two ids
        // are held, further pointers are ignored, so hasPointer rejects them and their events are
        // dropped.
        if (pointerIds == null) {
            pointerIds = new int[2];
            activePointers = 0;
            pointerIds[activePointers++] = id;
        } else if (activePointers < 2) {
            pointerIds[activePointers++] = id;
        }
    }

    /**
     * Only the count is reset; stale ids stay in the array but lie beyond activePointers, so
     * hasPointer no longer sees them.
     */
    private static void resetPointers() {
        activePointers = 0;
    }

    /**
     * Linear search over the tracked ids, of which there are at most two.
     */
    private static boolean hasPointer(int id) {
        int validPointers = activePointers;
        int[] ids = pointerIds;
        for (int i = 0; i < validPointers; i++) {
            if (ids[i] == id) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sends one motion event to the trackers of the pointers it concerns and returns whether any
     * of them used it. After dispatch it refreshes the bubble and redraw when a key was marked,
     * and manages popup dismissal and parent interception around the press.
     */
    private boolean handleMultiTouch(MotionEvent event) {
        if (released) {
            return false;
        }
        // The device-wide multi-touch flag decides between the single-pointer and the per-pointer
        // path.
        if (!DeviceInfoText.multiTouch) {
            return onSingleTouch(event);
        }
        int touchCount = event.getPointerCount();
        int motionAction = event.getActionMasked();
        int x;
        int y;
        long eventTime = event.getEventTime();
        boolean result = false;
        // The coordinates of the pointer that changed are read once; move events below use each
        // pointer's own coordinates.
        int currentPointerIndex = event.getActionIndex();
        int currentPointerId = event.getPointerId(currentPointerIndex);
        x = (int) event.getX(currentPointerIndex);
        y = (int) event.getY(currentPointerIndex);
        // Cleared before dispatch so that any markKeyPressed call made while the trackers handle
        // this event is detected below.
        this.keyMarked = false;
        this.pressedKey = null;
        if (motionAction == 2) { // Handle move events
            result = false;
            // A MOVE carries every pointer, so each tracked pointer is moved and untracked ones
            // are skipped.
            for (int i = 0; i < touchCount; i++) {
                int pointerId = event.getPointerId(i);
                if (hasPointer(pointerId) && getTouchState(pointerId).move((int) event.getX(i), (int) event.getY(i), eventTime)) {
                    result = true;
                }
            }
        } else {
            if (motionAction == MotionEvent.ACTION_DOWN || motionAction == MotionEvent.ACTION_POINTER_DOWN) {
                // A new gesture starts with an empty pointer list before the first pointer is
                // added; POINTER_DOWN only adds.
                if (motionAction == MotionEvent.ACTION_DOWN) {
                    resetPointers();
                }
                addPointer(currentPointerId);
            }
            if (hasPointer(currentPointerId)) {
                GestureTracker gestureState = getTouchState(currentPointerId);
                switch (motionAction) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_POINTER_DOWN:
                        result = gestureState.press(x, y, eventTime);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_POINTER_UP:
                        result = gestureState.release(x, y, eventTime);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        result = gestureState.cancel(x, y, eventTime);
                        break;
                    default:
                        result = false;
                        break;
                }
            }
            // Clears the pointer list once the last finger lifts, after that pointer's release has
            // been dispatched.
            if (motionAction == MotionEvent.ACTION_UP) {
                resetPointers();
            }
        }
        // One redraw per event covers all keys marked during dispatch; the bubble follows the last
        // pressed key.
        if (this.keyMarked) {
            if (this.pressedKey != null) {
                updatePopupState(pressedKey);
            }
            invalidateKeyboard();
        }
        boolean pressedNonRepeatKey = motionAction == MotionEvent.ACTION_DOWN || motionAction == MotionEvent.ACTION_POINTER_DOWN;
        if (pressedNonRepeatKey && result) {
            // A handled press cancels a queued symbol-popup dismissal so the new key can show its
            // bubble. symbolPopup is assumed non-null here.
            if (viewState.symbolPopup.isShowing()) {
                viewState.layoutHelper.cancelPopup();
            }
            if (motionAction == MotionEvent.ACTION_DOWN) {
                // On the first finger down the parent is told not to steal the gesture, so
                // scrolling containers do not take key slides.
                if (parentGroup == null) {
                    parentGroup = (ViewGroup)getParent();
                }
                if (parentGroup != null) {
                    parentGroup.requestDisallowInterceptTouchEvent(true);
                }
            }
        }
        // On the final lift the symbol popup is queued for dismissal with no delay, and the parent
        // may intercept again.
        if (motionAction == MotionEvent.ACTION_UP) {
            if (viewState.symbolPopup.isShowing()) {
                viewState.layoutHelper.schedulePopup();
            }
            if (parentGroup != null) {
                parentGroup.requestDisallowInterceptTouchEvent(false);
            }
        }
        return result;
    }

    /**
     * Handles the touch on the keyboard first; its result is returned even when the event is also
     * forwarded to a visible key popup that is not being pressed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = this.handleMultiTouch(event);
        float x = event.getX();
        float y = event.getY();

        // forward the touch to the shown key popup in its own coordinates
        if ( viewState.keyPopup != null && !viewState.keyPopup.isPressing() && viewState.keyPopup.isShowing() )  {
            // The point is turned into screen coordinates and then into the popup content's
            // coordinates. For example, a view at (0,1000), popup content at (100,800) and a touch
            // at (50,30) give (50,1030) and then (-50,230). The single-pointer copy is recycled
            // once delivered.
            int[] viewLocation = DrawUtils.getLocationOnScreen(this);
            x = x + viewLocation[0];
            y = y + viewLocation[1];
            View viewToGetClick = viewState.keyPopup.getContentView();
            viewLocation = DrawUtils.getLocationOnScreen(viewToGetClick);
            x = x - viewLocation[0];
            y = y - viewLocation[1];
            MotionEvent modifiedEvent = MotionEvent.obtain(
                    event.getDownTime(),
                    event.getEventTime(),
                    event.getAction(),
                    x,
                    y,
                    event.getMetaState()
            );
            viewToGetClick.onTouchEvent(modifiedEvent);
            modifiedEvent.recycle();
        }

        return handled;
    }

    /**
     * Releases, at its last point, every tracker whose press began before the given time, so a new
     * finger ends earlier presses and keys are never held out of order.
     */
    protected void updateTouchTimers(long downTime) {
        ArrayList<GestureTracker> states = touchStates;
        int size = states.size();
        for (int i = 0; i < size; i++) {
            GestureTracker tracker = states.get(i);
            if (tracker != null && tracker.downTime < downTime) {
                tracker.release(tracker.lastPoint.x, tracker.lastPoint.y, tracker.downTime);
            }
        }
    }

    /**
     * Starts a press unless the key popup is open. Older presses are released first, then the
     * pressed look and feedback are applied, timers and repeat are cleared and hit tracking
     * starts. Keys that can long-press or repeat get a timer of 200 ms for space and 400 ms
     * otherwise.
     */
    protected void onTouchDown(GestureTracker tracker, float x, float y) {
        if ( viewState.keyPopup != null && viewState.keyPopup.isShowing() ) {
            return;
        }
        KeyDefinition key = tracker.pressedKey;
        updateTouchTimers(tracker.downTime);

        updateKeyState(key, true);
        cancelLongPress();
        hidePressPopup();
        viewState.touchTracker.start(key, x, y);
        if (isCompositionKey(key) || isRepeatKey(key)) {
            long delay = pressDelay;
            if (key.keyCode == KeyEvent.KEYCODE_SPACE) {
                delay = longPressDelay;
            }
            startTouchTimer(tracker, delay);
        }
        // delete acts immediately on press
        if ( key!= null && key.keyCode == KeyEvent.KEYCODE_DEL){
            // Delete acts on the press itself, which is why onTouchRelease skips it.
            onKeyPress(key, false, 0);
        }
        if (key != null && key.slidable && viewState.automata != null) {
            // Slidable keys also report the start point to the automata so it can follow the
            // slide.
            viewState.automata.onTouchDown(key, x, y);
        }
    }

    /**
     * For a slidable key, a horizontal drag longer than the label's text size turns the touch into
     * a slide: the timer is cancelled and longPressed is reused as the slide flag. The label
     * offset then follows the drag. Other keys restart the timer when the hit tracker reports a
     * change of key.
     */
    protected void onTouchMove(GestureTracker tracker, float x, float y) {
        if ( viewState.keyPopup != null && viewState.keyPopup.isShowing() ) {
            return;
        }
        KeyDefinition key = tracker.pressedKey;
        if (key != null && key.slidable) {
            float delta = tracker.horizontalDrag;
            float absDelta = Math.abs(delta);
            KeyLabelDrawable drawable = null;
            if (this.keyboardWindow != null) {
                drawable = this.keyboardWindow[0] != null ? this.keyboardWindow[0] : this.keyboardWindow[1];
            }
            // The threshold is the text size of the first label drawable present, or 0 when there
            // is none, in which case any drag starts a slide.
            if (!tracker.longPressed && absDelta > (drawable != null ? drawable.getTextSize() : 0.0F)) {
                cancelLongPress();
                hidePressPopup();
                tracker.longPressed = true;
            }
            if (tracker.longPressed) {
                if (drawable != null) {
                    // The drag is turned into a percentage and clamped to ±100; for example, a raw
                    // -130 is drawn as -100. Both the face and hint labels get the same offset.
                    float value = drawable.toPercent(delta);
                    if (value < -100.0F){
                        value = -100.0F;
                    }else  if (value > 100.0F)
                        value = 100.0F;

                    for(int index=0;index<2;index++) {
                        if(null!=this.keyboardWindow[index])
                            keyboardWindow[index].setOffset((int) value);
                    }
                }
                if (viewState.automata != null) {
                    viewState.automata.onTouchMove(key, x, y);
                }
                viewState.symbolPopup.refresh();
                return;
            }
        }
        if (key != null) {
            hidePressPopup();
            long delay = KeyboardView2.pressDelay;
            if (key.keyCode == KeyEvent.KEYCODE_SPACE) {
                delay = KeyboardView2.longPressDelay;
            }
            // A non-zero result from classifyHit means the finger left the tracked key, so the
            // pressed look is reset, the timer restarts and tracking restarts from this point.
            if(0 != viewState.touchTracker.classifyHit(key, x, y)){
                updateKeyState(key, false);
                startTouchTimer(tracker, delay);
                viewState.touchTracker.start(key, x, y);
            }
        }
    }

    /**
     * Ends a touch. The tracker is reset before anything else, even when the key popup then
     * absorbs the release. A slide either switches layout (space) or finishes in the automata; a
     * plain tap resolves the final key and presses it. Slide offsets and the pressed look are
     * always cleared at the end.
     */
    protected void onTouchRelease(GestureTracker tracker, float x, float y) {
        KeyDefinition releasedKey=null;
        boolean longPressed=false;

        if(null!=tracker){
            releasedKey = tracker.pressedKey;
            longPressed = tracker.longPressed;
            tracker.reset();
        }
        if (this.viewState.keyPopup != null && this.viewState.keyPopup.isShowing()) {
            return;
        }
        cancelLongPress();
        if( longPressed ){
            if (releasedKey != null && releasedKey.keyCode == KeyEvent.KEYCODE_SPACE) {
                int offset = 0;
                if (keyboardWindow != null && null != keyboardWindow[0])
                    offset = keyboardWindow[0].getOffset();
                // a long enough slide on space switches the layout
                if (Math.abs(offset) > 30) {
                    // The slide direction decides the step: an offset of 45 moves to the previous
                    // layout (-1), and -45 moves to the next (+1). Offsets of 30 or less in either
                    // direction do nothing.
                    int step = 1;
                    if (offset >= 0)
                        step = -1;

                    KeyLayout keyboardLayout = this.keyboardSet.move(step);
                    resetKeyboard();
                    TSGlobalIME.getInstance().setLanguage(keyboardLayout.languageCode);
                    prepareKeySounds();
                }
            } else if (this.viewState.automata != null && releasedKey != null) {
                InputState inputState = this.viewState.automata.onTouchUp(releasedKey, x, y);
                if (inputState != null) {
                    applyAutomataResult(this.viewState.automata, inputState);
                }
            }
        }else{
            KeyDefinition releaseKey;
            // The release point is checked again only when no key repeat fired: 1 keeps the
            // pressed key, 0 takes the tracker's current key and other values fall back to the
            // pressed key.
            if ( (this.eventHandler == null ||  this.eventHandler.repeatCount <= 0) && releasedKey != null) {
                int classified = viewState.touchTracker.classifyHit(releasedKey, x, y);
                if(classified == 1)
                    releaseKey = releasedKey;
                else if(classified == 0)
                    releaseKey = viewState.touchTracker.getKey();
                else
                    releaseKey = null;
                if( releaseKey == null || releaseKey.isSameKey(releasedKey)) {
                    releaseKey = releasedKey;
                }
            } else {
                releaseKey = releasedKey;
            }
            if(!this.touchConsumedByGesture) {
                updateEffects(releaseKey, TSGlobalIME.getInstance().loadCurrentSkin(), true);
                // delete was already handled on press
                if (releaseKey != null && releaseKey.keyCode != KeyEvent.KEYCODE_DEL) {
                    onKeyPress(releaseKey, false, 0);
                }
            }
        }
        // Slide offsets are zeroed both on the local window and on the shared active labels, which
        // may be the same space-key drawables.
        if ( this.keyboardWindow != null) {
            for (int i = 0; i < 2; i++) {
                if ( this.keyboardWindow[i] != null ) {
                    this.keyboardWindow[i].setOffset(0);
                }
            }
        }
        if ( viewState.activeLabels != null ) {
            for (int i = 0; i < 2; i++) {
                if ( viewState.activeLabels[i] != null) {
                    viewState.activeLabels[i].setOffset(0);
                }
            }
        }
        updateKeyState(null, false);
        this.keyboardWindow = null;
        hidePressPopup();
    }

    /**
     * When showKey is set, feedback for the key is played. The slide labels are then rebuilt for
     * the key: the shared active labels for space, the automata's popup items for other typed
     * slidable keys, and none otherwise. A null key only clears them.
     */
    protected void updateKeyState(KeyDefinition key, boolean showKey) {
        if (key != null && showKey) {
            updateWithKey(key, true);
        }
        this.keyboardWindow = null;
        if (key != null) {
            int keyboardCount = 0;
            if (this.keyboardSet != null) {
                keyboardCount = this.keyboardSet.size();
            }

            if (this.initialSpaceEnabled && key.keyCode == KeyEvent.KEYCODE_SPACE && keyboardCount>1) {
                TSGlobalIME.getInstance().showCustomToast();
                this.initialSpaceEnabled = false;
            }

            // Space is permanently marked slidable once the set has several layouts, which enables
            // slide-to-switch and the long-press timer for it.
            if ((!key.slidable) && (key.keyCode == KeyEvent.KEYCODE_SPACE) && keyboardCount>1) {
                key.slidable = true;
            }
            if (key.slidable) {
                if (key.keyCode == KeyEvent.KEYCODE_SPACE) {
                    this.keyboardWindow = viewState.activeLabels;
                } else if (key.hasType && viewState.automata != null) {
                    this.keyboardWindow = viewState.automata.getPopupItems(key);
                }
            }
        }
    }

    /**
     * True while any tracker holds a key in long-press or slide mode.
     */
    public boolean hasActiveTouch() {
        ArrayList<GestureTracker> states = this.touchStates;
        int stateCount = states.size();
        for (int i = 0; i < stateCount; i++) {
            GestureTracker tracker = states.get(i);
            if (tracker != null && tracker.pressedKey != null && tracker.longPressed) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the view to idle. The automata's setActive receives the commit flag, and the overlay
     * layout, pressed look, timers, repeat, key popup, settings menu and text popup are all
     * cleared.
     */
    public synchronized void resetState(boolean commit) {
        if(viewState.automata != null)
            viewState.automata.setActive(commit);
        setPrivateKeyboard(null);
        updateKeyState(null, false);
        cancelLongPress();
        hidePressPopup();
        showKeyPopup(null, false);
        showPopupKeyboard(null, false);
        if(this.viewState.textPopup!=null)
            viewState.textPopup.dismissPopup();
    }

    public void clearState(){
        resetState(true);
    }

    /**
     * The badge shows only when a skin list version is known (non-zero) and is newer than the one
     * the user last saw.
     */
    private void updateBadgeState() {
        this.showBadge = false;
        long versionInfo = SkinLoader.getListVersion(getContext());
        if(versionInfo == 0){
            return;
        }
        if (SettingsStore.getInstance(getContext()).getOnlineSkinVersionShown() < versionInfo) {
            this.showBadge = true;
        }
    }

    /**
     * Prepares the view for a new editor field. Purchase flags and the badge come first, then
     * editorInfo is stored before setKeyboardSet, because resetKeyboard reads it when applying
     * labels. The enter label and the label size cache are reset afterwards, and labels are
     * applied again with the action text in place. editorInfo must not be null.
     */
    public void onStartInput(EditorInfo editorInfo, KeyLayoutList keyboardSet,int mode){
        PurchaseManager purchaseManager = PurchaseManager.getInstance(getContext());
        this.legacyMode = purchaseManager.isPurchased();
        this.spaceDisabled = false;
        this.altKeyboard = false;
        if (!this.legacyMode) {
            this.spaceDisabled = purchaseManager.isTrialExpired();
        }
        if (!this.altKeyboard) {
            this.altKeyboard = purchaseManager.isLicensed();
        }
        updateBadgeState();

        this.editorInfo = editorInfo;
        setKeyboardSet(keyboardSet, mode);
        this.actionLabel = null;
        this.cachedActionLabel = null;
        this.labelTextSize = 0.0f;
        if (!StringUtils.isEmpty(editorInfo.actionLabel)) {
            this.actionLabel = editorInfo.actionLabel.toString();
        }

        applyKeyboardLabels(getCurrentKeyboard());
        updateCandidates();
        invalidateKeyboard();
    }

    /**
     * The screen size picks the web-key text through getWebSuffix.
     */
    private  String getWebUrlKeyLabel(){
        Point windowSize = InputConnectionHelper.getInstance().getScreenSize();
        return getWebSuffix(windowSize.x,windowSize.y);
    }

    private void updateUrlKey(int p1,int p2){
        KeyLayout keyboard = getCurrentKeyboard();
        if(keyboard==null)return;
        int state =keyboard.getState();
        if(state!=2 && state!=32){
            return;
        }
        KeyDefinition keyUrl = keyboard.findKeyByCode(129);
        if(keyUrl==null) return;
        String label = getWebSuffix(p1,p2);
        if(!label.equals(keyUrl.label)){
            keyUrl.setLabel(label,label);
            refreshKeyboard();
        }
    }

    /**
     * Adjusts the layout for the current field: the input state, the language-switch key text, the
     * emoji key in keypad mode, the role of key 129 and whether committed text gets a trailing
     * space. It does nothing without a layout, settings or a layout list.
     */
    private void applyKeyboardLabels(KeyLayout layout) {
        SettingsStore settings = SettingsStore.getInstance(getContext());
        if (layout != null && settings != null && keyboardSet!=null ) {
            this.appendSpace = true;
            // Auto-capitalisation is requested only for the main keyboard with two or more
            // layouts; keypads and single layouts ask with false.
            boolean autoCap = keyboardMode==0 && keyboardSet.size()>1 ? settings.isUseAutocap() : false;
            int variation = ImeModes.getInputMode(this.editorInfo, autoCap);
            layout.setState(variation);
            KeyLayout engKeyboard = keyboardSet.findByLanguage("en");
            if (engKeyboard != null) {
                // The English layout's switch key (130) shows the short native name of the stored
                // non-English language it leads back to.
                KeyDefinition keySpace = engKeyboard.findKeyByCode(130);
                if (keySpace!=null) {
                    String label = LanguageList.getNativeAbbr(settings.getMainLangExceptEng());
                    keySpace.setLabel(label, label);
                }
            }
            if (keyboardMode == 1) {
                boolean useEmojiKey = settings.isUseEmojiKey();
                layout.setState(ImeModes.getInputMode(this.editorInfo, useEmojiKey));
                KeyDefinition keyEmoji = layout.findKeyByCode(136);
                if(keyEmoji!=null){
                    keyEmoji.setLabel("EM","EM");
                }
            }
            // Key 129 is reconfigured for every state except 1 and 16: states 2 and 32 get a web
            // suffix, 8 and 128 get "@", 4 and 64 get the tab image, and any other state leaves it
            // blank.
            KeyDefinition keyUrl = layout.findKeyByCode(129);
            if (variation != 1 && variation != 16 && keyUrl!=null) {
                String url=null;
                keyUrl.image = null;
                keyUrl.label=null;
                keyUrl.shiftLabel=null;
                switch(variation) {
                    case 2:
                    case 32:
                        url = getWebUrlKeyLabel();
                        break;
                    case 8:
                    case 128:
                        url="@";
                        break;
                    case 4:
                    case 64:
                        keyUrl.image ="tab";
                        break;
                    default:
                        break;
                }
                keyUrl.setLabel(url,url);
            }
            // Web and email-type states never get an automatic trailing space, and neither do
            // password or email input variations.
            if ( variation == 2 || variation == 8 || variation == 32 || variation == 128 ) {
                this.appendSpace = false;
            }
            if (this.appendSpace && this.editorInfo != null) {
                int inputType = this.editorInfo.inputType & InputType.TYPE_MASK_VARIATION;
                if ( inputType == InputType.TYPE_TEXT_VARIATION_PASSWORD || inputType == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD || inputType == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD || inputType == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS || inputType == InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS ) {
                    this.appendSpace = false;
                }
            }
        }
    }

    /**
     * Tears the view down for good: the pressed look, effects, popups and state are cleared,
     * references are dropped and the repeat timer is stopped. released is set last, after which
     * drawing, measuring and touch handling stop doing their normal work.
     */
    public void release() {
        synchronized (this) {
            updateKeyState(null, false);
        }
        collapseCandidates();
        spellChecker = null;
        if(null != viewState.symbolPopup){
            viewState.symbolPopup.dismiss();
        }
        resetState(true);
        keyboardSet = null;
        editorInfo = null;
        if(null!= viewState.textPopup){
            viewState.textPopup.dismissPopup();
        }
        if(suggestionAI!=null){
            suggestionAI = null;
        }
        if ( eventHandler != null) {
            eventHandler.stop();
            eventHandler = null;
        }
        released = true;
    }

    /**
     * Per-key sounds play only when both sound settings are on and prepareKeySounds has run for
     * the current language.
     */
    protected boolean isPredictionActive() {
        return this.predictionEnabled && this.learningEnabled && this.dictionaryReady;
    }

    /**
     * Plays the language's commit sound; if it does not play, the default click is used instead.
     */
    protected void onWordCommit(String languageCode) {
        if (isPredictionActive() && !SoundManager.getInstance(getContext()).playSound(languageCode)) {
            updatePrediction(null, false);
        }
    }

    /**
     * Plays the key's own sound. An exception counts as not played, so the user still hears the
     * default click.
     */
    protected void onKeyCommit(KeyDefinition key) {
        if (isPredictionActive()) {
            SoundManager soundManager = SoundManager.getInstance(getContext());
            boolean played=false;
            try{
                played = soundManager.playKeyPress(key);
            }catch(Exception e){
            }
            if (!played) {
                updatePrediction(null, false);
            }
        }
    }

    /**
     * Loads the current language's key sounds at the stored volume. dictionaryReady becomes true
     * even when loading throws, so failures fall back to the default click at play time.
     */
    private void prepareKeySounds() {
        this.dictionaryReady = false;
        if (this.learningEnabled && this.predictionEnabled) {
            SoundManager soundManager = SoundManager.getInstance(getContext());
            soundManager.setVolume(this.predictionLevel);
            try{
                soundManager.loadKey(getCurrentLangageCode());
            }catch(Exception ee){
            }
            this.dictionaryReady = true;
        }
    }

    /**
     * Lays out and paints every visible key of the current layout. Landscape counts as compact,
     * and one-hand mode is honoured only in portrait.
     */
    private void drawKeys(Canvas canvas, Paint paint, int width, int height) {
        KeyLayout keyboard = getCurrentKeyboard();
        Skin skin = TSGlobalIME.getInstance().loadCurrentSkin();
        Context context = getContext();
        boolean compactMode = DisplayInfo.getInstance(context).isLandscape();
        boolean oneHandMode = !compactMode ? SettingsStore.getInstance(context).isOneHandMode():false;

        if (keyboard != null) {
            if (this.keyboardSet != null) {
                // All layouts in the set are laid out as well as the current one, so switching
                // layouts does not need a new layout pass.
                this.keyboardSet.layoutAll(viewState.dirtyBounds, compactMode, oneHandMode);
            }
            viewState.dirtyBounds.set(0, 0, width, height);
            keyboard.layoutKeys(viewState.dirtyBounds, compactMode,oneHandMode);

            int rows = keyboard.getVisibleRowCount();
            for (int i = 0; i < rows; i++) {
                int keysInRow = keyboard.getRowKeyCount(i);
                for (int keyIndex = 0; keyIndex < keysInRow; keyIndex++) {
                    drawKey(canvas, paint, keyboard.getKeyAt(i, keyIndex), skin,false);
                }
            }
        }
    }

    // redraws all keys into the primary buffer and copies it into the secondary buffer
    protected void updateCandidates() {
        // Repaints every key into the primary buffer and copies the result into the secondary
        // buffer. It does nothing before the buffers exist, and any running effect is stopped
        // first.
        collapseCandidates();
        if (viewState.primaryBuffer == null) {
            return;
        }
        // The primary buffer stays locked while it is cleared, painted and copied, so the copy
        // never holds a half-painted frame.
        synchronized (viewState.primaryBuffer) {
            viewState.primaryBuffer.resetPaint();
            viewState.primaryBuffer.clear();
            int width = viewState.primaryBuffer.getWidth();
            int height = viewState.primaryBuffer.getHeight();
            drawKeys(viewState.primaryBuffer.getCanvas(), viewState.primaryBuffer.getPaint(), width, height);
            viewState.secondaryBuffer.resetPaint();
            viewState.primaryBuffer.drawTo(viewState.secondaryBuffer.getCanvas());
        }
    }

    /**
     * keyPopup is expected to exist here; only a showing popup is hidden.
     */
    public void dismissPopups() {
        closePopupKeyboard();
        if (viewState.keyPopup.isShowing()) {
            showKeyPopup(null, false);
        }
    }

    /**
     * The IME is told the overlay is gone before the menu is hidden and dropped.
     */
    public void closePopupKeyboard() {
        if (popupKeyboard != null) {
            notifyImeState(true);
            if (popupKeyboard != null) {
                popupKeyboard.showAt(null, false, false);
                popupKeyboard = null;
            }
            invalidateKeyboard();
        }
    }

    /**
     * Draws one key: the skin's normal or pressed background at the view's alpha (pressed keys are
     * always opaque), then the label or icon through the six-argument drawKey. Keys without a skin
     * style are skipped.
     */
    protected void drawKey(Canvas canvas, Paint paint, KeyDefinition key, Skin skin, boolean pressed) {
        if(key == null || skin==null){
            return;
        }
        LabelKeyStyle keySkinInfo = skin.findKeySkin(key);
        if (keySkinInfo == null) { return; }

        int alpha = 255;
        if(!pressed){
            alpha = getCurrentAlpha();
        }
        Drawable image;
        if ( pressed ) {
            image =keySkinInfo.overImage;
        } else {
            image =keySkinInfo.normalImage;
        }
        if (image != null) {
            Rect bounds = key.getBounds();
            image.setAlpha(alpha);
            DrawUtils.drawDrawable(canvas, image, bounds);
        }
        drawKey(canvas, paint, key, keySkinInfo, pressed,0);
    }

    private void updateViewState(boolean loadSkin) {
        if (!legacyMode && viewState != null && viewState.layoutHelper != null) {
            if (loadSkin && isShown()) {
                isEnabled();
            }
        }
    }

    private String getWebSuffix(int p1, int p2){
        if (p1>0 && p2>0)
            return ".com";
        return "www.";
    }

    public void onIdle() {
    }

    /**
     * Stops a running trace effect and asks for a redraw through the layoutHelper.
     */
    public void clearCandidates() {
        if (this.candidateView != null && !this.candidateView.isIdle()) {
            this.candidateView.reset();
            this.viewState.layoutHelper.requestRedraw();
        }
    }

    /**
     * Feeds the released key to the trace effect when it exists and the delay is at least 5. The
     * timer is armed while the effect keeps running; otherwise the effect is stepped once and the
     * timer disarmed. Without an effect only the disarm path runs.
     */
    protected synchronized void updateEffects(KeyDefinition key, Skin skin, boolean show) {
        if (key == null) {
            return;
        }
        if ( (this.eventHandler.longPressDelay >= 5 ) && this.candidateView != null ) {
            if (show) {
                LabelKeyStyle keySkin = skin != null ? skin.findKeySkin(key) : null;
                this.candidateView.updateParticle(key, keySkin, show);
            } else {
                this.candidateView.updateParticle(null, null, false);
            }

            if (!this.candidateView.isIdle()) {
                updateCandidateView(true);
            } else {
                updateCandidateView(false);
            }
            return;
        }
        updateCandidateView(false);
    }

    /**
     * With no effect, or an idle one, the timer is only disarmed. Otherwise the effect advances
     * one tick when not enabled, a redraw is requested and the timer is armed or disarmed to
     * match.
     */
    private synchronized void updateCandidateView(boolean enabled) {
        if(this.candidateView != null ? this.candidateView.isIdle() : true){
            if(eventHandler != null)
                this.eventHandler.setArmed(false);
            return;
        }
        if(!enabled){
            this.candidateView.tick();
        }

        invalidateKeyboard();
        if(this.eventHandler!=null)
            this.eventHandler.setArmed(enabled);
    }

    protected void collapseCandidates(){
        updateCandidateView(false);
    }

    public void setTouchConsumedByGesture(boolean consumed){
        this.touchConsumedByGesture = consumed;
    }

    /**
     * Linear check against shiftKeyCodes, which holds both shift keys.
     */
    public static boolean isShiftCode(int keyCode) {
        int codeLength = shiftKeyCodes.length;
        for (int index = 0; index < codeLength; index++) {
            if (keyCode == shiftKeyCodes[index]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Chooses how to draw a key face. Keys with an image name are drawn as icons, type 0 keys as
     * text, and other keys by key code. A non-zero colorTable overrides the style's text colour.
     */
    @Override
    public void drawKey(Canvas canvas, Paint paint, KeyDefinition key, LabelKeyStyle style, boolean pressed, int colorTable) {
        if (key == null || style ==null) {
            return;
        }
        if (!StringUtils.isEmpty(key.image)){
            drawDefaultKey(canvas, paint, key, style, pressed);
        } else if (key.type == 0) {
            drawTextKey(canvas, paint, key, style, pressed, colorTable);
        } else {
            switch (key.keyCode) {
                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_DPAD_DOWN:
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    drawIconKey(canvas, paint, key, style, pressed, colorTable);
                    break;
                case KeyEvent.KEYCODE_SHIFT_LEFT:
                case KeyEvent.KEYCODE_SHIFT_RIGHT:
                case KeyEvent.KEYCODE_DEL:
                    drawDefaultKey(canvas, paint, key, style, pressed);
                    break;
                case KeyEvent.KEYCODE_SPACE:
                    drawSpaceKey(canvas, paint, key, style, pressed);
                    break;
                case KeyEvent.KEYCODE_ENTER:
                    drawActionLabel(canvas, paint, key, style, pressed, colorTable);
                    break;
                case 122:
                    drawSettingKey(canvas, paint, key, style, pressed);
                    break;
                case 124:
                    drawLabelWithIcon(canvas, paint, key, style, pressed);
                    break;
                case 130:
                    drawSmallLabel(canvas, paint, key, style, pressed);
                    break;
                case 136:
                    drawEmoticonKey(canvas, paint, key, style, pressed);
                    break;
                default:
                    drawTextKey(canvas, paint, key, style, pressed, colorTable);
                    break;
            }
        }
    }

    /**
     * Draws a key's label and long-press hint. Keys with a type are drawn entirely by the
     * automata. Key 127 always gets an ellipsis hint. When the first long key has no label, its
     * image is drawn in the hint area instead of text.
     */
    protected void drawTextKey(Canvas canvas, Paint paint, KeyDefinition key, LabelKeyStyle style, boolean pressed, int colorTable) {
        if (style == null) {
            return;
        }
        KeyLayout keyboard = getCurrentKeyboard();
        if (keyboard == null) { return; }
        if( key.hasType && this.viewState.automata != null){
            this.viewState.automata.draw(canvas,paint,key,style,pressed,colorTable);
            return;
        }
        float textSize = getKeyTextSize(key);
        float longTextSize = keyboard.getSecondaryLabelWidth(key);
        boolean shifted =  DisplayInfo.getInstance(getContext()).isShifted();
        boolean hasLongPressKeys = key.getLongCount(shifted) > 0;

        // With shift on, the shifted label is drawn and may be null, in which case no main label
        // appears.
        String label = shifted ? key.shiftLabel : key.label;
        String minorLabel = null;
        if(key.keyCode == 127){
            minorLabel = "\u2026";
            hasLongPressKeys = true;
        }

        Rect bounds = key.getContentBounds();
        int textColor = pressed ? style.overTextColor : style.textColor;
        if (label != null) {
            if (colorTable != 0) {
                paint.setColor(colorTable);
            }else{
                paint.setColor(textColor);
            }
            paint.setTextSize(textSize);
            if("(+)".equals(label)){
                // drawn half transparent
                int alpha =paint.getAlpha();
                paint.setAlpha(alpha>>1);
                DrawUtils.drawText(canvas, paint, bounds, "(+)", 34);
                paint.setAlpha(alpha);
            }else if (!StringUtils.isEmpty(label)) {
                DrawUtils.drawText(canvas, paint, bounds, label, 34);
            }
        }
        // The hint shows the first long-press key; labels longer than one character shrink the
        // hint to fit its box, and more than one long key adds a small "..." to the face.
        if (hasLongPressKeys) {
            KeyDefinition hintKey = key.getLongKey(0,shifted);
            if (minorLabel == null) {
                hintKey = key.getLongKey(0,shifted);
                minorLabel = shifted ? hintKey.shiftLabel : hintKey.label;
            }
            Rect hintBounds = key.getHintBounds();
            if (!StringUtils.isEmpty(minorLabel)) {
                paint.setColor(pressed ? style.longOverTextColor : style.longTextColor);
                paint.setTextSize(longTextSize);
                if(label != null && label.length()>1){
                    paint.setTextSize(DrawUtils.fitTextSize(paint, minorLabel, hintBounds));
                }
                if (minorLabel.charAt(0) != '_') {
                    DrawUtils.drawText(canvas, paint, hintBounds, minorLabel, 4);
                } else {
                    // underscore-led labels are drawn half a line higher
                    viewState.tmpBounds.set(hintBounds);
                    viewState.tmpBounds.top -= hintBounds.height() / 2;
                    viewState.tmpBounds.bottom -= hintBounds.height() / 2;
                    DrawUtils.drawText(canvas, paint, viewState.tmpBounds, minorLabel, 4);
                }

                if (key.getLongCount(shifted) > 1) {
                    paint.setColor(textColor);
                    paint.setTextSize(textSize*0.5f);
                    DrawUtils.drawText(canvas, paint, bounds, "...", 68);
                }
            } else {
                Drawable hintDrawable = getKeyDrawable(hintKey,pressed,false);
                DrawUtils.drawDrawableRightAligned(canvas, hintDrawable,hintBounds, 100, true);
            }
        }
    }

    /**
     * Gives 3 when no layout is active. An enter key with text gets the largest size fitting 60%
     * of its box, so a 200×100 key is searched within 120×60, and that size is cached until the
     * next onStartInput. Other keys use the layout's fitted size.
     */
    public float getKeyTextSize(KeyDefinition key) {
        KeyLayout keyboard = getCurrentKeyboard();
        if(keyboard == null){
            return 3;
        }
        if(key.keyCode== KeyEvent.KEYCODE_ENTER && !StringUtils.isEmpty(key.label)){
            if(labelTextSize==0){
                Rect bound = key.getBounds();
                labelTextSize = DrawUtils.searchTextSize(viewState.labelPaint,key.label,bound.width()*0.6f,bound.height()*0.6f);
            }
            return labelTextSize;
        }
        return keyboard.getFittedWidth(key);
    }

    /**
     * A non-empty automata label wins; otherwise the shifted or plain key label is used, and an
     * empty result becomes null.
     */
    public CharSequence getKeyLabel(KeyDefinition key) {
        CharSequence label;
        if(viewState.automata!=null){
            label = viewState.automata.getKeyLabel(key,false);
        } else{
            label = null;
        }
        if(!StringUtils.isEmpty(label)){
            return label;
        }
        boolean shifted = DisplayInfo.getInstance(getContext()).isShifted();
        label = shifted ? key.shiftLabel : key.label;
        if(StringUtils.isEmpty(label)){
            return null;
        }
        return label;
    }

    /**
     * Finds the image for a key in a fixed order. Arrow keys in hint mode get a coloured arrow.
     * Slidable non-space keys use their slide labels. Named images try "_over" and then "_normal".
     * Other images depend on the key code, and unknown codes or any exception give null.
     */
    public Drawable getKeyDrawable(KeyDefinition key, boolean over, boolean hint) {
        try {
            Skin skin = TSGlobalIME.getInstance().loadCurrentSkin();
            String code;
            if(hint && ArrowDrawable.isArrowKey(key.keyCode)){
                if(hintArrowDrawable==null)hintArrowDrawable = new ArrowDrawable();
                hintArrowDrawable.setDirection(ArrowDrawable.arrowKeyToDirection(key.keyCode));

                // Black is used whenever the bubble skin cannot supply the key's text colour.
                int color= Color.BLACK;
                try {
                    color = skin.getBubble().getKey(key).textColor;
                } catch (Exception e) {
                }
                hintArrowDrawable.setColor(color);
                return hintArrowDrawable;
            }
            if (key.keyCode != KeyEvent.KEYCODE_SPACE && key.slidable && keyboardWindow != null ) {
                KeyLabelDrawable drawable = (hint ? keyboardWindow[1] : keyboardWindow[0]);
                if (drawable != null) {
                    return drawable;
                }
            }

            if (!StringUtils.isEmpty(key.image)){
                code = over ? key.image+"_over" : key.image+"_normal";
                Drawable d;
                if (skin != null) {
                    d = skin.getDrawable(code);
                    if (d == null && over) {
                        d = skin.getDrawable(key.image+"_normal");
                    }
                } else {
                    d = null;
                }
                if (d != null) {
                    return d;
                }
            }

            switch (key.keyCode) {
                case KeyEvent.KEYCODE_SHIFT_LEFT:
                case KeyEvent.KEYCODE_SHIFT_RIGHT:
                    // Only the low four bits of the shift state choose the icon: 1 gives shifted,
                    // 2 gives locked and any other value gives normal.
                    switch( DisplayInfo.getInstance(getContext()).getShiftState() & 0xf ){
                        case 1:
                            code = "shift_over";
                            break;
                        case 2:
                            code = "shift_lock";
                            break;
                        default:
                            code = "shift_normal";
                            break;
                    }
                    break;
                case KeyEvent.KEYCODE_SPACE: {
                    // A space key able to switch layouts shows the shared active label for its
                    // face or hint when one exists.
                    if(isCompositionKey(key)){
                        KeyLabelDrawable drawable;
                        if(hint){
                            drawable = viewState.activeLabels[1];
                        }else
                            drawable = viewState.activeLabels[0];

                        if ( drawable != null ){
                            return drawable;
                        }
                    }
                    code = "space_normal";
                    break;
                }
                case KeyEvent.KEYCODE_ENTER: {
                    // a custom action label is drawn as text
                    if (this.cachedActionLabel != null) {
                        // A custom action label is drawn as text, so no image is returned.
                        return null;
                    }
                    code = "enter_normal";
                    int actionCode = (editorInfo.imeOptions) & EditorInfo.IME_MASK_ACTION ;
                    int inputFlags = (editorInfo.inputType) & EditorInfo.TYPE_MASK_FLAGS;
                    // The search icon is used when the action bits include those of
                    // IME_ACTION_SEARCH and the field is single-line. A null editorInfo ends in
                    // the catch and gives null.
                    if ((actionCode & EditorInfo.IME_ACTION_SEARCH) == EditorInfo.IME_ACTION_SEARCH
                            && ((inputFlags & EditorInfo.TYPE_TEXT_FLAG_MULTI_LINE)==0)
                            && ((inputFlags & EditorInfo.TYPE_TEXT_FLAG_IME_MULTI_LINE)==0)){
                        code = "enter_search";
                    }
                    break;
                }
                case KeyEvent.KEYCODE_DEL:
                    code = "delete_normal";
                    break;
                case 122:
                    code = "setting_ts";
                    break;
                case 125:
                    code = "mic_normal";
                    break;
                case 136:
                    code = "emoticon_ts";
                    break;
                default:
                    return null;
            }
            if(skin!=null)
                return skin.getDrawable(code);
            return null;
        }catch(Exception e){
            return null;
        }
    }

    protected boolean isRepeatKey(KeyDefinition key){
        if(key==null)
            return false;
        return key.isAutoRepeat();
    }

    /**
     * Decides whether a press arms the long-press timer. It is true when the automata consumes the
     * key, the key has long keys in the current shift state, for the settings key (122), for space
     * with two or more layouts, and for any other slidable key.
     */
    protected boolean isCompositionKey(KeyDefinition key) {
        if (key == null) {
            return false;
        }
        if (viewState.automata!= null && viewState.automata.isKeyConsumed(key)) {
            return true;
        }
        if (key.hasLongKeys(DisplayInfo.getInstance(getContext()).isShifted())) {
            return true;
        }
        if(key.keyCode == 122){
            return true;
        }
        if (key.keyCode == KeyEvent.KEYCODE_SPACE ){
            // space switches layouts only when there is more than one
            if( this.keyboardSet!=null && this.keyboardSet.size()>1)
                return true;
        }else if(key.slidable){
            return true;
        }
        return false;
    }

    /**
     * Plays the click path and then vibrates, when vibration is on.
     */
    public void updateWithKey(KeyDefinition key, boolean finished){
        updatePrediction(key, finished);
        if(spellChecker != null){
            spellChecker.vibrate();
        }
    }

    public void playDefaultFeedback() {
        updateWithKey(null, true);
    }

    /**
     * Whether the click plays is decided by ensurePrediction's rules for the finished flag.
     */
    protected void updatePrediction(KeyDefinition key, boolean finished) {
        if (ensurePrediction(finished)) {
            this.autoCorrector.playKey(key);
        }
    }

    /**
     * Reads the selected layout's language and ignores any private layout.
     */
    public String getCurrentLangageCode() {
        if (this.keyboardSet == null) {
            return null;
        }
        KeyLayout keyboard = keyboardSet.getSelected();
        return keyboard==null ? null : keyboard.languageCode;
    }

    /**
     * The automata's private layout, when set, takes priority over the selected one.
     */
    protected KeyLayout getCurrentKeyboard() {
        if (this.privateKeyboard != null) {
            return this.privateKeyboard;
        }
        if (this.keyboardSet == null) {
            return null;
        }
        return this.keyboardSet.getSelected();
    }

    /**
     * Unlike getCurrentKeyboard, this always ignores the private layout.
     */
    public KeyLayout getCurrentMainKeyboard() {
        if (null==keyboardSet) {
            return null;
        }
        return this.keyboardSet.getSelected();
    }

    /**
     * With forceCreate false it always goes ahead. With true it goes ahead only when sound is on,
     * per-key sounds are off and the volume is above 0. So a touch down gives the default click
     * only when per-key sounds are not in use. The player is created when needed, and true means
     * one exists.
     */
    private boolean ensurePrediction(boolean forceCreate) {
        boolean shouldCreate = !forceCreate || (this.predictionEnabled && !this.learningEnabled && this.predictionLevel > 0);
        if (!shouldCreate) {
            return false;
        }
        if (this.autoCorrector == null) {
            this.autoCorrector = SoundFeedback.getInstance(getContext(), this.dictionaryName);
            this.autoCorrector.setVolume(this.predictionLevel);
        }
        return this.autoCorrector != null;
    }

    /**
     * Shows the key's bubble, or hides it for null, only when bubbles are enabled and the popup
     * exists.
     */
    public void updatePopupState(KeyDefinition key) {
        if (this.popupEnabled && this.viewState.symbolPopup != null) {
            if (key == null) {
                this.viewState.symbolPopup.dismiss();
            } else {
                this.viewState.symbolPopup.showKey(key);
            }
        }
    }

    public int getCurrentAlpha() {
        return currentAlpha;
    }

    /**
     * Closes the key popup and any open menu, then opens a fresh menu at the target when asked and
     * a target exists. The IME is told the overlay is active only while the menu shows.
     */
    protected void showPopupKeyboard(KeyDefinition target,boolean showPopup){
        updateKeyState(null,false);
        showKeyPopup(null,false);
        if(target==null)
            showPopup=false;
        if(this.popupKeyboard!=null){
            this.popupKeyboard.showAt(null,false,false);
            popupKeyboard=null;
        }
        if(showPopup)
            this.popupKeyboard=TSGlobalIME.getInstance().createMenu(this);
        if(this.popupKeyboard!=null){
            this.popupKeyboard.setOnItemSelectedListener(viewState.popupListener);
            this.popupKeyboard.showAt(target, true, showBadge);
            notifyImeState(false);
        }else{
            notifyImeState(true);
        }
        invalidateKeyboard();
    }

    /**
     * Opens the long-press popup for a key, or closes it for null. The second argument is passed
     * as the shift flag to getLongCount and getLongKey; onKeyPress passes the current shift state.
     */
    protected void showKeyPopup(KeyDefinition key, boolean repeatable) {
        updateKeyState(null, false);
        updatePopupState(null);
        if (key == null) {
            notifyImeState(true);
        } else {
            notifyImeState(false);
        }
        viewState.keyPopup.showKey(key, repeatable, viewState.symbolPopup,this.composingDisabled);
        // a single long-press key is entered right away
        if (key != null && key.getLongCount(repeatable) == 1) {
            // The default click is played before the single long key is typed.
            KeyDefinition longKey = key.getLongKey(0, repeatable);
            updatePrediction(null, true);
            onKeyPress(longKey, false, 0);
        }
    }

    /**
     * Synchronized so that results arriving from touch and from hardware keys are applied one at a
     * time.
     */
    protected synchronized void applyAutomataResult(TSAutomata automata, InputState state) {
        if (state == null) {
            return;
        }
        // Text is committed when it is not empty or a mode is set; the returned layout becomes the
        // private keyboard, and null removes it.
        if (state.getLength() > 0 || state.mode>0) {
            TSGlobalIME.getInstance().sendString(state.getText(), state.mode,state.index);
        }
        this.setPrivateKeyboard(state.lastKey);
        // A pending state forces one more repaint, even when the private layout did not change.
        if (state.pending) {
            refreshKeyboard();
        }
    }

    public void refreshKeyboard() {
        updateCandidates();
        invalidateKeyboard();
    }

    /**
     * Sends one printable character after resetting state with commit. Characters below space are
     * ignored. The pooled builder is recycled only after sending.
     */
    public void commitChar(char c){
        if(c<' ')
            return;
        resetState(true);
        RecycledStringBuilder sb = RecycledStringBuilder.obtain();
        sb.clear();
        sb.append(c);
        TSGlobalIME.getInstance().sendString(sb,0,0);
        sb.recycle();
    }

    /**
     * Performs a key action. A long press is first resolved to a long key or to the popup. The
     * automata gets the key next, and anything it does not take goes to the IME by key code, with
     * shift and plain text handled here. A trace value below 1 plays the per-key or word sounds.
     */
    public void onKeyPress(KeyDefinition key, boolean onLongPress, int trace) {
        if (key == null) {
            return;
        }
        // An expired trial without a licence blocks every key and opens the purchase screen.
        if (spaceDisabled && !altKeyboard) {
            PurchaseManager.getInstance(getContext()).showPurchaseScreen();
            return;
        }
        DisplayInfo screenState = DisplayInfo.getInstance(getContext());
        boolean shifted = screenState.isShifted();
        KeyLayout keyboard = getCurrentKeyboard();
        int shiftState = screenState.getShiftState();
        int newShiftState = 1;

        if(onLongPress){
            int longCount = key.getLongCount(shifted);
            KeyDefinition longKey;
            boolean checkComposition;
            if (longCount > 0) {
                // A single long key is typed only when it is a special key or the automata accepts
                // its code; otherwise the popup is shown so the user can pick.
                if(longCount == 1) {
                    longKey = key.getLongKey(0, shifted);
                    boolean specialKey = TSKeyCode.isSpecialKey(longKey.keyCode);
                    if (!specialKey && !(viewState.automata != null && viewState.automata.acceptsKey(longKey.keyCode))) {
                        showKeyPopup(key, shifted);
                        return;
                    }
                    checkComposition = false;
                }else{
                    if(longCount>1){
                        showKeyPopup(key,shifted);
                        return;
                    }
                    longKey = key;
                    checkComposition = true;
                }
            } else {
                longKey = key;
                checkComposition = true;
            }
            // A long press without long keys goes ahead only for keys the automata consumes or
            // composition keys; all others are ignored.
            if (checkComposition && (viewState.automata == null || !viewState.automata.isKeyConsumed(longKey)) && !isCompositionKey(longKey)) {
                return;
            }
            key = longKey;
        }

        boolean needShift = screenState.isAutoShift();
        // When the automata takes the key, its result is committed and this method returns, so the
        // key-code switch below is skipped. Feedback then depends on whether the automata reports
        // a name.
        if(viewState.automata != null && viewState.automata.onKeyPress(key, onLongPress)){
            InputState state = viewState.automata.handleKey(key, onLongPress);
            applyAutomataResult(viewState.automata,state);
            String languageCode= viewState.automata==null ? null:  viewState.automata.getName();
            if(trace<1){
                if(languageCode==null){
                    onKeyCommit(key);
                }else{
                    onWordCommit(languageCode);
                }
            }
            return;
        }
        if(trace<1){
            onKeyCommit(key);
        }
        if (this.viewState.automata != null && !isShiftCode(key.keyCode)) {
            this.viewState.automata.setActive(true);
        }
        TSGlobalIME instance = TSGlobalIME.getInstance();
        switch (key.keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DEL:
                instance.onKeyAction(key.keyCode,trace);
                break;
            case KeyEvent.KEYCODE_SHIFT_LEFT:
            case KeyEvent.KEYCODE_SHIFT_RIGHT: {
                // off -> on, on -> lock unless auto shift is active, otherwise off
                if (shiftState != 0) {
                    // For example, state 1 without auto shift becomes 2 (lock). If the layout
                    // disallows lock, it becomes 0. A change updates DisplayInfo and repaints the
                    // shifted labels.
                    if (shiftState == 1 && !needShift) {
                        newShiftState = 2;
                    } else {
                        newShiftState = 0;
                    }
                }
                if(newShiftState == 2 && keyboard!=null && !keyboard.allowShiftLock){
                    newShiftState = 0;
                }
                if(shiftState!=newShiftState){
                    screenState.setShiftState(newShiftState,false);
                    requestRefresh();
                }
                break;
            }
            case KeyEvent.KEYCODE_SPACE:
                instance.onKeyAction(key.keyCode,trace);
                break;
            case 122: {
                if(onLongPress){
                    TSKeyboardSettingActivity.launch(getContext());
                }else{
                    showPopupKeyboard(key,true);
                }
                break;
            }
            case 124:
                instance.onKeyAction(124, trace);
                break;
            case 125:
                TSVoiceInputActivity.launch(getContext(), instance.getMainLang().toString());
                break;
            case 129:
                commitKeyText(key,shiftState);
                break;
            case 130:
                if(onLongPress){
                    instance.postResetDelayed(true);
                }else{
                    switchLanguage(key);
                }
                break;
            case 136:
                instance.showEmoticonPicker();
                break;
            default: {
                // Shifted text is used when shift is on, falling back to the plain label when no
                // shifted label exists.
                String text = key.label;
                if( shiftState!=0){
                    text = key.shiftLabel;
                    if(text == null){
                        text = key.label;
                    }
                }
                instance.sendString(text,0,0);
                break;
            }
        }
    }

    /**
     * Toggles between English and the main language. From English it selects the stored
     * non-English language, or the first non-English layout if that selection is still English.
     * From any other language it selects English, and anything else that comes back is treated as
     * no layout. With no target, nothing changes.
     */
    private void switchLanguage(KeyDefinition key) {
        String languageCode = getCurrentLangageCode();
        KeyLayout defaultKeyboard;
        if (languageCode !=null&&languageCode.equalsIgnoreCase("en")) {
            SettingsStore settings = SettingsStore.getInstance(getContext());
            defaultKeyboard = this.keyboardSet.selectByLanguage(settings.getMainLangExceptEng());
            if(defaultKeyboard !=null && defaultKeyboard.languageCode !=null && defaultKeyboard.languageCode.equals(languageCode) ){
                defaultKeyboard = keyboardSet.selectNonEnglish();
            }
        }else{
            defaultKeyboard = this.keyboardSet.selectByLanguage("en");
            if(defaultKeyboard != null && defaultKeyboard.languageCode !=null && !defaultKeyboard.languageCode.equals("en") ){
                defaultKeyboard = null;
            }
        }
        if (defaultKeyboard != null) {
            resetKeyboard();
            TSGlobalIME.getInstance().setLanguage(defaultKeyboard.languageCode);
            prepareKeySounds();
        }
    }

    /**
     * Types key 129's shifted or plain text. In web states 2 and 32 on layouts other than English,
     * it also asks the IME for automatic spacing.
     */
    private void commitKeyText(KeyDefinition key,int shiftState){
        KeyLayout keyboard = this.getCurrentKeyboard();
        if(keyboard == null){
            return;
        }
        int stateCode = keyboard.getState();
        TSGlobalIME ime = TSGlobalIME.getInstance();
        String text = key.label;
        if( shiftState!=0){
            text = key.shiftLabel;
            if(text == null){
                text = key.label;
            }
        }
        ime.sendString(text,0,0);
        if(stateCode==2 || stateCode ==32){
            String langCode = this.getCurrentLangageCode();
            if(langCode==null || !langCode.equalsIgnoreCase("en"))
                ime.applyAutoSpace();
        }
    }

    /**
     * Draws an arrow key as a vector arrow in the content bounds, coloured by colorTable or the
     * style. The long-press hint follows the same rules as drawTextKey, except the hint text is
     * never shrunk to fit.
     */
    protected void drawIconKey(Canvas canvas, Paint paint, KeyDefinition key, LabelKeyStyle style, boolean pressed, int colorTable) {
        if (style == null) {
            return;
        }
        KeyLayout keyboard = getCurrentKeyboard();
        if (keyboard == null) {
            return;
        }
        if (key.hasType && viewState.automata != null) {
            viewState.automata.draw(canvas, paint, key, style, pressed, colorTable);
            return;
        }
        float textSize = getKeyTextSize(key);
        float longTextSize = keyboard.getSecondaryLabelWidth(key);
        boolean shifted = DisplayInfo.getInstance(getContext()).isShifted();
        boolean hasLongPressKeys = key.getLongCount(shifted) > 0;
        Rect bounds = key.getContentBounds();
        int textColor = pressed ? style.overTextColor : style.textColor;
        int arrowColor = colorTable != 0 ? colorTable : textColor;
        if (arrowDrawable == null) {
            arrowDrawable = new ArrowDrawable();
        }
        arrowDrawable.setDirection(ArrowDrawable.arrowKeyToDirection(key.keyCode));
        arrowDrawable.setBounds(bounds);
        arrowDrawable.setColor(arrowColor);
        arrowDrawable.draw(canvas);
        if (hasLongPressKeys) {
            key.getLongKey(0, shifted);
            KeyDefinition hintKey = key.getLongKey(0, shifted);
            String minorLabel = shifted ? hintKey.shiftLabel : hintKey.label;
            Rect hintBounds = key.getHintBounds();
            if (!StringUtils.isEmpty(minorLabel)) {
                paint.setColor(pressed ? style.longOverTextColor : style.longTextColor);
                paint.setTextSize(longTextSize);
                if (minorLabel.charAt(0) != '_') {
                    DrawUtils.drawText(canvas, paint, hintBounds, minorLabel, 4);
                } else {
                    viewState.tmpBounds.set(hintBounds);
                    viewState.tmpBounds.top -= hintBounds.height() / 2;
                    viewState.tmpBounds.bottom -= hintBounds.height() / 2;
                    DrawUtils.drawText(canvas, paint, viewState.tmpBounds, minorLabel, 4);
                }
                if (key.getLongCount(shifted) > 1) {
                    paint.setColor(textColor);
                    paint.setTextSize(textSize * 0.5F);
                    DrawUtils.drawText(canvas, paint, bounds, "...", 68);
                }
            } else {
                DrawUtils.drawDrawableRightAligned(canvas, getKeyDrawable(hintKey, pressed, false), hintBounds, 100, true);
            }
        }
    }

    /**
     * The icon scale follows the key's share of the view width. With a width of 1000, a key at
     * least 120 wide uses 40 for enter, 50 for delete and 60 otherwise; 100 gives 70, 80 gives 80,
     * 60 gives 90 and narrower keys use 120. The settings key always uses 100. An unshifted
     * long-key label is drawn as the hint.
     */
    protected void drawDefaultKey(Canvas canvas, Paint paint, KeyDefinition key, LabelKeyStyle style, boolean pressed) {
        if (style == null) {
            return;
        }
        Drawable drawable = getKeyDrawable(key, pressed, false);
        Rect bounds = key.getContentBounds();
        // icon scale depends on the key's share of the view width
        DrawUtils.drawDrawableCentered(canvas, drawable, bounds,
                key.keyCode == 122 ? 100
                : bounds.width() >= getWidth() * 12 / 100.0F ? key.keyCode == KeyEvent.KEYCODE_ENTER ? 40 : key.keyCode == KeyEvent.KEYCODE_DEL ? 50 : 60
                : bounds.width() >= getWidth() * 10 / 100.0F ? 70
                : bounds.width() >= getWidth() * 8 / 100.0F ? 80 : bounds.width() >= getWidth() * 6 / 100.0F ? 90 : 120,
                true);
        KeyLayout keyboard = getCurrentKeyboard();
        if (keyboard == null) {
            return;
        }
        KeyDefinition hintKey = key.getLongKey(0, false);
        if (hintKey != null) {
            Rect hintBounds = key.getHintBounds();
            String hintLabel = hintKey.label;
            if (!StringUtils.isEmpty(hintLabel)) {
                int color = pressed ? style.longOverTextColor : style.longTextColor;
                float longTextSize = keyboard.getSecondaryLabelWidth(key);
                paint.setColor(color);
                paint.setTextSize(longTextSize);
                if (hintLabel.length() > 1) {
                    paint.setTextSize(DrawUtils.fitTextSize(paint, hintLabel, hintBounds));
                }
                DrawUtils.drawText(canvas, paint, hintBounds, hintLabel, 4);
            }
        }
    }

    /**
     * With no custom action, the enter key's labels are cleared so the skin icon is drawn.
     * Otherwise the action text is shortened to 80% of the key width once, stored in both labels
     * and drawn as text.
     */
    protected void drawActionLabel(Canvas canvas, Paint paint, KeyDefinition key, LabelKeyStyle style, boolean pressed, int colorTable) {
        if (actionLabel == null) {
            key.shiftLabel = null;
            key.label = null;
            drawDefaultKey(canvas, paint, key, style, pressed);
            return;
        }
        if (cachedActionLabel == null) {
            Rect bounds = key.getContentBounds();
            float textSize = getKeyTextSize(key);
            cachedActionLabel = DrawUtils.ellipsize(paint, actionLabel, textSize, bounds.width() * 0.8F, "...");
        }
        key.label = cachedActionLabel;
        key.shiftLabel = cachedActionLabel;
        drawTextKey(canvas, paint, key, style, pressed, colorTable);
    }

    /**
     * Slide or switch labels draw themselves. Otherwise the plain space icon is drawn at 50% in
     * the lower half of the key.
     */
    protected void drawSpaceKey(Canvas canvas, Paint paint, KeyDefinition key, LabelKeyStyle style, boolean pressed) {
        if (style == null) {
            return;
        }
        Drawable drawable = getKeyDrawable(key, pressed, false);
        Rect bounds = key.getContentBounds();
        if (drawable instanceof KeyLabelDrawable) {
            ((KeyLabelDrawable) drawable).drawLabel(canvas, bounds, pressed);
        } else {
            // plain space icon in the lower half of the key
            viewState.tmpBounds.set(bounds);
            viewState.tmpBounds.top = bounds.top + bounds.height() / 2;
            Skin skin = TSGlobalIME.getInstance().loadCurrentSkin();
            DrawUtils.drawDrawableCentered(canvas, skin == null ? null : skin.getDrawable("space_normal"), viewState.tmpBounds, 50, true);
        }
    }

    /**
     * The skin's settings image is drawn moved down by 10% of the key height, and the gear icon is
     * drawn at 70% in the hint area. The pooled rectangle is returned after use.
     */
    protected void drawSettingKey(Canvas canvas, Paint paint, KeyDefinition key, LabelKeyStyle style, boolean pressed) {
        if (style == null) {
            return;
        }
        if (getCurrentKeyboard() == null) {
            return;
        }
        Skin skin = TSGlobalIME.getInstance().loadCurrentSkin();
        Drawable iconDrawable = null;
        Drawable background;
        if (skin == null) {
            background = null;
        } else {
            background = skin.getDrawable("setting_ts");
        }
        if (background != null) {
            Rect bounds = key.getContentBounds();
            PooledRect pooled = RectPool.getInstance().obtainEmpty();
            Rect target = pooled.rect;
            target.set(bounds);
            int shift = (int) (bounds.height() * 0.1F);
            target.top += shift;
            target.bottom += shift;
            DrawUtils.drawDrawableCentered(canvas, background, target, 100, true);
            RectPool.getInstance().recycle(pooled);
        }
        if (skin != null) {
            iconDrawable = skin.getDrawable("setting_icon");
        }
        if (iconDrawable != null) {
            DrawUtils.drawDrawableRightAligned(canvas, iconDrawable, key.getHintBounds(), 70, true);
        }
    }

    /**
     * Draws the switch key's label at 80% of the normal size, moved down by 3% of the key height.
     */
    protected void drawSmallLabel(Canvas canvas, Paint paint, KeyDefinition key, LabelKeyStyle style, boolean pressed) {
        if (style == null) {
            return;
        }
        if (getCurrentKeyboard() == null) {
            return;
        }
        Rect bounds = key.getContentBounds();
        float textSize = getKeyTextSize(key) * 0.8F;
        int color = pressed ? style.overTextColor : style.textColor;
        paint.setTextSize(textSize);
        paint.setColor(color);
        PooledRect pooled = RectPool.getInstance().obtainEmpty();
        Rect target = pooled.rect;
        target.set(bounds);
        int shift = (int) (bounds.height() * 0.03F);
        target.top += shift;
        target.bottom += shift;
        DrawUtils.drawText(canvas, paint, target, key.label, 34);
        RectPool.getInstance().recycle(pooled);
    }

    /**
     * Draws the skin's emoticon image centred at full size, or nothing when the skin lacks it.
     */
    protected void drawEmoticonKey(Canvas canvas, Paint paint, KeyDefinition key, LabelKeyStyle style, boolean pressed) {
        if (style == null) {
            return;
        }
        if (getCurrentKeyboard() == null) {
            return;
        }
        Skin skin = TSGlobalIME.getInstance().loadCurrentSkin();
        Drawable drawable;
        if (skin == null) {
            drawable = null;
        } else {
            drawable = skin.getDrawable("emoticon_ts");
        }
        if (drawable != null) {
            Rect bounds = key.getContentBounds();
            PooledRect pooled = RectPool.getInstance().obtainEmpty();
            Rect target = pooled.rect;
            target.set(bounds);
            DrawUtils.drawDrawableCentered(canvas, drawable, target, 100, true);
            RectPool.getInstance().recycle(pooled);
        }
    }

    /**
     * Draws the label moved down by 10% of the height, and 10% smaller in landscape. In landscape
     * the hint area also loses 40% of its width from the left and 40% of its height from the
     * bottom; for example, a 50×30 area becomes 30×18.
     */
    protected void drawLabelWithIcon(Canvas canvas, Paint paint, KeyDefinition key, LabelKeyStyle style, boolean pressed) {
        if (style == null) {
            return;
        }
        if (getCurrentKeyboard() == null) {
            return;
        }
        Rect bounds = key.getContentBounds();
        float textSize = getKeyTextSize(key);
        DisplayInfo displayInfo = DisplayInfo.getInstance(getContext());
        boolean compactMode = displayInfo.isLandscape();
        float labelSize = compactMode ? textSize * 0.9F : textSize;
        int color = pressed ? style.overTextColor : style.textColor;
        paint.setTextSize(labelSize);
        paint.setColor(color);
        PooledRect pooled = RectPool.getInstance().obtainEmpty();
        Rect target = pooled.rect;
        target.set(bounds);
        int shift = (int) (bounds.height() * 0.1F);
        target.top += shift;
        target.bottom += shift;
        boolean shifted = displayInfo.isShifted();
        boolean hasLongPressKeys = key.getLongCount(shifted) > 0;
        DrawUtils.drawText(canvas, paint, target, key.label, 34);
        RectPool.getInstance().recycle(pooled);
        if (hasLongPressKeys) {
            Drawable drawable = getKeyDrawable(key.getLongKey(0, shifted), pressed, false);
            Rect hintBounds = key.getHintBounds();
            PooledRect hintPooled = RectPool.getInstance().obtainEmpty();
            Rect hintTarget = hintPooled.rect;
            hintTarget.set(hintBounds);
            if (compactMode) {
                hintTarget.left += (int) (hintTarget.width() / 2.5F);
                hintTarget.bottom -= (int) (hintTarget.height() / 2.5F);
            }
            DrawUtils.drawDrawableRightAligned(canvas, drawable, hintTarget, 80, true);
            RectPool.getInstance().recycle(hintPooled);
        }
    }

    public void onDismiss(boolean flag){
        resetState(true);
    }

    /**
     * Called on every onDraw so the buffers follow the current view size.
     */
    protected void setViewSize(int width, int height) {
        viewState.resize(width, height);
    }

    protected void invalidateKeyboard(){
        if (!redrawPending) {
            redrawPending = true;
            invalidate();
        }
    }

    /**
     * Draws one key's state into the secondary buffer without a full repaint. The key area is
     * cleared and refilled from the primary buffer, then the pressed image is drawn over it when
     * pressed. keyMarked tells handleMultiTouch that the screen needs a redraw.
     */
    public void markKeyPressed(KeyDefinition key, boolean pressed) {
        this.keyMarked = true;
        if (pressed) {
            this.pressedKey = key;
        }
        Canvas secondaryCanvas = viewState.secondaryBuffer.getCanvas();
        Rect keyBounds = key.getBounds();
        viewState.secondaryBuffer.clearRect(keyBounds);
        // restore the unpressed key from the primary buffer
        secondaryCanvas.drawBitmap(viewState.primaryBuffer.getBitmap(), keyBounds, keyBounds, null);

        if (pressed) {
            Skin skin = TSGlobalIME.getInstance().loadCurrentSkin();
            drawKey(secondaryCanvas, viewState.secondaryBuffer.getPaint(), key, skin, pressed);
        }
    }

    /**
     * Draws the shared "new" badge centred in the bounds, once the drawable has loaded.
     */
    public static void drawNewBadge(Context context, Canvas canvas, Rect bounds){
        if(badgeDrawable==null){
            badgeDrawable = ResourceResolver.getInstance(context).getDrawableByName("badge_new",null);
        }
        if(badgeDrawable==null)
            return;
        DrawUtils.drawDrawableCentered(canvas, badgeDrawable,bounds, 100,true);
    }

    /**
     * Places the badge near the settings key's top right corner. Its half-size is 4% of the
     * shorter screen side: on a 1080×2340 screen that is 43.2, so the centre sits 21.6 left of the
     * key's right edge and 10.8 below its top. If it would pass the view's edge it moves to the
     * key's left side.
     */
    private void drawBadge(Canvas canvas){
        KeyLayout layout = this.getCurrentKeyboard();
        if(layout==null)
            return;
        KeyDefinition key = layout.findKeyByCode(122);
        if(key==null){
            return;
        }
        PooledRect result = RectPool.getInstance().obtainEmpty();
        if(result==null)
            return;
        Rect keyBounds = result.rect;
        Rect keyRect = key.getContentBounds();
        float right = keyRect.right;
        float top = keyRect.top;

        Rect windowSize = DisplayInfo.getInstance(getContext()).getScreenRect();
        float size = Math.min(windowSize.width(),windowSize.height())*4/100f;
        float left = right-size/2f;
        top += size/4f;
        if(left+size> getWidth())
            left = (keyRect.left + size/2f);
        keyBounds.set((int)(left-size),(int)(top-size),(int)(left+size),(int)(top+size));

        drawNewBadge(getContext(),canvas,keyBounds);
        RectPool.getInstance().recycle(result);
    }

    /**
     * Copies the secondary buffer to the screen, then draws the trace effect and the badge on top.
     * redrawPending stays true during the frame so requests made while drawing do not schedule
     * another one.
     */
    @Override
    protected void onDraw(Canvas canvas){
        if(released)
            return;
        this.redrawPending = true;

        setViewSize(getWidth(), getHeight());

        viewState.secondaryBuffer.drawTo(canvas);
        if (this.candidateView != null && !this.candidateView.isIdle()) {
            this.candidateView.draw(canvas, this.viewState.labelPaint, this);
        }
        if(showBadge){
            drawBadge(canvas);
        }
        this.redrawPending = false;
    }

    /**
     * The automata handles the gesture, and the gesture's x and y then refresh the web key's text.
     */
    public boolean onGestureEvent(int xAct,int yAct,int x,int y, int velX,int velY){
        boolean result = viewState.automata != null ? viewState.automata.onGesture(xAct, yAct, x, y, velX, velY) : false;
        updateUrlKey(x, y);
        return result;
    }

    /**
     * Turns a transparency percentage into alpha: values are clamped to 0–100 and alpha = (100 −
     * p) × 255 / 100. For example, 40 gives 153 and 0 gives 255. Values above 100 count as 100 and
     * give 0.
     */
    protected void setTransparent(int alpha) {
        if(alpha < 0){
            alpha = 0;
        }
        int opaque = 100;
        if(alpha <= 100){
            opaque = alpha;
        }
        this.currentAlpha = ((opaque-100) * -255)/100;
    }

    protected void notifyImeState(boolean switching) {
        TSGlobalIME.getInstance().setTouchOverlay(switching);
    }

    /**
     * Runs the view's delayed work on a Looper. Message 0x00 is the long-press timer, 0x03 a
     * deferred key press with its trace value, 0x06 dismissal of the symbol popup and 0x07 a
     * view-state update. setView can point it at another view.
     */
    static class ViewHandler extends Handler{
        KeyboardView2 view;
        public ViewHandler(KeyboardView2 view){
            this.view = view;
        }
        public void setView(KeyboardView2 view){
            this.view = view;
        }
        /**
         * Uses postInvalidate so it can be called from any thread, and is merged through
         * redrawPending like invalidateKeyboard.
         */
        public void requestRedraw(){
            if(!this.view.redrawPending){
                this.view.redrawPending = true;
                this.view.postInvalidate();
            }
        }
        /**
         * Removes a queued symbol-popup dismissal; schedulePopup queues one with no delay.
         */
        public void cancelPopup(){
            removeMessages(0x06);
        }
        public void schedulePopup(){
            sendMessageDelayed(obtainMessage(0x06),0);
        }
        public void cancelTouch(){
            removeMessages(0x00);
        }
        /**
         * Queues the tracker for onTouchUp after the delay; cancelTouch removes every such pending
         * timer.
         */
        public void sendTouchEvent(GestureTracker tracker, long delay){
            Message message = obtainMessage(0x00);
            message.obj = tracker;
            sendMessageDelayed(message,delay);
        }
        public void sendKeyEvent(GestureTracker tracker, int trace){
            // A key is sent only for a tracker that has not been cancelled.
            if(tracker!=null && tracker.pressedKey !=null && !tracker.cancelled){
                // The key is captured when sending, so the press uses the key held at that moment
                // even if the tracker changes later.
                Message message = obtainMessage(0x03);
                message.obj = tracker.pressedKey;
                message.arg1 = trace;
                sendMessageDelayed(message,0);
            }
        }
        /**
         * Messages are dropped when no view or view state is bound; unknown codes are ignored.
         */
        @Override
        public void handleMessage(Message message){
            if(this.view == null){
                return;
            }
            if(this.view.viewState == null){
                return;
            }
            switch(message.what){
                case 0x00:
                    this.view.onTouchUp((GestureTracker) message.obj);
                    break;
                case 0x03:
                    this.view.onKeyPress((KeyDefinition) message.obj, false, message.arg1);
                    break;
                case 0x06:
                    if(this.view.viewState.symbolPopup != null){
                        this.view.viewState.symbolPopup.dismiss();
                    }
                    break;
                case 0x07:
                    this.view.updateViewState(true);
                    break;
                default:
                    break;
            }
        }
    }
}
