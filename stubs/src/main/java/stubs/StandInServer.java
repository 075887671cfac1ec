// Stand-in process for the outside HTTP servers (AIS eRepository, ARES, Grinder) that the program calls.
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;

/**
 * Stand-in process for the outside HTTP servers that the program calls: the AIS eRepository
 * (127.0.0.1:12377, fixed in RestService and SoapService), ARES and Grinder (host-file settings
 * point their addresses here). Each stand-in adds its own paths.
 * Start: java -cp target/classes stubs.StandInServer
 */
public class StandInServer {

    public static final int PORT = 12377;

    /**
     * Starts all stand-ins on this port of 127.0.0.1 (tests may pass 0 for a free port).
     */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        ERepositoryStandIn.register(server);
        AresStandIn.register(server);
        GrinderStandIn.register(server);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(PORT);
        System.out.println("Stand-ins listening on 127.0.0.1:" + PORT);
    }
}
