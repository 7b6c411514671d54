/*
 * Exercises SchemeUtil's registry, encryption and signature calls against a ConfigZooKeeper and an
 * McServer started once for the class. Their addresses reach the code only through the configUrl
 * and mc.server.url system properties. Three tests give the request context their own account id
 * before adding a scheme. The signature test rebuilds the expected hash from the work key held in
 * the config service. The last test points mc.server.url at a closed port and restores it in
 * finally, because the property is shared by every test in the JVM.
 */
package kd.bos.permission.util;

import static org.junit.jupiter.api.Assertions.*;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.encrypt.impl.RSAEncrypterUtil;
import kd.bos.login.utils.ZKUtils;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import standin.ConfigZooKeeper;
import standin.McServer;

class SchemeUtilTest {
    static ConfigZooKeeper zk;
    static McServer mc;

    @BeforeAll
    static void start() throws Exception {
        zk = new ConfigZooKeeper(0);
        // The /kd suffix is the root under which the signature test reads
        // cluster/config/common/prop/kms.properties.
        System.setProperty("configUrl", zk.url() + "/kd");
        mc = new McServer(0);
        System.setProperty("mc.server.url", mc.url());
    }

    @AfterAll
    static void stop() throws Exception {
        mc.stop();
        zk.stop();
    }

    static void account(String id) {
        RequestContext.create(1L, 1L).setAccountId(id);
    }

    /**
     * Lower-case hex of the SHA-256 digest of the UTF-8 bytes, the form the signatures are
     * compared in.
     */
    static String sha256(String text) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    void registryCalls() {
        long id = SchemeUtil.addNewScheme("su_reg", "Reg", "AES", "128");
        // A second add with the same number returns the first id, although name and key length
        // differ. The name read below stays Reg.
        assertEquals(id, SchemeUtil.addNewScheme("su_reg", "Other", "AES", "256"));
        assertEquals("Reg", SchemeUtil.getScheme(id).getString("name"));
        assertEquals(id, SchemeUtil.getScheme("su_reg").getLong("id"));
        assertTrue(SchemeUtil.checkSchemeEnable(id));
        // An id that no added scheme has is reported as not enabled.
        assertFalse(SchemeUtil.checkSchemeEnable(5L));
        assertTrue(SchemeUtil.getSchemes().stream().anyMatch(s -> s.getLong("id") == id));
        // AES offers key lengths 128, 192 and 256, in that order.
        assertEquals(List.of(128, 192, 256), SchemeUtil.getSupportAlgorithms().get("AES"));
    }

    @Test
    void encryptThenDecrypt() {
        account("su_enc");
        long id = SchemeUtil.addNewScheme("su_enc", "Enc", "AES", "256");
        DynamicObject scheme = SchemeUtil.getScheme(id);
        // The key is saved on the scheme before any encrypt call in this test.
        JSONObject key = SchemeUtil.getSchemeKey(scheme, SchemeUtil.getPublicKey());
        scheme.set("scheme_key", key.getString("data"));
        SaveServiceHelper.save(new DynamicObject[]{scheme});

        // The text mixes CJK and ASCII, so the round trip also covers multi-byte characters.
        JSONObject cipher = SchemeUtil.encrypt(id, "秘密 text");
        assertTrue(cipher.getBoolean("success"), cipher.toJSONString());
        assertNotEquals("秘密 text", cipher.getString("data"));
        assertEquals("秘密 text", SchemeUtil.decrypt(id, cipher.getString("data")).getString("data"));

        // A cipher text that encrypt never produced fails with a non-empty description instead of
        // throwing.
        JSONObject bad = SchemeUtil.decrypt(id, "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA");
        assertFalse(bad.getBoolean("success"));
        assertFalse(bad.getString("description").isEmpty());
        assertFalse(SchemeUtil.decrypt(6L, cipher.getString("data")).getBoolean("success"));
    }

    @Test
    void signatures() throws Exception {
        account("su_sig");
        // No key is saved here. The key read below is whatever the scheme holds after signing.
        long id = SchemeUtil.addNewScheme("su_sig", "Sig", "AES", "128");
        JSONObject sign = SchemeUtil.generateSignature("abc", id);
        assertTrue(sign.getBoolean("success"), sign.toJSONString());

        String schemeKey = SchemeUtil.getScheme(id).getString("scheme_key");
        // The stored scheme key, decrypted with the RSA public key, yields the id under which
        // kms.properties lists the work key.
        String keyId = RSAEncrypterUtil.decrypt(schemeKey, RSAEncrypterUtil.getPublicKey(SchemeUtil.getPublicKey()));
        String kms = ZKUtils.getZkData(zk.url(), "/kd/cluster/config/common/prop/kms.properties");
        // The properties text has content before the JSON object, so parsing starts at the first
        // brace.
        String workKey = JSON.parseObject(kms.substring(kms.indexOf('{'))).getString(keyId);
        // The signature is the hash of the data followed by &key= and the work key, e.g.
        // abc&key=<work key>.
        assertEquals(sha256("abc&key=" + workKey), sign.getString("data"));
        // Signing by scheme number gives the same result as signing by id.
        assertEquals(sign.getString("data"), SchemeUtil.generateSignature("abc", "su_sig").getString("data"));

        Map<String, String> data = new HashMap<>();
        data.put("a", "1");
        data.put("b", null);
        JSONObject signs = SchemeUtil.generateSignature(data, "su_sig").getJSONObject("data");
        // Each map entry is signed alone as group=<key>&value=<value>&key=<work key>. The null
        // value of b gives an empty signature.
        assertEquals(sha256("group=a&value=1&key=" + workKey), signs.getString("a"));
        assertEquals("", signs.getString("b"));
        // Signing several times leaves the stored scheme key as it was.
        assertEquals(schemeKey, SchemeUtil.getScheme(id).getString("scheme_key"));

        // A null string and an empty map both fail with the same description.
        assertEquals("请提供正确的数据", SchemeUtil.generateSignature((String) null, id).getString("description"));
        assertEquals("请提供正确的数据", SchemeUtil.generateSignature(new HashMap<>(), id).getString("description"));
        JSONObject unknown = SchemeUtil.generateSignature("abc", "su_none");
        assertFalse(unknown.getBoolean("success"));
        assertEquals("未找到对应的加密方案", unknown.getString("description"));
    }

    @Test
    void mcNotReachable() throws Exception {
        account("su_down");
        long id = SchemeUtil.addNewScheme("su_down", "Down", "AES", "128");
        int port;
        // Binds a free port and closes it at once, so nothing should be listening there when the
        // code connects.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        System.setProperty("mc.server.url", "http://127.0.0.1:" + port);
        try {
            JSONObject sign = SchemeUtil.generateSignature("abc", id);
            assertFalse(sign.getBoolean("success"));
            // Signing needs the public key from the mc server. With the server unreachable the
            // call fails and the scheme keeps an empty scheme_key.
            assertEquals("获取公钥失败，请检查日志", sign.getString("description"));
            assertEquals("", SchemeUtil.getScheme(id).getString("scheme_key"));
        } finally {
            System.setProperty("mc.server.url", mc.url());
        }
    }
}
