/*
 * Lets the user write a notice with a title, a set of receivers and a body, and send it to the
 * server. The chosen receiver ids are kept as a string in the receivers view's tag. That tag is
 * filled from a "userId" extra at start or from the user selector's result (request 1000), and
 * read back when saving. onSave checks the fields in order, then calls "notice"/"send" on a worker
 * thread. On code "0" it finishes with RESULT_OK; otherwise it posts an alert to the UI thread
 * through handler.
 */
package com.dorderio.parent.ui.notice;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dorderio.parent.R;
import com.dorderio.parent.ui.BaseActivity;
import com.dorderio.parent.util.ApplicationHelper;
import com.dorderio.parent.util.ServerHelper;
import com.dorderio.parent.util.UIHelper;
import com.dorderio.parent.util.UserHelper;
import com.dorderio.parent.util.Utility;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

//发布公告
public class AddNoticeActivity extends BaseActivity {
	EditText et_title,et_content;
	TextView tv_receivers;
	Handler handler;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notice_add);
		// Created on the main thread, so runnables that the save thread posts here run on the UI
		// thread, where dialogs and alerts may be touched.
		handler=new Handler();
		((TextView)findViewById(R.id.txt_title)).setText("发布公告");
		((Button)findViewById(R.id.btn_ok)).setText("确定");
		et_title=(EditText)findViewById(R.id.et_title);
		tv_receivers=(TextView)findViewById(R.id.tv_receivers);
		// Start with an empty tag so that getTag().toString() in onSave and onLineReceiversClick
		// has a string even before any receiver is chosen.
		tv_receivers.setTag("");
		et_content=(EditText)findViewById(R.id.et_content);
		//解决ScrollView中嵌套Edittext导致的内容不能滚动的问题
		et_content.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Stops the enclosing scrolling parent from taking the gesture; returning false
                // leaves the EditText to scroll its own text.
                v.getParent().requestDisallowInterceptTouchEvent(true);
	             return false;
	         }

   		});
		Intent intent=this.getIntent();
		// Receivers can be preset by the caller; an absent or empty extra leaves the tag empty, so
		// the user must still pick someone.
		if(intent.hasExtra("userId")){
			String userIds=intent.getStringExtra("userId");
			if(!TextUtils.isEmpty(userIds)){
				tv_receivers.setTag(userIds);
				tv_receivers.setText(UserHelper.getUserNamesByIds(userIds, this,true,false)); 
				// Clears any earlier "please choose receivers" error now that the field has a
				// value.
				tv_receivers.setError(null);
			}
		}
	}
	//点击返回按钮
	private void goBack(){
		finish();
	}
	//点击顶部工具栏上的按钮
	public void onToolButtonClick(View v){
		if(v.getId()==R.id.btn_back){
			goBack();
		}else if(v.getId()==R.id.btn_ok){
			onSave();
		}
	}
	
	//点击发送,保存公告
	public void onSaveClick(View v){
		onSave();
	}
	
	private void onSave(){
		final String title=et_title.getText().toString();
		// The tag holds the chosen ids; it starts empty, which the check below reports.
		final String receiversId=tv_receivers.getTag().toString();
		final String content=et_content.getText().toString();
		// Fields are checked in the order title, special characters, receivers, content; the first
		// failure marks its field, focuses it and returns before any request is made.
		if(TextUtils.isEmpty(title)){
			et_title.setError("请输入公告标题");
			et_title.requestFocus();
			return;
		}
		Pattern emoji = Pattern.compile ("[\\ud83c\\udc00-\\ud83c\\udfff]|[\\ud83d\\udc00-\\ud83d\\udfff]|[\\u2600-\\u27ff]",   Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE ); 
        Matcher emojiMatcher = emoji.matcher(et_title.getText()); 
        if(emojiMatcher.find()){  
        	et_title.setError("不支持输入特殊字符");
			et_title.requestFocus();
			return; 
        }
		
		if(TextUtils.isEmpty(receiversId)){
			tv_receivers.setError("请选择接收人");
			tv_receivers.requestFocus();
			return;
		}
		if(TextUtils.isEmpty(content)){
			et_content.setError("请输入公告内容");
			et_content.requestFocus();
			return;
		}
		
		// Every outcome dismisses this dialog on the UI thread through the finally block below.
		final ProgressDialog pd=UIHelper.showLoadingDialog(this,"正在保存，请稍候...");
		new Thread(new Runnable(){
			public void run(){
				HashMap<String,Object> reqMap=ServerHelper.createArgsMap(app, true);
				reqMap.put("title", title);
				reqMap.put("receiversId", receiversId);
				reqMap.put("content", content);
				try{
					HashMap<String,Object> resMap=ServerHelper.RequestService("notice", "send", reqMap, app);
					// Only code "0" counts as success; otherwise the server's non-empty "message"
					// is shown, or "保存失败" when it is missing or empty.
					if(!resMap.get("code").toString().equals("0"))
					{
						final String message;
						if(resMap.containsKey("message") && !resMap.get("message").toString().equals("")){
							message=resMap.get("message").toString();
						}else{
							message="保存失败";
						}
						handler.post(new Runnable(){
							public void run(){
								UIHelper.dismissLoadingDialog(pd,AddNoticeActivity.this);
								ApplicationHelper.Alert(AddNoticeActivity.this, message);
							}
						});
						return;
					}
					// RESULT_OK tells the calling screen that a notice was sent.
					AddNoticeActivity.this.setResult(RESULT_OK);
					AddNoticeActivity.this.finish();
				}catch(final Exception e){
					Utility.DebugError(e);
					handler.post(new Runnable(){
						public void run(){
							UIHelper.dismissLoadingDialog(pd,AddNoticeActivity.this);
							ApplicationHelper.Alert(AddNoticeActivity.this, "保存时出错："+e.getMessage());
						}
					});
				}finally{
					// Runs on every path, so the dialog is dismissed even after a success; on
					// failure it follows the alert posted above.
					handler.post(new Runnable(){
						public void run(){
							UIHelper.dismissLoadingDialog(pd,AddNoticeActivity.this);
						}
					});
				}
			}
		}).start();
	}
	
	//实现按下返回键
	public void onBackKey(){
		goBack();
	}
	
	//接收人
	public void onLineReceiversClick(View v){
		// The current tag is passed so the selector opens with the existing choice; request code
		// 1000 is the one onActivityResult looks for.
		ApplicationHelper.openUserSelector(this, "选择接收人", tv_receivers.getTag().toString(), null,false,false,1000);
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a confirmed selection for request 1000 replaces the receivers; a cancelled selector
		// keeps the previous tag.
		if(resultCode==RESULT_OK){
			if(requestCode==1000){
				String userIds=data.getStringExtra("args");
				tv_receivers.setTag(userIds);
				tv_receivers.setText(UserHelper.getUserNamesByIds(userIds,this,true,false));
				tv_receivers.setError(null);
			}
		}
	}
	
}
