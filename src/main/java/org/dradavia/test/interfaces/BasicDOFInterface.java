/*
 * Defines an interface with one int32 property, one method taking an int32, one int32 event and
 * one exception with no values, and exposes it with its ID through QADOFInterface.
 */
package org.dradavia.test.interfaces;

import org.dradavia.core.oal.DOFInterface;
import org.dradavia.core.oal.DOFInterfaceID;
import org.dradavia.core.oal.DOFType;
import org.dradavia.core.oal.value.DOFInt32;
import org.dradavia.test.framework.QADOFInterface;

public class BasicDOFInterface implements QADOFInterface {
	
	/**
	 * Item IDs used to look items up later; BasicProvider fetches the property and event by these
	 * values.
	 */
	public static final int PROPERTY_ID = 1;
    public static final int METHOD_ID = 2;
    public static final int EVENT_ID = 3;
    public static final int EXCEPTION_ID = 4;
    
	private DOFInterfaceID IID;
	private DOFInterface iface;
	
	public BasicDOFInterface() {
		this("[63:{0000}]");
	}
	
	public BasicDOFInterface(String iidString) {
        IID = DOFInterfaceID.create(iidString);
        iface = new DOFInterface.Builder(IID)
            .addProperty(PROPERTY_ID, true, true, DOFInt32.TYPE)
            .addMethod(METHOD_ID, null, new DOFType[]{DOFInt32.TYPE})
            .addEvent(EVENT_ID, new DOFType[]{DOFInt32.TYPE})
            .addException(EXCEPTION_ID, new DOFType[0])
            .build();
	}
	
	@Override
	public DOFInterface getInterface() {
		return iface;
	}

	@Override
	public DOFInterfaceID getIID() {
		return IID;
	}

}
