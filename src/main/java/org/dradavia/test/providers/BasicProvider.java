/*
 * Runs a provider test node whose options come from JCommander parameters. setUp must run first:
 * it builds the node and credentials, then either a server-side setup (optional AS connection,
 * then multicast, secure group or UDP and TCP servers) or a client connection, then the system,
 * and starts the provider on the configured object ID. runTest blocks in waitForStop while an
 * optional Generator thread sends property-changed notices or event signals. cleanUp clears the
 * shared isRunning flag for that thread and destroys everything in reverse order.
 */
package org.dradavia.test.providers;

import com.beust.jcommander.Parameter;

import org.dradavia.core.ReconnectingStateListener;
import org.dradavia.core.RestartingStateListener;
import org.dradavia.core.oal.DOF;
import org.dradavia.core.oal.DOFConnection;
import org.dradavia.core.oal.DOFGroupAddress;
import org.dradavia.core.oal.DOFObject;
import org.dradavia.core.oal.DOFObjectID;
import org.dradavia.core.oal.DOFServer;
import org.dradavia.core.oal.DOFValue;
import org.dradavia.core.oal.value.DOFInt32;
import org.dradavia.core.transport.inet.InetTransport;
import org.dradavia.test.framework.BaseTestProvider;
import org.dradavia.test.framework.QAConnection;
import org.dradavia.test.framework.QACredentials;
import org.dradavia.test.framework.QADOFInterface;
import org.dradavia.test.framework.QAServer;
import org.dradavia.test.framework.QASystem;
import org.dradavia.test.framework.commandline.CommonOptions;
import org.dradavia.test.interfaces.BasicDOFInterface;

public class BasicProvider extends BaseTestProvider {

    /**
     * Each stays null unless its branch of setUp created it; cleanUp destroys only the non-null
     * ones.
     */
    protected QAServer UDPServer;
    protected QAServer TCPServer;
    protected QAServer MCastServer;
    protected QADOFInterface iface;
    
    // Additional command line parameters
    @Parameter(names = "--logperiod", description = "Time between reporting.")
    protected long logPeriod = 30*60*1000;
    @Parameter(names = "--mcast", description = "Start a multicast server.")
    protected boolean mcast = false;
    @Parameter(names = "--securegroup", description = "Start a multicast server.")
    protected boolean secureGroup = false;
    @Parameter(names = "--sendchanged", description = "Send changed notifications.")
    protected boolean sendChanged = false;
    /**
     * If both sendChanged and sendSignal are set, Generator sends only changed notices, since it
     * tests sendChanged first.
     */
    @Parameter(names = "--sendsignal", description = "Send signals.")
    protected boolean sendSignal = false;
   
    /**
     * Shared by the multicast server and the servers made by createServers.
     */
    protected RestartingStateListener restartListener = new RestartingStateListener();
    private QAConnection groupConnection;
    private String group1 = "group1";
    /**
     * Built once at construction from group1 and used only by the secure-group connection.
     */
    private DOFObjectID.Authentication auth_group1 = DOFObjectID.Authentication.create("[3:" + group1 + "@testing.dradavia.org]");
    private DOFGroupAddress addr_group1 = new DOFGroupAddress(auth_group1);
    private Generator generator = null;
    /**
     * Written by cleanUp and read in the Generator loops on another thread; volatile makes the
     * false value visible there.
     */
    private volatile boolean isRunning = true;

    /**
     * The exit status is whatever run returns.
     */
    public static void main(String[] args) {
        System.exit(new BasicProvider("BasicProvider").run(args));
    }

    /**
     * Uses BasicDOFInterface with its default ID; the other constructors take an ID string or a
     * ready interface.
     */
    public BasicProvider(String testName) {
        super(testName);
        iface = new BasicDOFInterface();
    }

    public BasicProvider(String testName, String interfaceId) {
        super(testName);
        iface = new BasicDOFInterface(interfaceId);
    }

    public BasicProvider(String testName, QADOFInterface iface) {
        super(testName);
        this.iface = iface;
    }

