/*
 * Runs one VPN tunnel on its own thread. run opens a protected UDP or TCP channel to the server,
 * and handshake sends the host and SNI control message, then polls for the server's control
 * answer. configure turns that answer's lines into an interface built with VpnService.Builder, and
 * forward moves packets between that interface and the channel until the thread is interrupted.
 * send and receive hide the transport: UDP carries whole datagrams, while TCP puts a two-byte
 * length before each message and rebuilds inbound messages in mTcpInbox. The listener must be set
 * before run, because it is called without a null check.
 */
package com.jaltemex.common.Tunnel;

import android.app.PendingIntent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.jaltemex.common.MyDatabaseHelper;

import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.FileChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;

/**
 * One tunnel: connects to the server over UDP (protocol 0) or TCP (protocol 1), sends the http
 * host and the SNI value in a handshake, builds the VPN interface from the parameters the server
 * answers and then moves packets between the interface and the server until the thread is
 * interrupted.
 *
 * Over UDP one datagram is one message; over TCP each message follows its length in two bytes. A
 * message whose first byte is 0 is a control message, text lines "key:value" (the handshake); any
 * other message is an IP packet.
 */
public class EasyVpnConnection implements Runnable {

    /**
     * Called on the tunnel thread: onEstablish once with the new interface, then onByteIn or
     * onByteOut after each forwarded packet with the running total since forwarding began, not the
     * size of that packet.
     */
    public interface OnEstablishListener {
        void onEstablish(ParcelFileDescriptor tunInterface);

        void onByteIn(long byte_in);

        void onByteOut(long byte_out);
    }

    private static final String TAG = EasyVpnConnection.class.getSimpleName();
    /**
     * 32767, so the (short) cast in send keeps any length this buffer can hold positive; receive
     * still masks lengths with 0xFFFF when reading them back.
     */
    private static final int MAX_PACKET_SIZE = Short.MAX_VALUE;
    /**
     * Together with POLL_INTERVAL_MS the handshake waits at most 50 × 100 ms, about five seconds,
     * before failing.
     */
    private static final int HANDSHAKE_ATTEMPTS = 50;
    private static final long POLL_INTERVAL_MS = 100;
    /**
     * Sleep taken in forward only when a pass moved nothing in either direction, so a busy tunnel
     * never waits.
     */
    private static final long IDLE_INTERVAL_MS = 10;

    private final VpnService mService;
    private final int mConnectionId;
    private final String mServerName;
    private final int mServerPort;
    private final int mProtocol;
    private final String mHttpHost;
    private final String mSni;
    private PendingIntent mConfigureIntent;
    private OnEstablishListener mOnEstablishListener;
    private DatagramChannel mUdp;
    private SocketChannel mTcp;
    /**
     * TCP bytes already read but not yet handed out as a message, kept in write mode between
     * receive calls; 2 × (32767 + 2) = 65538 bytes leaves room for one full framed message plus
     * the start of the next.
     */
    private final ByteBuffer mTcpInbox = ByteBuffer.allocate(2 * (MAX_PACKET_SIZE + 2));

    /**
     * The service passes null, false and null for the last three arguments; they are not used.
     */
    public EasyVpnConnection(VpnService service, int connectionId, String serverName, int serverPort, int protocol,
                             String httpHost, String sni, Object option1, boolean option2, Object option3) {
        mService = service;
        mConnectionId = connectionId;
        mServerName = serverName;
        mServerPort = serverPort;
        mProtocol = protocol;
        mHttpHost = httpHost;
        mSni = sni;
    }

    public void setConfigureIntent(PendingIntent intent) {
        mConfigureIntent = intent;
    }

    public void setOnEstablishListener(OnEstablishListener listener) {
        mOnEstablishListener = listener;
    }

