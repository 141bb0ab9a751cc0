/*
 * Sends a data file to a server over UDP and collects its replies, timing the exchange. run opens
 * a fresh socket that a sender thread and a receiver thread share, so replies arrive at the port
 * the packets left from; it waits for both threads and prints the elapsed time. The sender streams
 * file chunks with a pause between them, while the receiver logs every reply until one packet
 * contains the bytes END. main sends a short reset packet from a separate instance before each
 * run, and because it calls run directly, runs happen one after another.
 */
package jp.ac.evvaria.is;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * <p>Client side for testbed-based evaluation.
 * We send the contents of a data file as UDP packets to the server
 * and read its replies until "END" is received.</p>
 */
public class UDP_Client extends Thread {
    /**
     * Caps each file read and each datagram payload, so a 1500-byte file goes out as one 1024-byte
     * packet and one 476-byte packet.
     */
    protected final int BUF_SIZE = 1024;
    protected byte[] sendBuf = new byte[BUF_SIZE];
    protected byte[] recvBuf = new byte[BUF_SIZE];
    /**
     * When true, the receiver echoes reply bytes to the console, skipping null characters;
     * OFlow_Client turns it off.
     */
    protected boolean verbose = true;

    protected DatagramSocket udpSocket;
    protected DatagramPacket udpPacketSend = null;
    protected DatagramPacket udpPacketRecv = new DatagramPacket(sendBuf,
        BUF_SIZE);

    protected InetAddress udpDstAddress;
    protected InetAddress udpSrcAddress;
    protected int udpDstPort;
    protected int udpSrcPort;

    /**
     * Enables copies of what is sent and what is received into the two log files below.
     */
    protected boolean fileout = true;

    /**
     * Default log names; OFlow_Client replaces them with names that include the data file name, so
     * logs of different files are kept apart.
     */
    protected String LogToUDP = "ToUDP.bin";
    protected String LogFromUDP = "FromUDP.bin";
    private String dataFileName;

    String targetHost;
    int targetPort;
    /**
     * Loop flag of the receiver thread, cleared once END has been seen.
     */
    boolean running;

