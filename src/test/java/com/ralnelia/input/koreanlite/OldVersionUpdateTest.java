/*
 * Checks that an update from the old version takes over the Korean layout recorded by the old
 * version's preference once, and that a layout chosen later on the Korean settings screen is the
 * one loaded when the app starts again.
 */
package com.ralnelia.input.koreanlite;

import static com.ralnelia.input.koreanlite.SettingsScreensTest.tapRow;
import static org.junit.Assert.assertEquals;

import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OldVersionUpdateTest {
    /** An update from the old version takes its Korean layout (단모음) over once; a layout chosen later stays after a restart. */
    @Test
    public void theOldVersionsLayoutIsTakenOverOnce() {
        // The old version's preference value written here is expected to become 단모음, as the
        // assertion after the language tap shows.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("select_hangul_mode", "-4").commit();
        ImeHost host = new ImeHost();
        host.tap("KEYCODE_USER_LANGUAGE");
        assertEquals("kbd_ko_danmoeum", host.layout().layoutName);

        TSKoreanSettingDetailActivity korean = Robolectric.buildActivity(TSKoreanSettingDetailActivity.class).setup().get();
        tapRow(korean.findViewById(R.id.ts_setting_list_view), "천지인");
        ImeHost.freshSingletons(); // the app starts again
        host = new ImeHost();
        // If the old preference were read again on start, the layout would fall back to 단모음
        // instead of 천지인.
        assertEquals("kbd_ko_chunjiin", host.layout().layoutName);
    }
}
