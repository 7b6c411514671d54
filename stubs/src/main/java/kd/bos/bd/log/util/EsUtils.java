// Stand-in for the host's Elasticsearch settings of the tenant: the JSON of setting log.es.<logType>.
package kd.bos.bd.log.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.util.SystemProperties;

public class EsUtils {

    /** The ES properties of that log type, null when none are set. */
    public static JSONObject getTenantEsProperties(String logType) {
        String json = SystemProperties.getWithEnv("log.es." + logType);
        return json == null || json.isBlank() ? null : JSON.parseObject(json);
    }
}
