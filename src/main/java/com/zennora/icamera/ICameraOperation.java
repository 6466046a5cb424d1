/*
 * Wraps the native camera library and runs the background loops that use it. startCapture's thread
 * starts the native server, then pulls frames, draws each on the SurfaceView and, when flags set
 * by takePhoto or startVideoRecord are up, saves a photo or feeds a recording thread. getKeyStatus
 * polls the camera keys and clicks the ImageViews from setKeyValue through keyHandler, and
 * startCmdThread exchanges command data every half second. The capture and key loops share isStop,
 * so stopCapture ends both. setParams must come before startCapture, since the capture loop uses
 * the SurfaceView and PathConfig unchecked.
 */
package com.zennora.icamera;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;

import com.tallator.config.PathConfig;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * 功能：视频实时抓取，实时录像，以及相关的命令socket
 */
public class ICameraOperation {
    private static final String TAG = "ICameraOperation";

    static {
        // Both libraries load when the class is first initialized, openal before icamera; if
        // either cannot be loaded, initialization fails with UnsatisfiedLinkError.
        System.loadLibrary("openal");
        System.loadLibrary("icamera");
    }

    private PathConfig mPathConfig;
    private SurfaceView mSurfaceView;
    private Handler handler;
    private Thread captureThread;
    private Thread cmdThread;
    private boolean isResolution = false;
    /**
     * Read by both the capture loop and the key loop. stopCapture sets it and startCapture clears
     * it, so after a stop getKeyStatus only keeps polling once startCapture has run again.
     */
    private boolean isStop = false;
    private boolean isStopCmd = false;
    /**
     * These flags are set from the caller's thread by takePhoto and startVideoRecord, then read
     * and cleared by the capture thread.
     */
    private boolean need_take_photo = false;
    private boolean need_take_video = false;
    private boolean isRecording = false;
    /**
     * has_new_frame and recordData form a one-slot handoff from the capture thread to the
     * recording thread. A newer frame replaces an unconsumed one, so each 20 ms poll records only
     * the latest frame.
     */
    private boolean has_new_frame = false;
    private byte[] recordData = null;

    private final String parentName = "WIFIVIEW";
    private String photoName;
    private String videoName;
    /**
     * Lets message 20 go out only for the first frame this instance ever decodes; nothing sets it
     * back to true.
     */
    private boolean is_first_enter = true;

    /* native方法*/
    public native int iCameraGetTotalFrame();

    public native byte[] iCameraGetOneFrame(int index);

    public native byte[] iCameraGetOneSecond(double index);

    public native double iCameraGetTotalTime();

    public native byte[] iCameraGetVoice(double time);

    /**
     * Returns the resolution table that CmdSocket parses: a count byte followed by 5-byte records.
     */
    public native byte[] getResolution();

    public native void iCameraOpenVoice();

    public native void iCameraWriteData(byte t[]);

    public native void iCameraCloseVoice();

    public native void iCameraOpenFile(String name);

    public native void iCameraCloseFile();

    public native int iCameraInitSocket();

    public native int iCameraServerStart();

    public native void iCameraServerStop();

    /**
     * Returns one encoded frame, or null or empty when none is ready, in which case the capture
     * loop sleeps 5 ms.
     */
    public native byte[] iCameraGetFrame();

    public native byte[] iCameraGetCmdData();

    public native void iCameraRecSetParams(int width, int height, int framerate);

    public native void iCameraRecStart(String path);

    public native void iCameraRecInsertData(byte data[], int size);

    public native void iCameraRecStop();

    public native void iCameraInsertCmdData(byte data[], int size, int agreeNum, byte commandType);

    public native int iCameraCloseSocket();

    /**
     * CmdSocket treats a positive return from each send* method as success.
     */
    public native int sendChangeName(String s);

    public native int sendChangePassword(String s);

    public native int sendChangeResolution(int width, int height, int m_nRate);

    public native int sendClearPassword();

    public native int sendReboot();

    /**
     * Bound to port 54098 in the constructor; sendDataBuffer sends from it and stopCapture closes
     * it.
     */
    private DatagramSocket socket = null;
    private DatagramSocket voiceSocket = null;
    private InetAddress Inetaddress = null;
    // The camera's address; the system property icamera.address points it elsewhere.
    private String cameraAddress = System.getProperty("icamera.address", "192.168.10.123");
    private Context context;
    private ImageView wifi_Coantec_Photo;
    private ImageView wifi_Coantec_Video;

