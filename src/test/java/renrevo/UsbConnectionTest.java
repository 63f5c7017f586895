package renrevo;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.Before;
import org.junit.Test;

/** Tests of the USB upload job, through the stand-in UsbClient library in stubs/. */
public class UsbConnectionTest {
    /** The folder that stands for the scanner, named in the surefire configuration. */
    private static final File DEVICE = new File(System.getenv("USBCLIENT_DEVICE"));
    /** The bodies that reached the parser. */
    private final List<byte[]> parsed = new CopyOnWriteArrayList<>();

    /** Removes the scanner's folder. */
    private static void disconnect() {
	File[] files = DEVICE.listFiles();
	for (File file : files == null ? new File[0] : files) {
	    file.delete();
	}
	DEVICE.delete();
    }

    /** Connects an empty scanner whose password is "secret". */
    @Before
    public void connect() throws Exception {
	disconnect();
	DEVICE.mkdirs();
	Files.writeString(DEVICE.toPath().resolve("password"), "secret\n");
    }

    /** Main passes both uploads on in name order without the status byte, removes them and ends. */
    @Test(timeout = 15000)
    public void mainReceivesUploads() throws Exception {
	Files.writeString(DEVICE.toPath().resolve("b"), "second");
	Files.writeString(DEVICE.toPath().resolve("a"), "first ");
	ByteArrayOutputStream out = new ByteArrayOutputStream();
	PrintStream oldOut = System.out;
	System.setOut(new PrintStream(out));
	try {
	    Main.main(new String[] {"usb", "secret", "1000"});
	} finally {
	    System.setOut(oldOut);
	}
	assertEquals("first second", out.toString(US_ASCII));
	assertArrayEquals(new String[] {"password"}, DEVICE.list());
    }

    /** A wrong password is displayed and ends run() at once with nothing passed on. */
    @Test(timeout = 2000)
    public void wrongPasswordEndsRun() throws Exception {
	Files.writeString(DEVICE.toPath().resolve("a"), "first");
	List<String> shown = new CopyOnWriteArrayList<>();
	ConnectionBox.setParser((source, data) -> parsed.add(data));
	new UsbConnection("wrong", 60000, Main.LOG, shown::add).run();
	assertEquals(List.of("Incorrect password. Please try again."), shown);
	assertTrue(parsed.isEmpty());
    }

    /** With no device, run() keeps trying and ends at its timeout. */
    @Test(timeout = 15000)
    public void noDeviceRunsToTimeout() {
	disconnect();
	ConnectionBox.setParser((source, data) -> parsed.add(data));
	long start = System.currentTimeMillis();
	// each try waits 3000 ms, so a second one is needed to reach the timeout
	new UsbConnection("secret", 3500, Main.LOG, Main.DISPLAY).run();
	assertTrue(System.currentTimeMillis() - start >= 3500);
	assertTrue(parsed.isEmpty());
    }
}
