package org.dradavia.test.framework;

import com.beust.jcommander.JCommander;
import com.beust.jcommander.Parameter;
import com.beust.jcommander.ParameterException;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This is the base test class that provides methods common to all QA tests.
 */
public abstract class BaseTest implements Test {
    /**
     * The JCommander object.
     * @see {@link JCommander}
     */
    protected JCommander jCommander;

    /** The --help parameter. */
    @Parameter(names = "--help", description = "Show command usage.", help = true)
    public boolean help = false;

    /** The name of this test. */
    public String testName = "QATest";

    /** The start time of the tests in milliseconds. */
    protected long startTime = System.currentTimeMillis();

    /** The exit code of the tests. */
    protected int exitCode = 0;
    private Thread shutdownThread = new Thread() {
        @Override
        public void run() {
            report();
            cleanUp();
            System.out.println("exitCode: " + getExitCode());
            System.out.println("<<<stopped>>>");
        }
    };

    public BaseTest(String name) {
        // add a shut down listener to run at exit
        Runtime.getRuntime().addShutdownHook(shutdownThread);
        // set the test name
        setTestName(name);
    }

    /**
     * Prints the test specific command usage options.
     */
    public abstract void printTestOptions();
    
    /**
     * Sets the test name as used in printed statements and certain test library usages.
     * @param name the new test name.
     */
    public void setTestName(String name) {
        testName = name;
    }

    /**
     * This method parses the arguments, prints options to the system out, sets up the test, and calls runTest().
     * Exit code conditions:
     * <table>
     *    <tr><td>0</td><td>successfully ran the test</td></tr>
     *    <tr><td>255</td><td>error parsing the command line or setting up the test</td></tr>
     *    <tr><td>500</td><td>error running the test case</td></tr>
     * </table>
     * @param args the command line arguments
     * @return the exit code
     */
    public int run(String[] args) {
        try {
            try {
                // parse the command line options
                parseCommandLine(args);
                // if the command line has --help as an argument, return
                if(help) {
                    jCommander.usage();
                    return exitCode;
                }
                // otherwise, print the command line options
                printOptions();
                // setup to run the test
                setUp();
            } catch (ParameterException e) {
                if(jCommander != null) jCommander.usage(); 
                exitCode = 255;
                throw e;
            } catch (Exception e) {
                exitCode = 255;
                throw e;
            }

            try {
                // print the running flag to denote exiting setUp phase
                System.out.println("<<<running>>>");
                // reset the start time to this point as the base time
                startTime = System.currentTimeMillis();
                // call the test to run
                runTest();
            } catch (Exception e) {
                exitCode = 500;
                throw e;
            }
        } catch (Exception e) {
            System.out.println("Exception: " + e.getMessage());
            e.printStackTrace();
        }
        return exitCode;
    }

    /**
     * Parses the command line arguments. Can be overridden by child class but may need to call this method.
     * @param args The command line arguments
     * @throws Exception
     */
    public void parseCommandLine(String[] args) throws Exception {
        // create a new JCommander object
        jCommander = new JCommander(this);
        // parse the arguments
        jCommander.parse(args);
    }

    public void printOptions() {
        System.out.println("Commands:");
        printTestOptions();
        System.out.println();
    }

    public void report() {
        // print the test report header
        printReportHeader();
        // print the test report
        printTestReport();
        System.out.println();
    }
    
    /**
     * Prints the test report for the specific test. Used in report()
     */
    public abstract void printTestReport();
 
    /**
     * Gets the exit code of the test.
     * @return the exit code
     */
    public int getExitCode() {
        return exitCode;
    }

    /**
     * Prints the common test report header.
     */
    private void printReportHeader() {
        // print the time
        String statusTime = "\nTime:                        "  + new Date() + "\n";
        // calculate the memory usage
        double usedMemory = Math.ceil((Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1048576.0);
        // calculate the cpu usage
        double cpuUsage = Math.ceil(getCpuTime() / 1.0E9 / ((System.currentTimeMillis() - startTime) / 1000.0) * 100);

        // format memory usage
        String usedMemoryStatus = statusTime + "<<<status:Memory Usage:" + usedMemory + ">>>\n";
        // format cpu usage string
        String cpuUsageStatus = usedMemoryStatus + "<<<status:CPU Time:" + cpuUsage + ">>>";
        // print out results
        System.out.println(cpuUsageStatus);
    }

    /**
     * Gets CPU time
     *
     * @return long value of CPU time
     */
    private long getCpuTime() {
        // get the operating system bean
        OperatingSystemMXBean bean = ManagementFactory.getOperatingSystemMXBean();
        // return the cpu time of the whole process, all its threads, in nanoseconds
        return bean instanceof com.sun.management.OperatingSystemMXBean ? Math.max(0, ((com.sun.management.OperatingSystemMXBean) bean).getProcessCpuTime()) : 0;
    }
    
    /**
     * Waits for the test to stop and performs a task every given interval.
     * @param reportInterval the interval to run the report method.
     * @param running flag for stopping the test; the wait ends once it is true
     * @param interval - the given interval to run the method in. 0 disables this.
     * @param runnable - the given method to run during the interval.
     */
    protected void waitForStop(long reportInterval, AtomicBoolean running, long interval, Runnable runnable) {
        long reportStart = startTime;
        long currentTime = 0;
        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
        // wait until the running flag is set or the input stream says "stop" or ends
        while (running == null || !running.get()) {
            try {
                String s = "";
                // if some input
                if (reader.ready()) {
                    s = reader.readLine();
                }
                if (s == null || s.equals("stop")) {
                    return;
                }
            } catch (Exception e) {
            }
            try {
                // sleep for a fraction of a second
                Thread.sleep(100);
            } catch (Exception e) {
            }
            // if we have run past our current time
            if (runnable != null && System.currentTimeMillis() - currentTime >= interval) {
                // then run the given method
                runnable.run();
                // set the current time to when we ran this method
                currentTime = System.currentTimeMillis();
            }
            // if the reportInterval has elapsed
            if (reportInterval > 0 && System.currentTimeMillis() - reportStart >= reportInterval) {
                // then run the given report
                report();
                // set the report start time to now
                reportStart = System.currentTimeMillis();
            }
        }
    }
    

    /**
     * Waits for the test to stop, repeating the provided runnable at an interval and performing a report for each reportInternal.
     * @param reportInterval the interval to report values.
     * @param interval the interval to run the repeating code.
     * @param repeat the runnable to run repeatedly at interval rate.
     */
    protected void waitForStop(long reportInterval, long interval, Runnable repeat) {
        waitForStop(reportInterval, null, interval, repeat); 
    }
    
    /**
     * Waits for the test to stop, until the running AtomicBoolean becomes true, and prints the report at the given interval.
     * @param reportInterval the interval to report values.
     * @param running the flag that stops the wait once it is true.
     */
    protected void waitForStop(long reportInterval, AtomicBoolean running) {
        waitForStop(reportInterval, running, 0, null);
    }
    
    /**
     * Waits for the test to stop, printing the report each interval but doesn't repeat any code.
     * @param reportInterval the interval to report values.
     */
    protected void waitForStop(long reportInterval) {
        waitForStop(reportInterval, null);
    }
    
    /**
     * Waits for the test to stop but doesn't print the report, nor does this implementation repeat any  code.
     */
    protected void waitForStop() {
        waitForStop(0, null);
    }
}
