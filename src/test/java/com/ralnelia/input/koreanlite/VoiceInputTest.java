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
import android.os.SystemClock;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;

/** Voice input from the keyboard, the picked result committed when the editor returns. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VoiceInputTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void pickedResultIsCommittedWhenTheEditorReturns() {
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

        TSVoiceInputActivity activity = Robolectric.buildActivity(TSVoiceInputActivity.class, voice).setup().get();
        SystemClock.sleep(20);
        host.idle();
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.intent.getAction());
        assertEquals("en", asked.intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));

        Intent results = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(Arrays.asList("hello there", "hello their")));
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, results);
        host.idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = listIn((ViewGroup) shadowOf(dialog).getView());
        assertEquals(2, list.getCount());
        assertEquals("hello their", list.getAdapter().getItem(1));

        list.performItemClick(list.getChildAt(1), 1, 1);
        SystemClock.sleep(20);
        host.idle();
        assertTrue(activity.isFinishing());
        assertEquals("hi ", host.text());

        host.startInput();
        assertEquals("hi hello their", host.text());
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
