// Stand-in for the VPN tunnel server, which cannot be had here. On loopback, UDP and TCP on one
// port: it answers a client's handshake (a message starting with byte 0) with interface
// parameters, an address from its pool and the route, DNS and MTU of its settings, and sends every
// other message (an IP packet) back to its sender. Over TCP each message follows its length in two
// bytes. Start: java -cp <test class path> stubs.TunnelServer [port [mtu]]
package stubs;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

public class TunnelServer {
    private final ServerSocket tcp;
    private final DatagramSocket udp;
    private final int mtu;
    private final AtomicInteger nextHost = new AtomicInteger(2);

    public TunnelServer(int port, int mtu) throws IOException {
        this.mtu = mtu;
        InetAddress loopback = InetAddress.getLoopbackAddress();
        tcp = new ServerSocket(port, 50, loopback);
        udp = new DatagramSocket(new InetSocketAddress(loopback, tcp.getLocalPort()));
        start(this::serveUdp);
        start(this::acceptTcp);
    }

    public int getPort() {
        return tcp.getLocalPort();
    }

    public void close() throws IOException {
        udp.close();
        tcp.close();
    }

    private byte[] answer(byte[] message, int length) {
        if (message[0] != 0) {
            return Arrays.copyOf(message, length);
        }
        System.out.println("TunnelServer: handshake " + new String(message, 1, length - 1, StandardCharsets.UTF_8).replace('\n', ' '));
        String parameters = "address:10.8.0." + nextHost.getAndIncrement() + "/32\nroute:0.0.0.0/0\ndns:10.8.0.1\nmtu:" + mtu;
        byte[] text = parameters.getBytes(StandardCharsets.UTF_8);
        byte[] reply = new byte[text.length + 1];
        System.arraycopy(text, 0, reply, 1, text.length);
        return reply;
    }

    private void serveUdp() throws IOException {
        byte[] buffer = new byte[65535];
        while (true) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            udp.receive(packet);
            if (packet.getLength() > 0) {
                byte[] reply = answer(buffer, packet.getLength());
                udp.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
            }
        }
    }

    private void acceptTcp() throws IOException {
        while (true) {
            Socket client = tcp.accept();
            start(() -> {
                try (Socket socket = client) {
                    DataInputStream in = new DataInputStream(socket.getInputStream());
                    DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                    while (true) {
                        byte[] message = new byte[in.readUnsignedShort()];
                        in.readFully(message);
                        if (message.length > 0) {
                            byte[] reply = answer(message, message.length);
                            out.writeShort(reply.length);
                            out.write(reply);
                            out.flush();
                        }
                    }
                }
            });
        }
    }

    private interface Loop {
        void run() throws IOException;
    }

    private static void start(Loop loop) {
        Thread thread = new Thread(() -> {
            try {
                loop.run();
            } catch (IOException e) {
                // closed: the server stopped or the client left
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    public static void main(String[] args) throws Exception {
        TunnelServer server = new TunnelServer(args.length > 0 ? Integer.parseInt(args[0]) : 2557,
                args.length > 1 ? Integer.parseInt(args[1]) : 1400);
        System.out.println("TunnelServer: UDP and TCP on 127.0.0.1:" + server.getPort());
        Thread.currentThread().join();
    }
}
