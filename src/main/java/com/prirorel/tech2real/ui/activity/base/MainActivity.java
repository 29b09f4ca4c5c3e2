/*
 * Main screen, hosting the app's bottom tabs in a FragmentTabHost. After launching the startup
 * screen, initView wires the search and new-topic header buttons, registers a login broadcast
 * receiver, switches on the two update-service alarms, queues a version-check request and adds the
 * tabs. The four tab arrays are read together by position: createTabView draws each tab from them,
 * and onTabChanged repaints the icons and colors and picks the header button for the current tab.
 * The version reply arrives in onRequestResult, and codes returned by launched screens arrive in
 * onActivityResult, which can finish this screen or open login.
 */
package com.prirorel.tech2real.ui.activity.base;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTabHost;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.prirorel.tech2real.SOApplication;
import com.prirorel.tech2real.biz.service.CheckClubUpdateService;
import com.prirorel.tech2real.biz.service.UpdateVersionService;
import com.prirorel.tech2real.config.Constants;
import com.prirorel.tech2real.config.CurrentVersion;
import com.prirorel.tech2real.discovery.DiscoverFragment;
import com.prirorel.tech2real.information.InfoFragment;
import com.prirorel.tech2real.information.ProductFragment;
import com.prirorel.tech2real.loginAndRegister.DefaultLoginActivity;
import com.prirorel.tech2real.loginAndRegister.StartupActivity;
import com.prirorel.tech2real.my.MyFragment;
import com.prirorel.tech2real.project.ProjectFragment;
import com.prirorel.tech2real.project.ProjectSearchActivity;
import com.prirorel.tech2real.topic.NewTopicActivity;
import com.prirorel.tech2real.topic.TopicFragment;
import com.prirorel.tech2real.ui.helper.RequestHelper;
import com.prirorel.tech2real.ui.helper.UserMangerHelper;
import com.prirorel.tech2real.util.StrUtil;
import com.umeng.analytics.MobclickAgent;

import prirorel.tech2real.R;

import org.json.JSONObject;

/**
 * Tab host activity. It opens StartupActivity first, builds six fragment tabs and runs the
 * version check.
 */
public class MainActivity extends BaseActivity implements TabHost.OnTabChangeListener {
    /**
     * Result code that makes onActivityResult finish this activity, whichever request it answers.
     */
    public static final int RESULT_EXIT_APP = 999;
    /**
     * Result code that makes onActivityResult open DefaultLoginActivity.
     */
    public static final int RESULT_RELOGIN = 1000;

    /**
     * Action the login receiver listens for; on receipt, the analytics sign-in runs only if a user
     * is logged in.
     */
    public static final String ACTION_USER_LOGIN = "INTENT_ACTION_USER_LOGIN";

    @InjectView(R.id.tab_host)
    FragmentTabHost fragmentTabHost; //fragment 布局

    @InjectView(R.id.topic_new)
    View topicNew;
    @InjectView(R.id.project_search)
    View projectSearch;

    /**
     * Registered in initView and unregistered in onDestroy.
     */
    private BroadcastReceiver loginReceiver;

    /**
     * The same object as this; the listeners and checkAppVersion use it as their Context.
     */
    Activity hostActivity ;
    /**
     * Holds the appVersion object from the latest version-check reply; it becomes null when a
     * reply has none.
     */
    private JSONObject appVersion = null;
    /**
     * The four tab arrays are parallel: position i gives the title, normal icon, selected icon and
     * fragment class of tab i, so their length and order must match. Positions 2 and 5 are also
     * hard-coded in onTabChanged.
     */
    private String[] tabTitles ={"资讯", "产品", "活动", "发现", "我", "话题"};
    private int[] normalIcons = {R.drawable.info_nor, R.drawable.product_nor,
            R.drawable.project_nor, R.drawable.discover_nor, R.drawable.my_nor, R.drawable.topic_nor};
    private int[] selectedIcons = {R.drawable.info_sel, R.drawable.product_sel,
            R.drawable.project_sel, R.drawable.discover_sel, R.drawable.my_sel, R.drawable.topic_sel};
    // 设置fragment
    private Class[] tabFragments = {InfoFragment.class, ProductFragment.class,
            ProjectFragment.class, DiscoverFragment.class, MyFragment.class, TopicFragment.class };

    /**
     * True for one second after a first back press; while it is true, another back press sends the
     * user to the home screen.
     */
    private boolean backPressedOnce = false;

    /**
     * Created with the activity on the main thread, so its delayed message clears backPressedOnce
     * on that thread.
     */
    Handler exitHandler = new HandlerExtension();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ButterKnife.inject(this);
        hostActivity = this;

        startStartupActivity();

