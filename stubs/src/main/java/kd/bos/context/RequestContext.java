/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.context;
import kd.bos.lang.Lang;

import kd.bos.lang.Lang;

/**
 * The request's user, tenant and account. The stand-in takes them from the system properties
 * security.userId, security.tenantId and security.accountId.
 */
public class RequestContext {
    private static final ThreadLocal<RequestContext> CURRENT = ThreadLocal.withInitial(RequestContext::new);

    private String userId = System.getProperty("security.userId", "1");
    private String tenantId = System.getProperty("security.tenantId", "tenant");
    private String accountId = System.getProperty("security.accountId", "account");

    public static RequestContext get() {
        return CURRENT.get();
    }

    public static void set(RequestContext context) {
        CURRENT.set(context);
    }

    public long getCurrUserId() {
        return Long.parseLong(userId);
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    /** The current user's language. */
    public kd.bos.lang.Lang getLang() {
        return kd.bos.lang.Lang.get();
    }

    /** The client the request came from: system property security.client, "web" by default. */
    public String getClient() {
        return System.getProperty("security.client", "web");
    }

    /** The address the user logged in from: system property security.loginIP, this machine by default. */
    public String getLoginIP() {
        return System.getProperty("security.loginIP", java.net.InetAddress.getLoopbackAddress().getHostAddress());
    }

    private String queryString = System.getProperty("security.queryString", "");

    /** The query string of the current request. */
    public String getQueryString() {
        return queryString;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    /** The organisation the user works in: the setting security.orgId, else the stand-in's root organisation. */
    public long getOrgId() {
        return Long.parseLong(System.getProperty("security.orgId", "100000"));
    }
}
