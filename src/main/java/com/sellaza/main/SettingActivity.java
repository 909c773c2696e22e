/*
 * Settings screen loaded from R.xml.setting. Every preference click first redraws all widgets and
 * then reacts by key. "bgs" starts or stops ActionNotificationService according to
 * AppPrefs.isBgsEnabled, while "hw" and "hk_value2" only show a notice that a restart is needed.
 * The superclass handler runs last and supplies the return value.
 */
package com.sellaza.main;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import com.sellaza.R;
import com.sellaza.util.AppUtils;

@SuppressWarnings("deprecation")
public class SettingActivity extends PreferenceActivity
{

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.setting);

    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
            Preference preference)
    {
        // Runs on every preference click, not only for settings that affect widgets.
        BaseWidgetProvider.updateAllWidgets(this);
        
        if (preference.getKey().equals("bgs")) // 后台执行服务时才执行，否则停止该服务
        {
            // The service follows the stored setting: started when it reads enabled, stopped
            // otherwise.
            if (AppPrefs.isBgsEnabled(this))
            {
                Intent intent = new Intent(this, ActionNotificationService.class);
                this.startService(intent);
            } else
            {
                AppUtils.showToast(this, "如桌面时间不更新请返回这里勾选", Toast.LENGTH_LONG);
                // stopService on a service that is not running has no effect.
                this.stopService(new Intent(this, ActionNotificationService.class));

            }

        }else if(preference.getKey().equals("hw"))
        {
            AppUtils.showToast(this, "您修改了硬件加速,需要重启软件生效", Toast.LENGTH_LONG);
        }else if(preference.getKey().equals("hk_value2"))
        {
            AppUtils.showToast(this, "此修改需要重启软件生效！", Toast.LENGTH_LONG);
        }

        // The superclass handles default behaviour such as opening nested preference screens.
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

}