    @Override
    public void setUp() throws Exception { 
        System.out.println("setUp");
        dof = new DOF(new DOF.Config.Builder().build());
        dof.setName(testName);
        system = new QASystem(testName);
        creds = new QACredentials();
        connection = new QAConnection(testName);

        // Secure connection
        if (secureOpts.secure) {
            // An empty password selects the key-based credentials instead.
            if (!"".equals(secureOpts.password)) {
                creds.createWithPassword(secureOpts.authID,
                    secureOpts.domainID,
                    secureOpts.password);
            } else {
                creds.createWithKey(secureOpts.authID,
                    secureOpts.domainID,
                    secureOpts.key);
            }

        }

        // Start as server
        if (providerOpts.server) {

            // AS connection
            if (providerOpts.isASConnection) {

                // Only the DATAGRAM option maps to a datagram connection; any other value gives a
                // stream.
                DOFConnection.Type connType = 
                    (commonOpts.connType == CommonOptions.ConnectionType.DATAGRAM) ? 
                        DOFConnection.Type.DATAGRAM : DOFConnection.Type.STREAM;

                // The AS connection is independent of the server branches below, so it can run
                // alongside multicast, secure group or plain servers.
                connection.createAsUnsecureASConnection(dof, InetTransport.createAddress(commonOpts.address, providerOpts.asPort), connType, creds.getCredentials());

                reconnectListener = new ReconnectingStateListener();
                connection.addStateListener(reconnectListener);
                connection.connect(30000);
            }

            // Multicast
            if (mcast) {
                UDPServer = new QAServer(testName + "UDP");
                MCastServer = new QAServer(testName + "MCast");

                // The multicast server is built on top of the UDP server, so the UDP one must
                // exist first.
                UDPServer.createAsUnsecure(dof, 
                    InetTransport.createAddress(providerOpts.serverAddress, providerOpts.serverPort),
                        DOFServer.Type.DATAGRAM);
                MCastServer.createAsUnsecureMulticast(dof, 
                    InetTransport.createAddress("224.0.23.46", 5567), 
                        UDPServer.getServer());

                MCastServer.addStateListener(restartListener);
                MCastServer.start(30000);
            
            // Secure group
            } else if (secureGroup) {
                groupConnection = new QAConnection(testName + "_Group");
                groupConnection.createAsGroup(dof, addr_group1, creds.getCredentials());
                groupConnection.addStateListener(reconnectListener); 
                groupConnection.connect(30000);

            // Server
            } else {
                UDPServer = new QAServer(testName + "UDP");
                TCPServer = new QAServer(testName + "TCP");
                this.createServers(UDPServer, TCPServer, restartListener);
            }


        // start as client
        } else {
            // Without the server option the node connects as a client instead.
            createConnection();
        }

        // The system is created only after the connections or servers exist and uses the same
        // credentials when secure.
        if (secureOpts.secure) {
            system.createAsSecure(dof, creds.getCredentials(), 30000);
        } else {
            system.createAsUnsecure(dof);
        }

        // Start provider
        startProvider(system.getSystem(), DOFObjectID.create(commonOpts.oid), iface);

        // The thread is always created but started only when one of the two send options is on;
        // 1000 is its sleep interval in milliseconds.
        generator = new Generator(1000);
        if (sendSignal || sendChanged)
            generator.start();
    }


    @Override
    public void runTest() throws Exception { 
        // Blocks until stopped; the work in between is done by the provider and the Generator
        // thread.
        waitForStop(logPeriod);
    }

    @Override
    public DOFObject.Provider getProvider() { 
        // Returns a new BaseProvider on each call.
        return new BaseProvider();
    }


    @Override
    public void cleanUp() { 

        // Cleared first so the Generator loop ends at its next check, up to one 1000 ms sleep
        // later.
        isRunning = false;

        if (dof != null) {
            // The node is marked down before the provider is stopped and objects destroyed.
            dof.setNodeDown();
        }

        stop();
            
        // Servers go first, then the group and main connections, the system and finally the node;
        // each field is nulled, so a second call skips it.
        if (TCPServer != null) {
            TCPServer.destroy();
            TCPServer = null;
        }

        if (MCastServer != null) {
            MCastServer.destroy();
            MCastServer = null;
        }

        if (UDPServer != null) {
            UDPServer.destroy();
            UDPServer = null;
        }

        if (groupConnection != null) {
            groupConnection.destroy();
            groupConnection = null;
        }

        if (connection != null) {
            connection.destroy();
            connection = null;
        }

        if (system != null) {
            system.destroy();
            system = null;
        }

        if (dof != null) {
            dof.destroy();
            dof = null;
        }
    }


    @Override
    public void printTestOptions() { 
        super.printTestOptions();
        System.out.println("logPeriod: " + logPeriod);
        System.out.println("mcast: " + mcast);
        System.out.println("secureGroup: " + secureGroup);
        System.out.println("testobjectchanged: " + sendChanged);
        System.out.println("testsignal: " + sendSignal);
    }

    @Override
    public void printTestReport() { 

    }
    

    /**
     * Runs on its own thread and reads the outer class's flags and isRunning, so it only works
     * while the provider is running.
     */
    private class Generator extends Thread {

        private final int interval;
        private int value = 0;

        public Generator(int interval) {
            this.interval = interval;
        }

        @Override
        public void run() {
            if (sendChanged) {
                while (isRunning) {
                    // Wraps before incrementing, so after the first wrap the property cycles 1, 2,
                    // up to 30 and then back to 1.
                    if (propertyValue >= 30) {
                        propertyValue = 0;
                    }
                    propertyValue++;
                    provider.changed(iface.getInterface().getProperty(BasicDOFInterface.PROPERTY_ID));

                    // An interrupt only cuts the sleep short; the loop keeps going until isRunning
                    // is false.
                    try {
                        Thread.sleep(interval);
                    } catch (InterruptedException e) {
                        // ignore exception
                    }

                }
            } else if (sendSignal) {
                while (isRunning) {
                    // Each signal carries a value 10 higher than the last: 10, 20, 30 and so on,
                    // once per interval.
                    value+=10;
                    provider.signal(iface.getInterface().getEvent(BasicDOFInterface.EVENT_ID), 
                        new DOFValue[]{new DOFInt32(value)});

                    try {
                        Thread.sleep(interval);
                    } catch (InterruptedException e) {
                        // ignore exception
                    }
                }
            }
        }
    }

}
