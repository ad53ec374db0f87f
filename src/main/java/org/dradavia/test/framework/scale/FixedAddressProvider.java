/*
 * Serves the addresses given at construction, in the same order. Every call returns the same list
 * object, so changes a caller makes are seen by later calls.
 */
package org.dradavia.test.framework.scale;

import java.util.ArrayList;
import java.util.List;

/**
 * An AddressProvider that contains a fixed set of addresses that is passed in
 * via the constructor.
 *
 */
public class FixedAddressProvider implements AddressProvider {

	ArrayList<String> addressList = new ArrayList<String>();
	
	public FixedAddressProvider(String... addresses) {
		for(String address : addresses) {
			addressList.add(address);
		}
	}
	
	@Override
	public List<String> getAddressList() {
		return addressList;
	}
}
