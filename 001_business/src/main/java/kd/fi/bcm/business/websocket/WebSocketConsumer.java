/*
 * Captures the addressing of a web socket message when it is constructed; afterwards only the
 * receiver can be changed.
 */
package kd.fi.bcm.business.websocket;

import java.io.Serializable;

import kd.bos.context.RequestContext;

/**
 * Who a web socket message goes to: account, tenant, receiving user and the user's space.
 */
public class WebSocketConsumer implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String accountId;
    private final String tenantId;
    private final String userSpceKey;
    private String receiver;

    public WebSocketConsumer() {
        // Account, tenant and the default receiver come from the request context of the
        // constructing thread.
        RequestContext ctx = RequestContext.getOrCreate();
        this.accountId = ctx.getAccountId();
        this.tenantId = ctx.getTenantId();
        // The user space key is always "bcm", whatever the context.
        this.userSpceKey = "bcm";
        this.receiver = ctx.getUserId();
    }

    public String getAccountId() {
        return accountId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getUserSpceKey() {
        return userSpceKey;
    }

    public String getReceiver() {
        return receiver;
    }

    public void setReceiver(String receiver) {
        this.receiver = receiver;
    }
}
