/*
 * Exercises the submit operation on perm_encryptionscheme end to end. A ConfigZooKeeper and a
 * McServer are started once on free ports, and their URLs are published through the configUrl and
 * mc.server.url system properties before any test runs. Each test builds schemes through
 * SchemeUtil and submits them under its own account id. It then checks the result, the joined
 * error messages and the stored scheme_key. A good submit stores a non-empty key that works for an
 * encrypt/decrypt round trip; an unsupported algorithm or length, or an unreachable McServer,
 * fails and leaves keys empty.
 */
package kd.bos.permission.opplugin;

import static org.junit.jupiter.api.Assertions.*;

import java.net.ServerSocket;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.permission.util.SchemeUtil;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import standin.ConfigZooKeeper;
import standin.McServer;

class SchemeSubmitOpTest {
    static ConfigZooKeeper zk;
    static McServer mc;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the system pick a free port, so the property is set from url() only after
        // construction.
        zk = new ConfigZooKeeper(0);
        System.setProperty("configUrl", zk.url());
        mc = new McServer(0);
        System.setProperty("mc.server.url", mc.url());
    }

    @AfterAll
    static void stop() throws Exception {
        mc.stop();
        zk.stop();
    }

    static OperationResult submit(String account, DynamicObject... schemes) {
        // A new context per call makes each submit run under the given account id.
        RequestContext.create(1L, 1L).setAccountId(account);
        return OperationServiceHelper.executeOperate("submit", "perm_encryptionscheme", schemes, null);
    }

    static DynamicObject scheme(String number, String algorithm, String length) {
        return SchemeUtil.getScheme(SchemeUtil.addNewScheme(number, number, algorithm, length));
    }

    static String errors(OperationResult result) {
        return result.getAllErrorOrValidateInfo().stream().map(e -> e.getMessage()).collect(Collectors.joining("|"));
    }

    @Test
    void submitStoresKey() {
        DynamicObject scheme = scheme("so_ok", "AES", "192");
        OperationResult result = submit("so_ok", scheme);
        assertTrue(result.isSuccess(), result.toString());
        String key = SchemeUtil.getScheme("so_ok").getString("scheme_key");
        assertFalse(key.isEmpty());
        // The in-memory scheme passed to submit carries the same key as the stored row.
        assertEquals(key, scheme.getString("scheme_key"));
        String cipher = SchemeUtil.encrypt(scheme.getLong("id"), "x").getString("data");
        assertEquals("x", SchemeUtil.decrypt(scheme.getLong("id"), cipher).getString("data"));
    }

    @Test
    void lackingAlgorithmCancelsAll() {
        OperationResult result = submit("so_alg", scheme("so_good", "AES", "128"), scheme("so_sm4", "SM4", "128"),
                scheme("so_512", "AES", "512"));
        assertFalse(result.isSuccess());
        // Both bad schemes are reported, joined by "|" in batch order, and the valid first scheme
        // gets no key either, so one bad scheme cancels the whole batch.
        assertEquals("提交失败，当前环境暂不支持密钥长度为128的[SM4]加密算法。|提交失败，当前环境暂不支持密钥长度为512的[AES]加密算法。",
                errors(result));
        assertEquals("", SchemeUtil.getScheme("so_good").getString("scheme_key"));
    }

    @Test
    void mcNotReachable() throws Exception {
        // Binding a socket on port 0 and closing it leaves a port nothing listens on, so
        // connections to this URL are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            System.setProperty("mc.server.url", "http://127.0.0.1:" + socket.getLocalPort());
        }
        try {
            OperationResult result = submit("so_down", scheme("so_down", "AES", "128"));
            assertFalse(result.isSuccess());
            assertEquals("获取公钥失败，请检查日志。", errors(result));
            assertEquals("", SchemeUtil.getScheme("so_down").getString("scheme_key"));
        } finally {
            // Restored so later tests reach the running McServer again.
            System.setProperty("mc.server.url", mc.url());
        }
    }
}
