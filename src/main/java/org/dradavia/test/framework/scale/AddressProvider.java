package org.dradavia.test.framework.scale;

import java.util.List;

/**
 * An interface that allows a DOF scale test to get the addresses of all the
 * test services it needs to target. Classes that implement this interface
 * contain logic to determine the addresses of the test services. Some
 * examples might be a cassandra database of services, a list of fixed
 * addresses in a config file, or an Amazon request utility.
 */
public interface AddressProvider {

	/**
	 * Returns the address list that the DOF scale test should run against.
	 * 
	 * @return a {@link List}<String> of DOF addresses.
	 */
	public List<String> getAddressList();
}
