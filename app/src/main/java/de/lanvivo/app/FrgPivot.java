/*
 * Shows a row of tabs over a pager, one child fragment per tab, built from a list of maps kept in
 * this fragment's data under "pivot". performGo wires the pager once through init, then either
 * reuses loaded data (status FULL), renders data already present, or fetches it with Backend.call,
 * whose response stores "pivot", "pivotOffset", "godone", "nap" and "more" before refreshView
 * fills the adapter and tab views. refreshView posts selection of the start tab, and the page
 * listener then restyles tabs and calls go on the visible child. The adapter also calls go once on
 * the start tab's child when it first creates it. The inherited currentStatus (EMPTY, LOAD, FULL)
 * is shared by the download, refresh and go paths and decides whether a new download starts.
 */
package de.lanvivo.app;

import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import net.zalsarix.util.AppBase;
import net.zalsarix.util.AppWebClient;
import net.zalsarix.util.Backend;
import net.zalsarix.util.FrgBase;
import net.zalsarix.util.IntFrgBase;
import net.zalsarix.util.IntFrgContent;
import net.zalsarix.util.IntFrgPivotChild;
import net.zalsarix.util.Log;

import okhttp3.Call;
import okhttp3.Response;

/**
 * FrgPivot fragment. 带 tab 的界面, 每个 tab 是一个 fragment.
 *
 * Pivot大致流程:
 * 1. onCreateView();
 * 2. go(); performGo(); 这里还需要 init()
 * 3. startDownload(); 如果有 uri 且 status != FULL
 * 4. refreshView();
 * 5. setupWithViewPager(tabsViewPager), 在 refreshView 中
 * 6. ViewPager.setCurrentItem() -> OnPageChangeListener.onPageSelected() -> FrgBase.go()
 */
public class FrgPivot extends FrgBase implements IntFrgBase {

    private static final String TAG = "FrgPivot";

    /**
     * Created once in init, so it stays null until the first performGo; onDestroy and
     * selectPivotOffset check for that.
     */
    private PivotFragmentPagerAdapter tabsAdapter;
    private ViewPager tabsViewPager;
    private TabLayout tabsLayout;

    /**
     * Keeps init to a single run, so the pager gets one adapter and one page listener; a second
     * listener would call go twice per selection.
     */
    private boolean bInitialised = false;
    private boolean isStatRefresh = false;

    /**
     * Loaded from the application context when the fragment is constructed; it runs while data
     * loads and is cleared in refreshView and onFailure.
     */
    private final Animation loadingAnimation = AnimationUtils.loadAnimation(AppBase.getAppContext(), R.anim.fade_loading);
    /**
     * The most recent backend request, kept so that a new download or onDestroy can cancel it.
     */
    private Call downloadCall;
    /**
     * Created on first use and then shared by every content child the adapter builds.
     */
    private AppWebClient appWebClientInstance;
    private RelativeLayout rlLoadingContent;
    private ImageView ivLoading;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.v(TAG, "onCreateView: " + title);

        View view = inflater.inflate(R.layout.frg_pivot, container, false);

        tabsViewPager = view.findViewById(R.id.tabs_viewpager);
        tabsLayout = view.findViewById(R.id.tabs_layout);

        rlLoadingContent = view.findViewById(R.id.rlLoadingContent);
        ivLoading = view.findViewById(R.id.loading);

