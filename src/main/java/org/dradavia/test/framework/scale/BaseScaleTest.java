/*
 * Holds the timing options shared by scale tests: the pause between runs and the logging interval.
 * Both are in milliseconds, with defaults of ten and thirty seconds, and both are printed as this
 * level's test options.
 */
package org.dradavia.test.framework.scale;

import com.beust.jcommander.Parameter;

import org.dradavia.test.framework.BaseTest;

/**
 * The BaseScaleTest is a base class for tests that stress test a particular set of
 * addresses. It provides options for the time to wait between tests and for how
 * often logging info is printed.
 */
public abstract class BaseScaleTest extends BaseTest {
	
	@Parameter(names = "--waittime", description = "Time to wait between running tests in milliseconds.") public int waitTime = 1000 * 10;
	@Parameter(names = "--logtime", description = "How often to print logging info in milliseconds.") public int logTime = 1000 * 30; 

	public BaseScaleTest(String name) { 
		super(name);
	}
	
	@Override
	public void printTestOptions() {
		// Subclasses such as AmazonScaleTest call this through super before printing their own
		// options.
		System.out.println("waittime: " + waitTime);
		System.out.println("logtime: " + logTime);
	}
}
