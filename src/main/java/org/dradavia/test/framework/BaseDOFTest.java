package org.dradavia.test.framework;

import com.beust.jcommander.Parameter;
import com.beust.jcommander.ParameterException;
import com.beust.jcommander.ParametersDelegate;

import java.text.DateFormat;
import java.util.Date;

import org.dradavia.core.ReconnectingStateListener;
import org.dradavia.core.oal.DOF;
import org.dradavia.core.oal.DOFAddress;
import org.dradavia.core.oal.DOFConnection;
import org.dradavia.core.transport.inet.InetTransport;
import org.dradavia.test.framework.commandline.CommonOptions;
import org.dradavia.test.framework.commandline.LogLevelConverter;
import org.dradavia.test.framework.commandline.SecurityOptions;

/**
 * BaseDofTest class contains basic methods for creating a DOF, system and connection
 */
public abstract class BaseDOFTest extends BaseTest implements DOF.Log.Listener {

    @Parameter(names = "--dofloglevel", description = "The logging level.", converter = LogLevelConverter.class)
    public DOF.Log.Level DOFLOGLEVEL = DOF.Log.Level.INFO;

    @ParametersDelegate
    protected CommonOptions commonOpts = new CommonOptions();

    @ParametersDelegate
    protected SecurityOptions secureOpts = new SecurityOptions();

    protected DOF dof;
    protected QASystem system;
    protected QACredentials creds;
    protected QAConnection connection;
    protected ReconnectingStateListener reconnectListener;

    /**
     * Constructs the test with the given name
     *
     * @param name
     *            the name of the test
     */
    public BaseDOFTest(String name) {
        super(name);
    }

    public int run(String[] args) {
        try {
            try {
                // parse the command line options
                parseCommandLine(args);
                // if the command line has --help as an argument, return
                if (help) {
                    jCommander.usage();
                    return exitCode;
                }
                // otherwise, print the command line options
                printOptions();
                // add this object as a listen to get DOF Log Level messages
                DOF.Log.addListener(DOFLOGLEVEL, this);
                // setup to run the test
                setUp();
            } catch (ParameterException e) {
                if (jCommander != null) {
                    jCommander.usage();
                }
                exitCode = 255;
                throw e;
            } catch (Exception e) {
                exitCode = 255;
                throw e;
            }

            try {
                // print the running flag to denote exiting setUp phase
                System.out.println("<<<running>>>");
                // reset the start time to this point as the base time
                startTime = System.currentTimeMillis();
                // call the test to run
                runTest();
            } catch (Exception e) {
                exitCode = 500;
                throw e;
            }
        } catch (Exception e) {
            // catch any exception and print them
            System.out.println("Exception: " + e.getMessage());
            e.printStackTrace();
        }
        return exitCode;
    }

    /**
     * Method used to setUp the test
     */
    public void setUp() throws Exception {
        // create the DOF
        dof = new DOF(new DOF.Config.Builder().build());
        // set the name to the node
        dof.setName(testName);
        // create the system with the test name
        system = new QASystem(testName);
        // create the credential object
        creds = new QACredentials();
        // create the connection object with the test name
        connection = new QAConnection(testName);
        // create a re-connecting state listener
        reconnectListener = new ReconnectingStateListener();
        // create credentials
        createCredentials();
        // create the connection
        createConnection();
        // create the system
        createSystem();
    }

    /**
     * Method used for cleanUp tasks
     */
    public void cleanUp() {
        if (dof != null) {
            // set the node down if it is open
            dof.setNodeDown();
        }
        if (connection != null) {
            // destroy the connection
            connection.destroy();
            connection = null;
        }
        if (system != null) {
            // destroy the system
            system.destroy();
            system = null;
        }
        if (dof != null) {
            // destroy the dof
            dof.destroy();
            dof = null;
        }
    }

    public void printTestOptions() {
        // print information about the common options
        System.out.println(commonOpts.toString());
        // print information about the security options
        System.out.println(secureOpts.toString());
    }

