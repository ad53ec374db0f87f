package org.dradavia.test.framework;

import java.util.HexFormat;

import org.dradavia.core.oal.DOFCredentials;
import org.dradavia.core.oal.DOFObjectID;

/**
 * The DOF credentials of a test, made from a password or from a key written in hex.
 */
public class QACredentials {

    private DOFCredentials credentials;

    /**
     * Creates password credentials.
     * @param authID the authentication (identity) object ID
     * @param domainID the domain object ID
     * @param password the password
     */
    public void createWithPassword(String authID, String domainID, String password) {
        credentials = DOFCredentials.Password.create(DOFObjectID.Domain.create(domainID), DOFObjectID.Authentication.create(authID), password);
    }

    /**
     * Creates key credentials.
     * @param authID the authentication (identity) object ID
     * @param domainID the domain object ID
     * @param key the key in hex
     */
    public void createWithKey(String authID, String domainID, String key) {
        credentials = DOFCredentials.Key.create(DOFObjectID.Domain.create(domainID), DOFObjectID.Authentication.create(authID), HexFormat.of().parseHex(key));
    }

    /**
     * @return the credentials, or <code>null</code> before any are created
     */
    public DOFCredentials getCredentials() {
        return credentials;
    }
}
