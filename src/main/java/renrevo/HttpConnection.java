package renrevo;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.ResourceBundle;

/** An object of this class establishes a server that listens for
 * incoming HTTP traffic from the scanner.
 */
public class HttpConnection extends ConnectionBox {
    /** Initial size of the buffer for the request body; it grows as data arrives. */
    private static final int INITIAL_BODY_BUFFER = 8192;

    /**
     * Set-up and return a new HttpConnection.
     * @param port The port that HTTP requests should be sent to.
     * @param connectionTimeout  The time that the computer's connection to the scanner
	 * will stay open without new data coming in from the scanner before timing out.
     * @param logger A {@link Loggable} to send log messages to.
     * @param display A {@link Displayable} to send displays to.
     * @throws IOException if creating the HTTP server fails.
     */
    public HttpConnection(int port, long connectionTimeout,
	    Loggable logger, Displayable display) throws IOException {
	this.port = port;
	timeout = connectionTimeout;
	this.logger = logger;
	this.display = display;
	server = new ServerSocket(port);
	// accept() gives up after 3000 ms with SocketTimeoutException, so run() rechecks waitMore()
	// and the idle timeout at least that often.
	server.setSoTimeout(3000);
    }

    /**
     * Start a listener to wait for incoming data.
     * <br /> Receive data and respond.
     * Send data to the parser.
     * When connectionTimeout has elapsed without new data arriving, close the connection.
     */
    @Override
    public void run() {
	/** HTTP response for a successful request. */
	final String okResponse = "HTTP/1.1 200 OK\n";
	/** HTTP response when there is a error with the incoming data length. */
	String badLengthResponse = "HTTP/1.1 412 Content length does not match.\n";

	try {
	    // The idle timeout counts from this moment and restarts after every answered request,
	    // whether its data was valid or not.
	    long lastRequestTimeMillis = System.currentTimeMillis();

	    // Step 1: Receive incoming data (if any)
	    while (waitMore() && System.currentTimeMillis()
		    - lastRequestTimeMillis < timeout) {
		try {
		    logger.info(ResourceBundle.getBundle("renrevo/Bundle")
			    .getString("Waiting_for_a_client_connection..."));
		    client = server.accept();
		    // A sender that stops sending times out like an idle connection.
		    client.setSoTimeout((int) Math.min(timeout, Integer.MAX_VALUE));
		}
		catch (SocketTimeoutException ste) {
		    // If the server does not receive a call in 3 seconds,
		    // just check if there is more data to wait for.
		    continue;
		}

		logger.info(ResourceBundle.getBundle("renrevo/Bundle")
			.getString("Established_client_connection!"));

		respOut = new PrintWriter(client.getOutputStream(), true);
		in = client.getInputStream();

		// Any exception here, such as EOFException from getLine() or NumberFormatException from
		// the length, leaves the loop and reaches the finally block, which closes the server.
		byte[] data = handleInput();
		logger.info(ResourceBundle.getBundle("renrevo/Bundle")
			.getString("Recieved_incoming_data."));

		String response;

		// null means the length was missing or negative or the body did not fully arrive, so the
		// sender gets the 412 line instead of 200.
		if (data != null) {
		    response = okResponse;

		    // Step 2: parse data
		    sendRawData(this, data);

		} else {
		    response = badLengthResponse;
		    logger.warning(ResourceBundle.getBundle("renrevo/Bundle")
			    .getString("Data_not_valid._Discarding_packet."));
		}

		// Step 3: Send response and close connection
		closeClient(response);
		lastRequestTimeMillis = System.currentTimeMillis();
		logger.info(ResourceBundle.getBundle("renrevo/Bundle")
			.getString("Responded_and_closed_client_connection."));
	    }

	}
	catch (Exception e) {
	    logger.error(e);
	} finally {
	    try {
		if (client != null) {
		    client.close();
		}
		server.close();
	    }
	    catch (IOException e) {
		logger.error(e);
	    }
	}
    }

