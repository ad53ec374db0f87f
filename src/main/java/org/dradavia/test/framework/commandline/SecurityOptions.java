/*
 * Holds the JCommander security options; the object ID defaults use the same bracketed form as
 * --oid in CommonOptions, and toString lists all five as "name: value" lines.
 */
package org.dradavia.test.framework.commandline;

import com.beust.jcommander.Parameter;

/**
 * The command line options for security: the identity, the domain and a password or a key.
 */
public class SecurityOptions {

    /**
     * With --secure and neither a password nor a key, BaseDOFTest setUp fails with exit code 255,
     * as BaseDOFTestTest checks.
     */
    @Parameter(names = "--secure", description = "Use security.")
    public boolean secure = false;

    @Parameter(names = "--authid", description = "The authentication (identity) object ID.")
    public String authID = "[3:qa@testing.dradavia.org]";

    @Parameter(names = "--domainid", description = "The domain object ID.")
    public String domainID = "[6:testing.dradavia.org]";

    @Parameter(names = "--password", description = "The password; without one the key is used.")
    public String password = "";

    /**
     * QACredentials.createWithKey parses this with HexFormat, so 32 bytes take 64 hex digits.
     */
    @Parameter(names = "--key", description = "The key in hex (32 bytes).")
    public String key = "";

    @Override
    public String toString() {
        return "secure: " + secure + "\nauthid: " + authID + "\ndomainid: " + domainID + "\npassword: " + password + "\nkey: " + key;
    }
}
