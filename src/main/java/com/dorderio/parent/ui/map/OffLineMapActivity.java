/*
 * Imports offline map packages from storage as soon as the screen opens, and again on the import
 * button. It shows how many packages were imported. The count shown comes either from
 * importOfflineData() directly or from the listener's type 6 callback, and both paths go through
 * showState().
 */
package com.dorderio.parent.ui.map;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.baidu.mapapi.map.offline.MKOfflineMap;
import com.baidu.mapapi.map.offline.MKOfflineMapListener;
import com.dorderio.parent.R;
import com.dorderio.parent.ui.BaseActivity;

/**
 * 离线地图：从存储卡导入离线地图包，并显示导入的结果。
 */
public class OffLineMapActivity extends BaseActivity {
    private MKOfflineMap mOffline;
    private TextView tv_offline_state;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_activity_offline_map);
        ((TextView) findViewById(R.id.txt_title)).setText("离线地图");
        tv_offline_state = (TextView) findViewById(R.id.tv_offline_state);

        mOffline = new MKOfflineMap();
        // Type 0 passes state to getUpdateInfo and type 6 shows state as a count. Other types are
        // ignored.
        mOffline.init(new MKOfflineMapListener() {
            @Override
            public void onGetOfflineMapState(int type, int state) {
                if (type == 0) {
                    mOffline.getUpdateInfo(state);
                } else if (type == 6) {
                    showState(state);
                }
            }
        });
        // init() is called before this import, so the listener is in place for any callbacks the
        // import sends.
        importFromSDCard();
    }

    private void importFromSDCard() {
        showState(mOffline.importOfflineData());
    }

    /**
     * Zero or a negative value shows the "nothing to import" text.
     */
    private void showState(int num) {
        tv_offline_state.setText(num > 0 ? "成功导入 " + num + " 个离线包" : "没有可导入的离线地图包");
    }

    public void onToolButtonClick(View v) {
        if (v.getId() == R.id.btn_back) {
            finish();
        } else if (v.getId() == R.id.btn_import) {
            importFromSDCard();
        }
    }
}
