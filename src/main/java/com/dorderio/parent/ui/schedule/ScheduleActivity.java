/*
 * Shows a schedule screen: a swipeable month calendar above a list of schedule entries loaded from
 * the server for a time range. onCreate binds the views and calls showCurrentData to set today's
 * month as the range. It then builds the first calendar grid and, 500 ms later, loads that month's
 * entries. Swipes between months and taps on days of the shown month go through onPN, which
 * updates the labels and, in month mode, reloads. The month, week and day buttons rebuild
 * beginTime/endTime from bt_year, bt_month and selectDay. getScheduleList fetches on a worker
 * thread and posts every UI change back through the shared handler.
 */
package com.dorderio.parent.ui.schedule;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dorderio.parent.R;
import com.dorderio.parent.audio.VoicePlayListener;
import com.dorderio.parent.plugin.MeansGridView;
import com.dorderio.parent.ui.BaseActivity;
import com.dorderio.parent.ui.widget.MeansListView;
import com.dorderio.parent.util.ApplicationHelper;
import com.dorderio.parent.util.MediaHelper;
import com.dorderio.parent.util.ServerHelper;
import com.dorderio.parent.util.UIHelper;
import com.dorderio.parent.util.Utility;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class ScheduleActivity extends BaseActivity {
	private Button btnBack;
    private TextView title;
    private Button btnMore;
    private Button bt_showMonth;
    private Button bt_showWeek;
    private Button btn_showDay;
    /**
     * Year and 1-based month last shown, set by showCurrentData and onPN; the month, week and day
     * buttons compute their ranges from these.
     */
    private int bt_year;
    private int bt_month;
    /**
     * Current query range; onActivityResult reuses it to reload after returning from another
     * screen.
     */
    private Date beginTime;
    private Date endTime;
    
    private TextView tv_showMonth;
    private TextView tv_showYear;
    private TextView text_schedule;
    
    private RelativeLayout addSchedule;
    private LinearLayout showCalendar;
    
    private MeansListView listview;
    private ScheduleAdapter scheduleAdapter;
    private Handler handler;
    private VoicePlayListener voicePlayListener;
    private List<ScheduleElement> scheduleElementsList;
    /**
     * Entry whose voice clip onMsgClick started last; voicePlayListener clears its playing flag
     * when playback ends.
     */
    private ScheduleElement lastelement;
    
	private ViewFlipper flipper=null;  
    private GestureDetector gestureDetector = null;
    /**
     * selectMonth is today's 1-based month, set only in showCurrentData; selectDay starts as today
     * and then follows the last tapped day.
     */
    private int selectMonth;
    private int selectDay;
    /**
     * View mode: "月" for month, "周" for week, "日" for day; onPN only reloads in month mode.
     */
    private String selectMWD="月";
    
    /** 当前年 */
	private int currentYear;
    
    private LinearLayout linear = null;// 日历控件位置
    public CalendarAdapter calV = null;//日历
    /**
     * Static, so the offsets outlive a single activity instance; onCreate resets them to zero.
     */
    private static int jumpMonth = 0; // 每次滑动，增加或减去一个月,默认为0（即显示当前月）
	private static int jumpYear = 0; // 年份偏移,默认为0(即当前年)
   
    private MeansGridView gridView = null; // 日历
	
	/**上次点击的日期Item */
	public static View previousOnclickDateView = null;
	/**上次点击的日期Item,记录它的位置信息*/
	public static int[] previousOnclickDateViewPosition = new int[3];
	//日程表是否只显示自己
	private int onlySelf = 1;
	
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.schedule_arrange);
		// Resets the static calendar state, which would otherwise keep the last screen's month
		// offset and a view from a destroyed grid.
		jumpMonth = 0;//每次进入重置日历位置
		jumpYear = 0;
		previousOnclickDateView=null;
		//初始化各元素
		btnBack = (Button)findViewById(R.id.btn_back);
		title = (TextView)findViewById(R.id.txt_title);
		bt_showMonth=(Button)findViewById(R.id.btn_showmonth);
		bt_showWeek=(Button)findViewById(R.id.btn_showweek);
		btn_showDay=(Button)findViewById(R.id.btn_showday);
		tv_showMonth=(TextView)findViewById(R.id.tv_show_month);
		tv_showYear=(TextView)findViewById(R.id.tv_show_year);
		text_schedule=(TextView)findViewById(R.id.text_notice);
		addSchedule=(RelativeLayout)findViewById(R.id.rl_add_schedule);
		showCalendar=(LinearLayout)findViewById(R.id.root_calendar_layout_id);
		listview=(MeansListView)findViewById(R.id.lv_show_schedule);
		handler=new Handler();
		//数据源初始化，设置listview数据
		scheduleElementsList=new ArrayList<ScheduleElement>();
		scheduleAdapter=new ScheduleAdapter(ScheduleActivity.this, app, handler);
		scheduleAdapter.setData(scheduleElementsList);
		listview.setAdapter(scheduleAdapter);
		
		// Month mode is highlighted first, matching the default selectMWD.
		setSelectButtonStatus(bt_showMonth);

		setButtonListener();
		setTitle();
		// Must run before initCalendar, because the CalendarAdapter is built from currentYear,
		// selectMonth and selectDay, which this call sets.
		showCurrentData();
		//加载日历表
		initCalendar();
		
		voicePlayListener = new VoicePlayListener() {
			@Override
			public void onFinish(String path) {
				if (lastelement != null) {
					lastelement.setPlaying(false);
					scheduleAdapter.notifyDataSetChanged();
				}
			}
		};
		
		//加载日程表列表
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				getScheduleList(onlySelf, beginTime, endTime);
			}
		}, 500);
	}
	
	private void initCalendar(){
		
    	linear=(LinearLayout)findViewById(R.id.root_calendar_layout_id);//日历控件位置
		gestureDetector=new GestureDetector(ScheduleActivity.this,new MyGestureListener());//手势识别添加
		flipper=(ViewFlipper)findViewById(R.id.flipper);
		// The flipper is emptied so it holds only the new grid.
		flipper.removeAllViews();
		calV=new CalendarAdapter(this,ScheduleActivity.this ,getResources(),jumpMonth,jumpYear,currentYear,selectMonth,selectDay);
		addGridView();
		gridView.setAdapter(calV);
		flipper.addView(gridView,0);
	}
	private void addGridView(){
		LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		// Column width is the container width split over 7 columns; for example, 700 px gives 100
		// px per column.
		int Width=linear.getMeasuredWidth();
		int numberColumns=7;
		gridView=new MeansGridView(this);
        
        gridView.setNumColumns(numberColumns);
        gridView.setColumnWidth(Width/numberColumns);
        gridView.setGravity(Gravity.CENTER_HORIZONTAL);
        // A transparent selector leaves the highlighting of days to the adapter's own background
        // methods.
        gridView.setSelector(new ColorDrawable(0));
        gridView.setVerticalSpacing(1);
        gridView.setHorizontalSpacing(1);
        gridView.setOnTouchListener(new OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				//将该gridView的手势识别 交给gesturelistener处理，事件继续传递
				ScheduleActivity.this.gestureDetector.onTouchEvent(event);
				// Returning false lets the GridView still handle the touch, so item clicks keep
				// working while flings are detected.
				return false;
			}
        	
        });
        gridView.setOnItemClickListener(new OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				CalendarAdapter.DayNumber date = calV.getDateByClickItem(position);//这一天的阳历
				//不在当前月的不做选中效果
				if(date.getMonth()==calV.getShowMonth()){//当前月，选中效果
					//日期点击处理（设置选中效果）
					//如果上一次点击的view不同，则恢复上一次点击view的背景状态
					if(previousOnclickDateView!=null&&previousOnclickDateView!=view){
						calV.recoverStyle(previousOnclickDateView, previousOnclickDateViewPosition);
					}
					// When the displayed month is today's month, calV.preView has its normal
					// background restored before the new day is checked.
					if(date.getMonth()==selectMonth){//同月选中恢复上次选中颜色
						if(calV.preView!=null){
							calV.setCurrentBackground(calV.preView);
						}
					}
					//选中当前选中的背景样式
					calV.setCheckedBackground(view);
					previousOnclickDateView = view;
					int scheduleDay=calV.getDateByClickItem(position).getDay();
					int scheduleYear=calV.getShowYear();
					int scheduleMonth=calV.getShowMonth();
					// Stored so the next tap on another cell can restore this one through
					// recoverStyle: grid position, day number, and the value from SpecialCalendar
					// for the shown year and month.
					ScheduleActivity.previousOnclickDateViewPosition[0] = position;
					ScheduleActivity.previousOnclickDateViewPosition[1] = scheduleDay;
					ScheduleActivity.previousOnclickDateViewPosition[2] = new SpecialCalendar().getWeekdayOfMonth(scheduleYear, scheduleMonth);
					
					// Kept across month changes; the week and day buttons clamp it to the length
					// of the shown month.
					selectDay=date.getDay();
					onPN(date.getYear(),date.getMonth(), date.getDay());
				}
			}
		});
        gridView.setLayoutParams(params);
	}
	/**
	 * 下一个月
	 * @param gvFlag 新日历视图插入位置的偏移
	 */
	private void enterNextMonth(int gvFlag){
        // addGridView replaces the gridView field, so the click listener of the new grid uses the
        // calV created next.
        addGridView();//添加一个gridView  
		jumpMonth++;//下一个月
		calV=new CalendarAdapter(this, this,getResources(),jumpMonth,jumpYear,currentYear,selectMonth,selectDay);
		gridView.setAdapter(calV);
		// With gvFlag 0 the new grid goes in at index 1. showNext animates to it, and
		// removeViewAt(0) drops the old grid so the flipper again holds one child.
		flipper.addView(gridView , gvFlag+1);
        flipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_in));  
        flipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_out));  
		flipper.showNext();
		flipper.removeViewAt(0);
		// The delayed onPN reads year and month from the new adapter and reloads that month when
		// in month mode.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				onPN(calV.getShowYear(),calV.getShowMonth(), selectDay);
			}
		}, 500);
	}
	 /**
     * 上一个月
     */
	private void enterPrevMonth(int gvFlag){
        addGridView();//添加一个gridView
		jumpMonth--;//上一个月
		calV=new CalendarAdapter(this, this,getResources(),jumpMonth,jumpYear,currentYear,selectMonth,selectDay);
		gridView.setAdapter(calV);
		// Same swap as enterNextMonth, with showPrevious and right-side animations; the new grid
		// still ends up at index 1 before index 0 is removed.
		flipper.addView(gridView , gvFlag+1);
        flipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_right_in));  
        flipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_right_out));  
		flipper.showPrevious();
		flipper.removeViewAt(0);
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				onPN(calV.getShowYear(),calV.getShowMonth(), selectDay);
			}
		}, 500);
	}
	 /**
     * 手势识别器
     */
    private class MyGestureListener extends SimpleOnGestureListener{  
        @Override  
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,  
                float velocityY) {  
        	int gvFlag=0;
            // A fling counts when it travels more than 50 px horizontally at over 10 px/s. For
            // example, from x=300 to x=200 is a 100 px left swipe, which moves to the next month;
            // the mirror case moves back.
            if (e1.getX() - e2.getX() > 50 && Math.abs(velocityX) > 10) {  // 像左滑动  
            	enterNextMonth(gvFlag);
                return true;  
            } else if (e2.getX() - e1.getX() > 50 && Math.abs(velocityX) > 10) { //向右滑动
            	enterPrevMonth(gvFlag);
                return true;  
            }  
            return false;  
        }  
          
    }  
	/**
	 * Records the shown year and month and updates both labels. In month mode it sets the range
	 * from day 1 at 00:00:00 to the last day at 23:59:59, clears the list and reloads.
	 */
	private void onPN(int year,int month ,int day){
		bt_year=year;
		bt_month=month;
		tv_showYear.setText(year+"年");
		tv_showMonth.setText(month+"月");
		if(selectMWD.equals("月")){
			Calendar calendarstart=Calendar.getInstance();
			// Calendar months are 0-based, hence month-1. This set leaves milliseconds from
			// getInstance, which the seconds-level format in getScheduleList drops.
			calendarstart.set(year, month-1, 1, 0, 0, 0);
			beginTime=calendarstart.getTime();
			
			Calendar calendaend=Calendar.getInstance();
			calendaend.set(year, month-1, totalDays(year, month), 23, 59, 59);
			endTime=calendaend.getTime();
			//加载该月的数据
			scheduleElementsList.clear();
			// The list is emptied and redrawn before the request, so the old range's entries are
			// gone while loading.
			scheduleAdapter.notifyDataSetChanged();
			text_schedule.setVisibility(View.GONE);
			getScheduleList(onlySelf, beginTime, endTime);
		}
		
	}
	
	
	public void setButtonListener(){
		bt_showMonth.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View view) {
				selectMWD="月";
				setSelectButtonStatus(bt_showMonth);
				//加载该月的数据
				Calendar calendarstart=Calendar.getInstance();
				// Rebuilds the month range from bt_year/bt_month directly instead of going through
				// onPN, because selectMWD is already "月" here.
				calendarstart.set(bt_year, bt_month-1,1, 0, 0, 0);
				beginTime=calendarstart.getTime();
				
				Calendar calendaend=Calendar.getInstance();
				calendaend.set(bt_year, bt_month-1, totalDays(bt_year, bt_month), 23, 59, 59);
				endTime=calendaend.getTime();
				scheduleElementsList.clear();
				scheduleAdapter.notifyDataSetChanged();
				text_schedule.setVisibility(View.GONE);
				getScheduleList(onlySelf, beginTime, endTime);
				// Shows the calendar and the add-entry row again after week or day mode hid them.
				showCalendar.setVisibility(View.VISIBLE);
				addSchedule.setVisibility(View.VISIBLE);
			}
			
		});
		bt_showWeek.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View view) {
				selectMWD="周";
				setSelectButtonStatus(bt_showWeek);
				Calendar calendar=Calendar.getInstance();
				// Clamps the day to the month length; selectDay 31 in a 30-day month becomes 30.
				calendar.set(bt_year, bt_month-1, Math.min(selectDay, totalDays(bt_year, bt_month)), 0, 0, 0);
				int dayWeek=calendar.get(Calendar.DAY_OF_WEEK);
				int day=0;
				// DAY_OF_WEEK gives Sunday as 1. Moving a Sunday back one day puts it in the
				// Monday-first week that it ends.
				if(1==dayWeek){
					calendar.add(Calendar.DAY_OF_MONTH, -1);  
		        }
				calendar.setFirstDayOfWeek(Calendar.MONDAY);  
			    day = calendar.get(Calendar.DAY_OF_WEEK);  
			    // Moves back to Monday: for a Wednesday (4) this adds 2-4 = -2 days; for a Sunday
			    // already shifted to Saturday (7) it adds -5.
			    calendar.add(Calendar.DATE,  calendar.getFirstDayOfWeek()-day);  
			    // HOUR is the 12-hour field. AM_PM is still AM from the midnight set above, so 0
			    // here is midnight and 23 below resolves to 23:00 under the default lenient
			    // calendar.
			    calendar.set(Calendar.HOUR, 0);
				calendar.set(Calendar.MINUTE, 0);
				calendar.set(Calendar.SECOND, 0);
				beginTime=calendar.getTime();
				
			    // Monday plus 6 days is the Sunday that ends the week.
			    calendar.add(Calendar.DATE, 6);
			    calendar.set(Calendar.HOUR, 23);
				calendar.set(Calendar.MINUTE, 59);
				calendar.set(Calendar.SECOND, 59);
				endTime=calendar.getTime();
				//隐藏日历表，加载该周的数据
				scheduleElementsList.clear();
				scheduleAdapter.notifyDataSetChanged();
				// Week and day modes hide the calendar and the add-entry row, leaving only the
				// list.
				showCalendar.setVisibility(View.GONE);
				addSchedule.setVisibility(View.GONE);
				text_schedule.setVisibility(View.GONE);
				getScheduleList(onlySelf, beginTime, endTime);
			}
		});
		btn_showDay.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				selectMWD="日";
				setSelectButtonStatus(btn_showDay);
				Calendar calendarstart=Calendar.getInstance();
				// The day range covers the clamped selected day from 00:00:00 to 23:59:59.
				calendarstart.set(bt_year, bt_month-1, Math.min(selectDay, totalDays(bt_year, bt_month)), 0, 0, 0);
				beginTime=calendarstart.getTime();
				
				Calendar calendaend=Calendar.getInstance();
				calendaend.set(bt_year, bt_month-1, Math.min(selectDay, totalDays(bt_year, bt_month)), 23, 59, 59);
				endTime=calendaend.getTime();
				scheduleElementsList.clear();
				scheduleAdapter.notifyDataSetChanged();
				showCalendar.setVisibility(View.GONE);
				addSchedule.setVisibility(View.GONE);
				text_schedule.setVisibility(View.GONE);
				//获取该天的数据
				getScheduleList(onlySelf, beginTime, endTime);
			}
			
		});
		addSchedule.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent=new Intent(ScheduleActivity.this, AddScheduleActivity.class);
				// Request codes 1001 and 1002 both trigger a reload in onActivityResult.
				startActivityForResult(intent, 1002);
			}
		});
	}
	
	/**
	 * Must be called on the main thread: it shows the loading dialog right away and then starts a
	 * new thread for each call. The dates are sent as "yyyy-MM-dd HH:mm:ss" strings. A reply with
	 * code "0" has its "things" array parsed into ScheduleElement objects.
	 */
	public void getScheduleList(final int onlySelf, final Date beginTime, final Date endTime){
		//正在加载数据。。。。
		final ProgressDialog pd = UIHelper.showLoadingDialog(ScheduleActivity.this);
		
		new Thread(new Runnable() {

			// Written by the worker thread; the runnable in finally is posted after any write, so
			// it sees the final value.
			String error = null;
			
			@Override
			public void run() {
				HashMap<String, Object> reqMap = ServerHelper.createArgsMap(Utility.GetApplication(ScheduleActivity.this), true);
				try{
					SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					reqMap.put("onlySelf", onlySelf);
					reqMap.put("beginTime",sdf.format(beginTime));
					reqMap.put("endTime", sdf.format(endTime));
					
					HashMap<String, Object> resMap = ServerHelper.RequestService("minva", "schedule/getList", reqMap, Utility.GetApplication(ScheduleActivity.this));
					
					// A missing "code" throws here, and the catch turns that into an error toast.
					if(resMap.get("code").toString().equals("0")) {
						Object[] rowsMap = (Object[])resMap.get("things");
						Gson gson = Utility.CreateGson();
						// The untyped server rows go back to JSON so Gson can rebuild them as a
						// typed list.
						String rowsStr = Utility.CreateGson().toJson(rowsMap);
						final ArrayList<ScheduleElement> element = gson.fromJson(rowsStr, new TypeToken<ArrayList<ScheduleElement>>(){}.getType());
						handler.post(new Runnable() {
							@Override
							public void run() {
									// Runs on the main thread and replaces the list; an empty or
									// null result shows the text_schedule notice.
									scheduleElementsList.clear();
									if(element != null && element.size() > 0){
										scheduleElementsList.addAll(element);	//加载数据
										//更新
										scheduleAdapter.notifyDataSetChanged();
									}else{
										scheduleAdapter.notifyDataSetChanged();
										text_schedule.setVisibility(View.VISIBLE);
									}
								}
							});
					} else
						error = "加载数据失败";
				}catch(Exception e){
					Utility.DebugError(e);
					error = "加载数据失败：" + e.getMessage();
				}finally{
					// Posted on success, on a non-zero code and on an exception alike, so the
					// dialog is always dismissed; a toast shows only when error is set.
					handler.post(new Runnable() {
						@Override
						public void run() {				
							UIHelper.dismissLoadingDialog(pd, ScheduleActivity.this);
							if(error != null)
								ApplicationHelper.toastShort(ScheduleActivity.this, error);
						}
					});
				}
			}
		}).start();
	}
	/** * 设置标题栏 */ 
	public void setTitle(){ 
		btnBack.setText("返回");
		btnBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		title.setText("日程安排");
		btnMore = (Button)findViewById(R.id.btn_more);
		btnMore.setVisibility(View.VISIBLE);
		// Puts the schedule-list icon on the right side of the more button.
		btnMore.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.schedulelist, 0);
		btnMore.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent=new Intent(ScheduleActivity.this, SchedulePlanActivity.class);
				startActivityForResult(intent, 1001);
			}
		});
	}
	/**显示当前日期*/
	public void showCurrentData(){
		try{
			Calendar calendar=Calendar.getInstance();
			currentYear=calendar.get(Calendar.YEAR);
			// Calendar.MONTH is 0-based, and +1 gives the 1–12 form used everywhere in this class.
			selectMonth=calendar.get(Calendar.MONTH)+1;
			selectDay=calendar.get(Calendar.DAY_OF_MONTH);
			bt_year=currentYear;
			bt_month=selectMonth;
			tv_showYear.setText(currentYear+"年");
			tv_showMonth.setText(selectMonth+"月");
			//根据当前日期设定起始时间和结束时间（月份）
			Calendar calendarstart=Calendar.getInstance();
			calendarstart.set(currentYear, selectMonth-1, 1, 0, 0, 0);
			beginTime=calendarstart.getTime();
			
			Calendar calendaend=Calendar.getInstance();
			calendaend.set(currentYear, selectMonth-1, totalDays(currentYear,selectMonth), 23, 59, 59);
			endTime=calendaend.getTime();
		}catch(Exception e){
		}
	}
	
	/**
	 * Highlights the chosen mode button in dark grey with white text and resets the other two to
	 * light grey with black text.
	 */
	public void setSelectButtonStatus(Button selectBt){
		Button[] bts=new Button[]{bt_showMonth,bt_showWeek,btn_showDay};
		for(Button bt:bts){
			if(bt==selectBt){
				bt.setTextColor(Color.WHITE);
				bt.setBackgroundColor(Color.parseColor("#A9A9A9"));
			}
			else{
				bt.setTextColor(Color.BLACK);
				bt.setBackgroundColor(Color.parseColor("#DCDCDC"));
			}
		}
	}
	//计算某个月份有多少天
	public int totalDays(int year, int month){
		// 30 covers April, June, September, November and any month outside 1–12. The Gregorian
		// leap rule makes 2000 leap and 1900 not, giving February 29 or 28.
		int days = 30;
		boolean leap = false;
		if((year % 4 == 0 && year % 100 != 0) || year % 400 == 0){
			leap = true;
		}
		switch(month){
		case 1:
		case 3:
		case 5:
		case 7:
		case 8:
		case 10:
		case 12:
			days = 31;
			break;
		case 2:
			if (leap)
				days = 29;
			else
				days = 28;
			break;
		}
		return days;
	}
	
	public void onMsgClick(ScheduleElement element, String path) {
		lastelement = element;
		int mode = 0;
		// Mode 1 when the user's "chatVoiceCall" setting parses as true (case-insensitive);
		// anything else keeps mode 0.
		if(Boolean.parseBoolean(app.getCurrentUser(false).settings.get("chatVoiceCall").getValue()))
			mode = 1;
		
		MediaHelper.PlayVoiceFile(path, mode, ScheduleActivity.this, voicePlayListener);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a RESULT_OK return reloads, and it uses the range currently shown.
		if(resultCode == RESULT_OK){ 
            switch(requestCode){
            case 1001:	//日程方案设置返回值
            case 1002: //添加日程返回值
            	text_schedule.setVisibility(View.GONE);
            	getScheduleList(onlySelf, beginTime, endTime);
            	break;
            }
        }
	}

	@Override
	public void changeAudioModel(String type, boolean isConnected) {
		if(scheduleAdapter != null){
			// Earphone states go to the adapter. "Screen" and "Background" both stop playback, and
			// the list is redrawn in every case.
			if(type.equals("InsertEar"))
				scheduleAdapter.setInsertEar(isConnected);
			else if(type.equals("BloothEar"))
				scheduleAdapter.setBloothEar(isConnected);
			else if(type.equals("Screen"))
				scheduleAdapter.stopAudio();
			else if(type.equals("Background"))
				scheduleAdapter.stopAudio();
			
			//更新
			scheduleAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops any playing clip and unregisters the adapter's receiver when the screen is
		// destroyed.
		if (scheduleAdapter != null) {
			scheduleAdapter.stopAudio();
			scheduleAdapter.unregisterReceiver();
		}
	}
	
	
}
