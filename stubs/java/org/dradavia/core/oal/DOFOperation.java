/*
 * Stand-in for the DOF core library (see ../shared/DESIGN.md and the README): only the members
 * that this project calls, written from those callers.
 */
package org.dradavia.core.oal;

public interface DOFOperation {

    /** One interface provided on one object: an entry in the node's table until cancelled. */
    final class Provide implements DOFOperation {
        final DOF node;
        final DOFObject object;
        final DOFInterface iface;
        final DOFObject.Provider provider;
        final String key;

        Provide(DOFObject object, DOFInterface iface, DOFObject.Provider provider, String key) {
            this.node = object.node;
            this.object = object;
            this.iface = iface;
            this.provider = provider;
            this.key = key;
        }

        public void cancel() {
            if (node.table.remove(key, this)) {
                object.provides.remove(this);
                provider.complete(this, null);
            }
        }
    }
}
