/*
 * Stand-in for the DOF core library (see ../shared/DESIGN.md and the README): only the members
 * that this project calls, written from those callers.
 */
package org.dradavia.core.oal;

import java.util.HashMap;
import java.util.Map;

/** An interface: its properties, methods, events and exceptions by item ID. */
public class DOFInterface {
    final DOFInterfaceID iid;
    private final Map<String, Item> items;

    private DOFInterface(DOFInterfaceID iid, Map<String, Item> items) {
        this.iid = iid;
        this.items = items;
    }

    /** The item of a kind ("p", "m", "e" or "x") with the ID, or null. */
    Item item(String kind, int itemID) {
        return items.get(kind + itemID);
    }

    public Property getProperty(int itemID) {
        return (Property) item("p", itemID);
    }

    public Method getMethod(int itemID) {
        return (Method) item("m", itemID);
    }

    public Event getEvent(int itemID) {
        return (Event) item("e", itemID);
    }

    public Exception getException(int itemID) {
        return (Exception) item("x", itemID);
    }

    public abstract static class Item {
        private final DOFInterfaceID iid;
        private final int itemID;

        Item(DOFInterfaceID iid, int itemID) {
            this.iid = iid;
            this.itemID = itemID;
        }

        public int getItemID() {
            return itemID;
        }

        public DOFInterfaceID getInterfaceID() {
            return iid;
        }
    }

    public static class Property extends Item {
        Property(DOFInterfaceID iid, int itemID) {
            super(iid, itemID);
        }
    }

    public static class Method extends Item {
        Method(DOFInterfaceID iid, int itemID) {
            super(iid, itemID);
        }
    }

    public static class Event extends Item {
        Event(DOFInterfaceID iid, int itemID) {
            super(iid, itemID);
        }
    }

    public static class Exception extends Item {
        Exception(DOFInterfaceID iid, int itemID) {
            super(iid, itemID);
        }
    }

    /** Values are all DOFInt32 here, so the item types are taken and not checked. */
    public static class Builder {
        private final DOFInterfaceID iid;
        private final Map<String, Item> items = new HashMap<>();

        public Builder(DOFInterfaceID iid) {
            this.iid = iid;
        }

        public Builder addProperty(int itemID, boolean writable, boolean observable, DOFType type) {
            items.put("p" + itemID, new Property(iid, itemID));
            return this;
        }

        public Builder addMethod(int itemID, DOFType[] parameters, DOFType[] results) {
            items.put("m" + itemID, new Method(iid, itemID));
            return this;
        }

        public Builder addEvent(int itemID) {
            return addEvent(itemID, null);
        }

        public Builder addEvent(int itemID, DOFType[] values) {
            items.put("e" + itemID, new Event(iid, itemID));
            return this;
        }

        public Builder addException(int itemID) {
            return addException(itemID, null);
        }

        public Builder addException(int itemID, DOFType[] values) {
            items.put("x" + itemID, new Exception(iid, itemID));
            return this;
        }

        public DOFInterface build() {
            return new DOFInterface(iid, new HashMap<>(items));
        }
    }
}
