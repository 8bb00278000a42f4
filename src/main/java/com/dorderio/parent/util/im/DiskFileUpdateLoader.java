/*
 * Uploads a replacement for an existing network-disk file over a raw TCP connection on a
 * background thread, and reports each stage to a listener. upload() picks a public or personal
 * service name from look, sends a JSON request framed by IMPackage with the file id, name and
 * size, and waits for the server to answer with the plain line ok. It then streams the file in
 * 1024-byte chunks over the same socket and parses one more line as a NetdiskResponseMsg, keeping
 * a successful result in nrm. isError gates onFinish, so onFinish fires only when neither reply
 * reported an error.
 */
package com.dorderio.parent.util.im;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.dorderio.parent.MeansApplication;
import com.dorderio.parent.im.IMPackage;
import com.dorderio.parent.im.messages.NetdiskResponseMsg;
import com.dorderio.parent.im.messages.ResponseMsg;
import com.dorderio.parent.im.messages.UpdateFileMsg;
import com.dorderio.parent.util.Utility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Date;

/**
 * 网盘文件上传器
 */
public class DiskFileUpdateLoader implements Runnable {

    private Thread threadMain;
    private Socket socket;

    public MeansApplication app;

    /**
     * 要上传的文件名
     */
    public String fileName;
    public String fileCode;
    /**
     * Only the value 1 selects the public service name; every other value selects the personal
     * one.
     */
    public int look;
    /**
     * The id of the disk file being replaced; it is sent in the request as fileId.
     */
    public int id;
    public long fileSize;
    /**
     * Set only when the final reply has code 0; it stays null after a refusal, a failed result or
     * an exception.
     */
    public NetdiskResponseMsg nrm;
    private UpdateFileListener listener;

    /**
     * 网盘文件上传器
     *
     * @param app      MeansApplication 应用程序实例
     * @param look     Integer 挂载类型，1为公共网盘，其他为私人网盘
     * @param fileName String 文件本地存储路径
     * @param fileCode String 文件编码
     * @param fileId   int 文件ID
     */
    public DiskFileUpdateLoader(MeansApplication app, int look, String fileName, String fileCode, int fileId) {
        this.app = app;
        this.fileName = fileName;
        this.fileCode = fileCode;
        this.id = fileId;
        this.look = look;
        this.listener = new UpdateFileListener(this);
    }

    /**
     * 开始上传
     */
    public void start() {
        this.threadMain = new Thread(this);
        this.threadMain.start();
    }

    public void run() {
        try {
            this.upload();
        } catch (Exception exp) {
            System.out.println("上传文件时发生意外错误：" + exp.getMessage());
            if (this.listener != null) {
                listener.onError(exp.getMessage());
            }
        }
    }

