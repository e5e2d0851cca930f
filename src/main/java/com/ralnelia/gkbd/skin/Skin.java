/*
 * Describes one keyboard skin read from a JSON definition in an application package, either the
 * host app's own package or another one. Construction reads only the display name and screenshot
 * and throws if either is missing. load() later parses the background, bubble, per-type and
 * per-key-code label styles, label icons, long-press popup, toolbar and press color, and release()
 * drops them again. Key styles live in two arrays, one indexed by type position in KeyTypeTable
 * and one by key code, and the find methods fall back from one to the other.
 */
package com.ralnelia.gkbd.skin;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.ralnelia.gkbd.key.KeyDefinition;
import com.ralnelia.gkbd.key.KeyTypeTable;
import com.ralnelia.gkbd.key.TSKeyCode;
import com.ralnelia.gkbd.util.JsonLoader;
import com.ralnelia.gkbd.util.ResourceResolver;

import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

public class Skin
{
    /**
     * Each pair holds an icon name and a host-app drawable resource name. loadDefaultIcons uses
     * the second to fill the first only when the skin supplied no drawable under that name.
     */
    private static final String[][] DEFAULT_ICONS = new String[][] {
        { "space_normal", "skin_shadowgray_key_img_space" },
        { "shift_normal", "skin_shadowgray_key_img_shift_normal" },
        { "shift_over", "skin_shadowgray_key_img_shift_over" },
        { "shift_lock", "skin_shadowgray_shift_lock_icon" },
        { "delete_normal", "skin_shadowgray_key_img_delete" },
        { "setting_over", "skin_shadowgray_key_img_settings_over" },
        { "emoticon_ts", "skin_emoticon_icon" },
        { "setting_ts", "skin_shadowgray_key_img_settings_ts" },
        { "setting_icon", "skin_shadowgray_key_img_settings_icon" },
        { "enter_normal", "skin_shadowgray_key_img_enter_normal" },
        { "enter_search", "skin_shadowgray_key_img_enter_search" },
        { "mic_normal", "skin_shadowgray_key_img_mic" },
        { "reverse_normal", "skin_shadowgray_key_img_reverse" },
        { "tab_normal", "skin_shadowgray_key_img_tab" }
    };

    /**
     * This flag is set only at the end of a successful load() and cleared by release(), so
     * repeated calls to either do nothing.
     */
    protected boolean loaded;

    protected Hashtable<String,Drawable> drawableCache;
    protected LabelKeyStyle[] keysByName;
    /**
     * The array is set to null after load() when no code-specific style was defined.
     */
    protected LabelKeyStyle[] keysByCode;

    protected KeyboardStyle longPressPopup;
    protected String displayName = null;
    protected Drawable screenshot = null;
    protected Context context;
    public String packageName;
    protected String skinId;
    /**
     * This is true when packageName differs from the context's own package.
     */
    public boolean external;
    public String version;
    public boolean newerVersion;

    public Skin(Context context, String skinId)  throws Exception {
        this.context = context;
        packageName = this.context.getPackageName();
        this.skinId = skinId;
        external = false;
        ensureLoaded();
    }

    public Skin(Context context, String packageName, String skinId) throws Exception {
        this.context = context;
        this.packageName = packageName;
        this.skinId = skinId;
        external = false;

        if(!context.getPackageName().equals(packageName))
            external = true;
        ensureLoaded();
    }

    public boolean isSameSkin(Skin src) {
        try {
            // A null src throws NullPointerException here, which is caught, so the result is
            // false.
            return this.skinId.equals(src.skinId);
        } catch (Exception err) {
            return false;
        }
    }

    public boolean isForeignTo(Context currentContext) {
        return !currentContext.getPackageName().equals(packageName);
    }

    private void ensureLoaded() throws Exception {
        // Only metadata is read here; the styles stay unloaded until load() is called.
        if(displayName == null || screenshot == null) {
            Skin.SkinData res = loadSkinData(context, packageName, skinId);
            displayName = res.name;
            screenshot = res.screenshot;
        }
    }
    static class SkinData {
        ResourceResolver resolver;
        JSONObject json;
        String name;
        Drawable screenshot;
    }

