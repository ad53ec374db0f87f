/*
 * Extends the DOF test base into a provider. The inherited setUp builds the DOF, credentials,
 * connection and system; a subclass then calls startProvider to begin providing one or more
 * interfaces on an object, and may call createServers to host datagram and stream servers. Each
 * provide uses the DOFObject.Provider that the subclass returns from getProvider. The inner
 * BaseProvider answers requests against the main interface, either with a counter held in
 * propertyValue or with the exception chosen by --sendexception and --exceptiontype. Provide
 * operations and session objects are collected in provideOps and sessionMap so that stop can
 * cancel and destroy them.
 */
package org.dradavia.test.framework;

import com.beust.jcommander.Parameter;
import com.beust.jcommander.ParametersDelegate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dradavia.core.RestartingStateListener;
import org.dradavia.core.oal.DOFErrorException;
import org.dradavia.core.oal.DOFException;
import org.dradavia.core.oal.DOFInterface;
import org.dradavia.core.oal.DOFInterfaceID;
import org.dradavia.core.oal.DOFNotSupportedException;
import org.dradavia.core.oal.DOFObject;
import org.dradavia.core.oal.DOFObjectID;
import org.dradavia.core.oal.DOFOperation;
import org.dradavia.core.oal.DOFProviderException;
import org.dradavia.core.oal.DOFRequest;
import org.dradavia.core.oal.DOFServer;
import org.dradavia.core.oal.DOFSystem;
import org.dradavia.core.oal.DOFValue;
import org.dradavia.core.oal.value.DOFInt32;
import org.dradavia.core.transport.inet.InetTransport;
import org.dradavia.test.framework.commandline.DOFExceptionOptions;
import org.dradavia.test.framework.commandline.ProviderOptions;

/**
 * Base test provider
 */
public abstract class BaseTestProvider extends BaseDOFTest {

    @ParametersDelegate
    protected ProviderOptions providerOpts = new ProviderOptions();

    /**
     * When true, every get, set, invoke, subscribe or register request that BaseProvider would
     * otherwise accept is answered with the exception selected by exceptionType instead of a
     * value; session requests are not affected.
     */
    @Parameter(names = "--sendexception", description = "Send exceptions.")
    public boolean sendexception = false;

    /**
     * DOFNOTSUPPORTEDEXCEPTION and DOFERROREXCEPTION each map to their own response; any other
     * value, including this default, falls to the switch default and responds with a
     * DOFProviderException built from interface exception item 4.
     */
    @Parameter(names = "--exceptiontype", description = "The type of exception to test.")
    public DOFExceptionOptions.ExceptionType exceptionType = DOFExceptionOptions.ExceptionType.DOFPROVIDEREXCEPTION;

    protected DOFObject provider;
    /**
     * Holds one provide per object created on a session request, keyed by that object; stop
     * cancels each provide and destroys its object.
     */
    protected Map<DOFObject, DOFOperation.Provide> sessionMap = new HashMap<DOFObject, DOFOperation.Provide>();
    /**
     * Index 0 is the main interface's provide and later entries follow the extra interfaces in
     * order, provided the list is empty when startProvider runs.
     */
    protected ArrayList<DOFOperation.Provide> provideOps = new ArrayList<DOFOperation.Provide>();
    /**
     * Set by startProvider; BaseProvider compares every request's interface ID with this one, so
     * requests against the extra interfaces given to startProvider are answered with error code 3.
     */
    protected QADOFInterface iface;

    // property value
    protected int propertyValue = 0;

    public BaseTestProvider(String name) {
        super(name);
    }

    /**
     * Adds the provider options and the two exception flags to the common and security options
     * that BaseDOFTest prints; run reaches this through printOptions before setUp.
     */
    @Override
    public void printTestOptions() {
        super.printTestOptions();
        System.out.println(providerOpts.toString());
        System.out.println("sendexception: " + sendexception);
        System.out.println("exceptiontype: " + exceptionType);
    }

