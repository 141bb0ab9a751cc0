/*
 * Tests play the peer side of the UDP clients on the loopback address. Each test opens a socket
 * and starts a client thread aimed at it. It then reads the data file back from the packets and
 * answers with text until a reply holding END lets the client stop. Afterwards it compares the
 * received bytes and the ToUDP and FromUDP log files, written in the working directory, with the
 * data file. All file paths are relative, so the data files must sit in that directory.
 */
package jp.ac.evvaria.is;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import org.junit.Test;

/**
 * <p>Each test plays the testbed server's part on 127.0.0.1.
 * Runs in data/, where the evaluation's files are.</p>
 */
public class UDP_ClientTest {

    @Test
    public void sendsFileInPacketsAndLogsRepliesUntilEnd() throws Exception {
        // Port 0 lets the system pick a free port, which is then handed to the client.
        try (DatagramSocket peer = peer(0)) {
            UDP_Client client = new UDP_Client("127.0.0.1", peer.getLocalPort(), "320mm512.bin");
            client.start();
            DatagramPacket last = receiveFile(peer, "320mm512.bin");
            // The "ok" reply goes first, so it becomes the first two bytes of FromUDP.bin. The
            // later END reply ends the run.
            reply(peer, last, "ok");
            reply(peer, last, "END");
            // The join waits at most ten seconds, so the isAlive check shows that the client ended
            // on its own rather than the wait running out.
            client.join(10000);
            assertFalse(client.isAlive());
            assertArrayEquals(read("320mm512.bin"), read("ToUDP.bin"));
            assertEquals("ok", new String(read("FromUDP.bin"), 0, 2));
        }
    }

    @Test
    public void mainWithHostAloneRunsAllFourApplications() throws Exception {
        // The peer binds port 8100, because main given only a host is expected to send there. The
        // test fails if that port is busy.
        try (DatagramSocket peer = peer(8100)) {
            Thread evaluation = new Thread(() -> UDP_Client.main(new String[] {"127.0.0.1"}));
            evaluation.start();
            for (String file : new String[] {"310sort512.bin", "320mm512.bin",
                    "330stencil512.bin", "340spath512.bin"}) {
                // Every application is expected to open with a 16-byte packet before its file
                // data.
                assertEquals(16, receive(peer).getLength());
                reply(peer, receiveFile(peer, file), "END");
            }
            evaluation.join(10000);
            assertFalse(evaluation.isAlive());
        }
    }

    @Test
    public void shortLastBlockIsSentAndLoggedWithOnlyTheBytesRead() throws Exception {
        File file = File.createTempFile("short", ".bin");
        file.deleteOnExit();
        // With 1500 bytes the file needs one full 1024-byte packet and a second of 476 bytes.
        Files.write(file.toPath(), Arrays.copyOf(read("310sort512.bin"), 1500));
        try (DatagramSocket peer = peer(0)) {
            UDP_Client client = new UDP_Client("127.0.0.1", peer.getLocalPort(), file.getPath());
            client.start();
            reply(peer, receiveFile(peer, file.getPath()), "END");
            client.join(10000);
            assertArrayEquals(read(file.getPath()), read("ToUDP.bin"));
        }
    }

    @Test
    public void oflowClientNamesItsLogsAfterTheDataFile() throws Exception {
        String file = "330stencil512.bin";
        // Old logs are removed, so the reads below can only see files written by this run.
        new File("ToUDP." + file + ".bin").delete();
        new File("FromUDP." + file + ".bin").delete();
        try (DatagramSocket peer = peer(0)) {
            OFlow_Client client = new OFlow_Client("127.0.0.1", peer.getLocalPort(), file);
            client.start();
            reply(peer, receiveFile(peer, file), "END");
            client.join(10000);
            assertArrayEquals(read(file), read("ToUDP." + file + ".bin"));
            assertEquals("END", new String(read("FromUDP." + file + ".bin"), 0, 3));
        }
    }

    @Test
    public void emptyReplyIsSkippedAndEndInsideLongerPacketEndsRun() throws Exception {
        try (DatagramSocket peer = peer(0)) {
            UDP_Client client = new UDP_Client("127.0.0.1", peer.getLocalPort(), "340spath512.bin");
            client.start();
            DatagramPacket first = receive(peer);
            reply(peer, first, "");
            // The reply holds END only in its middle, and the log must show that the empty reply
            // added nothing to it.
            reply(peer, first, "xxENDyy");
            client.join(10000);
            assertFalse(client.isAlive());
            assertEquals("xxENDyy", new String(read("FromUDP.bin")));
        }
    }

    private static DatagramSocket peer(int port) throws IOException {
        DatagramSocket peer = new DatagramSocket(port, InetAddress.getLoopbackAddress());
        // The timeout makes receive throw instead of blocking forever if the client stops sending.
        peer.setSoTimeout(10000);
        return peer;
    }

    private static DatagramPacket receive(DatagramSocket peer) throws IOException {
        // The buffer is larger than a 1024-byte packet, so an oversized packet shows up in the
        // length check instead of being cut.
        DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
        peer.receive(packet);
        return packet;
    }

    // Receives the file's packets, checks they hold its bytes, and returns the last one
    private static DatagramPacket receiveFile(DatagramSocket peer, String file) throws IOException {
        byte[] data = read(file);
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        DatagramPacket packet = null;
        while (got.size() < data.length) {
            packet = receive(peer);
            // Each packet must be full except the last. For 1500 bytes that is min(1024,
            // 1500)=1024, then min(1024, 476)=476.
            assertEquals(Math.min(1024, data.length - got.size()), packet.getLength());
            got.write(packet.getData(), 0, packet.getLength());
        }
        assertArrayEquals(data, got.toByteArray());
        return packet;
    }

    private static void reply(DatagramSocket peer, DatagramPacket to, String text) throws IOException {
        // Using text.length() as the byte count is correct here, since every reply text is ASCII.
        peer.send(new DatagramPacket(text.getBytes(), text.length(), to.getSocketAddress()));
    }

    private static byte[] read(String file) throws IOException {
        return Files.readAllBytes(Paths.get(file));
    }
}
