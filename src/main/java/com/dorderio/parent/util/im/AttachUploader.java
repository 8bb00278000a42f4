/*
 * Uploads a local file as an attachment over a raw TCP connection on a background thread, and
 * reports each stage to a listener. upload() sends a JSON request framed by IMPackage with the
 * file's name, code and size and the target record. It waits for the server to answer with the
 * plain line ok, streams the file in 1024-byte chunks over the same socket, and then reads one
 * more line as a JSON result. There is no retry or resume: each call to upload starts again from
 * byte zero.
 */
package com.dorderio.parent.util.im;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.dorderio.parent.MeansApplication;
import com.dorderio.parent.im.IMPackage;
import com.dorderio.parent.im.messages.ResponseMsg;
import com.dorderio.parent.im.messages.UploadAttachMsg;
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
 * 附件上传器
 */
public class AttachUploader implements Runnable {

    private Thread threadMain;
    private Socket socket;

    public MeansApplication app;

    /**
     * 要上传的文件名
     */
    public String fileName;
    public String fileCode;
    public String appCode;
    public int appDataId;
    public boolean onlyOne;

    /**
     * Taken from File.length() when upload starts, not in the constructor; File.length() returns 0
     * for a file that does not exist.
     */
    public long fileSize;

    private UploadAttachListener listener;

    /**
     * 初始化附件上传器
     * @param app MeansApplication 应用程序实例
     * @param appCode String AppCode
     * @param fileName String 文件本地地址
     * @param fileCode String 文件编码
     * @param appDataId 要上传附件所在业务记录ID
     * @param onlyOne boolean 业务记录只允许上传一个附件
     */
    public AttachUploader(MeansApplication app, String appCode, String fileName, String fileCode,
                          int appDataId,boolean onlyOne){
        this.app = app;
        this.fileName = fileName;
        this.appCode = appCode;
        this.appDataId = appDataId;
        this.fileCode = fileCode;
        this.onlyOne = onlyOne;
        this.listener = new UploadAttachListener(this);
    }

    /**
     * 开始上传
     */
    public void start(){
        threadMain = new Thread(this);
        threadMain.start();
    }

    @Override
    public void run() {
        try {
            this.upload();
        } catch(Exception exp){
            // Exceptions from opening the file or parsing the final reply end here, after upload's
            // finally block has closed the socket.
            System.out.println("上传文件时发生意外错误："+exp.getMessage());
            if (this.listener != null) {
                listener.onError(exp.getMessage());
            }
        }
    }

    /**
     * 执行上传
     * @throws Exception 执行出错
     */
    public void upload() throws Exception {
        //建立连接
        socket = new Socket();
        socket.connect(new InetSocketAddress(
                InetAddress.getByName(app.getTcpServerAddr()), app.getTcpServerPort()), 10000);
        try {
            if (listener != null) {
                listener.onConnected();
            }

            //发送请求
            UploadAttachMsg msg = new UploadAttachMsg();
            msg.setAppCode(this.appCode);
            msg.setSessionId(this.app.getSessionId());
            File file = new File(this.fileName);
            msg.setFileName(file.getName());
            msg.setFileCode(this.fileCode);
            // The size is read once here and sent in the request; the send loop below stops once
            // this many bytes have been counted.
            this.fileSize = file.length();
            msg.setFileSize(this.fileSize);
            msg.setAppDataId(this.appDataId);
            msg.setOnlyOne(this.onlyOne);
            OutputStream os = socket.getOutputStream();
            os.write(IMPackage.encode(1, (new Gson()).toJson(msg).getBytes()));
            os.flush();
            //获取服务器回复
            BufferedReader br = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            String ret = br.readLine();
            Utility.DebugMsg(ret);
            // Only the exact text ok starts the transfer; any other reply line is passed unchanged
            // to onError.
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
                    // The loop also ends when the session id becomes empty, and the server's final
                    // reply is still read afterwards.
                    while (readcount < fileSize && !TextUtils.isEmpty(this.app.getSessionId())) {
                         //读取输入流填充缓存
                        int readRet = fin.read(bytes, 0, bytes.length);
                        // A -1 before fileSize bytes have been read means the file gave fewer
                        // bytes than the length taken at the start; the loop polls every 50 ms
                        // instead of failing at once.
                        if (readRet == -1) {
                            // 判断文件已读完毕
                            if (readcount == fileSize) {
                                break;
                            } else {
                                System.out.println("已上传文件大小与文件实际大小不一致。");
                                // 检查已读等待时间
                                long waited = new Date().getTime() - lastReadDate.getTime();
                                // The wait is measured from the last chunk that was read, because
                                // lastReadDate is reset after each successful read. So a stall of
                                // roughly 600 polls of 50 ms ends the loop, not a slow upload as a
                                // whole, and the server reply is still read after the break.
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
                    // 操作是否成功
                    ResponseMsg msgRet = Utility.CreateGson().fromJson(result, ResponseMsg.class);
                    // Only the code of the final line is checked; code 0 produces no callback here
                    // apart from onFinish below.
                    if(msgRet.getCode()!=0){
                        Utility.DebugMsg(msgRet.getMessage());
                        if (listener != null) {
                            listener.onError(msgRet.getMessage());
                        }
                    }

                } finally {
                    fin.close();
                }
            } else {
                if (listener != null) {
                    listener.onError(ret);
                }
            }
        } finally{
            socket.close();
        }

        // 执行完成事件
        if (listener != null) {
            // Reached whenever upload returns without throwing, so it also follows a refused
            // request or a nonzero result code, not only a success.
            listener.onFinish();
        }

    }

}
