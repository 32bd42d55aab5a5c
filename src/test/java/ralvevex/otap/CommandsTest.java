package ralvevex.otap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

public class CommandsTest {

	@Test
	public void loadHexFileKeepsOnlyDataRecords() throws Exception {
		File hex = File.createTempFile("load", ".hex");
		hex.deleteOnExit();
		// extended address (04), two data records (00), end of file (01)
		Files.write(hex.toPath(), Arrays.asList(":020000040000FA", ":0200000012AB41", ":03000200FF7E0181", ":00000001FF"));
		Commands c = new Commands();
		assertTrue(c.loadHexFile(hex.getPath(), false));
		assertEquals("12ABFF7E01", c.data.toString());
		assertTrue(c.loadHexFile(hex.getPath(), true));
		assertEquals("\u0012\u00AB\u00FF\u007E\u0001", c.data.toString());
		assertFalse(c.loadHexFile(hex.getPath() + ".missing", true));
	}

	@Test(timeout = 60000)
	public void aSilentGatewayIsNotTakenForADelivery() throws Exception {
		// a gateway that takes every byte and never answers: its reads block
		Commands c = new Commands();
		Field out = Commands.class.getDeclaredField("outStream"), in = Commands.class.getDeclaredField("inStream");
		out.setAccessible(true);
		in.setAccessible(true);
		out.set(c, new ByteArrayOutputStream());
		in.set(c, new PipedInputStream(new PipedOutputStream()));
		int[] mac = {0x00, 0x13, 0xA2, 0x00, 0x40, 0xA1, 0xB2, 0xC3};
		assertFalse(c.sendPacket(mac, "AB", 0));
		c.sendNumberLines(mac, 1, false);
	}
}
