/*
 * Sends configuration commands to a Wi-Fi camera over two channels and reports each outcome to a
 * caller-supplied Handler as a message code. sendCMD goes through the native methods of
 * ICameraOperation, while sendCommand writes text or byte payloads on this class's own UDP socket
 * through senddata. Both run the exchange on a new thread and return before it finishes. The
 * constructor builds the ICameraOperation, opens the UDP socket and starts a resolution query, so
 * the handler gets a 35 or 36 message soon after construction. A successful name change is saved
 * to SharedPreferences, and stopSocket releases both channels.
 */
package com.zennora.icamera;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.tallator.config.HandlerParams;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;

/**
 * Socket发送命令类
 */
public class CmdSocket {

    private static final String TAG = "CmdSocket";
    //CMD命令
    public static final int CMD_SET_WIFI_NAME = 1;
    /**
     * The CMD_ values are the codes that sendCMD and sendCommand switch on; sendCommand acts only
     * on 1 to 4 and sends nothing for the others, while sendCMD also handles 8 and 9.
     */
    public static final int CMD_SET_WIFI_PASSWORD = 2;
    public static final int CMD_SET_WIFI_CLEAR_PASSWORD = 3;
    public static final int CMD_SET_REBOOT = 4;
    public static final int CMD_SET_CAMERA_RESOLUTION = 8;
    public static final int CMD_GET_CAMERA_RESOLUTION = 9;

    //udp通信socket
    private DatagramSocket udpsocket = null;
    private InetAddress Inetaddress = null;
    private DatagramPacket sendpacket = null;
    private String cmdString = null;
    /**
     * Payload buffer for the clear-password command; sendCommand rewrites all 14 bytes before each
     * send, and, like cmdString, it is shared by every worker thread sendCommand starts.
     */
    private byte[] cmdBuffer = new byte[14];
    private Context context;
    private ICameraOperation iCameraOperation;
    private Handler handler;
    private ArrayList<String> params = new ArrayList<String>();

    /**
     * ICameraOperation is built first because sendCMD relies on its native methods, and socketinit
     * must run before senddata can use udpsocket. The closing resolution query runs on its own
     * thread, so the constructor returns without waiting for the camera.
     */
    public CmdSocket(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
        iCameraOperation = new ICameraOperation(context, handler);
        this.iCameraOperation.iCameraInitSocket();
        socketinit();
        sendCMD(CMD_GET_CAMERA_RESOLUTION, null, null, 0, 0, 0);
    }


