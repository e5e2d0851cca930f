/*
 * Builds and holds the list of installed skins. On the first getInstance it queries broadcast
 * receivers for the skin-pack detect action, reads each accepted package's skinpack_define JSON
 * for its skin IDs, constructs a Skin for each ID and sorts the list. Lookups by ID fall back to
 * the default skin ID and then to a newly built host skin. updateState matches store AppItems
 * against installed skins by title and version, and releaseOthers frees every loaded skin except
 * the current one.
 */
package com.ralnelia.gkbd.skin;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.util.Log;

import com.ralnelia.gkbd.loader.AppUpdater;
import com.ralnelia.gkbd.util.JsonLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SkinManager {
    /**
     * Host-package skins come before skins from other packages, and host skins are ordered by
     * their position in the host's skinpack_define list. Foreign skins compare equal to each other
     * and keep their detection order, because Collections.sort is stable.
     */
    static class SkinComparator implements Comparator {

        @Override
        public int compare(Object o1, Object o2) {
            return compareSkins((Skin)o1,(Skin)o2);
        }

        private Context context;

        public SkinComparator(Context context) {
            this.context = context;
        }

        public int compareSkins(Skin s1, Skin s2) {
            boolean nonStandard1 = s1.isForeignTo(context);
            boolean nonStandard2 = s2.isForeignTo(context);
            int score1 = nonStandard1 ? 100 : 0;
            int score2 = nonStandard2 ? 100 : 0;
            // Index scores apply only when both skins come from the host. Example: host skins at
            // indexes 3 and 1 give 2, so the second sorts first. A host skin missing from the list
            // scores 1000 but still comes before any foreign skin, because mixed pairs keep 0
            // against 100.
            if(nonStandard1 == nonStandard2 && !nonStandard1) {
                score1 = SkinManager.indexOfSkin(context, s1.skinId);
                score2 = SkinManager.indexOfSkin(context, s2.skinId);
            }
            return score1 - score2;
        }
    }

    protected static SkinManager instance;
    protected static Skin defaultSkin;

    Context context;
    ArrayList<Skin> skins;
    private static String[] skinPackNames = null;
    /**
     * While defaultSkin is null, each call builds a new Skin. If construction throws, the method
     * returns that null field.
     */
    public static Skin getDefaultSkin(Context context) {
        if (SkinManager.defaultSkin == null) {
            try {
                return new Skin(context, "skin_shadowgray");
            } catch (Exception err) {
            }
        }
        return defaultSkin;
    }
    private SkinComparator comparator;

    /**
     * The first call with a non-null context creates the manager and runs detection. A null
     * context before that returns null.
     */
    public static SkinManager getInstance(Context context) {
        if(instance == null && context != null) {
            instance = new SkinManager(context);
            instance.detectSkinPacks();
        }
        return instance;
    }
    private SkinManager(Context context) {
        this.context = context;
        skins = null;
    }

    public Skin getSkin(int index) {
        try {
            return skins.get(index);
        } catch (Exception err) {
            return null;
        }
    }
    /**
     * IDs are matched ignoring case, and any exception during the scan makes the result null.
     */
    private Skin findSkin(String skinId) {
        try {
            int ncount = getSkinCount();
            for(int i=0;i<ncount;i++) {
                Skin skin = skins.get(i);
                if(skin.skinId.equalsIgnoreCase(skinId))
                    return skin;
            }
        } catch (Exception err) {}
        return null;
    }

    /**
     * The item's title is taken as a skin ID and its description as a version, which is compared
     * with the installed skin's version. With no matching skin, featured and installed become
     * false and enabled is left as it was. With a match, enabled becomes true only when
     * compareVersions returns a positive value, which also sets installed and the skin's
     * newerVersion.
     */
    public void updateState(AppItem appItem) {
        Skin skin = findSkin(appItem.title);
        appItem.featured = false;
        appItem.installed = false;
        if(skin != null) {
            appItem.featured = true;
            skin.newerVersion = false;
            int compared = AppUpdater.compareVersions(appItem.description, skin.version);
            if(compared > 0) {
                appItem.installed = true;
                skin.newerVersion = true;
            }
            if(appItem.featured && !skin.newerVersion)
                appItem.enabled = false;
            if(skin.newerVersion && appItem.featured)
                appItem.enabled = true;
        }
    }

    /**
     * The fallback order is the requested ID, then the default ID within the detected list, then a
     * skin built from the host package.
     */
    public Skin getSkinOrDefault(String skinId) {
        Skin skin = findSkin(skinId);
        if(skin != null)
            return skin;
        skin = findSkin(getDefaultSkinId());
        if(skin != null)
            return skin;

        return getDefaultSkin(context);
    }

    public int getSkinCount() {
        try {
            return skins.size();
        } catch (Exception err) {
            return 0;
        }
    }
    /**
     * Unlike findSkin, this ID match is case-sensitive, and skins whose ID is null are kept.
     */
    public void releaseOthers(String skinId) {
        if(skins == null)
            return;
        for(Skin skin : skins) {
            if(skin == null) continue;
            String thisId = skin.getSkinId();
            if(thisId == null) continue;
            if(!thisId.equals(skinId)) {
                skin.release();
            }
        }
    }
    /**
     * The existing list is emptied in place rather than replaced, so code holding a reference to
     * it sees the change.
     */
    public void clearSkins() {
        if(skins == null)
            skins = new ArrayList<Skin>();
        else {
            while (skins.size() > 0)
                skins.remove(0);
        }
    }
    /**
     * The host package is always accepted; any other package is accepted only if its name contains
     * ".skin.".
     */
    private static boolean shouldSkipPackage(String myPackageName, String packageName) {
        if(myPackageName.equals(packageName)) return false;

        if(packageName.indexOf(".skin.") < 0)
            return true;
        return false;

    }
    /**
     * 설치된 스킨팩을 찾아 스킨 목록을 만든다.
     */
    public void detectSkinPacks() {
        // Each run starts from an empty list, so calling this again rebuilds the list from
        // scratch.
        clearSkins();
        String myPackageName = context.getPackageName();
        Intent intent = new Intent("com.ralnelia.gkbd.skinpack.TS_SKIN_PACK_DETECT");
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> receivers = pm.queryBroadcastReceivers(intent, 2);

        for (ResolveInfo info : receivers) {
            ApplicationInfo applicationInfo = info.activityInfo.applicationInfo;
            String packageName = applicationInfo.packageName;

            // 자기 패키지가 아니면서 ".skin." 이름을 가지지 않는 패키지는 건너 뛴다.
            if(shouldSkipPackage(myPackageName, packageName)) continue;

            String version = null;
            // 최신버전 처리용으로 버전정보 가져온다.
            try {
                // If the version cannot be read it stays null, and updateState later passes that
                // null to compareVersions.
                version = pm.getPackageInfo(packageName, 0).versionName;
            } catch (Exception e) {}

            try {
                Resources resources = pm.getResourcesForApplication(applicationInfo);
                try {
                    JSONObject root = JsonLoader.loadJson(resources, packageName,  "skinpack_define");
                    JSONArray array = root.getJSONArray("skinpack");
                    int ncount = array.length();
                    for(int i=0;i<ncount;i++) {
                        String skinId = array.getString(i);
                        Skin skin = null;
                        try {
                            // A skin whose name or screenshot cannot be resolved throws and is
                            // left out, while the rest of the pack is still read.
                            skin = new Skin(context, applicationInfo.packageName, skinId);
                        } catch (Exception err) {
                            err.printStackTrace();
                        }
                        if(skin != null) {
                            skin.version = version;
                            skins.add(skin);
                        }
                    }
                } catch (Exception err) {
                    // An unreadable skinpack_define skips the whole package.
                    err.printStackTrace();
                    Log.e("TSS", "ERROR read skinpack");
                }
            } catch (PackageManager.NameNotFoundException e) {
                Log.e("TSS", "NameNotFoundException :" + e);
            }
        }

        // Sort
        if(skins != null && skins.size() > 1) {
            if(comparator == null)
                comparator = new SkinComparator(context);
            Collections.sort(skins, comparator);
        }
    }
    private static int indexOfSkin(Context context, String skinId) {
        // The host's own skin ID order is read once and cached in a static field. If the read
        // fails the field stays null, so the next call tries again and every ID scores 1000.
        if(skinPackNames == null) {
            try {
                JSONObject jRoot = JsonLoader.loadJsonFromContext(context, "skinpack_define");
                JSONArray array = jRoot.getJSONArray("skinpack");
                int ncount = array.length();
                skinPackNames = new String[ncount];
                for(int i=0;i<ncount;i++) {
                    skinPackNames[i] = array.getString(i);
                }
            } catch (Exception err) {
                skinPackNames = null;
            }
        }
        if(skinPackNames != null) {
            int nlen = skinPackNames.length;
            for(int i=0;i<nlen;i++) {
                if(skinPackNames[i] != null && skinPackNames[i].equals(skinId))
                    return i;
            }
        }
        return 1000;
    }

    public static String getDefaultSkinId() {
        return "skin_shadowgray";
    }
}
