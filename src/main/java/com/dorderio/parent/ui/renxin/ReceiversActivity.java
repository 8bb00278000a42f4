/*
 * Shows one category of a message's recipients. onCreate takes the full recipient list, a title, a
 * category flag and a message id from the launching Intent. onUpdateData then copies into `lists`
 * only the recipients whose receiver type matches the flag. The adapter is built over that same
 * `lists` object, so the list is cleared and refilled in place, and notifyDataSetChanged redraws
 * the rows.
 */
package com.dorderio.parent.ui.renxin;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dorderio.parent.R;
import com.dorderio.parent.ui.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class ReceiversActivity extends BaseActivity {
    private ListView listView;
    /**
     * `receivers` is the full set from the Intent; `lists` is the filtered subset the adapter
     * shows, and it must stay the same instance the adapter was given.
     */
    private List<ReceiverInfo> receivers = new ArrayList<>();
    private List<ReceiverInfo> lists = new ArrayList<>();
    private String title;
    private String FLAG;
    private ReceiversAdapter adapter;

    private Handler handler;
    private int msgId;
    PopupWindow popMoreMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_listattachment);

        handler = new Handler();

        Intent intent = getIntent();
        receivers.clear();
        // The Intent extra replaces the list created at the field, so the clear just above only
        // empties that discarded initial instance.
        receivers = (List<ReceiverInfo>) intent.getSerializableExtra("receivers");
        title = intent.getStringExtra("title");
        FLAG = intent.getStringExtra("flag");
        msgId = intent.getIntExtra("msgId",0);

        TextView txt_title = (TextView) findViewById(R.id.txt_title);
        txt_title.setText(this.title);
        listView = (ListView) findViewById(R.id.lv_attachment);
        // The adapter keeps this exact `lists` reference, which is why onUpdateData mutates it
        // instead of assigning a new list.
        adapter = new ReceiversAdapter(this, lists);
        listView.setAdapter(adapter);
        onUpdateData();
    }

    private void onUpdateData() {

        lists.clear();
        // The flag text picks the receiver type: 接收人 keeps type 0, 抄送人 type 1 and 密送人 type 2. Any
        // other flag leaves the list empty, so the screen shows no rows.
        if (FLAG.equals("接收人")) {
            for (ReceiverInfo receive : receivers) {
                if (receive.getReceiver_type() == 0) {
                    this.lists.add(receive);
                }
            }
        } else if (FLAG.equals("抄送人")) {
            for (ReceiverInfo receive : receivers) {
                if (receive.getReceiver_type() == 1) {
                    this.lists.add(receive);
                }
            }
        } else if (FLAG.equals("密送人")) {
            for (ReceiverInfo receive : receivers) {
                if (receive.getReceiver_type() == 2) {
                    this.lists.add(receive);
                }
            }
        }
        adapter.notifyDataSetChanged();
    }

    private void goBack() {
        finish();
    }

    public void onToolButtonClick(View v) {
        if (v.getId() == R.id.btn_back) {
            goBack();
        } else if (v.getId() == R.id.btn_more) {
        }
    }

    @Override
    public void onBackKey() {
        goBack();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    }
}