    /**
     * Every call re-reads the JSON through the package's Resources. The Name and ScreenShot values
     * are resource names, resolved to a string and a drawable. If any of the four parts is missing
     * the method throws, which the constructors pass on and load() treats as failure.
     */
    private static SkinData loadSkinData(Context context, String packageName, String skinId) throws Exception {
        Resources appRes = context.getPackageManager().getResourcesForApplication(packageName);
        ResourceResolver resolver = new ResourceResolver(appRes, packageName);
        JSONObject root = JsonLoader.loadJson(appRes, packageName, skinId);

        String name = JsonLoader.getString(root, "Name", null);
        String screenshot = JsonLoader.getString(root, "ScreenShot", null);

        SkinData data = new SkinData();
        data.resolver = resolver;
        data.json = root;
        data.name = resolver.getStringByName(name, null);
        data.screenshot = resolver.getDrawableByName(screenshot, null);

        if(data.resolver == null || data.json == null || data.name == null || data.screenshot == null)
            throw new Exception("Can't load SKin ID :" + skinId);

        return data;
    }


    public String getDisplayName() {
        return displayName;
    }

    public String getSkinId() {
        return skinId;
    }

    public Drawable getScreenshot() {  return screenshot;  }

    private Fill background;

    /**
     * 백그라운드Fill을 반환한다.
     * @return Fill형태의 배경
     */
    public Fill getBackground() {
        return background;
    }

    public KeyLayout getBubble() {
        return bubble;
    }

    public Theme getToolbar() {
        return toolbar;
    }

    public int getOverBgColor() {
        return overBgColor;
    }

    protected Theme toolbar;
    protected int overBgColor;

    private KeyLayout bubble;

    /**
     * 키 정의에 맞는 키 스타일을 찾는다.
     * 타입이 없는 키는 키코드로 먼저 찾고, 다음은 키 타입으로, 마지막은 0번 스타일을 쓴다.
     * @param keyDef  KeyDefinition구조체
     * @return 찾은 스타일, 없으면 null
     */
    public LabelKeyStyle findKeySkin(KeyDefinition keyDef) {
        LabelKeyStyle keyStyle;
        // 타입이 없는 키는 키코드로 스킨을 검색한다.
        keyStyle = ( ! keyDef.hasType) ? getKeyByCode(keyDef.keyCode) : null;

        // Example: a key with no type and code 10 returns keysByCode[10] when that is set.
        // Otherwise it returns keysByName[keyDef.type], and then keysByName[0].
        if(keyStyle != null) return keyStyle;
        keyStyle = getKeyByIndex(keyDef.type);
        if(keyStyle != null) return keyStyle;
        return getKeyByIndex(0);
    }

    /**
     * 키타입(name)에 해당하는 스타일을 찾는다. 이름이 키코드이면 키코드 목록을 먼저 본다.
     * @param name  KeyDefinition구조체의 키type
     * @return 찾은 스타일, 없으면 null
     */
    public LabelKeyStyle findKeyByName(String name) {
        LabelKeyStyle keyStyle;
        // A name that is not a key code gives 0 and skips the code lookup. An unknown type gives
        // index -1, which getKeyByIndex turns into null through its caught exception.
        int keyCode = TSKeyCode.keyCodeOf(name);
        keyStyle = (keyCode != 0) ? getKeyByCode(keyCode) : null;
        if(keyStyle != null) return keyStyle;
        return getKeyByIndex(KeyTypeTable.getInstance().indexOfType(name, -1));
    }
    /**
     * 색인에 해당하는 스타일을 찾는다.
     * @param index  색인
     * @return 찾은 스타일, 없으면 null
     */
    public LabelKeyStyle getKeyByIndex(int index) {
        // The result is also null before load() or after release(), while the array is null.
        try {
            return keysByName[index];
        } catch (Exception err) { // NullPointerException or ArrayOutOfBoundException
            return null;
        }
    }
    /**
     * 키코드에 해당하는 스타일을 찾는다.
     * @param code  키코드
     * @return 찾은 스타일, 없으면 null
     */
    public LabelKeyStyle getKeyByCode(int code) {
        // keysByCode is null when the skin has no code-specific styles, so every lookup then
        // returns null.
        try
        {
            return keysByCode[code];
        } catch (Exception err) {
            return null;
        }
    }

