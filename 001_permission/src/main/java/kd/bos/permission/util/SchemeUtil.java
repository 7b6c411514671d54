/*
 * Manages encryption schemes stored as perm_encryptionscheme records and uses them to encrypt,
 * decrypt and sign data. Each operation loads a scheme, resolves its work key through getWorkKey,
 * and reports the outcome as a JSON object with success, description and data, filled by success
 * or error. The work key is found by decrypting the scheme key with the public key from the MC
 * service into a key id, then looking that id up in a JSON map read from a local cache, the
 * kms.key system property or ZooKeeper. Public keys, work keys and that map are held in
 * per-account local memory caches, and signing fetches and saves a missing scheme key from MC
 * before use.
 */
package kd.bos.permission.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.crypto.AlgorithmDesc;
import kd.bos.crypto.MultiEncrypters;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.encrypt.impl.RSAEncrypterUtil;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.ZKUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.session.SHAUtils;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.HttpClientUtils;
import kd.bos.util.SystemProperties;
import kd.bos.zk.ZKFactory;

/**
 * 加密方案工具类
 */
public class SchemeUtil {

    /**
     * 公钥本地缓存存放的缓存区域
     */
    private static final String CACHE_PUBLIC_KEY = "public_key";

    /**
     * 工作密钥本地缓存存放的缓存区域
     */
    private static final String CACHE_WORK_KEY = "work_key";

    /**
     * KMS密钥本地缓存存放的缓存区域
     */
    private static final String CACHE_KMS_KEY = "kms_key";

    /**
     * MC请求调用成功的state表示
     */
    private static final String CODE_SUCCESS = "100";

    /**
     * 多语言资源所属的系统类型
     */
    private static final String KEY_SYSTEM_TYPE = "bos-mservice-permission";

    /**
     * 日志处理类
     */
    private static final Log LOG = LogFactory.getLog(SchemeUtil.class);

    /**
     * Only id, number and name are loaded, so fields such as scheme_key, algorithm and length are
     * not meant to be read from these objects.
     */
    public static List<DynamicObject> getSchemes() {
        QFilter filter = new QFilter("enable", "=", "1");
        Map<Object, DynamicObject> data = BusinessDataServiceHelper.loadFromCache("perm_encryptionscheme",
                "id, number, name", filter.toArray());
        return new ArrayList<>(data.values());
    }

    /**
     * 检查加密方案是否启用
     *
     * @param schemeId 加密方案标识
     * @return 如果启用，则返回true，反之，则返回false
     */
    public static boolean checkSchemeEnable(long schemeId) {
        QFilter filter = new QFilter("id", "=", schemeId);
        filter.and("enable", "=", "1");
        return QueryServiceHelper.exists("perm_encryptionscheme", filter.toArray());
    }

    /**
     * 根据加密方案标识，对数据进行解密
     *
     * @param schemeId 加密方案标识
     * @param bizData 需要解密的内容
     * @return 解密的结果，其对象格式为: {"success": "", "description": "", "data": ""}
     */
    public static JSONObject decrypt(long schemeId, String bizData) {
        JSONObject result = new JSONObject();
        try {
            // Any failure in loading the scheme, resolving the key or decrypting, including a
            // non-numeric length, is caught below and returned as an error carrying the
            // exception's message.
            DynamicObject scheme = getScheme(schemeId);
            String schemeKey = scheme.getString("scheme_key");
            String algorithm = scheme.getString("algorithm");
            String length = scheme.getString("length");
            // The scheme_key stored on the record is used as is; decrypt does not ask MC for a
            // missing scheme key the way signing does.
            String workKey = getWorkKey(schemeId, schemeKey);
            if (StringUtils.isBlank(workKey)) {
                error(result, "获取工作密钥失败，请检查日志");
                return result;
            }
            // The key length is stored as text on the scheme and parsed here; a non-numeric value
            // throws NumberFormatException, which the catch turns into an error result.
            String data = MultiEncrypters.decrypt(algorithm, workKey, Integer.parseInt(length), bizData);
            success(result, "解密成功", data);
        } catch (Exception ex) {
            error(result, ex.getMessage());
        }
        return result;
    }

