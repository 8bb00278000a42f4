/*
 * Shows the entries of app.appDatas that belong to one category as a grid. A tap runs the entry's
 * own listener if it has one. Otherwise a "tel:" url opens the dialer and any other url opens a
 * web window.
 */
package com.dorderio.parent.ui.more;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.dorderio.parent.R;
import com.dorderio.parent.ui.BaseActivity;
import com.dorderio.parent.util.ApplicationHelper;

import java.util.ArrayList;

/**
 * 一个应用分类里的应用。extras：title（分类名），categoryId（分类 id）
 */
public class CategoryAppActivity extends BaseActivity {
    private ArrayList<App> apps = new ArrayList<App>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.more_activity_category);

        ((TextView) findViewById(R.id.txt_title)).setText(getIntent().getStringExtra("title"));
        // Without the extra, the id is 0 and the entries whose category_id is 0 are listed.
        int categoryId = getIntent().getIntExtra("categoryId", 0);
        // The filter keeps the order of app.appDatas, and the grid positions index into apps.
        for (App theApp : app.appDatas) {
            if (theApp.getCategory_id() == categoryId)
                apps.add(theApp);
        }

        GridView gridView = (GridView) findViewById(R.id.grid_apps);
        MoreAppAdapter adapter = new MoreAppAdapter(this);
        adapter.setData(apps);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                App theApp = apps.get(position);
                // The listener takes priority over the url. An entry with neither does nothing.
                if (theApp.getOnClickListener() != null) {
                    theApp.getOnClickListener().onClick(view);
                } else if (!TextUtils.isEmpty(theApp.getUrl())) {
                    if (theApp.getUrl().startsWith("tel:")) {
                        // ACTION_DIAL only fills in the number in the dialer; the user still
                        // places the call.
                        startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(theApp.getUrl())));
                    } else {
                        // The two placeholders are replaced with empty strings. The last argument
                        // is false only when deploy is "客户端".
                        ApplicationHelper.openBlankWindow(CategoryAppActivity.this, theApp.getUrl().replace("{appDataId}", "").replace("{appDataType}", ""),
                                "", theApp.getApp_name(), !"客户端".equals(theApp.getDeploy()));
                    }
                }
            }
        });
    }

    public void onToolButtonClick(View v) {
        if (v.getId() == R.id.btn_back) {
            finish();
        }
    }
}
