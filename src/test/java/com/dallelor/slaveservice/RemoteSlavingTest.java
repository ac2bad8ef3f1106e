package com.dallelor.slaveservice;

import com.dallelor.system.JANOS;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Paths;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static com.dallelor.TestSupport.await;
import static com.dallelor.TestSupport.awaitOutput;
import static com.dallelor.TestSupport.read;
import static com.dallelor.TestSupport.write;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The service as main starts it, following the stand-in remote unit, run as its own process.
 */
@TestMethodOrder(MethodOrderer.MethodName.class)
public class RemoteSlavingTest
{
	private static int _port;
	private static Process _remoteUnit;

	@BeforeAll
	static void startService() throws Exception{
		try(ServerSocket socket = new ServerSocket(0)){
			_port = socket.getLocalPort();
		}
		write("slaveservice.log", "");
		write("io.properties", "inputs = 0\noutputs = 0\n");
		write("remote-io.properties", "inputs = 1\noutputs = 0\n");
		write("registry.properties", "IO/Outputs/rout2/Slave = 127.0.0.1, " + _port + ", jnior, jnior, din1\n"
				+ "IO/Outputs/rout6/Slave = 127.0.0.1, " + _port + ", , , rout4\n");
		startRemoteUnit("jnior");
		Thread main = new Thread(() -> SlaveServiceMain.main(new String[0]));
		main.setDaemon(true);
		main.start();
	}

	@AfterAll
	static void stopRemoteUnit() throws InterruptedException{
		_remoteUnit.destroy();
		_remoteUnit.waitFor();
	}

	private static void startRemoteUnit(String password) throws Exception{
		write("remote-unit.txt", "");
		_remoteUnit = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-Djanos.io=remote-io.properties", "-Djanos.registry=remote-registry.properties",
				"-cp", System.getProperty("java.class.path"), "com.dallelor.remoteunit.RemoteUnit", "" + _port, "jnior", password)
				.redirectErrorStream(true).redirectOutput(new File("remote-unit.txt")).start();
	}

	@Test
	void a_outputFollowsRemoteInput(){
		awaitOutput(2, true);
		write("remote-io.properties", "inputs = 0\noutputs = 0\n");
		awaitOutput(2, false);
	}

	@Test
	void b_outputFollowsRemoteOutput(){
		write("remote-io.properties", "inputs = 0\noutputs = 8\n");
		awaitOutput(6, true);
		write("remote-io.properties", "inputs = 0\noutputs = 0\n");
		awaitOutput(6, false);
	}

	@Test
	void c_linkLossIsLoggedAndRetried() throws Exception{
		stopRemoteUnit();
		await("lost connection logged", () -> read("slaveservice.log").contains(" * Connection to 127.0.0.1 lost, retrying in 5 seconds"));

		write("remote-io.properties", "inputs = 1\noutputs = 0\n");
		startRemoteUnit("other");
		await("login refused", () -> read("remote-unit.txt").contains("Login refused"));
		assertTrue((JANOS.getOutputStates() & 2) == 0, "no link with a wrong password");
		stopRemoteUnit();

		startRemoteUnit("jnior");
		awaitOutput(2, true);
	}
}
