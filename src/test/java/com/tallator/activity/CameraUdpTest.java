/*
 * Drives CmdSocket and ICameraOperation over real UDP on the loopback address, with a local
 * DatagramSocket playing the camera at the port the code sends to. Every message the code posts to
 * the handler is recorded by its code. The tests check the rename text on the wire and that the
 * name is stored only when an answer comes. They also check that a raw buffer reaches port 60034
 * byte for byte.
 */
package com.tallator.activity;

import static com.tallator.activity.SetActivityTest.await;
import static org.junit.Assert.assertEquals;

import android.os.Handler;
import android.os.Looper;

import com.zennora.icamera.CmdSocket;
import com.zennora.icamera.ICameraOperation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The plain UDP paths, with the camera's address at 127.0.0.1 (surefire's argLine). */
@RunWith(RobolectricTestRunner.class)
public class CameraUdpTest {
    /**
     * Message codes in arrival order: 0 follows a rename the camera answered, and 1 follows one it
     * did not.
     */
    private final List<Integer> answers = new CopyOnWriteArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper(), msg -> answers.add(msg.what));

    /** A camera on this machine at the given port; returns the text of the first packet it gets. */
    private static String receive(DatagramSocket camera, boolean answer) throws Exception {
        DatagramPacket packet = new DatagramPacket(new byte[64], 64);
        camera.setSoTimeout(5000);
        camera.receive(packet);
        // The reply goes to the address and port taken from the received packet, so it reaches the
        // sender's socket whatever local port it bound.
        if (answer) camera.send(new DatagramPacket(new byte[] {'O', 'K'}, 2, packet.getSocketAddress()));
        // Only the received length is decoded, and anything past 64 bytes is cut by the packet
        // buffer.
        return new String(packet.getData(), 0, packet.getLength());
    }

    @Test
    public void renameArrivesAndIsStoredWhenCameraAnswers() throws Exception {
        try (DatagramSocket camera = new DatagramSocket(50000, InetAddress.getLoopbackAddress())) {
            CmdSocket socket = new CmdSocket(RuntimeEnvironment.getApplication(), handler);
            socket.sendCommand(CmdSocket.CMD_SET_WIFI_NAME, "Attic", null, 0, 0, 0);
            assertEquals("APNAME=Attic", receive(camera, true));
            // The name is stored just after the answer is handed on.
            await(() -> answers.contains(0) && "Attic".equals(socket.getDefaultWifiName()));
            socket.stopSocket();
        }
    }

    @Test
    public void renameFailsAndIsNotStoredWithoutAnswer() throws Exception {
        CmdSocket socket = new CmdSocket(RuntimeEnvironment.getApplication(), handler);
        socket.sendCommand(CmdSocket.CMD_SET_WIFI_NAME, "Attic", null, 0, 0, 0);
        // Nothing listens on port 50000 in this test, so no answer comes. Code 1 must arrive
        // within await's five seconds, and the name stays at the default WiFi_View.
        await(() -> answers.contains(1));
        assertEquals("WiFi_View", socket.getDefaultWifiName());
        socket.stopSocket();
    }

    @Test
    public void sendDataBufferDeliversItsBytes() throws Exception {
        try (DatagramSocket camera = new DatagramSocket(60034, InetAddress.getLoopbackAddress())) {
            ICameraOperation operation = new ICameraOperation(RuntimeEnvironment.getApplication(), handler);
            // 54098 may still be held by an earlier screen's ICameraOperation in this JVM.
            operation.createSocket(0);
            operation.sendDataBuffer("get_key_______".getBytes());
            assertEquals("get_key_______", receive(camera, false));
            operation.stopCapture();
        }
    }
}
