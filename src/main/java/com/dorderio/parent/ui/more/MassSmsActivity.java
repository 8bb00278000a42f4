/*
 * Collects phone numbers and a text, and hands them to the system SMS app through a smsto: intent.
 * This screen does not send anything itself.
 */
package com.dorderio.parent.ui.more;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dorderio.parent.R;
import com.dorderio.parent.ui.BaseActivity;
import com.dorderio.parent.util.ApplicationHelper;

/**
 * 群发短信：填写多个手机号码与内容，交给系统短信程序发送
 */
public class MassSmsActivity extends BaseActivity {
    private EditText etPhones;
    private EditText etContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.more_activity_mass_sms);
        ((TextView) findViewById(R.id.txt_title)).setText("群发短信");
        etPhones = (EditText) findViewById(R.id.et_phones);
        etContent = (EditText) findViewById(R.id.et_content);
    }

    public void onSendClick(View v) {
        // Commas, semicolons and whitespace of either width count as separators. For example, "
        // 138, 139；140 " becomes "138;139;140". Blank input splits to a single empty string, which
        // joins to "" and is caught below.
        String phones = TextUtils.join(";", etPhones.getText().toString().trim().split("[,，;；\\s]+"));
        String content = etContent.getText().toString();
        if (TextUtils.isEmpty(phones)) {
            ApplicationHelper.toastShort(this, "请填写手机号码");
            return;
        }
        if (TextUtils.isEmpty(content)) {
            ApplicationHelper.toastShort(this, "请填写短信内容");
            return;
        }
        // All the numbers go into one smsto: address joined by ";"; the text goes in the sms_body
        // extra.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phones));
        intent.putExtra("sms_body", content);
        try {
            startActivity(intent);
        } catch (Exception ex) {
            ApplicationHelper.toastShort(this, "没有找到短信程序");
        }
    }

    public void onToolButtonClick(View v) {
        if (v.getId() == R.id.btn_back) {
            finish();
        }
    }
}
