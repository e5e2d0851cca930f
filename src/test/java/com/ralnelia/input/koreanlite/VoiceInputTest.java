package com.ralnelia.input.koreanlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.inputmethodservice.InputMethodService;
import android.os.SystemClock;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Arrays;

/** Voice input from the keyboard, the picked result committed when the editor returns. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VoiceInputTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void pickedResultIsCommittedWhenTheEditorReturns() {
        ImeHost host = startVoiceInput();
        pickTheSecondResult(host);
        assertTrue(activity.isFinishing());
        assertEquals("hi ", host.text());

        host.startInput();
        assertEquals("hi hello their", host.text());
    }

    @Test
    public void pickedResultIsCommittedByAKeyboardStartedAgainBeforeItsViewExists() {
        ImeHost host = startVoiceInput();
        // Android stops the keyboard service while the voice screen is open and starts it again.
        host.ime.onDestroy();
        TSGlobalIME again = Robolectric.buildService(TSGlobalIME.class).create().get();
        pickTheSecondResult(host);

        // The editor returns: input starts before the new service has made its input view.
        EditorInfo info = new EditorInfo();
        InputConnection ic = host.editor.onCreateInputConnection(info);
        ReflectionHelpers.callInstanceMethod(InputMethodService.class, again, "doStartInput",
                ClassParameter.from(InputConnection.class, ic), ClassParameter.from(EditorInfo.class, info),
                ClassParameter.from(boolean.class, false));
        assertEquals("hi hello their", host.text());
    }

    private TSVoiceInputActivity activity;
    private Intent asked;

    /** Types "hi ", then the voice key (the long key of ?123) opens the voice screen, which asks for speech. */
    private ImeHost startVoiceInput() {
        // The device has a speech recognizer, so ?123 carries the voice key as its long key.
        ComponentName recognizer = new ComponentName("com.example.speech", "com.example.speech.Recognizer");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(recognizer);
        shadowOf(app.getPackageManager()).addIntentFilterForService(recognizer, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
        ImeHost host = new ImeHost();
        host.type("hi", "KEYCODE_SPACE");

        host.longPress("KEYCODE_USER_NUMBER_TOGGLE");
        Intent voice = shadowOf(app).getNextStartedActivity();
        assertEquals(TSVoiceInputActivity.class.getName(), voice.getComponent().getClassName());
        assertEquals("kbd_en_qwerty", host.layout().layoutName);

        activity = Robolectric.buildActivity(TSVoiceInputActivity.class, voice).setup().get();
        SystemClock.sleep(20);
        host.idle();
        asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.getAction());
        assertEquals("en", asked.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        return host;
    }

    /** The recognizer returns two results; the user touches the second in the list the voice screen shows. */
    private void pickTheSecondResult(ImeHost host) {
        Intent results = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(Arrays.asList("hello there", "hello their")));
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, results);
        host.idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = listIn((ViewGroup) shadowOf(dialog).getView());
        assertEquals(2, list.getCount());
        assertEquals("hello their", list.getAdapter().getItem(1));

        list.performItemClick(list.getChildAt(1), 1, 1);
        SystemClock.sleep(20);
        host.idle();
    }

    private static ListView listIn(ViewGroup wrap) {
        for (int i = 0; i < wrap.getChildCount(); i++) {
            if (wrap.getChildAt(i) instanceof ListView) {
                return (ListView) wrap.getChildAt(i);
            }
        }
        throw new AssertionError("no list in the results dialog");
    }
}