        return view;
    }


    /**
     * The adapter gets the child fragment manager and this fragment's tag; children carry that tag
     * as their parent tag, which getVisibleFragment and onDestroy match against. An offscreen
     * limit of 8 keeps up to 8 pages on each side alive, so with 9 tabs or fewer no page is
     * destroyed, whichever tab is selected.
     */
    private void init() {

        if (bInitialised) {
            return;
        }

        Log.v(TAG, "init");

        tabsAdapter = new PivotFragmentPagerAdapter(
                this.getChildFragmentManager(),
                this.getTag()
        );
        tabsViewPager.setAdapter(tabsAdapter);
        tabsViewPager.setOffscreenPageLimit(8);
        tabsViewPager.addOnPageChangeListener(new PivotPageChangeListener());

        bInitialised = true;
    }


    @Override
    public void performGo() {

        super.performGo();

        init();

        bShouldPerformGo = false;

        // A pending refresh flag is consumed here and forces EMPTY, so the FULL shortcut below is
        // skipped and the data is loaded again.
        if (getNeedRefresh()) {
            // =true, 然后再 go 就强制设置 status==EMPTY
            Log.v(TAG, "performGo, needRefresh=TRUE in " + title + ", set status empty");
            currentStatus = Status.EMPTY;
            setNeedRefresh(false);
        }

        HashMap<String, String> goHashMap = (HashMap<String, String>) data.get("go");
        Log.v(TAG, "performGo: " + title + ", go: " + goHashMap);

        nap.run("jsGo", goHashMap, "pivot");

        // FULL means the tabs are already built, so only the action bar and more menu are
        // refreshed from stored data, with no loading overlay and no rebuild.
        if (currentStatus == Status.FULL) {
            nap.run("actionBarGoDone", getData("godone"), "pivot");
            nap.run("moreMenuRefresh", getData("more"), "pivot");
            Log.v(TAG, "performGo: " + title + ", status: FULL, cancel");
            return;
        } else {

            // 显示 loading
            rlLoadingContent.setVisibility(View.VISIBLE);
            ivLoading.startAnimation(loadingAnimation);

            String uri = (String) goHashMap.get("uri");
            // Without a "uri" key, whatever "pivot" data is already stored is rendered directly.
            // Status becomes FULL first, so the next go takes the shortcut above.
            if (goHashMap.containsKey("uri")) {
                startDownload(uri);
            } else {
                currentStatus = Status.FULL;
                refreshView();
            }
        }

        if (isStatRefresh) {
            isStatRefresh = false;
        }
    }


    /**
     * status: FULL 显示数据
     */
    private void refreshView() {
        Log.v(TAG, "refreshView: " + title);

        // 隐藏 loading
        ivLoading.clearAnimation();
        rlLoadingContent.setVisibility(View.GONE);

        ArrayList<HashMap<String, String>> aPivot = (ArrayList<HashMap<String, String>>) getData("pivot");

        if (aPivot != null) {

            int len = aPivot.size();
            if (len > 0) {

                // offset 无效或超出 tab 个数时使用 0
                int offset = 0;
                // Worked cases with 3 tabs: "2" gives offset 2, "5" exceeds len - 1 and falls back
                // to 0, and "abc" fails to parse and stays 0. "-1" passes both checks and stays
                // -1, so no tab is drawn active and selectPivotOffset only logs an error.
                String pivotOffsetString = (String) getData("pivotOffset");
                if (pivotOffsetString != null && !"".equals(pivotOffsetString)) {
                    try {
                        offset = Integer.parseInt(pivotOffsetString);
                    } catch (Exception e) {
                        Log.e(TAG, "refreshView, parse pivotOffset exception: " + e.getMessage());
                    }
                }

                if (offset > len - 1) {
                    offset = 0;
                }
                Log.v(TAG, "refreshView, pivot tabs all: " + len + ", offset: " + offset);

                // The start number is set before the data and the notify call, so when the pager
                // creates that page, getItem calls go on its fragment.
                tabsAdapter.setStartNum(offset);
                tabsAdapter.setData(aPivot);
                tabsAdapter.notifyDataSetChanged();

                // setupWithViewPager rebuilds the tabs from the adapter's page titles, replacing
                // earlier tab views, so the custom views must be set after it. Passing null makes
                // each tab view inflate fresh, with only the offset tab active.
                tabsLayout.setupWithViewPager(tabsViewPager);

                for (int i = 0; i < tabsAdapter.getCount(); i++) {
                    tabsLayout.getTabAt(i).setCustomView(
                            tabsAdapter.getCustomView(i, null, (i == offset))
                    );
                }

                // Not smooth, so the pager jumps straight to the start tab without a scroll
                // animation.
                selectPivotOffset(offset, false);

            } else {
                // 正常不应该
                Log.w(TAG, "refreshView, pivot items is ZERO!");
            }

        } else {
            // 正常不应该
            Log.e(TAG, "refreshView, pivot data is NULL!");
        }

        nap.run("actionBarGoDone", getData("godone"), "pivot");
        nap.processNap((ArrayList) getData("nap"));
        nap.run("clickAndCheckShowInterstitial", null, "pivot");
    }


    /**
     * Starts a download getting data for a specified URL
     */
    private void startDownload(String uri) {
        Log.v(TAG, "startDownload: " + uri);
        currentStatus = Status.LOAD;
        nap.run("enableLoading", null, "pivot");

        if (downloadCall != null && downloadCall.isExecuted()) {
            downloadCall.cancel();
        }

        downloadCall = Backend.call(App.buildUri(uri), new Backend.BackendCallback() {

            @Override
            public void onResponse(Call call, Response response, HashMap<String, Object> map, String body) {

                // Every value returned by the response is copied into this fragment's data, so a
                // later go with status FULL can redraw the action bar and menu without a request.
                currentStatus = Status.FULL;

                // When the response has no "more", the menu is refreshed with null but the stored
                // "more" value is left as it was.
                if (map.containsKey("more")) {
                    String more = (String) map.get("more");
                    setData("more", more);
                    nap.run("moreMenuRefresh", more, "pivot");
                } else {
                    nap.run("moreMenuRefresh", null, "pivot");
                }

                setData("pivot", map.get("pivot"));
                setData("pivotOffset", map.get("pivotOffset"));

                setData("godone", map.get("godone"));
                setData("nap", map.get("nap"));

                Log.v(TAG, "pivotOffset: " + getData("pivotOffset"));
                refreshView();
            }

            @Override
            public void onFailure(Call call, Exception e) {
                // Status becomes FULL even on failure, so a later go does not download again by
                // itself; retrying goes through refresh from the no-network click. A cancelled
                // call, from a newer download or onDestroy, hides the overlay but shows no prompt.
                currentStatus = Status.FULL;
                nap.run("disableLoading", null, "pivot");
                ivLoading.clearAnimation();
                rlLoadingContent.setVisibility(View.GONE);
                if (call != null && !call.isCanceled()) {
                    // 非取消请求的情况
                    nap.run("showNoNet", new View.OnClickListener() {
                        // 点击网络图标的回调
                        @Override
                        public void onClick(View v) {
                            // 隐藏网络不可用提示
                            nap.run("hideNoNet", null, "pivot");
                            // 手动 refresh 强制设置 status==EMPTY
                            refresh();
                        }
                    }, "pivot");
                }
            }
        });
    }


    @Override
    public void refresh() {
        Log.v(TAG, "refresh: " + title + ", currentStatus: " + currentStatus);
        if (currentStatus == Status.LOAD) {
            Log.v(TAG, "loading already, refresh cancel");
            return;
        }
        isStatRefresh = true;
        currentStatus = Status.EMPTY;
        go();
    }



    /**
     * Only the first call builds the client, so every content child shares a client made with the
     * first title passed in.
     */
    private AppWebClient getAppWebClientInstance(String title) {
        if (appWebClientInstance == null) {
            appWebClientInstance = new AppWebClient(App.getBaseUrl(), nap, title);
        }
        return appWebClientInstance;
    }

    /**
     * A child matches only if it is visible, is an IntFrgPivotChild, has this fragment's tag as
     * its parent tag, and has the number of the pager's current item. It returns null when that
     * page has not been created or shown yet. This fragment must have a tag.
     */
    public Fragment getVisibleFragment() {

        List<Fragment> fragmentList = getChildFragmentManager().getFragments();
        if (fragmentList != null) {

            Fragment fragment;
            for (Iterator<Fragment> iterator = fragmentList.iterator(); iterator.hasNext();) {
                fragment = iterator.next();
                if (fragment != null && fragment.isVisible() && fragment instanceof IntFrgPivotChild) {
                    if (getTag().equals(((IntFrgPivotChild) fragment).getParentTag())
                            && tabsViewPager.getCurrentItem() == ((IntFrgPivotChild) fragment).getNum()) {
                        return fragment;
                    }
                }
            }
        }

        return null;
    }

    /**
     * new Handler() binds to the calling thread's Looper, so this must run on a thread that has
     * one, such as the main thread.
     */
    public void selectPivotOffset(final int offset, final boolean smoothScroll) {

        Log.v(TAG, "selectPivotOffset: " + offset);

        // Posting defers the selection until the pager has laid out its pages. If the pager has no
        // page at that index, nothing is selected and an error is logged.
        new Handler().post(new Runnable() {
            public void run() {
                if (tabsAdapter != null && offset >= 0 && offset < tabsAdapter.getCount()) {
                    tabsViewPager.setCurrentItem(offset, smoothScroll); // 触发 OnPageChangeListener.onPageSelected()
                } else {
                    Log.e(TAG, "selectPivotOffset: " + offset + ", error, no child at this offset!");
                }
            }
        });
    }


    @Override
    public void onDestroy() {
        Log.v(TAG, "onDestroy " + title);

        if (downloadCall != null && downloadCall.isExecuted()) {
            downloadCall.cancel();
        }

        // 移除属于本 pivot 的子 fragment
        if (getTag() != null) {
            final FragmentManager fm = getChildFragmentManager();
            List<Fragment> fragmentList = fm.getFragments();
            if (fragmentList != null) {
                FragmentTransaction ft = fm.beginTransaction();
                for (Fragment fragment : fragmentList) {
                    if (fragment instanceof IntFrgPivotChild) {
                        if (getTag().equals(((IntFrgPivotChild) fragment).getParentTag())) {
                            Log.v(TAG, "onDestroy, remove pivot fragment: " + ((IntFrgPivotChild) fragment).getNum());
                            ft.remove(fragment);
                        }
                    }
                }
                ft.commitAllowingStateLoss();
            }
        }

        // With null data getCount returns 0, so the pager drops all of its pages. Without a first
        // performGo there is no adapter.
        if (tabsAdapter != null) {
            tabsAdapter.setData(null);
            tabsAdapter.notifyDataSetChanged();
        }

        super.onDestroy();
    }



    /**
     * 切换 tab 时更新 tab 样式, 并让选中的 fragment go
     */
    private class PivotPageChangeListener implements ViewPager.OnPageChangeListener {

        private static final String TAG = "PivotPageChangeListener";

        /**
         * Index of the selected tab; it starts at 0 and is updated only in onPageSelected.
         */
        private int currentPos = 0;

        @Override
        public void onPageScrolled(int pivotOffset, float positionOffset, int positionOffsetPixels) {

            TabLayout.Tab currentTabSel = tabsLayout.getTabAt(currentPos);
            // Null when no tabs exist yet, for example before the first refreshView.
            if (currentTabSel == null) {
                return;
            }

            // onPageScrolled reports the left page of the visible pair. When it equals currentPos,
            // the drag is toward the next page and positionOffset rises from 0 to 1. Otherwise the
            // drag is toward the previous page.
            boolean isMoveLeft = currentPos - pivotOffset == 0;

            // Trace with currentPos 2: dragging toward 3 reports 2 with an offset of 0.3, giving
            // alpha 0.7. Dragging toward 1 reports 1 with 0.7, which maps to -0.3 and also gives
            // alpha 0.7.
            if (!isMoveLeft) {
                // Maps the leftward offset to a negative value so alpha falls as the page moves
                // away. For example, 0.9 becomes -0.1, giving alpha 0.9, and 0.2 becomes -0.8,
                // giving alpha 0.2.
                positionOffset = 0.00f - (1.00f - positionOffset);
            }

            // This is 1 minus the absolute value of positionOffset, so the selected tab's
            // background and mark fade out in both directions.
            float alpha = positionOffset > 0.00f ? 1.00f - positionOffset : 1.00f + positionOffset;
            View currentView = currentTabSel.getCustomView();
            currentView.findViewById(R.id.bg).setAlpha(alpha);
            currentView.findViewById(R.id.mark).setAlpha(alpha);
        }

        @Override
        public void onPageSelected(int position) {
            currentPos = position;

            // 便于设置 text 颜色
            for (int i = 0; i < tabsLayout.getTabCount(); i++) {
                if (i == position) {
                    tabsLayout.getTabAt(i).setCustomView(tabsAdapter.getCustomView(i, tabsLayout.getTabAt(i).getCustomView(), true));
                } else {
                    tabsLayout.getTabAt(i).setCustomView(tabsAdapter.getCustomView(i, tabsLayout.getTabAt(i).getCustomView(), false));
                }
            }

            // The new page may not be created or visible yet, in which case nothing gets go here.
            // The start tab is covered instead by the go call in getItem.
            FrgBase fragmentBase = (FrgBase) getVisibleFragment();
            if (fragmentBase != null) {
                Log.v(TAG, "onPageSelected: " + position + ", adapter current fragment go: " + fragmentBase.getTitle());
                fragmentBase.go();

            } else {
                Log.v(TAG, "onPageSelected: " + position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }


    /**
     * 为每个 pivot item 生成子 fragment 和 tab 视图
     */
    public class PivotFragmentPagerAdapter extends FragmentStatePagerAdapter {

        private static final String TAG = "PivotFragmentPagerAdapter";

        /**
         * Tab colours are resolved once here and reused for every tab view.
         */
        private final int colorActive;
        private final int colorInactive;
        private final int colorFontActive;
        private final int colorFontInactive;

        private ArrayList<HashMap<String, String>> aPivot;
        /**
         * Position whose fragment gets go when first created; set to -1 after use, so it fires
         * once per setStartNum.
         */
        private int startNum = 0;
        private final String parentTag;
        /**
         * Kept up to date by setPrimaryItem with the page the pager treats as current.
         */
        private FrgBase currentFragment;


        public PivotFragmentPagerAdapter(FragmentManager fm, String tag) {

            super(fm);
            this.parentTag = tag;

            colorActive = ContextCompat.getColor(App.getAppContext(), R.color.tab_bg_active);
            colorInactive = ContextCompat.getColor(App.getAppContext(), R.color.tab_bg_inactive);
            colorFontActive = ContextCompat.getColor(App.getAppContext(), R.color.tab_font_active);
            colorFontInactive = ContextCompat.getColor(App.getAppContext(), R.color.tab_font_inactive);
        }

        public void setData(ArrayList<HashMap<String, String>> aPivot) {
            this.aPivot = aPivot;
        }

        public void setStartNum(int startNum) {
            Log.v(TAG, "setStartNum: " + startNum);
            this.startNum = startNum;
        }

        @Override
        public int getCount() {
            if (aPivot == null) {
                return 0;
            }
            return aPivot.size();
        }

        /**
         * 生成 fragment
         */
        @Override
        public Fragment getItem(int position) {
            if (aPivot == null) {
                Log.e(TAG, "getItem, no pivot data");
                return null;
            }

            HashMap<String, String> pivot = null;
            if (position > -1 && position < aPivot.size()) {
                pivot = aPivot.get(position);
            }

            if (pivot == null) {
                Log.e(TAG, "getItem, missing pivot item, incorrect position: " + position);
                return null;
            }

            FrgBase fragmentBase;
            if ("web".equals(pivot.get("type"))) {
                fragmentBase = FrgPivotChildWeb.newInstance(position, parentTag);

            } else {
                fragmentBase = FrgPivotChildContent.newInstance(position, parentTag);
                ((IntFrgContent) fragmentBase).setWebClient(getAppWebClientInstance(fragmentBase.getTitle()));
            }

            fragmentBase.setNap(nap);
            fragmentBase.setTitle(pivot.get("uri"));

            HashMap<String, String> goHashMap = new HashMap<>();
            goHashMap.put("uri", pivot.get("uri"));
            goHashMap.put("title", pivot.get("title"));
            fragmentBase.setData("go", goHashMap);
            fragmentBase.setData("content", pivot.get("content"));

            // Example with startNum 2: when the pager first builds page 2, go runs and startNum
            // becomes -1, so rebuilding page 2 later does not call go again.
            if (position == startNum) {
                Log.v(TAG, "getItem: " + position + ", pos == startNum, run go");
                fragmentBase.go();
                startNum = -1;
            }

            return fragmentBase;
        }

        @Override
        public CharSequence getPageTitle(int position) {

            if (aPivot == null) {
                return null;
            }

            if (position > aPivot.size() - 1) {
                return null;
            }

            HashMap<String, String> pivot = aPivot.get(position);
            if (pivot == null) {
                return null;
            }

            return pivot.get("title");
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            if (getCurrentFragment() != object) {
                currentFragment = (FrgBase) object;
            }
            super.setPrimaryItem(container, position, object);
        }


        /**
         *  自定义 tab 内容
         */
        public View getCustomView(int position, View convertView, boolean active) {

            if (convertView == null) {
                convertView = LayoutInflater.from(App.getAppContext())
                        .inflate(R.layout.pivot_tab_item, null);
            }
            TextView tv = convertView.findViewById(R.id.tv);
            View bg = convertView.findViewById(R.id.bg);
            RelativeLayout rl = convertView.findViewById(R.id.mark);

            bg.setBackgroundColor(active ? colorActive : colorInactive);
            rl.setVisibility(active ? View.VISIBLE : View.INVISIBLE);
            tv.setText(getPageTitle(position));
            tv.setTextColor(active ? colorFontActive : colorFontInactive);

            bg.setAlpha(1.0f);
            rl.setAlpha(1.0f);

            return convertView;
        }

        public FrgBase getCurrentFragment() {
            return currentFragment;
        }

    }
}
