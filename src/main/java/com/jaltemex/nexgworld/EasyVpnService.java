/*
 * Runs the app's VPN tunnel as an Android VpnService, started or stopped through intents and bound
 * in-process through LocalBinder. A start command reads the tunnel settings from
 * SettingPreferences, builds an EasyVpnConnection and runs it on its own thread. Two atomic slots
 * track the state: mConnectingThread holds the thread still connecting, and mConnection holds an
 * established thread with its tun descriptor once the connection's onEstablish callback fires.
 * Each new connect or disconnect swaps these slots, interrupting whatever they held before and
 * closing the old descriptor. A Handler supplied by a bound client receives connect and disconnect
 * messages.
 */
package com.jaltemex.nexgworld;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.util.Pair;

import com.jaltemex.common.SettingPreferences;
import com.jaltemex.common.Tunnel.EasyVpnConnection;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class EasyVpnService extends VpnService	{

    public static final String ACTION_CONNECT = "com.jaltemex.nexgworld.START";
    public static final String ACTION_DISCONNECT = "com.jaltemex.nexgworld.STOP";
   private static final String TAG = EasyVpnService.class.getSimpleName();
   private Handler mHandler = null;
   Context context;
    private PendingIntent mConfigureIntent;
    SettingPreferences preferences;

    @Override
    public void onCreate() {
        context=getApplicationContext();
        System.out.println("Call  from main activity");
        // Built once per service instance and handed to every connection through
        // setConfigureIntent; the intent opens MainActivity, and FLAG_UPDATE_CURRENT reuses any
        // matching pending intent.
        this.mConfigureIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
        preferences = SettingPreferences.getInstance(context);
    }

    /**
     * Lets a client bound in the same process reach this service object directly, for example to
     * call setHandler.
     */
    public class LocalBinder extends Binder {
        public EasyVpnService getInstance() {
            return EasyVpnService.this;
        }
    }
    private final IBinder mIBinder = new LocalBinder();
    @Override
    public IBinder onBind(Intent intent) {
        return mIBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

            // A null intent, as the system delivers when it restarts a sticky service, and any
            // action other than disconnect both lead to connect.
            if (intent != null && ACTION_DISCONNECT.equals(intent.getAction())) {
                disconnect();
                return START_NOT_STICKY;
            } else {
                connect();
            }
            Log.e("VPNService","Service Established");
            // Sticky so the system recreates the service after killing it, while the disconnect
            // branch returns not-sticky so a stopped tunnel stays stopped.
            return START_STICKY;
    }

    @Override
    public void onDestroy() {
        disconnect();
        System.out.println("Service Destroy");
    }

    /**
     * Holds the thread between start and onEstablish; once established it moves into mConnection.
     */
    private final AtomicReference<Thread> mConnectingThread = new AtomicReference<>();
    private final AtomicReference<Connection> mConnection = new AtomicReference<>();
    /**
     * Gives each EasyVpnConnection its own id, starting at 1 and rising by one per connect call.
     */
    private AtomicInteger mNextConnectionId = new AtomicInteger(1);
    private void connect() {
        String address = preferences.gettunnel_ip();
        int port = preferences.gettunnel_port();
        int protocol =preferences.getProtocol();
        String host_address = preferences.getHttp_host();
        String SSL_SNI = preferences.getUserName();
        EasyVpnConnection easyVpnConnection = new EasyVpnConnection(this,mNextConnectionId.getAndIncrement(),address,port,protocol,host_address,SSL_SNI,
                null,false,null);
        startConnection(easyVpnConnection);
        System.out.println(" Service CONNECTING  "+address+" port "+port+" "+SSL_SNI+" "+mNextConnectionId+" "+null+" false "+null);

    }
    private void startConnection(final EasyVpnConnection connection) {
        // Replace any existing connecting thread with the  new one.
        final Thread thread = new Thread(connection, "EasyVpnThread");
        // Registering the thread before starting it interrupts any earlier thread that is still
        // connecting, so only the newest attempt proceeds.
        setConnectingThread(thread);
        // Handler to mark as connected once onEstablish is called.
        connection.setConfigureIntent(mConfigureIntent);
        connection.setOnEstablishListener(new EasyVpnConnection.OnEstablishListener() {
            @Override
            public void onEstablish(ParcelFileDescriptor tunInterface) {
                if(mHandler !=null){
                    // The string resource id serves as the message code the client's Handler
                    // checks.
                    mHandler.sendEmptyMessage(R.string.connect);
                }
                Log.e("VPNService", "vpn interface Service established here");
                // Clears the slot only if it still holds this thread; if a newer connect has
                // replaced it, the newer thread is left in place.
                mConnectingThread.compareAndSet(thread, null);
                setConnection(new Connection(thread, tunInterface));
            }

            @Override
            public void onByteIn(long byte_in) {
                System.out.println(" Byte in "+byte_in);
            }

            @Override
            public void onByteOut(long byte_out) {
                System.out.println(" Byte in "+byte_out);
            }
        });
        System.out.println("Service Started");
        thread.start();
    }

    private void setConnectingThread(final Thread thread) {
        // Swapping atomically means two callers never both keep the same old thread; passing null
        // just clears the slot after interrupting.
        final Thread oldThread = mConnectingThread.getAndSet(thread);
        if (oldThread != null) {
            Log.e("VPNService","Connection  call on inturrupt");
        oldThread.interrupt();
        }
    }
    private void setConnection(final Connection connection) {
        // Replacing or clearing the established connection interrupts its thread and closes its
        // tun descriptor; a close failure is only logged.
        final Connection oldConnection = mConnection.getAndSet(connection);
        if (oldConnection != null) {
            try {
                Log.e("VPNService","Connection  call on inturrupt2");
                oldConnection.first.interrupt();
                oldConnection.second.close();
            } catch (IOException e) {
                Log.e(TAG, "Closing VPN interface", e);
            }
        }
    }
    private void disconnect() {
        // Reading the field once avoids a null dereference if setHandler(null) runs between the
        // check and the send.
        Handler handler = mHandler;
        if(handler !=null){
            handler.sendEmptyMessage(R.string.disconnect);
        }
        // Pending attempts are cleared before the established connection, so a connecting thread
        // cannot promote itself after teardown.
        setConnectingThread(null);
        setConnection(null);
        stopForeground(true);
        Log.e("VPNService","Service Destroy Method call  ");
    }
    public void setHandler(Handler handler) {
        mHandler = handler;
    }
    /**
     * Pairs the tunnel thread (first) with its tun descriptor (second) so both are released
     * together.
     */
    private static class Connection extends Pair<Thread, ParcelFileDescriptor> {
        public Connection(Thread thread, ParcelFileDescriptor pfd) {
            super(thread, pfd);
        }
    }
    private void updateForegroundNotification(final int message) {
    }
}
