// Stand-in for the MC key management service: HTTP on 127.0.0.1 with an RSA key pair. It logs in
// with an access token, gives its public key, and makes work keys: a random key of the asked size,
// published under a new id in the kms.properties node of the config ZooKeeper (setting configUrl),
// whose id it returns encrypted with its private key.
package standin;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.data.Stat;

import kd.bos.encrypt.impl.RSAEncrypterUtil;
import kd.bos.instance.Instance;
import kd.bos.util.SystemProperties;
import kd.bos.zk.ZKFactory;

public class McServer {
    private static final SecureRandom RANDOM = new SecureRandom();
    private final KeyPair keys;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final HttpServer http;

    /** Starts the service on the port (0: a free one). */
    public McServer(int port) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keys = generator.generateKeyPair();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** The value of the setting mc.server.url that points at this service. */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        JSONObject answer;
        try {
            JSONObject body = JSON.parseObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            answer = answer(exchange.getRequestURI().getPath(), exchange.getRequestHeaders().getFirst("access_token"), body);
        } catch (Exception e) {
            answer = reply(false, "500", e.toString(), null);
        }
        byte[] out = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(200, out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    private JSONObject answer(String path, String token, JSONObject body) throws Exception {
        if ("/api/upgradeLogin.do".equals(path)) {
            String accessToken = UUID.randomUUID().toString();
            tokens.add(accessToken);
            return reply(true, "100", "", Map.of("access_token", accessToken));
        }
        if (token == null || !tokens.contains(token)) {
            return reply(false, "401", "无效的access_token", null);
        }
        if ("/kapi/app/mc/generatePublicKey".equals(path)) {
            return reply(true, "100", "", Map.of("publicKey", Base64.getEncoder().encodeToString(keys.getPublic().getEncoded())));
        }
        if ("/kapi/app/mc/generateDataKey".equals(path)) {
            String schemeId = RSAEncrypterUtil.decrypt(body.getString("schemaId"), keys.getPrivate());
            byte[] key = new byte[Integer.parseInt(body.getString("keySize")) / 8];
            RANDOM.nextBytes(key);
            String keyId = schemeId + "_" + UUID.randomUUID();
            publish(keyId, Base64.getEncoder().encodeToString(key));
            return reply(true, "100", "", Map.of("dataKeyId", RSAEncrypterUtil.encrypt(keyId, keys.getPrivate())));
        }
        return reply(false, "404", "未知的接口" + path, null);
    }

    /** Adds the work key to kms.key={...} in the kms.properties node, creating the node when missing. */
    private static synchronized void publish(String keyId, String key) throws Exception {
        String url = SystemProperties.getWithEnv("configUrl");
        String path = ZKFactory.getZkRootPath(url) + Instance.getClusterName() + "/config/common/prop/kms.properties";
        try (ZooKeeper zk = ZKFactory.connect(url)) {
            for (int at = path.indexOf('/', 1); at > 0; at = path.indexOf('/', at + 1)) {
                create(zk, path.substring(0, at));
            }
            create(zk, path);
            Stat stat = new Stat();
            String text = new String(zk.getData(path, false, stat), StandardCharsets.UTF_8);
            JSONObject kms = text.contains("{") ? JSON.parseObject(text.substring(text.indexOf('{'))) : new JSONObject();
            kms.put(keyId, key);
            zk.setData(path, ("kms.key=" + kms.toJSONString()).getBytes(StandardCharsets.UTF_8), stat.getVersion());
        }
    }

    private static void create(ZooKeeper zk, String path) throws Exception {
        try {
            zk.create(path, new byte[0], ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
        } catch (KeeperException.NodeExistsException e) {
            // already there
        }
    }

    private static JSONObject reply(boolean success, String errorCode, String description, Object data) {
        JSONObject reply = new JSONObject();
        reply.put("success", success);
        reply.put("errorcode", errorCode);
        reply.put("description", description);
        reply.put("data", data);
        return reply;
    }

    /**
     * Starts the config ZooKeeper and MC on the ports given (default: free ones) and prints the
     * settings that point at them; runs until stopped.
     */
    public static void main(String[] args) throws Exception {
        ConfigZooKeeper zk = new ConfigZooKeeper(args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.setProperty("configUrl", zk.url());
        McServer mc = new McServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("-Dmc.server.url=" + mc.url() + " -DconfigUrl=" + zk.url());
    }
}