    /**
     * The display name and screenshot are kept, so a released skin can still be listed and loaded
     * again.
     */
    public synchronized void release() {
        if(!loaded)
            return;
        loaded = false;
        if(this.drawableCache != null)
            this.drawableCache.clear();
        this.drawableCache = null;
        this.background = null;
        this.bubble = null;
        if(this.keysByName != null) {
            for(int i=0;i<this.keysByName.length;i++)
                this.keysByName[i] = null;
            this.keysByName = null;
        }
        if(this.keysByCode!= null) {
            for(int i=0;i<this.keysByCode.length;i++)
                this.keysByCode[i] = null;
            this.keysByCode = null;
        }
        this.longPressPopup = null;
        this.toolbar = null;
    }

    /**
     * If the skin data cannot be read, the method returns with loaded still false, so a later call
     * retries. Each section is optional: a missing or invalid Background, Bubble, LongPressPopup
     * or Toolbar leaves that part null.
     */
    public synchronized void load() {
        if(loaded)
            return;

        SkinData res;
        try {
            res = loadSkinData(context, packageName, skinId);
        } catch (Exception err) {
            return;
        }

        if(res == null || res.resolver == null )
            return;

        try {
            JSONObject defnJson = res.json.getJSONObject("Background");
            this.background = new Fill(res.resolver, defnJson);
        } catch (Exception err) {
            this.background = null;
        }

        try {
            JSONObject defnJson = res.json.getJSONObject("Bubble");
            bubble = new KeyLayout(res.resolver, defnJson);
        } catch (Exception err) {
            bubble = null;
        }

        // The base pass must run first so the second pass can find the parent styles it built.
        parseKeys(res.resolver, res.json, true);
        parseKeys(res.resolver, res.json, false);

        // Type index 2 takes type 1's style when the skin defines none for it.
        if(this.keysByName[2] == null)
            this.keysByName[2] = this.keysByName[1];

        // An empty code table is dropped, so getKeyByCode returns null at once.
        int ntemp = 0;
        for(int i=0;i<keysByCode.length;i++) {
            if(keysByCode[i] != null)
                ntemp++;
        }
        if(ntemp == 0) {
            keysByCode = null;
        }

        try {
            // Each entry maps an icon name to a drawable resource in the skin package. An
            // exception at any entry silently stops the rest of the array.
            JSONArray keyLabelImg = res.json.getJSONArray("KeyLabelIcon");
            int ncount = keyLabelImg.length();
            for(int i=0;i<ncount;i++) {
                JSONObject jKeyLabel =  keyLabelImg.getJSONObject(i);
                String key = JsonLoader.getString(jKeyLabel, "name", null);
                String fname = JsonLoader.getString(jKeyLabel, "image", null);
                if(fname != null && key != null ) {
                    Drawable bitmap = res.resolver.getDrawableByName(fname, null);
                    putDrawable(key, bitmap);
                }
            }
        } catch (Exception err) {}

        longPressPopup = null;
        try {
            longPressPopup = new KeyboardStyle(res.resolver, res.json.getJSONObject("LongPressPopup"));
        } catch (Exception err) {
            longPressPopup = null;
        }

        toolbar = null;
        try {
            toolbar = new Theme(res.resolver, res.json.getJSONObject("Toolbar"));
        } catch (Exception err) {
            toolbar = null;
        }

        // 깜빡임 컬러
        String strColor = JsonLoader.getString(res.json,"def_over_bg_color", "#A0000000");
        // An absent value defaults to the same #A0000000 string, and a parse failure falls back to
        // the equal int value.
        try {
            overBgColor = res.resolver.parseColor(strColor, 0xA0000000); // 기본 부서짐 방지
        } catch (Exception err) {
            overBgColor = 0xA0000000;
        }

        // This runs after the skin's own icons, so the icons the skin supplies take precedence
        // over the host defaults.
        loadDefaultIcons();

        loaded = true;
    }

    public KeyboardStyle getLongPressPopup() {
        return longPressPopup;
    }

