/*
 * Runs the service from main on a daemon thread against registry.properties and io.properties,
 * whose inputs and outputs values are bit masks, bit n-1 for channel n. The starting keys make
 * output 5 follow input 3 and output 3 follow output 1, and the starting masks turn both sources
 * on. Tests run in method-name order and rewrite the shared files, so each test begins from the
 * state the one before it left.
 */
package com.dallelor.slaveservice;

import com.dallelor.janoslib.io.AppLog;
import com.dallelor.system.JANOS;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static com.dallelor.TestSupport.await;
import static com.dallelor.TestSupport.awaitOutput;
import static com.dallelor.TestSupport.count;
import static com.dallelor.TestSupport.read;
import static com.dallelor.TestSupport.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The service as main starts it, against the stand-in OS's registry and I/O files.
 */
@TestMethodOrder(MethodOrderer.MethodName.class)
public class SlaveServiceMainTest
{
	private static final String SLAVES = "IO/Outputs/rout5/Slave = localhost, , , , din3\n"
			+ "IO/Outputs/rout3/Slave = localhost, , , , rout1\n";

	@BeforeAll
	static void startService(){
		for(String log : new String[]{ "slaveservice.log", "slaveservice_exception.log", "slaveservice_debug.log" })
			write(log, "");
		write("registry.properties", SLAVES);
		write("io.properties", "inputs = 4\noutputs = 1\n");
		Thread main = new Thread(() -> SlaveServiceMain.main(new String[0]));
		main.setDaemon(true);
		main.start();
	}

	private static void setIo(int inputs, int outputs){
		write("io.properties", "inputs = " + inputs + "\noutputs = " + outputs + "\n");
	}

	@Test
	void a_startLogsBannerAndAppliesTheSlaveKeys(){
		awaitOutput(5, true);
		awaitOutput(3, true);
		await("banner", () -> read("slaveservice.log").contains("## SlaveService v1.3.0.194"));
		assertTrue(read("slaveservice.log").contains("## JanosLib v1.9.711"));
	}

