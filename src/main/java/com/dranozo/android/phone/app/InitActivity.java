/*
 * Launcher routing activity with no UI of its own. On first open it goes to the intro. Without
 * auto-login it goes to the login screen, with web verification required when no default user is
 * saved. Otherwise it resets the sync state and opens the main list. In every case it corrects the
 * widget date and finishes, so it is not left on the back stack.
 */
package com.dranozo.android.phone.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import com.dranozo.android.phone.account.LoginActivity;
import com.dranozo.android.phone.list.MainListActivity;

import widgetdata.WidgetParamStore;

public class InitActivity extends Activity {


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        ConfigCenter.UserType userType = ConfigCenter.getUserType();// 获取当前用户的类型
        if (userType == ConfigCenter.UserType.UserTypeFirstOpen) {
            // 第一次打开就进入欢迎页面
            Intent intent = new Intent(this, IntroActivity.class);
            startActivity(intent);
        } else {
            boolean autoLogin = ConfigCenter.isAutoLogin();// 获取用户是否设置自动登录使用了
            if (!autoLogin) {
                // 用户没有使用自动登录，进入登录页面
                Intent intent = new Intent(this, LoginActivity.class);
                Bundle extras = new Bundle();
                String defUser = ConfigCenter.getDefUser();
                // An empty saved user, e.g. "", gives true, so login must go through web
                // verification.
                extras.putBoolean("mustWebVerify", defUser.isEmpty());
                intent.putExtras(extras);
                startActivity(intent);
            } else {
                // The sync state is reset only on this auto-login path, before the main list
                // opens.
                Sync.reset();// 重置同步状态
                Intent intent = new Intent(this, MainListActivity.class);
                startActivity(intent);
            }
        }
        WidgetParamStore.updateWidgetDate(this);// 校正桌面小程序的时间
        finish();
    }
}