    public void printOptions() {
        System.out.println("Commands:");
        printTestOptions();
        System.out.println("dofloglevel: " + DOFLOGLEVEL);
        System.out.println();
    }

    public void printTestReport() {
        // Not implemented in this class
    }

    /**
     * Method to handle logged messages
     *
     * @param date
     *            The date and time of the log event.
     * @param level
     *            The level of the message.
     * @param message
     *            A message that describes the event being logged.
     * @param e
     *            The exception that occurred in the logged event or <code>null</code> if not applicable.
     */
    public void logMessage(Date date, DOF.Log.Level level, String message, Throwable e) {
        String time = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM).format(date);
        if (e != null) {
            System.out.println(time + " (" + level + "): " + message + ": " + e);
            e.printStackTrace();
        } else {
            System.out.println(time + " (" + level + "): " + message);
        }
    }

    /**
     * Creates credentials for the class
     *
     * @throws Exception
     */
    protected void createCredentials() throws Exception {
        if (secureOpts.secure) {
            if (!"".equals(secureOpts.password)) {
                creds.createWithPassword(secureOpts.authID, secureOpts.domainID, secureOpts.password);
            } else {
                creds.createWithKey(secureOpts.authID, secureOpts.domainID, secureOpts.key);
            }
        }
    }

    /**
     * Creates a secure or non-secure connection based off of passed information
     *
     * @throws Exception
     * @see org.dradavia.test.framework.commandline.CommonOptions
     * @see org.dradavia.test.framework.commandline.SecurityOptions
     */
    protected void createConnection() throws Exception {
        createConnection(false);
    }

    /**
     * Creates a secure or non-secure AS connection based off of passed information
     *
     * @param isAsConnection
     *            <code>true</code> to set the connection as an Authentication Service connection, <code>false</code> otherwise.
     * @throws Exception
     * @see org.dradavia.test.framework.commandline.CommonOptions
     * @see org.dradavia.test.framework.commandline.SecurityOptions
     */
    protected void createConnection(boolean isAsConnection) throws Exception {
        // if we are secure but don't have credentials, we can't create the connection
        if (secureOpts.secure && creds.getCredentials() == null) {
            throw new Exception("Credentials must be created before creating a secure connection.");
        }

        // create our address from the given arguments
        DOFAddress address = InetTransport.createAddress(commonOpts.address, commonOpts.port);

        // convert the connection type option to a DOF connection type
        DOFConnection.Type type;
        switch (commonOpts.connType) {
            case DATAGRAM_STATELESS:
                type = DOFConnection.Type.DATAGRAM_STATELESS;
                break;
            case DATAGRAM:
                type = DOFConnection.Type.DATAGRAM;
                break;
            case STREAM:
                type = DOFConnection.Type.STREAM;
                break;
            default:
                throw new Exception("Connection type " + commonOpts.connType + " cannot be handled by this method. Try overriding it.");
        }

        // create a secure or unsecured connection based off of secureOpts.secure
        if (secureOpts.secure) {
            connection.createAsSecure(dof, address, type, creds.getCredentials(), isAsConnection);
        } else {
            connection.createAsUnsecure(dof, address, type, isAsConnection);
        }

        // if we are using a reconnecting state listener and it isn't null, add it and allow it
        // to handle the initial connect
        if (reconnectListener != null) {
            connection.addStateListener(reconnectListener);
        } else {
            // otherwise, we initiate the call to connect
            connection.connect(30000);
        }
    }

    /**
     * Creates a secure or non-secure system based on passed information
     *
     * @throws Exception
     * @see org.dradavia.test.framework.commandline.SecurityOptions
     */
    protected void createSystem() throws Exception {
        // if we are secure but don't have credentials, we can't create the system
        if (secureOpts.secure && creds == null) {
            throw new Exception("Credentials must be created before creating secure system.");
        }

        // create a secure or unsecured system based on the passed option
        if (secureOpts.secure) {
            system.createAsSecure(dof, creds.getCredentials(), 30000);
        } else {
            system.createAsUnsecure(dof);
        }
    }
}
