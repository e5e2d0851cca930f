/*
 * Checks that skins and background pictures chosen on the settings screens change what the
 * keyboard actually draws. Rendering runs with native graphics. A view is drawn into a bitmap and
 * pixels are sampled, either one point inside the "q" key or a grid searched for the picked
 * picture's colour. installSkinPack registers a skin pack app whose resources come from
 * PackResources, so the skin list can find a second skin without a real APK.
 */
package com.ralnelia.input.koreanlite;

import static com.ralnelia.input.koreanlite.SettingsScreensTest.row;
import static com.ralnelia.input.koreanlite.SettingsScreensTest.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.ralnelia.gkbd.framework.view.TSSettingListItemWithImageButton;
import com.ralnelia.gkbd.util.JsonLoader;
import com.ralnelia.gkbd.view.customview.TSSimpleListView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@GraphicsMode(GraphicsMode.Mode.NATIVE) // real pixels: the tests look at what the keyboard draws
@RunWith(RobolectricTestRunner.class)
public class SkinScreensTest {
    @Before
    public void freshSingletons() {
        ImeHost.freshSingletons();
    }

    /**
     * The fill of the picked picture. pictureShown looks for exactly this value, so scaling or
     * blending that changes a pixel makes that pixel not count.
     */
    private static final int PICTURE = 0xFFFF00FF;

    @Test
    public void theInstalledTabAppliesASkinTheKeyboardThenDrawsWith() throws Exception {
        installSkinPack();
        ImeHost host = new ImeHost();
        // The key colour with the default skin, taken before any skin is picked.
        int before = keyColour(host);

        TSSkinSettingActivity skins = Robolectric.buildActivity(TSSkinSettingActivity.class).setup().get();
        TSSimpleListView list = skins.findViewById(R.id.ts_skin_list_view);
        assertEquals("[  1. 섀도 그레이,   2. 바다]", SettingsScreensTest.rows(list).toString());
        tapRow(list, "  2. 바다");

        // startInput makes the keyboard load the newly chosen skin.
        host.startInput();
        // The pack's skin uses this drawable for normal keys, so the sampled key pixel must match
        // the same point of the drawable.
        assertEquals(colourOf(R.drawable.skin_shadowgray_key_over), keyColour(host));
        assertTrue(before != keyColour(host));
    }

    private static final String PACK = "com.ralnelia.gkbd.skin.ocean";

