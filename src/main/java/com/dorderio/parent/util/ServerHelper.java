/*
 * Wraps the organisation server's HTTP calls on HttpURLConnection: JSON service calls, plain GETs,
 * and streamed file upload and download with progress. The map form of RequestService adds the
 * session, posts JSON through the string form, and checks for a "code" key. Sync and avatar
 * helpers build on it to refresh the organisation data held by MeansApplication. Upload and
 * download share copy for streaming, and resultMap for failure answers shaped like server replies.
 * Each request opens its own connection and disconnects it in finally, so no connection state is
 * shared between calls.
 */
package com.dorderio.parent.util;

import android.content.Context;
import android.text.TextUtils;

import com.dorderio.parent.MeansApplication;
import com.dorderio.parent.bean.CommonResult;
import com.dorderio.parent.db.Attachment;
import com.dorderio.parent.db.AttachmentDao;
import com.dorderio.parent.db.Local_user;
import com.dorderio.parent.util.listener.HttpUploadAttachListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;

/**
 * 组织服务器的 HTTP 接口：
 * 服务调用 POST [server_url]service/[module]/[path]，请求体为参数的 JSON（UTF-8），应答为一个 JSON 对象（code 为 "0" 表示成功，失败时有 message）；
 * 附件上传 POST [server_url]TaskMsgUpload?sessionId=&amp;appCode=&amp;appDataId=&amp;retainExt=&amp;fileName=，请求体为文件内容；
 * 附件下载 GET [server_url]TaskMsgDownload?fileCode=&amp;sessionId=[&amp;thumbnail=true]
 */
public class ServerHelper {

    /**
     * Milliseconds allowed to open a connection, used by every request here.
     */
    private static final int CONNECT_TIMEOUT = 10000;
    /**
     * Milliseconds allowed between bytes while reading. A stalled transfer throws an IOException
     * instead of blocking forever.
     */
    private static final int READ_TIMEOUT = 30000;

    /**
     * @param withSession 是否带上会话 sessionId
     */
    public static HashMap<String, Object> createArgsMap(MeansApplication app, boolean withSession) {
        HashMap<String, Object> args = new HashMap<String, Object>();
        if (withSession && !TextUtils.isEmpty(app.getSessionId()))
            args.put("sessionId", app.getSessionId());
        return args;
    }

    /**
     * 调用服务；参数中没有 sessionId 而已登录时带上当前会话
     */
    public static HashMap<String, Object> RequestService(String module, String path, HashMap<String, Object> args, MeansApplication app) throws Exception {
        // Copies args into a new map so that adding the session never changes the caller's map. A
        // sessionId the caller already put in wins.
        HashMap<String, Object> body = new HashMap<String, Object>();
        if (args != null)
            body.putAll(args);
        if (!body.containsKey("sessionId") && !TextUtils.isEmpty(app.getSessionId()))
            body.put("sessionId", app.getSessionId());
        String result = RequestService(module, path, Utility.CreateGson().toJson(body), app);
        HashMap<String, Object> resMap = Utility.CreateGson().fromJson(result, app.mapTypeToken);
        // Any parsed reply without "code" is rejected here, so callers can read "code" without a
        // containsKey check.
        if (resMap == null || !resMap.containsKey("code"))
            throw new Exception("服务器返回数据错误");
        return resMap;
    }

