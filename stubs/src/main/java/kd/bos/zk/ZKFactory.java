// Stand-in for the host's ZooKeeper factory: the config url is host:port, optionally followed by a root path.
package kd.bos.zk;

import java.io.IOException;

import org.apache.zookeeper.ZooKeeper;

public class ZKFactory {

    /** The root path of the url with a trailing "/": "/" for "127.0.0.1:2181", "/kd/" for "127.0.0.1:2181/kd". */
    public static String getZkRootPath(String configUrl) {
        int slash = configUrl.indexOf('/');
        return slash < 0 ? "/" : (configUrl.substring(slash) + "/").replaceAll("/+$", "/");
    }

    /** Host side: a client session on the url's server; requests wait for the connection. */
    public static ZooKeeper connect(String configUrl) throws IOException {
        int slash = configUrl.indexOf('/');
        return new ZooKeeper(slash < 0 ? configUrl : configUrl.substring(0, slash), 10000, event -> { });
    }
}