    /**
     * 根据加密方案标识，对数据进行加密
     *
     * @param schemeId 加密方案标识
     * @param bizData  需要加密的内容
     * @return 加密的结果，其对象格式为: {"success": "", "description": "", "data": ""}
     */
    public static JSONObject encrypt(long schemeId, String bizData) {
        DynamicObject scheme = getScheme(schemeId);
        // A missing scheme is reported here; every later failure is handled inside the
        // five-argument overload.
        if (scheme == null) {
            JSONObject result = new JSONObject();
            error(result, "未找到对应的加密方案");
            return result;
        }
        String schemeKey = scheme.getString("scheme_key");
        String algorithm = scheme.getString("algorithm");
        String length = scheme.getString("length");
        return encrypt(schemeId, algorithm, schemeKey, length, bizData);
    }

    /**
     * 根据加密方案标识，对数据进行加密
     *
     * @param schemeId  加密方案标识
     * @param algorithm 加密算法
     * @param schemeKey 方案密钥
     * @param length    密钥长度
     * @param bizData   需要加密的内容
     * @return 加密的结果，其对象格式为: {"success": "", "description": "", "data": ""}
     */
    public static JSONObject encrypt(long schemeId, String algorithm, String schemeKey, String length, String bizData) {
        // Lets a caller that already holds the scheme fields skip the load; schemeId is still
        // needed because it forms the work-key cache key.
        JSONObject result = new JSONObject();
        try {
            String workKey = getWorkKey(schemeId, schemeKey);
            if (StringUtils.isBlank(workKey)) {
                error(result, "获取工作密钥失败，请检查日志");
                return result;
            }
            String data = MultiEncrypters.encrypt(algorithm, workKey, Integer.parseInt(length), bizData);
            success(result, "加密成功", data);
        } catch (Exception ex) {
            error(result, ex.getMessage());
        }
        return result;
    }

    /**
     * 根据指定的加密方案，对指定的用户数据进行签名，并返回签名数据
     *
     * @param data     需要签名的用户数据
     * @param schemeId 加密方案标识
     * @return 签名后的数据，其对象格式为: {"success": "", "description": "", "data": ""}。在签名失败时data为空字符串
     */
    public static JSONObject generateSignature(String data, long schemeId) {
        DynamicObject scheme = getScheme(schemeId);
        // scheme may be null here; the shared overload reports that as "scheme not found" through
        // signatureValidate.
        return generateSignature(data, scheme);
    }

    /**
     * 根据指定的加密方案，对指定的用户数据进行签名，并返回签名数据
     *
     * @param data         需要签名的用户数据
     * @param schemeNumber 加密方案编码
     * @return 签名后的数据，其对象格式为: {"success": "", "description": "", "data": ""}
     */
    public static JSONObject generateSignature(String data, String schemeNumber) {
        DynamicObject scheme = getScheme(schemeNumber);
        return generateSignature(data, scheme);
    }

    /**
     * 根据指定的加密方案，对具有键值对形式的用户数据进行逐项签名，并返回签名数据
     *
     * @param data     需要签名的用户数据
     * @param schemeId 加密方案标识
     * @return 签名后的数据，其对象格式为: {"success": "", "description": "", "data": ""}。
     *     其中data对象内部格式为：{"key1": "签名后的key1的值", "key2": "签名后的key2的值", ......}，在签名失败时data为空字符串。
     *     在对应的签名项值为空时，其签名后值为空字符串
     */
    public static JSONObject generateSignature(Map<String, String> data, long schemeId) {
        DynamicObject scheme = getScheme(schemeId);
        return generateSignature(data, scheme);
    }

