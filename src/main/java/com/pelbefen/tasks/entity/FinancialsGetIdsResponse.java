package com.pelbefen.tasks.entity;

import java.io.Serializable;

/**
 * This class holds Financials information about the current implementation id used in the
 * application.
 *
 */
public class FinancialsGetIdsResponse implements Serializable {

    /**
     * Indicates the tenant id to be used for manual open ID connect authentication.
     */
    public String identityServerTenantId;
    /**
     * Indicates the authorization end point to be used for token generation in case of manual
     * OpenID Connect authentication.
     */
    public String openIdAuthorisationEndPoint;
    /**
     * Indicates the client id to be used for token generation.
     */
    public String openIdClientId;
    /**
     * Set to True when the client is to use Identity Server's "Container Managed" authentication.
     */
    public boolean useContainerManagedAuthentication;
    /**
     * Set to True when the client is to use OpenID Connect authentication.
     */
    public boolean useOpenIDConnectAuthentication;
}