    /**
     * Starts a provider
     *
     * @param system system to use
     * @param id object id
     * @throws Exception
     */
    public void startProvider(DOFSystem system, DOFObjectID id, QADOFInterface iface, QADOFInterface... extraInterfaces) throws Exception {
        // Stores the main interface for BaseProvider's checks before any provide begins. Note that
        // objects created later on session requests use the inherited system field rather than the
        // system passed here.
        this.iface = iface;
        provider = system.createObject(id);
        provideOps.add(provider.beginProvide(iface.getInterface(), Integer.MAX_VALUE, getProvider(), null));
        for(int i = 0; i < extraInterfaces.length; i++){
            provideOps.add(provider.beginProvide(extraInterfaces[i].getInterface(), Integer.MAX_VALUE, getProvider(), null));
            // Each extra provide is checked right after it is added; the main one at index 0 is
            // only checked after the loop, so the extras have already begun by the time it is
            // found to be null.
            if(provideOps.get(i + 1) == null) {
                throw new Exception("provideOp " + (i + 1) + " is null.");
            }
        }

        if(provideOps.get(0) == null) {
            throw new Exception("provideOp 0 is null.");
        }
    }

    /**
     * Start the server(s)
     *
     * @param datagramServer
     * @param streamServer
     * @param listener
     * @throws Exception
     */
    protected void createServers(QAServer datagramServer, QAServer streamServer, RestartingStateListener listener) throws Exception{
        // Both servers are bound to the same providerOpts address and port and differ only in
        // DOFServer type; the secure branch reads dof and creds, so this must run after setUp has
        // created them.
        if(datagramServer != null){
            // host the datagram server
            if(secureOpts != null && secureOpts.secure){
                datagramServer.createAsSecure(dof, InetTransport.createAddress(providerOpts.serverAddress, providerOpts.serverPort), DOFServer.Type.DATAGRAM, creds.getCredentials());
            }else{
                datagramServer.createAsUnsecure(dof, InetTransport.createAddress(providerOpts.serverAddress, providerOpts.serverPort), DOFServer.Type.DATAGRAM);
            }

            // The state listener is only attached after start returns.
            datagramServer.start(30000);
            if(listener != null){
                datagramServer.addStateListener(listener);
            }
        }
        if(streamServer != null){
            // host the stream server
            if(secureOpts != null && secureOpts.secure){
                streamServer.createAsSecure(dof, InetTransport.createAddress(providerOpts.serverAddress, providerOpts.serverPort), DOFServer.Type.STREAM, creds.getCredentials());
            }else{
                streamServer.createAsUnsecure(dof, InetTransport.createAddress(providerOpts.serverAddress, providerOpts.serverPort), DOFServer.Type.STREAM);
            }

            streamServer.start(30000);
            if(listener != null){
                streamServer.addStateListener(listener);
            }
        }
    }

    /**
     * Start the server(s)
     *
     * @param datagramServer datagram server
     * @param streamServer stream server
     * @throws Exception
     */
    protected void createServers(QAServer datagramServer, QAServer streamServer) throws Exception{
        // Same as the three-argument form with no state listener attached.
        createServers(datagramServer, streamServer, null);
    }

    /**
     * Create the connection
     *
     * @throws Exception
     */
    @Override
    protected void createConnection() throws Exception{
        // BaseDOFTest.setUp calls createConnection(), so through this override the connection
        // becomes an Authentication Service connection whenever providerOpts.isASConnection is
        // set.
        createConnection(providerOpts.isASConnection);
    }

    /**
     * Stop all the provider handles
     */
    public void stop() {
        // Provides are cancelled before their objects are destroyed: first the provides from
        // startProvider, then each session provide followed by its object, and finally the main
        // provider object. Clearing both collections lets a later startProvider start again from
        // index 0.
        for(DOFOperation.Provide provide : provideOps) {
            provide.cancel();
        }
        provideOps.clear();
        for(Map.Entry<DOFObject, DOFOperation.Provide> session : sessionMap.entrySet()) {
            session.getValue().cancel();
            session.getKey().destroy();
        }
        sessionMap.clear();
        if(provider != null) {
            provider.destroy();
            provider = null;
        }
    }

