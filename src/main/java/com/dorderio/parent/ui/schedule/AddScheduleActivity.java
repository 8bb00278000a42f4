/*
 * Provides the screen for creating a schedule entry: a time range (free start and end, or whole
 * days), text, one voice clip, up to nine photos, a visibility level, a reminder and a repeat
 * choice. Dialog callbacks and onActivityResult write these choices into fields, and addSchedule
 * later reads them and posts the request to "schedule/add" on a worker thread. Each attachment
 * starts uploading as soon as it is added, under a code made on the device, so the request carries
 * only the codes. The all-day switch changes which time pickers the two rows open, and its value
 * is stored as a local setting and restored in onCreate.
 */
package com.dorderio.parent.ui.schedule;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.dorderio.parent.R;
import com.dorderio.parent.audio.VoicePlayListener;
import com.dorderio.parent.common.DateTimePickDialogUtil;
import com.dorderio.parent.db.Local_setting;
import com.dorderio.parent.db.Local_settingDao;
import com.dorderio.parent.plugin.MeansGridView;
import com.dorderio.parent.ui.AudioRecorderActivity;
import com.dorderio.parent.ui.BaseActivity;
import com.dorderio.parent.ui.workcircle.WorkcirclePhotoActivity;
import com.dorderio.parent.util.ApplicationHelper;
import com.dorderio.parent.util.DBHelper;
import com.dorderio.parent.util.IMHelper;
import com.dorderio.parent.util.MediaHelper;
import com.dorderio.parent.util.ServerHelper;
import com.dorderio.parent.util.UserHelper;
import com.dorderio.parent.util.Utility;
import com.photoselector.model.PhotoModel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class AddScheduleActivity extends BaseActivity {

	private TextView tv_ShowBeginTime;
	private TextView tv_ShowEndTime;
	private TextView tvShowVoiceTime;
	private EditText et_InputSchedule;
	private ImageView iv_AddVoice;
	private ImageView iv_voice;
	private MeansGridView gv_AddPhotos;
	private RelativeLayout rl_SetBeginTime;
	private RelativeLayout rl_SetEndTime;
	private RelativeLayout rl_ShowVoice;
	private RelativeLayout rll_ShowVoice;
	private Button btn_Again;

	private RelativeLayout rl_Permissions;
	private TextView tv_ShowPermissions;

	private RelativeLayout rl_Repeat;
	private TextView tv_ShowRepeat;
	private int repeat_checkedItem;
	/**
	 * Labels for the repeat dialog; repeat_checkedItem keeps the chosen index so the dialog opens
	 * on it again.
	 */
	private String[] repeatItems = new String[] { "不重复", "重复" };

	private RelativeLayout rl_Remind;
	private TextView tv_ShowRemindtime;
	private int alarm_checkedItem;
	/**
	 * Labels for the reminder dialog, in the order showRemindTime maps to a remindType and
	 * remindValue; alarm_checkedItem keeps the chosen index.
	 */
	private String[] alarmTimes = new String[] { "不提醒", "1分钟", "5分钟", "10分钟",
			"20分钟", "30分钟", "1小时", "2小时", "12小时", "24小时", "二天", "一周" };

	/**
	 * close_beginTime and close_endTime hold "yyyy-MM-dd HH:mm" strings for the timed mode; the
	 * all-day pickers write only to the text views and leave these alone.
	 */
	private String remindType,close_beginTime,close_endTime;// 提醒类型
	/**
	 * allDay is 0 or 1, lookAuth is 0 to 3 as set in showView, date is today's day of month used
	 * to preset the date picker, and second is the recorded voice length.
	 */
	private int remindValue, lookAuth, allDay, date,second;// 提醒数量
	private Handler handler;
	/**
	 * Upload code of the latest recording; addSchedule treats a non-empty value as "has voice".
	 */
	private String voiceFileCodes = null;
	private ArrayList<String> pics;// 图片存储路径
	private ArrayList<String> imgFileCodes;// 上传完后返回的文件编码
	private ArrayList<String> voices;// 语音存储路径
	// 播放音频所需变量
	private String value;
	private ProgressDialog playDialog;
	private VoicePlayListener voicePlayListener;
	/**
	 * True while a clip plays; the voice row click stops or starts playback on this flag, and
	 * onFinish clears it.
	 */
	private boolean playing;

	private GridAdapter imgAdapter;

	// 权限设置所需对话框所需参数
	private String userIds = "";
	Switch switchNotify;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_schedule);

		// Created on the UI thread so later posts from callbacks and the upload thread run there.
		handler = new Handler();
		tv_ShowBeginTime = (TextView) findViewById(R.id.tv_show_begin_time);
		tv_ShowEndTime = (TextView) findViewById(R.id.tv_show_end_time);
		et_InputSchedule = (EditText) findViewById(R.id.et_text);
		rl_SetBeginTime = (RelativeLayout) findViewById(R.id.rl_set_begin_time);
		rl_SetEndTime = (RelativeLayout) findViewById(R.id.rl_set_end_time);
		iv_AddVoice = (ImageView) findViewById(R.id.iv_add_voice);
		gv_AddPhotos = (MeansGridView) findViewById(R.id.gv_show_album);
		rl_Permissions = (RelativeLayout) findViewById(R.id.rl_permissions);
		tv_ShowPermissions = (TextView) findViewById(R.id.tv_show_permissions);
		rl_Remind = (RelativeLayout) findViewById(R.id.rl_remind);
		tv_ShowRemindtime = (TextView) findViewById(R.id.tv_show_remindtime);
		rl_Repeat = (RelativeLayout) findViewById(R.id.rl_repeat);
		tv_ShowRepeat = (TextView) findViewById(R.id.tv_show_repeat);
		rll_ShowVoice = (RelativeLayout) findViewById(R.id.rll_show_voice);
		rl_ShowVoice = (RelativeLayout) findViewById(R.id.rl_show_voice);
		iv_voice = (ImageView) findViewById(R.id.iv_voice);
		tvShowVoiceTime = (TextView) findViewById(R.id.tv_show_voicetime);
		
		Button btnGoback = (Button) findViewById(R.id.btn_back);
		Button btn_Save = (Button) findViewById(R.id.btn_more);
		switchNotify=(Switch) findViewById(R.id.switch_notify);
		btn_Again = (Button) findViewById(R.id.btn_again);

		pics = new ArrayList<String>();
		imgFileCodes = new ArrayList<String>();
		voices = new ArrayList<String>();
		// remindValue stays 0 until a reminder is picked, so by default the request sends "no"
		// with 0.
		remindType = "no";// 默认提醒类型为"no"
		imgAdapter = new GridAdapter(this);
		gv_AddPhotos.setAdapter(imgAdapter);
		btn_Save.setVisibility(View.VISIBLE);

		// 播放音频所需监听
		voicePlayListener = new VoicePlayListener() {
			// Restores the idle icon when playback ends so the next tap starts it again.
			@Override
			public void onFinish(String path) {
				iv_voice.setImageResource(R.drawable.voice_play_left_3);
				playing = false;
			}

		};
		// 当前时间为开始时间，一小时后的时间为结束时间
		SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm");
		Calendar currentTime = Calendar.getInstance();
		close_beginTime=sdf.format(currentTime.getTime());
		// The first ten characters are the date part; the third dash-separated piece is the day,
		// for example a day field of "07" gives 7.
		String sub = close_beginTime.substring(0, 10);
		date = Integer.parseInt(sub.split("-")[2]);
		
		// The default range is one hour long, starting at the current minute.
		currentTime.add(Calendar.HOUR_OF_DAY, 1);
		close_endTime=sdf.format(currentTime.getTime());

		tv_ShowBeginTime.setText(close_beginTime);
		tv_ShowEndTime.setText(close_endTime);

		btn_Save.setText("完成");
		btn_Save.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

		btn_Save.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Both text views are filled in onCreate and only ever replaced with formatted
				// times, so this is a guard; the real content check is in addSchedule.
				if (TextUtils.isEmpty(tv_ShowEndTime.getText().toString())
						|| TextUtils.isEmpty(tv_ShowBeginTime.getText()
								.toString())) {
					Toast.makeText(AddScheduleActivity.this, "请设置日程日期",
							Toast.LENGTH_SHORT).show();
				} else {
					addSchedule();
				}
			}
		});
		// 内容设置
		et_InputSchedule.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View view, MotionEvent event) {
				// Keeps the enclosing scrollable parent from taking over the gesture so the text
				// box can scroll its own text; returning false lets the EditText still handle the
				// touch.
				view.getParent().requestDisallowInterceptTouchEvent(true);
				return false;
			}
		});
		// 点击gv_AddPhotos时的监听
		gv_AddPhotos.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// getCount adds one cell after the photos, so position pics.size() is the add
				// button; with 3 photos it asks the selector for at most 9 - 3 = 6 more.
				if (arg2 == pics.size()) {
					MediaHelper.SelectorPhoto(AddScheduleActivity.this, 9
							- pics.size(), true);
				} else {
					Intent intent = new Intent(AddScheduleActivity.this,
							WorkcirclePhotoActivity.class);
					// The viewer gets the tapped index and the full path list; its edited list
					// returns under request 1004.
					intent.putExtra("ID", arg2);
					intent.putExtra("image", pics);
					startActivityForResult(intent, 1004);
				}

			}
		});

		// 添加语音
		iv_AddVoice.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showAudioRecorder();

			}
		});
		// 重新录音
		btn_Again.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showAudioRecorder();
			}
		});

		btnGoback.setText("返回");
		TextView txtTitle = (TextView) findViewById(R.id.txt_title);
		txtTitle.setText("新建日程");

		btnGoback.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				goBack();
			}
		});
		
		// Set before the listener is attached, so this does not save a setting or change the
		// times.
		switchNotify.setChecked(false);
		switchNotify.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Persists "true" or "false" under "scheduleAllDay" so the restore below can use
				// it next time.
				AddScheduleActivity.this.app.saveLocalSetting("scheduleAllDay", String.valueOf(isChecked).toLowerCase());
				if(isChecked){
					allDay = 1;
					Calendar calendarstart=Calendar.getInstance();
					//设置时分秒
					SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm");
					// Whole-day mode spans today from 00:00 to 23:59; the seconds set here are
					// dropped by the minute-level format.
					calendarstart.set(Calendar.HOUR_OF_DAY, 0);
					calendarstart.set(Calendar.MINUTE, 0);
					calendarstart.set(Calendar.SECOND,0);
					Date beginTime=calendarstart.getTime();
					final String begin=sdf.format(beginTime);
					Calendar calendaend=Calendar.getInstance();
					calendaend.set(Calendar.HOUR_OF_DAY, 23);
					calendaend.set(Calendar.MINUTE, 59);
					calendaend.set(Calendar.SECOND,59);
					Date endTime=calendaend.getTime();
					final String end=sdf.format(endTime);
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							tv_ShowBeginTime.setText(begin);
							tv_ShowEndTime.setText(end);
						}
					});
				}else{
					allDay = 0;
					// Leaving whole-day mode resets the range to now through one hour later,
					// discarding earlier timed picks.
					SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm");
					Calendar calendar=Calendar.getInstance();
					close_beginTime=sdf.format(calendar.getTime());
					calendar.add(Calendar.HOUR_OF_DAY, 1);
					close_endTime=sdf.format(calendar.getTime());
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							tv_ShowBeginTime.setText(close_beginTime);
							tv_ShowEndTime.setText(close_endTime);
						}
					});
				}
				
			}
		});
		try {
			// Reads the current user's stored "scheduleAllDay" rows; any failure in the query is
			// logged and the switch stays off.
			List<Local_setting> list = DBHelper
					.getSession(AddScheduleActivity.this, true)
					.getLocal_settingDao()
					.queryBuilder()
					.where(Local_settingDao.Properties.User_id.eq(app
							.getCurrentUser(false).getUser_id()),
							Local_settingDao.Properties.Sort.eq("scheduleAllDay"))
					.list();
			for (Local_setting local_setting : list) {
				try {
					String code = local_setting.getCode();
					String value = local_setting.getValue();
					// Only rows whose code is "scheduleAllDay" are applied. Any other row is ignored,
					// and a failure on one row does not stop the others.
					if (code.equals("scheduleAllDay")) {
						// The listener is already attached, so restoring true fires it: allDay
						// becomes 1, the range becomes today's whole day and the same value is
						// saved again.
						switchNotify.setChecked(Boolean.parseBoolean(value));
					}
				} catch (Exception e) {
					Utility.DebugError(e);
				}
			}
		} catch (Exception e) {
			Utility.DebugError(e);
		}
		// 播放音频所需控件
		rl_ShowVoice.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Tapping while playing stops playback, so the row works as a play and stop
				// toggle.
				if (AddScheduleActivity.this.playing) {
					MediaHelper.StopVoicePlay(AddScheduleActivity.this);
					iv_voice.setImageResource(R.drawable.voice_play_left_3);
					playing = false;
				} else {
					try {
						int mode = 0;
						// Mode 1 is chosen when the user's "chatVoiceCall" setting parses as true,
						// otherwise 0; a missing setting throws and is caught below, leaving
						// playing unchanged.
						if (Boolean.parseBoolean(AddScheduleActivity.this.app
								.getCurrentUser(false).settings
								.get("chatVoiceCall").getValue())) {
							mode = 1;
						}

						iv_voice.setImageResource(R.drawable.voice_from_icon_anim);
						final AnimationDrawable anim = (AnimationDrawable) iv_voice
								.getDrawable();
						// Started from a post so the animation runs after the new drawable is in
						// place on the view.
						iv_voice.post(new Runnable() {
							@Override
							public void run() {
								anim.start();
							}
						});
						MediaHelper.PlayVoiceFile(value, mode,
								AddScheduleActivity.this, voicePlayListener);
						playing = true;

					} catch (Exception e) {
						e.printStackTrace();
					}

				}

			}
		});
		// 设置开始时间
		rl_SetBeginTime.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (allDay == 1) {

					Calendar calendar = Calendar.getInstance();
					// The dialog starts on the current year and month with the stored day; its own
					// listener is null because the positive button below reads the picker
					// directly.
					final DatePickerDialog mDialog = new DatePickerDialog(
							AddScheduleActivity.this, null,
							calendar.get(Calendar.YEAR),
							calendar.get(Calendar.MONTH), date);
					mDialog.setButton(DialogInterface.BUTTON_POSITIVE, "完成",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {

									DatePicker datePicker = mDialog
											.getDatePicker();
									int year = datePicker.getYear();
									int month = datePicker.getMonth();
									int day = datePicker.getDayOfMonth();
									//设置时分秒
									Calendar resultC=Calendar.getInstance();
									// A picked date becomes that day 00:00 to 23:59, so in
									// whole-day mode both rows set the full range at once.
									resultC.set(year, month, day, 0, 0, 0);
									SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm");
									Date beginTime=resultC.getTime();
									final String begin=sdf.format(beginTime);
									Calendar calendaend=Calendar.getInstance();
									calendaend.set(year, month, day, 23, 59, 59);
									Date endTime=calendaend.getTime();
									final String end=sdf.format(endTime);
									handler.post(new Runnable() {
										
										@Override
										public void run() {
											tv_ShowBeginTime.setText(begin);
											tv_ShowEndTime.setText(end);
										}
									});
								}
							});
					mDialog.show();
				} else {
					final DateTimePickDialogUtil dtDialog = new DateTimePickDialogUtil(
							AddScheduleActivity.this, close_beginTime);
					// The helper is handed the begin text view; the runnable passed to getTime
					// then reads dtDialog.dateTime, and an empty value leaves the stored times as
					// they were.
					dtDialog.dateTimePicKDialog(tv_ShowBeginTime);
					dtDialog.getTime(new Runnable() {
						@Override
						public void run() {
							if (!TextUtils.isEmpty(dtDialog.dateTime)) {
								close_beginTime=dtDialog.dateTime;
								
								SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm");
								try{
									
									Calendar calendarBegin=Calendar.getInstance();
									Date begin=sdf.parse(close_beginTime);
									calendarBegin.setTime(begin);
									long beginMillions=calendarBegin.getTimeInMillis();
									
									Calendar calendarEnd=Calendar.getInstance();
									Date end=sdf.parse(close_endTime);
									calendarEnd.setTime(end);
									long endMillions=calendarEnd.getTimeInMillis();
									// Keeps begin before end by pushing end one hour past the new
									// begin; for example, begin picked as 10:30 with end at 10:00
									// gives end 11:30.
									if(beginMillions>=endMillions){
										calendarBegin.add(Calendar.HOUR_OF_DAY, 1);
										close_endTime=sdf.format(calendarBegin.getTime());
										tv_ShowEndTime.setText(close_endTime);
									}
								}catch(Exception e){
									Utility.DebugError(e);
								}
								
							}
						}
					});
				}
			}
		});
		// 设置结束时间
		rl_SetEndTime.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (allDay == 1) {

					Calendar calendar = Calendar.getInstance();
					// Same whole-day picker as the begin row; both rows write the same day-long
					// range.
					final DatePickerDialog mDialog = new DatePickerDialog(
							AddScheduleActivity.this, null,
							calendar.get(Calendar.YEAR),
							calendar.get(Calendar.MONTH), date);
					mDialog.setButton(DialogInterface.BUTTON_POSITIVE, "完成",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {

									DatePicker datePicker = mDialog
											.getDatePicker();
									int year = datePicker.getYear();
									int month = datePicker.getMonth();
									int day = datePicker.getDayOfMonth();
									Calendar resultC=Calendar.getInstance();
									resultC.set(year, month, day, 0, 0, 0);
									SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm");
									Date beginTime=resultC.getTime();
									final String begin=sdf.format(beginTime);
									Calendar calendaend=Calendar.getInstance();
									calendaend.set(year, month, day, 23, 59, 59);
									Date endTime=calendaend.getTime();
									final String end=sdf.format(endTime);
									handler.post(new Runnable() {
										
										@Override
										public void run() {
											tv_ShowBeginTime.setText(begin);
											tv_ShowEndTime.setText(end);
										}
									});

								}
							});
					mDialog.show();

				} else {
					final  DateTimePickDialogUtil dtDialog = new DateTimePickDialogUtil(
							AddScheduleActivity.this, close_endTime);
					dtDialog.dateTimePicKDialog(tv_ShowEndTime);
					dtDialog.getTime(new Runnable() {
						@Override
						public void run() {
							if (!TextUtils.isEmpty(dtDialog.dateTime)) {
								close_endTime=dtDialog.dateTime;
								SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm");
								try{									
									Calendar calendarBegin=Calendar.getInstance();
									Date begin=sdf.parse(close_beginTime);
									calendarBegin.setTime(begin);
									long beginMillions=calendarBegin.getTimeInMillis();
									
									Calendar calendarEnd=Calendar.getInstance();
									Date end=sdf.parse(close_endTime);
									calendarEnd.setTime(end);
									long endMillions=calendarEnd.getTimeInMillis();
									// Mirror of the begin rule: an end at or before begin moves
									// begin one hour earlier, so end 09:00 with begin 10:00 gives
									// begin 08:00.
									if(beginMillions>=endMillions){
										calendarEnd.add(Calendar.HOUR_OF_DAY, -1);
										close_beginTime=sdf.format(calendarEnd.getTime());
										tv_ShowBeginTime.setText(close_beginTime);
									}
								}catch(Exception e){
									Utility.DebugError(e);
								}
							}
						}
					});
				}
			}
		});
		// 设置权限
		rl_Permissions.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				showView();
			}
		});
		// 选择提醒时间
		rl_Remind.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showRemindTime();

			}
		});
		// 重复设置
		rl_Repeat.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Builder builder = new AlertDialog.Builder(
						AddScheduleActivity.this)
						.setTitle("重复设置")
						.setSingleChoiceItems(repeatItems, repeat_checkedItem,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										repeat_checkedItem = which;
										tv_ShowRepeat
												.setText(repeatItems[which]);
										dialog.dismiss();
									}
								});
				builder.show();
			}
		});
	}

	private void goBack() {
		Intent intent = new Intent();
		// Returns RESULT_OK even though nothing was saved, the same result code a successful save
		// sends.
		setResult(RESULT_OK, intent);
		finish();
	}
	public void onLineNotifyClick(View v){
		// Toggling fires the switch listener, so this has the same effect as tapping the switch.
		switchNotify.toggle();
	}
	// 设置权限所需对话框
	public void showView() {
		Builder builder = new AlertDialog.Builder(AddScheduleActivity.this)
				.setTitle("选择权限")
				.setItems(new String[] { "个人", "公开", "领导", "指定范围" },
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// lookAuth follows the item order: 0 personal, 1 public, 2
								// leaders, 3 chosen users. For 3, lookAuth, the label and userIds
								// are set when request 1002 returns.
								switch (which) {
								case 0:
									lookAuth = 0;
									tv_ShowPermissions.setText("个人");
									break;
								case 1:
									lookAuth = 1;
									tv_ShowPermissions.setText("公开");
									break;
								case 2:
									lookAuth = 2;
									tv_ShowPermissions.setText("领导");
									break;
								case 3:
									ApplicationHelper.openUserSelector(
											AddScheduleActivity.this, "选择用户",
											null, null, false, false, 1002);
									break;
								}
							}
						});
		builder.show();
	}

	// 选择时间设置的提醒时间
	public void showRemindTime() {

		Builder builder = new AlertDialog.Builder(AddScheduleActivity.this)
				.setTitle("提醒类型").setSingleChoiceItems(alarmTimes,
						alarm_checkedItem, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// Maps the index to a unit and count, for example index 7 ("2小时")
								// gives 2 "hour" and index 9 ("24小时") gives 1 "day"; index 0 sets
								// type "no" and leaves remindValue as it was.
								switch (which) {
								case 0:
									remindType = "no";
									break;
								case 1:
									remindValue = 1;
									remindType = "minute";
									break;
								case 2:
									remindValue = 5;
									remindType = "minute";
									break;
								case 3:
									remindValue = 10;
									remindType = "minute";
									break;
								case 4:
									remindValue = 20;
									remindType = "minute";
									break;
								case 5:
									remindValue = 30;
									remindType = "minute";

									break;
								case 6:
									remindValue = 1;
									remindType = "hour";
									break;
								case 7:
									remindValue = 2;
									remindType = "hour";
									break;
								case 8:
									remindValue = 12;
									remindType = "hour";
									break;
								case 9:
									remindValue = 1;
									remindType = "day";
									break;
								case 10:
									remindValue = 2;
									remindType = "day";
									break;
								case 11:
									remindValue = 1;
									remindType = "week";
									break;
								}
								// Stored so the dialog reopens with this item checked.
								alarm_checkedItem = which;
								tv_ShowRemindtime.setText(alarmTimes[which]);
								dialog.dismiss();
							}
						});
		builder.show();
	}

	@JavascriptInterface
	public void showAudioRecorder() {
		// Both the add-voice icon and the record-again button land here; the result comes back
		// under request 1005.
		Intent intent = new Intent(this, AudioRecorderActivity.class);
		startActivityForResult(intent, 1005);
	}

	public void addImage(String path) {
		// Rebuilds both lists together when pics was cleared to null, as the 1004 result does
		// before re-adding.
		if (pics == null) {
			pics = new ArrayList<String>();
			imgFileCodes = new ArrayList<String>();
		}
		pics.add(path);
		// The code is made here and given to the upload, and imgFileCodes grows in step with pics
		// so index i of each refers to the same photo.
		String appCode = Utility.GetGUID();
		IMHelper.uploadAttach(Utility.GetApplication(this), "schedule.image",
				path, appCode, 0, true);
		imgFileCodes.add(appCode);
	}

	public void addVoice(String path) {
		if (voices == null) {
			voices = new ArrayList<String>();
		}
		voices.add(path);
		// Each recording gets a new code and replaces voiceFileCodes, so only the latest clip is
		// sent even though voices keeps every path.
		String fileCode = Utility.GetGUID();
		IMHelper.uploadAttach(Utility.GetApplication(this), "schedule.voice",
				path, fileCode, 0, true);
		voiceFileCodes = fileCode;
	}

	/**
	 * Shows each photo path from pics as a cell plus a trailing add-picture cell; it reads the
	 * activity's list directly, so callers change pics and then call notifyDataSetChanged.
	 */
	public class GridAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private int selectedPosition = -1;
		private boolean shape;

		public boolean isShape() {
			return shape;
		}

		public void setShape(boolean shape) {
			this.shape = shape;
		}

		public GridAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		public void update() {
		}

		@Override
		public int getCount() {

			// One extra cell for the add button after the photos.
			return pics.size() + 1;
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		public void setSelectedPosition(int position) {
			selectedPosition = position;
		}

		public int getSelectedPosition() {
			return selectedPosition;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Reuses the recycled cell's holder when present to avoid another findViewById.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_published_grida,
						parent, false);
				holder = new ViewHolder();
				holder.image = (ImageView) convertView
						.findViewById(R.id.item_grida_image);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			if (position == pics.size()) {
				holder.image.setImageBitmap(BitmapFactory.decodeResource(
						getResources(), R.drawable.icon_addpic_unfocused));
				holder.image.setVisibility(View.VISIBLE);
				// When position equals 9, nine photos exist and the add cell is hidden, matching
				// the selector limit of 9 - pics.size().
				if (position == 9) {
					holder.image.setVisibility(View.GONE);
				}
			} else {
				// Decodes the full-size file at each bind, with no scaling or caching.
				Bitmap bitmap = BitmapFactory.decodeFile(pics.get(position));
				holder.image.setImageBitmap(bitmap);
			}

			return convertView;
		}

		public class ViewHolder {
			public ImageView image;
		}
	}

	private int time;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results are ignored for every request code.
		if (resultCode == RESULT_OK) {
			if (requestCode == MediaHelper.ActivityRequestCode.PhotoSelector.value()
					&& data != null && data.getExtras() != null) {
				List<PhotoModel> photos = (List<PhotoModel>) data.getExtras()
						.getSerializable("photos");
				// An empty selection returns early and leaves the existing photos as they are.
				if (photos == null || photos.isEmpty())
					return;
				for (PhotoModel model : photos) {
					addImage(model.getOriginalPath());
				}
				imgAdapter.notifyDataSetChanged();
			}
			if (requestCode == 1002 && data != null) {
				lookAuth = 3;
				userIds = data.getStringExtra("args");
				tv_ShowPermissions.setTag(userIds);
				// The tag keeps the raw ids; the text shows the names looked up from them, and
				// clearing the error removes any earlier error mark.
				tv_ShowPermissions.setText(UserHelper.getUserNamesByIds(userIds,
						this, true, true));
				tv_ShowPermissions.setError(null);
			}
			if (requestCode == 1004 && data != null && data.getExtras() != null) {
				ArrayList<String> imgs = (ArrayList<String>) data.getExtras().getSerializable(
						"pics");

				// The viewer returned no photos, so both lists are emptied and the grid shows only
				// the add cell.
				if (imgs == null || imgs.isEmpty()) {
					pics.clear();
					imgFileCodes.clear();
					imgAdapter.notifyDataSetChanged();
					return;
				}

				// Nulling pics makes the first addImage call below start both lists afresh, so
				// every returned path is uploaded again under a new code.
				if (pics != null) {
					pics = null;
				}

				for (String string : imgs) {
					addImage(string);
				}
				imgAdapter.notifyDataSetChanged();
			}
			if (requestCode == 1005) {
				// The recorder returns the file path and its length in seconds; the voice row is
				// shown and the clip is uploaded at once.
				value = data.getExtras().getString("path");
				second = data.getIntExtra("second",0);
				rll_ShowVoice.setVisibility(View.VISIBLE);
				addVoice(value);
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						// Shows the length with a trailing apostrophe, for example 12 seconds as
						// 12'.
						tvShowVoiceTime.setText(second + "\'");
					}
				});
			}
		}
	}
	public void addSchedule() {
		// Text or a recorded voice is required; photos alone do not pass this check.
		if (TextUtils.isEmpty(et_InputSchedule.getText().toString())&&TextUtils.isEmpty(voiceFileCodes)) {
			et_InputSchedule.setError("请输入内容或者录音");
			et_InputSchedule.requestFocus();

		} else {
			// Recreated on the UI thread so the worker thread can post its error toast back to it.
			handler = new Handler();
			new Thread(new Runnable() {
				private String error = null;

				@Override
				public void run() {
					HashMap<String, Object> reqMap = ServerHelper
							.createArgsMap(Utility.GetApplication(AddScheduleActivity.this), true);
					// Times are sent as the visible strings, which in whole-day mode come from the
					// date picker rather than close_beginTime and close_endTime.
					reqMap.put("beginTime", tv_ShowBeginTime.getText().toString());
					reqMap.put("endTime", tv_ShowEndTime.getText().toString());
					reqMap.put("allDay", allDay);
					reqMap.put("remindType", remindType);
					reqMap.put("remindValue", remindValue);
					reqMap.put("lookAuth", lookAuth);
					// Content, voice and images are each added only when present, so the server
					// may get any mix of them.
					if (!TextUtils.isEmpty(et_InputSchedule.getText().toString())) {
						reqMap.put("content", et_InputSchedule.getText()
								.toString());
					}
					if (!TextUtils.isEmpty(voiceFileCodes)) {
						reqMap.put("voiceCode", voiceFileCodes);
						reqMap.put("voiceSecond",second);
					}
					if (imgFileCodes != null && imgFileCodes.size() > 0) {
						reqMap.put("images", imgFileCodes);
					}
					// For a chosen-users scope each id becomes a {"type":"user","id":...} map, for
					// example "a,b" gives two entries in list order.
					if (lookAuth == 3) {
						String[] ids = userIds.split(",");
						Object[] authInfos = new Object[ids.length];
						int i = 0;
						for (String uId : ids) {
							HashMap<String, Object> auth = new HashMap<String, Object>();
							auth.put("type", "user");
							auth.put("id", uId);
							authInfos[i] = auth;
							i++;
						}
						reqMap.put("authInfo", authInfos);
					}
					Utility.DebugMsg(reqMap.toString());
					try {
						HashMap<String, Object> resMap = ServerHelper
								.RequestService(
										"minva",
										"schedule/add",
										reqMap,
										Utility.GetApplication(AddScheduleActivity.this));
						// Success is a "code" of "0"; the activity then closes with RESULT_OK.
						if (resMap.containsKey("code")
								&& resMap.get("code").toString().equals("0")) {
							String id = resMap.get("thingId").toString();
							Intent intent = new Intent();
							setResult(RESULT_OK, intent);
							finish();
						} else {
							// On failure the server's "message" becomes the toast text; if there
							// is none, no toast appears.
							if (resMap.containsKey("message")) {
								error = resMap.get("message").toString();
							}
						}
					} catch (Exception e) {
						Utility.DebugError(e);
						// Exceptions in the request turn into a "发送失败:" message with the exception
						// text.
						error = "发送失败:" + e.getMessage();
					} finally {
						// The toast runs in finally so both server errors and exceptions are
						// reported, posted to the UI thread.
						if (!TextUtils.isEmpty(error)) {
							handler.post(new Runnable() {

								@Override
								public void run() {

									Toast.makeText(AddScheduleActivity.this,
											error, Toast.LENGTH_SHORT).show();
								}
							});
						}
					}
				}
			}).start();
		}
	}
}
