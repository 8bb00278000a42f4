/*
 * Hosts the work circle tab fragment as a standalone screen, using the fragment's title for the
 * header and placing the fragment in fl_content; the back button closes the screen.
 */
package com.dorderio.parent.ui.workcircle;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dorderio.parent.R;
import com.dorderio.parent.ui.BaseActivity;

/**
 * 应用中心打开的工作圈窗口，内容为 WorkcircleTabFragment
 */
public class WorkCircleActivity extends BaseActivity {
    private WorkcircleTabFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_workcircle);
        fragment = new WorkcircleTabFragment();
        ((TextView) findViewById(R.id.txt_title)).setText(fragment.title);
        getFragmentManager().beginTransaction().replace(R.id.fl_content, fragment).commit();
    }

    public void onToolButtonClick(View v) {
        if (v.getId() == R.id.btn_back) {
            finish();
        }
    }
}
