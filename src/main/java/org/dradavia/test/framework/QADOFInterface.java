package org.dradavia.test.framework;

import org.dradavia.core.oal.DOFInterface;
import org.dradavia.core.oal.DOFInterfaceID;

/**
 * A DOF interface that QA tests provide and request, with its interface ID.
 */
public interface QADOFInterface {

    public DOFInterface getInterface();

    public DOFInterfaceID getIID();
}
