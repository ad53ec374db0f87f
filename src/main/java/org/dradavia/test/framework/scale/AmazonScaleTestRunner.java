/*
 * Grows one or more EC2 Auto Scaling groups in steps while a test runs. setUp builds the client
 * for the chosen region. runTest polls standard input and a timer, and each time the wait time has
 * passed it re-reads the named groups and raises their sizes by count. The loop ends on a "stop"
 * line, at end of input, or after the set number of increments; cleanUp then shuts the client
 * down.
 */
package org.dradavia.test.framework.scale;

import com.amazonaws.services.autoscaling.AmazonAutoScaling;
import com.amazonaws.services.autoscaling.AmazonAutoScalingClientBuilder;
import com.amazonaws.services.autoscaling.model.AutoScalingGroup;
import com.amazonaws.services.autoscaling.model.DescribeAutoScalingGroupsRequest;
import com.amazonaws.services.autoscaling.model.UpdateAutoScalingGroupRequest;
import com.beust.jcommander.Parameter;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.dradavia.test.framework.BaseTest;

/**
 * The AmazonScaleTestRunner is a tool used to scale automated DOF tests up and
 * down during the course of a test to allow for a variety of use cases to be studied.
 * 
 *
 */
public class AmazonScaleTestRunner extends BaseTest {

	 /**
	  * Measured in milliseconds, since it is compared with differences of
	  * System.currentTimeMillis; the default is one minute.
	  */
	 @Parameter(names = "--waittime", description = "Time to wait between incrementing the scale group.") public int waitTime = 1000 * 60;
	 @Parameter(names = "--count", description = "The number of instances to add to the auto scaling group.") public int count = 1;
	 /**
	  * Only a positive value limits the loop; zero or a negative value keeps it running until
	  * stopped.
	  */
	 @Parameter(names = "--iterations", description = "The number of times to increment the scale group. Zero means infinity.") public int maxIterations = 0;
	 @Parameter(names = "--region", description = "The Amazon region that the auto scaling group is in.") public String regionString = "us-east-1";
	 @Parameter(names = "--scalegroup", required = true, description = "The names of the scale groups to run against. At least one is required") public List<String> groupNames = new ArrayList<String>();

	 AmazonAutoScaling scaleClient;
	 List<AutoScalingGroup> groups;

	public static void main(String[] args) {
		AmazonScaleTestRunner test = new AmazonScaleTestRunner("AmazonScaleTestRunner"); 
		test.run(args);
	}

	public AmazonScaleTestRunner(String name) {
		super(name);
	}

	@Override
	public void setUp() throws Exception {
		scaleClient  = AmazonAutoScalingClientBuilder.standard().withRegion(regionString).build();
	}

	@Override
	public void runTest() throws Exception {

		int iterations = 0;
		// Starting at zero makes the first increment happen on the first pass for any ordinary
		// wait time.
		long lastIncrement = 0;

		BufferedReader br = new BufferedReader(new InputStreamReader(System.in));

		while(true) {

			try {
				
				// Check for asynchronous "stop" command.
				String line = ""; 

				// ready() avoids blocking, so the timer keeps running while no input is waiting.
				// readLine returns null at end of input, which also ends the loop.
				if(br.ready())	
					line = br.readLine();

				if(line == null || line.equals("stop"))
					break;
			}
			catch(Exception e) {}
			
			try { Thread.sleep(100); }
			catch(Exception e) {}
			
			if((System.currentTimeMillis() - lastIncrement) >= waitTime) {

				// Groups are fetched again each round, so each increment starts from their current
				// sizes.
				groups = getGroups();

				if(groups.size() <= 0)
					throw new Exception("No matching scale groups found.");

				for(int i = 0; i < groups.size(); i++) 
					incrementGroup(groups.get(i), count);

				iterations++;
				lastIncrement = System.currentTimeMillis();

				// With maxIterations 3, the method returns right after the third increment,
				// without another input check.
				if(maxIterations > 0 && iterations >= maxIterations) return;
			}
		}
	}

	@Override
	public void cleanUp() {
		
		// Shutdown the client.
		if(scaleClient != null) {
			scaleClient.shutdown();
		}
	}

	@Override
	public void printTestReport() {}

	@Override
	public void printTestOptions() {
		System.out.println("waittime: " + waitTime);
		System.out.println("count: " + count);
		System.out.println("iterations: " + maxIterations);
		System.out.println("region: " + regionString);
		System.out.println("scalegroups: " + groupNames);
	}

	private List<AutoScalingGroup> getGroups() {
		 DescribeAutoScalingGroupsRequest req  = new DescribeAutoScalingGroupsRequest();
	     req.setAutoScalingGroupNames(groupNames);
	     // Asks for one record per requested name, so all named groups can come back in a single
	     // response.
	     req.setMaxRecords(groupNames.size());
	     return scaleClient.describeAutoScalingGroups(req).getAutoScalingGroups();
	}
	
	private void incrementGroup(AutoScalingGroup group, Integer count) {
		// Example: a group at min 2, max 5, desired 3 with count 1 becomes min 3, max 6, desired
		// 4. Moving all three keeps the desired capacity within the bounds.
		UpdateAutoScalingGroupRequest req = new UpdateAutoScalingGroupRequest()
                .withAutoScalingGroupName(group.getAutoScalingGroupName())
                .withMinSize(group.getMinSize() + count)
                .withMaxSize(group.getMaxSize() + count)
                .withDesiredCapacity(group.getDesiredCapacity() + count);

		 scaleClient.updateAutoScalingGroup(req);
	}
}
