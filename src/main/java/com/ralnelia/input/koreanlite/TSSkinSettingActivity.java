/*
 * Lets the user browse and pick keyboard skins across three tabs. Tab 0 lists skins found on the
 * device through SkinManager, tab 1 lists KeyCache's getKeys(false) items and tab 2 its
 * getKeys(true) items. The activity is both the item provider and the controller of its
 * TSSimpleListView, so getCount2, getItem2 and getView2 all switch on selectedTab. When the cache
 * is not valid, the store lists are fetched by SkinLoader behind a loading popup, and onLoaded
 * stores the result and queues message 2 to redraw. A package receiver refreshes item states while
 * the activity is running, and cell actions apply a skin, open a store page or uninstall.
 */
package com.ralnelia.input.koreanlite;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.ralnelia.gkbd.language.LanguageList;
import com.ralnelia.gkbd.loader.SkinLoader;
import com.ralnelia.gkbd.framework.TSActivity;
import com.ralnelia.gkbd.settings.SettingsStore;
import com.ralnelia.gkbd.skin.AppItem;
import com.ralnelia.gkbd.skin.KeyCache;
import com.ralnelia.gkbd.skin.Skin;
import com.ralnelia.gkbd.skin.SkinManager;
import com.ralnelia.gkbd.util.DimenUtils;
import com.ralnelia.gkbd.receiver.TSPackageReceiver;
import com.ralnelia.gkbd.view.customview.TSSimpleListView;
import com.ralnelia.gkbd.view.customview.TSSkinTabItemView;
import com.ralnelia.gkbd.view.customview.listcells.TSSkinListCell;
import com.ralnelia.gkbd.view.popup.LoadingDialog;

import java.util.ArrayList;

