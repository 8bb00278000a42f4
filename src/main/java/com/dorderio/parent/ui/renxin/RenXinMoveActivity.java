/*
 * Lets the user pick one or more folders ("文件夹") or tags ("标签") for messages, then either returns
 * the choice to the caller or files the messages on the server. onCreate reads the extras and sets
 * up the list, showing the four fixed tags at once in tag mode. getFolder then fetches the server
 * list on a worker thread and posts back through handler, which fills Lists and pre-checks the ids
 * given in the "value" extra. Row taps change the checked flags on Lists, which the adapter draws,
 * and the confirm button runs onSave to finish or to call addMsg.
 */
package com.dorderio.parent.ui.renxin;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dorderio.parent.R;
import com.dorderio.parent.ui.BaseActivity;
import com.dorderio.parent.util.ApplicationHelper;
import com.dorderio.parent.util.ServerHelper;
import com.dorderio.parent.util.UIHelper;
import com.dorderio.parent.util.Utility;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RenXinMoveActivity extends BaseActivity {

	private ListView listview;
	/**
	 * Shared by reference with the adapter, so flags set here show after notifyDataSetChanged;
	 * onSave reads the checked flags back from it.
	 */
	private List<RenXinFolderElement> Lists;
	private RenXinMoveAdapter  adapter;
	private TextView titleView;
	private String title;
	private Button btn_more;
	private String type;//类型：标签、文件夹
	private String msgIds;//消息ID列表
	private Handler handler;
	
	/**
	 * Set by onSave from the checked names joined with "、"; currentColor keeps the color of the
	 * last checked tag, and both go into the addMsg result.
	 */
	private String currentName="",currentColor;
	private String values;//判断应该勾选哪个值
	private List<RenXinFolderElement> basicTags; //基本标签
	
	private boolean isGetId = false;//只是获取到ID,不进行服务请求
	private boolean isGetInfo = false;//只获取信息，不进行服务请求
	private boolean isSend = false;//是否为发送消息：非发送消息时，已归档的文件夹不能取消选中

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);  
		setContentView(R.layout.activity_task_listattachment); 
		
		listview = (ListView) findViewById(R.id.lv_attachment);
		titleView = (TextView) findViewById(R.id.txt_title);
		btn_more = (Button) findViewById(R.id.btn_more);	
		handler = new Handler();
		
		Lists = new ArrayList<RenXinFolderElement>();	
		basicTags = new ArrayList<RenXinFolderElement>();
		initTagData();
		
		//获取参数
		Intent intent = getIntent();
		// type picks the title, the click rules and the endpoints; only "文件夹" or "标签" gives
		// getFolder and addMsg a service name.
		type = intent.getStringExtra("type");
		msgIds = intent.getStringExtra("msgIds");
		// These modes depend only on whether the extra is present, not on its value.
		if(intent.hasExtra("isSend")){
			isSend = true;
		}
		if(intent.hasExtra("getId")){
			isGetId = true;
		}
		if(intent.hasExtra("getInfo")){
			isGetInfo = true;
		}
		// Either a single id or a comma list such as "3,7"; getFolder parses each part as an
		// integer.
		if(intent.hasExtra("value")){
			values = intent.getStringExtra("value");
		}
		
		// An exception from init is printed and not rethrown, so getFolder still runs.
		try {
			init();
		} catch (Exception e) {
			e.printStackTrace();
		}
		getFolder();
	}

	/**
	 * Clearing first keeps exactly four fixed tags, with ids -1 to -4, however often this runs.
	 */
	public void initTagData(){
		basicTags.clear();
		basicTags.add(new RenXinFolderElement("紧急且重要",-1,"#cc0000"));
		basicTags.add(new RenXinFolderElement("紧急不重要",-2,"#f000f0"));
		basicTags.add(new RenXinFolderElement("重要不紧急",-3,"#ff9900"));
		basicTags.add(new RenXinFolderElement("不紧急不重要",-4,"#00ddff"));
	}
	
	private void init() throws Exception {
		// getId mode takes precedence over getInfo; in the default mode, a type other than the two
		// known ones leaves title null.
		if(isGetId){
			title = "过滤";
		}else if(isGetInfo){
			title=type;
		}else{
			if(type.equals("文件夹")){
				title = "归档";
			}else if(type.equals("标签")){
				title = "标记";
			}
		}
		titleView.setText(title);
		btn_more.setText("确定");
		btn_more.setCompoundDrawables(null, null, null, null);
		btn_more.setVisibility(View.VISIBLE);
		
		// In tag mode the fixed tags show before the server list arrives.
		Lists.clear();
		if(type.equals("标签")){
			Lists.addAll(basicTags);
		}
		adapter = new RenXinMoveAdapter(RenXinMoveActivity.this,Lists,type);
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				RenXinFolderElement element = Lists.get(position);
				// Filter mode and tag mode are single-choice: the tapped id ends up checked and
				// every other row unchecked.
				if(isGetId){
					for(RenXinFolderElement tagMap : Lists){
						if(element.getId().intValue() == tagMap.getId().intValue()){
							tagMap.setIsChecked(true);
						}else{
							tagMap.setIsChecked(false);
						}
					}
					adapter.notifyDataSetChanged();	
				}else{
					if(type.equals("文件夹")){
						// clickable marks a folder the message is already filed in, which
						// getFolder sets when not sending; such rows only show a toast, while
						// other folder rows toggle, so several folders can be chosen.
						if(element.isClickable()){
							Toast.makeText(RenXinMoveActivity.this, "消息已经归档到此文件夹", Toast.LENGTH_SHORT).show();
						}else{
							element.setIsChecked(element.isChecked()?false:true);
							adapter.notifyDataSetChanged();
						}	
					}else if(type.equals("标签")){
						for(RenXinFolderElement tagMap : Lists){
							if(element.getId().intValue() == tagMap.getId().intValue()){
								tagMap.setIsChecked(true);
							}else{
								tagMap.setIsChecked(false);
							}
						}
						adapter.notifyDataSetChanged();		
					}
				}				
			}
		});
	}
	
	//获取文件夹或标签列表
	public void getFolder(){
		// Shown on the main thread; the finally block always posts its dismissal, whatever the
		// outcome.
		final ProgressDialog getPd = UIHelper.showLoadingDialog(RenXinMoveActivity.this,"正在获取"+type+"列表,请稍候......");
		new Thread(new Runnable() {
			@Override
			public void run() {
				String error=null;
				final HashMap<String, Object> resMap;
				String serviceName=null;
				if(type.equals("文件夹")){
					serviceName="taskmsg/dir/getList";
				}else if(type.equals("标签")){
					serviceName="taskmsg/tag/getList";
				}
				try {
					HashMap<String, Object> reqMap = ServerHelper.createArgsMap(app, true);
					resMap=ServerHelper.RequestService("sys",serviceName,reqMap,app);
					if(resMap.get("code").toString().equals("0")){
						// The raw list is turned back into JSON and parsed with a type token to
						// get typed RenXinFolderElement objects.
						Object[] ids = (Object[]) resMap.get("list");
						Gson dirGson = Utility.CreateGson();
						String dirStr = dirGson.toJson(ids);
						final ArrayList<RenXinFolderElement> list = dirGson.fromJson(dirStr,new TypeToken<ArrayList<RenXinFolderElement>>(){}.getType());
						handler.post(new Runnable() {
							@Override
							public void run() {
								try {
									int i;
									// Runs on the main thread, so Lists, which the adapter reads,
									// is only changed there.
									Lists.clear();
									Lists.addAll(list);
									if(type.equals("标签")){
										// The fixed tags are put in front, so tag rows are the
										// four fixed tags followed by the server tags.
										Lists.addAll(0, basicTags);
									}
									if(Lists.size()>0){
										if(!TextUtils.isEmpty(values)){		
											// Tag mode, or a value without commas, is parsed
											// whole: values "5" checks the element whose id is 5.
											if(type.equals("标签") || !values.contains(",")){
												for(RenXinFolderElement tagMap : Lists){
													if(tagMap.getId() == Integer.parseInt(values)){
														tagMap.setIsChecked(true);
														if(type.equals("文件夹") && !isSend){
															tagMap.setClickable(true);										
														}
													}
												}
											}else{
												// Folder mode with several ids, e.g. "3,7", checks
												// ids 3 and 7; when not sending, they are also
												// locked through clickable.
												if(type.equals("文件夹")){
													String[] dirIds = values.split(",");
													for(RenXinFolderElement tagMap : Lists){
														for(i=0;i<dirIds.length;i++){
															if(tagMap.getId() == Integer.parseInt(dirIds[i])){
																tagMap.setIsChecked(true);
																if(!isSend){ 
																	tagMap.setClickable(true);	
																}																
															}
														}
													}	
												}
											}						
											adapter.notifyDataSetChanged();											
										}										
										adapter.notifyDataSetChanged();
									}else{
										// The server returned nothing, and in tag mode there are
										// no fixed tags either.
										ApplicationHelper.toastShort(RenXinMoveActivity.this, "还没有创建"+type);
									}
								} catch (Exception e) {
									e.printStackTrace();
								}																	
							}
						});
					}else{
						// A server message is shown in an alert; otherwise a generic error is left
						// for the finally block to toast.
						if(resMap.containsKey("message")){
							handler.post(new Runnable() {
								@Override
								public void run() {
									ApplicationHelper.Alert(RenXinMoveActivity.this, resMap.get("message").toString());
								}
							});
						}else{
							error=type+"列表获取失败";
						}
					}
				} catch (Exception e) {
					Utility.DebugError(e);
					error=type+"列表获取失败:"+e.getMessage();
				}finally{
					// Copied into a final local so the posted Runnable can read it.
					final String finalError=error;
					handler.post(new Runnable() {
						@Override
						public void run() {
							UIHelper.dismissLoadingDialog(getPd,RenXinMoveActivity.this);
							if(finalError!=null){
								ApplicationHelper.toastShort(RenXinMoveActivity.this, finalError);
							}
						}
					});				
				}
			}
		}).start();			
	}
	
	/**
	 * The parameters shadow the type and msgIds fields; id may be a comma list built by onSave.
	 */
	public void addMsg(final String type,final String id,final String msgIds){	
		final ProgressDialog addPd = UIHelper.showLoadingDialog(RenXinMoveActivity.this,"正在"+title+"消息,请稍候......");
		new Thread(new Runnable() {
			@Override
			public void run() {
				String error=null;
				final HashMap<String, Object> resMap;
				String serviceName=null;
				if(type.equals("文件夹")){
					serviceName="taskmsg/dir/addMsg";
				}else if(type.equals("标签")){
					serviceName="taskmsg/tag/addMsg";
				}
				try {
					HashMap<String, Object> reqMap = ServerHelper.createArgsMap(app, true);
					// The id goes under dir_id or tag_id depending on the type.
					if(type.equals("文件夹")){
						reqMap.put("dir_id", id);
					}else if(type.equals("标签")){
						reqMap.put("tag_id", id);
					}
					reqMap.put("msg_id", msgIds);
					resMap=ServerHelper.RequestService("sys",serviceName,reqMap,app);
					if(resMap.get("code").toString().equals("0")){
						handler.post(new Runnable() {
							@Override
							public void run() {
								// On success the result holds the type, the ids, the joined names,
								// the whole Lists with its flags and, for tags, the color; the
								// finally block dismisses the dialog again.
								UIHelper.dismissLoadingDialog(addPd,RenXinMoveActivity.this);
								Intent intent = new Intent();
								intent.putExtra("type", type);
								intent.putExtra("id", id);
								intent.putExtra("name", currentName);
								intent.putExtra("info", (Serializable)Lists);
								if(type.equals("标签")){
									intent.putExtra("color", currentColor);	
								}
								RenXinMoveActivity.this.setResult(RESULT_OK, intent);
								RenXinMoveActivity.this.finish();									
								
							}
						});
					}else{
						// Same error handling as getFolder: an alert for a server message,
						// otherwise a toast from finally.
						if(resMap.containsKey("message")){
							handler.post(new Runnable() {
								@Override
								public void run() {
									ApplicationHelper.Alert(RenXinMoveActivity.this, resMap.get("message").toString());
								}
							});
						}else{
							error="消息"+title+"失败";
						}
					}
				} catch (Exception e) {
					Utility.DebugError(e);
					error="消息"+title+"失败:"+e.getMessage();
				}finally{
					final String finalError=error;
					handler.post(new Runnable() {
						@Override
						public void run() {
							UIHelper.dismissLoadingDialog(addPd,RenXinMoveActivity.this);
							if(finalError!=null){
								ApplicationHelper.toastShort(RenXinMoveActivity.this, finalError);
							}
						}
					});				
				}
			}
		}).start();			
	}
	
	public void onSave() throws Exception{		
		// Joins the checked items in list order: checked ids 3 and 7 named A and B give ids "3,7"
		// and currentName "A、B".
		String ids="";
		currentName="";
		for(RenXinFolderElement tagMap : Lists){
			if(tagMap.isChecked()){
				if(!ids.equals("")){
					ids=ids+",";
					currentName +="、";
				}
				ids=ids+tagMap.getId();	
				currentName +=tagMap.getName();
				if(type.equals("标签")){
					currentColor=tagMap.getColor();		
				}
			}
		}
		// With nothing checked, a toast is shown and the screen stays open.
		if(!TextUtils.isEmpty(ids)){
			// Filter mode returns only the ids, info mode returns the type and the full list, and
			// otherwise the server is called.
			if(isGetId){//只是获取到ID,不进行服务请求
				Intent intent = new Intent();
				intent.putExtra("id", ids);
				RenXinMoveActivity.this.setResult(RESULT_OK, intent);
				RenXinMoveActivity.this.finish();	
			}else if(isGetInfo){//只获取信息，不进行服务请求
				Intent intent = new Intent();
				intent.putExtra("type", type);
				intent.putExtra("info", (Serializable)Lists);
				RenXinMoveActivity.this.setResult(RESULT_OK, intent);
				RenXinMoveActivity.this.finish();	
			}else{
				addMsg(type,ids,msgIds);	
			}
		}else{
			ApplicationHelper.toastShort(RenXinMoveActivity.this, "还没有选择"+type);
		}
	}
	
	/**
	 * Dispatches by view id: back closes the screen and btn_more, the confirm button, runs onSave,
	 * whose exceptions are only printed.
	 */
	public void onToolButtonClick(View v) {
		if(v.getId()==R.id.btn_back){
			goBack();
		}else if(v.getId()==R.id.btn_more){
			try {
				onSave();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	private void goBack(){
		finish();
	}



	/**
	 * The back key behaves like the back button.
	 */
	@Override
	public void onBackKey() {
		goBack();
	}
	
}
