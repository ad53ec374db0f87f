/*
 * Defines a fixed test interface with one property, one method, one event and one exception. It is
 * built once per instance and handed out through the QADOFInterface getters.
 */
package org.dradavia.test.framework;

import org.dradavia.core.oal.DOFInterface;
import org.dradavia.core.oal.DOFInterfaceID;
import org.dradavia.core.oal.DOFType;
import org.dradavia.core.oal.value.DOFInt32;

/**
 * This is a QA TEST ONLY IID
 */
public class ExampleDOFInterface implements QADOFInterface{

    public final int PROPERTY_ID = 1;
    public final int METHOD_ID = 2;
    public final int EVENT_ID = 3;
    /**
     * BaseProvider's default exception branch looks up item 4, which is EXCEPTION_ID here.
     */
    public final int EXCEPTION_ID = 4;
    private DOFInterfaceID IID = DOFInterfaceID.create("[" + 0x3F + ":{0000}]");
    /**
     * The property's type is DOFInt32, the type BaseProvider.set casts incoming values to; the
     * method is declared with null parameter and result type arrays.
     */
    private DOFInterface iface = new DOFInterface.Builder(IID)
                                                 .addProperty(PROPERTY_ID, true, true, DOFInt32.TYPE)
                                                 .addMethod(METHOD_ID, (DOFType[]) null, (DOFType[]) null)
                                                 .addEvent(EVENT_ID)
                                                 .addException(EXCEPTION_ID)
                                                 .build();

    @Override
    public DOFInterface getInterface(){
        return iface;
    }

    @Override
    public DOFInterfaceID getIID() {
        return IID;
    }
}
