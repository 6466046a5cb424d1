/*
 * Runs MainActivity under Robolectric with native graphics, the ShadowICameraOperation camera and
 * ShadowPreviewSurface, whose static posted field holds a drawn preview bitmap. Each test opens
 * the screen and acts through its buttons or the camera's own keys. It then polls with
 * SetActivityTest.await until frames, files, toasts, logs or stored preferences show the result.
 * Both shadows keep static state, which setUp clears before every test. tearDown destroys the
 * screen when the test has not, so capture and command threads stop between tests.
 */
package com.tallator.activity;

import static com.tallator.activity.SetActivityTest.await;
import static com.tallator.activity.SetActivityTest.prefs;
import static com.tallator.activity.SetActivityTest.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.tallator.config.PathConfig;
import com.tallator.config.SwitchConfig;
import com.toydemo.activity.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import standin.ShadowICameraOperation;
import standin.ShadowPreviewSurface;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowPreviewSurface.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        ShadowICameraOperation.reset();
        ShadowPreviewSurface.posted = null;
    }

    @After
    public void tearDown() {
        // This is skipped when the test already destroyed the screen itself.
        if (!controller.get().isDestroyed()) controller.pause().stop().destroy();
    }

    private MainActivity open() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    private static File folder(String name) {
        // Uses the same root as the app, so it follows PathConfig.sdcardItem; photos go under
        // WIFIVIEW/PHOTOS and videos under WIFIVIEW/VIDEOS.
        return new File(new PathConfig(RuntimeEnvironment.getApplication()).getRootPath(), "WIFIVIEW/" + name);
    }

    private static String resolution() {
        // The screen stores the frame size as text in the form width*height, for example 640*480.
        return prefs("StringDefaultResolution").getString("StringDefaultResolution", null);
    }

    /** The red of the preview's pixel at the left or the right edge, halfway down. */
    private static int redAt(boolean left) {
        Bitmap shown = ShadowPreviewSurface.posted;
        // Samples 2 pixels in from the left edge or 3 in from the right: for a width of 640, that
        // is x 2 or x 637.
        return Color.red(shown.getPixel(left ? 2 : shown.getWidth() - 3, shown.getHeight() / 2));
    }

    @Test
    public void previewDrawsFramesAndStoresTheirSize() throws Exception {
        open();
        await(() -> "640*480".equals(resolution()) && ShadowPreviewSurface.posted != null);
        // The camera's frames have a white strip over the left eighth on a blue ground, so red is
        // near 255 at the left and near 0 at the right; the thresholds allow for JPEG loss.
        assertTrue(redAt(true) > 200);
        assertTrue(redAt(false) < 60);
        // Changing the camera's size mid-stream makes the next frames 1280*720, and the stored
        // resolution must follow them.
        ShadowICameraOperation.width = 1280;
        ShadowICameraOperation.height = 720;
        await(() -> "1280*720".equals(resolution()));
    }

    @Test
    public void previewIsMirroredWhileTurnSwitchIsOn() throws Exception {
        new SwitchConfig(RuntimeEnvironment.getApplication()).writeTurnLeftRight(true);
        open();
        await(() -> ShadowPreviewSurface.posted != null);
        // Mirrored, the white strip ends up at the right edge.
        assertTrue(redAt(false) > 200);
        assertTrue(redAt(true) < 60);
    }

    @Test
    public void photoIsSavedAsJpeg() throws Exception {
        open().findViewById(R.id.iv_Photo).performClick();
        File photos = folder("PHOTOS");
        // Waits for the whole file: it shows as soon as it is opened.
        await(() -> photos.list() != null && photos.list().length == 1
                && BitmapFactory.decodeFile(photos.listFiles()[0].getPath()) != null);
    }

    @Test
    public void videoRecordsFirstFrameAndStream() throws Exception {
        MainActivity activity = open();
        activity.findViewById(R.id.iv_Video).performClick();
        await(() -> string(R.string.str_main_recordstart).equals(ShadowToast.getTextOfLatestToast()));
        // Lets a few frames, at about 15 a second, into the recording before it is stopped.
        Thread.sleep(300);
        activity.findViewById(R.id.iv_Video).performClick();
        await(() -> string(R.string.str_main_videosaved).equals(ShadowToast.getTextOfLatestToast()));
        File[] videos = folder("VIDEOS").listFiles();
        assertEquals(1, videos.length);
        String time = videos[0].getName();
        // Each recording is a folder named by its time, holding time.jpg with the first frame and
        // time.avi with the stream.
        assertNotNull(BitmapFactory.decodeFile(new File(videos[0], time + ".jpg").getPath()));
        assertTrue(new File(videos[0], time + ".avi").length() > 0);
    }

    @Test
    public void cameraKeysTakePhotoAndStartAndStopVideo() throws Exception {
        open();
        // pressKey queues a key-down and a key-up report; code 1 takes a photo, so the PHOTOS
        // folder appearing shows the key was read.
        ShadowICameraOperation.pressKey(1);
        await(() -> folder("PHOTOS").list() != null);
        ShadowICameraOperation.pressKey(2);
        await(() -> string(R.string.str_main_recordstart).equals(ShadowToast.getTextOfLatestToast()));
        ShadowICameraOperation.pressKey(2);
        await(() -> string(R.string.str_main_videosaved).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void uartLoopLogsCameraAnswerAndStopsWithScreen() throws Exception {
        open();
        // The camera's UART echoes each payload, so each matching log line is one round trip of
        // the seven-byte payload.
        await(() -> uartAnswers() > 0);
        controller.pause().stop().destroy();
        long answers = uartAnswers();
        // At most the answer already under way; a running loop gives two in this time.
        Thread.sleep(1200);
        assertTrue(uartAnswers() <= answers + 1);
    }

    private static long uartAnswers() {
        return ShadowLog.getLogsForTag("ICameraOperation").stream()
                .filter(log -> log.msg.equals("data len:7 data:abcdefg")).count();
    }

    @Test
    public void captureRetriesEndWithScreenWhileCameraIsOff() throws Exception {
        // Offline, every iCameraServerStart fails, so a count above one shows that capture
        // retries.
        ShadowICameraOperation.online = false;
        open();
        await(() -> ShadowICameraOperation.serverStarts > 1);
        controller.pause().stop().destroy();
        Thread.sleep(200);
        // After destroy and 200 ms to settle, the start count must stay the same for another 300
        // ms.
        int starts = ShadowICameraOperation.serverStarts;
        Thread.sleep(300);
        assertEquals(starts, ShadowICameraOperation.serverStarts);
    }

    @Test
    public void settingsOpensSetActivity() {
        MainActivity activity = open();
        activity.findViewById(R.id.iv_Settings).performClick();
        // Going to settings finishes this screen.
        assertTrue(activity.isFinishing());
        assertEquals(SetActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void photoWithoutCardShowsNoSpaceAndSavesNothing() throws Exception {
        // The removable card is chosen but none is present, so the photo ends in the no-space
        // toast of message 18.
        new SwitchConfig(RuntimeEnvironment.getApplication()).writeSdcardChoose(true);
        open().findViewById(R.id.iv_Photo).performClick();
        await(() -> string(R.string.str_main_nospace).equals(ShadowToast.getTextOfLatestToast()));
        // This restores the static default, which this class's setUp does not reset, and points
        // folder at the built-in card for the check.
        PathConfig.sdcardItem = PathConfig.SdcardSelector.BUILT_IN;
        assertFalse(folder("PHOTOS").exists());
    }
}