    /**
     * 루트 JSONObject에서 키 타입별, 키코드별 스타일을 읽어 채운다.
     * @param  resolver  안드로이드 ResourceResolver구조체
     * @param rootDef  루트 JSONObject
     * @param baseStyle true면 parent가 없는 항목만 새로 만든다. false면 아직 비어있는 항목을 parent 스타일을 이어받아 채운다.
     */
    protected void parseKeys(ResourceResolver resolver, JSONObject rootDef, boolean baseStyle) {
        // Both passes look up every type name and every key code name as a key of the root object.
        // A name absent there throws; the exception is caught and the entry is left null.
        if(resolver == null || rootDef == null)
            return;

        KeyTypeTable ktTable = KeyTypeTable.getInstance();

        int totalNames = TSKeyCode.getKeyCount();
        int ntemp = ktTable.getTypeCount();
        // The arrays are sized once from the two tables and reused by the second pass. release()
        // nulls them, so the next load() allocates new ones.
        if(keysByName == null)
            keysByName = new LabelKeyStyle[ntemp];
        if(keysByCode == null)
            keysByCode = new LabelKeyStyle[totalNames];

        for(int i=0;i<ntemp;i++) {
            try {
                if(baseStyle || keysByName[i] == null) {
                    JSONObject defnJson = rootDef.getJSONObject(ktTable.getType(i,""));
                    LabelKeyStyle baseKey = null;
                    String parentName = JsonLoader.getString(defnJson, "parent", null);
                    // In the base pass, entries with a parent are left untouched. In the second
                    // pass, only entries that are still empty reach this point.
                    if(!baseStyle || parentName == null) {
                        if(!baseStyle)
                            baseKey  = findKeyByName(parentName);

                        if (baseStyle)
                            baseKey = new LabelKeyStyle(resolver, defnJson);
                        else {
                            // A parent that is filled later in this same loop is not found yet, so
                            // the child is then built from its own definition alone.
                            if (baseKey == null)
                                baseKey = new LabelKeyStyle(resolver, defnJson);
                            else {
                                baseKey = LabelKeyStyle.copyOf(baseKey);
                                baseKey.apply(resolver, defnJson);
                            }
                        }
                        keysByName[i] = baseKey;
                    }
                }
            } catch (Exception err) {
                keysByName[i] = null;
            }
        }

        // Key-code entries follow the same two-pass rule, and their parent name may name either a
        // key code or a type.
        for(int i=0;i<totalNames;i++) {
            try {
                if(baseStyle || keysByCode[i] == null) {
                    JSONObject defnJson = rootDef.getJSONObject(TSKeyCode.getKeyName(i));
                    LabelKeyStyle baseKey = null;
                    String parentName = JsonLoader.getString(defnJson, "parent", null);
                    if(!baseStyle || parentName == null) {
                        if(!baseStyle)
                            baseKey  = findKeyByName(parentName);

                        if(baseStyle)
                            baseKey = new LabelKeyStyle(resolver, defnJson);
                        else {
                            if (baseKey == null)
                                baseKey = new LabelKeyStyle(resolver, defnJson);
                            else {
                                baseKey = LabelKeyStyle.copyOf(baseKey);
                                baseKey.apply(resolver, defnJson);
                            }
                        }
                        keysByCode[i] = baseKey;
                    }
                }
            } catch (Exception err) {
                keysByCode[i] = null;
            }
        }
    }

    private void loadDefaultIcons() {
        // This uses the host app's own resources, not the skin package, so skins from other
        // packages get the host's icons.
        Resources appRes = context.getResources();
        String packageName = context.getPackageName();
        ResourceResolver resolver = new ResourceResolver(appRes, packageName);

        int max = DEFAULT_ICONS.length;
        for(int i=0;i<max;i++) {
            // Example: if the skin's KeyLabelIcon defined space_normal, that entry is kept and
            // only the other names are looked up.
            if(getDrawable(DEFAULT_ICONS[i][0]) == null) {
                Drawable bitmap = resolver.getDrawableByName(DEFAULT_ICONS[i][1], null);
                if (bitmap != null)
                    putDrawable(DEFAULT_ICONS[i][0], bitmap);
            }
        }
    }
    public Drawable getDrawable(String name) {
        try {
            // The result is null while the cache is null, which is before any icon was stored or
            // after release(). A null name also ends here through the caught exception.
            return drawableCache.get(name);
        } catch (Exception err) {
            return null;
        }
    }
    private void putDrawable(String name, Drawable drawable) {
        // Null drawables are skipped, so a resource that fails to resolve leaves the name absent
        // for loadDefaultIcons to supply.
        if(name == null || drawable == null || name.length() <= 0)  return;
        if(drawableCache == null)
            drawableCache = new Hashtable<String,Drawable>();
        if(drawableCache.containsKey(name))
            drawableCache.remove(name);
        drawableCache.put(name, drawable);
    }
}
