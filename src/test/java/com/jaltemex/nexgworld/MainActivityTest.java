/*
 * Exercises MainActivity against local auth and tunnel servers. Setup points the userDetails
 * preferences at the auth server and fixes the device ID. Each test then launches the activity and
 * checks views, preferences, toasts, dialogs and the auth server's session set. The tests cover
 * start-up fetching of the main tunnel and country list, the country picker, the offline dialog,
 * the protocol radio buttons, a full connect and disconnect through EasyVpnService, refused
 * sign-ins, and stopping a connect while the sign-in answer is delayed. Answers arrive over the
 * network, so waits use TestHost.idleUntil.
 */
package com.jaltemex.nexgworld;

import static com.jaltemex.nexgworld.TestHost.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import com.android.volley.RequestQueue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import stubs.AuthServer;
import stubs.TunnelServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TestHost.TunVpnService.class, TestHost.TunBuilder.class})
public class MainActivityTest {
    private Application app;
    private SharedPreferences file;
    private TunnelServer tunnel;
    private AuthServer auth;
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        TestHost.newProcess();
        app = RuntimeEnvironment.getApplication();
        tunnel = new TunnelServer(0, 1400);
        auth = new AuthServer(0, tunnel.getPort(), new File("stubs/data"));
        file = app.getSharedPreferences("userDetails", Context.MODE_PRIVATE);
        file.edit().putString("auth_url", auth.getUrl()).commit();
        // Gives the activity a fixed ANDROID_ID, so each run signs in with the same device ID.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
    }

    @After
    public void stop() throws Exception {
        auth.stop();
        tunnel.close();
    }

    // setup runs the activity through create, start and resume, so the start-up requests begin
    // here.
    private void launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Types the credentials and presses the connect button once the main tunnel is known. */
    private void connectAs(String user, String password) throws InterruptedException {
        // Waits until parseFromMainTunnel has stored the path "/api/"; only then does a connect
        // press have an address to sign in to.
        idleUntil("main tunnel", () -> file.getString("path", "").equals("/api/"));
        ((TextView) activity.findViewById(R.id.editUserId)).setText(user);
        ((TextView) activity.findViewById(R.id.editPassword)).setText(password);
        activity.findViewById(R.id.btnConnect).performClick();
    }

    @Test
    public void startFetchesMainTunnelAndCountriesAndPickerSelectsAServer() throws Exception {
        file.edit().putString("user", "alice").putString("pass", "alice-pass").putString("pin", "4321").commit();
        launch();
        assertEquals("alice", text(R.id.editUserId));
        assertEquals("alice-pass", text(R.id.editPassword));
        assertEquals("4321", text(R.id.edit_pin));
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.INTERNET));
        // On start the activity asks for the INTERNET permission and opens the
        // battery-optimisation exemption screen.
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(activity).getNextStartedActivity().getAction());

        idleUntil("country list", () -> file.contains("country_list"));
        // The stored ip, port and path rebuild the auth server's URL plus "api/", so the main
        // tunnel points back at the same server.
        assertEquals(auth.getUrl() + "api/", "https://" + file.getString("ip", "") + ":" + file.getInt("port", 0) + file.getString("path", ""));
        assertEquals(3, new JSONObject(file.getString("country_list", "")).getJSONArray("country_list").length());

        activity.findViewById(R.id.dl).performClick();
        AlertDialog picker = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Country    CN      Loads", shadowOf(picker).getTitle().toString());
        ListView list = picker.findViewById(R.id.mylistview);
        assertEquals(3, list.getAdapter().getCount());
        // Row 1 shows Germany with 7 in the connection column and 60 in the load column, values
        // taken from stubs/data.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Germany", ((TextView) row.findViewById(R.id.tvtext_item)).getText().toString());
        assertEquals("7", ((TextView) row.findViewById(R.id.tvTxt_connection)).getText().toString());
        assertEquals("60", ((TextView) row.findViewById(R.id.tvTxt_load)).getText().toString());

        // Picking position 1 sets the label to the country plus its server number, shows the
        // flag_de drawable and dismisses the picker.
        list.performItemClick(null, 1, 1);
        assertEquals("Germany    (Server 2) ", text(R.id.list_country));
        ImageView flag = activity.findViewById(R.id.image_con);
        assertEquals(View.VISIBLE, flag.getVisibility());
        assertEquals(R.drawable.flag_de, shadowOf(flag.getDrawable()).getCreatedFromResId());
        assertFalse(picker.isShowing());

        activity.findViewById(R.id.dl).performClick();
        // Each press of dl builds a new dialog, so this takes the latest one. For position 2 the
        // label is just the country name.
        ListView again = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.mylistview);
        again.performItemClick(null, 2, 2);
        assertEquals("United States", text(R.id.list_country));
    }

    @Test
    public void offlineStartShowsTheNetworkDialog() {
        // A null active network makes the activity treat the device as offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        launch();
        assertEquals("EasyTunnel", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals(" No Internet connection! Please Check Connection", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void transportButtonsStoreTheProtocol() {
        launch();
        ((RadioButton) activity.findViewById(R.id.radioTcp)).performClick();
        // TCP stores 1 and UDP stores 0, the values EasyVpnConnection reads as its protocol.
        assertEquals(1, file.getInt("protocol", -1));
        ((RadioButton) activity.findViewById(R.id.radioUdp)).performClick();
        assertEquals(0, file.getInt("protocol", -1));
    }

    @Test
    public void connectBringsTheTunnelUpAndDisconnectSignsOut() throws Exception {
        EasyVpnService service = Robolectric.buildService(EasyVpnService.class).create().get();
        ComponentName name = new ComponentName(app, EasyVpnService.class);
        // Registers this service instance for the activity's bindService, so the activity binds to
        // the service the test drives.
        shadowOf(app).setComponentNameAndServiceForBindService(name, service.onBind(null));
        // A null prepare result means VpnService.prepare reports the VPN as already granted, so no
        // consent screen is started.
        ShadowVpnService.setPrepareResult(null);
        launch();
        connectAs("alice", "alice-pass");
        // The label changes as soon as the press is made, before the sign-in answer arrives.
        assertEquals("STOP CONNECTING", text(R.id.btnConnect));

        // The host delivers the bind, then the start command, as a device does.
        idleUntil("service started", () -> shadowOf(app).peekNextStartedService() != null);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(EasyVpnService.ACTION_CONNECT, start.getAction());
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric only records started services, so the test calls onStartCommand itself.
        service.onStartCommand(start, 0, 1);
        idleUntil("VPN CONNECTED", () -> text(R.id.txt_connect_status).equals("VPN CONNECTED "));
        assertEquals(activity.getString(R.string.connected), text(R.id.btnConnect));
        assertEquals("Singapore   (Server 1)", text(R.id.list_country));
        assertTrue(text(R.id.txt_expired), text(R.id.txt_expired).matches("You have  \\d+ days remaining "));
        // A successful sign-in leaves alice in the auth server's sessions; the sign-out below
        // empties the set again.
        assertTrue(auth.sessions.contains("alice"));
        // Cleared so that the next getNextStartedService returns the disconnect intent.
        shadowOf(app).clearStartedServices();

        activity.findViewById(R.id.btnConnect).performClick();
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals(EasyVpnService.ACTION_DISCONNECT, stop.getAction());
        service.onStartCommand(stop, 0, 2);
        idleUntil("signed out", () -> auth.sessions.isEmpty());
        assertEquals("DISCONNECTED", text(R.id.txt_connect_status));
        assertEquals("Connect", text(R.id.btnConnect));
    }

    @Test
    public void refusedConnectsShowTheirMessages() throws Exception {
        launch();
        // With empty fields only a toast appears, and the button stays on Connect.
        activity.findViewById(R.id.btnConnect).performClick();
        assertEquals("username password fill up  ", ShadowToast.getTextOfLatestToast());
        assertEquals("Connect", text(R.id.btnConnect));

        // With stubs/data, bob's account is expired and alice with a wrong password is rejected;
        // neither opens a session.
        connectAs("bob", "bob-pass");
        idleUntil("expired", () -> text(R.id.txt_connect_status).equals(" Username password or pin is  expired   "));
        assertEquals("Connect", text(R.id.btnConnect));

        connectAs("alice", "wrong");
        idleUntil("invalid", () -> text(R.id.txt_connect_status).equals(" Username|Password|DeviceID not valid "));
        assertEquals("Connect", text(R.id.btnConnect));
        assertTrue(auth.sessions.isEmpty());

        // With the auth server stopped, the sign-in request fails and the status asks for another
        // server.
        auth.stop();
        connectAs("alice", "alice-pass");
        idleUntil("unreachable", () -> text(R.id.txt_connect_status).equals("Connection failed choose another server "));
        assertEquals("Connect", text(R.id.btnConnect));
    }

    @Test
    public void stopConnectingResetsTheButtonDropsTheLateAnswerAndAllowsANewConnect() throws Exception {
        launch();
        // Waiting here first keeps the country-list request from setting the flag below, so only
        // the later sign-in answer counts.
        idleUntil("country list", () -> file.contains("country_list"));
        AtomicBoolean answered = new AtomicBoolean();
        activity.requestQueue.addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) {
                answered.set(true);
            }
        });
        // Holds the sign-in answer for 1500 ms, leaving time to press the button while connecting.
        auth.signInDelay = 1500;
        connectAs("alice", "alice-pass");
        Button button = activity.findViewById(R.id.btnConnect);
        assertEquals("STOP CONNECTING", button.getText().toString());
        button.performClick();
        idleUntil("stopped", () -> text(R.id.txt_connect_status).equals("Connection failed choose another server "));
        assertEquals("Connect", button.getText().toString());
        idleUntil("late answer", answered::get);
        // The status is unchanged after the late answer, so the activity ignored it.
        assertEquals("Connection failed choose another server ", text(R.id.txt_connect_status));

        button.performClick();
        assertEquals("STOP CONNECTING", button.getText().toString());
    }
}