    /**
     * These are the arg1 codes keyHandler switches on; getKeyStatus maps the Photo_Key and
     * Video_Key poll results to them.
     */
    private static final int Photo_Key_Down = 0x06;
    private static final int Video_Key_Down = 0x07;
    byte keybuf[] = new byte[14];
    byte receiver_key[] = new byte[12];
    private byte save_key_index = 0;
    /**
     * These are the values of getTakePhotoVideo that mean the photo or the video key was pressed;
     * any other value is ignored.
     */
    private int Photo_Key = 1;
    private int Video_Key = 2;

    private boolean has_first_get = false;

    private Thread getDataThread = null;

    /**
     * 构造方法
     *
     * @param context
     * @param handler
     */
    public ICameraOperation(Context context, Handler handler) {
        // Initializes the native socket, then binds the UDP socket on 54098 and resolves the
        // camera address through createSocket.
        this.context = context;
        this.iCameraInitSocket();
        this.handler = handler;
        createSocket(54098);
    }

    /**
     * surfaceView控件
     *
     * @param mSurfaceView
     */
    public void setParams(SurfaceView mSurfaceView, Handler handler, PathConfig mPathConfig) {
        this.mSurfaceView = mSurfaceView;
        this.handler = handler;
        this.mPathConfig = mPathConfig;
    }

    /**
     * Rewrites all 14 bytes of the keybuf field before each send, so nothing from an earlier use
     * carries over.
     */
    private void sendKeyCommand() {
        keybuf[0] = 'g';
        keybuf[1] = 'e';
        keybuf[2] = 't';
        keybuf[3] = '_';
        keybuf[4] = 'k';
        keybuf[5] = 'e';
        keybuf[6] = 'y';
        keybuf[7] = '_';
        keybuf[8] = '_';
        keybuf[9] = '_';
        keybuf[10] = '_';
        keybuf[11] = '_';
        keybuf[12] = '_';
        keybuf[13] = '_';
        sendDataBuffer(keybuf);
    }

    /**
     * Sends to port 60034 on the camera address and returns quietly when the socket was never
     * created. An IOException, such as one from a socket that stopCapture already closed, is only
     * logged.
     */
    public void sendDataBuffer(byte[] buffer) //发送函数
    {
        if (null == socket) {
            return;
        }

        try {
            DatagramPacket sendpacket = new DatagramPacket(buffer,
                    buffer.length, Inetaddress, 60034);
            socket.send(sendpacket);

        } catch (IOException e) {
            Log.e("", "connect failed!");
            e.printStackTrace();
        }
    }

