/*
 * Finds the addresses of running EC2 instances in one region whose "nodeType" tag equals a chosen
 * value. Each getAddressList call makes a fresh DescribeInstances request and filters the
 * reservations locally. The no-argument form returns public addresses. destroy shuts the client
 * down, after which no more lookups can be made.
 */
package org.dradavia.test.framework.scale;

import com.amazonaws.services.ec2.AmazonEC2;
import com.amazonaws.services.ec2.AmazonEC2ClientBuilder;
import com.amazonaws.services.ec2.model.DescribeInstancesRequest;
import com.amazonaws.services.ec2.model.DescribeInstancesResult;
import com.amazonaws.services.ec2.model.Instance;
import com.amazonaws.services.ec2.model.Reservation;
import com.amazonaws.services.ec2.model.Tag;

import java.util.ArrayList;
import java.util.List;

/**
 * An AddressProvider that obtains the addresses dynamically from the Amazon EC2
 * instances by looking up the tag "nodeType"
 *
 */
public class EC2AddressProvider implements AddressProvider {

	private final AmazonEC2 client;
	/**
	 * The constructor always overwrites this initial value; the one-argument form passes "oas".
	 */
	private String nodeType = "oas";
	
	/**
	 * Create a new provider with the given Amazon region.
	 * 
	 * @param region The region of the endpoints whose addresses we want to obtain.
	 */
	public EC2AddressProvider(String region) {
		this(region, "oas");
	}
	
	/**
	 * Create a new provider with the given Amazon region.
	 * 
	 * @param region The region of the endpoints whose addresses we want to obtain.
	 * @param nodeType The INSTANCE TAG to search for.
	 */
	public EC2AddressProvider(String region, String nodeType) {
		client = AmazonEC2ClientBuilder.standard().withRegion(region).build();
		this.nodeType = nodeType;
	}
	
	@Override
	public List<String> getAddressList() {
		return getAddressList(false);
	}
	
	/**
	 * Get a list of DOF addresses.
	 * 
	 * @param usePrivateAddressess Whether the addresses in the list should be private
	 * 		addresses on the local Amazon network. If this is false public addresses
	 * 		will be used.
	 * @return The addresses of the running instances with the matching tag.
	 */
	public List<String> getAddressList(boolean usePrivateAddressess) {
		
		ArrayList<String> addressList = new ArrayList<String>();
		
		// The request carries no filters, so instances of every state and tag come back, and the
		// selection happens in the loops below.
		DescribeInstancesRequest request = new DescribeInstancesRequest();		
		DescribeInstancesResult result = client.describeInstances(request);
		List<Reservation> reservations = result.getReservations();
		for (Reservation reservation : reservations) {
			List<Instance> instances = reservation.getInstances();
			for (Instance instance : instances) {
				// Tag equality compares both key and value, so the tag must read exactly
				// "nodeType" with the same value and case. Stopped or pending instances are
				// skipped.
				if (instance.getState().getName().equals("running") && instance.getTags().contains(new Tag("nodeType", nodeType))) {
					if(usePrivateAddressess)
						addressList.add(instance.getPrivateIpAddress());
					else
						addressList.add(instance.getPublicIpAddress());
				}
			}
		}
		
		return addressList;
	}
	
	public void destroy() {
		client.shutdown();
	}
}
