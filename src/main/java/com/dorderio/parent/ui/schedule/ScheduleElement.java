/*
 * Holds one schedule entry as a serializable bean of plain fields with getters and setters; the
 * adapter reads its begin time, all-day flag, content, image URLs and voice code and length to
 * build one list row.
 */
package com.dorderio.parent.ui.schedule;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * 日程信息实体
 */
public class ScheduleElement implements Serializable {
	private int id;// 主键id
	private int org_id;//机构ID
	private int user_id;//用户ID
	private String voice_path;//语音路径
	/**
	 * Read by the adapter for the weekday colour, day and start time, so it must be set before a
	 * row is drawn.
	 */
	private Date begin_time;// 开始时间
	private Date end_time;// 结束时间
	/**
	 * The value 1 makes the adapter show the all-day label instead of the start time.
	 */
	private int all_day;// 全天
	private String content;// 日程内容
	private String voice_code;//语音编号
	/**
	 * A positive length together with a non-null voice code shows the voice bar, which is about
	 * 10dp wide per second up to 150dp.
	 */
	private int voice_second;//语音时间
	private String remind_type;//提醒类型
	private int remind_value;//提醒时间
	private int look_auth;//查看权限
	private Date createtime;//创建时间
	/**
	 * Null hides the image grid; a non-null list, even an empty one, shows it.
	 */
	private List<String> images;//日程图片链接数组
	private boolean playing;

	/**
	 * The int fields are boxed on the way out, and the Integer setters unbox their argument, so
	 * passing null to them throws NullPointerException.
	 */
	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public Integer getOrg_Id() {
		return org_id;
	}

	public void setOrg_Id(Integer org_id) {
		this.org_id = org_id;
	}

	public Integer getUser_Id() {
		return user_id;
	}

	public void setUser_Id(Integer user_id) {
		this.user_id = user_id;
	}

	public void setVoice_Path(String voice_path) {
		this.voice_path = voice_path;
	}

	public String getVoice_Path() {
		return voice_path;
	}

	public Date getBegin_Time() {
		return begin_time;
	}

	public void setBegin_Time(Date begin_time) {
		this.begin_time = begin_time;
	}

	public Date getEnd_Time() {
		return end_time;
	}

	public void setEnd_Time(Date end_time) {
		this.end_time = end_time;
	}

	public Integer getAll_Day() {
		return all_day;
	}

	public void setAll_Day(Integer all_day) {
		this.all_day = all_day;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getVoice_Code() {
		return voice_code;
	}

	public void setVoice_Code(String voice_code) {
		this.voice_code = voice_code;
	}

	public int getVoice_Second() {
		return voice_second;
	}

	public void setVoice_Second(int voice_second) {
		this.voice_second = voice_second;
	}

	public String getRemind_Type() {
		return remind_type;
	}

	public void setRemind_Type(String remind_type) {
		this.remind_type = remind_type;
	}

	public int getRemind_Value() {
		return remind_value;
	}

	public void setRemind_Value(int remind_value) {
		this.remind_value = remind_value;
	}

	public int getLook_Auth() {
		return look_auth;
	}

	public void setLook_Auth(int look_auth) {
		this.look_auth = look_auth;
	}

	public Date getCreatetime() {
		return createtime;
	}

	public void setcCreatetime(Date createtime) {
		this.createtime = createtime;
	}

	public List<String> getImages() {
		return images;
	}

	public void setImages(List<String> images) {
		this.images = images;
	}

	public boolean isPlaying() {
		return playing;
	}

	public void setPlaying(boolean isPlay) {
		this.playing = isPlay;
	}

}