    /**
     * 以 JSON 文本为参数调用服务，返回应答的 JSON 文本
     */
    public static String RequestService(String module, String path, String jsonArgs, MeansApplication app) throws Exception {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(app.getServerUrl() + "service/" + module + "/" + path).openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            OutputStream os = conn.getOutputStream();
            // A null jsonArgs is sent as "{}" so the server always gets a JSON object.
            os.write((jsonArgs == null ? "{}" : jsonArgs).getBytes("UTF-8"));
            os.close();
            int status = conn.getResponseCode();
            // Status 400 and above is read from the error stream, so a JSON error reply such as
            // {code, message} still reaches the caller.
            InputStream is = status < 400 ? conn.getInputStream() : conn.getErrorStream();
            String result = is == null ? "" : readText(is);
            // A non-200 reply is returned when it looks like JSON, and rejected otherwise. For
            // example, a 500 with an HTML page throws "服务器错误：500".
            if (status != HttpURLConnection.HTTP_OK && !result.trim().startsWith("{"))
                throw new Exception("服务器错误：" + status);
            return result;
        } catch (IOException ex) {
            Utility.DebugError(ex);
            throw new Exception("网络连接失败，请稍后再试！");
        } finally {
            if (conn != null)
                conn.disconnect();
        }
    }

    /**
     * GET 一个完整地址，返回应答文本；失败时为 null
     */
    public static String RequestService(String url, MeansApplication app) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            // Any status other than 200 gives null, the same as a thrown exception, so callers
            // cannot tell the two apart.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
                return null;
            return readText(conn.getInputStream());
        } catch (Exception ex) {
            Utility.DebugError(ex);
            return null;
        } finally {
            if (conn != null)
                conn.disconnect();
        }
    }

    private static String readText(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int len;
        // Bytes are collected first and decoded once at the end. A multi-byte UTF-8 character
        // split across two reads therefore still decodes correctly.
        while ((len = is.read(buffer)) > 0) {
            out.write(buffer, 0, len);
        }
        // Closes the stream it was given, so callers must not read from it again.
        is.close();
        return out.toString("UTF-8");
    }

    // ------------------------------------------------------------ 组织结构

    /**
     * 从服务器（sys org/getStruct）取得组织结构，交给应用对象并保存
     *
     * @param force 保留调用方的写法；每次调用都向服务器取完整的组织结构
     */
    public static CommonResult syncOrgInfo(MeansApplication app, Context context, boolean force) {
        CommonResult result = new CommonResult();
        try {
            HashMap<String, Object> resMap = RequestService("sys", "org/getStruct", createArgsMap(app, true), app);
            // The code is compared as text, so both "0" and a numeric 0 from the JSON count as
            // success.
            if (resMap.get("code").toString().equals("0")) {
                // "code" and "message" are removed so the organisation data passed to setOrg holds
                // only the structure keys.
                resMap.remove("code");
                resMap.remove("message");
                app.setOrg(resMap);
                result.stateCode = CommonResult.StateOK;
            } else {
                result.stateCode = CommonResult.StateFail;
                result.message = String.valueOf(resMap.get("message"));
            }
        } catch (Exception ex) {
            Utility.DebugError(ex);
            result.stateCode = CommonResult.StateError;
            result.message = "同步组织结构失败：" + ex.getMessage();
        }
        return result;
    }

    /**
     * 组织变更消息（sys.orgChange）：重新同步组织结构，完成后广播 orgStructChange
     */
    public static void updateOrgStruct(final String appDataType, HashMap<String, Object> content, final Context context) {
        // Runs on a new thread because syncOrgInfo does blocking network I/O. The broadcast is
        // sent only after a successful sync.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Utility.DebugMsg("组织变更：" + appDataType);
                CommonResult result = syncOrgInfo(Utility.GetApplication(context), context, true);
                if (result.stateCode == CommonResult.StateOK)
                    BroadcastHelper.getInstance().sendNativeBroadcast(context, "com.dorderio.parent.orgStructChange", "");
            }
        }).start();
    }

    /**
     * 用户头像（head_id）有变化或本地没有时下载：本人存于 users/selfHead/用户id.timg，其他人存于 users/head/head_id.timg
     */
    public static void CheckUserHead(MeansApplication app, String userId, HashMap<String, Object> userMap) {
        try {
            Object headObj = userMap.get("head_id");
            // Missing, empty or non-positive head_id means no avatar, so nothing is downloaded. A
            // non-numeric value throws NumberFormatException, which is caught and logged below.
            if (headObj == null || TextUtils.isEmpty(headObj.toString()))
                return;
            int headId = Integer.parseInt(headObj.toString());
            if (headId <= 0)
                return;
            HashMap<String, Object> cached = null;
            HashMap<String, Object> users = (HashMap<String, Object>) app.getOrg().get("users");
            HashMap<String, Object> friends = (HashMap<String, Object>) app.getOrg().get("friends");
            // The cached record is looked up in users first and then in friends. The first match
            // is compared with the new head_id.
            if (users != null && users.containsKey(userId))
                cached = (HashMap<String, Object>) users.get(userId);
            else if (friends != null && friends.containsKey(userId))
                cached = (HashMap<String, Object>) friends.get(userId);
            // Compares as text. For example, cached 12 against new 15 gives changed = true, and a
            // user with no cached record always counts as changed.
            boolean changed = cached == null || cached.get("head_id") == null || !cached.get("head_id").toString().equals(headId + "");

            Local_user cu = app.getCurrentUser(false);
            String path;
            // The user's own avatar is saved under the user id, so a new picture overwrites the
            // same file. Others are saved under head_id, so each picture version gets its own
            // file.
            if (cu != null && userId.equals(cu.getUser_id() + ""))
                path = FileHelper.getCacheDir("users/selfHead/") + userId + ".timg";
            else
                path = FileHelper.getCacheDir("users/head/") + headId + ".timg";
            // Downloads when head_id changed or when the file is missing. userId must parse as an
            // int here, or the exception is only logged.
            if (changed || !new File(path).exists())
                IMHelper.downloadAttach(app, headId, null, path, "sys.userHead", Integer.parseInt(userId));
        } catch (Exception ex) {
            Utility.DebugError(ex);
        }
    }

    /**
     * 服务器时间：本地时间加登录时算出的误差
     */
    public static Date GetServerTime(MeansApplication app) {
        Local_user cu = app.getCurrentUser(false);
        // The offset is added to the epoch milliseconds. With no current user, local time is
        // returned unchanged.
        return new Date(System.currentTimeMillis() + (cu == null ? 0 : cu.getTimeDiff()));
    }

    // ------------------------------------------------------------ 文件上传下载

    /**
     * 上传附件到组织服务器，应答 {code, fileId, fileCode}
     */
    public static HashMap<String, Object> uploadAttach(String path, String appCode, int appDataId, boolean retainExt,
                                                       MeansApplication app, HttpUploadAttachListener listener) {
        // encode turns a null session or app code into an empty parameter. retainExt is written as
        // "true" or "false".
        String url = app.getServerUrl() + "TaskMsgUpload?sessionId=" + encode(app.getSessionId())
                + "&appCode=" + encode(appCode) + "&appDataId=" + appDataId + "&retainExt=" + retainExt;
        return upload(url, path, app, listener);
    }

    /**
     * 上传文件到给定地址（请求体为文件内容，文件名在参数 fileName 中），应答 {code, fileId, fileCode}
     */
    public static HashMap<String, Object> uploadToUrl(String url, String path, MeansApplication app, HttpUploadAttachListener listener) {
        return upload(url, path, app, listener);
    }

    private static HashMap<String, Object> upload(String url, String path, MeansApplication app, HttpUploadAttachListener listener) {
        HttpURLConnection conn = null;
        try {
            File file = new File(path);
            // Appends with "&" or "?" depending on whether the URL already has a query. For
            // example, "…/up" becomes "…/up?fileName=a.jpg".
            url += (url.contains("?") ? "&" : "?") + "fileName=" + encode(file.getName());
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            // Fixed-length mode sends Content-Length from file.length() and streams without
            // buffering the whole file. copy must therefore write exactly that many bytes.
            conn.setFixedLengthStreamingMode(file.length());
            conn.setRequestProperty("Content-Type", "application/octet-stream");
            OutputStream os = conn.getOutputStream();
            // onConnected and onStart fire after getOutputStream, once the connection is open and
            // before any file bytes are sent.
            if (listener != null) {
                listener.onConnected();
                listener.onStart();
            }
            copy(new FileInputStream(file), os, file.length(), listener);
            int status = conn.getResponseCode();
            InputStream is = status < 400 ? conn.getInputStream() : conn.getErrorStream();
            String text = is == null ? "" : readText(is);
            HashMap<String, Object> resMap = null;
            if (text.trim().startsWith("{"))
                resMap = Utility.CreateGson().fromJson(text, app.mapTypeToken);
            // A reply that is not JSON, or has no code, is replaced by the HTTP status. For
            // example, a 500 HTML page gives {code:"500", message:"上传失败：500"}. A 200 with a
            // non-JSON body gives code "200", which the check below treats as an error.
            if (resMap == null || !resMap.containsKey("code"))
                resMap = resultMap(status + "", "上传失败：" + status);
            if (listener != null) {
                // Only code "0" counts as success. fileCode and fileId are passed as text, and
                // become "null" when absent.
                if (resMap.get("code").toString().equals("0"))
                    listener.onFinish(String.valueOf(resMap.get("fileCode")), String.valueOf(resMap.get("fileId")));
                else
                    listener.onError(String.valueOf(resMap.get("message")));
            }
            return resMap;
        } catch (Exception ex) {
            Utility.DebugError(ex);
            if (listener != null)
                listener.onError(ex.getMessage());
            // Exceptions give code "-1" with the exception message, so callers can always read
            // "code".
            return resultMap("-1", ex.getMessage());
        } finally {
            if (conn != null)
                conn.disconnect();
        }
    }

    /**
     * GET 下载到 destPath，返回 {code:"0"}；HTTP 错误时 code 为状态码，异常时为 "-1" 并有 message
     */
    public static HashMap<String, Object> downloadFromUrl(String url, String destPath, MeansApplication app, HttpUploadAttachListener listener) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            int status = conn.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                if (listener != null)
                    listener.onError("下载失败：" + status);
                return resultMap(status + "", "下载失败：" + status);
            }
            // getContentLength is -1 when the server sends no length. copy then skips progress
            // reports, and fileSize is set to -1.
            long size = conn.getContentLength();
            if (listener != null) {
                listener.fileSize = size;
                listener.onConnected();
                listener.onStart();
            }
            File dest = new File(destPath);
            // Creates missing parent directories so the FileOutputStream below can open the
            // destination file.
            if (dest.getParentFile() != null)
                dest.getParentFile().mkdirs();
            // On a failure partway through, copy closes both streams, and the partly written file
            // is left at destPath.
            copy(conn.getInputStream(), new FileOutputStream(dest), size, listener);
            return resultMap("0", null);
        } catch (Exception ex) {
            Utility.DebugError(ex);
            if (listener != null)
                listener.onError(ex.getMessage());
            return resultMap("-1", ex.getMessage());
        } finally {
            if (conn != null)
                conn.disconnect();
        }
    }

    /**
     * 复制并关闭两个流；总长已知时每增加 1% 报告一次进度
     */
    private static void copy(InputStream in, OutputStream out, long total, HttpUploadAttachListener listener) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            long done = 0;
            long lastPercent = 0;
            int len;
            while ((len = in.read(buffer)) > 0) {
                out.write(buffer, 0, len);
                done += len;
                if (listener != null && total > 0 && done * 100 / total > lastPercent) {
                    lastPercent = done * 100 / total;
                    listener.onProgress(done);
                }
            }
            out.flush();
        } finally {
            // Both streams are closed even when reading or writing throws. Callers hand over
            // ownership of both.
            in.close();
            out.close();
        }
    }

    private static HashMap<String, Object> resultMap(String code, String message) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("code", code);
        // message is left out when null, so a later String.valueOf(map.get("message")) gives
        // "null".
        if (message != null)
            map.put("message", message);
        return map;
    }

    private static String encode(String value) {
        try {
            // Form-style UTF-8 encoding. A space becomes "+", and null becomes an empty parameter.
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (Exception ex) {
            return "";
        }
    }

    // ------------------------------------------------------------ 附件记录

    public static Attachment LoadAttachmentById(String fileCode, Context context) {
        // Looks up by primary key and returns null when no row matches.
        return DBHelper.getSession(context, true).getAttachmentDao().load(fileCode);
    }

    public static Attachment LoadAttachmentByServerId(int id, Context context) {
        // Matches on the server id, takes at most one row, and returns null when there is none.
        return DBHelper.getSession(context, true).getAttachmentDao().queryBuilder()
                .where(AttachmentDao.Properties.Server_id.eq(id)).limit(1).unique();
    }

    public static void UpdateAttachment(Attachment attachment, Context context) {
        // Replaces any existing row with the same key instead of failing on a duplicate.
        DBHelper.getSession(context, true).getAttachmentDao().insertOrReplace(attachment);
    }
}
