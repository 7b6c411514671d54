// Stand-in for the config ZooKeeper of the host's cluster: the real ZooKeeper server, embedded, on
// 127.0.0.1, with its data in a temporary folder.
package standin;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;

public class ConfigZooKeeper {
    private final Path dir;
    private final ServerCnxnFactory factory;

    /** Starts the server on the port (0: a free one). */
    public ConfigZooKeeper(int port) throws Exception {
        dir = Files.createTempDirectory("zk");
        factory = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", port), 100);
        factory.startup(new ZooKeeperServer(dir.toFile(), dir.toFile(), 2000));
    }

    /** The value of the setting configUrl that points at this server. */
    public String url() {
        return "127.0.0.1:" + factory.getLocalPort();
    }

    public void stop() throws Exception {
        factory.shutdown();
        try (Stream<Path> files = Files.walk(dir)) {
            files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
    }
}
