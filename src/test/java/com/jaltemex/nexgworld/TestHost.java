package com.jaltemex.nexgworld;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import com.jaltemex.common.MyDatabaseHelper;
import com.jaltemex.common.SettingPreferences;

import java.io.File;
import java.io.IOException;
import java.net.DatagramSocket;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

/**
 * The device's part that Robolectric leaves out: a new process for each test, a main looper that
 * runs while a test waits, and a VPN interface.
 */
public class TestHost {

    /** Each test is a new start of the app: no settings or log helper is left from the last one. */
    static void newProcess() {
        ReflectionHelpers.setStaticField(SettingPreferences.class, "sInstance", null);
        ReflectionHelpers.setStaticField(MyDatabaseHelper.class, "sInstance", null);
        TunBuilder.tun = null;
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    static void idleUntil(String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("Timed out waiting for " + what);
    }

    /** protect(DatagramSocket) reaches into Android's socket internals, which the JVM lacks. */
    @Implements(VpnService.class)
    public static class TunVpnService extends ShadowVpnService {
        @Implementation
        protected boolean protect(DatagramSocket socket) {
            return true;
        }
    }

    /**
     * The VPN interface: a file that holds one outgoing IP packet; what comes back through the
     * tunnel is written after it.
     */
    @Implements(VpnService.Builder.class)
    public static class TunBuilder {
        static final byte[] PACKET = {0x45, 0, 0, 24, 0, 1, 0, 0, 64, 17, 0, 0, 10, 8, 0, 2, 10, 8, 0, 1, 'p', 'i', 'n', 'g'};
        static volatile File tun;

        @Implementation
        protected ParcelFileDescriptor establish() throws IOException {
            File file = File.createTempFile("tun", null);
            Files.write(file.toPath(), PACKET);
            tun = file;
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE);
        }
    }

    /** What the VPN interface holds now: the outgoing packet, then each packet that came back. */
    static byte[] tunContent() {
        File file = TunBuilder.tun;
        try {
            return file == null ? new byte[0] : Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
