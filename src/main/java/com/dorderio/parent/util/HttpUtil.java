/*
 * Fetches text and downloads files over HttpURLConnection. RequestService is a static request that
 * returns the response body as one string. downloadFromUrl streams a URL into a file and reports
 * start, whole-percent steps and finish to an HttpFileListener. It returns the outcome as a map
 * with a "code" entry and, on failure or cancel, a "message". Another thread stops a running
 * download by setting isCancel, and progress holds the last percent reported.
 */
package com.dorderio.parent.util;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

public class HttpUtil {
	/**
	 * Checked after each read in downloadFromUrl; set it to true to stop the copy.
	 */
	public boolean isCancel;
	private double progress;

	/**
	 * @param servicePath
	 *            地址路径
	 */
	public static String RequestService(String servicePath) throws Exception {
		// readLine drops line breaks, so a body of "a\nb" comes back as "ab". An IOException is
		// replaced by a generic Exception with a fixed message, and the connection is disconnected
		// in either case.
		HttpURLConnection con = null;
		
		try {
			URL url = new URL(servicePath);
			con = (HttpURLConnection) url.openConnection();
			con.connect();
			BufferedReader br = new BufferedReader(new InputStreamReader(
					con.getInputStream()));

			StringBuffer strBuffer = new StringBuffer();

			String readline;
			while ((readline = br.readLine()) != null) {
				strBuffer.append(readline);
			}
			String ret = strBuffer.toString();
			br.close();
			return ret;
		} catch (IOException e) {
			Utility.DebugError(e);
			throw new Exception("网络连接失败，请稍后再试！");
		} finally{
			if(con != null){
				con.disconnect();
			}
		}
	}

	/**
	 * 从网络下载文件
	 * 
	 * @param downloadUrl 下载地址
	 * @param filePath 文件保存路径和名字
	 * @param listener 监听器
	 */
	public HashMap<String, Object> downloadFromUrl(String downloadUrl,
			String filePath, HttpFileListener listener) throws Exception {
		// Result codes: "0" for success; "-1" with a message for cancel or failure; otherwise the
		// HTTP status as text, for example "404". The listener gets onFinish on those failures
		// too.
		HashMap<String, Object> resMap = new HashMap<String, Object>();
		try {
			URL url = new URL(downloadUrl);
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.setDoInput(true); // 允许输入流，即允许下载
			con.setDoOutput(false); // 不允许输出流，即不允许上传
			con.setRequestMethod("GET");
			con.setUseCaches(false); // 不使用缓冲
			con.setConnectTimeout(10000);
			con.connect();
			// This is -1 when the server sends no length. The percent math below then turns
			// negative, so no percent progress is reported.
			int fileSize = con.getContentLength();
			int code = con.getResponseCode();
			if (code == HttpURLConnection.HTTP_OK) {
				byte[] bytes = new byte[1024];
				long readcount = 0; // 已经下载的数据长度
				int len;
				InputStream is = con.getInputStream();
				FileOutputStream fos = new FileOutputStream(filePath);
				try {
					Utility.DebugMsg("开始下载，文件大小：" + fileSize);
					if (listener != null) {
						listener.onStart();
					}
					// The read runs before the flag check, so a block read after cancel is dropped
					// without being written.
					while ((len = is.read(bytes)) != -1 && !isCancel) {
						fos.write(bytes, 0, len);
						readcount += len;
						if (listener != null) {
							Utility.DebugMsg("已下载：" + readcount);
							// Integer percent math: with fileSize 2048 and readcount 1024,
							// 100*1024/2048 is 50. Against a stored 0 the gap is at least 1, so
							// "50.0" is reported.
							if (100 * readcount / fileSize - progress >= 1) {
								progress = 100 * readcount / fileSize;
								listener.onProgress(progress + "");
							}
						}
					}
					// onFinish fires only after the full length is read, or, when the length is
					// unknown, when the loop ended without a cancel.
					if (readcount == fileSize || (fileSize < 0 && !isCancel)) {
						Utility.DebugMsg("下载完毕。");
						if (listener != null) {
							listener.onFinish();
						}
					}
					is.close();
					fos.flush();
					if (!isCancel) {
						resMap.put("code", "0");
					} else {
						resMap.put("code", "-1");
						resMap.put("message", "下载已取消");
					}
				} catch (Exception e) {
					e.printStackTrace();
					resMap.put("code", "-1");
					resMap.put("message", "网络连接失败，请稍后再试");
				} finally {
					fos.close();
				}
			} else {
				if (listener != null) {
					listener.onFinish();
				}
				// For a non-200 status no file is opened, and the status code is returned.
				resMap.put("code", code + "");
			}
		} catch (Exception e) {
			if (listener != null) {
				listener.onFinish();
			}
			resMap.put("code", "-1");
			resMap.put("message", "网络连接失败，请稍后再试");
		}
		return resMap;
	}

	public interface HttpFileListener {
		void onStart();

		void onProgress(String progress);

		void onFinish();
	}

}
