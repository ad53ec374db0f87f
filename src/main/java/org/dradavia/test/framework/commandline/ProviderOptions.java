/*
 * Holds the JCommander options of a provider, with defaults for a client on localhost; toString
 * prints each as "name: value" on its own line in declaration order, starting "server: false" by
 * default.
 */
package org.dradavia.test.framework.commandline;

import com.beust.jcommander.Parameter;

/**
 * The command line options of a provider: server or client mode, its AS connection and where its
 * servers listen.
 */
public class ProviderOptions {

    @Parameter(names = "--server", description = "Run as a server instead of connecting as a client.")
    public boolean server = false;

    @Parameter(names = "--asconnection", description = "Make a connection to an Authentication Service.")
    public boolean isASConnection = false;

    /**
     * The default 3569 is two above the 3567 defaults of --serverport and of --port in
     * CommonOptions.
     */
    @Parameter(names = "--asport", description = "The port of the Authentication Service.")
    public int asPort = 3569;

    @Parameter(names = "--serveraddress", description = "The address the servers listen on.")
    public String serverAddress = "localhost";

    @Parameter(names = "--serverport", description = "The port the servers listen on.")
    public int serverPort = 3567;

    @Override
    public String toString() {
        return "server: " + server + "\nasconnection: " + isASConnection + "\nasport: " + asPort + "\nserveraddress: " + serverAddress + "\nserverport: " + serverPort;
    }
}
