/*
 * Binds a list of schedule entries to list rows, showing each entry's day and time in a weekday
 * colour, its text, an image grid that opens a full-screen pager, and an optional voice clip bar.
 * Tapping the voice bar either stops the clip in progress or plays the clip's cached AMR file.
 * When no cached file exists, the tap shows a progress dialog and asks IMHelper to download the
 * clip. One Receiver, registered when the first row is drawn, follows the download broadcasts: it
 * moves the dialog's progress, dismisses it, and plays the clip when the requested code finishes.
 * The fields audioCode, playing, mode, anim and downloadDialog are shared by every row and by the
 * receiver.
 */
package com.dorderio.parent.ui.schedule;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import com.dorderio.parent.util.BroadcastHelper;
import com.dorderio.parent.util.DensityHelper;
import com.dorderio.parent.util.IMHelper;
import com.dorderio.parent.util.MediaHelper;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class ScheduleAdapter extends BaseAdapter {

	private Context context;
	private List<ScheduleElement> mList;
	private MeansApplication app;
	private Handler handler;
	/**
	 * Output route passed to MediaHelper.PlayVoiceFile; it is recomputed on each tap and again
	 * when a download finishes.
	 */
	private int mode;
	private AnimationDrawable anim;
	private boolean isInsertEar;
	private boolean isBloothEar;
	private Receiver receiver;
	private ProgressDialog downloadDialog;
	/**
	 * Code of the clip last tapped; the finish broadcast plays it only while this matches, and it
	 * is cleared after that playback.
	 */
	private String audioCode;
	/**
	 * One flag for the whole adapter, not per row, so a tap on any row while a clip plays stops it
	 * instead of starting another.
	 */
	private boolean playing;
	private VoicePlayListener voicePlayListener;


	/**
	 * Keeps the row's child views in the row's tag, so recycled rows skip the findViewById
	 * lookups.
	 */
	public class ViewHolder {
		ImageView ivShowPoint;
		NoScrollGridView gv_img;
		TextView tvShowDay;
		TextView tvShowTime;
		TextView tvShowTitle;
		LinearLayout ll_voice;
		ImageView iv_voice;
		TextView tv_second;
	}

	public ScheduleAdapter(Context context,
			List<ScheduleElement> mScheduleInfo, MeansApplication app,
			Handler handler) {
		this.context = context;
		this.mList = mScheduleInfo;
		this.app = app;
		this.handler = handler;

	}

	/**
	 * Leaves mList null, so setData must supply a list before the adapter is asked for its count
	 * or items.
	 */
	public ScheduleAdapter(Context context, MeansApplication app,
			Handler handler) {
		this.context = context;
		this.app = app;
		this.handler = handler;
	}

	/**
	 * 
	 * @param _list
	 */
	public void setData(List<ScheduleElement> _list) {
		// Keeps the caller's list itself; nothing here refreshes the view.
		mList = _list;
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
		ViewHolder hodler;
		if (convertView == null) {
			hodler = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.activity_schedule_adapter, null);
			hodler.iv_voice = (ImageView) convertView
					.findViewById(R.id.iv_voice);
			hodler.ivShowPoint = (ImageView) convertView
					.findViewById(R.id.iv_showpoint);
			hodler.tvShowDay = (TextView) convertView
					.findViewById(R.id.tv_show_day);
			hodler.tvShowTime = (TextView) convertView
					.findViewById(R.id.tv_show_time);
			hodler.tvShowTitle = (TextView) convertView
					.findViewById(R.id.tv_show_title);
			hodler.tv_second = (TextView) convertView
					.findViewById(R.id.tv_second);
			hodler.ll_voice = (LinearLayout) convertView
					.findViewById(R.id.ll_voice);
			hodler.gv_img = (NoScrollGridView) convertView
					.findViewById(R.id.gv_img);
			convertView.setTag(hodler);
		} else {
			hodler = (ViewHolder) convertView.getTag();
		}
		final ScheduleElement element = getItem(position);

		if (mList != null && mList.size() > 0) {
			// 显示图片的配置
			if (element.getImages() != null) {
				hodler.gv_img.setVisibility(View.VISIBLE);
				// Column count follows the image count: 1 image gives 1 column, 2 or 4 give 2, and
				// every other count, 3 or 5 for example, gives 3.
				if (element.getImages().size() == 1) {
					hodler.gv_img.setNumColumns(1);
				} else if (element.getImages().size() == 2
						|| element.getImages().size() == 4) {
					hodler.gv_img.setNumColumns(2);
				} else {
					hodler.gv_img.setNumColumns(3);
				}
				hodler.gv_img.setAdapter(new WorkcircleImageGridAdapter(element.getImages(), context));

				// The listener captures this row's element, so the tapped index is paired with
				// that entry's own URL list.
				hodler.gv_img.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						imageBrower(position, element.getImages());
					}
				});
			} else {
				hodler.gv_img.setVisibility(View.GONE);
			}

		}

		// 显示标题
		if (!TextUtils.isEmpty(element.getContent())) {
			hodler.tvShowTitle.setVisibility(View.VISIBLE);
			hodler.tvShowTitle.setText(element.getContent());
		} else {
			hodler.tvShowTitle.setVisibility(View.GONE);
		}
		// 日期颜色和点得颜色

		Date d = element.getBegin_Time();
		// Registering here means the receiver exists once any row is drawn; it is registered on
		// the adapter context and unregistered by unregisterReceiver when the screen is destroyed.
		initReceiver();

		// Date.getDay gives the weekday in the local time zone, 0 for Sunday through 6 for
		// Saturday, and each value picks its own dot drawable and one colour for both the day and
		// time text; begin time must not be null here.
		int w = d.getDay();
		if (w == 0) {
			hodler.ivShowPoint.setBackgroundResource(R.drawable.sundaypoint);
			hodler.tvShowDay.setTextColor(hodler.tvShowDay.getResources()
					.getColor(R.color.holo_blue_light));
			hodler.tvShowTime.setTextColor(hodler.tvShowTime.getResources()
					.getColor(R.color.holo_blue_light));
		} else if (w == 1) {
			hodler.ivShowPoint.setBackgroundResource(R.drawable.mondaypoint);
			hodler.tvShowDay.setTextColor(hodler.tvShowDay.getResources()
					.getColor(R.color.holo_red_dark));
			hodler.tvShowTime.setTextColor(hodler.tvShowTime.getResources()
					.getColor(R.color.holo_red_dark));
		} else if (w == 2) {
			hodler.ivShowPoint.setBackgroundResource(R.drawable.tusedaypoint);
			hodler.tvShowDay.setTextColor(hodler.tvShowDay.getResources()
					.getColor(R.color.holo_orange_dark));
			hodler.tvShowTime.setTextColor(hodler.tvShowTime.getResources()
					.getColor(R.color.holo_orange_dark));
		} else if (w == 3) {
			hodler.ivShowPoint
					.setBackgroundResource(R.drawable.wednesdaypoint);
			hodler.tvShowDay.setTextColor(hodler.tvShowDay.getResources()
					.getColor(R.color.holo_orange_light));
			hodler.tvShowTime.setTextColor(hodler.tvShowTime.getResources()
					.getColor(R.color.holo_orange_light));
		} else if (w == 4) {
			hodler.ivShowPoint.setBackgroundResource(R.drawable.thursdaypoint);
			hodler.tvShowDay.setTextColor(hodler.tvShowDay.getResources()
					.getColor(R.color.holo_green_dark));
			hodler.tvShowTime.setTextColor(hodler.tvShowTime.getResources()
					.getColor(R.color.holo_green_dark));
		} else if (w == 5) {
			hodler.ivShowPoint.setBackgroundResource(R.drawable.fridaypoint);
			hodler.tvShowDay.setTextColor(hodler.tvShowDay.getResources()
					.getColor(R.color.holo_green_light));
			hodler.tvShowTime.setTextColor(hodler.tvShowTime.getResources()
					.getColor(R.color.holo_green_light));
		} else if (w == 6) {
			hodler.ivShowPoint.setBackgroundResource(R.drawable.saturdaypoint);
			hodler.tvShowDay.setTextColor(hodler.tvShowDay.getResources()
					.getColor(R.color.holo_blue));
			hodler.tvShowTime.setTextColor(hodler.tvShowTime.getResources()
					.getColor(R.color.holo_blue));
		}

		// 显示时间
		SimpleDateFormat sb = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String time = sb.format(d);
		// With the pattern yyyy-MM-dd HH:mm:ss, characters 8 and 9 are the two day digits and
		// characters 11 to 15 are HH:mm.
		String day = time.substring(8, 10);
		String beginTime = time.substring(11, 16);
		// 日期
		hodler.tvShowDay.setText(day);
		// 时间
		hodler.tvShowTime.setText(beginTime);
		// 全天
		if (element.getAll_Day() == 1) {
			// The all-day label replaces the HH:mm text set just above; any all_day value other
			// than 1 keeps the time.
			hodler.tvShowTime.setText("全天");
		}
		// The voice bar shows only when a code exists and the length is positive; otherwise the
		// else branch hides it, which also clears it on recycled rows.
		if(element.getVoice_Code()!=null&&element.getVoice_Second()>0){
			hodler.ll_voice.setVisibility(View.VISIBLE);
			hodler.tv_second.setText(element.getVoice_Second()+"'");
			// Width grows by about 10dp per second, less 5dp, and is capped at 150dp: 4 seconds
			// gives about 35dp, while 20 seconds gives 195dp, which is cut to 150dp.
			int voiceWidth=(DensityHelper.dip2px(context, element.getVoice_Second()*10))
					-DensityHelper.dip2px(context, 5);
			if(voiceWidth>DensityHelper.dip2px(context, 150)){
				voiceWidth=DensityHelper.dip2px(context, 150);
			}
			// Only the right padding changes, which widens the bubble; the other three sides keep
			// their current padding.
			hodler.iv_voice.setPadding(hodler.iv_voice.getPaddingLeft(), hodler.iv_voice.getPaddingTop(), voiceWidth, hodler.iv_voice.getPaddingBottom());
			// A final copy of the holder, so the click listener and the playback callback can
			// reach this row's icon.
			final ViewHolder voiceHolder=hodler;
			hodler.iv_voice.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// A new listener is stored on each tap; the receiver's finish branch also
					// passes this field to MediaHelper.PlayVoiceFile.
					voicePlayListener=new VoicePlayListener() {
						
						@Override
						public void onFinish(String amrPlayPath) {
							voiceHolder.iv_voice.setImageResource(R.drawable.voice_play_left_3);
							playing = false;
						}
					};
					if(playing){
						MediaHelper.StopVoicePlay(context);
						voiceHolder.iv_voice.setImageResource(R.drawable.voice_play_left_3);
						playing = false;
					}else{
						try {
							// 0: speaker, 2: bluetooth headset, 1: wired headset or earpiece setting
							mode = 0;
							if (isBloothEar) {
								mode = 2;
							} else if (isInsertEar
									|| Boolean.parseBoolean(app
											.getCurrentUser(false).settings
											.get("chatVoiceCall")
											.getValue())) {
								mode = 1;
							}
						} catch (Exception e) {
							// If the settings lookup throws, mode keeps the value set before the
							// failure: 0, or 2 when a bluetooth headset is set.
							e.printStackTrace();
						}
						audioCode=element.getVoice_Code().toString();
						// The receiver rebuilds this same path after a download, and
						// downloadAttach is given this path as its target, so all three must stay
						// in step.
						final String amrpath = app.getCurrentUser(false).getCacheDir()+ "attach/"+ audioCode +"/"+ audioCode + ".amr";
						File amrFile = new File(amrpath);
						if (amrFile.exists()) {
							voiceHolder.iv_voice.setImageResource(R.drawable.voice_from_icon_anim);
							anim = (AnimationDrawable) voiceHolder.iv_voice.getDrawable();
							// Starting the animation through the view's queue runs it after the
							// new animated drawable has been set.
							voiceHolder.iv_voice.post(new Runnable() {
								@Override
								public void run() {
									anim.start();
								}
							});
							playing = true;
							MediaHelper.PlayVoiceFile(amrpath,mode,context,voicePlayListener);
						} else {
							// The dialog is built through the handler and stored in the field, so
							// the Receiver can update or dismiss it later.
							handler.post(new Runnable() {
								@Override
								public void run() {
									downloadDialog = new ProgressDialog(context);
					                downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					                downloadDialog.setTitle("正在下载");
					                downloadDialog.setMessage(audioCode);
					                downloadDialog.setIcon(R.drawable.icon_attach);
					                downloadDialog.setIndeterminate(false);
					                downloadDialog.setCancelable(false);
					                downloadDialog.show();
								}
							});
							// Progress, finish and failure for this download arrive as broadcasts
							// handled by Receiver, not as a return value.
							IMHelper.downloadAttach(app, 0, audioCode, amrFile.getPath(), null, 0);
						}
					}
				}
			});
		}else{
			hodler.ll_voice.setVisibility(View.GONE);
		}
		return convertView;
	}

	/**
	 * Listens for the start, progress, finish and fail actions of an attachment download through
	 * BroadcastHelper, using the adapter's context.
	 */
	private void initReceiver(){
		// register only once; getView runs for every row
		if (receiver != null) {
			return;
		}
		receiver = new Receiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.dorderio.parent.attachmentDownloadStart");
		filter.addAction("com.dorderio.parent.attachmentDownloadProgress");
		filter.addAction("com.dorderio.parent.attachmentDownloadFinish");
		filter.addAction("com.dorderio.parent.attachmentDownloadFail");
		BroadcastHelper.registerAppReceiver(context, receiver, filter);
	}

	/**
	 * 注销下载广播接收器，由所在界面销毁时调用
	 */
	public void unregisterReceiver() {
		if (receiver != null) {
			// Clearing the field lets a later getView register a fresh receiver.
			context.unregisterReceiver(receiver);
			receiver = null;
		}
	}

	/**
	 * 播放广播接收器
	 */
	public class Receiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("com.dorderio.parent.attachmentDownloadStart")) {
				// the dialog is already shown when the download is requested
			} else if (action. equals("com.dorderio.parent.attachmentDownloadProgress")) {
				if (downloadDialog != null && downloadDialog.isShowing()) {
					// args is comma-separated and its second field is the progress value, so
					// "x,42.7" sets the bar to 42.
					final String[] args = intent.getStringExtra("args").split(",");
					handler.post(new Runnable() {
						@Override
						public void run() {
							downloadDialog.setProgress((Double.valueOf(args[1]).intValue()));
						}
					});
				}
			} else if (action.equals("com.dorderio.parent.attachmentDownloadFinish")) {
				// args carries the code of the attachment that finished; it is compared with
				// audioCode below.
				final String code = intent.getStringExtra("args");
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (downloadDialog != null && downloadDialog.isShowing()) {
							downloadDialog.dismiss();
						}
						try {
							// Only the finish of the clip asked for (args is its code) plays it;
							// audioCode is cleared after playing, so a repeated finish broadcast
							// does not start the clip again.
							boolean isNull=TextUtils.isEmpty(audioCode)||!audioCode.equals(code);
							if (!isNull) {
								String amrpath = app.getCurrentUser(false).getCacheDir()+ "attach/"+ audioCode +"/"+ audioCode + ".amr";
								mode = 0;
								if (isBloothEar) {
									mode = 2;
								} else if (isInsertEar|| Boolean.parseBoolean(app
												.getCurrentUser(false).settings
												.get("chatVoiceCall")
												.getValue())) {
									mode = 1;
								}
								// Plays with the listener stored by the latest tap, whose onFinish
								// resets that row's icon and the playing flag.
								MediaHelper.PlayVoiceFile(amrpath, mode, context,voicePlayListener);
								audioCode = null;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			} else if (action.equals("com.dorderio.parent.attachmentDownloadFail")) {
				// On failure the dialog closes and nothing plays; audioCode keeps the failed code.
				if (downloadDialog != null && downloadDialog.isShowing()) {
					handler.post(new Runnable() {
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
	 * Resetting playing makes the next tap start playback instead of stopping it.
	 */
	public void setInsertEar(boolean isInsertEar) {
		this.isInsertEar = isInsertEar;
		this.playing = false;
	}

	public void setBloothEar(boolean isBloothEar) {
		this.isBloothEar = isBloothEar;
		this.playing = false;
	}

	/**
	 * Stops playback through MediaHelper; the playing flag and the row icon are left as they are.
	 */
	public void stopAudio() {
		MediaHelper.StopVoicePlay(context);
	}
	
	
	
	/**
	 * 启动图片浏览器
	 * 
	 * @param position
	 * @param urls
	 */
	protected void imageBrower(int position, List<String> urls) {
		// The pager gets the whole URL list, the tapped index and the flag "web"; the list must be
		// Serializable at runtime for the cast to work.
		Intent intent = new Intent(context,
				WorkcircleImagePagerActivity.class);
		intent.putExtra("image_urls",
				(Serializable) urls);
		intent.putExtra("image_index",
				position);
		intent.putExtra("image_flag",
				"web");
		context.startActivity(intent);
	}
}
