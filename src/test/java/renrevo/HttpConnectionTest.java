package renrevo;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.Test;

/** Tests of the HTTP upload job. */
public class HttpConnectionTest {
    /** The bodies that reached the parser. */
    private final List<byte[]> parsed = new CopyOnWriteArrayList<>();

    /** Returns a port that is free now. */
    private static int freePort() throws Exception {
	try (ServerSocket socket = new ServerSocket(0)) {
	    return socket.getLocalPort();
	}
    }

    /** Sends an upload whose header gives length, waiting until the port listens.
     * @return The server's response. */
    private static String upload(int port, int length, byte[] body) throws Exception {
	return upload(port, "Content-Length: " + length + "\r\n", body);
    }

    /** Sends an upload with the given header lines, waiting until the port listens.
     * @return The server's response. */
    private static String upload(int port, String headers, byte[] body) throws Exception {
	for (int tries = 0;; tries++) {
	    try (Socket socket = new Socket("127.0.0.1", port)) {
		OutputStream out = socket.getOutputStream();
		out.write(("POST / HTTP/1.1\r\nHost: scanner\r\n" + headers + "\r\n").getBytes(US_ASCII));
		out.write(body);
		socket.shutdownOutput();
		return new String(socket.getInputStream().readAllBytes(), US_ASCII);
	    } catch (ConnectException e) {
		if (tries == 50) {
		    throw e;
		}
		Thread.sleep(100);
	    }
	}
    }

    /** Main prints the version, answers two uploads with 200 and writes their bytes to standard output. */
    @Test
    public void mainReceivesUploads() throws Exception {
	int port = freePort();
	byte[] big = new byte[3_000_000];
	new Random(7).nextBytes(big);
	byte[] small = "scan 2".getBytes(US_ASCII);
	ByteArrayOutputStream out = new ByteArrayOutputStream();
	ByteArrayOutputStream err = new ByteArrayOutputStream();
	PrintStream oldOut = System.out;
	PrintStream oldErr = System.err;
	System.setOut(new PrintStream(out));
	System.setErr(new PrintStream(err));
	try {
	    Thread main = new Thread(() -> {
		try {
		    Main.main(new String[] {"http", "" + port, "2000"});
		} catch (Exception e) {
		    throw new IllegalStateException(e);
		}
	    });
	    main.start();
	    assertEquals("HTTP/1.1 200 OK\n", upload(port, big.length, big));
	    assertEquals("HTTP/1.1 200 OK\n", upload(port, small.length, small));
	    main.join(10000);
	    assertFalse(main.isAlive());
	} finally {
	    System.setOut(oldOut);
	    System.setErr(oldErr);
	}
	ByteArrayOutputStream expected = new ByteArrayOutputStream();
	expected.write(big);
	expected.write(small);
	assertArrayEquals(expected.toByteArray(), out.toByteArray());
	assertTrue(err.toString().startsWith("Version " + VersionNumber.getVersionNumber()));
    }

    /** A body cut short by its sender, or one without a length, gets the 412 line and reaches no
     * parser; a lower-case header name is read. */
    @Test
    public void cutShortBodyIsRefused() throws Exception {
	int port = freePort();
	HttpConnection connection = new HttpConnection(port, 2000, Main.LOG, Main.DISPLAY);
	ConnectionBox.setParser((source, data) -> parsed.add(data));
	new Thread(connection).start();
	assertEquals("HTTP/1.1 412 Content length does not match.\n", upload(port, 100, new byte[10]));
	assertEquals("HTTP/1.1 412 Content length does not match.\n", upload(port, "", new byte[0]));
	assertTrue(parsed.isEmpty());
	assertEquals("HTTP/1.1 200 OK\n", upload(port, "content-length: 2\r\n", new byte[2]));
	connection.setSwitch(false);
	assertEquals(1, parsed.size());
    }

    /** setSwitch(false) from another thread ends run() and frees the port. */
    @Test
    public void setSwitchStopsRun() throws Exception {
	int port = freePort();
	HttpConnection connection = new HttpConnection(port, 60000, Main.LOG, Main.DISPLAY);
	Thread run = new Thread(connection);
	run.start();
	connection.setSwitch(false);
	run.join(10000);
	assertFalse(run.isAlive());
	new ServerSocket(port).close();
    }

    /** The idle timeout ends run(), also while a sender has stopped sending. */
    @Test(timeout = 10000)
    public void idleTimeoutEndsRun() throws Exception {
	int port = freePort();
	HttpConnection connection = new HttpConnection(port, 500, Main.LOG, Main.DISPLAY);
	try (Socket stalled = new Socket("127.0.0.1", port)) {
	    connection.run();
	}
    }
}
