package kd.bos.permission.example;

import java.util.HashMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.permission.util.SchemeUtil;
import kd.bos.permission.web.api.ClearAllPermCacheApi;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import standin.ConfigZooKeeper;
import standin.McServer;

/**
 * Plays the host once: boots the stand-in (database with every module's schema, a request
 * context for a user) and drives each kind of start that the project offers, printing what each
 * returned.
 */
public class Main {

    public static void main(String[] args) throws Exception {
        RequestContext.create(1001L, 100000L);

        // Web API: clear every permission cache.
        System.out.println("web api clearAllPermCache -> " + new ClearAllPermCacheApi().doCustomService(new HashMap<>()));

        // Encryption schemes, with the config ZooKeeper and MC stand-ins started: submit, then sign.
        ConfigZooKeeper zk = new ConfigZooKeeper(0);
        System.setProperty("configUrl", zk.url());
        McServer mc = new McServer(0);
        System.setProperty("mc.server.url", mc.url());
        RequestContext.get().setAccountId("example");
        DynamicObject scheme = SchemeUtil.getScheme(SchemeUtil.addNewScheme("example_aes", "Example AES", "AES", "256"));
        System.out.println("operation submit perm_encryptionscheme -> "
                + OperationServiceHelper.executeOperate("submit", "perm_encryptionscheme", new DynamicObject[]{scheme}, null));
        System.out.println("SchemeUtil.generateSignature -> " + SchemeUtil.generateSignature("hello", "example_aes"));
        mc.stop();
        zk.stop();
    }
}
