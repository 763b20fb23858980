package org.telnevio.engine.session;

import java.io.Serializable;

/**
 * Stand-in for the BPM engine: the session that a sign-in opens, with the user's tenant.
 */
public class APISession implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long id;

    private final String userName;

    private final long tenantId;

    public APISession(final long id, final String userName, final long tenantId) {
        this.id = id;
        this.userName = userName;
        this.tenantId = tenantId;
    }

    public long getId() {
        return id;
    }

    public String getUserName() {
        return userName;
    }

    public long getTenantId() {
        return tenantId;
    }

}
