package com.dorderio.parent.audio;

/**
 * 录音接口--(录音策略)
 * 
 */
public interface RecordStrategy {
	/****** 录音操作 *******/

	/**
	 * 录音准备
	 */
	void ready();
	
	
	/**
	 * 开始录音
	 */
	void start();
	
	/**
	 * 停止录音
	 */
	void stop();
	/*********** 录音的一些反馈信息 ************/
	/**
	 * 获取录音文件的存储路径，如果录音尚未开始或还未正常关闭，路径可能不存在
	 * @return
	 */
	String getFilePath();
	
	/**
	 * 获取录音的音量
	 * @return
	 */
	double getAmplitude();
	
	/**
	 * 删除旧录音文件
	 */
	void deleteOldFile();
 
	
}