    /**
     * Supplies the provider passed to beginProvide for the main interface and every extra
     * interface in startProvider; session objects instead reuse the BaseProvider instance that
     * received the session request.
     */
    public abstract DOFObject.Provider getProvider();

    /**
     * Non-static so that it reads the outer test's iface, sendexception, exceptionType and
     * propertyValue, and adds to sessionMap. Each request method first checks that the item
     * belongs to iface and otherwise responds with error code 3.
     */
    public class BaseProvider implements DOFObject.Provider {

        @Override
        public void get(final DOFOperation.Provide provide, final DOFRequest.Get get, final DOFInterface.Property property) {
            // A get succeeds only when the property's interface ID equals iface's and iface
            // declares that item; the same exception branch is repeated in set, invoke, subscribe
            // and register.
            final int itemID = property.getItemID();
            if (property.getInterfaceID().equals(iface.getIID()) &&
                    iface.getInterface().getProperty(itemID) != null) {
                if(sendexception){
                    switch(exceptionType){
                        case DOFNOTSUPPORTEDEXCEPTION:
                            get.respond(new DOFNotSupportedException());
                            break;
                        case DOFERROREXCEPTION:
                            get.respond(DOFErrorException.create(10, null, null));
                            break;
                        default:
                            // Item 4 is EXCEPTION_ID when iface is an ExampleDOFInterface; the
                            // provider exception carries no values.
                            final DOFInterface.Exception exception = iface.getInterface().getException(4);
                            get.respond(new DOFProviderException(exception, (DOFValue[])null));
                            break;
                    }
                }else{
                    // propertyValue is shared by get, set and invoke. Each get or invoke steps it
                    // by one and wraps from exactly 100 to 1, so starting from 0 the responses are
                    // 1, 2, … 100, 1. After a set to 150, the next get answers 151, because only
                    // the value 100 wraps.
                    propertyValue = (propertyValue == 100 ? 1 : propertyValue + 1);
                    get.respond(new DOFInt32(propertyValue));
                }
            } else {
                get.respond(DOFErrorException.create(3, null, null));
            }
        }

        @Override
        public void set(final DOFOperation.Provide provide, final DOFRequest.Set set, final DOFInterface.Property property, final DOFValue value) {
            final int itemID = property.getItemID();
            if (property.getInterfaceID().equals(iface.getIID()) &&
                    iface.getInterface().getProperty(itemID) != null) {
                if(sendexception){
                    switch(exceptionType){
                        case DOFNOTSUPPORTEDEXCEPTION:
                            set.respond(new DOFNotSupportedException());
                            break;
                        case DOFERROREXCEPTION:
                            set.respond(DOFErrorException.create(10, null, null));
                            break;
                        default:
                            final DOFInterface.Exception exception = iface.getInterface().getException(4);
                            set.respond(new DOFProviderException(exception, (DOFValue[])null));
                            break;
                    }
                }else{
                    // The cast holds only for DOFInt32 values, the type ExampleDOFInterface
                    // declares for its property; the stored value is what the next get or invoke
                    // increments.
                    propertyValue = ((DOFInt32) value).get();
                    set.respond();
                }
            } else {
                set.respond(DOFErrorException.create(3, null, null));
            }
        }

        @Override
        public void invoke(final DOFOperation.Provide provide, final DOFRequest.Invoke invoke, final DOFInterface.Method method, final List<DOFValue> params) {
            final int itemID = method.getItemID();
            if (method.getInterfaceID().equals(iface.getIID()) &&
                        iface.getInterface().getMethod(itemID) != null) {
                if(sendexception){
                    switch(exceptionType){
                        case DOFNOTSUPPORTEDEXCEPTION:
                            invoke.respond(new DOFNotSupportedException());
                            break;
                        case DOFERROREXCEPTION:
                            invoke.respond(DOFErrorException.create(10, null, null));
                            break;
                        default:
                            final DOFInterface.Exception exception = iface.getInterface().getException(4);
                            invoke.respond(new DOFProviderException(exception, (DOFValue[])null));
                            break;
                    }
                }else{
                    // Advances the same counter as get, so mixed get and invoke calls share one
                    // sequence; the single result is wrapped in an array.
                    propertyValue = (propertyValue == 100 ? 1 : propertyValue + 1);
                    invoke.respond(new DOFValue[]{new DOFInt32(propertyValue)});
                }
            } else {
                invoke.respond(DOFErrorException.create(3, null, null));
            }
        }

