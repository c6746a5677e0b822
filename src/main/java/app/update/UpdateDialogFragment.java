/*
 * Shows an update prompt with the release note and lets the user start a download of the new
 * package. newInstance sets note and url, which onSaveInstanceState and onCreateView carry across
 * recreation. Each onStart checks, on Android 8.0 and later, whether the app may install packages,
 * and offers to open that settings screen if not. The update button goes through a storage
 * permission check handled by EasyPermissions, then starts AppUpdateService with the URL and
 * closes the dialog.
 */
package app.update;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.dranozo.android.phone.app.AppUpdateService;
import com.dranozo.android.phone487.R;

import java.util.List;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class UpdateDialogFragment extends DialogFragment implements View.OnClickListener, EasyPermissions.PermissionCallbacks {

    public String note;
    public String url;

    /**
     * Fields are set directly rather than through arguments. After recreation they come back only
     * from the saved bundle read in onCreateView.
     */
    public static UpdateDialogFragment newInstance(String note, String url) {
        UpdateDialogFragment fragment = new UpdateDialogFragment();
        fragment.note = note;
        fragment.url = url;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.app_update_fragment, container, false);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        // A non-null bundle means the fragment was recreated and the fields set by newInstance are
        // gone, so the saved values replace them.
        if (savedInstanceState != null) {
            note = savedInstanceState.getString("note");
            url = savedInstanceState.getString("url");
        }

        ((TextView) view.findViewById(R.id.tv_note)).setText(note);
        view.findViewById(R.id.btn_cancel).setOnClickListener(this);
        view.findViewById(R.id.btn_update).setOnClickListener(this);

        return view;
    }

    /**
     * Forwarding the result lets EasyPermissions call onPermissionsGranted or onPermissionsDenied
     * for request code 330.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // EasyPermissions handles the request result.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("note", note);
        outState.putString("url", url);
    }

    /**
     * A grant takes no action here. startDownload runs only from
     * checkStoragePermissionAndDownload, when the permission is already held.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> list) {
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // The app settings screen is offered only when the user has chosen never to be asked
        // again; an ordinary denial shows nothing.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this)
                    .setTitle(R.string.toAccredit)
                    .setRationale(getString(R.string.updateAppMsg) + getString(R.string.toLimitSet))
                    .build()
                    .show();
        }
    }

    @Override
    public void onClick(View v) {
        // Button ids choose the action: update goes through the permission check, cancel closes
        // the dialog without downloading.
        switch (v.getId()) {
            case R.id.btn_update: {
                checkStoragePermissionAndDownload();
                break;
            }
            case R.id.btn_cancel: {
                dismiss();
                break;
            }
        }
    }

    /**
     * Runs on every start, including the return from the settings screen, so the install prompt
     * reappears while the permission is still off.
     */
    @Override
    public void onStart() {
        super.onStart();
        showInstallPermissionDialog();
    }

    public final void showInstallPermissionDialog() {
        //判断安装未知应用的权限是否打开
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //8.0及以上才需要此权限
            boolean haveInstallPermission = getContext().getPackageManager().canRequestPackageInstalls();
            // Versions below 8.0 skip the check entirely. Declining only closes this prompt and
            // leaves the update dialog open.
            if (!haveInstallPermission) {
                new AlertDialog.Builder(getContext())
                        .setMessage(getString(R.string.requestInstallPermission))
                        .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                openInstallSettings();
                            }
                        })
                        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .create()
                        .show();
            }
        }
    }


    /**
     * 开启设置安装未知来源应用权限界面
     */
    public final void openInstallSettings() {
        // The package: URI opens the unknown-sources screen for this app alone, and request code
        // 1201 tags the launch.
        Uri packageURI = Uri.parse("package:" + getContext().getPackageName());
        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI);
        startActivityForResult(intent, 1201);
    }

    /**
     * 检查存储权限并下载
     */
    public final void checkStoragePermissionAndDownload() {
        // WRITE_EXTERNAL_STORAGE is checked on every tap. If it is missing, EasyPermissions asks
        // with code 330 and the updateAppMsg rationale.
        if (EasyPermissions.hasPermissions(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE))
            startDownload();
        else
            EasyPermissions.requestPermissions(this, getString(R.string.updateAppMsg), 330, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * 开始下载
     */
    public final void startDownload() {
        // The URL reaches AppUpdateService under the extra key updateUrl. A long toast tells the
        // user the download has begun, and the dialog closes right after the service is started.
        Intent intent = new Intent(getContext(), AppUpdateService.class);
        intent.putExtra("updateUrl", url);
        getContext().startService(intent);
        Toast.makeText(getContext(), getString(R.string.downloading), Toast.LENGTH_LONG).show();

        dismiss();
    }

}
