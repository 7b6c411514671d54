// Stand-in for the host's ZooKeeper helpers: reads a node of the config ZooKeeper.
package kd.bos.login.utils;

import java.nio.charset.StandardCharsets;

import org.apache.zookeeper.ZooKeeper;

import kd.bos.zk.ZKFactory;

public class ZKUtils {

    /** The text of the node at the full path; url is the config url (host:port, maybe a root path). */
    public static String getZkData(String url, String path) {
        try (ZooKeeper zk = ZKFactory.connect(url)) {
            return new String(zk.getData(path, false, null), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read " + path + " from ZooKeeper " + url + ": " + e.getMessage(), e);
        }
    }
}
