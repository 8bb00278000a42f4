/*
 * Starts the app's barcode scanner as soon as it opens and finishes with the scanner's result code
 * and intent, so the caller gets the scan back as this activity's result.
 */
package com.dorderio.parent.ui.qiaoma;

import android.content.Intent;
import android.os.Bundle;

import com.dorderio.parent.ui.BaseActivity;
import com.dorderio.parent.util.MediaHelper;

/**
 * 连接巧码盒子：用应用的扫码界面扫盒子上的二维码，把扫到的 "token&ssid" 作为 "value" 返回。
 */
public class QmConnetActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on first creation; when the activity is recreated, the scan already started reports
        // back through onActivityResult.
        if (savedInstanceState == null) {
            MediaHelper.BarcodeScanner(this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == MediaHelper.ActivityRequestCode.BarScanner.value()) {
            // Result code and intent are passed on unchanged, so a cancelled scan returns as a
            // cancel.
            setResult(resultCode, data);
            finish();
        }
    }
}