        @Override
        public void subscribe(final DOFOperation.Provide provide, final DOFRequest.Subscribe subscribe, final DOFInterface.Property property, final int value) {
            final int itemID = property.getItemID();
            if (property.getInterfaceID().equals(iface.getIID()) &&
                    iface.getInterface().getProperty(itemID) != null) {
                if(sendexception){
                    switch(exceptionType){
                        case DOFNOTSUPPORTEDEXCEPTION:
                            subscribe.respond(new DOFNotSupportedException());
                            break;
                        case DOFERROREXCEPTION:
                            subscribe.respond(DOFErrorException.create(10, null, null));
                            break;
                        default:
                            final DOFInterface.Exception exception = iface.getInterface().getException(4);
                            subscribe.respond(new DOFProviderException(exception, (DOFValue[])null));
                            break;
                    }
                }else{
                    // Subscribe and register are simply accepted: nothing is stored, and the
                    // matching complete callbacks do nothing.
                    subscribe.respond();
                }
            } else {
                subscribe.respond(DOFErrorException.create(3, null, null));
            }
        }

        @Override
        public void subscribeComplete(final DOFOperation.Provide provide, final DOFRequest.Subscribe subscribe, final DOFInterface.Property property) {}

        @Override
        public void register(final DOFOperation.Provide provide, final DOFRequest.Register register, final DOFInterface.Event event) {
            final int itemID = event.getItemID();
            if (event.getInterfaceID().equals(iface.getIID()) &&
                    iface.getInterface().getEvent(itemID) != null) {
                if(sendexception){
                    switch(exceptionType){
                        case DOFNOTSUPPORTEDEXCEPTION:
                            register.respond(new DOFNotSupportedException());
                            break;
                        case DOFERROREXCEPTION:
                            register.respond(DOFErrorException.create(10, null, null));
                            break;
                        default:
                            final DOFInterface.Exception exception = iface.getInterface().getException(4);
                            register.respond(new DOFProviderException(exception, (DOFValue[])null));
                            break;
                    }
                }else{
                    register.respond();
                }
            } else {
                register.respond(DOFErrorException.create(3, null, null));
            }
        }

        @Override
        public void registerComplete(final DOFOperation.Provide provide, final DOFRequest.Register register, final DOFInterface.Event event) {}

        @Override
        public void session(final DOFOperation.Provide provide, final DOFRequest.Session session, final DOFObject object, final DOFInterfaceID iid, final DOFObjectID objectID, final DOFInterfaceID peerIID) {
            if (iid.equals(iface.getIID())) {
                // The session object is created on the inherited system field, not the DOFSystem
                // passed to startProvider, and it provides only iface, using this same provider
                // instance.
                final DOFObject newObject = system.getSystem().createObject(objectID);
                final DOFOperation.Provide newProvide = newObject.beginProvide(iface.getInterface(), Integer.MAX_VALUE, this, null);
                // Recording the pair lets stop cancel the provide and destroy the object.
                sessionMap.put(newObject, newProvide);
                session.respond();
            } else {
                // Sessions for any other interface ID are refused with error code 3, the same
                // response used for unknown items.
                session.respond(DOFErrorException.create(3, null, null));
            }
        }

        @Override
        public void sessionComplete(final DOFOperation.Provide provide, final DOFRequest.Session session, final DOFObject object, final DOFInterfaceID iid, final DOFObjectID objectID, final DOFInterfaceID peerIID) {}

        @Override
        public void complete(final DOFOperation operation, final DOFException e) {}

    }
}
