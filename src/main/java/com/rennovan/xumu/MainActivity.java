/*
 * Builds the whole main screen in code: a dark title bar with a login/profile button, a content
 * frame that stacks three tab views, and a bottom bar of three tab buttons. The selected tab index
 * is kept in the "qqhk_data" preferences, so the app reopens on the last tab. An Intent extra
 * "tab" can ask for another tab once the screen is up. Each tab view comes from its fragment
 * object's createView. If building one fails, an empty frame takes its place and startup goes on.
 * The token stored in the same preferences decides both the button label and whether a click opens
 * login or profile.
 */
package com.rennovan.xumu;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * 主Activity — 3个Tab: 首页、赚钱、推客
 */
public class MainActivity extends AppCompatActivity {

    private HomeFragment homeFragment;
    private EarnFragment earnFragment;
    private PromoterFragment promoterFragment;

    /**
     * Filled only at the end of onCreate. Each item holds the icon at child 0 and the label at
     * child 1, and switchTab relies on that order.
     */
    private LinearLayout[] tabItems = new LinearLayout[3];
    /**
     * Always three views: the real tab content, or an empty FrameLayout when building it failed.
     */
    private View[] tabViews = new View[3];
    private TextView btnProfile;
    /**
     * Kept in sync with the "current_tab" preference by switchTab, so a fresh launch starts on the
     * tab last shown.
     */
    private int currentTab = 0;

