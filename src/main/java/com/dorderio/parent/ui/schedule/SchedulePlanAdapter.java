/*
 * Builds list rows for schedule entries, each showing the author's name and round head image, an
 * optional photo grid, a time span or all-day label, the content text and an optional voice clip.
 * Tapping a voice icon plays the clip's cached AMR file, or starts a download with a progress
 * dialog when the file is not cached. An inner receiver, registered lazily from getView, follows
 * download broadcasts, updates or closes the dialog on the handler's thread, and plays the clip
 * once its download finishes. The fields audioCode, playing, mode and voicePlayListener belong to
 * the adapter rather than to a row, so only one clip is tracked at a time. setData must be called
 * before the list asks for a count.
 */
package com.dorderio.parent.ui.schedule;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorderio.parent.MeansApplication;
import com.dorderio.parent.R;
import com.dorderio.parent.audio.VoicePlayListener;
import com.dorderio.parent.ui.widget.NoScrollGridView;
import com.dorderio.parent.ui.workcircle.WorkcircleImageGridAdapter;
import com.dorderio.parent.ui.workcircle.WorkcircleImagePagerActivity;
import com.dorderio.parent.util.ApplicationHelper;
import com.dorderio.parent.util.BitmapHelper;
import com.dorderio.parent.util.BroadcastHelper;
import com.dorderio.parent.util.CircleBitmapDisplayer;
import com.dorderio.parent.util.DensityHelper;
import com.dorderio.parent.util.IMHelper;
import com.dorderio.parent.util.MediaHelper;
import com.dorderio.parent.util.UserHelper;
import com.dorderio.parent.util.Utility;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class SchedulePlanAdapter extends BaseAdapter {
	private Context context;// 上下文
	/**
	 * Rows to show, set by setData; getCount reads it without a null check, so it must be set
	 * before the adapter is attached.
	 */
	private List<ScheduleElement> mList;
	private LayoutInflater inflater;
	private ImageLoader imageLoader;
	private DisplayImageOptions userHeadImageOptions;
	private MeansApplication app;
	/**
	 * Handler whose thread runs the dialog work posted from tap and broadcast callbacks.
	 */
	private Handler handler;
	private Receiver receiver;
	private boolean isInsertEar;//是否插入耳机
	private boolean isBloothEar;//是否连接蓝牙
	/**
	 * Progress dialog rebuilt on each download start; the receiver updates or dismisses whichever
	 * one was created last.
	 */
	private ProgressDialog downloadDialog;
	private ProgressDialog playDialog;
	/**
	 * Output route passed to MediaHelper.PlayVoiceFile: 0 for the loudspeaker, 1 for a wired
	 * headset or the earpiece, 2 for Bluetooth.
	 */
	private int mode;
	/**
	 * Code of the clip last requested; the finish handler plays a download only when its code
	 * equals this one.
	 */
	private String audioCode;
	/**
	 * True while a clip started here plays; it is cleared by a second tap, by the listener's
	 * onFinish, or by either headset setter.
	 */
	private boolean playing;
	/**
	 * Listener from the most recent tap, reused when a downloaded clip starts so that row's icon
	 * is reset when playback ends.
	 */
	private VoicePlayListener voicePlayListener;
	public SchedulePlanAdapter(Context context,MeansApplication application,
			Handler handler) {
		this.context = context;
		this.app = application;
		this.handler = handler;

		// Head images are decoded as RGB_565, cached in memory only, stretched to the view and cut
		// to a circle. The view is reset before loading, so a recycled row does not keep showing
		// the previous head.
		userHeadImageOptions = new DisplayImageOptions.Builder()
				.bitmapConfig(Bitmap.Config.RGB_565)
				.resetViewBeforeLoading(true)
				.cacheInMemory(true)
				.cacheOnDisk(false)
				.displayer(new CircleBitmapDisplayer(false))
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
				.build();

		imageLoader = BitmapHelper.getImageLoader(context,BitmapHelper.ImageLoaderType_userHead);
	}

	public void setData(List<ScheduleElement> list) {
		// Only the reference is swapped and notifyDataSetChanged is not called here, so the caller
		// has to refresh the list itself.
		mList = list;
	}


	@Override
	public int getCount() {

		return mList.size();
	}

	@Override
	public ScheduleElement getItem(int position) {

		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			LayoutInflater mInflater = LayoutInflater.from(context);
			convertView = mInflater.inflate(R.layout.activity_schedule_plan_item, null);
			holder.iv_UserHead = (ImageView) convertView.findViewById(R.id.iv_userHead);
			holder.tv_UserName = (TextView) convertView.findViewById(R.id.tv_userName);
			holder.iv_Tag = (ImageView) convertView.findViewById(R.id.iv_tag);
			holder.iv_voice=(ImageView) convertView.findViewById(R.id.iv_voice);
			holder.tvScheduleTime = (TextView) convertView.findViewById(R.id.tv_show_schedule_time);
			holder.tvScheduleTitle = (TextView) convertView.findViewById(R.id.tv_show_schedule_title);
			holder.tv_second=(TextView)convertView.findViewById(R.id.tv_second);
			holder.ll_voice=(LinearLayout)convertView.findViewById(R.id.ll_voice);
			holder.gv_img=(NoScrollGridView)convertView.findViewById(R.id.gv_img);
			convertView.setTag(holder);
		}else {
			holder = (ViewHolder)convertView.getTag();
		}

		// Called on every bind, but it returns early once the receiver exists.
		initReceiver();

		final ScheduleElement element = getItem(position);
		// Any exception while binding is printed, and the row is returned with whatever fields
		// were already set.
		try {
			String name= UserHelper.getUserNameById(element.getUser_Id(),context,null);
			holder.tv_UserName.setText(name);
			
			//绑定照片GridView数据源
			if (mList!=null&&mList.size()>0&&element.getImages()!=null) {
				holder.gv_img.setVisibility(View.VISIBLE);
				// Column count follows the image count: 1 image gives 1 column, 2 or 4 give 2 (so
				// 4 forms a 2x2 block), and 3 or 5 or more give 3.
				if (element.getImages().size() == 1) {
					holder.gv_img.setNumColumns(1);
				} else if (element.getImages().size() == 2
						|| element.getImages().size() == 4) {
					holder.gv_img.setNumColumns(2);
				} else {
					holder.gv_img.setNumColumns(3);
				}
				holder.gv_img.setAdapter(new WorkcircleImageGridAdapter(element.getImages(),
						context));
				// The inner position is the tapped image index, not the row position; it opens the
				// pager over this element's images.
				holder.gv_img.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					
					@Override
					 public void onItemClick(android.widget.AdapterView<?> parent, View view, 
							 int position,long id) {
						imageBrower(position, element.getImages());
					}
				});
			} else holder.gv_img.setVisibility(View.GONE);
			
			String uri=UserHelper.getUserHeadPath(element.getUser_Id(),Utility.GetApplication(context),null,null);

			// With no head path, no load is requested.
			if(uri!=null){
				imageLoader.displayImage(uri, holder.iv_UserHead,userHeadImageOptions);
			}

			final String userId=element.getUser_Id().toString();
			// The chat icon is hidden for the signed-in user's own entries. INVISIBLE keeps its
			// space so the layout does not shift, and its click listener is still set.
			if(userId.equals(this.app.getCurrentUser(false).getUser_id().toString())){//自己

				holder.iv_Tag.setVisibility(View.INVISIBLE);
			}else{
				holder.iv_Tag.setVisibility(View.VISIBLE);
			}
			holder.iv_Tag.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					ApplicationHelper.openChat(context, userId+"", null, null, null,null,null);
				}
			});

			if (!TextUtils.isEmpty(element.getContent())) {
				holder.tvScheduleTitle.setVisibility(View.VISIBLE);
				holder.tvScheduleTitle.setText(element.getContent());
			}else{
				holder.tvScheduleTitle.setVisibility(View.GONE);
			}
			if (element.getAll_Day() == 1) {
				holder.tvScheduleTime.setText("    全天"+"    ");
			} else {
				Date startTime = element.getBegin_Time();
				Date endTime = element.getEnd_Time();
				// The full timestamp is formatted and characters 11 to 16 are cut out to keep
				// HH:mm, so a start of 08:30:00 and an end of 09:15:00 show as "08:30-09:15".
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				String startTimeText = sdf.format(startTime);
				String endtime = sdf.format(endTime);
				String showTime = startTimeText.substring(11, 16);
				String showEndTime = endtime.substring(11, 16);
				holder.tvScheduleTime.setText(showTime + "-" + showEndTime+"    ");
			}
			// The voice row appears only when a clip code exists and its length is positive.
			if(!TextUtils.isEmpty(element.getVoice_Code())&&element.getVoice_Second()>0){//存在语音文件
				holder.ll_voice.setVisibility(View.VISIBLE);
				holder.tv_second.setText(element.getVoice_Second()+"'");
				// Right padding grows 10dp per second minus 5dp, capped at 150dp: a 3-second clip
				// gets 25dp, and 16 seconds or more (160 - 5 = 155) hits the cap.
				int paddingRight=DensityHelper.dip2px(context,element.getVoice_Second()*10)-DensityHelper.dip2px(context,5);
				if(paddingRight>DensityHelper.dip2px(context, 150)){
					paddingRight=DensityHelper.dip2px(context, 150);
				}
				holder.iv_voice.setPadding(holder.iv_voice.getPaddingLeft(),holder.iv_voice.getPaddingTop(),
						paddingRight,holder.iv_voice.getPaddingBottom());
				holder.iv_voice.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// A fresh listener is stored in the shared field on every tap, before the
						// playing check.
						voicePlayListener=new VoicePlayListener(){
							@Override
							public void onFinish(String fileName) {
							  holder.iv_voice.setImageResource(R.drawable.voice_play_left_3);
							  playing=false;
							}
						};
						// Because playing is adapter-wide, a tap on any row while a clip plays
						// only stops it and does not start the tapped clip.
						if(playing){
							MediaHelper.StopVoicePlay(context);
							holder.iv_voice.setImageResource(R.drawable.voice_play_left_3);
							playing=false;
							return;
						}
						// Bluetooth wins over a wired headset and the chatVoiceCall setting. If
						// reading the setting throws, mode stays 0.
						try{
							mode=0;//通过外放播放
							if(isBloothEar){//如果是蓝牙耳机
								mode=2;
							}else if(isInsertEar||Boolean.parseBoolean(app.getCurrentUser(false).settings.get("chatVoiceCall").getValue())){//如果是耳机或听筒播放
								mode=1;
							}
						}catch(Exception e){
							e.printStackTrace();
						}

						audioCode=element.getVoice_Code().toString();
						// The clip path is the user's cache dir + attach/<code>/<code>.amr. The
						// download writes to this path, and the finish handler builds the same
						// path.
						String audioFile=app.getCurrentUser(false).getCacheDir()
								+ "attach/"
								+ audioCode
								+ "/"
								+ audioCode + ".amr";
						File _audioFile=new File(audioFile);
						if(_audioFile.exists()){
							holder.iv_voice.setImageResource(R.drawable.voice_from_icon_anim);
							final AnimationDrawable vocieFromAnim=(AnimationDrawable)holder.iv_voice.getDrawable();
							// The animation is started in a post so it runs after the new drawable
							// is attached.
							holder.iv_voice.post(new Runnable(){

								@Override
								public void run() {
									vocieFromAnim.start();//开始播放语音动画
								}});
							//播放本地语音文件
							MediaHelper.PlayVoiceFile(audioFile,mode,context,voicePlayListener);
							playing=true;
						}else{
							//下载语音对话框
							handler.post(new Runnable(){
								@Override
								public void run() {
									downloadDialog = new ProgressDialog(context);
									downloadDialog
											.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
									downloadDialog.setTitle("正在下载");
									downloadDialog.setMessage(audioCode);
									downloadDialog.setIcon(R.drawable.icon_attach);
									downloadDialog.setIndeterminate(false);
									downloadDialog.setCancelable(false);
									downloadDialog.show();
								}
							});
							//下载语音文件
							IMHelper.downloadAttach(app,0,audioCode,_audioFile.getPath(),null,0);
						}
					}
				});
			}else{
				holder.ll_voice.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}


		return convertView;
	}

	//初始化广播接收器
	private void initReceiver(){
		// The receiver is registered on the context once per adapter, until unregisterReceiver.
		if(receiver!=null){
			return;
		}
		receiver=new Receiver();
		IntentFilter filter=new IntentFilter();
		// These four actions are the ones Receiver.onReceive tells apart.
		filter.addAction("com.dorderio.parent.attachmentDownloadStart");
		filter.addAction("com.dorderio.parent.attachmentDownloadProgress");
		filter.addAction("com.dorderio.parent.attachmentDownloadFinish");
		filter.addAction("com.dorderio.parent.attachmentDownloadFail");
		BroadcastHelper.registerAppReceiver(context, receiver, filter);
	}

	//注销广播接收器，由所在界面销毁时调用
	public void unregisterReceiver(){
		// Clearing the field lets a later getView register a new receiver.
		if(receiver!=null){
			context.unregisterReceiver(receiver);
			receiver=null;
		}
	}

	/**
	 * Every UI change is posted to the adapter's handler instead of being done in onReceive.
	 */
	public class Receiver extends BroadcastReceiver{
		@Override
		public void onReceive(final Context context, Intent intent) {
			String action=intent.getAction();
			// Nothing is done when a download starts; the dialog is already shown by the tap.
			if(action.equals("com.dorderio.parent.attachmentDownloadStart")){
			}else if(action.equals("com.dorderio.parent.attachmentDownloadProgress")){
				if(downloadDialog!=null&&downloadDialog.isShowing()){
					// The progress extra is comma-separated; its second field is parsed as a
					// double and truncated, so "x,42.7" sets the bar to 42.
					final String[] args=intent.getStringExtra("args").split(",");
					//更新下载对话框进度
					handler.post(new Runnable(){

						@Override
						public void run() {
							downloadDialog.setProgress(Double.valueOf(args[1]).intValue());
						}});
				}
			}else if(action.equals("com.dorderio.parent.attachmentDownloadFinish")){
				//下载完成事件
				final String code=intent.getStringExtra("args");
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (downloadDialog != null && downloadDialog.isShowing()) {
							downloadDialog.dismiss();
						}
						// Only the finish of the clip asked for (args is its code) plays it.
						// Clearing the code after playback means a second finish broadcast does
						// not play the same clip again.
						boolean isEmpty=TextUtils.isEmpty(audioCode)||!audioCode.equals(code);
						try{
							if(!isEmpty){
								String audioFile=app.getCurrentUser(false).getCacheDir()
										+ "attach/"
										+ audioCode
										+ "/"
										+ audioCode + ".amr";
								// The route is worked out again because headset state may have
								// changed during the download.
								mode=0;
								if(isBloothEar){//如果是蓝牙耳机
									mode=2;
								}else if(isInsertEar||Boolean.parseBoolean(app.getCurrentUser(false).settings.get("chatVoiceCall").getValue())){//如果是耳机或听筒播放
									mode=1;
								}
								//播放下载的文件
								MediaHelper.PlayVoiceFile(audioFile,mode,context,voicePlayListener);
								audioCode=null;
							}
						}catch(Exception e){
							e.printStackTrace();
						}
					}
				});
			}else if(action.equals("com.dorderio.parent.attachmentDownloadFail")){
				//下载文件失败
				if(downloadDialog!=null&&downloadDialog.isShowing()){
					handler.post(new Runnable(){
						@Override
						public void run() {
							downloadDialog.dismiss();
						}
					});
				}
			}
		}
	}

	/**
	 * Holds the row's views, looked up once per inflated row and kept in its tag, so recycled rows
	 * skip findViewById.
	 */
	public class ViewHolder{
		ImageView iv_UserHead;
		TextView tv_UserName;
		TextView tv_second;
		ImageView iv_Tag;
		ImageView iv_voice;
		TextView tvScheduleTime;
		TextView tvScheduleTitle;
		LinearLayout ll_voice;
		com.dorderio.parent.ui.widget.NoScrollGridView gv_img;

	}

	protected void imageBrower(int position, List<String> urls) {
		Intent intent = new Intent(context, WorkcircleImagePagerActivity.class);
		// The list is passed as Serializable, so it must be a serializable List implementation
		// such as ArrayList.
		intent.putExtra("image_urls", (Serializable) urls);
		intent.putExtra("image_index", position);
		intent.putExtra("image_flag", "web");
		context.startActivity(intent);
	}
	/**
	 * 是否插入耳机
	 * @param isInsertEar
	 */
	public void setInsertEar(boolean isInsertEar){
		// A headset change stops any clip and clears playing, so the next tap starts playback on
		// the new route instead of only stopping.
		this.isInsertEar = isInsertEar;

		playing = false;
		MediaHelper.StopVoicePlay(context);
	}

	/**
	 * 是否连接蓝牙
	 * @param isBloothEar
	 */
	public void setBloothEar(boolean isBloothEar){
		// Same as for the wired headset: the clip stops and playing is cleared, so the next tap
		// uses the new route.
		this.isBloothEar = isBloothEar;

		playing = false;
		MediaHelper.StopVoicePlay(context);
	}

	public void stopAudio(){
		// Unlike the headset setters, this leaves playing as it is, so if it was true the next
		// voice tap goes through the stop branch.
		MediaHelper.StopVoicePlay(context);
	}

}
