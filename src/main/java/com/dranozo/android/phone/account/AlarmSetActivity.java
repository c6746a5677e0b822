/*
 * Alarm settings screen. It shows the stored alarm sound as a label and opens a sound picker once
 * storage-read permission is held. It binds the popup and vibrate switches to values kept in
 * ConfigCenter, and the popup row is hidden on Android Q and later. Each time the screen is
 * created it asks the system to exempt the app from battery optimization if it is not already
 * exempt. If the user cancels that request, onActivityResult shows an explanatory dialog. Picking
 * a sound saves it through ConfigCenter and redraws the label from the stored value.
 */
package com.dranozo.android.phone.account;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.dranozo.android.phone.app.ConfigCenter;
import com.dranozo.android.phone.utils.SkinUtil;
import com.dranozo.android.phone.utils.SwipeBackActivity;
import com.dranozo.android.phone487.R;

import app.ui.AlarmAttachment;
import pub.devrel.easypermissions.EasyPermissions;

public class AlarmSetActivity extends SwipeBackActivity implements View.OnClickListener, SoundPickerDialog.SoundPickerListener {
    @Override
    public void onSongSelected(AlarmAttachment alm) {
        ConfigCenter tool = new ConfigCenter();
        tool.setAlarmSound(alm);
        refreshAlarmLabel();
    }

    public final void checkBatteryOptimization() {
        // The battery-optimization APIs exist only from API 23 (M), so older devices skip the
        // whole check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        if (isBatteryOptimizationIgnored()) {
            return;
        }
        // Reached only on API 23+ when the app is not yet exempt, so the system prompt appears
        // only when it can change something.
        requestBatteryOptimizationExemption();
    }

    public final String getSoundLabel(AlarmAttachment alm) {
        // The sound's title is shown only when both title and note are non-empty. A null
        // attachment, or one with an empty title or note, falls back to the followSystem text. For
        // example, title "Bell" with note "" shows followSystem.
        if (alm != null && !alm.getTitle().isEmpty() && !alm.getNote().isEmpty()) {
            return alm.getTitle();
        }
        return getString(R.string.followSystem);
    }

    public final void refreshAlarmLabel() {
        // Reads the saved sound on every call rather than caching it, so the label follows the
        // latest stored choice.
        AlarmAttachment alm = ConfigCenter.getAlarmSound(this);
        ((TextView) findViewById(R.id.tv_alarm1)).setText(getSoundLabel(alm));
    }

    public final void requestBatteryOptimizationExemption() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        try {
            Intent intent = new Intent();
            String packageName = getPackageName();
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            // Checked again here because this method is public and can be called without going
            // through checkBatteryOptimization.
            if (!pm.isIgnoringBatteryOptimizations(packageName)) {
                intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + packageName));
                // Request code 1 is what onActivityResult matches to recognise the user's answer
                // to this prompt.
                startActivityForResult(intent, 1);
            }
        } catch (Exception e) {
            // Any failure to build or launch the settings request is only logged, and the screen
            // stays usable.
            e.printStackTrace();
        }
    }

    /**
     * Needs API 23. The only caller shown, checkBatteryOptimization, returns early below that
     * level before calling it.
     */
    @TargetApi(23)
    public final boolean isBatteryOptimizationIgnored() {
        String packageName = getPackageName();
        PowerManager pManager = (PowerManager) getSystemService(POWER_SERVICE);
        if (pManager.isIgnoringBatteryOptimizations(packageName)) {
            return true;
        }
        return false;
    }

    public final void chooseAlarmSound() {
        // The picker reads sound files, so storage-read permission is required. Without it, this
        // call only requests the permission (request code 321) and returns without opening the
        // picker.
        if (!EasyPermissions.hasPermissions(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            //没有权限的时候就去请求权限吧
            EasyPermissions.requestPermissions(this, getString(R.string.readFileLimitMsg), 321, Manifest.permission.READ_EXTERNAL_STORAGE);
        } else {
            SoundPickerDialog.newInstance().show(getSupportFragmentManager(), "song select");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode 0 is Activity.RESULT_CANCELED. Together with request code 1, it means the
        // user declined the battery-optimization exemption.
        if(resultCode == 0 && requestCode == 1){
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.openPower))
                    .create();
            dialog.show();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imgBack:
                finish();
                break;
            case R.id.rl_alarm_voice:
                chooseAlarmSound();
                break;
            case R.id.txt_noteTitle:
                View lyNote = (View) this.findViewById(R.id.lyNote);
                // Each tap on the note title flips the note section between GONE and VISIBLE.
                lyNote.setVisibility(lyNote.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
                break;
            case R.id.txt_set:
                Intent appIntent = new Intent();
                // Opens the system app-details page for this package, where the user can change
                // permissions and other settings.
                appIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                appIntent.setData(Uri.fromParts("package", getPackageName(), null));
                startActivity(appIntent);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alarm_set_activity);
        // Applies the user's chosen skin background to the root layout.
        SkinUtil.applyBackground(this, findViewById(R.id.ly_main));
        findViewById(R.id.imgBack).setOnClickListener(this);

        findViewById(R.id.rl_alarm_voice).setOnClickListener(this);
        findViewById(R.id.txt_noteTitle).setOnClickListener(this);
        findViewById(R.id.txt_set).setOnClickListener(this);

        // The label is filled on creation so it is correct before the user touches anything.
        refreshAlarmLabel();

        // From Android Q the popup option does not apply, so its row is hidden and its switch is
        // never wired up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            findViewById(R.id.ry_popup).setVisibility(View.GONE);
        } else {
            Switch switchPopup = (Switch) findViewById(R.id.switch_popup);
            // The stored value is set before the listener is attached, so the initial setChecked
            // does not write the value straight back.
            switchPopup.setChecked(ConfigCenter.isAlarmPopupWin());
            switchPopup.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    ConfigCenter.setAlarmPopupWin(isChecked);
                }
            });
        }

        Switch switchVibrate = (Switch) findViewById(R.id.switch_vibrate);
        switchVibrate.setChecked(ConfigCenter.isAlarmVibrate());
        switchVibrate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ConfigCenter.setAlarmVibrate(isChecked);
            }
        });
        // Runs on every creation, so the exemption prompt returns each time the screen opens until
        // the user grants it.
        checkBatteryOptimization();
    }
}