    /**
     * 根据指定的加密方案，对具有键值对形式的用户数据进行逐项签名，并返回签名数据
     *
     * @param data         需要签名的用户数据
     * @param schemeNumber 加密方案编码
     * @return 签名后的数据，其对象格式为: {"success": "", "description": "", "data": ""}
     */
    public static JSONObject generateSignature(Map<String, String> data, String schemeNumber) {
        DynamicObject scheme = getScheme(schemeNumber);
        return generateSignature(data, scheme);
    }

    /**
     * The signature is the SHA-256 of data + "&key=" + workKey; for example data "a=1" with work
     * key K is hashed as "a=1&key=K". Null data is rejected before any key lookup, but an empty
     * string is signed.
     */
    private static JSONObject generateSignature(String data, DynamicObject scheme) {
        JSONObject result = new JSONObject();
        if (data == null) {
            error(result, "请提供正确的数据");
            return result;
        }
        String workKey = signatureValidate(scheme, result);
        if (StringUtils.isBlank(workKey)) {
            return result;
        }

        String sign = SHAUtils.getSHA256StrJava(data + "&key=" + workKey);
        // A blank hash is reported as a signing failure rather than returned as data.
        if (StringUtils.isNotBlank(sign)) {
            success(result, "签名成功", sign);
        } else {
            error(result, "签名失败");
        }
        return result;
    }

    /**
     * Each entry is signed on its own as SHA-256 of "group=<key>&value=<value>&key=<workKey>", so
     * the same value under two keys gives two different signatures. A null or empty map is
     * rejected before any key lookup.
     */
    private static JSONObject generateSignature(Map<String, String> data, DynamicObject scheme) {
        JSONObject result = new JSONObject();
        if (data == null || data.isEmpty()) {
            error(result, "请提供正确的数据");
            return result;
        }
        String workKey = signatureValidate(scheme, result);
        if (StringUtils.isBlank(workKey)) {
            return result;
        }

        Map<String, String> info = new HashMap<>(data.size());
        for (Map.Entry<String, String> entry : data.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            // A null value gets an empty string instead of a signature, so the result holds every
            // key of the input.
            if(value == null){
                info.put(key, "");
                continue;
            }
            String sign = SHAUtils.getSHA256StrJava("group=" + key + "&value=" + value + "&key=" + workKey);
            info.put(key, sign);
        }

        // Here data is the map of per-key signatures rather than a single string.
        success(result, "签名完成", info);
        return result;
    }

    /**
     * Returns the work key, or an empty string after filling result with the error, so callers
     * only test for blank and return result as is. The public key is fetched even when the scheme
     * already has a key, so an MC failure blocks signing in both cases.
     */
    private static String signatureValidate(DynamicObject scheme, JSONObject result) {
        if (scheme == null) {
            error(result, "未找到对应的加密方案");
            return "";
        }
        String publicKey = getPublicKey();
        if (StringUtils.isBlank(publicKey)) {
            error(result, "获取公钥失败，请检查日志");
            return "";
        }
        String schemeKey = scheme.getString("scheme_key");
        if (StringUtils.isBlank(schemeKey)) {
            // The scheme id is sent to MC encrypted with the public key; the returned dataKeyId
            // becomes the scheme key.
            JSONObject info = getSchemeKey(scheme, publicKey);
            boolean isSuccess = info.getBoolean("success");
            if (!isSuccess) {
                error(result, info.getString("description"));
                return "";
            }
            schemeKey = info.getString("data");
            scheme.set("scheme_key", schemeKey);
            // Saving the key onto the record lets later calls, including encrypt and decrypt, read
            // it instead of asking MC again.
            SaveServiceHelper.save(new DynamicObject[]{scheme});
        }
        long schemeId = scheme.getLong("id");
        String workKey = getWorkKey(schemeId, schemeKey);
        if (StringUtils.isBlank(workKey)) {
            error(result, "获取工作密钥失败，请检查日志");
            return "";
        }
        return workKey;
    }

