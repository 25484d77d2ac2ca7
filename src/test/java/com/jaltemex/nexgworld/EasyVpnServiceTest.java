package com.jaltemex.nexgworld;

import static com.jaltemex.nexgworld.TestHost.idleUntil;
import static com.jaltemex.nexgworld.TestHost.tunContent;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.jaltemex.common.LogHistory;
import com.jaltemex.common.MyDatabaseHelper;
import com.jaltemex.common.SettingPreferences;

import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.TunnelServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TestHost.TunVpnService.class, TestHost.TunBuilder.class})
public class EasyVpnServiceTest {
    private TunnelServer tunnel;
    private EasyVpnService service;
    // Filled on the main looper with each message's what code; List.add returns true, so the
    // callback marks every message as handled.
    private final List<Integer> messages = new ArrayList<>();

    @Before
    public void start() throws Exception {
        TestHost.newProcess();
        tunnel = new TunnelServer(0, 1400);
        service = Robolectric.buildService(EasyVpnService.class).create().get();
        service.setHandler(new Handler(Looper.getMainLooper(), m -> messages.add(m.what)));
    }

    @After
    public void stop() throws Exception {
        service.onDestroy();
        tunnel.close();
    }

    // Saves the address, port and protocol before starting the service, which connects from these
    // saved settings. Protocol 0 is UDP and 1 is TCP, as in EasyVpnConnection.
    private void connect(int port, int protocol, Intent intent) {
        SettingPreferences preferences = SettingPreferences.getInstance(RuntimeEnvironment.getApplication());
        preferences.settunnel_ip("127.0.0.1");
        preferences.settunnel_port(port);
        preferences.setProtocol(protocol);
        service.onStartCommand(intent, 0, 1);
    }

    // Texts of the log rows of one type: 0 for info, 1 for errors.
    private List<String> log(int type) {
        List<String> texts = new ArrayList<>();
        for (LogHistory entry : MyDatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getAllLog()) {
            if (entry.getType() == type) {
                texts.add(entry.getText());
            }
        }
        return texts;
    }

    // Expected interface content: the shadow builder's PACKET followed by itself.
    private static byte[] twice(byte[] packet) {
        ByteArrayOutputStream both = new ByteArrayOutputStream();
        both.write(packet, 0, packet.length);
        both.write(packet, 0, packet.length);
        return both.toByteArray();
    }

    @Test
    public void tunnelComesUpOverUdpThenTcpReplacesItAndStopClosesIt() throws Exception {
        byte[] echoed = twice(TestHost.TunBuilder.PACKET);
        connect(tunnel.getPort(), 0, new Intent(EasyVpnService.ACTION_CONNECT));
        idleUntil("UDP tunnel up", () -> messages.contains(R.string.connect));
        idleUntil("packet back over UDP", () -> tunContent().length == echoed.length);
        assertArrayEquals(echoed, tunContent());

        // A restart with no intent connects again from the saved settings and replaces the tunnel.
        messages.clear();
        connect(tunnel.getPort(), 1, null);
        idleUntil("TCP tunnel up", () -> messages.contains(R.string.connect));
        // The replaced UDP connection writes this line from its finally block when its thread
        // ends.
        idleUntil("UDP tunnel closed", () -> log(0).contains("Connection closed"));
        idleUntil("packet back over TCP", () -> tunContent().length == echoed.length);
        assertArrayEquals(echoed, tunContent());

        service.onStartCommand(new Intent(EasyVpnService.ACTION_DISCONNECT), 0, 2);
        idleUntil("disconnect message", () -> messages.contains(R.string.disconnect));
        // Two "Connection closed" rows: one from the UDP connection and one from the TCP
        // connection.
        idleUntil("TCP tunnel closed", () -> log(0).stream().filter("Connection closed"::equals).count() == 2);
        List<String> info = log(0);
        assertTrue(info.toString(), info.contains("Connecting to 127.0.0.1:" + tunnel.getPort() + " over UDP"));
        assertTrue(info.toString(), info.contains("Connecting to 127.0.0.1:" + tunnel.getPort() + " over TCP"));
        assertEquals(info.toString(), 2, info.stream().filter("Connected, VPN interface established"::equals).count());
        // No error rows, so the replaced UDP connection ended through the interrupted path, which
        // EasyVpnConnection logs only at info level.
        assertTrue(log(1).isEmpty());
    }

    @Test
    public void connectWithNothingListeningLogsAnError() throws Exception {
        int closedPort;
        // Binding and then closing a socket yields a port that is free right after, so the TCP
        // connect is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        connect(closedPort, 1, new Intent(EasyVpnService.ACTION_CONNECT));
        idleUntil("error in the log", () -> !log(1).isEmpty());
        // The error row is "Connection failed: " plus the exception's toString, which begins with
        // its class name.
        assertTrue(log(1).get(0), log(1).get(0).startsWith("Connection failed: java.net.ConnectException"));
        // The interface is never established, so the handler receives no message at all.
        assertTrue(messages.isEmpty());
    }
}
