/*
 * Checks a list of runtime permissions on Android 6.0 and later and asks the user for any that are
 * missing in one batch, then reports the outcome once the Activity forwards its permission result.
 * The Activity must pass its own onRequestPermissionsResult arguments to this object's method of
 * the same name for the warning toast to appear.
 */
package com.dorderio.parent.util;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Android6.0版本后需要获取用户权限才可以获取信息,否则获取不到或者程序启动出错
 * 需要在清单文件中配置权限,再动态调用进行权限获取
 */
public class PermssionHelper {
    /**
     * Request code tying the batch request to the result callback; results with other codes are
     * ignored.
     */
    private static final int REQUEST_CODE_PERMISSIONS = 1990;
    private Activity mActivity;
    private String[] permissions ={//默认获取这些权限
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    public PermssionHelper(Activity activity){
        mActivity = activity;
    }

    /**
     * Below API 23 this returns false without checking anything, so false does not always mean a
     * request was sent.
     */
    public boolean checkPermission(){
        boolean ret = false;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){//大于6.0才需要动态获取
            ret = setPermission();
        }
        return ret;
    }

    public boolean checkPermission(String[] perm){
        // Replaces this instance's permission list for this call and every later one.
        permissions = perm;
        return this.checkPermission();
    }

    @TargetApi(23)
    public boolean setPermission() {
        List<String> permissionsList = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++){//这里写权限的选择
            String permission = permissions[i];
            if(!addPermission(permission)){
                permissionsList.add(permission);
            }
        }
        if (permissionsList.size() > 0) {
            mActivity.requestPermissions(permissionsList.toArray(new String[permissionsList.size()]), REQUEST_CODE_PERMISSIONS);
            return false;
        }
        return true;
    }

    @TargetApi(23)
    private boolean addPermission(String permission) {
        if (mActivity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return false;
    }

    private boolean verifyPermissions(int[] grantResults) {
        // An empty result array counts as not granted.
        if (grantResults.length < 1) {
            return false;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        switch (requestCode) {
            case REQUEST_CODE_PERMISSIONS:
                // A single denied permission is enough to show the warning toast.
                if (verifyPermissions(grantResults)) {
                    Utility.DebugMsg("------------1111--------------");
                } else {
                    Toast.makeText(mActivity, "未完全开启应用所需的权限,将会影响部分功能使用", Toast.LENGTH_LONG).show();
                }

                break;
        }
    }
}
