/*
 * Lets the user compose a task and send it to the server: a title, one or more receivers, an
 * optional finish time, an optional reminder, and either text content or a recorded voice clip.
 * onCreate binds the views and can preselect receivers from an intent extra. The user selector and
 * the audio recorder report back through onActivityResult, which keeps the chosen ids in the
 * receivers view's tag and the clip's path, length and generated code in fields. onSave checks the
 * inputs in a fixed order and then sends the request on a background thread. That thread posts
 * back through the Handler to dismiss the progress dialog and then either alert or finish with
 * RESULT_OK.
 */
package com.dorderio.parent.ui.task;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.dorderio.parent.R;
import com.dorderio.parent.audio.VoicePlayListener;
import com.dorderio.parent.common.DateTimePickDialogUtil;
import com.dorderio.parent.ui.BaseActivity;
import com.dorderio.parent.util.ApplicationHelper;
import com.dorderio.parent.util.BroadcastHelper;
import com.dorderio.parent.util.DensityHelper;
import com.dorderio.parent.util.IMHelper;
import com.dorderio.parent.util.MediaHelper;
import com.dorderio.parent.util.ServerHelper;
import com.dorderio.parent.util.UIHelper;
import com.dorderio.parent.util.UserHelper;
import com.dorderio.parent.util.Utility;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AddTaskActivity extends BaseActivity {
    EditText et_title;
    TextView tv_receivers;
    TextView tv_requireFinishTime;
    Switch sw_remind;
    TextView tv_remindTime;
    EditText et_content;
	LinearLayout ll_remindTime;

    /**
     * The three audio fields are set together, only in onActivityResult after a recording.
     * showVoice needs the path non-null and the seconds non-zero, and onSave uses the code to
     * decide whether empty content is allowed.
     */
    private String audioFilePath;
    private int audioSeconds;
    private String audioFileCode;
	RelativeLayout rl_voice;
    private ImageView iv_voice;
	private TextView tv_second;
	/**
	 * True while the clip is playing; the voice image's click handler sets and clears it, and
	 * voicePlayListener.onFinish clears it.
	 */
	private boolean playing;
    /**
     * Created in onCreate on the main thread, so runnables that the save thread posts here run on
     * the UI thread and may touch views and the dialog.
     */
    Handler handler;

    private VoicePlayListener voicePlayListener;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_add);
        handler = new Handler();

        Button btn = (Button)this.findViewById(R.id.btn_back);
        btn.setText("返回");

        TextView txt = (TextView)this.findViewById(R.id.txt_title);
        txt.setText("安排任务");

        btn = (Button)this.findViewById(R.id.btn_ok);
        btn.setText("确定");

        et_title = (EditText)this.findViewById(R.id.et_title);
        tv_receivers = (TextView)this.findViewById(R.id.tv_receivers);
        // An empty-string tag means no receivers are chosen yet, and it lets onSave and
        // onLineReceiversClick call toString on the tag without a null check.
        tv_receivers.setTag("");
        tv_requireFinishTime = (TextView)this.findViewById(R.id.tv_requireFinishTime);
        sw_remind = (Switch)this.findViewById(R.id.sw_remind);
        tv_remindTime = (TextView)this.findViewById(R.id.tv_remindTime);
        et_content = (EditText)this.findViewById(R.id.et_content);
		ll_remindTime= (LinearLayout)this.findViewById(R.id.ll_remindTime);
		rl_voice = (RelativeLayout) findViewById(R.id.rl_voice);
        tv_second = (TextView)findViewById(R.id.tv_second);

        // Keeps the reminder-time row visible only while the switch is on.
        sw_remind.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (sw_remind.isChecked())
                    ll_remindTime.setVisibility(View.VISIBLE);
                else
                    ll_remindTime.setVisibility(View.GONE);
            }
        });

        iv_voice = (ImageView) findViewById(R.id.iv_voice);
        // When playback ends, the icon goes back to its static frame and playing is cleared, so
        // the next tap starts playback again instead of stopping it.
        voicePlayListener = new VoicePlayListener() {
            @Override
            public void onFinish(String path) {
                AddTaskActivity.this.iv_voice.setImageResource(R.drawable.voice_play_left_3);
                playing = false;
            }
        };
        Intent intent = getIntent();
        // Receivers can arrive preselected as an id string; an empty value leaves the tag empty,
        // so receivers still fail validation.
        if (intent.hasExtra("userId")){
            String userIds = intent.getStringExtra("userId");
            if (!TextUtils.isEmpty(userIds)) {
                tv_receivers.setTag(userIds);
                tv_receivers.setText(UserHelper.getUserNamesByIds(userIds, this, true, false));
                tv_receivers.setError(null);
            }
        }
        // No clip exists yet at this point, so this call hides the voice image and removes its
        // click handler.
        showVoice();
    }

    /**
     * Shows a voice bubble sized to the clip length when a recording exists; otherwise hides it
     * and removes its click handler so no old clip can be played.
     */
    private void showVoice() {
        if(audioFilePath!=null&&audioSeconds!=0){
            // The extra width is 10dp per second minus 5dp, capped at 150dp. For example, 8
            // seconds gives 80dp − 5dp = 75dp, and 20 seconds gives 195dp, which is capped to
            // 150dp.
            int width = DensityHelper.dip2px(this,audioSeconds*10)-DensityHelper.dip2px(this,5);
            if(width>DensityHelper.dip2px(this,150))
                width = DensityHelper.dip2px(this,150);
            // The width goes into the right padding, so longer clips give a wider tap target.
            iv_voice.setPadding(iv_voice.getPaddingLeft(),iv_voice.getPaddingTop(),width,iv_voice.getPaddingBottom());
            tv_second.setText(audioSeconds+"″");
            iv_voice.setVisibility(View.VISIBLE);
            iv_voice.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(playing){
                        MediaHelper.StopVoicePlay(AddTaskActivity.this);
                        AddTaskActivity.this.iv_voice.setImageResource(R.drawable.voice_play_left_3);
                        playing=false;
                    }else{
                        // Sound type 0 is the default; it becomes 1 only when the current user's
                        // chatVoiceCall setting parses as true, which Boolean.parseBoolean does
                        // only for "true" in any letter case.
                        int soundType = 0;
                        try {
                            if(Boolean.parseBoolean(AddTaskActivity.this.app.getCurrentUser(false).settings.get("chatVoiceCall").getValue()))
                                soundType=1;
                            AddTaskActivity.this.iv_voice.setImageResource(R.drawable.voice_from_icon_anim);
                            final AnimationDrawable anim = (AnimationDrawable) AddTaskActivity.this.iv_voice.getDrawable();
                            // Starting the animation is posted to the view's queue, so it runs
                            // after this click handler returns and the new drawable is in place.
                            iv_voice.post(new Runnable() {
                                @Override
                                public void run() {
                                    anim.start();
                                }
                            });
                            MediaHelper.PlayVoiceFile(audioFilePath, soundType, AddTaskActivity.this, voicePlayListener);
                            // playing is set only after PlayVoiceFile returns; any exception in
                            // this block is only printed and leaves playing false.
                            playing=true;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        } else {
            iv_voice.setPadding(iv_voice.getPaddingLeft(),iv_voice.getPaddingTop(),0,iv_voice.getPaddingBottom());
            iv_voice.setVisibility(View.GONE);
            tv_second.setText("");
            iv_voice.setOnClickListener(null);
        }
    }

    private void goBack(){
        finish();
    }

    /**
     * Handles both header buttons: back closes the screen without saving, and ok runs the same
     * save as the save button.
     */
    public void onToolButtonClick(View view)
    {
        if(view.getId()==R.id.btn_back)
        {
            goBack();
        }
        else if(view.getId()==R.id.btn_ok)
        {
            onSave();
        }
    }

    /**
     * The recording comes back through onActivityResult under the recorder's request code.
     */
    public void onRecordClick(View view){
        MediaHelper.OpenAudioRecorder(this);
    }

    public void onSaveClick(View view) {
        onSave();
    }

    /**
     * Checks run in this order and stop at the first failure, which sets an error on its field and
     * focuses it: title present, title free of the listed characters, receivers chosen, reminder
     * time set when the reminder is on, and content or a voice clip present. After that, the dates
     * are checked against the current time, and only then is the request sent.
     */
    private void onSave(){
        final String title = et_title.getText().toString();
        // The tag of tv_receivers holds the chosen ids; it starts empty.
        final String receiversId = tv_receivers.getTag().toString();
        final String content = et_content.getText().toString();
        final String requireFinishTime = tv_requireFinishTime.getText().toString();
        final boolean remind = sw_remind.isChecked();
        final String remindTime = tv_remindTime.getText().toString();

        if(TextUtils.isEmpty(title)){
            et_title.setError("请输入任务标题");
            et_title.requestFocus();
        }
        else {
            // Matches surrogate pairs whose high half is D83C or D83D, plus characters
            // U+2600–U+27FF. A title containing U+2600, for example, is rejected.
            Pattern emoji = Pattern.compile("[\\ud83c\\udc00-\\ud83c\\udfff]|[\\ud83d\\udc00-\\ud83d\\udfff]|[\\u2600-\\u27ff]",Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE);
            Matcher m = emoji.matcher(et_title.getText());
            if(m.find()) {
                et_title.setError("不支持输入特殊字符");
                et_title.requestFocus();
            } else if(TextUtils.isEmpty(receiversId)){
                tv_receivers.setError("请选择执行人");
                tv_receivers.requestFocus();
            }
            else if(remind && TextUtils.isEmpty(remindTime)){
                tv_remindTime.setError("请选择提醒时间");
                tv_remindTime.requestFocus();
            } else if (TextUtils.isEmpty(audioFileCode) && TextUtils.isEmpty(content)){
                et_content.setError("请输入任务内容");
                et_content.requestFocus();
            }
            else {
                // ":00" is appended to each displayed time before parsing with this pattern that
                // expects seconds. A parse failure is only logged and leaves that date null, which
                // skips its time check below.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date reqTime = null;
                Date remTime = null;
                Date now = new Date();
                if (!TextUtils.isEmpty(requireFinishTime))
                    try {
                        reqTime =  sdf.parse(requireFinishTime + ":00");
                    } catch (ParseException e) {
                        Utility.DebugError(e);
                    }
                if (!TextUtils.isEmpty(remindTime))
                    try {
                        remTime = sdf.parse(remindTime + ":00");
                    } catch (ParseException e) {
                        Utility.DebugError(e);
                    }
                // Both times must be strictly after now, so a time equal to now is rejected. The
                // reminder time is checked only while the reminder is on.
                if (reqTime != null && !reqTime.after(now)){
                    tv_requireFinishTime.setError("要求完成时间应该在当前时间之后");
                    tv_requireFinishTime.requestFocus();
                } else if (remind && remTime != null && !remTime.after(now)){
                    tv_remindTime.setError("提醒时间应该在当前时间之后");
                    tv_remindTime.requestFocus();
                } else {
                    // Each of the three outcomes posted from the thread below dismisses this
                    // dialog.
                    final ProgressDialog pd = UIHelper.showLoadingDialog(this, "正在保存，请稍候...");
                    // The thread uses final copies of the fields read on the UI thread above, but
                    // it reads audioFileCode and audioSeconds from the fields when it runs.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            HashMap<String, Object> reqMap = ServerHelper.createArgsMap(app, true);
                            reqMap.put("name", title);
                            reqMap.put("receiversId", receiversId);
                            reqMap.put("content", content);
                            try {
                                if (!TextUtils.isEmpty(audioFileCode)) {
                                    reqMap.put("voiceCode", AddTaskActivity.this.audioFileCode);
                                    reqMap.put("voiceSecond", AddTaskActivity.this.audioSeconds);
                                }
                                // remind is sent as 1 or 0. remindTime is sent only when the
                                // reminder is on, and finishTime only when one was picked, both
                                // with ":00" appended.
                                reqMap.put("remind", remind ? 1 : 0);
                                if (remind)
                                    reqMap.put("remindTime", remindTime + ":00");
                                if(!TextUtils.isEmpty(requireFinishTime))
                                    reqMap.put("finishTime", requireFinishTime+":00");
                                HashMap<String,Object> resMap = ServerHelper.RequestService("task","send",reqMap,app);
                                // A response code other than "0" is treated as failure; its
                                // message is shown, or a generic failure text when the message is
                                // missing or empty.
                                if(!resMap.get("code").toString().equals("0")){
                                    String message;
                                    if(resMap.containsKey("message") && !resMap.get("message").toString().equals(""))
                                        message = resMap.get("message").toString();
                                    else
                                        message = "保存失败";
                                    final String finalMessage = message;
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            UIHelper.dismissLoadingDialog(pd, AddTaskActivity.this);
                                            ApplicationHelper.Alert(AddTaskActivity.this,finalMessage);
                                        }
                                    });
                                }else{
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            UIHelper.dismissLoadingDialog(pd,AddTaskActivity.this);
                                            // On success, an unread-count change broadcast is sent
                                            // with appCode "task" and number "1", and the screen
                                            // then closes with RESULT_OK for its caller.
                                            BroadcastHelper.getInstance().sendNativeBroadcast(AddTaskActivity.this,"com.dorderio.parent.appUnreadCountChange",new String[]{"appCode","number"},new String[]{"task","1"});
                                            AddTaskActivity.this.setResult(RESULT_OK);
                                            AddTaskActivity.this.finish();
                                        }
                                    });
                                }
                            } catch (final Exception e) {
                                // Any exception while building or sending the request is logged,
                                // then shown to the user with its message on the UI thread.
                                Utility.DebugError(e);
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        UIHelper.dismissLoadingDialog(pd, AddTaskActivity.this);
                                        ApplicationHelper.Alert(AddTaskActivity.this, "保存时出错：" + e.getMessage());
                                    }
                                });
                            }
                        }
                    }).start();
                }
            }
        }
    }

    @Override
    public void onBackKey() {
        goBack();
    }

    public void onLineReceiversClick(View view)
    {
        // Passes the current ids as the selector's starting choice, with request code 1000, which
        // onActivityResult matches.
        ApplicationHelper.openUserSelector(this, "选择执行人", tv_receivers.getTag().toString(),null, false, true,1000);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results are handled; a cancelled selector or recorder leaves the current
        // state unchanged.
        if(resultCode==RESULT_OK){
            if(requestCode==1000)
            {
                // The returned ids replace the tag, which onSave reads, and the earlier "choose
                // receivers" error is cleared.
                String userIds = data.getStringExtra("args");
                tv_receivers.setTag(userIds);
                tv_receivers.setText(UserHelper.getUserNamesByIds(userIds,this,false,false));
                tv_receivers.setError(null);
            }else if(requestCode== MediaHelper.ActivityRequestCode.AudioRecorder.value()){
                // A new recording replaces any previous one and gets a fresh GUID code. The upload
                // is started with that code, and onSave later sends the same code as voiceCode.
                audioFilePath = data.getExtras().getString("path");
                audioSeconds = data.getIntExtra("second", 0);
                audioFileCode = Utility.GetGUID();
                showVoice();
                IMHelper.uploadAttach(app,"task.voice",audioFilePath,audioFileCode,0,true);
            }
        }
    }

    public void onLineRequireFinishTimeClick(View view)
    {
        // The picker starts from the current text and writes its choice back into the same
        // TextView, which onSave then reads.
        DateTimePickDialogUtil dateTimePicKDialog=new DateTimePickDialogUtil(this,tv_requireFinishTime.getText().toString());
        dateTimePicKDialog.dateTimePicKDialog(tv_requireFinishTime);
    }

    public void onLineRemindClick(View view){
        // toggle also fires the switch's change listener; the visibility is set here as well, so
        // the row matches the new state.
        sw_remind.toggle();
        if (sw_remind.isChecked())
            ll_remindTime.setVisibility(View.VISIBLE);
        else
            ll_remindTime.setVisibility(View.GONE);
    }

    public void onLineRemindTime(View view)
    {
        DateTimePickDialogUtil dateTimePicKDialog=new DateTimePickDialogUtil(this,tv_remindTime.getText().toString());
        dateTimePicKDialog.dateTimePicKDialog(tv_remindTime);
    }
}
