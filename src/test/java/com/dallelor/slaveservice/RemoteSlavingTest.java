/*
 * Runs the service from main against a second JVM running RemoteUnit on a free local port.
 * Registry keys make output 2 follow the unit's input 1 with the jnior login, and output 6 follow
 * its output 4 with blank login fields. The tests run in method-name order and share the service,
 * the remote process and the files.
 */
package com.dallelor.slaveservice;

import com.dallelor.system.JANOS;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Paths;

import org.junit.jupiter.api.AfterAll;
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
		// Opening port 0 lets the system pick a free port; the socket closes at once so the remote
		// unit can bind it.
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
		// As a daemon, the service thread does not keep the JVM alive after the tests.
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
		// The child JVM reads its own I/O and registry files through system properties and takes
		// the port, a user name and the password as arguments. Its output goes to remote-unit.txt,
		// which is emptied first so later searches see only this run.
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
		// 8 sets bit 3, the remote's output 4, which output 6 follows.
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
		// With the wrong password, output 2 (mask 2) must stay off even though the remote input 1
		// is on.
		await("login refused", () -> read("remote-unit.txt").contains("Login refused"));
		assertTrue((JANOS.getOutputStates() & 2) == 0, "no link with a wrong password");
		stopRemoteUnit();

		startRemoteUnit("jnior");
		awaitOutput(2, true);
	}

	@Test
	void d_lossOfAWorkingLinkIsLogged() throws Exception{
		int connected = count("slaveservice.log", "Connected to 127.0.0.1");
		int lost = count("slaveservice.log", "Connection to 127.0.0.1 lost");
		stopRemoteUnit();
		startRemoteUnit("jnior");
		// Only after the reconnect is logged is the count of lost links compared, and it must have
		// risen by exactly one.
		await("reconnected", () -> count("slaveservice.log", "Connected to 127.0.0.1") > connected);
		assertEquals(lost + 1, count("slaveservice.log", "Connection to 127.0.0.1 lost"));
	}

	@Test
	void e_aFrameSplitAcrossReadsIsTakenWhole() throws Exception{
		InetAddress address = InetAddress.getByName("127.0.0.2");
		try(ServerSocket server = new ServerSocket(0, 1, address)){
			write("registry.properties", read("registry.properties") + "IO/Outputs/rout8/Slave = 127.0.0.2, " + server.getLocalPort() + ", , , din1\n");
			try(Socket socket = server.accept()){
				DataOutputStream out = new DataOutputStream(socket.getOutputStream());
				frame(out, new byte[]{ 125 }, 1);
				ByteArrayOutputStream monitor = new ByteArrayOutputStream();
				monitor.write(new byte[]{ 1, 3, '4', '1', '0', 1 });
				// The monitor payload is 6 + 70 + 1 = 77 bytes, sent split after 40 bytes.
				monitor.write(new byte[7 * 8 + 7 + 7]);
				monitor.write(1);
				frame(out, monitor.toByteArray(), 40);
				awaitOutput(8, true);
			}
		}
	}

	private static void frame(DataOutputStream out, byte[] payload, int firstPart) throws Exception{
		// The header is a byte 1, then the payload length and its CRC16 with seed 0 as big-endian
		// shorts. The payload follows in two flushed parts 200 ms apart, so the service is likely
		// to get them in separate reads.
		out.writeByte(1);
		out.writeShort(payload.length);
		out.writeShort(JANOS.CRC16(payload, 0, payload.length, 0));
		out.write(payload, 0, firstPart);
		out.flush();
		Thread.sleep(200);
		out.write(payload, firstPart, payload.length - firstPart);
		out.flush();
	}
}
