/*
 * Relays each stage of one attachment upload as an app-local broadcast tagged with the local code,
 * so receivers can tell concurrent uploads apart. onStart resets the stored percentage, so it
 * should come before any onProgress call. Each upload should then end with either onFinish or
 * onError.
 */
package com.dorderio.parent.util.listener;

import android.content.Context;

import com.google.gson.Gson;
import com.dorderio.parent.util.BroadcastHelper;
import com.dorderio.parent.util.Utility;

public class HttpUploadAttachListener {
	
	String appCode;
	String localCode;
	public long fileSize;
	Context context;
	
	private Gson gson ;

	private double progress;

	public HttpUploadAttachListener(String appCode,String localCode,long fileSize,Context context){

		this.appCode = appCode;
		this.localCode = localCode;
		this.fileSize = fileSize;
		this.context = context;

		this.gson = Utility.CreateGson();

	}

	public void onConnected() {

		Utility.DebugMsg("连接服务器成功");

	}

	public void onStart() {
		Utility.DebugMsg("开始上传，文件大小：" + fileSize);
		progress = 0;
		BroadcastHelper.getInstance().sendNativeBroadcast(context,"com.dorderio.parent.attachHttpUploadStart", this.localCode);
	}

	public void onProgress(long uploadSize) {

		Utility.DebugMsg("已上传：" + uploadSize);
		// Whole-percent progress comes from long division before widening to double. For example,
		// 512 of 2048 bytes gives 51200 / 2048 = 25, sent as "localCode,25.0".
		progress = uploadSize * 100 / this.fileSize;  
		BroadcastHelper.getInstance().sendNativeBroadcast(context,"com.dorderio.parent.attachHttpUploadProgress", this.localCode + "," + this.progress);

	}

	public void onFinish(String fileCode,String fileId) {

		Utility.DebugMsg("上传完毕。");
		// Only the finish broadcast carries appCode and the server's fileCode and fileId. The key
		// array and the value array line up by position, so their order must stay matched.
		BroadcastHelper.getInstance().sendNativeBroadcast(context,"com.dorderio.parent.attachHttpUploadFinish",
				new String[]{"appCode","args","fileCode","fileId"},
				new String[]{this.appCode,this.localCode,fileCode, fileId});

	}

	public void onError(String errMsg) {

		Utility.DebugMsg("发生错误：" + errMsg);
		BroadcastHelper.getInstance().sendNativeBroadcast(context,"com.dorderio.parent.attachHttpUploadFail",
				this.localCode);

	}

}
