/*
 * Holds one sent record as a plain Serializable bean: sender, send and finish times, reader and
 * feedback counters, title and content, attachment and media counts, location, receivers, and the
 * permission and finish-confirmation settings. Each field has only a getter and a setter, with no
 * checks or derived values, so the object carries whatever the caller sets.
 */
package com.dorderio.parent.ui.renxin;

import java.io.Serializable;
import java.util.Date;

/**
 * Every field type here (Integer, String, Date) is itself serializable, so the whole record can be
 * written out as one object graph.
 */
public class SendInfo implements Serializable {
	/**
	 * All numbers are boxed Integers, so any of them is null until set, and a caller that calls
	 * intValue on one must handle that.
	 */
	private Integer id;             //纪录id
	
	private Integer template_id;              //模版id
	private Integer sender_id;       //发送者的用户编号
	private String sender_name;     //发送者的用户名称
	/**
	 * The getters return the stored Date itself, so changing a returned Date changes this record
	 * as well.
	 */
	private Date sendtime;           //发送时间
	/**
	 * The four counters are independent fields; nothing here keeps them consistent, so read_count
	 * could exceed receivers_count if set that way.
	 */
	private Integer receivers_count;      //接收人数
	private Integer receive_count;      //已读人数
	private Integer read_count;      //已看人数
	private Integer feedback_count;      //反馈数量
	private Date require_finish_time; //要求完成时间
	private Date actual_finish_time; //实际完成时间
	/**
	 * setStatus accepts any Integer, including null, and not only the codes listed above.
	 */
	private Integer status;          //状态： 0-草稿、1-发送、2-处理中、3-已完成、9-退回、-1-删除
	private String title;           //标题
	private String content;         //内容
	private Integer attach_count;         //附件数量
	private String voice_code;
	/**
	 * Like the counters, an unset voice_seconds is null rather than 0.
	 */
	private Integer voice_seconds;
	private Integer photo_count;          //关联图片数量
	private Integer discuss_count;        //讨论数
	private String barcode;             //记录编码，用于扫码和搜索使用
	
	/**
	 * Coordinates are kept as strings, exactly as given, so any parsing to numbers is left to the
	 * caller.
	 */
	private String location_longitude;      //经度
	private String location_latitude;       //纬度
	private String location_address;        //位置信息

	/**
	 * Each of these is a single String for the whole set of receivers; this class never splits or
	 * checks them.
	 */
	private String receivers_name;      //收件人名称集合
	private String receivers_id;        //收件人集合

	/**
	 * The permission flags are Integer rather than boolean, so they can hold null or any number.
	 */
	private Integer allow_reply;         //允许回复
	private Integer allow_forward;       //允许转发


	/**
	 * Like status, any Integer is accepted here; confirmer_id and confirm_time are separate fields
	 * and are not checked against this mode.
	 */
	private Integer confirm_finish;            //完成确认方式： 0-无、1-查阅确认、2-单人确认
	private Integer confirmer_id;               //完成确认人id
	private Date confirm_time;               //完成确认时间
	private Integer allow_circulate;              //允许流转
	private Integer allow_assign;                 //允许转办
	/**
	 * Unlike the Integer flags above, this one is a String, so callers read it as text, and null
	 * means it was never set.
	 */
	private String is_html;              //是否HTML

