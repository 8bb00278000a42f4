/*
 * Renders the net-disk landing tab: the user's avatar, storage used against the limit, and entries
 * that open the file, share and local-record screens. onCreateView binds the views and creates the
 * main-thread Handler, then loads the avatar and the space figures. getSpaceSize runs its request
 * on a worker thread and posts the UI update back through that Handler. Returning from the file
 * screen with RESULT_OK reloads the space figures, and onSelect and onBackKey forward to the
 * hosting TaskmsgActivity.
 */
package com.dorderio.parent.ui.netdisc;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorderio.parent.R;
import com.dorderio.parent.db.Local_user;
import com.dorderio.parent.ui.BaseTabFragment;
import com.dorderio.parent.ui.TaskmsgActivity;
import com.dorderio.parent.util.BitmapHelper;
import com.dorderio.parent.util.FileHelper;
import com.dorderio.parent.util.ServerHelper;
import com.dorderio.parent.util.Utility;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 云盘
 *
 */
public class  NetDiskNewTabFragment extends BaseTabFragment {
    private ImageView photo;
    private TextView text_space;
    private Handler handler;
    private ProgressBar progress;
    private RelativeLayout rl_titlebar;
	public NetDiskNewTabFragment() {
		super();
		this.title="云盘";
	}

	public BroadcastReceiver netdiskReceiver = null;

	/**
	 * The context is set before any view exists; onCreateView later replaces it with the inflated
	 * view's context.
	 */
	public static NetDiskNewTabFragment newInstance(Context context) {
		NetDiskNewTabFragment newFragment = new NetDiskNewTabFragment();
		newFragment.context = context;
		return newFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_new_netdisk, null);
		context = view.getContext();
		photo=(ImageView) view.findViewById(R.id.photo);
		text_space=(TextView) view.findViewById(R.id.text_space);
		progress=(ProgressBar) view.findViewById(R.id.progress);
		rl_titlebar=(RelativeLayout) view.findViewById(R.id.rl_titlebar);
		// The layout's own title bar is hidden; onSelect sets the title on the host activity.
		rl_titlebar.setVisibility(View.GONE);
		// Must exist before showUser and getSpaceSize run, since both post their UI work to it.
		handler=new Handler();
		showUser();
		getSpaceSize();
		return view;
	}
	private void showUser(){
		final Local_user user=getApp(context).getCurrentUser(false);
		// Fallback avatar: sex 0 picks online_0, any other value picks online_1.
		final int defaultPhoto=(user.getSex()==0?R.drawable.online_0:R.drawable.online_1);
		handler.post(new Runnable() {

			@Override
			public void run() {
				// The avatar is read from a cached file named after the user id. When that file is
				// missing or decodes to null, the default icon scaled to 96x96 with rounded
				// corners is shown instead.
				String headPath=FileHelper.getCacheDir("users/selfHead/")+user.getUser_id()+".timg";
				File headFile=new File(headPath);
				if(headFile.exists()){
					final Bitmap bm=BitmapHelper.getRoundedCornerBitmap(BitmapHelper.zoomBitmap(headPath, 96, 96, false), 2);
					if(bm==null){
						photo.setImageBitmap(BitmapHelper.getRoundedCornerBitmap(BitmapHelper.zoomBitmap(context.getResources(), defaultPhoto, 96, 96, false),2));
					}else{
						photo.setImageBitmap(bm);
					}
				}else{
					photo.setImageBitmap(BitmapHelper.getRoundedCornerBitmap(BitmapHelper.zoomBitmap(context.getResources(), defaultPhoto, 96, 96, false),2));
				}
			}
		});
	}

	private void getSpaceSize(){
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					HashMap<String, Object> reqMap = ServerHelper
							.createArgsMap(getApp(context), true);
					HashMap<String, Object> resMap = ServerHelper.RequestService("netdisk", "personal/getUserSize", reqMap, getApp(context));
					// Only code 0 updates the screen; any other code just logs the server message.
					if(resMap.get("code").toString().equals("0")){
						HashMap<String,Object> di=(HashMap<String,Object>)resMap.get("di");
						final String limit=di.get("limit").toString();
						final String used=di.get("used").toString();
						Long.parseLong(di.get("free").toString());
						final float percent=Float.parseFloat(di.get("percent").toString());
						handler.post(new Runnable() {

							@Override
							public void run() {
								text_space.setText(used+"/"+limit);
								// Percentages below 0.5 show as 0 and others are rounded, e.g.
								// 37.6 becomes 38 and 0.5 becomes 1.
								int progre=0;
								if(percent>=0.5){
									progre=Math.round(percent);
								}
								progress.setProgress(progre);
							}
						});
					}else{
						Utility.DebugMsg(resMap.get("message").toString());
					}
				} catch (final Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	public void onNetDiskClick(View v){
		switch(v.getId()){
			case R.id.ll_my_file://我的文件
				onToNetdisk(0,"我的文件");
				break;
			case R.id.ll_public_file://公共文件
				onToNetdisk(1,"公共文件");
				break;
			case R.id.ll_share_myfile://我的共享
				onToShare("我的共享");
				break;
			case R.id.ll_share_otherfile://他人共享
				onToShare("他人共享");
				break;
			case R.id.ll_native_document://本地文档
				onToRecord("文档","file");
				break;
			case R.id.ll_native_pic://本地图片
				onToRecord("图片","image");
				break;
			case R.id.ll_native_audio://本地语音
				onToRecord("语音","voice");
				break;
			case R.id.ll_native_video://本地视频
				onToRecord("视频","video");
				break;
		}
	}

	/**
	 * look 0 opens the user's own files and 1 the public ones. Request code 1001 lets
	 * onActivityResult refresh the space figures on return.
	 */
	private void onToNetdisk(int look,String title){
		Intent intent = new Intent(context, NetdiskActivity.class);
		intent.putExtra("LOOK", look);
		intent.putExtra("TITLE", title);
		startActivityForResult(intent, 1001);
	}
	private void onToShare(String name){
		Intent intent=null;
		// The target screen is chosen by the exact title string; any name other than this one
		// opens OtherShareActivity.
		if(name.equals("我的共享")){
			intent=new Intent(context, MyShareActivity.class);
		}else{
			intent=new Intent(context, OtherShareActivity.class);
		}
		intent.putExtra("type", name);
		startActivity(intent);
	}
	/**
	 * Passes the display title and the record type (file, image, voice or video, as sent by
	 * onNetDiskClick) as extras.
	 */
	private void onToRecord(String title,String type){
		Intent intent=new Intent(context, NetDiskFileRecordActivity.class);
		intent.putExtra("title",title);
		intent.putExtra("type", type);
		startActivity(intent);
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Activity acty = (Activity) context;
		// Only a successful return from request 1001 reloads the usage figures; other results are
		// ignored.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
				case 1001:
					getSpaceSize();
					break;
			}
		}
	}

	@Override
	public void onSelect() {
		// This tab hands an empty more-menu list to the host; the casts below require the context
		// to be a TaskmsgActivity, or they throw ClassCastException.
		ArrayList<Map<String, Object>> moreMenuList = new ArrayList<Map<String, Object>>();
		((TaskmsgActivity) context).createMoreMenu(moreMenuList);
		((TaskmsgActivity) context).changeTitle(title);
	}

	@Override
	public void onBackKey() {
		((TaskmsgActivity) context).onBackKey();
	}
}
