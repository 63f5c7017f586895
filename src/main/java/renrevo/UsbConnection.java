package renrevo;

import java.io.IOException;
import java.util.Arrays;
import java.util.ResourceBundle;
import java.util.concurrent.TimeoutException;

/** An object of this class establishes a server that listens for
 * incoming USB traffic from the scanner. */
public class UsbConnection extends ConnectionBox {

    /** Create an object of the UsbConnection class. */
    public UsbConnection(String passFromGUI, long connectionTimeout,
	    Loggable logger, Displayable display) {
	bbPw = passFromGUI;
	timeout = connectionTimeout;
	this.logger = logger;
	this.display = display;
    }

    /**
     * Start a loop that attempts to communicate through USB.
     * <br /> It passes the password to the native call and receives the return data as an array of bytes.
     * <br /> If the return data is not empty, it is sent to the parser using sendRawData.
     * <br /> If an error occurs, it is handled.
     */
    @Override
    public void run() {
        try {
            long lastUploadTime = System.currentTimeMillis();
            // The timeout counts from the start or from the last delivered payload; timeouts and
            // missing-device results do not restart it.
            while (waitMore() && System.currentTimeMillis() - lastUploadTime < timeout) {

                logger.info(ResourceBundle.getBundle("renrevo/Bundle")
                		.getString("Listening_for_data..."));

                // actual call to the C code
                byte[] fromLJExpander = callCpp(bbPw, 3000);

                // Index 0 is a status byte. The array must hold at least that byte; an empty or
                // null result throws and ends the loop through the catch below. Values not listed
                // fall through to the payload check.
                switch(fromLJExpander[0]) {
                // -6 and -1 retry right away while waitMore() and the timeout allow.
                case -6:
                    logger.info(ResourceBundle.getBundle("renrevo/Bundle")
                    		.getString("No_device_connected"));
                    continue;
		case -1:
		    logger.info(ResourceBundle.getBundle("renrevo/Bundle")
			    .getString("Timed_out..."));
		    continue;
                // The error cases break out of the switch only; the ok() check below still runs on
                // the same array.
                case -5:
                    logger.error(ResourceBundle.getBundle("renrevo/Bundle")
                    		.getString("USB_communication_error"));
                    setSwitch(false);
                    break;
                case -3:
                    logger.error(ResourceBundle.getBundle("renrevo/Bundle")
                    		.getString("Failed_to_receive_proper_device_response"));
                    setSwitch(false);
                    break;
                case -7:
                    logger.error(ResourceBundle.getBundle("renrevo/Bundle")
                    		.getString("USB_state_error"));
                    setSwitch(false);
                    break;
                case -4:
                    logger.error(ResourceBundle.getBundle("renrevo/Bundle")
                    		.getString("Failed_to_initialize_events_for_USB_connection"));
                    setSwitch(false);
                    break;
                case -2:
                    logger.error(ResourceBundle.getBundle("renrevo/Bundle")
                    		.getString("Bad_password!"));
		    display.display(ResourceBundle.getBundle("renrevo/Bundle")
		    		.getString("Incorrect_password._Please_try_again."));
                    setSwitch(false);
                    break;
                }

                // A good request was successfully performed
                if (ok(fromLJExpander)) {
                    // cut off the status byte
                    byte[] payload = Arrays.copyOfRange(fromLJExpander, 1, fromLJExpander.length);

                    // Parse database transfer messages
		    sendRawData(this, payload);
                    lastUploadTime = System.currentTimeMillis();
                }
            }
        } catch (Exception e) {
            logger.error(e);
        }
    }

    /** The call to C -- function from the native UsbClient library.
     * @param password Password sent from the desktop and to the scanner.
     * @param milliTimeout Time (in ms) to wait for a response from the C program.
     * @return An array of bytes as the data. One byte (index 0) is for return values.
     */
    private native byte[] callCpp(String password, int milliTimeout) throws TimeoutException, IOException;

    /** Return true if data came through fine.
     * @param data Data returned from Cpp, as an array of bytes.
     * @return True if data size is larger than 1 byte.
     */
    private boolean ok(byte[] data) {
        // A single byte is a status alone with no payload. For a 5-byte array, the 4 bytes after
        // the status are passed on.
        return data.length > 1;
    }

    /** The password that is used from the user input. */
    private String bbPw;

    static {
        // Runs once when the class is initialized. If the native UsbClient library cannot be
        // found, loading fails with UnsatisfiedLinkError and callCpp() cannot be used.
        System.loadLibrary("UsbClient");
    }
}
