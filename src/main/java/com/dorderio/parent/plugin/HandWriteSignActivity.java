/*
 * Lets the user draw a signature on a LinePathView, saves it as an image file in the user's cache,
 * and returns that file's path to the caller as the "path" extra with RESULT_OK. The OK button
 * returns the saved file at once. clipClick first passes the saved file to a clip activity and
 * then returns the path that activity sends back.
 */
package com.dorderio.parent.plugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.welroza.clippic.MainActivity;
import com.dorderio.parent.R;
import com.dorderio.parent.ui.BaseActivity;
import com.dorderio.parent.ui.widget.LinePathView;
import com.dorderio.parent.util.MediaHelper;
import com.dorderio.parent.util.Utility;
import com.photoselector.util.CommonUtils;

import java.io.IOException;

public class HandWriteSignActivity extends BaseActivity {
    private LinePathView lpv;
    /**
     * Set by each save, replaced by the clipped path, cleared by clearClick; ok() returns whatever
     * it holds.
     */
    private String path;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_handwrite_sign);

		TextView txtTitle = (TextView) findViewById(R.id.txt_title);
		txtTitle.setText("手绘签名");
		
		Button btnOK = (Button) findViewById(R.id.btn_ok);
		btnOK.setText("确定");
		
		lpv = (LinePathView) findViewById(R.id.lpv);
	}

	public void onToolButtonClick(View v) {
		if (v.getId() == R.id.btn_back) {
			finish();
		} else if (v.getId() == R.id.btn_ok) {
			// A save is tried only after something has been drawn; an empty pad shows a toast.
			if (lpv.getTouched()) {
				if(onSave() == 0) ok();
			} else {
				Toast.makeText(this, "您还没有设置签名!", Toast.LENGTH_SHORT).show();
			}
		}
	}

    /**
     * Returns 0 on success, or -1 after a toast with the error text when writing fails.
     */
    private int onSave() {
        int ret = 0;
        // The file is named by the current millisecond count, so each save gets a new file.
        path = app.getCurrentUser(false).getCacheDir()+"image/"+System.currentTimeMillis()+".timg";

        try {
            lpv.save(path);
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, "保存失败：" + e.getMessage(), Toast.LENGTH_SHORT).show();
            ret = -1;
        }

        return ret;
    }

    public void clearClick(View view) {
        lpv.clear();
        path = null;
    }

    public void clipClick(View v) {
        if (!lpv.getTouched()) {
            Toast.makeText(this, "您还没有设置签名!", Toast.LENGTH_SHORT).show();
        } else {
            if(onSave() == 0) {
                final Intent intent = new Intent(this, MainActivity.class);
                intent.putExtra("path", path);
                CommonUtils.launchActivityForResult(this, intent, MediaHelper.ActivityRequestCode.ClipPhoto.value());
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // A cancelled clip leaves the activity open, and path keeps the earlier saved file.
        if (resultCode == Activity.RESULT_OK) {
            if(requestCode == MediaHelper.ActivityRequestCode.ClipPhoto.value()) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Only a result with a "path" extra finishes the activity; without one it
                        // stays open.
                        if (null != data) {
                            if (data.hasExtra("path")) {
                                path = data.getExtras().getString("path");

                                ok();
                            }
                        }
                    }
                }).start();
            }
        }
    }

    private void ok() {
        Utility.DebugMsg("-----path: " + path);

        Intent intent = new Intent();
        intent.putExtra("path", path);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }
}