    @Override
    public void run() {
        // Protocol 1 selects TCP; every other value falls to UDP, here and in the branch below.
        log(0, "Connecting to " + mServerName + ":" + mServerPort + (mProtocol == 1 ? " over TCP" : " over UDP"));
        ParcelFileDescriptor iface = null;
        try {
            InetSocketAddress server = new InetSocketAddress(mServerName, mServerPort);
            // The socket is protected before it connects, so its packets bypass the VPN itself.
            if (mProtocol == 1) {
                mTcp = SocketChannel.open();
                protect(mService.protect(mTcp.socket()));
                mTcp.connect(server);
                // The connect blocks, then the channel turns non-blocking so that receive returns
                // 0 rather than waiting when nothing has arrived.
                mTcp.configureBlocking(false);
            } else {
                mUdp = DatagramChannel.open();
                protect(mService.protect(mUdp.socket()));
                mUdp.connect(server);
                mUdp.configureBlocking(false);
            }
            iface = handshake();
            log(0, "Connected, VPN interface established");
            // A missing listener throws NullPointerException here, which the catch below reports
            // as a failed connection.
            mOnEstablishListener.onEstablish(iface);
            forward(iface);
        } catch (Exception e) {
            // The service interrupts the thread, then closes the interface: either may end a read.
            if (e instanceof InterruptedException || Thread.currentThread().isInterrupted()) {
                Log.i(TAG, "Connection " + mConnectionId + " stopped");
            } else {
                Log.e(TAG, "Connection " + mConnectionId + " failed", e);
                log(1, "Connection failed: " + e);
            }
        } finally {
            // Each field may still be null if setup failed early; close skips nulls, and the
            // channels are closed before the interface.
            close(mTcp);
            close(mUdp);
            close(iface);
            log(0, "Connection closed");
        }
    }

    /**
     * The request is a 0 byte followed by "host:<httpHost>\nsni:<sni>" in UTF-8. The loop sleeps
     * before each poll, so even an immediate answer takes at least 100 ms. Any non-control message
     * that arrives meanwhile is read and dropped.
     */
    private ParcelFileDescriptor handshake() throws IOException, InterruptedException {
        ByteBuffer packet = ByteBuffer.allocate(MAX_PACKET_SIZE);
        packet.put((byte) 0).put(("host:" + mHttpHost + "\nsni:" + mSni).getBytes(StandardCharsets.UTF_8)).flip();
        send(packet);
        for (int i = 0; i < HANDSHAKE_ATTEMPTS; i++) {
            Thread.sleep(POLL_INTERVAL_MS);
            packet.clear();
            if (receive(packet) > 0 && packet.get(0) == 0) {
                // After receive, position is 1 + the text length, so this decodes the text after
                // the leading 0 byte. For example, position 20 gives 19 bytes from index 1.
                return configure(new String(packet.array(), 1, packet.position() - 1, StandardCharsets.UTF_8));
            }
        }
        throw new IOException("No handshake answer from the server");
    }

    private ParcelFileDescriptor configure(String parameters) throws IOException {
        VpnService.Builder builder = mService.new Builder();
        for (String line : parameters.split("\n")) {
            String[] field = line.split(":", 2);
            if (field.length < 2) {
                continue;
            }
            String[] value = field[1].trim().split("/");
            switch (field[0].trim()) {
                case "mtu":
                    builder.setMtu(Integer.parseInt(value[0]));
                    break;
                case "address":
                    builder.addAddress(InetAddress.getByName(value[0]), Integer.parseInt(value[1]));
                    break;
                case "route":
                    builder.addRoute(InetAddress.getByName(value[0]), Integer.parseInt(value[1]));
                    break;
                case "dns":
                    builder.addDnsServer(InetAddress.getByName(value[0]));
                    break;
            }
        }
        // establish returns null when the app has not been prepared as a VPN, which the check
        // below turns into an exception.
        ParcelFileDescriptor iface = builder.setSession(mServerName).setConfigureIntent(mConfigureIntent).establish();
        if (iface == null) {
            throw new IllegalStateException("VPN interface not established: the VPN is not prepared");
        }
        return iface;
    }

