package renrevo;

/** The base of the connections that receive data from the scanner.
 * <br /> A connection runs until its switch is turned off or its timeout passes,
 * and hands each piece of received data to the parser.
 */
public abstract class ConnectionBox implements Runnable {
    /** The parser that receives the data of every connection. */
    private static volatile Parsable parser;

    /** The time (in ms) that the connection stays open without new data. */
    protected long timeout;
    /** A {@link Loggable} to send log messages to. */
    protected Loggable logger;
    /** A {@link Displayable} to send displays to. */
    protected Displayable display;
    /** True while the connection should keep waiting for data; set from any thread. */
    private volatile boolean on = true;

    /** Sets the parser that receives the data of every connection.
     * @param newParser The parser.
     */
    public static void setParser(Parsable newParser) {
	parser = newParser;
    }

    /** Hands received data, with its source, to the parser.
     * @param source The connection that received the data.
     * @param data The data that came from the scanner.
     */
    protected static void sendRawData(ConnectionBox source, byte[] data) {
	parser.parse(source, data);
    }

    /** Returns whether the connection should keep waiting for data.
     * @return The switch: true until it is turned off.
     */
    public boolean waitMore() {
	return on;
    }

    /** Turns the switch on or off; a running connection ends once it is off.
     * @param newState False to stop the connection.
     */
    public void setSwitch(boolean newState) {
	on = newState;
    }
}
