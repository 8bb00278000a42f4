/*
 * Confirms that the message identified by the msgId extra is finished. The user enters an optional
 * remark and a finish time; the time is prefilled with the current minute and can be changed
 * through a date-time picker. confirmMsg validates the input, shows a loading dialog and sends
 * msgId, finish_time and content to the taskmsg/confirm service on a background thread. Results
 * come back to the UI through the Handler created in onCreate. On code "0" the activity returns
 * RESULT_OK and closes; otherwise it shows a toast.
 */
package com.dorderio.parent.ui.renxin;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dorderio.parent.R;
import com.dorderio.parent.common.DateTimePickDialogUtil;
import com.dorderio.parent.ui.BaseActivity;
import com.dorderio.parent.util.ServerHelper;
import com.dorderio.parent.util.UIHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RenXinConfirmActivity extends BaseActivity {

    EditText et_content;
    TextView tv_FinishTime;

    private Handler handler;

    private int msgId;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_confirm_finish);

        et_content = (EditText) findViewById(R.id.et_content);
        tv_FinishTime = (TextView) findViewById(R.id.tv_actualFinishTime);

        ((Button) findViewById(R.id.btn_back)).setText("返回");
        ((TextView) findViewById(R.id.txt_title)).setText("办结确认");

        // The id defaults to 0 when the extra is absent.
        msgId = getIntent().getIntExtra("msgId",0);
        //结束时间
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        String time = sdf.format(new Date());
        tv_FinishTime.setText(time);

        // The Handler is created on the UI thread, so the worker thread uses it for every dialog,
        // toast and finish call.
        handler = new Handler();
    }

    private void goBack() {
        finish();
    }

    public void onToolButtonClick(View v) {
        if (v.getId() == R.id.btn_back) {
            goBack();
        }
    }

    @Override
    public void onBackKey() {
        goBack();
    }

    public void onFinishTimeClick(View v){
        // The picker opens at the currently displayed time and writes the user's choice back into
        // tv_FinishTime.
        DateTimePickDialogUtil dateTimePicKDialog = new DateTimePickDialogUtil(RenXinConfirmActivity.this, tv_FinishTime.getText().toString());
        dateTimePicKDialog.dateTimePicKDialog(tv_FinishTime);
    }

    public void onSendClick(View v){
        this.confirmMsg();
    }

    public void confirmMsg(){
        final String content = et_content.getText().toString();
        //备注中不允许出现表情等特殊字符
        if (!TextUtils.isEmpty(content)) {
            // The pattern rejects surrogate pairs with high surrogate D83C or D83D, which cover
            // code points U+1F000 to U+1F7FF, and single characters from U+2600 to U+27FF. The
            // case flags have no effect on these ranges.
            Pattern pattern = Pattern.compile("[\\ud83c\\udc00-\\ud83c\\udfff]|[\\ud83d\\udc00-\\ud83d\\udfff]|[\\u2600-\\u27ff]", Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE);
            Matcher emojiMatcher = pattern.matcher(content);
            if (emojiMatcher.find()) {
                et_content.setError("备注不支持输入特殊字符");
                et_content.requestFocus();
                return;
            }
        }
        // An empty time blocks sending; the error is shown on the time field and it takes focus.
        if(TextUtils.isEmpty(tv_FinishTime.getText().toString())){
            tv_FinishTime.setError("请选择办结时间");
            tv_FinishTime.requestFocus();
            return;
        }
        // The dialog stays up until the finally block posts its dismissal.
        final ProgressDialog pd = UIHelper.showLoadingDialog(this, "办结确认中,请稍后......");
        new Thread(new Runnable() {
            @Override
            public void run() {
                String error = null;
                try {
                    HashMap<String,Object> reqMap = ServerHelper.createArgsMap(app,true);
                    reqMap.put("msgId",msgId);
                    reqMap.put("finish_time",tv_FinishTime.getText().toString());
                    // The remark is included only when it is non-empty, so the server receives no
                    // content key for a blank remark.
                    if(!TextUtils.isEmpty(content))
                        reqMap.put("content",content);

                    HashMap<String,Object> resMap = ServerHelper.RequestService("sys","taskmsg/confirm",reqMap,app);
                    // Success is exactly the code "0". If the code key is missing, the resulting
                    // exception is caught below and reported as a failure message.
                    if(resMap.get("code").toString().equals("0")){
                        // setResult and finish are posted to the UI thread rather than called from
                        // the worker.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                setResult(Activity.RESULT_OK);
                                finish();
                            }
                        });
                    }else{
                        // The server's message is preferred; the generic text is used only when
                        // the response has no message key.
                        if(resMap.containsKey("message"))
                            error = resMap.get("message").toString();
                        else
                            error = "办结确认失败";
                    }

                }catch (Exception ex){
                    // The exception text is appended to the failure label, e.g. "办结确认失败：timeout".
                    error = "办结确认失败："+ex.getMessage();
                }finally {
                    // The finally block runs on success too, so the dialog is always dismissed.
                    // The error is copied to a final local so the posted Runnable can read it, and
                    // a null error means the screen closes without a toast.
                    final String finalError = error;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            UIHelper.dismissLoadingDialog(pd, RenXinConfirmActivity.this);
                            if (!TextUtils.isEmpty(finalError)) {
                                Toast.makeText(RenXinConfirmActivity.this, finalError, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }
        }).start();


    }
}