	/**
	 * Each getter and setter from here on reads or writes its field directly, with no copy and no
	 * validation.
	 */
	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}
	
	public Integer getTemplate_id() {
		return template_id;
	}

	public void setTemplate_id(Integer template_id) {
		this.template_id = template_id;
	}

	public Integer getSender_id() {
		return sender_id;
	}

	public void setSender_id(Integer sender_id) {
		this.sender_id = sender_id;
	}

	public String getSender_name() {
		return sender_name;
	}

	public void setSender_name(String sender_name) {
		this.sender_name = sender_name;
	}

	public Date getSendtime() {
		return sendtime;
	}

	public void setSendtime(Date sendtime) {
		this.sendtime = sendtime;
	}

	public Integer getReceivers_count() {
		return receivers_count;
	}

	public void setReceivers_count(Integer receivers_count) {
		this.receivers_count = receivers_count;
	}

	public Integer getReceive_count() {
		return receive_count;
	}

	public void setReceive_count(Integer receive_count) {
		this.receive_count = receive_count;
	}

	public Integer getRead_count() {
		return read_count;
	}

	public void setRead_count(Integer read_count) {
		this.read_count = read_count;
	}


	public Integer getFeedback_count() {
		return feedback_count;
	}

	public void setFeedback_count(Integer feedback_count) {
		this.feedback_count = feedback_count;
	}

	public Date getRequire_finish_time() {
		return require_finish_time;
	}

	public void setRequire_finish_time(Date require_finish_time) {
		this.require_finish_time = require_finish_time;
	}

	public Date getActual_finish_time() {
		return actual_finish_time;
	}

	public void setActual_finish_time(Date actual_finish_time) {
		this.actual_finish_time = actual_finish_time;
	}

	public Integer getStatus() {
		return status;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public Integer getAttach_count() {
		return attach_count;
	}

	public void setAttach_count(Integer attach_count) {
		this.attach_count = attach_count;
	}

	public String getVoice_code() {
		return voice_code;
	}

	public void setVoice_code(String voice_code) {
		this.voice_code = voice_code;
	}

	public Integer getVoice_seconds() {
		return voice_seconds;
	}

	public void setVoice_seconds(Integer voice_seconds) {
		this.voice_seconds = voice_seconds;
	}

	public Integer getPhoto_count() {
		return photo_count;
	}

	public void setPhoto_count(Integer photo_count) {
		this.photo_count = photo_count;
	}

	public Integer getDiscuss_count() {
		return discuss_count;
	}

	public void setDiscuss_count(Integer discuss_count) {
		this.discuss_count = discuss_count;
	}

	public String getBarcode() {
		return barcode;
	}

	public void setBarcode(String barcode) {
		this.barcode = barcode;
	}
	
	public String getLocation_longitude() {
		return location_longitude;
	}

	public void setLocation_longitude(String location_longitude) {
		this.location_longitude = location_longitude;
	}

	public String getLocation_latitude() {
		return location_latitude;
	}

	public void setLocation_latitude(String location_latitude) {
		this.location_latitude = location_latitude;
	}

	public String getLocation_address() {
		return location_address;
	}

	public void setLocation_address(String location_address) {
		this.location_address = location_address;
	}

	public String getReceivers_name() {
		return receivers_name;
	}

	public void setReceivers_name(String receivers_name) {
		this.receivers_name = receivers_name;
	}

	public String getReceivers_id() {
		return receivers_id;
	}

	public void setReceivers_id(String receivers_id) {
		this.receivers_id = receivers_id;
	}

	public Integer getAllow_reply() {
		return allow_reply;
	}

	public void setAllow_reply(Integer allow_reply) {
		this.allow_reply = allow_reply;
	}

	public Integer getAllow_forward() {
		return allow_forward;
	}

	public void setAllow_forward(Integer allow_forward) {
		this.allow_forward = allow_forward;
	}


	public Integer getConfirm_finish() {
		return confirm_finish;
	}

	public void setConfirm_finish(Integer confirm_finish) {
		this.confirm_finish = confirm_finish;
	}

	public Integer getConfirmer_id() {
		return confirmer_id;
	}

	public void setConfirmer_id(Integer confirmer_id) {
		this.confirmer_id = confirmer_id;
	}

	public Date getConfirm_time() {
		return confirm_time;
	}

	public void setConfirm_time(Date confirm_time) {
		this.confirm_time = confirm_time;
	}

	public Integer getAllow_circulate() {
		return allow_circulate;
	}

	public void setAllow_circulate(Integer allow_circulate) {
		this.allow_circulate = allow_circulate;
	}

	public Integer getAllow_assign() {
		return allow_assign;
	}

	public void setAllow_assign(Integer allow_assign) {
		this.allow_assign = allow_assign;
	}

	public String getIs_html() {
		return is_html;
	}

	public void setIs_html(String is_html) {
		this.is_html = is_html;
	}
}
