/*
 * Host of the stand-in services (lookup, appliance Monitoring): one RMI registry per JVM, listening
 * on 127.0.0.1 only, at the port of the system property standin.rmi.port or at a free one.
 */
package standin;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.rmi.Remote;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;

/**
 * Serves stand-in services over RMI on loopback.
 */
public class StandInHost {

    private static final RMIServerSocketFactory LOOPBACK_SOCKETS =
            port -> new ServerSocket(port, 0, InetAddress.getLoopbackAddress());

    private static Registry registry;
    private static int registryPort;

    /**
     * Serves the given service under the given name, starting the registry on the first call.
     *
     * @return the URI of the service, e.g. rmi://127.0.0.1:40123/lookup
     */
    public static synchronized URI bind(String name, Remote service) throws Exception {
        if (registry == null) {
            System.setProperty("java.rmi.server.hostname", "127.0.0.1");
            registryPort = Integer.getInteger("standin.rmi.port", 0);
            if (registryPort == 0) {
                try (ServerSocket socket = LOOPBACK_SOCKETS.createServerSocket(0)) {
                    registryPort = socket.getLocalPort();
                }
            }
            registry = LocateRegistry.createRegistry(registryPort, null, LOOPBACK_SOCKETS);
        }
        registry.rebind(name, UnicastRemoteObject.exportObject(service, 0, null, LOOPBACK_SOCKETS));
        return URI.create("rmi://127.0.0.1:" + registryPort + "/" + name);
    }
}
