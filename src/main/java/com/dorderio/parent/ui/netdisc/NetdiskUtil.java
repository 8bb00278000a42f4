/*
 * Wraps the two save-to-disk requests: each public method builds or takes an argument map and
 * passes it to one private method. That method sends the request on a new thread and turns the
 * reply into a result code for the listener.
 */
package com.dorderio.parent.ui.netdisc;

import android.content.Context;

import com.dorderio.parent.MeansApplication;
import com.dorderio.parent.util.ServerHelper;
import com.dorderio.parent.util.Utility;

import java.util.HashMap;

/**
 * 另存到网盘。请求在工作线程中发出，结果从该线程回调：0 成功，-1 服务器拒绝（message 为原因），
 * -2 请求出错（message 为异常信息，可能为空）。
 */
public class NetdiskUtil {

	public interface OnNetdiskResultListener {
		void onResult(int code, String message);
	}

	private MeansApplication app;

	public NetdiskUtil(Context context) {
		this.app = Utility.GetApplication(context);
	}

	/**
	 * 把聊天文件存入网盘：args 带 folderId 和 msgId
	 */
	public void saveAsNetdisk(int look, HashMap<String, Object> args, OnNetdiskResultListener listener) {
		request(look, "saveChatFile", args, listener);
	}

	/**
	 * 把附件（按文件编号）存入网盘的 folderId 文件夹
	 */
	public void saveAsNetdisk(int look, int folderId, String fileCode, OnNetdiskResultListener listener) {
		HashMap<String, Object> args = ServerHelper.createArgsMap(app, true);
		args.put("folderId", folderId);
		args.put("fileCode", fileCode);
		request(look, "saveAttach", args, listener);
	}

	// look 1 为公共文件，其余为个人文件
	private void request(final int look, final String service, final HashMap<String, Object> args,
			final OnNetdiskResultListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HashMap<String, Object> resMap = ServerHelper.RequestService("netdisk",
							(look == 1 ? "public/" : "personal/") + service, args, app);
					// Only the code string 0 counts as success; a missing code throws and is
					// reported as -2.
					if (resMap.get("code").toString().equals("0")) {
						listener.onResult(0, null);
					} else {
						// A rejection with no message gets a fixed fallback text instead of null.
						listener.onResult(-1, resMap.get("message") == null ? "保存失败" : resMap.get("message").toString());
					}
				} catch (Exception ex) {
					Utility.DebugError(ex);
					listener.onResult(-2, ex.getMessage());
				}
			}
		}).start();
	}
}