    /**
     * Returns true at once on every call, so the result never reflects the command; outcomes
     * arrive only as handler messages. For each set command, success means the native call
     * returned a positive number, which sends 33; anything else sends 34.
     */
    public boolean sendCMD(final int cmdType, final String wifiName, final String password, final int frameRate, final int width, final int height) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                switch (cmdType) {
                    case CMD_SET_WIFI_NAME:
                        if (iCameraOperation.sendChangeName(wifiName) > 0) {
                            handler.sendEmptyMessage(33);
                            // Saved only after the native call reports success, so
                            // getDefaultWifiName keeps the old name when the change fails.
                            setDefaultWifiName(wifiName);
                        } else {
                            handler.sendEmptyMessage(34);
                        }
                        break;
                    case CMD_SET_WIFI_PASSWORD:
                        if (iCameraOperation.sendChangePassword(password) > 0)
                            handler.sendEmptyMessage(33);
                        else
                            handler.sendEmptyMessage(34);
                        break;
                    case CMD_SET_WIFI_CLEAR_PASSWORD:
                        if (iCameraOperation.sendClearPassword() > 0)
                            handler.sendEmptyMessage(33);
                        else
                            handler.sendEmptyMessage(34);
                        break;
                    case CMD_SET_REBOOT:
                        int ret = iCameraOperation.sendReboot();
                        Log.d(TAG, "ret:" + ret);
                        if (ret > 0)
                            handler.sendEmptyMessage(33);
                        else
                            handler.sendEmptyMessage(34);
                        break;
                    case CMD_SET_CAMERA_RESOLUTION:
                        if (iCameraOperation.sendChangeResolution(width, height, 25) > 0)
                            handler.sendEmptyMessage(33);
                        else
                            handler.sendEmptyMessage(34);
                        break;
                    case CMD_GET_CAMERA_RESOLUTION:
                        // Each query hands the handler a list of its own.
                        ArrayList<String> params = new ArrayList<String>();
                        // Expected layout: byte 0 holds the record count, then 5 bytes per record
                        // (width low, width high, height low, height high, fps), so record i
                        // starts at index i*5+1.
                        byte[] buf_tmp = iCameraOperation.getResolution();
                        if (buf_tmp != null && buf_tmp.length > 0) {
                            int count = buf_tmp[0];
                            // Stops at the announced count or when the record's last byte, index
                            // i*5+5, would not fit in the array. For example, an 11-byte array
                            // announcing 3 records yields records 0 and 1 only, since record 2
                            // would need index 15.
                            for (int i = 0; i < count && i * 5 + 5 < buf_tmp.length; i++) {
                                Log.e(TAG, "2222222222222");
                                // The low byte goes through byteToInt so values above 127 stay
                                // positive: bytes 0x80, 0x02 give 128 + (2 << 8) = 640, and 0xE0,
                                // 0x01 give 224 + 256 = 480.
                                int width = byteToInt(buf_tmp[i * 5 + 1]) + (buf_tmp[i * 5 + 2] << 8);
                                int height = byteToInt(buf_tmp[i * 5 + 3]) + (buf_tmp[i * 5 + 4] << 8);
                                int fps = buf_tmp[i * 5 + 5];
                                // Only "W*H" strings such as "640*480" reach the handler; the fps
                                // byte is logged.
                                params.add(width + "*" + height);
                                Log.e(TAG, Integer.toString(width) + "*" + height + " " + fps);

                            }
                            // A non-empty reply sets both HandlerParams flags and sends code 35
                            // with the list of sizes as obj. A null or empty reply clears them and
                            // sends 36 with an empty list.
                            HandlerParams.isGaoPaiYi = true;
                            HandlerParams.isOtherGaoPaiYi = true;
                            Message msg = new Message();
                            msg.obj = params;
                            msg.what = 35;
                            handler.sendMessage(msg);
                            Log.e(TAG, "3333333333333");
                        } else {
                            HandlerParams.isGaoPaiYi = false;
                            HandlerParams.isOtherGaoPaiYi = false;
                            Message msg = new Message();
                            msg.obj = params;
                            msg.what = 36;
                            handler.sendMessage(msg);
                            Log.e(TAG, "444444444444444");
                        }
                        break;
                    default:
                        break;
                }
            }
        }).start();
        return true;
    }

    /**
     * Maps a signed byte to 0..255: values 0..127 are kept, negatives get 256 added, so (byte)
     * 0xFF, which is -1, becomes 255.
     */
    private static int byteToInt(byte x) {
        int i = x;
        if (i < 0) {
            i += 256;
        }
        return i;
    }

    /**
     * 发送命令
     *
     * @param type
     * @param wifiName
     * @param password
     */
    public void sendCommand(final int type, final String wifiName, final String password, final int frameRate, final int width, final int height) {
        // Works like sendCMD but uses senddata on this class's UDP socket. Each branch builds a
        // payload and sends 0 to the handler when the camera answers, or 1 on failure or timeout.
        new Thread(new Runnable() {

            @Override
            public void run() {
                switch (type) {
                    case CMD_SET_WIFI_NAME:
                        cmdString = "APNAME=" + wifiName;
                        if (senddata(cmdString.getBytes()) > 0) {
                            handler.sendEmptyMessage(0);
                            setDefaultWifiName(wifiName);
                        } else {
                            handler.sendEmptyMessage(1);
                        }
                        break;
                    case CMD_SET_WIFI_PASSWORD:
                        cmdString = "APPASS=" + password;
                        if (senddata(cmdString.getBytes()) > 0)
                            handler.sendEmptyMessage(0);
                        else
                            handler.sendEmptyMessage(1);
                        break;
                    case CMD_SET_WIFI_CLEAR_PASSWORD:
                        cmdBuffer[0] = 67;
                        cmdBuffer[1] = 108;
                        cmdBuffer[2] = 101;
                        cmdBuffer[3] = 97;
                        cmdBuffer[4] = 114;
                        cmdBuffer[5] = 80;
                        cmdBuffer[6] = 97;
                        cmdBuffer[7] = 115;
                        cmdBuffer[8] = 115;
                        cmdBuffer[9] = 95;
                        cmdBuffer[10] = 95;
                        cmdBuffer[11] = 95;
                        cmdBuffer[12] = 95;
                        cmdBuffer[13] = 95;
                        if (senddata(cmdBuffer) > 0)
                            handler.sendEmptyMessage(0);
                        else
                            handler.sendEmptyMessage(1);
                        break;
                    case CMD_SET_REBOOT:
                        cmdString = "RestartServer_";
                        if (senddata(cmdString.getBytes()) > 0)
                            handler.sendEmptyMessage(0);
                        else
                            handler.sendEmptyMessage(1);
                        break;
                }
            }
        }).start();

    }

    /**
     * socket初始化
     */
    private void socketinit() {
        // Either failure is only logged, leaving udpsocket or Inetaddress null for later sends.
        try {
            udpsocket = new DatagramSocket();
            Log.e("", " Socket 创建成功！");
        } catch (SocketException e) {
            Log.e("", " Socket 创建失败！");
            e.printStackTrace();
        }

        try {
            // The camera's address; the system property icamera.address points it elsewhere.
            Inetaddress = InetAddress.getByName(System.getProperty("icamera.address", "192.168.10.123"));
            Log.e("", "Inetaddress 创建成功！");
        } catch (UnknownHostException e) {
            Log.e("", "Inetaddress 创建失败！");
            e.printStackTrace();
        }
    }

    /**
     * socket发送数据
     *
     * @param buffer
     * @return
     */
    public int senddata(byte[] buffer) {
        // Returns 1 only when some reply packet arrives within 500 ms of sending to port 50000.
        // Any IOException gives 0, and the reply's content is logged, not checked.
        int result = 0;

        try {
            sendpacket = new DatagramPacket(buffer,
                    buffer.length, Inetaddress, 50000);
            udpsocket.send(sendpacket);

            byte[] getBuffer = new byte[1024];
            DatagramPacket getPacket = new DatagramPacket(getBuffer,
                    getBuffer.length);

            // The timeout is set before receive so that a silent camera cannot block the worker
            // thread indefinitely. The resulting SocketTimeoutException is an IOException and
            // lands in the catch below.
            udpsocket.setSoTimeout(500);
            udpsocket.receive(getPacket);

            // Only the received length is decoded, not the whole 1024-byte buffer.
            String backMessage = new String(getBuffer, 0, getPacket.getLength());
            Log.e("", backMessage);

            result = 1;
        } catch (IOException e) {
            Log.e("", "connect failed!");

            result = 0;
        }
        return result;
    }

    /**
     * 停止socket
     */
    public void stopSocket() {
        // Closes the native command socket, then the UDP socket; udpsocket stays null if
        // socketinit failed, hence the check.
        if (iCameraOperation != null)
            iCameraOperation.iCameraCloseSocket();
        if (udpsocket != null)
            udpsocket.close();
    }

    /**
     * 设置默认WiFi名称
     *
     * @param wifiName WiFi名称
     */
    public void setDefaultWifiName(String wifiName) {
        // The save is synchronous and blocks the calling thread.
        SharedPreferences sp = context.getSharedPreferences("DefaultWifiName", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        edit.putString("DefaultWifiName", wifiName);
        edit.commit();
    }

    /**
     * 获取默认WiFi名称
     *
     * @return
     */
    public String getDefaultWifiName() {
        SharedPreferences sp_string = context.getSharedPreferences("DefaultWifiName", Context.MODE_PRIVATE);
        // Reads the key that setDefaultWifiName writes, returning "WiFi_View" when no name has
        // been saved.
        return sp_string.getString("DefaultWifiName", "WiFi_View");
    }


}
