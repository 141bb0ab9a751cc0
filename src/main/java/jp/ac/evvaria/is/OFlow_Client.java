package jp.ac.evvaria.is;

/**
 * <p>Client side for OFlow evaluation.
 * Sends the given file as UDP packets without echoing the replies and
 * keeps separate log files per data file.</p>
 */
public class OFlow_Client extends UDP_Client {
    public OFlow_Client(String targetHost, int targetPort, String filename) {
        super(targetHost, targetPort, filename);
        verbose = false;
        // Log names carry the data file name, so "image.32KB" is logged to "ToUDP.image.32KB.bin"
        // and "FromUDP.image.32KB.bin".
        LogToUDP = "ToUDP." + filename + ".bin";
        LogFromUDP = "FromUDP." + filename + ".bin";
    }

    public static void main(String args[]) {
        if (args.length != 2) {
            System.out
                .println("usage: java jp.ac.evvaria.is.Oflow_Client targetHost [fileName]");
            System.out
                .println("example: java jp.ac.evvaria.is.UDP_Client 192.168.10.64 image.32KB");
            System.exit(-1);
        }

        String targetHost = args[0];
        int targetPort = 8100;
        System.out.println("targetHost:" + targetHost + " targetPort:"
            + targetPort);

        // Runs on the calling thread and, unlike the base client's main, sends no reset packet
        // first.
        new OFlow_Client(targetHost, targetPort, args[1]).run();
    }
}