        initView();
    }

    void startStartupActivity() {
        Intent intent = new Intent();
        intent.setClass(this, StartupActivity.class);
        // The reply comes back to onActivityResult with request code 1100, which is not checked
        // there; only the result code is acted on.
        startActivityForResult(intent, 1100);
    }

    /**
     * 初始化控件
     */
    private void initView() {
        // BaseActivity.onCreate has already set this; it is assigned again from the same activity.
        layoutInflater = LayoutInflater.from(this);

        // 隐藏返回按钮
        ImageView left = (ImageView) findViewById(R.id.left_back);
        left.setVisibility(View.GONE);

        // 点击进入项目搜索
        projectSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(hostActivity, ProjectSearchActivity.class);
                startActivity(intent);
            }
        });

        // 点击跳至新建话题
        topicNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Users who are not logged in get the login prompt instead of the topic editor.
                if (UserMangerHelper.isLoggedIn()) {
                    Intent intent = new Intent();
                    intent.setClass(hostActivity, NewTopicActivity.class);
                    // The board id and name come from static fields on TopicFragment, so they
                    // carry whatever that fragment last stored.
                    intent.putExtra("boardGuId", TopicFragment.boardGuid);
                    intent.putExtra("boardName", TopicFragment.boardName);
                    startActivity(intent);
                } else {
                    showLoginPrompt();
                }
            }
        });

        // 注册用户登录的广播监听
        loginReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (UserMangerHelper.isLoggedIn()) {
                    // Links the analytics session to the signed-in user's guid.
                    MobclickAgent.onProfileSignIn(UserMangerHelper.getUserGuid()); // 设置userId
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_USER_LOGIN); // "INTENT_ACTION_USER_LOGIN"
        registerReceiver(loginReceiver, filter);

        // 启动更新service
        UpdateVersionService.setServiceAlarm(this, true);
        CheckClubUpdateService.setServiceAlarm(this, true);
        checkAppVersion();

        // 下列代码实现Fragment多tab的切换效果
        // 参数分别是上下文（activity）， 管理器， 内容布局
        fragmentTabHost.setup(this, getSupportFragmentManager(), R.id.main_content);
        // The listener is set before any tab is added, so adding the first tab, which makes it
        // current, can already trigger onTabChanged and give it the selected look.
        fragmentTabHost.setOnTabChangedListener(this);
        // 实例化FragmentTabHot的多个tab
        for (int i = 0; i < tabTitles.length; i++) {
            // The title doubles as the tab id, so titles should stay distinct.
            TabHost.TabSpec tabSpec = fragmentTabHost.newTabSpec(tabTitles[i])
                    .setIndicator(createTabView(i));
            fragmentTabHost.addTab(tabSpec, tabFragments[i], null);
        }
    }

    /**
     * 将tab和图片绑定起来
     */
    private View createTabView(int index) {
        // Each tab starts with its normal icon; onTabChanged later switches the current tab to its
        // selected icon and the theme color.
        View view = View.inflate(this, R.layout.tab_content, null);
        ImageView imageTab = (ImageView) view.findViewById(R.id.tab_image);
        TextView textTab = (TextView) view.findViewById(R.id.tab_text);

        imageTab.setImageResource(normalIcons[index]);
        textTab.setText(tabTitles[index]);
        return view;
    }

    /**
     * 实现多个tab的图片和字体颜色改变,TabWidget容器
     */
    @Override
    public void onTabChanged(String tabId) {
        TabWidget tabWidget = fragmentTabHost.getTabWidget(); // 获得TabWidget
        int childCount = tabWidget.getChildCount(); // 获得子tab的个数
        // 显示、隐藏在topicfragment中使用的新建话题按钮
        if (fragmentTabHost.getCurrentTab() == 5) {
            topicNew.setVisibility(View.VISIBLE);
            projectSearch.setVisibility(View.GONE);
        } else if (fragmentTabHost.getCurrentTab() == 2) {
            topicNew.setVisibility(View.GONE);
            projectSearch.setVisibility(View.VISIBLE);
        } else {
            topicNew.setVisibility(View.GONE);
            projectSearch.setVisibility(View.GONE);
        }
        // 遍历tab
        for (int i = 0; i < childCount; i++) {
            View view = tabWidget.getChildAt(i);//获得子tab
            ImageView iv = (ImageView) view.findViewById(R.id.tab_image);
            // 通过判断tab的当前下标，动态改变视图，实现效果的改变
            if (i == fragmentTabHost.getCurrentTab()) {
                TextView tv = (TextView) view.findViewById(R.id.tab_text);
                tv.setTextColor(getResources().getColor(R.color.theme_color));
                iv.setImageResource(selectedIcons[i]);
            } else {
                TextView tv = (TextView) view.findViewById(R.id.tab_text);
                tv.setTextColor(getResources().getColor(R.color.main_text));
                iv.setImageResource(normalIcons[i]);
            }
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isConsume = true;
        // The back key never reaches BaseActivity.onKeyDown on this screen; handleBackPress
        // decides what happens, and the method then returns false.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handleBackPress();
            isConsume = false;
        } else {
            isConsume = super.onKeyDown(keyCode, event);
        }
        return isConsume;
    }

    public void handleBackPress() {
        // The first press shows the hint and schedules the flag to clear after 1000 ms. For
        // example, presses at 0 and 800 ms go home, while presses at 0 and 1200 ms only show the
        // hint twice.
        if (!backPressedOnce) {
            backPressedOnce = true;
            Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
            exitHandler.sendEmptyMessageDelayed(0, 1000);
        } else {
            // 回到桌面，应用保持在后台运行
            Intent startMain = new Intent(Intent.ACTION_MAIN);
            startMain.addCategory(Intent.CATEGORY_HOME);
            startActivity(startMain);
        }
    }

    private void checkAppVersion() {
        String packageName = hostActivity.getPackageName();
        // Fallback version sent to the server if the package lookup fails.
        int versionCode = 1;
        try {
            versionCode = hostActivity.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // This activity serves as both the context and the DownBack listener, so the reply lands
        // in onRequestResult below.
        RequestHelper.Pdtask pdtask = new RequestHelper.Pdtask(this, this, Constants.apiUrl, null, 5, null,
                0L, true);
        pdtask.addParam("method", "checkVersionOfAndroidApp");
        pdtask.addParam("local_version_number", String.valueOf(versionCode));
        pdtask.addParam("appid", Constants.clientId);
        // Handed to SOApplication's task queue instead of being run here.
        SOApplication.getInstance().addTask(pdtask);
    }

    @Override
    public void onRequestResult(RequestHelper.Pdtask p) {
        // getParam("method") must be non-null for every request routed here; any reply other than
        // the version check only reaches the dialog dismissal.
        if (p.getParam("method").equals("checkVersionOfAndroidApp")) {
            int versionNum = 0;
            String versionName = "";
            String fileUrl = "";
            String updateContent = "";
            int success = 0;
            int statue = 0;
            // A missing level (no response, no results or no appVersion) leaves success at 0, so
            // neither a dialog nor a toast appears.
            JSONObject json = p.response;
            if (json != null) {
                JSONObject object = json.optJSONObject("results");
                if (object != null) {
                    // Stored in the field even when null, which replaces any earlier reply's
                    // value.
                    appVersion = object.optJSONObject("appVersion");
                    if(appVersion == null) {
                        updateContent = object.optString("message");
                    } else {
                        versionNum = appVersion.optInt("versionnum");
                        versionName = appVersion.optString("versionname");
                        fileUrl = appVersion.optString("fileurl");
                        updateContent = object.optString("message");
                        success = object.optInt("success");
                        // statue defaults to 0 when absent, and only the value 1 leads on to the
                        // version comparison.
                        statue = object.optInt("statue", 0);
                        if (success == 1) {
                        } else if (object.has("message")) {
                            success = 0;
                            updateContent = object.optString("message");
                        }
                    }
                } else {
                    success = 0;
                    updateContent = "没有新版本";
                }
            } else {
                success = 0;
                updateContent = "没有新版本";
            }

            if (success == 1 && appVersion != null) {
                if(statue == 1 && (null != appVersion.optString("fileUrl"))) {
                    int oldversionNum = 0;
                    try {
                        // If the installed version cannot be read, 0 is used, so any positive
                        // server version counts as newer.
                        oldversionNum = CurrentVersion
                                .getVersionCode(this);
                    } catch (PackageManager.NameNotFoundException e1) {
                        oldversionNum = 0;
                    }
                    // Only a server version newer than the installed one shows the update dialog.
                    // For example, 12 against an installed 12 shows the message instead.
                    if (versionNum > oldversionNum) {
                        SOApplication.setHasNewVersion(true);
                        VersionUpdate mVersion = new VersionUpdate(this, appVersion, fileUrl);
                        mVersion.showUpdateDialog(versionName);
                    } else {
                        // At this point updateContent holds the server's message text.
                        StrUtil.showToast(this, updateContent);
                    }
                }
            }
        }
        // 关闭提示lading框
        dismissProgressDialog();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 退出应用程序的返回码是999
        if (resultCode == RESULT_EXIT_APP) {
            // This result code wins whichever screen returned it, whether the startup screen or
            // the login screen.
            finish();
        } else if (resultCode == RESULT_RELOGIN) {
            // 弹出登录界面
            Intent intent = new Intent();
            intent.setClass(this, DefaultLoginActivity.class);
            // Re-login reuses REQUEST_LOGIN_CODE, so cancelling this login later also reaches the
            // branch below and finishes the activity.
            startActivityForResult(intent, DefaultLoginActivity.REQUEST_LOGIN_CODE);
        } else if (requestCode == DefaultLoginActivity.REQUEST_LOGIN_CODE && resultCode == RESULT_CANCELED) {
            // 暂不登录返回的
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Matches the single registration in initView, which runs once per onCreate.
        unregisterReceiver(loginReceiver);
        super.onDestroy();
    }

    /**
     * Kept as an inner class so it can reset the activity's backPressedOnce, which means a pending
     * message holds a reference to this activity.
     */
    @SuppressLint("HandlerLeak")
    private final class HandlerExtension extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Runs 1000 ms after a first back press and ends the window, so the next press shows
            // the hint again.
            backPressedOnce = false;
        }
    }
}
