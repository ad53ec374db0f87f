/*
 * Stand-in for the DOF core library (see ../shared/DESIGN.md and the README): only the members
 * that this project calls, written from those callers.
 */
package org.dradavia.core.oal;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DOFObject {
    final DOF node;
    final DOFObjectID oid;
    final List<DOFOperation.Provide> provides = new CopyOnWriteArrayList<>();

    DOFObject(DOF node, DOFObjectID oid) {
        this.node = node;
        this.oid = oid;
    }

    /** Enters the object and the interface in the node's table; the first provider of a pair keeps it. */
    public DOFOperation.Provide beginProvide(DOFInterface iface, int timeout, Provider provider, Object context) {
        DOFOperation.Provide provide = new DOFOperation.Provide(this, iface, provider, oid + " " + iface.iid);
        if (node.table.putIfAbsent(provide.key, provide) == null) {
            provides.add(provide);
            node.log(DOF.Log.Level.DEBUG, "providing " + provide.key, null);
        }
        return provide;
    }

    public void destroy() {
        for (DOFOperation.Provide provide : provides) {
            provide.cancel();
        }
    }

    public void changed(DOFInterface.Property property) {
        node.changed(this, property);
    }

    public void signal(DOFInterface.Event event, DOFValue[] values) {
        StringBuilder line = new StringBuilder("signal " + oid + " " + event.getInterfaceID() + " " + event.getItemID());
        for (DOFValue value : values) {
            line.append(' ').append(value);
        }
        node.notifyPeers(oid + " " + event.getInterfaceID() + " " + event.getItemID(), line.toString());
    }

    public interface Provider {
        void get(DOFOperation.Provide provide, DOFRequest.Get get, DOFInterface.Property property);

        void set(DOFOperation.Provide provide, DOFRequest.Set set, DOFInterface.Property property, DOFValue value);

        void invoke(DOFOperation.Provide provide, DOFRequest.Invoke invoke, DOFInterface.Method method, java.util.List<DOFValue> params);

        void subscribe(DOFOperation.Provide provide, DOFRequest.Subscribe subscribe, DOFInterface.Property property, int value);

        void subscribeComplete(DOFOperation.Provide provide, DOFRequest.Subscribe subscribe, DOFInterface.Property property);

        void register(DOFOperation.Provide provide, DOFRequest.Register register, DOFInterface.Event event);

        void registerComplete(DOFOperation.Provide provide, DOFRequest.Register register, DOFInterface.Event event);

        void session(DOFOperation.Provide provide, DOFRequest.Session session, DOFObject object, DOFInterfaceID iid, DOFObjectID objectID, DOFInterfaceID peerIID);

        void sessionComplete(DOFOperation.Provide provide, DOFRequest.Session session, DOFObject object, DOFInterfaceID iid, DOFObjectID objectID, DOFInterfaceID peerIID);

        void complete(DOFOperation operation, DOFException e);
    }
}
