package ralvevex.otap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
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
}