    /**
     * A method to call when responding to communication from scanner.
     * <br /> This finalizes the HTTP communication by closing
     *     streams and connections.
     * @param response The response to send to the scanner, as a String.
     * @return Always 0.
     * @throws IOException if closing the streams or the connection fails.
     */
    public int closeClient(String response) throws IOException {
	// The response must be flushed before the writer is closed, because closing the writer closes
	// the socket's output stream and with it the socket.
	respOut.print(response);
	respOut.flush();
	respOut.close();
	in.close();
	client.close();
	return 0;
    }

    /**
     *  Gathers fixed-length incoming data and returns it in byte format or null if the data does not follow HTTP protocol.
     *  @return The data that came from the scanner as a byte-array.
     *  <br /> If there is no length or the full body could not be read, returns null.
     */
    public byte[] handleInput() throws IOException {
	// The first line is the request line. Header names are matched without regard to case, and a
	// header block that ends without a Content-Length line yields null.
	String line = getLine(in);

	// Read past the other headers
	while (!line.regionMatches(true, 0, "Content-Length:", 0, 15)) {
	    line = getLine(in);
	    if (line.length() == 0) {
		return null;
	    }
	}

	// 15 is the start of the actual length part of the header.
	int len = Integer.parseInt(line.substring(15).trim());

	// Skip the remaining headers up to the empty line that ends the header block, so the stream is
	// left at the start of the body.
	line = getLine(in);
	while (line.length() != 0) {
	    line = getLine(in);
	}

	// A negative length yields null. A length of zero gives an empty, non-null array, which is
	// still answered with 200 and passed on.
	if (len < 0) {
	    return null;
	}
	// The buffer grows with the data actually received, up to len bytes
	byte[] data = new byte[Math.min(len, INITIAL_BODY_BUFFER)];

	// Read entire packet, until all len bytes are in or the stream ends
	int i = 0;
	while (i < len) {
	    if (i == data.length) {
		// Double the buffer, capped at len; the long arithmetic keeps 2 * length from overflowing.
		// For len 20000 the sizes are 8192, then 16384, then 20000.
		data = Arrays.copyOf(data, (int) Math.min(len, 2L * data.length));
	    }
	    // want is always positive here, so read() blocks until at least one byte arrives or
	    // returns -1 at end of stream.
	    int want = data.length - i;
	    int count = in.read(data, i, want);
	    if (count < 0) {
		// End of stream reached before the whole body arrived
		break;
	    }
	    i += count;
	    logger.info(ResourceBundle.getBundle("renrevo/Bundle").getString("Read_") + i
		    		+ ResourceBundle.getBundle("renrevo/Bundle").getString("_of_") + len
		    		+ ResourceBundle.getBundle("renrevo/Bundle").getString("_bytes"));
	}
	// A partial body is discarded and the caller answers with 412.
	if (i != len) {
	    data = null;
	}

	return data;
    }

    /** Reads from the stream and returns as a String everything up to the first CR.
     * The CR and the character following it are consumed.
     * @param in The InputStream to read from.
     * @return line The full line of data corresponding to a header for the HTTP connection.
     * @throws IOException if reading fails or the stream ends before a CR.
     */
    public String getLine(InputStream in) throws IOException {
	boolean lineDone = false;
	String line = "";

	while (!lineDone) {
	    // Bytes become chars one at a time, so each byte maps to the char of the same value, 0 to
	    // 255.
	    int value = in.read();
	    if (value < 0) {
		throw new EOFException();
	    }
	    char c = (char) value;
	    switch (c) {
	    case 13:
		lineDone = true;
		// Consume trailing LF
		in.read();
		break;
	    default:
		line += c;
		break;
	    }
	}

	return line;
    }

    /** The ServerSocket that the server creates (to listen for incoming packets). */
    private ServerSocket server;
    /** The Socket that corresponds to the device sending in information. */
    private Socket client;
    /** The PrintWriter that prints out the server response (i.e., "HTTP/1.1 200 OK") to the scanner's HTTP. */
    private PrintWriter respOut;
    /** The InputStream that corresponds to the incoming data from the client (i.e., from the scanner's HTTP upload).*/
    private InputStream in;
    /** The port from which to receive TCP connections. */
    private int port;
}
