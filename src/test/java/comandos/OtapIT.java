/*
 * Integration tests that start target/otap.jar in a child JVM for each command and check what it
 * prints. Before any test runs, socat links two pseudo-terminals. Otap talks to ttyA, and the
 * gateway stub listens on ttyB and logs a line for each frame it takes. Each test makes a fresh
 * folder with dir, runs commands there with run, and matches the output with contains or
 * assertFind. The stub keeps node state for the whole class, so later commands see the programs
 * that earlier ones stored, started or deleted.
 */
package comandos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

// Runs target/otap.jar as a user does, against socat and stubs/XBeeGateway.java started here
public class OtapIT {

	/**
	 * The three node MACs given to the stub; otap prints them in lower case, so the tests call
	 * toLowerCase before matching.
	 */
	static final String A = "0013A20040A1B2C3", B = "0013A20040D4E5F6", C = "0013A20040C0FFEE";
	static final String JAVA = System.getProperty("java.home") + "/bin/java";
	static File tmp, gwLog;
	static Process socat, gateway;
	/**
	 * Numbers the working folders run0, run1 and so on, so no two dir calls share an xbee.conf or
	 * an output file.
	 */
	static int dirs = 0;

	@BeforeClass
	public static void startGateway() throws Exception {
		tmp = Files.createTempDirectory("otap").toFile();
		gwLog = new File(tmp, "gateway.log");
		// socat makes two linked raw pseudo-terminals with echo off and links them as ttyA and
		// ttyB; bytes written to one come out of the other.
		socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + tmp + "/ttyA", "pty,raw,echo=0,link=" + tmp + "/ttyB").start();
		// Waits up to 5 s, as 50 checks 100 ms apart, for the ttyB link to exist.
		for (int i = 0; i < 50 && !new File(tmp, "ttyB").exists(); i++) Thread.sleep(100);
		// NODEKEY1 matches the auth_key that dir writes, and stdout and stderr both go to gwLog
		// for later checks.
		gateway = new ProcessBuilder(JAVA, "stubs/XBeeGateway.java", tmp + "/ttyB", "NODEKEY1", A, B, C)
				.redirectErrorStream(true).redirectOutput(gwLog).start();
		// Waits up to 10 s for the stub's startup line, which it prints after opening the port and
		// creating its nodes.
		for (int i = 0; i < 100 && !gatewayLog().contains("gateway on"); i++) Thread.sleep(100);
	}

	@AfterClass
	public static void stopGateway() {
		gateway.destroy();
		socat.destroy();
	}

	static String gatewayLog() throws Exception {
		return new String(Files.readAllBytes(gwLog.toPath()), StandardCharsets.UTF_8);
	}

	// A working folder with its own xbee.conf and the test's hex file
	static File dir(String model, int layout, String... extra) throws Exception {
		File d = new File(tmp, "run" + dirs++);
		d.mkdir();
		// The layout argument goes in as WaspmoteVersion.
		List<String> conf = new ArrayList<String>(Arrays.asList("port=" + tmp + "/ttyA", "auth_key=NODEKEY1", "panID=0x1234",
				"xbeeModel=" + model, "channel=0x0C", "encryption=off", "encryptionKey=1234567890123456", "WaspmoteVersion=" + layout));
		// Extra lines follow the defaults, so an overriding key appears twice in xbee.conf: first
		// with the default value, then with this one.
		conf.addAll(Arrays.asList(extra));
		Files.write(new File(d, "xbee.conf").toPath(), conf);
		File hex = new File(d, "blink.hex");
		Files.copy(new File("src/test/resources/blink.hex").toPath(), hex.toPath(), StandardCopyOption.REPLACE_EXISTING);
		// A fixed modification time; sendThenStartTheProgram expects to read it back, to the
		// minute, from the node's boot list.
		hex.setLastModified(new SimpleDateFormat("yyyyMMddHHmm").parse("202005040302").getTime());
		return d;
	}

	static String run(File d, String... args) throws Exception {
		// This RXTX property names the devices it may open, so the pty path ttyA is accepted as a
		// serial port.
		List<String> cmd = new ArrayList<String>(Arrays.asList(JAVA, "-Dgnu.io.rxtx.SerialPorts=" + tmp + "/ttyA", "-jar",
				new File("target/otap.jar").getAbsolutePath()));
		cmd.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(cmd).directory(d).redirectErrorStream(true).start();
		// Reads the output to its end before waiting, so the child never stalls on a full pipe.
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue("did not end: " + cmd, p.waitFor(10, TimeUnit.SECONDS));
		return out;
	}

	static void assertFind(String regex, String out) {
		assertTrue("no /" + regex + "/ in:\n" + out, Pattern.compile(regex).matcher(out).find());
	}

	@Test
	public void versionPrintsThePomVersion() throws Exception {
		assertTrue(run(dir("ZB", 11), "-version").contains("Program version: " + System.getProperty("otap.version")));
	}

	@Test
	public void infoProgramDescribesTheHexFile() throws Exception {
		String out = run(dir("ZB", 11), "-info_program", "-file", "blink.hex");
		assertFind("Name: \t\t\tblink.hex", out);
		assertFind("Size: \t\t\t160 bytes", out);
		// blink.hex has 160 data bytes. At 76 bytes a packet that is 76 + 76 + 8, so 3 packets; at
		// 92 it is 92 + 68, so 2.
		assertFind("Packets to send: \t3\n", out);
		assertFind("Estimated time: \t0.9 seconds", out);
		// 76 bytes a packet in ZB, 92 in 802.15.4
		assertFind("Packets to send: \t2\n", run(dir("802.15.4", 11), "-info_program", "-file", "blink.hex"));
		assertTrue(run(dir("ZB", 11), "-info_program", "-file", "missing.hex").contains("File doesn't exists"));
	}

	@Test
	public void badXbeeConfValuesAreRefused() throws Exception {
		// Each row is an overriding xbee.conf line and its message: a 7-character key, a channel
		// below 0x0B, and an unknown model.
		String[][] cases = {
				{"auth_key=NODEKEY", "auth_key must be 8 bytes on length"},
				{"channel=0x0A", "channel must be a value between 0x0B-0x1A"},
				{"xbeeModel=XB24", "xbeeModel is not a valid value"}};
		for (String[] c : cases) {
			File d = dir("ZB", 11, c[0]);
			String out = run(d, "-info_program", "-file", "blink.hex");
			assertTrue(out, out.contains(c[1]));
			assertFalse(out, out.contains("Packets to send"));
		}
		// a port that is not there ends the command with its message
		String out = run(dir("ZB", 11, "port=" + tmp + "/ttyNone"), "-scan_nodes", "-mode", "UNICAST", "-mac", A);
		assertTrue(out, out.contains("doesn't exists") && !out.contains("NullPointerException"));
	}

	@Test
	public void mistakesPrintTheirMessageAndTheHelp() throws Exception {
		File d = dir("ZB", 11);
		// The one line drops A's first character, leaving 15 characters, for the MULTICAST reset
		// row.
		Files.write(new File(d, "macs.txt").toPath(), Arrays.asList(A.substring(1)));
		// Each row is the message, the start of the usage text, then the arguments. BLINK has 5
		// characters where 7 are needed.
		String[][] cases = {
				{"The pid must be 7 ascii chars", "usage: otap -send", "-send", "-mode", "UNICAST", "-mac", A, "-file", "blink.hex", "-pid", "BLINK"},
				{"Wrong mode invocation", "usage: otap -scan_nodes", "-scan_nodes", "-mode", "FOO"},
				{"Mode not recognized", "usage: otap -get_boot_list", "-get_boot_list", "-mode", "BROADCAST"},
				{"Pid must be 7 characters", "usage: otap -start_new_program", "-start_new_program", "-mode", "UNICAST", "-mac", A, "-pid", "BLINK"},
				{"Macs must be 16 characters", "usage: otap -reset", "-reset", "-mode", "MULTICAST", "-macs_file", "macs.txt"},
				{"Mode not recognized", "usage: otap -delete_program", "-delete_program", "-mode", "FOO", "-pid", "BLINKER"},
				{"The command needs to specify an option", "usage: otap -info_program", "-info_program"},
				{"Invalid option", "usage: otap", "-flash"}};
		for (String[] c : cases) {
			String out = run(d, Arrays.copyOfRange(c, 2, c.length));
			assertTrue(out, out.contains(c[0]) && out.contains(c[1]));
		}
	}

	@Test
	public void scanNodesBroadcastAndUnicast() throws Exception {
		File d = dir("ZB", 11, "discardedDataFile=discarded.txt");
		// The stub spaces answers at least 1.5 s apart, so three nodes answer at about 0, 1.5 and
		// 3 s, inside the 4 s scan.
		String out = run(d, "-scan_nodes", "-mode", "BROADCAST", "-time", "4");
		assertTrue(out, out.contains("Total Nodes: 3"));
		// The stub pads node ids to 16 characters, hence the spaces after NODE_n; \w{7} takes the
		// running pid, which can come from another test.
		for (String mac : new String[] {A, B, C})
			assertFind("Node " + mac.toLowerCase() + " - NODE_\\d +- \\w{7} - READY", out);
		// the gateway status that the broadcast scan skipped
		assertEquals("7e00078b52fffe00000025\n", new String(Files.readAllBytes(new File(d, "discarded.txt").toPath())));
		out = run(d, "-scan_nodes", "-mode", "UNICAST", "-mac", B);
		assertTrue(out, out.contains("Total Nodes: 1") && out.contains("Node " + B.toLowerCase()));
	}

	@Test
	public void sendThenStartTheProgram() throws Exception {
		File d = dir("802.15.4", 11);
		String out = run(d, "-send", "-mode", "UNICAST", "-mac", B, "-file", "blink.hex", "-pid", "SENDB01");
		assertTrue(out, out.contains("Number of packets sent: 2") && out.contains("Node response: OK SENDB01 STORED 160B"));
		// This works only because the send above stored SENDB01 on B; the stub then restarts B and
		// adds a boot list entry.
		out = run(d, "-start_new_program", "-mode", "UNICAST", "-mac", B, "-pid", "SENDB01");
		assertTrue(out, out.contains("STARTING SENDB01") && out.contains("Node " + B.toLowerCase() + " - START WITH SENDB01"));
		assertFind(" - SENDB01 - READY", run(d, "-scan_nodes", "-mode", "UNICAST", "-mac", B));
		assertFind("PID:SENDB01  - Date:2020/05/04 03:02", run(d, "-get_boot_list", "-mode", "UNICAST", "-mac", B));
	}

	@Test
	public void sendMulticastBroadcastAndOnANewChannel() throws Exception {
		File d = dir("ZB", 11);
		String out = run(d, "-send", "-mode", "MULTICAST", "-mac", A + "," + B, "-file", "blink.hex", "-pid", "MULTI01");
		// Split with limit -1 keeps trailing empty pieces, so n matches give n + 1 pieces even
		// when the output ends with a match.
		assertEquals(out, 2, out.split("Node response: OK MULTI01 STORED 160B", -1).length - 1);
		out = run(d, "-send", "-mode", "BROADCAST", "-file", "blink.hex", "-pid", "BROAD01");
		for (String mac : new String[] {A, B, C})
			assertTrue(out, out.contains("Node " + mac.toLowerCase() + ": OK BROAD01 STORED 160B"));
		out = run(d, "-send", "-mode", "UNICAST", "-mac", A, "-file", "blink.hex", "-pid", "CHANNEL", "-new_channel", "0x0D");
		assertTrue(out, out.contains("Node response: OK CHANNEL STORED 160B"));
		String log = gatewayLog();
		// The restore of CH to 0c from 0d must be logged after the last switch to 0d. This checks
		// that the gateway goes back to the conf channel once the send ends.
		assertTrue(log, log.indexOf("AT CH 0c (changed from 0d)") > log.lastIndexOf("AT CH 0d"));
	}

	@Test
	public void resetPrintsTheRestart() throws Exception {
		File d = dir("ZB", 11);
		// a node answers a reset in the layout it was last spoken to
		run(d, "-scan_nodes", "-mode", "UNICAST", "-mac", A);
		assertFind("Node " + A.toLowerCase() + " - START WITH \\w{7}", run(d, "-reset", "-mode", "UNICAST", "-mac", A));
	}

	@Test
	public void resetPROWithATime() throws Exception {
		File d = dir("802.15.4", 12);
		run(d, "-scan_nodes", "-mode", "UNICAST", "-mac", C);
		assertFind("Node " + C.toLowerCase() + " - START WITH \\w{7}", run(d, "-resetPRO", "-mode", "UNICAST", "-mac", C, "-time", "500"));
	}

	@Test
	public void deleteProgramTwice() throws Exception {
		File d = dir("802.15.4", 12);
		// The first delete removes INITIAL from C's stored programs, so the second finds none. C's
		// running program is unchanged, so resetPROWithATime still sees a 7-character pid.
		assertTrue(run(d, "-delete_program", "-mode", "UNICAST", "-mac", C, "-pid", "INITIAL").contains("Node response: DELETED INITIAL"));
		assertTrue(run(d, "-delete_program", "-mode", "UNICAST", "-mac", C, "-pid", "INITIAL").contains("Node response: NO PROGRAM INITIAL"));
	}

	@Test
	public void newConfigStartsAStoredProgram() throws Exception {
		// A still stores INITIAL, since no test deletes it on A.
		String out = run(dir("ZB", 12), "-new_config", "-mode", "UNICAST", "-mac", A, "-pid", "INITIAL");
		assertTrue(out, out.contains("STARTING INITIAL") && out.contains("Node " + A.toLowerCase() + " - START WITH INITIAL"));
	}

	@Test
	public void unicastToAnUnknownNodeIsADeliveryError() throws Exception {
		// No stub node has this address, so the ZB transmit status is 0x24, which is printed as
		// 24.
		String out = run(dir("ZB", 11), "-delete_program", "-mode", "UNICAST", "-mac", "0013A20040000000", "-pid", "INITIAL");
		assertTrue(out, out.contains("Delivery error: 24"));
	}
}