    /**
     * 视频实时抓取线程
     */
    public void startCapture() {
        // A new thread starts only when none is alive, so repeated calls never run two frame
        // loops.
        if (captureThread == null || !captureThread.isAlive()) {
            // Cleared before the thread starts, so a stopCapture right after this call holds.
            isStop = false;

            captureThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Retries every 100 ms until the server reports a positive result or the
                    // capture is stopped.
                    int ret = iCameraServerStart();
                    while (ret <= 0 && !isStop) {
                        ret = iCameraServerStart();
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // For each frame the loop decodes it, stores its size, draws it, then acts on
                    // the photo and video flags. Frames that fail to decode are skipped
                    // completely.
                    while (!isStop) {
                        byte[] data = iCameraGetFrame();
                        if (null != data && data.length > 0) {

                            Bitmap bmp = BitmapFactory.decodeByteArray(data,
                                    0, data.length);
                            if (bmp != null) {
                                // The size string, such as "640*480", is committed to preferences
                                // and sent as message 36 for every decoded frame, not only when it
                                // changes.
                                String s = "" + bmp.getWidth() + "*" + bmp.getHeight();
                                setDefaultResolution(s);
                                sendHandlerMessage(36, s);
                                if (is_first_enter == true) {
                                    handler.sendEmptyMessage(20);
                                    is_first_enter = false;
                                }

                                mSurfaceView.SetBitmap(bmp);

                                if (need_take_photo == true) {
                                    // The undecoded frame bytes go to savePhoto under
                                    // WIFIVIEW/PHOTOS with the name takePhoto chose, and clearing
                                    // the flag limits this to one frame per request.
                                    mPathConfig.savePhoto(parentName + "/PHOTOS", photoName, data);
                                    need_take_photo = false;
                                }

                                if (need_take_video == true) {
                                    // The first frame after a recording request starts the
                                    // recorder and sets isRecording. The same frame and all later
                                    // ones then pass through setRecordData.
                                    if (isRecording == false) {
                                        isRecording = true;
                                        startRecordThread(data, data.length);

                                    }
                                    setRecordData(data, data.length);
                                }
                            }
                        } else {
                            // This back-off keeps the loop from spinning while no frame is
                            // available.
                            try {
                                Thread.sleep(5);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    isStop = true;
                    // Stopping the native server happens on this thread once the loop ends.
                    iCameraServerStop();
                }
            });

            captureThread.start();
        }
    }

    public void getKeyStatus() {
        // The same single-thread guard as startCapture applies here.
        if (getDataThread == null || !getDataThread.isAlive()) {
            getDataThread = new Thread() {

                @Override
                public void run() {
                    // This loop has no sleep, so its pace depends entirely on how long
                    // getTakePhotoVideo takes to return.
                    while (!isStop) {
                        int ret = getTakePhotoVideo();
                        getTakePhotoVideo();
                        // Key events go through keyHandler so that performClick runs on that
                        // handler's thread instead of this polling thread.
                        if (Photo_Key == ret) {
                            sendMessage(Photo_Key_Down);
                            Log.e(TAG, "photo_key_Down");
                        } else if (Video_Key == ret) {
                            sendMessage(Video_Key_Down);
                        }
                    }

                    isStop = true;
                    iCameraServerStop();

                }
            };

            getDataThread.start();
        }


    }

    /**
     * Drops the message when no handler is set; Message.obtain reuses pooled messages.
     */
    private void sendHandlerMessage(int what, Object obj) {
        if (null != handler) {
            Message message = Message.obtain();
            message.what = what;
            message.obj = obj;
            handler.sendMessage(message);
        }
    }

    /**
     * Uses arg1, not what, because keyHandler switches on arg1.
     */
    private void sendMessage(int what) {
        Message message = Message.obtain();
        message.arg1 = what;
        keyHandler.sendMessage(message);
    }

    /**
     * 建立SOCKET
     *
     * @param port
     */
    public void createSocket(int port) {
        // Either failure is only printed and leaves socket or Inetaddress null; sendDataBuffer
        // then returns early when the socket is null.
        try {
            socket = new DatagramSocket(port);
        } catch (SocketException e) {
            e.printStackTrace();
        }

        try {
            Inetaddress = InetAddress.getByName(cameraAddress);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
    }

    private void createVoiceSocket(int port) {
        try {
            socket = new DatagramSocket(port);
        } catch (SocketException e) {
            e.printStackTrace();
        }

        try {
            Inetaddress = InetAddress.getByName(cameraAddress);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
    }

    public void takePhoto() {
        // Proceeds only when PathConfig reports more than 100 available; otherwise it sends
        // message 18 and no photo is taken.
        if (mPathConfig.getSdcardAvilibleSize() > 100) {
            /* 以时间拍照名称 */
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
            long time = System.currentTimeMillis();
            Date curDate = new Date(time);
            String timeString = format.format(curDate);
            // The name is the current time as yyyyMMddHHmmss plus .jpg, so two requests within the
            // same second produce the same name.
            photoName = timeString + ".jpg";
            // Set once the name is there: the capture thread saves as soon as it sees the flag.
            need_take_photo = true;
        } else {
            handler.sendEmptyMessage(18);
        }
    }

    /**
     * 开始录像
     */

    public void startVideoRecord() {
        if (mPathConfig.getSdcardAvilibleSize() > 300) {
            // Only raises the flag; recording starts in the capture thread with the next decoded
            // frame. It needs more than 300 available, where takePhoto needs 100.
            need_take_video = true;
        } else {
            handler.sendEmptyMessage(18);
        }
    }

    /**
     * 停止录像
     */
    public void stopVideoRecord() {
        // Clearing isRecording lets the recording loop end within one 20 ms poll and send 17.
        // iCameraRecStop runs right away on the caller's thread.
        isRecording = false;
        need_take_video = false;
        iCameraRecStop();
    }

    private void setRecordData(byte[] data, int size) {
        // Empty frames are ignored, and the array reference is stored, not copied.
        if (data.length > 0) {
            has_new_frame = true;
            recordData = data;
        }

    }

    private void startRecordThread(byte[] imageData, int imageSize) {
        // 拍照名称
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        long time = System.currentTimeMillis();
        Date curDate = new Date(time);
        String timeString = format.format(curDate);

        // Both names share one timestamp, so the first-frame JPEG and the .avi end up together in
        // WIFIVIEW/VIDEOS/<timestamp>/.
        photoName = timeString + ".jpg";
        videoName = timeString + ".avi";
        // 保存第一帧照片
        mPathConfig.savePhoto(parentName + "/VIDEOS/" + timeString, photoName, imageData);
        //获取视频保存路径
        String videoPath = mPathConfig.getRootPath() + "/" + parentName + "/VIDEOS/" + timeString + "/" + videoName;
        Log.e(TAG, videoPath);
        // Message 16 goes out before the recorder starts, and message 17 follows when the
        // recording loop ends.
        handler.sendEmptyMessage(16);
        // 设置录像参数: the size of the first frame
        Bitmap firstFrame = BitmapFactory.decodeByteArray(imageData, 0, imageSize);
        // The capture thread calls this only after the same bytes decoded to a Bitmap, so this
        // decode repeats a successful one. The recorder takes the first frame's width and height
        // at 15 fps.
        iCameraRecSetParams(firstFrame.getWidth(), firstFrame.getHeight(), 15);
        iCameraRecStart(videoPath);

        new Thread(new Runnable() {

            @Override
            public void run() {
                // Each 20 ms poll inserts the latest handed-off frame once, which allows at most
                // about 50 inserts per second. A camera that delivers frames more slowly gives
                // fewer.
                while (isRecording) {
                    if (has_new_frame) {
                        iCameraRecInsertData(recordData, recordData.length);
                        has_new_frame = false;
                    }
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                handler.sendEmptyMessage(17);
            }
        }).start();
    }

    /**
     * 停止视频实时抓取，录像等
     */
    public void stopCapture() {
        // Clears the photo and recording flags, then sets isStop; the loops stop at their next
        // isStop check, not at once. Once socket is closed, createSocket must run again before
        // sendDataBuffer can send.
        need_take_photo = false;
        need_take_video = false;
        isRecording = false;
        isStop = true;
        if (socket != null && !socket.isClosed())
            socket.close();
    }

    /**
     * 命令socket线程
     */
    public void startCmdThread() {
        if (cmdThread == null || !cmdThread.isAlive()) {
            // Cleared before the thread starts, so a stopCmdSocket right after this call holds.
            isStopCmd = false;
            // Each cycle queues a 7-byte payload with agreeNum 1 and type CMD_UART_SENDDATA, waits
            // 500 ms, then reads any reply. An empty read adds 30 ms, so a cycle takes about 500
            // or 530 ms.
            cmdThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (!isStopCmd) {
                        byte[] senddata = new byte[7];
                        senddata[0] = 'a';
                        senddata[1] = 'b';
                        senddata[2] = 'c';
                        senddata[3] = 'd';
                        senddata[4] = 'e';
                        senddata[5] = 'f';
                        senddata[6] = 'g';

                        iCameraInsertCmdData(senddata, senddata.length, 1, CMD_UART_SENDDATA);

                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                        }

                        byte[] data = iCameraGetCmdData();
                        if (data != null && data.length > 0) {
                            Log.e(TAG, "data len:" + data.length + " data:" + new String(data));
                        } else {
                            try {
                                Thread.sleep(30);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            });
            cmdThread.start();
        }
    }

    public void stopCmdSocket() {
        // The loop exits after finishing its current cycle.
        isStopCmd = true;
        iCameraCloseSocket();
    }

    /**
     * The no-argument Handler constructor runs during field initialization, so the handler binds
     * to the Looper of the thread that constructs ICameraOperation. That thread must have a
     * Looper, and the clicks run on it.
     */
    Handler keyHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // setKeyValue must have supplied both views before any key press reaches this switch.
            switch (msg.arg1) {
                case Photo_Key_Down:

                    wifi_Coantec_Photo.performClick();
                    break;
                case Video_Key_Down:
                    wifi_Coantec_Video.performClick();
                    break;

            }

        }
    };

    public void setKeyValue(ImageView wifi_Coantec_Photo, ImageView wifi_Coantec_Video) {
        this.wifi_Coantec_Photo = wifi_Coantec_Photo;
        this.wifi_Coantec_Video = wifi_Coantec_Video;

    }


    /**
     * Command type sent with the cmd thread's payload to iCameraInsertCmdData.
     */
    public static final byte CMD_UART_SENDDATA = 0X05;
    public static final byte CMD_UART_RECVDATA = 0X08;

    private void setDefaultResolution(String s) {
        // Stored under StringDefaultResolution in a preferences file of the same name. commit
        // writes synchronously, once per decoded frame, on the capture thread.
        SharedPreferences sp = context.getSharedPreferences("StringDefaultResolution", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        edit.putString("StringDefaultResolution", s);
        edit.commit();
    }

    /**********************************************************************
     * 摄像头按键监听 用于拍照 录像
     **********************************************************************/
    public static native int getTakePhotoVideo();

}