    /**
     * 执行上传
     *
     * @throws Exception 执行出错
     */
    public void upload() throws Exception {
        boolean isError = false;
        // 建立连接
        socket = new Socket();
        socket.connect(new InetSocketAddress(
                InetAddress.getByName(app.getTcpServerAddr()), app.getTcpServerPort()), 10000);
        try {
            if (listener != null) {
                listener.onConnected();
            }
            // 发送上传命令
            // 根据挂载类型，确定操作名称
            String serviceName = "personal/updateFile";
            // 公共网盘
            if (look == 1) {
                serviceName = "public/updateFile";
            }
            // 组建上传请求内容
            UpdateFileMsg msg = new UpdateFileMsg(serviceName);
            msg.setSessionId(this.app.getSessionId());
            msg.setFileId(this.id);
            // 获取文件名
            File file = new File(this.fileName);
            msg.setFileName(file.getName());
            // Read once here; the send loop stops once this many bytes have been written, and
            // File.length() returns 0 for a file that does not exist.
            this.fileSize = file.length();
            msg.setFileSize(this.fileSize);
            OutputStream os = socket.getOutputStream();
            os.write(IMPackage.encode(1, (new Gson()).toJson(msg).getBytes()));
            os.flush();

            // 获取服务器回复
            BufferedReader br = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            String ret = br.readLine();
            Utility.DebugMsg(ret);
            // err starts as the raw reply, so a reply without a parsable JSON object is still
            // reported word for word.
            String err = ret;
            ResponseMsg mRet = null;
            // Only a { that is not at position 0 leads to stripping and parsing, so a reply that
            // starts with { leaves mRet null. After stripping, ret begins with { and can never
            // equal ok.
            if(ret.contains("{")&&ret.indexOf("{")!=0){
                ret = ret.substring(ret.indexOf("{"),ret.length());
                mRet = Utility.CreateGson().fromJson(ret, ResponseMsg.class);
            }
            // Only the exact line ok starts the transfer. For example, a reply of the form
            // err{...} is cut down to its JSON part, and that object's message goes to onError
            // below.
            if(ret.equals("ok")){
                if (listener != null) {
                    listener.onStart();
                }

                //服务器准备好接受文件，开始上传
                FileInputStream fin = new FileInputStream(this.fileName);
                long readcount = 0;
                try {
                    byte[] bytes = new byte[1024];
                    Date lastReadDate = new Date();
                    while (readcount < fileSize && !TextUtils.isEmpty(this.app.getSessionId())) {
                        // 读取输入流填充缓存
                        int readRet = fin.read(bytes, 0, bytes.length);
                        // A -1 before fileSize bytes have been read means the file gave fewer
                        // bytes than the length taken at the start; reading is retried every 50
                        // ms.
                        if (readRet == -1) {
                            // 判断文件已读完毕
                            if (readcount == fileSize) {
                                break;
                            } else {
                                System.out.println("已上传文件大小与文件实际大小不一致。");
                                // 检查已读等待时间
                                long waited = new Date().getTime() - lastReadDate.getTime();
                                // Measured from the last successful read, so about 600 idle polls
                                // end the loop. isError stays false here, so the server's final
                                // reply still decides whether onFinish fires.
                                if (waited > 30000) {
                                    if (listener != null) {
                                        listener.onError("上传失败，读取数据超时。");
                                    }
                                    break;
                                }
                            }
                            // 等待
                            Thread.sleep(50);
                            continue;
                        }
                        // 读取到缓存，更新当前读取时间
                        lastReadDate = new Date();
                        //把缓存里的数据写入上传流
                        os.write(bytes, 0, readRet);
                        //当前读取计数递增
                        readcount = readcount+readRet;
                        if (listener != null) {
                            listener.onProgress(readcount);
                        }
                    }

                    // 获取服务器回复
                    BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    String result = reader.readLine();
                    Utility.DebugMsg(result);
                    // Drops any text before the first {, so that Gson parses only the JSON object.
                    if(result.indexOf("{")!=0){
                        result = result.substring(result.indexOf("{"),result.length());
                    }
                    // 操作是否成功
                    NetdiskResponseMsg msgRet = Utility.CreateGson().fromJson(result, NetdiskResponseMsg.class);
                    if(msgRet.getCode()!=0){
                        Utility.DebugMsg(msgRet.getMessage());
                        if (listener != null) {
                            listener.onError(msgRet.getMessage());
                        }
                        isError = true;
                    }else{
                        // The public field nrm is the only place this class keeps the server's
                        // successful result.
                        this.nrm = msgRet;
                    }
                } finally {
                    fin.close();
                }
            } else {
                // When a JSON message was parsed from the first reply, it replaces the raw line as
                // the error text.
                if(mRet!=null){
                    err = mRet.getMessage();
                }

                Utility.DebugMsg(err);
                if (listener != null) {
                    listener.onError(err);
                }

                isError = true;
            }
        } finally {
            socket.close();
        }

        // 执行完成事件
        if (!isError) {
            if (listener != null) {
                listener.onFinish();
            }
        }

    }

}
