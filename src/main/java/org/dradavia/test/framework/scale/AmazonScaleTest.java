/*
 * Shared setup for scale tests aimed at EC2 instances. The region and node-type options are
 * printed after the base options, and setUp uses them to build the address provider that
 * subclasses read.
 */
package org.dradavia.test.framework.scale;

import com.beust.jcommander.Parameter;

/**
 * A base class for DOF Scale tests that run against endpoints in Amazon.
 *
 */
public abstract class AmazonScaleTest extends BaseScaleTest {

	@Parameter(names = "--region", description = "The Amazon region the test will be run against.") public String region = "us-west-1";
	@Parameter(names = "--nodetype", description = "The test will use Amazon instances with the tag \"nodeType\" set to this value") public String nodeType = "oas";

	protected EC2AddressProvider addressProvider;

	public AmazonScaleTest(String name) {
		super(name);
	}

	@Override
	public void printTestOptions() {
		super.printTestOptions();
		System.out.println("region: " + region);
		System.out.println("nodeType: " + nodeType);
	}

	@Override
	public void setUp() throws Exception {
		// Until setUp runs, addressProvider is null. Each call replaces it with a new provider
		// using the current region and nodeType values.
		addressProvider = new EC2AddressProvider(region, nodeType);
	}
}
