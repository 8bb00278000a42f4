/*
 * Shows one outside contact taken from the intent and looks up its group's name in the app's
 * contact groups. The phone rows share one click handler that picks the number by view id. Both
 * click handlers do nothing when the chosen value is empty.
 */
package com.dorderio.parent.ui.contact;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.dorderio.parent.R;
import com.dorderio.parent.ui.BaseActivity;

/**
 * An outside contact (extra "data", a ContactsElement): name, group, phones and email. A phone row
 * opens the dialer, the email row the mail app.
 */
public class OutContractsDetailActivity extends BaseActivity {
    private ContactsElement contact;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_out_contracts_detail);

        ((TextView) findViewById(R.id.txt_title)).setText("联系人详情");
        // The contact must be present, because every later method reads it without a null check.
        contact = (ContactsElement) getIntent().getSerializableExtra("data");

        // This default is used when no group id matches. The loop has no break, so with duplicate
        // ids the last match wins.
        String groupName = "我的好友";
        for (ContactsElement group : app.contactsGroups) {
            if (group.getId() == contact.getGroup_id())
                groupName = group.getName();
        }
        ((TextView) findViewById(R.id.tv_name)).setText(contact.getName());
        ((TextView) findViewById(R.id.tv_group)).setText(groupName);
        ((TextView) findViewById(R.id.tv_mobile)).setText(contact.getMobile());
        ((TextView) findViewById(R.id.tv_tel_short)).setText(contact.getTel_short());
        ((TextView) findViewById(R.id.tv_tel_work)).setText(contact.getTel_work());
        ((TextView) findViewById(R.id.tv_email)).setText(contact.getEmail());
    }

    public void onPhoneClick(View v) {
        String tel = contact.getMobile();
        // Any other view id, including the mobile row, dials the mobile number.
        if (v.getId() == R.id.ll_tel_short)
            tel = contact.getTel_short();
        else if (v.getId() == R.id.ll_tel_work)
            tel = contact.getTel_work();
        if (!TextUtils.isEmpty(tel)) {
            // ACTION_DIAL only opens the dialer with the number filled in; the user still places
            // the call.
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + tel));
            startActivity(intent);
        }
    }

    public void onEmailClick(View v) {
        if (!TextUtils.isEmpty(contact.getEmail())) {
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            // A mailto: URI with ACTION_SENDTO limits the choice to email apps.
            intent.setData(Uri.parse("mailto:" + contact.getEmail()));
            startActivity(intent);
        }
    }

    public void onToolButtonClick(View v) {
        if (v.getId() == R.id.btn_back)
            finish();
    }
}