public class TSSkinSettingActivity extends TSActivity implements SkinLoader.SkinListCallback, TSSimpleListView.ItemProvider,
        TSSimpleListView.ListController, TSSkinListCell.SkinCellCallback {
    /**
     * Registered in onCreate only while null, then unregistered and cleared in onStop.
     */
    TSPackageReceiver packageReceiver;
    TextView loadingLabel;
    TSSimpleListView skinListView;
    TSSkinTabItemView[] tabViews;
    /**
     * Index 0 to 2 into tabViews; every list callback reads it to decide which source to use.
     */
    int selectedTab;
    /**
     * Non-null while a loading popup exists; updateEmptyState treats that as "still loading" and
     * keeps the empty-list message hidden.
     */
    LoadingDialog progressPopup;

    SkinLoader skinLoader;
    protected FrameLayout adContainer;
    protected AdView adView;

    /**
     * The tab index travels as the "deftab" extra read in onCreate; FLAG_ACTIVITY_NEW_TASK lets a
     * context that is not an activity start this screen.
     */
    public static void launch(Context context, int tabIndex) {
        Intent i = new Intent(android.content.Intent.ACTION_VIEW);

        i.setClass(context, TSSkinSettingActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        i.putExtra("deftab", tabIndex);

        context.startActivity(i);
    }

    /**
     * Always closes and drops any current popup first, so showProgress(true) replaces the popup
     * rather than stacking a second one.
     */
    public void showProgress(boolean show) {
        if (progressPopup != null) {
            if (progressPopup.isShowing()) {
                progressPopup.dismiss();
            }
            progressPopup = null;
        }

        if (show) {
            progressPopup = LoadingDialog.create(this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        skinLoader = new SkinLoader(this);

        Intent i = getIntent();
        int deftab = i.getIntExtra("deftab", 0);

        // Setup starts on tab 0, and a different deftab is applied only at the end, after the list
        // is bound and the receiver is registered.
        selectedTab = 0;

        setContentView(R.layout.skin_select_activity);

        adContainer = (FrameLayout) findViewById(R.id.ad_container);
        loadingLabel = (TextView) findViewById(R.id.tv_loading_label);

        View bg = findViewById(R.id.tab_bg_layout);

        Resources res = getResources();

        bg.setBackgroundDrawable(res.getDrawable(R.drawable.skin_sel_tab_bg));

        skinListView = (TSSimpleListView) findViewById(R.id.ts_skin_list_view);

        if (skinListView != null) {
            skinListView.setDividerPadding((int) DimenUtils.dpToPx(20));
        }

        tabViews = new TSSkinTabItemView[3];

        tabViews[0] = (TSSkinTabItemView) findViewById(R.id.btn_installed);
        tabViews[1] = (TSSkinTabItemView) findViewById(R.id.btn_paid);
        tabViews[2] = (TSSkinTabItemView) findViewById(R.id.btn_free);

        Drawable divDrawable = res.getDrawable(R.drawable.skin_sel_tab_divider);

        int[][] icons = new int[][]{
                {R.drawable.skin_sel_tab_icon_installed_normal, R.drawable.skin_sel_tab_icon_installed_over},
                {R.drawable.skin_sel_tab_icon_paid_normal, R.drawable.skin_sel_tab_icon_paid_over},
                {R.drawable.skin_sel_tab_icon_free_normal, R.drawable.skin_sel_tab_icon_free_over}};

        // Only scratch space: each pass loads fresh drawables into both slots before handing them
        // to that tab.
        Drawable[] iconDrawables = new Drawable[2];

        for (int n = 0; n < 3; ++n) {
            iconDrawables[0] = res.getDrawable(icons[n][0]);
            iconDrawables[1] = res.getDrawable(icons[n][1]);

            // The click listener reads this tag back, so one listener body serves all three tabs.
            tabViews[n].setViewTag(n);

            // 1: 첫 탭, 2: 마지막 탭, 3: 가운데 탭
            int badge = (n == 0) ? 1 : ((n == 2) ? 2 : 3);

            tabViews[n].setBadge(badge, divDrawable);
            tabViews[n].setIcons(iconDrawables[0], iconDrawables[1]);

            tabViews[n].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        TSSkinTabItemView tabItem = (TSSkinTabItemView) view;
                        int tabIndex = tabItem.getViewTag();

                        selectTab(tabIndex);
                    } catch (Exception e) {
                    }
                }
            });
        }

        this.ensureContainer();

        // The list must be bound before updateTitle, because updateTitle may call refresh, which
        // reads items through this activity.
        skinListView.bind(this, this);

        updateTitle();

        if (packageReceiver == null) {
            packageReceiver = new TSPackageReceiver(new TSPackageReceiver.PackageChangeListener() {
                @Override
                public void onPackageChanged(String packageName, int changeType, String pkg2) {
                    // Any package change re-detects skin packs and refreshes the list if any
                    // item's state changed.
                    updateTitle();

                    // Change types 4 and 5 also make TSGlobalIME check that its current skin is
                    // still valid.
                    switch (changeType) {
                        case 4:
                        case 5:
                            TSGlobalIME.ensureValidSkin(TSSkinSettingActivity.this);
                            break;
                    }
                }
            });

            packageReceiver.register(this);
        }

        long serverVersion = SkinLoader.getListVersion(this);

        SettingsStore.getInstance(this).setOnlineSkinVersionShown(serverVersion);

        // Tab 0 is already set up, so a switch happens only for another deftab; onResume then
        // calls selectTab(selectedTab) again.
        if (deftab != selectedTab) {
            this.selectTab(deftab);
        }
    }

    @Override
    public void onMessage(int msg, Object obj) {
        // Messages 0 and 1 both start a load, with message 0 calling loadSkins(true) and message 1
        // calling loadSkins(false); both are cleared first so only one load runs.
        switch (msg) {
            case 1:
            case 0:
                this.removeMessages2(1);
                this.removeMessages2(0);

                this.loadSkins(msg == 0);
                break;
            default:
                this.removeMessages2(msg);

                // Message 2 is the redraw queued by onLoaded; other ids are only removed.
                if (msg == 2) {
                    skinListView.refresh();

                    updateEmptyState();
                }
                break;
        }
    }

    /**
     * The empty message shows only when the current tab has no items and no load is in progress;
     * for example, an empty tab 1 with a popup still open keeps the list visible.
     */
    private void updateEmptyState() {
        if (this.getCount2(skinListView) == 0 && progressPopup == null) {
            if (loadingLabel != null) {
                loadingLabel.setVisibility(View.VISIBLE);
                loadingLabel.setText(R.string.alert_no_skin_theme);
            }

            skinListView.setVisibility(View.GONE);
        } else {
            if (loadingLabel != null) {
                loadingLabel.setVisibility(View.GONE);
            }

            skinListView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A valid cache is redrawn at once after its item states are updated; otherwise the popup
     * opens and SkinLoader loads the list asynchronously, with onLoaded as the callback.
     */
    protected void loadSkins(boolean mustLoad) {
        KeyCache cache = KeyCache.getInstance();

        if (cache.isCacheValid(mustLoad) == false) {
            this.showProgress(true);
            skinLoader.loadList(mustLoad, this);
        } else {
            this.updateItemStates();

            skinListView.refresh();

            updateEmptyState();
        }
    }

    protected void selectTab(int tabIndex) {
        // Pending loads and redraws queued for the previous tab are cancelled before the new tab
        // is chosen.
        removeMessages2(1);
        removeMessages2(0);

        removeMessages2(2);

        selectedTab = tabIndex;

        // Tab 1 queues message 1 and tab 2 queues message 0, so each loads its own list; tab 0
        // reads SkinManager directly and queues nothing.
        if (selectedTab == 1) {
            sendMessage(1, 1);
        } else if (selectedTab == 2) {
            sendMessage(0, 1);
        }

        ensureContainer();

        skinListView.refresh();

        updateEmptyState();
    }

    protected void ensureContainer() {
        for (int i = 0; i < 3; ++i) {
            tabViews[i].setSelected(i == selectedTab);
        }
    }

    /**
     * Re-detects skin packs on the device, then redraws only when updateItemStates reports a
     * change.
     */
    protected void updateTitle() {
        this.reloadSkinData();

        boolean updated = this.updateItemStates();

        if (updated) {
            skinListView.refresh();

            updateEmptyState();
        }
    }

    /**
     * Each item's featured and installed flags are recorded, SkinManager.updateState is called,
     * and the flags are compared; the method returns true if any item in either list changed
     * either flag. For example, an item with installed false that updateState marks as installed
     * makes the result true. Null lists and null items are skipped.
     */
    protected boolean updateItemStates() {
        KeyCache cache = KeyCache.getInstance();
        ArrayList<AppItem>[] items = new ArrayList[2];

        items[0] = cache.getKeys(true);
        items[1] = cache.getKeys(false);

        SkinManager skinManager = SkinManager.getInstance(this);

        boolean needUpdate = false;
        int count;

        for (ArrayList<AppItem> category : items) {
            if (category != null) {
                count = category.size();

                for (int i = 0; i < count; ++i) {
                    AppItem item = category.get(i);

                    if (item != null) {
                        boolean featured = item.featured;
                        boolean installed = item.installed;

                        skinManager.updateState(item);

                        if (featured != item.featured || installed != item.installed) {
                            needUpdate = true;
                        }
                    }
                }
            }
        }

        return needUpdate;
    }

    protected void reloadSkinData() {
        SkinManager skinManager = SkinManager.getInstance(this);

        skinManager.detectSkinPacks();
    }

    @Override
    protected void onStop() {
        // Stopping unregisters the receiver and drops the popup, so an onLoaded that arrives later
        // finds no popup to close.
        if (packageReceiver != null) {
            packageReceiver.unregister(this);
            packageReceiver = null;
        }

        this.showProgress(false);

        if (adView != null) adView.pause();

        super.onStop();
    }

    @Override
    protected void onPause() {
        if (adView != null) adView.pause();

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (adView != null) {
            adView.destroy();
            adView = null;
        }

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        KeyCache cache = KeyCache.getInstance();
        String cachedName = cache.getLayoutName();
        String deviceLang = LanguageList.getSystemLanguage();

        // A cache with no stored layout name, or one stored for a language other than the current
        // system language, is cleared.
        if (cachedName == null || cachedName.equals(deviceLang) == false) {
            cache.clear();
        }

        this.updateTitle();
        // Reselecting the same tab queues that tab's load again, so the cleared cache is fetched
        // for the new language.
        this.selectTab(selectedTab);
    }

    @Override
    public void onItemClick2(TSSimpleListView listView, int position) {
        // Tab 0 applies the tapped skin unless it is already current; the other tabs open the
        // tapped item's store page.
        if (selectedTab == 0) {
            // 스킨 선택
            Skin skin = (Skin) getItem2(listView, position);
            if (skin != null) {
                String skinId = skin.getSkinId();

                if (!isCurrentSkin(skinId)) applySkin(skinId);
            }
        } else {
            AppItem item = (AppItem) getItem2(listView, position);
            if (item != null) {
                item.openStore(this);
            }
        }
    }

    /**
     * Compares against the stored current skin; any exception, such as a null skinId, counts as
     * not current.
     */
    private boolean isCurrentSkin(String skinId) {
        try {
            return skinId.equals(SettingsStore.getInstance(this).getCurrentSkin());
        } catch (Exception e) {
            return false;
        }
    }

    private void applySkin(String skinId) {
        SettingsStore store = SettingsStore.getInstance(this);

        // The setting is written before SkinLoader.applySkin, and the call does nothing when the
        // skin is already current.
        if (!skinId.equals(store.getCurrentSkin())) {
            store.setCurrentSkin(skinId);

            // apply skin
            SkinLoader.applySkin(this, skinId);

            skinListView.refresh();

            updateEmptyState();
        }
    }

    /**
     * Any exception, such as calling size() on a missing list, gives 0; updateEmptyState then
     * shows the empty message once no load is running.
     */
    @Override
    public int getCount2(TSSimpleListView listView) {
        try {
            if (selectedTab == 0) {
                return SkinManager.getInstance(this).getSkinCount();
            } else if (selectedTab == 1) {
                return KeyCache.getInstance().getKeys(false).size();
            } else {
                return KeyCache.getInstance().getKeys(true).size();
            }
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Returns null when the lookup fails, for example when the position is outside the current
     * list.
     */
    @Override
    public Object getItem2(TSSimpleListView listView, int position) {
        try {
            if (selectedTab == 0) {
                return SkinManager.getInstance(this).getSkin(position);
            } else if (selectedTab == 1) {
                return KeyCache.getInstance().getKeys(false).get(position);
            } else {
                return KeyCache.getInstance().getKeys(true).get(position);
            }
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public View getView2(TSSimpleListView listView, int position, View convertView) {
        try {
            TSSkinListCell cell = (TSSkinListCell) convertView;

            // A new cell is inflated when there is no view to reuse.
            if (convertView == null || !(convertView instanceof TSSkinListCell)) {
                cell = TSSkinListCell.inflate(this);
            }

            // Tab 0 cells show a device skin and whether it is current; the other tabs show a
            // store item, compared with the current skin by its title.
            if (selectedTab == 0) {
                Skin skin = (Skin) getItem2(listView, position);
                cell.bindSkin(position, listView, skin, isCurrentSkin(skin.getSkinId()));
            } else {
                AppItem item = (AppItem) getItem2(listView, position);
                cell.bindState(position, listView, item, isCurrentSkin(item.title));
            }

            // The callback is set on every bind, so actions from reused cells still reach
            // onCellAction.
            cell.setCallback(this);

            return cell;
        } catch (Exception e) {
            // After printing the stack trace the method returns null for this row.
            e.printStackTrace();

            return null;
        }
    }

    @Override
    public void onScrollStateChanged2(TSSimpleListView listView, int scrollState) {
    }

    @Override
    public boolean isEnabled2(TSSimpleListView listView, int position) {
        return true;
    }

    @Override
    public int getDividerColor(TSSimpleListView listView) {
        return 0xffafafaf;
    }

    @Override
    public int getDividerHeight(TSSimpleListView listView) {
        return 1;
    }

    @Override
    public void onLoaded(ArrayList<AppItem> items, boolean paid, String layoutName2) {
        // A null list changes nothing in the cache, but the popup is still closed below.
        if (items != null) {
            KeyCache cache = KeyCache.getInstance();
            // The list is cached even when another tab is showing, so switching to its tab later
            // can find a valid cache.
            cache.setKeys(items, paid, layoutName2);

            // A list loaded with paid true is shown on tab 2 and one with paid false on tab 1;
            // only the tab that shows it gets a state update and a redraw.
            if (paid) {
                if (selectedTab == 2) {
                    updateItemStates();

                    sendMessage(2, 1);
                }
            } else {
                if (selectedTab == 1) {
                    updateItemStates();

                    sendMessage(2, 1);
                }
            }
        }

        this.showProgress(false);
    }

    @Override
    public void onCellAction(int type, Skin skin, AppItem item, String skinId) {
        // Type 1 applies the skin, types 2 and 3 open the store page, and type 4 uninstalls.
        switch (type) {
            case 1:
                applySkin(skinId);
                break;
            case 2:
            case 3:
                if (item != null) {
                    item.openStore(this);
                }
                break;
            case 4:
                // A store item uninstalls itself; with no item, the skin's package is uninstalled
                // only when skin.external is true.
                if (item != null) {
                    item.uninstall(this);
                } else {
                    // 스킨일 경우
                    if (skin.external == true) AppItem.uninstallPackage(this, skin.packageName);
                }
                break;
        }
    }
}
