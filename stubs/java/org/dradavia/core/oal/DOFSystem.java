/*
 * Stand-in for the DOF core library (see ../shared/DESIGN.md and the README): only the members
 * that this project calls, written from those callers.
 */
package org.dradavia.core.oal;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DOFSystem {
    private final DOF node;
    private final List<DOFObject> objects = new CopyOnWriteArrayList<>();

    DOFSystem(DOF node) {
        this.node = node;
    }

    public DOFObject createObject(DOFObjectID oid) {
        DOFObject object = new DOFObject(node, oid);
        objects.add(object);
        return object;
    }

    /** Takes the objects made through this system out of the node's table. */
    public void destroy() {
        for (DOFObject object : objects) {
            object.destroy();
        }
        objects.clear();
    }
}