    /**
     * 获取支持MC的算法列表
     *
     * @return 支持MC加解密的算法列表
     */
    public static Map<String, List<Integer>> getSupportAlgorithms() {
        // Keyed by transformation name; if two algorithms share a transformation, the later one's
        // supported lengths replace the earlier one's.
        Map<String, List<Integer>> supports = new HashMap<>(0);
        List<AlgorithmDesc> algorithms = MultiEncrypters.getAllAlgorithm();
        for (AlgorithmDesc algorithm : algorithms) {
            String transformation = algorithm.getTransformation();
            supports.put(transformation, algorithm.getSupport());
        }
        return supports;
    }

    /**
     * 添加新的加密方案
     * @param schemeNumber 加密方案的编码
     * @param schemeName 加密方案的名称
     * @param algorithm 方案中使用的算法
     * @param length 方案密钥的长度
     * @return 新加密方案的标识
     */
    public static long addNewScheme(String schemeNumber, String schemeName, String algorithm, String length) {
        // Looks up by number first: if a scheme with this number exists, its id is returned and
        // the other arguments are ignored.
        String sql = "SELECT FID FROM T_PERM_ENCRYPTIONSCHEME WHERE FNUMBER = ?";
        long schemeId = DB.query(DBRoute.base, sql, new Object[]{schemeNumber}, rh -> {
            long id = 0;
            if (rh.next()) {
                id = rh.getLong("FID");
            }
            return id;
        });

        // An id of 0 is the marker for "no row found" from the query above.
        if (schemeId != 0) {
            return schemeId;
        }

        sql = "INSERT INTO T_PERM_ENCRYPTIONSCHEME (FID, FALGORITHM, FLENGTH, FNUMBER, FNAME, "
                + "FENABLE, FCREATORID, FCREATETIME, FISSYSTEM) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?);";
        List<Object> params = new ArrayList<>(9);
        // A new id is generated only when no row exists, so repeated calls with the same number
        // insert at most once per sequential use.
        schemeId = DB.genLongId("T_PERM_ENCRYPTIONSCHEME");
        params.add(schemeId);
        params.add(algorithm);
        params.add(length);
        params.add(schemeNumber);
        params.add(schemeName);

        // The new row is enabled ("1"), has creator id 1, the current server time and FISSYSTEM
        // "1"; no scheme key is set, so signing fetches one from MC on first use.
        params.add("1");
        params.add(1);
        params.add(TimeServiceHelper.now());
        params.add("1");
        DB.execute(DBRoute.base, sql, params.toArray());
        return schemeId;
    }

    /**
     * 调用MC服务
     *
     * @param suffix      MC服务地址的请求后缀
     * @param params      请求的参数
     * @param accessToken 请求MC的AccessToken
     * @return MC请求的返回
     */
    public static JSONObject postMc(String suffix, JSONObject params, String accessToken) {
        // An empty JSON object comes back when the response is blank, parses to null, or the
        // request throws IOException; callers therefore treat a missing success as failure. Other
        // exceptions from parsing are not caught here.
        JSONObject result = new JSONObject();
        try {
            String host = System.getProperty("mc.server.url");
            String url = host + suffix;
            LOG.debug("加密方案请求url：" + url);
            Map<String, String> header = new HashMap<>(1);
            header.put("Content-type", "application/json;charset=UTF-8");
            // The same token is sent under both the access_token and accessToken header names.
            header.put("access_token", accessToken);
            header.put("api", "true");
            header.put("accessToken", accessToken);
            String param = JSON.toJSONString(params);
            LOG.debug(String.format("加密方案请求%s参数：%s", suffix, param));
            String response = HttpClientUtils.postjson(url, header, param);
            LOG.debug(String.format("加密方案请求%s返参：%s", suffix, response));
            if (StringUtils.isNotBlank(response)) {
                JSONObject returnResult = JSON.parseObject(response);
                if (returnResult != null) {
                    boolean isSuccess = Boolean.TRUE.equals(returnResult.getBoolean("success"));
                    String errorCode = returnResult.getString("errorcode");
                    // Success needs both success = true and errorcode "100"; the reply's data
                    // object is passed on unchanged.
                    if (isSuccess && StringUtils.equals(errorCode, CODE_SUCCESS)) {
                        JSONObject data = returnResult.getJSONObject("data");
                        success(result, "", data);
                    } else {
                        String description = returnResult.getString("description");
                        error(result, description);
                    }
                }
            }
        } catch (IOException e) {
            LOG.error(String.format("加密方案请求%s失败，原因：%s", suffix, e.getMessage()));
        }
        return result;
    }