    public UDP_Client(String targetHost, int targetPort, String filename) {
        this.targetHost = targetHost;
        this.targetPort = targetPort;
        this.dataFileName = filename;

        try {
            // This socket serves reset; run replaces it with a new one before any data is sent.
            udpSocket = new DatagramSocket();
            udpDstAddress = InetAddress.getByName(targetHost);
            udpDstPort = targetPort;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Sends a 16-byte packet of zeros to the target, then pauses 100 ms before the caller
     * continues.
     */
    void reset() {
        try {
          System.out.println("Sending reset packet to " +
              udpDstAddress + " " + udpDstPort);
          // Replaces this instance's send buffer; main uses a separate instance for each reset, so
          // the buffer of a data run is untouched.
          sendBuf = new byte[16];
          DatagramPacket sendInitPacket = 
            new DatagramPacket(sendBuf, 16, udpDstAddress, udpDstPort);

          udpSocket.send(sendInitPacket);
          Thread.sleep(100);
        } catch (Exception e) {
          e.printStackTrace();
        }
    }

    public void run() {
        try {
            udpSocket = new DatagramSocket();
            udpSrcAddress = udpSocket.getLocalAddress();
            udpSrcPort = udpSocket.getLocalPort();

            System.out.println("UDP Socket created. " + "sending file '"
                + dataFileName + "' started!");

            Thread f = new Forward();
            Thread b = new Backward();

            // The measured time covers both threads: it ends only when the whole file is sent and
            // the receiver has stopped, whether through END, a timeout or an error.
            long before = System.nanoTime();
            f.start();
            b.start();
            f.join();
            b.join();
            long after = System.nanoTime();
            System.out.println();
            System.out.println("finished!");
            System.out.println("after-before = " + (after - before)
                + " (ns) = " + (after - before) / 1000000000.0 + "(s)");
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Reads the data file and sends it to the server in packets of up to 1024 bytes
    class Forward extends Thread {
        protected FileOutputStream fileToUDP = null;

        public void run() {
            FileInputStream fileData = null;
            try {
                if (fileout) fileToUDP = new FileOutputStream(LogToUDP);
                fileData = new FileInputStream(dataFileName);

                int index = 0;                    
                while (true) {
                    // read may return fewer than 1024 bytes, so ret is the packet length and only
                    // the bytes read are logged and sent; -1 at end of file ends the loop.
                    int ret = fileData.read(sendBuf, 0, BUF_SIZE);
                    if (ret < 0)
                        break;
                    if (fileout) fileToUDP.write(sendBuf, 0, ret);

                    // send to remote 
                    DatagramPacket sendPacket = new DatagramPacket(
                            sendBuf, ret, udpDstAddress, udpDstPort);
                    udpSocket.send(sendPacket);

                    // index counts packets, and the progress line takes each packet as 1 KB,
                    // printing at 64, 128 and so on; a 32-packet file prints no progress line.
                    index++;
                    if (index%64 == 0)
                        System.out.println(index + "KB sent");
                    // A 50 ms pause follows every packet, so a 32-packet file takes at least 1.6 s
                    // to send.
                    Thread.sleep(50);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    fileData.close();
                    if (fileout) fileToUDP.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    class Backward extends Thread {
        protected FileOutputStream fileFromUDP = null;
        public void run() {
            int length = 0;
            try {
                if (fileout) fileFromUDP = new FileOutputStream(LogFromUDP);

                running = true;
                while (running) {
                    DatagramPacket recvPacket = new DatagramPacket(
                            recvBuf, BUF_SIZE);
                    // Waits up to 600000 ms (ten minutes) for each packet; on timeout receive
                    // throws, the loop ends through the catch, and the log is still closed in
                    // finally.
                    udpSocket.setSoTimeout(600000);
                    udpSocket.receive(recvPacket);
                    length = recvPacket.getLength();

                    if (length < 0) {
                        throw new IOException("Socket read failed code="
                                + length);
                    } else if (length == 0) {
                        // Empty datagrams are skipped without being logged or scanned.
                        continue;
                    }

                    if (fileout) fileFromUDP.write(recvBuf, 0, length);

                    // "END" is looked for within a single packet
                    char c0 = ' ', c1 = ' ', c2 = ' ';
                    // The three-character window starts as spaces, so no match is possible before
                    // three bytes; for the bytes "xEND" the match comes at 'D' with c0, c1, c2
                    // holding E, N, D.
                    for (int i = 0; i < length; i++) {
                        char c = (char) recvBuf[i];
                        if (verbose) {
                            if (c != '\0') System.out.print(c);
                        }
                        c0 = c1;
                        c1 = c2;
                        c2 = c;

                        if (c0 == 'E' && c1 == 'N' && c2 == 'D') {
                            // Clearing running ends the outer loop after this packet; bytes after
                            // END in the same packet are not printed, though the whole packet was
                            // already logged.
                            running = false;
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }  finally {
                try {
                    if (fileout) fileFromUDP.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The target port is always 8100; one argument runs four files in a fixed order, two arguments
     * run only the given file, and each run is preceded by a reset.
     */
    public static void main(String args[]) {
        if (args.length < 1 || args.length > 2) {
            System.out
                .println("usage: java jp.ac.evvaria.is.UDP_Client targetHost [fileName]");
            System.out
                .println("example(1): java jp.ac.evvaria.is.UDP_Client 192.168.10.64 310sort512.bin");
            System.out
                .println("example(2): java jp.ac.evvaria.is.UDP_Client 192.168.10.64 ");
            System.out.println("(2) for all the application (sort, mm, stencil, spath).");
            System.exit(-1);
        }

        String targetHost = args[0];
        int targetPort = 8100;

        System.out.println("targetHost:" + targetHost + " targetPort:"
            + targetPort);

        if (args.length == 1) {
          // Each reset and each run uses its own instance, and run is called directly rather than
          // start, so each file finishes before the next reset is sent.
          new UDP_Client(targetHost, targetPort, "").reset();
          new UDP_Client(targetHost, targetPort, "310sort512.bin").run();
          new UDP_Client(targetHost, targetPort, "").reset();
          new UDP_Client(targetHost, targetPort, "320mm512.bin").run();
          new UDP_Client(targetHost, targetPort, "").reset();
          new UDP_Client(targetHost, targetPort, "330stencil512.bin").run();
          new UDP_Client(targetHost, targetPort, "").reset();
          new UDP_Client(targetHost, targetPort, "340spath512.bin").run();
        } else {
          new UDP_Client(targetHost, targetPort, "").reset(); 
          new UDP_Client(targetHost, targetPort, args[1]).run();
        }
    }
}
