/*
 * Tests SetActivity against the ShadowICameraOperation camera and holds the helpers that
 * MainActivityTest reuses. await polls the main looper, open waits for the camera's resolution
 * answer, and awaitDialog reads and closes the next alert. The tests cover renaming and passwords
 * with their input checks, reboot, resolution, both switches and leaving the screen. Each checks
 * what reached the camera and what was stored. setUp clears the camera shadow and
 * PathConfig.sdcardItem, because both are static and outlive a single test.
 */
package com.tallator.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import com.tallator.config.HandlerParams;
import com.tallator.config.PathConfig;
import com.tallator.config.SwitchConfig;
import com.toydemo.activity.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import standin.ShadowICameraOperation;

@RunWith(RobolectricTestRunner.class)
public class SetActivityTest {
    @Before
    public void setUp() {
        ShadowICameraOperation.reset();
        PathConfig.sdcardItem = PathConfig.SdcardSelector.BUILT_IN;
    }

    /** Idles the main looper until cond holds, for up to five seconds. */
    static void await(BooleanSupplier cond) throws InterruptedException {
        // Runs 500 rounds of idling plus 10 ms sleeps, so at least five seconds pass before the
        // test fails. Each idle runs the work that camera threads posted to the main looper before
        // the condition is checked.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            Thread.sleep(10);
        }
        fail("timed out");
    }

    /** Opens the settings screen and waits for the camera's answer to its resolution query. */
    static SetActivity open() throws InterruptedException {
        boolean online = ShadowICameraOperation.online;
        // Sets the flag opposite to its expected final value, so the wait ends only once this
        // screen's own query has set it: true when a list comes back, false when the camera is
        // offline.
        HandlerParams.isGaoPaiYi = !online;
        SetActivity activity = Robolectric.buildActivity(SetActivity.class).setup().get();
        await(() -> HandlerParams.isGaoPaiYi == online);
        // The short sleep and the extra idle let messages posted right after the flag change run
        // before the test looks.
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The message of the dialog that shows next; it is closed. */
    static String awaitDialog() throws InterruptedException {
        // Waits for a dialog that is still showing, because getLatestAlertDialog keeps returning
        // the last one after it closes. Dismissing it here lets the next call wait for a new
        // dialog.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.dismiss();
        return shadowOf(dialog).getMessage().toString();
    }

    static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, 0);
    }

    static boolean shownOn(SetActivity activity, int id) {
        ImageView view = activity.findViewById(id);
        // True only when the drawable came from switch_on, which SwitchButton.setSwitchState uses
        // for true.
        return shadowOf(view.getDrawable()).getCreatedFromResId() == R.drawable.switch_on;
    }

    static void type(SetActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void openShowsSavedNameSwitchesAndCameraList() throws Exception {
        // These stored values are read when the screen opens: a name, resolution position 1 and
        // the turn switch set on.
        prefs("DefaultWifiName").edit().putString("DefaultWifiName", "Garden").commit();
        prefs("DefaultResolution").edit().putInt("DefaultResolution", 1).commit();
        new SwitchConfig(RuntimeEnvironment.getApplication()).writeTurnLeftRight(true);
        SetActivity activity = open();
        assertEquals("Garden", ((EditText) activity.findViewById(R.id.edt_Change_Name)).getText().toString());
        Spinner spinner = activity.findViewById(R.id.spin_resolution);
        // The list holds the camera's three resolutions, so position 1 is 1280*720.
        assertEquals(3, spinner.getCount());
        assertEquals("1280*720", spinner.getSelectedItem());
        assertTrue(shownOn(activity, R.id.switchBtn_TurnDirection));
        assertFalse(shownOn(activity, R.id.switchBtn_SdcardChoose));
        // A position saved from the longer fixed list: the first entry.
        prefs("DefaultResolution").edit().putInt("DefaultResolution", 5).commit();
        assertEquals("640*480", ((Spinner) open().findViewById(R.id.spin_resolution)).getSelectedItem());
    }

    @Test
    public void openWithCameraOfflineShowsFixedListAtSavedString() throws Exception {
        ShadowICameraOperation.online = false;
        prefs("StringDefaultResolution").edit().putString("StringDefaultResolution", "1920*1080").commit();
        // Offline, the spinner shows the fixed list of six and selects by the stored string rather
        // than by position.
        SetActivity activity = open();
        // WiFi_View is the name shown when no name is stored.
        assertEquals("WiFi_View", ((EditText) activity.findViewById(R.id.edt_Change_Name)).getText().toString());
        Spinner spinner = activity.findViewById(R.id.spin_resolution);
        assertEquals(6, spinner.getCount());
        assertEquals("1920*1080", spinner.getSelectedItem());
    }

    @Test
    public void renameIsSentAndShownNextTime() throws Exception {
        SetActivity activity = open();
        type(activity, R.id.edt_Change_Name, "Porch");
        activity.findViewById(R.id.btn_Change_Name).performClick();
        assertEquals(string(R.string.str_set_setok), awaitDialog());
        assertEquals("Porch", ShadowICameraOperation.wifiName);
        // The name is stored just after the answer is handed on.
        await(() -> "Porch".equals(prefs("DefaultWifiName").getString("DefaultWifiName", null)));
        // Opening again reads the name back from preferences.
        assertEquals("Porch", ((EditText) open().findViewById(R.id.edt_Change_Name)).getText().toString());
    }

    @Test
    public void emptyNameAndShortPasswordShowTheirDialogsAndSendNothing() throws Exception {
        SetActivity activity = open();
        type(activity, R.id.edt_Change_Name, "");
        activity.findViewById(R.id.btn_Change_Name).performClick();
        assertEquals(string(R.string.str_set_namenull), awaitDialog());
        // Seven characters is one short of the eight the screen requires.
        type(activity, R.id.edt_Change_Password, "1234567");
        activity.findViewById(R.id.btn_Change_Password).performClick();
        assertEquals(string(R.string.str_set_lessthaneight), awaitDialog());
        // Gives any command thread time to act before checking that neither value reached the
        // camera.
        Thread.sleep(100);
        assertNull(ShadowICameraOperation.wifiName);
        assertNull(ShadowICameraOperation.password);
    }

    @Test
    public void passwordIsChangedThenCleared() throws Exception {
        SetActivity activity = open();
        type(activity, R.id.edt_Change_Password, "12345678");
        activity.findViewById(R.id.btn_Change_Password).performClick();
        assertEquals(string(R.string.str_set_setok), awaitDialog());
        assertEquals("12345678", ShadowICameraOperation.password);
        // Clearing sends sendClearPassword, which the shadow records as null.
        activity.findViewById(R.id.btn_Clear_Password).performClick();
        assertEquals(string(R.string.str_set_setok), awaitDialog());
        assertNull(ShadowICameraOperation.password);
    }

    @Test
    public void rebootWorksOnlineAndFailsOffline() throws Exception {
        SetActivity activity = open();
        activity.findViewById(R.id.btn_Reboot).performClick();
        assertEquals(string(R.string.str_set_setok), awaitDialog());
        // Going offline between clicks makes the second reboot fail, and the shadow counts only
        // successful reboots, so the count stays at 1.
        ShadowICameraOperation.online = false;
        activity.findViewById(R.id.btn_Reboot).performClick();
        assertEquals(string(R.string.str_set_setfail), awaitDialog());
        assertEquals(1, ShadowICameraOperation.reboots);
    }

    @Test
    public void resolutionChangeReachesCameraAndPositionIsSaved() throws Exception {
        SetActivity activity = open();
        ((Spinner) activity.findViewById(R.id.spin_resolution)).setSelection(2);
        // Position 2 of the camera's list is 1920*1080 and arrives as width and height; the stored
        // value is the position, not the text.
        activity.findViewById(R.id.btn_Change_Resolution).performClick();
        assertEquals(string(R.string.str_set_setok), awaitDialog());
        assertEquals(1920, ShadowICameraOperation.width);
        assertEquals(1080, ShadowICameraOperation.height);
        assertEquals(2, prefs("DefaultResolution").getInt("DefaultResolution", 0));
    }

    @Test
    public void sdcardSwitchWithoutRemovableCardFallsBackToBuiltIn() throws Exception {
        SetActivity activity = open();
        // With no removable card under Robolectric, the click is undone: a toast shows, the switch
        // goes back off, nothing is stored and sdcardItem stays BUILT_IN.
        activity.findViewById(R.id.switchBtn_SdcardChoose).performClick();
        assertEquals(string(R.string.str_playback_notfindexcard), ShadowToast.getTextOfLatestToast());
        assertFalse(shownOn(activity, R.id.switchBtn_SdcardChoose));
        assertFalse(new SwitchConfig(activity).readSdcardChoose());
        assertEquals(PathConfig.SdcardSelector.BUILT_IN, PathConfig.sdcardItem);
    }

    @Test
    @Config(shadows = standin.ShadowRemovableCard.class)
    public void sdcardSwitchChoosesRemovableCardWhenFound() throws Exception {
        // With ShadowRemovableCard installed, a removable card is found, so the same click sticks.
        SetActivity activity = open();
        activity.findViewById(R.id.switchBtn_SdcardChoose).performClick();
        assertTrue(shownOn(activity, R.id.switchBtn_SdcardChoose));
        assertTrue(new SwitchConfig(activity).readSdcardChoose());
        assertEquals(PathConfig.SdcardSelector.EXTERNAL, PathConfig.sdcardItem);
    }

    @Test
    public void turnSwitchIsStored() throws Exception {
        SetActivity activity = open();
        activity.findViewById(R.id.switchBtn_TurnDirection).performClick();
        assertTrue(new SwitchConfig(activity).readTurnLeftRight());
        // A second click flips the stored value back.
        activity.findViewById(R.id.switchBtn_TurnDirection).performClick();
        assertFalse(new SwitchConfig(activity).readTurnLeftRight());
    }

    @Test
    public void returnStartsMainActivityAndStopsSockets() throws Exception {
        SetActivity activity = open();
        // Opening the screen opens the command socket through iCameraInitSocket.
        assertTrue(ShadowICameraOperation.socketOpen);
        // Return finishes the screen, starts MainActivity and closes the socket.
        activity.findViewById(R.id.iv_Return).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse(ShadowICameraOperation.socketOpen);
        // Rotated or closed without the back key.
        ActivityController<SetActivity> other = Robolectric.buildActivity(SetActivity.class).setup();
        assertTrue(ShadowICameraOperation.socketOpen);
        // Destroying the screen alone, without the return button, must also close the socket.
        other.pause().stop().destroy();
        assertFalse(ShadowICameraOperation.socketOpen);
    }
}