    /**
     * 获取MC访问的AccessToken
     *
     * @return 获取的AccessToken，如果无效则为空字符串
     */
    public static String getMcAccessToken() {
        JSONObject params = new JSONObject();
        // The token request sends empty account and tenant ids and no headers.
        params.put("accountId", "");
        params.put("tenantId", "");
        String host = System.getProperty("mc.server.url");
        String suffix = "/api/upgradeLogin.do";
        try {
            LOG.debug("请求token的url：" + host + suffix);
            String data = HttpClientUtils.postjson(host + suffix, null, JSON.toJSONString(params));
            JSONObject jsonData = JSON.parseObject(data);
            // Any failure, including a reply without a data object, is logged and yields an empty
            // string, which callers still pass to postMc as the token.
            return jsonData.getJSONObject("data").getString("access_token");
        }catch (Exception ex) {
            LOG.error("获取token失败，原因：" + ex.getMessage());
            return "";
        }
    }

    /**
     * 获取当前中心的公钥
     *
     * @return 当前中心的公钥
     */
    public static String getPublicKey() {
        // One public key is cached per account under a fixed key; a cached blank value counts as a
        // miss and triggers a new MC request.
        LocalMemoryCache cache = getLocalMemoryCache(CACHE_PUBLIC_KEY);
        if (cache.contains(CACHE_PUBLIC_KEY)) {
            String publicKey = String.valueOf(cache.get(CACHE_PUBLIC_KEY));
            if (StringUtils.isNotBlank(publicKey)) {
                return publicKey;
            }
        }

        JSONObject params = createPostParams();
        // A fresh access token is requested for every MC call made here.
        String accessToken = getMcAccessToken();
        String suffix = "/kapi/app/mc/generatePublicKey";
        JSONObject result = postMc(suffix, params, accessToken);
        // 请求失败时结果中可能没有success
        boolean isSuccess = Boolean.TRUE.equals(result.getBoolean("success"));
        if (isSuccess) {
            JSONObject data = result.getJSONObject("data");
            if (data != null) {
                String publicKey = data.getString("publicKey");
                if(StringUtils.isNotBlank(publicKey)) {
                    // Only a non-blank key is cached, so a failed fetch is retried on the next
                    // call.
                    cache.put(CACHE_PUBLIC_KEY, publicKey);
                    return publicKey;
                }
            }
        }
        return "";
    }

    /**
     * 获取加密方案的加密密钥
     *
     * @param scheme    加密方案
     * @param publicKey 公钥
     * @return 获取的结果，其对象格式为: {"success": "", "description": "", "data": 加密密钥}
     */
    public static JSONObject getSchemeKey(DynamicObject scheme, String publicKey) {
        JSONObject result = new JSONObject();
        try {
            String schemeId = scheme.getString("id");
            // The scheme id is RSA-encrypted with the MC public key before it is sent.
            String encryptSchemeId = RSAEncrypterUtil.encrypt(schemeId, RSAEncrypterUtil.getPublicKey(publicKey));
            String length = scheme.getString("length");
            JSONObject info = getSchemeKey(encryptSchemeId, length);
            // If postMc returned an empty object, success is null and unboxing it throws; the
            // catch below turns that into the generic "check the log" error.
            boolean isSuccess = info.getBoolean("success");
            if (isSuccess) {
                JSONObject data = info.getJSONObject("data");
                // The MC reply's dataKeyId is what the caller stores as the scheme key.
                success(result, "", data.getString("dataKeyId"));
            } else {
                error(result, info.getString("description"));
            }
        } catch (Exception ex) {
            LOG.error("获取工作密钥加密id失败，原因：" + ExceptionUtils.getExceptionStackTraceMessage(ex));
            error(result, "获取工作密钥id失败，请检查日志");
        }
        return result;
    }