    /**
     * Installs a skin pack app as the package manager would list it: its receiver answers the skin-pack query and its
     * resources hold skinpack_define and skin_ocean (the default skin renamed, with keys in another colour).
     */
    private static void installSkinPack() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Starts from the default skin's JSON and changes only the name and the normal key image,
        // so any change in key colour comes from that image alone.
        JSONObject skin = JsonLoader.loadJsonFromContext(app, "skin_shadowgray");
        skin.put("Name", "바다");
        skin.getJSONObject("normal").getJSONObject("image").put("normal", "@drawable/skin_shadowgray_key_over");
        // The define resource lists the pack's skin names, and the action is the query the
        // receiver answers.
        ImeHost.installPack(PACK, new PackResources(app, "skinpack_define", "{\"skinpack\":[\"skin_ocean\"]}", "skin_ocean", skin.toString()),
                "com.ralnelia.gkbd.skinpack.TS_SKIN_PACK_DETECT");
    }

    /** A pack's resources: its raw files (name, text, name, text...), and the app's drawables under the same names. */
    static class PackResources extends Resources {
        /**
         * The app's own package, used to resolve every resource that is not raw.
         */
        private final String appPackage;
        /**
         * Alternating name and text entries; a raw id is the index of the text in this array.
         */
        private final String[] raw;

        PackResources(Context app, String... raw) {
            super(app.getAssets(), app.getResources().getDisplayMetrics(), app.getResources().getConfiguration());
            appPackage = app.getPackageName();
            this.raw = raw;
        }

        @Override
        public int getIdentifier(String name, String type, String pkg) {
            if (type.equals("raw")) {
                // Returns the index after the name, which holds its text. For example,
                // skinpack_define at index 0 gets id 1, and openRawResource(1) reads raw[1]. An
                // unknown name gives -1 + 1 = 0, Android's value for "not found".
                return java.util.Arrays.asList(raw).indexOf(name) + 1;
            }
            // Drawables named in the skin JSON resolve against the app's package, so the pack can
            // use the app's images.
            return super.getIdentifier(name, type, appPackage);
        }

        @Override
        public InputStream openRawResource(int id) {
            // Reads the text stored at the id's index, which is only a text entry when the id came
            // from getIdentifier.
            return new ByteArrayInputStream(raw[id].getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The colour the keyboard draws just inside the top left corner of the "q" key. */
    private static int keyColour(ImeHost host) {
        // Samples a quarter of the way into the key from its top left, away from edges and labels.
        // Key bounds are in the keyboard view's coordinates.
        Rect r = host.key("q").getBounds();
        Bitmap b = draw(host.keyboard());
        return b.getPixel(r.left + r.width() / 4, r.top + r.height() / 4);
    }

    private static int colourOf(int drawable) {
        Bitmap b = BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(), drawable);
        // Samples the same relative point of the image, so it can be compared with keyColour.
        return b.getPixel(b.getWidth() / 4, b.getHeight() / 4);
    }

    private static Bitmap draw(View v) {
        // The view must already be laid out; a zero width or height makes createBitmap throw.
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b;
    }

    @Test
    public void aPickedPictureBecomesTheKeyboardBackgroundUntilRemoved() throws Exception {
        ActivityController<TSCustomSkinActivity> screen = Robolectric.buildActivity(TSCustomSkinActivity.class).setup();
        TSCustomSkinActivity custom = screen.get();
        TSSimpleListView list = custom.findViewById(R.id.ts_pref_list);
        // The picture buttons are enabled only after background images are turned on.
        tapRow(list, "배경 이미지 사용");
        TSSettingListItemWithImageButton portrait = (TSSettingListItemWithImageButton) row(list, "세로 화면 배경");
        assertTrue(portrait.imageButton.isEnabled());
        portrait.imageButton.performClick();

        // the gallery answers with a picture
        ShadowActivity.IntentForResult pick = shadowOf(custom).getNextStartedActivityForResult();
        // The app starts a chooser, so the content request sits inside its EXTRA_INTENT.
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) pick.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        shadowOf(custom).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picture(custom)));
        shadowOf(Looper.getMainLooper()).idle();

        // the crop screen saves it
        Intent crop = shadowOf(custom).getNextStartedActivity();
        assertEquals(TSPicturePickerActivity.class.getName(), crop.getComponent().getClassName());
        // The settings screen is stopped while the crop screen runs and restarted after, which
        // makes the row show the saved picture.
        screen.pause().stop();
        TSPicturePickerActivity picker = Robolectric.buildActivity(TSPicturePickerActivity.class, crop).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(pictureShown(picker.getWindow().getDecorView())); // drawn as the window would
        picker.findViewById(R.id.btn_save).performClick();
        assertTrue(picker.isFinishing());
        screen.restart().start().resume();
        assertTrue(pictureShown(portrait.imageButton));

        ImeHost host = new ImeHost();
        assertTrue(pictureShown(host.inputView));

        // remove it again
        portrait.imageButton.performClick();
        // Item 0 of the picture button's menu removes the picture.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertFalse(pictureShown(portrait.imageButton));
        // The keyboard reads the setting again on startInput and drops the background.
        host.startInput();
        assertFalse(pictureShown(host.inputView));
    }

    /** A picture of one colour, as a gallery app would hand it over. */
    private static Uri picture(Activity a) throws Exception {
        // A 400 × 300 picture filled with the single test colour.
        Bitmap b = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        b.eraseColor(PICTURE);
        File f = new File(a.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            // PNG is lossless, so every pixel keeps the exact test colour after decoding.
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(f);
    }

    private static boolean pictureShown(View v) {
        Bitmap b = draw(v);
        int n = 0;
        // Looks at every fourth pixel on both axes, one pixel in 16. The result is true if any
        // sampled pixel is exactly the test colour.
        for (int y = 0; y < b.getHeight(); y += 4) {
            for (int x = 0; x < b.getWidth(); x += 4) {
                if (b.getPixel(x, y) == PICTURE) {
                    n++;
                }
            }
        }
        return n > 0;
    }
}
