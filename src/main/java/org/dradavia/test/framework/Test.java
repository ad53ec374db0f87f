package org.dradavia.test.framework;

/**
 * The phases of a QA test, as {@link BaseTest#run(String[])} calls them.
 */
public interface Test {

    /**
     * Sets up what the test needs; an exception here ends the test with exit code 255.
     * @throws Exception
     */
    public void setUp() throws Exception;

    /**
     * Runs the test; an exception here ends the test with exit code 500.
     * @throws Exception
     */
    public void runTest() throws Exception;

    /**
     * Releases what the test made; called once the test stops.
     */
    public void cleanUp();
}
