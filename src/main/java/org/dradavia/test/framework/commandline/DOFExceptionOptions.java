package org.dradavia.test.framework.commandline;

/**
 * The exceptions that a provider can send.
 */
public class DOFExceptionOptions {

    public enum ExceptionType { DOFNOTSUPPORTEDEXCEPTION, DOFERROREXCEPTION, DOFPROVIDEREXCEPTION }
}
