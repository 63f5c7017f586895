package renrevo;

import java.io.IOException;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

/** The start of the back end: receives the scanner's uploads and writes them to standard output. */
public class Main {
    /** Sends log messages to standard error through java.util.logging. */
    static final Loggable LOG = new Loggable() {
	/** The logger that writes the messages. */
	private final Logger log = Logger.getLogger("renrevo");

	@Override
	public void info(String message) {
	    log.info(message);
	}

	@Override
	public void warning(String message) {
	    log.warning(message);
	}

	@Override
	public void error(String message) {
	    log.severe(message);
	}

	@Override
	public void error(Exception e) {
	    log.log(Level.SEVERE, e.toString(), e);
	}
    };

    /** Shows messages to the user on standard error. */
    static final Displayable DISPLAY = System.err::println;

    /** Writes each received body's bytes unchanged to standard output. */
    static final Parsable PARSER = (source, data) -> {
	System.out.write(data, 0, data.length);
	System.out.flush();
    };

    /** Starts a connection and runs it until it ends.
     * @param args {@code http PORT TIMEOUT_MS} or {@code usb PASSWORD TIMEOUT_MS}.
     * @throws IOException if creating the connection fails.
     */
    public static void main(String[] args) throws IOException {
	ResourceBundle bundle = ResourceBundle.getBundle("renrevo/Bundle");
	if (args.length != 3 || !args[0].matches("http|usb")) {
	    System.err.println(bundle.getString("Usage"));
	    return;
	}
	System.err.println(bundle.getString("Version_") + VersionNumber.getVersionNumber());
	ConnectionBox.setParser(PARSER);
	ConnectionBox connection = args[0].equals("usb")
		? new UsbConnection(args[1], Long.parseLong(args[2]), LOG, DISPLAY)
		: new HttpConnection(Integer.parseInt(args[1]), Long.parseLong(args[2]), LOG, DISPLAY);
	connection.run();
    }
}
