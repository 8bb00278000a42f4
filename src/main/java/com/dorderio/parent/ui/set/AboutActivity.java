/*
 * Shows the about screen with a fixed toolbar title. The toolbar back button and the back key both
 * close it through goBack.
 */
package com.dorderio.parent.ui.set;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dorderio.parent.R;
import com.dorderio.parent.ui.BaseActivity;

public class AboutActivity extends BaseActivity  {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_renxin);
        TextView toolTitle = (TextView) findViewById(R.id.txt_title);
        toolTitle.setText("关于");
    }

    private void goBack() {
        finish();
    }

    /**
     * Only the back button id is handled here; clicks from any other toolbar view are ignored.
     */
    public void onToolButtonClick(View v) {
        if (v.getId() == R.id.btn_back) {
            goBack();
        }
    }



    @Override
    public void onBackKey() {
        goBack();
    }

}