    /**
     * 从MC获取加密方案的加密密钥
     *
     * @param encryptSchemeId 加密后的加密方案标识
     * @param length          方案的密钥长度
     * @return MC请求的返回
     */
    public static JSONObject getSchemeKey(String encryptSchemeId, String length) {
        JSONObject params = createPostParams();
        String accessToken = getMcAccessToken();
        // The account and tenant from createPostParams go out together with the encrypted scheme
        // id and the key size.
        params.put("schemaId", encryptSchemeId);
        params.put("keySize", length);
        String suffix = "/kapi/app/mc/generateDataKey";
        return postMc(suffix, params, accessToken);
    }

    /**
     * 获取加密方案信息
     *
     * @param schemeId 加密方案的标识
     * @return 加密方案的对象
     */
    public static DynamicObject getScheme(long schemeId) {
        // Tries the cache-backed loader first and falls back to a direct load when it finds
        // nothing.
        DynamicObject scheme = BusinessDataServiceHelper.loadSingleFromCache(schemeId, "perm_encryptionscheme");
        if(scheme == null) {
            // 如果缓存未获取到，则直接加载
            scheme = BusinessDataServiceHelper.loadSingle(schemeId, "perm_encryptionscheme");
        }
        return scheme;
    }

    /**
     * 获取指定编码的加密方案信息
     *
     * @param schemeNumber 加密方案的编码
     * @return 加密方案的对象
     */
    public static DynamicObject getScheme(String schemeNumber) {
        QFilter filter = new QFilter("number", "=", schemeNumber);
        // Same cache-then-direct order as the id overload, matching on the scheme number.
        DynamicObject scheme = BusinessDataServiceHelper.loadSingleFromCache("perm_encryptionscheme", filter.toArray());
        if(scheme == null) {
            // 如果缓存未获取到，则直接加载
            scheme = BusinessDataServiceHelper.loadSingle("perm_encryptionscheme", filter.toArray());
        }
        return scheme;
    }

