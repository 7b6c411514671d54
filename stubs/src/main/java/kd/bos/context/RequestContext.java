// Stand-in for the host's request context: a thread-local the host sets for each request.
package kd.bos.context;

public class RequestContext {
    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private long currUserId;
    private long orgId;
    private String accountId = "";
    private String tenantId = "";
    private String lang = "zh_CN";
    private String client = "web";
    private String loginIP = "127.0.0.1";

    /** The context of this thread; an anonymous one (user -1) when the host set none. */
    public static RequestContext get() {
        RequestContext ctx = CURRENT.get();
        if (ctx == null) {
            ctx = new RequestContext();
            ctx.currUserId = -1;
            CURRENT.set(ctx);
        }
        return ctx;
    }

    /** Host side: sets the context of this thread. */
    public static void set(RequestContext ctx) {
        CURRENT.set(ctx);
    }

    /** Host side: a context for a user of an org. */
    public static RequestContext create(long userId, long orgId) {
        RequestContext ctx = new RequestContext();
        ctx.currUserId = userId;
        ctx.orgId = orgId;
        CURRENT.set(ctx);
        return ctx;
    }

    public String getUserId() {
        return String.valueOf(currUserId);
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public long getOrgId() {
        return orgId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public String getClient() {
        return client;
    }

    public String getLoginIP() {
        return loginIP;
    }
}
