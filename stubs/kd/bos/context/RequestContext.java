// Stand-in for the host platform's kd.bos.context.RequestContext: the current user and org, set by the runner (Store.setUser/setOrg).
package kd.bos.context;

import kd.bos.runner.Store;

public class RequestContext {
    private static final RequestContext INSTANCE = new RequestContext();

    public static RequestContext get() {
        return INSTANCE;
    }

    public String getUserId() {
        return String.valueOf(Store.userId());
    }

    public long getOrgId() {
        return Store.orgId();
    }

    public String getClientUrl() {
        return "http://localhost/ierp";
    }
}