    private final String[] tabNames = {"首页", "赚钱", "推客"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The stored index is not range-checked here. That happens after the tab views exist.
        currentTab = getSharedPreferences("qqhk_data", MODE_PRIVATE)
                .getInt("current_tab", 0);

        LinearLayout mainLayout = new LinearLayout(this);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setBackgroundColor(0xFFF5F5F5);

        // 顶部标题栏
        LinearLayout topBar = new LinearLayout(this);
        topBar.setOrientation(LinearLayout.HORIZONTAL);
        topBar.setBackgroundColor(0xFF101010);
        topBar.setPadding(dp(16), 0, dp(12), 0);
        topBar.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(48)));
        topBar.setGravity(Gravity.CENTER_VERTICAL);

        TextView tvTitle = new TextView(this);
        tvTitle.setText("乾乾畜牧");
        tvTitle.setTextColor(0xFFFFFFFF);
        tvTitle.setTextSize(18);
        tvTitle.setTypeface(null, android.graphics.Typeface.BOLD);
        tvTitle.setLetterSpacing(0.04f);
        tvTitle.setLayoutParams(new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        topBar.addView(tvTitle);

        btnProfile = new TextView(this);
        updateProfileButton();
        btnProfile.setTextColor(0xFFFFFFFF);
        btnProfile.setTextSize(15);
        btnProfile.setPadding(dp(16), 0, dp(16), 0);
        btnProfile.setBackgroundColor(0x33FFFFFF);
        btnProfile.setGravity(Gravity.CENTER);
        btnProfile.setClickable(true);
        btnProfile.setFocusable(true);
        // An empty or missing token means logged out. The login screen is started with request
        // code 100, which onActivityResult matches to refresh the UI after a successful login.
        btnProfile.setOnClickListener(v -> {
            SharedPreferences prefs = getSharedPreferences("qqhk_data", MODE_PRIVATE);
            String token = prefs.getString("token", "");
            if (token == null || token.isEmpty()) {
                Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                startActivityForResult(intent, 100);
            } else {
                Intent intent = new Intent(MainActivity.this, ProfileActivity.class);
                startActivity(intent);
            }
        });
        topBar.addView(btnProfile);

        mainLayout.addView(topBar);

        // 内容区
        FrameLayout contentArea = new FrameLayout(this);
        // Height 0 with weight 1 lets the content frame take all space left between the 48dp top
        // bar and the 56dp bottom bar.
        contentArea.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));
        mainLayout.addView(contentArea);

        // 3个Tab视图
        tabViews[0] = createHomeView();
        tabViews[1] = createEarnView();
        tabViews[2] = createPromoterView();

        // Guards against a stale or corrupted stored value, e.g. 5 becomes 0, so the visibility
        // loop always shows exactly one tab.
        if (currentTab < 0 || currentTab >= tabViews.length) currentTab = 0;

        for (int i = 0; i < tabViews.length; i++) {
            View v = tabViews[i];
            // A View can have only one parent, and addView throws if it already has one. Detaching
            // first keeps a reused view from crashing startup.
            if (v.getParent() != null) {
                ((ViewGroup) v.getParent()).removeView(v);
            }
            contentArea.addView(v);
            tabViews[i].setVisibility(i == currentTab ? View.VISIBLE : View.GONE);
        }

        // 底部导航栏
        LinearLayout bottomTab = new LinearLayout(this);
        bottomTab.setOrientation(LinearLayout.HORIZONTAL);
        bottomTab.setBackgroundColor(0xFFFFFFFF);
        bottomTab.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(56)));
        bottomTab.setGravity(Gravity.CENTER);
        mainLayout.addView(bottomTab);

        setContentView(mainLayout);

        // The switch is posted, so it runs only after onCreate returns and the tabItems array has
        // been filled below. For example, a saved tab of 0 with extra "tab"=2 shows home first,
        // then switches to the promoter tab and refreshes it.
        int jumpTab = getIntent().getIntExtra("tab", -1);
        if (jumpTab >= 0 && jumpTab < tabViews.length) {
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                switchTab(jumpTab);
            }, 100);
        }

        String[] icons = {"📈", "💰", "🤝"};
        for (int i = 0; i < tabViews.length; i++) {
            LinearLayout tabItem = new LinearLayout(this);
            tabItem.setOrientation(LinearLayout.HORIZONTAL);
            tabItem.setGravity(Gravity.CENTER);
            tabItem.setLayoutParams(new LinearLayout.LayoutParams(
                    0, dp(56), 1.0f));
            tabItem.setPadding(dp(6), 0, dp(6), 0);

            TextView icon = new TextView(this);
            icon.setText(icons[i]);
            icon.setTextSize(18);
            icon.setGravity(Gravity.CENTER);
            tabItem.addView(icon);

            TextView text = new TextView(this);
            text.setText(tabNames[i]);
            text.setTextSize(12);
            text.setTextColor(i == currentTab ? 0xFFF5B81C : 0xFF999999);
            text.setTypeface(null, i == currentTab ? android.graphics.Typeface.BOLD : android.graphics.Typeface.NORMAL);
            text.setGravity(Gravity.CENTER);
            text.setPadding(dp(4), 0, 0, 0);
            tabItem.addView(text);

            tabItems[i] = tabItem;
            final int idx = i;
            tabItem.setOnClickListener(v -> switchTab(idx));
            bottomTab.addView(tabItem);
        }
    }

    /**
     * Can run before btnProfile exists, hence the null check. It is called from onCreate, onResume
     * and after login so the label follows the token: "登录" when there is none, "我的" otherwise.
     */
    public void updateProfileButton() {
        SharedPreferences prefs = getSharedPreferences("qqhk_data", MODE_PRIVATE);
        String token = prefs.getString("token", "");
        if (btnProfile != null) {
            btnProfile.setText((token == null || token.isEmpty()) ? "登录" : "我的");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateProfileButton();
        // Both calls catch Throwable, so a failure in the ad or cooldown code is only logged and
        // never stops the activity from resuming.
        try {
            AdManager.getInstance(this).notifyAppResumed();
        } catch (Throwable t) {
            Log.e("MainActivity", "notifyAppResumed 异常(已忽略)", t);
        }

        if (earnFragment != null) {
            try {
                earnFragment.refreshCooldown();
            } catch (Throwable t) {
                Log.e("MainActivity", "refreshCooldown 异常(已忽略)", t);
            }
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (earnFragment != null) earnFragment.release();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful return from the login screen launched at request code 100 updates the
        // button and reloads the promoter tab, whose content depends on login state.
        if (requestCode == 100 && resultCode == RESULT_OK) {
            updateProfileButton();
            if (promoterFragment != null) promoterFragment.refresh();
        }
    }

    /**
     * Tapping the tab already shown changes nothing, except that the promoter tab (index 2) is
     * refreshed again. The index is not range-checked, so callers must pass 0 to 2.
     */
    public void switchTab(int index) {
        if (index == currentTab) {
            if (index == 2 && promoterFragment != null) {
                promoterFragment.refresh();
            }
            return;
        }
        currentTab = index;

        // apply() writes the preference asynchronously, so the choice survives the next launch
        // without blocking the UI thread.
        getSharedPreferences("qqhk_data", MODE_PRIVATE)
                .edit().putInt("current_tab", index).apply();

        if (index == 2 && promoterFragment != null) {
            promoterFragment.refresh();
        }

        for (int i = 0; i < tabViews.length; i++) {
            tabViews[i].setVisibility(i == index ? View.VISIBLE : View.GONE);
            LinearLayout tabItem = tabItems[i];
            if (tabItem != null) {
                // Child 1 is the label, because the icon was added first. The icon is left
                // unchanged on selection.
                TextView text = (TextView) tabItem.getChildAt(1);
                if (text != null) {
                    text.setTextColor(i == index ? 0xFFF5B81C : 0xFF999999);
                    text.setTypeface(null, i == index ? android.graphics.Typeface.BOLD : android.graphics.Typeface.NORMAL);
                }
            }
        }
    }

    private View createHomeView() {
        try {
            HomeFragment fragment = new HomeFragment();
            // The home fragment gets a reference to this activity before its view is built, which
            // lets it call back into public methods such as switchTab.
            fragment.setMainActivity(this);
            homeFragment = fragment;
            return homeFragment.createView(this);
        } catch (Throwable t) {
            Log.e("MainActivity", "首页内容流构建异常(已降级,防启动崩溃)", t);
            QqhkApplication.logUiError("HomeFragment.build", t);
            // The empty frame keeps tabViews free of nulls so the layout and visibility loops
            // still work.
            return new FrameLayout(this);
        }
    }

    private View createEarnView() {
        try {
            // The field is assigned before createView runs, so it stays set even if createView
            // throws, and onResume and onDestroy still reach it.
            earnFragment = new EarnFragment();
            return earnFragment.createView(this);
        } catch (Throwable t) {
            Log.e("MainActivity", "赚钱页构建异常(已降级,防启动崩溃)", t);
            QqhkApplication.logUiError("EarnFragment.createView", t);
            return new FrameLayout(this);
        }
    }

    private View createPromoterView() {
        try {
            promoterFragment = new PromoterFragment();
            return promoterFragment.createView(this);
        } catch (Throwable t) {
            Log.e("MainActivity", "推客页构建异常(已降级,防启动崩溃)", t);
            QqhkApplication.logUiError("PromoterFragment.createView", t);
            return new FrameLayout(this);
        }
    }

    /**
     * Rounds to the nearest pixel. At density 2.75, dp(16) = 16 × 2.75 + 0.5 = 44.5, which
     * truncates to 44 px.
     */
    private int dp(int dp) {
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }
}