    /**
     * Both channels share the interface's descriptor, which run's finally closes. Each pass reads
     * at most one outbound packet and then takes at most one server message. Thread.interrupted
     * clears the flag, so a loop ended here returns normally and run only logs the close.
     */
    private void forward(ParcelFileDescriptor iface) throws IOException, InterruptedException {
        FileChannel in = new FileInputStream(iface.getFileDescriptor()).getChannel();
        FileChannel out = new FileOutputStream(iface.getFileDescriptor()).getChannel();
        ByteBuffer packet = ByteBuffer.allocate(MAX_PACKET_SIZE);
        long bytesIn = 0;
        long bytesOut = 0;
        while (!Thread.interrupted()) {
            boolean idle = true;
            packet.clear();
            int length = in.read(packet);
            if (length > 0) {
                packet.flip();
                send(packet);
                bytesOut += length;
                mOnEstablishListener.onByteOut(bytesOut);
                idle = false;
            }
            packet.clear();
            length = receive(packet);
            // IPv4 and IPv6 packets never begin with a 0 byte, so a leading 0 marks a control
            // message. Control messages that arrive after the handshake are dropped, not written
            // to the interface.
            if (length > 0 && packet.get(0) != 0) {
                packet.flip();
                out.write(packet);
                bytesIn += length;
                mOnEstablishListener.onByteIn(bytesIn);
                idle = false;
            }
            if (idle) {
                Thread.sleep(IDLE_INTERVAL_MS);
            }
        }
    }

    /**
     * Expects packet flipped for reading, and consumes it. Over TCP a 60-byte packet goes out as
     * 0x00 0x3C and then the 60 bytes. The loop is needed because a non-blocking write may send
     * only part of the frame.
     */
    private void send(ByteBuffer packet) throws IOException {
        if (mUdp != null) {
            mUdp.write(packet);
            return;
        }
        ByteBuffer frame = ByteBuffer.allocate(2 + packet.remaining());
        frame.putShort((short) packet.remaining()).put(packet).flip();
        while (frame.hasRemaining()) {
            mTcp.write(frame);
        }
    }

    /**
     * Puts one waiting message into packet and returns its length, or 0 when none is complete yet.
     */
    private int receive(ByteBuffer packet) throws IOException {
        // A non-blocking DatagramChannel read returns 0 when no datagram is waiting.
        if (mUdp != null) {
            return mUdp.read(packet);
        }
        // -1 means the server closed the stream; this ends forward or handshake through run's
        // catch.
        if (mTcp.read(mTcpInbox) < 0) {
            throw new EOFException("Closed by the server");
        }
        mTcpInbox.flip();
        int length = 0;
        // The absolute getShort peeks at the length without moving position. If the inbox holds 00
        // 05 plus three bytes, 2 + 5 > 5, so 0 is returned and compact keeps those bytes for a
        // later call. Only one message is taken per call.
        if (mTcpInbox.remaining() >= 2 && mTcpInbox.remaining() >= 2 + (mTcpInbox.getShort(mTcpInbox.position()) & 0xFFFF)) {
            length = mTcpInbox.getShort() & 0xFFFF;
            // The slice starts at the message body, and the limit cuts it at the message length,
            // so no bytes from the next message are copied.
            ByteBuffer message = mTcpInbox.slice();
            message.limit(length);
            packet.put(message);
            mTcpInbox.position(mTcpInbox.position() + length);
        }
        // Moves any unread bytes to the front and returns the buffer to write mode for the next
        // read.
        mTcpInbox.compact();
        return length;
    }

    /**
     * VpnService.protect reports failure as false; turning it into an exception stops run before
     * it connects.
     */
    private void protect(boolean isProtected) {
        if (!isProtected) {
            throw new IllegalStateException("Cannot protect the tunnel socket");
        }
    }

    /**
     * Adds a row to the log database that LogHistory rows read back; type 0 is info and 1 is
     * error.
     */
    private void log(int type, String text) {
        MyDatabaseHelper.getInstance(mService).addLog(type, text);
    }

    /**
     * Errors are only logged, so one failing close in run's finally does not skip the others.
     */
    private static void close(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                Log.e(TAG, "Closing", e);
            }
        }
    }
}
