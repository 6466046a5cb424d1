/*
 * Stand-in for the WiFi camera and its maker's JNI library (libicamera, libopenal), which can't be
 * had here. A Robolectric shadow of ICameraOperation's native methods, registered in
 * src/test/resources/robolectric.properties. It keeps one small camera's state in memory: online,
 * WiFi name and password, its resolutions, a JPEG stream, a Motion-JPEG recorder, a UART that
 * echoes, and key presses. Natives it leaves out return 0/null.
 */
package standin;

import com.zennora.icamera.ICameraOperation;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.imageio.ImageIO;

@Implements(ICameraOperation.class)
public class ShadowICameraOperation {
    /** Width, height and fps of each resolution the camera supports. */
    static final int[][] RESOLUTIONS = {{640, 480, 30}, {1280, 720, 25}, {1920, 1080, 15}};

    public static volatile boolean online;
    public static volatile boolean socketOpen;
    public static volatile String wifiName;
    public static volatile String password;
    public static volatile int reboots;
    public static volatile int width;
    public static volatile int height;
    /** Calls of iCameraServerStart, by every ICameraOperation. */
    public static volatile int serverStarts;
    /** Each ICameraOperation has its own stream, so one that stops late leaves the next alone. */
    private volatile boolean streaming;
    static long lastFrame;
    static int frameCount;
    static OutputStream recorder;
    static final Queue<byte[]> uart = new ConcurrentLinkedQueue<>();
    static final Queue<Integer> keys = new ConcurrentLinkedQueue<>();

    static {
        reset();
    }

    /** A camera as it comes: online, 640*480, nothing waiting. */
    public static void reset() {
        online = true;
        socketOpen = false;
        wifiName = null;
        password = null;
        reboots = 0;
        width = 640;
        height = 480;
        serverStarts = 0;
        uart.clear();
        keys.clear();
    }

    /** A press of the camera's own key: 1 photo, 2 video; it reports key-down and key-up. */
    public static void pressKey(int code) {
        keys.add(code);
        keys.add(code);
    }

    private static int ok() {
        return online ? 1 : 0;
    }

    @Implementation
    protected int iCameraInitSocket() {
        socketOpen = online;
        return ok();
    }

    @Implementation
    protected int iCameraCloseSocket() {
        socketOpen = false;
        return ok();
    }

    @Implementation
    protected int sendChangeName(String s) {
        if (online) wifiName = s;
        return ok();
    }

    @Implementation
    protected int sendChangePassword(String s) {
        if (online) password = s;
        return ok();
    }

    @Implementation
    protected int sendClearPassword() {
        if (online) password = null;
        return ok();
    }

    @Implementation
    protected int sendReboot() {
        if (online) reboots++;
        return ok();
    }

    /** CmdSocket passes the width first. */
    @Implementation
    protected int sendChangeResolution(int w, int h, int rate) {
        for (int[] r : RESOLUTIONS) {
            if (online && r[0] == w && r[1] == h) {
                width = w;
                height = h;
                return 1;
            }
        }
        return 0;
    }

    /** Byte 0 the count, then width low, width high, height low, height high, fps per entry. */
    @Implementation
    protected byte[] getResolution() {
        if (!online) return null;
        byte[] reply = new byte[1 + 5 * RESOLUTIONS.length];
        reply[0] = (byte) RESOLUTIONS.length;
        for (int i = 0; i < RESOLUTIONS.length; i++) {
            int[] r = RESOLUTIONS[i];
            reply[i * 5 + 1] = (byte) r[0];
            reply[i * 5 + 2] = (byte) (r[0] >> 8);
            reply[i * 5 + 3] = (byte) r[1];
            reply[i * 5 + 4] = (byte) (r[1] >> 8);
            reply[i * 5 + 5] = (byte) r[2];
        }
        return reply;
    }

    @Implementation
    protected int iCameraServerStart() {
        serverStarts++;
        streaming = online;
        return ok();
    }

    @Implementation
    protected void iCameraServerStop() {
        streaming = false;
    }

    /** A JPEG of the current resolution, about 15 a second: a white strip at the left on a changing ground. */
    @Implementation
    protected synchronized byte[] iCameraGetFrame() throws IOException {
        if (!streaming) return null;
        long wait = lastFrame + 66 - System.currentTimeMillis();
        if (wait > 0) {
            try {
                Thread.sleep(wait);
            } catch (InterruptedException e) {
                return null;
            }
        }
        lastFrame = System.currentTimeMillis();
        int n = frameCount++;
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0, 0, 64 + n * 8 % 192));
        g.fillRect(0, 0, width, height);
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, width / 8, height);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    /** Opens the file at path; the frames inserted next follow one another in it. */
    @Implementation
    protected void iCameraRecStart(String path) throws IOException {
        synchronized (ShadowICameraOperation.class) {
            recorder = new FileOutputStream(path);
        }
    }

    @Implementation
    protected void iCameraRecInsertData(byte[] data, int size) throws IOException {
        synchronized (ShadowICameraOperation.class) {
            if (recorder != null) recorder.write(data, 0, size);
        }
    }

    @Implementation
    protected void iCameraRecStop() throws IOException {
        synchronized (ShadowICameraOperation.class) {
            if (recorder != null) recorder.close();
            recorder = null;
        }
    }

    /** The camera's UART echoes each payload. */
    @Implementation
    protected void iCameraInsertCmdData(byte[] data, int size, int agreeNum, byte commandType) {
        uart.add(Arrays.copyOf(data, size));
    }

    @Implementation
    protected byte[] iCameraGetCmdData() {
        return uart.poll();
    }

    /** The next key report, or 0 after about 20 ms when none waits. */
    @Implementation
    protected static int getTakePhotoVideo() {
        Integer key = keys.poll();
        if (key != null) return key;
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return 0;
    }
}
