// A stand-in for the testbed device (the testbed server), which these machines lack.
// It does not rebuild the device's processing: it echoes each packet to its sender,
// takes a 16-byte packet as the reset, and sends "END" once a sender has been quiet
// for about half a second. Start it with: java stubs/TestbedServer.java
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class TestbedServer {
    public static void main(String args[]) throws Exception {
        DatagramSocket socket = new DatagramSocket(8100);
        socket.setSoTimeout(100);
        System.out.println("listening on UDP port 8100");

        // sender -> {time of its last packet (ms), packets, bytes}
        Map<SocketAddress, long[]> transfers = new HashMap<>();
        byte[] buf = new byte[65536];
        while (true) {
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(packet);
                if (packet.getLength() == 16) {
                    transfers.clear();
                    System.out.println("reset from " + packet.getSocketAddress());
                } else {
                    socket.send(packet);
                    long[] t = transfers.computeIfAbsent(packet.getSocketAddress(), a -> new long[3]);
                    t[0] = System.currentTimeMillis();
                    t[1]++;
                    t[2] += packet.getLength();
                }
            } catch (SocketTimeoutException e) {
                // nobody sent anything: look for finished transfers
            }

            Iterator<Map.Entry<SocketAddress, long[]>> it = transfers.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<SocketAddress, long[]> e = it.next();
                long[] t = e.getValue();
                if (System.currentTimeMillis() - t[0] < 500) continue;
                socket.send(new DatagramPacket("END".getBytes(), 3, e.getKey()));
                System.out.println("END to " + e.getKey() + ": " + t[1] + " packets, " + t[2] + " bytes");
                it.remove();
            }
        }
    }
}