    /**
     * dcId carries the account id of the current request context, and tenantId its tenant id.
     */
    private static JSONObject createPostParams() {
        JSONObject params = new JSONObject();
        RequestContext ctx = RequestContext.get();
        String accountId = ctx.getAccountId();
        params.put("dcId", accountId);
        String tenantId = ctx.getTenantId();
        params.put("tenantId", tenantId);
        return params;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static String getWorkKey(long schemeId, String schemeKey) {
        LocalMemoryCache cache = getLocalMemoryCache(CACHE_WORK_KEY);
        // The key includes the scheme id, so each scheme has its own cached work key inside the
        // per-account region.
        String cacheKey = CACHE_WORK_KEY + "_" + schemeId;
        if (cache.contains(cacheKey)) {
            String workKey = String.valueOf(cache.get(cacheKey));
            if (StringUtils.isNotBlank(workKey)) {
                return workKey;
            }
        }
        String workKeyId;
        // Fetched before the try, so a failure to get the public key surfaces as an error in the
        // decrypt step below.
        String publicKey = getPublicKey();
        try {
            LocalMemoryCache kmsCache = getLocalMemoryCache(CACHE_KMS_KEY);
            workKeyId = RSAEncrypterUtil.decrypt(schemeKey, RSAEncrypterUtil.getPublicKey(publicKey));
            String workKey = "";
            // A hit in the cached map returns at once without copying the key into the per-scheme
            // cache.
            if (kmsCache.contains(CACHE_KMS_KEY)){
                String property = String.valueOf(kmsCache.get(CACHE_KMS_KEY));
                JSONObject data = JSON.parseObject(property);
                if (data != null && data.containsKey(workKeyId)) {
                    workKey = data.getString(workKeyId);
                    if (StringUtils.isNotBlank(workKey)) {
                        return workKey;
                    }
                }
            }
            String property = System.getProperty("kms.key");
            // The property value replaces the cached map before it is checked, even when it lacks
            // the id or is null.
            kmsCache.put(CACHE_KMS_KEY, property);
            JSONObject data = JSON.parseObject(property);
            if (data != null && data.containsKey(workKeyId)) {
                workKey = data.getString(workKeyId);
                if (StringUtils.isNotBlank(workKey)) {
                    cache.put(cacheKey, workKey);
                    return workKey;
                }
            }

            property = getPropertyFromZk();
            // ZooKeeper content then replaces the cached map; if the id is still absent, workKey
            // stays empty and callers report the failure.
            kmsCache.put(CACHE_KMS_KEY, property);
            data = JSON.parseObject(property);
            if (data != null && data.containsKey(workKeyId)) {
                workKey = data.getString(workKeyId);
                // Only non-blank cache entries count as hits (see the cache check above), so a blank value
                // stored here is fetched again.
                cache.put(cacheKey, workKey);
            }
            return workKey;
        } catch (Exception ex) {
            LOG.error("获取工作密钥失败，原因：" + ExceptionUtils.getExceptionStackTraceMessage(ex));
            return "";
        }
    }

    /**
     * Region names are suffixed with the account id, for example "work_key_result_<accountId>", so
     * each account gets separate caches; a blank account id throws with a localized message.
     */
    private static String getType(String typePrefix) {
        String accountId = CacheKeyUtil.getAcctId();
        if (StringUtils.isBlank(accountId)) {
            throw new RuntimeException(ResManager.loadKDString("当前数据中心为空。", "SchemeUtil_0", KEY_SYSTEM_TYPE, new Object[0]));
        }
        return typePrefix + "_result_" + accountId;
    }

    private static LocalMemoryCache getLocalMemoryCache(String typePrefix) {
        String type = getType(typePrefix);
        CacheConfigInfo config = new CacheConfigInfo();
        // 24小时过期
        config.setTimeout(24 * 60 * 60);
        // Holds at most 500 items per region, and entries use the 86,400-second timeout set above.
        config.setMaxItemSize(500);
        // All three regions share the perm_encryptionscheme cache name and differ only in their
        // account-suffixed type.
        return CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache("perm_encryptionscheme", type, config);
    }

    private static String getPropertyFromZk() {
        String url = SystemProperties.getWithEnv("configUrl");
        // The path joins the ZooKeeper root for configUrl, the cluster name and
        // /config/common/prop/kms.properties.
        String path = ZKFactory.getZkRootPath(url) + Instance.getClusterName() + "/config/common/prop/kms.properties";
        String zkData = ZKUtils.getZkData(url, path);
        // The node content is cut from its first '{' so that only the JSON map is parsed; if there
        // is none, substring(-1) throws and getWorkKey's catch returns an empty key.
        return zkData.substring(zkData.indexOf("{"));
    }

    /**
     * 填充错误处理的报文内容
     *
     * @param result  报文对象
     * @param message 错误消息
     */
    private static void error(JSONObject result, String message) {
        // data is set to an empty string on every error, so callers can read it without a null
        // check.
        result.put("success", false);
        result.put("description", message);
        result.put("data", "");
    }

    /**
     * 填充成功消息的报文内容
     *
     * @param result  报文对象
     * @param message 成功消息
     * @param data    返回的数据
     */
    private static void success(JSONObject result, String message, Object data) {
        // data holds whatever the caller passes, such as a string, a map or a JSON object from MC.
        result.put("success", true);
        result.put("description", message);
        result.put("data", data);
    }
}