	private static long monitors(){
		// Counts the live threads that carry the service's monitor thread name.
		return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread.getName().equals("Local Slave Service")).count();
	}

	@Test
	void a_twoMappingsMadeAtOnceStartOneMonitor(){
		LocalSlaveService service = new LocalSlaveService();
		long before = monitors();
		// Two mappings made back to back on a new service must add only one monitor thread. The
		// unfollow calls then undo both mappings so they cannot act on later tests.
		service.followInput(3, 5);
		service.followOutput(1, 3);
		assertEquals(before + 1, monitors());
		service.unfollowInput(3, 5);
		service.unfollowOutput(1, 3);
	}

	@Test
	void b_outputFollowsLocalInput(){
		// Output 1 stays on here, so only the change to input 3 moves output 5.
		setIo(0, 1);
		awaitOutput(5, false);
		setIo(4, 1);
		awaitOutput(5, true);
	}

	@Test
	void c_outputFollowsLocalOutput(){
		setIo(4, 0);
		awaitOutput(3, false);
		setIo(4, 1);
		awaitOutput(3, true);
	}

	@Test
	void d_registryChangesMoveTheMappingAtRunTime(){
		setIo(0, 0);
		write("registry.properties", SLAVES + "IO/Outputs/rout6/Slave = localhost, , , , din2\n");
		// Input 2 is off at this point, so output 6 turns off as soon as the key is applied, and
		// then turns on with mask 2.
		awaitOutput(6, false);
		setIo(2, 0);
		awaitOutput(6, true);

		write("registry.properties", SLAVES + "IO/Outputs/rout6/Slave = localhost, , , , din1\n");
		awaitOutput(6, false);
		setIo(1, 0);
		awaitOutput(6, true);

		// A value with too few fields makes the service log an error; the next key, din4 with mask
		// 8, checks that changes are still applied after it.
		write("registry.properties", SLAVES + "IO/Outputs/rout7/Slave = localhost, , \n");
		await("error logged", () -> read("slaveservice.log").contains("** Error processing registry key change"));
		setIo(0, 0);
		write("registry.properties", SLAVES + "IO/Outputs/rout6/Slave = localhost, , , , din4\n");
		awaitOutput(6, false);
		setIo(8, 0);
		awaitOutput(6, true);
		write("registry.properties", SLAVES);
		await("mapping removed", () -> read("slaveservice.log").contains("Remove slaving config for channel 6: localhost, , , , din4"));
		// Mask 4 turns input 4 off, and waiting for output 5 shows the change has been processed.
		// Output 6 (bit 5) must still be on because its key is gone.
		setIo(4, 0);
		awaitOutput(5, true);
		assertTrue(((JANOS.getOutputStates() >> 5) & 1) == 1, "output 6 no longer follows input 4");
	}

	@Test
	void d_twoOutputsFollowOneInputAndAClearedKeyIsForgotten(){
		write("registry.properties", SLAVES + "IO/Outputs/rout6/Slave = localhost, , , , din3\n");
		// Outputs 6 and 5 both follow input 3 now, so both must turn on together with mask 4.
		await("second follower", () -> read("slaveservice.log").contains("Load slaving configuration for channel 6: localhost, , , , din3"));
		setIo(0, 0);
		awaitOutput(6, false);
		setIo(4, 0);
		awaitOutput(6, true);
		awaitOutput(5, true);

		write("registry.properties", SLAVES);
		await("mapping removed", () -> read("slaveservice.log").contains("Remove slaving config for channel 6: localhost, , , , din3"));
		setIo(0, 0);
		awaitOutput(5, false);
		setIo(4, 0);
		awaitOutput(5, true);

		write("registry.properties", SLAVES + "IO/Outputs/rout6/Slave = localhost, , , , din5\n");
		await("new mapping", () -> read("slaveservice.log").contains("Load slaving configuration for channel 6: localhost, , , , din5"));
		// The removal of the din3 key must be logged once, and not again at the later change.
		assertEquals(1, count("slaveservice.log", "Remove slaving config for channel 6: localhost, , , , din3"), "removed once");
	}

	@Test
	void e_appLogWritesTheLogsAndSyslog() throws Exception{
		PrintStream err = System.err;
		ByteArrayOutputStream syslog = new ByteArrayOutputStream();
		// The captured System.err receives the syslog copies, each with its priority in angle
		// brackets: 6 for info, 4 for warn, 3 for error and 7 for debug.
		System.setErr(new PrintStream(syslog, true));
		try{
			AppLog.info("info line");
			AppLog.warn("warn line");
			AppLog.error("error line", new IllegalStateException("broken"));
			AppLog.debug("debug off");
			write("registry.properties", SLAVES + "AppData/SlaveService/LogDebug = true\n");
			// The debug call repeats on each poll because the registry change takes effect some
			// time after the file is written.
			await("debug on", () -> { AppLog.debug("debug on"); return read("slaveservice_debug.log").contains("?? debug on"); });
		}finally{
			System.setErr(err);
		}
		await("log lines", () -> read("slaveservice.log").contains(" * warn line"));
		String log = read("slaveservice.log");
		assertTrue(log.contains("info line") && log.contains("** error line: java.lang.IllegalStateException: broken"));
		assertTrue(syslog.toString().contains("<6> info line") && syslog.toString().contains("<4> warn line")
				&& syslog.toString().contains("<3> error line") && syslog.toString().contains("<7> debug on"));
		await("exception log", () -> read("slaveservice_exception.log").contains("at com.dallelor.slaveservice.SlaveServiceMainTest"));
		// The debug line written before LogDebug was set must not have reached the debug log.
		assertFalse(read("slaveservice_debug.log").contains("debug off"));
	}

	@Test
	void f_slaveValuePortZeroMeans9200(){
		SlaveConfigInfo local = new SlaveConfigInfo("localhost, , , , din3");
		assertEquals(0, local.Port);
		assertEquals("din3", local.IOPoint);
		// An empty port field reads as 0, while an explicit 0 reads as 9200.
		assertEquals(9200, new SlaveConfigInfo("127.0.0.1, 0, jnior, jnior, rout4").Port);
	}
}
