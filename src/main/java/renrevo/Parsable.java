package renrevo;

/** Something that parses the data received from the scanner. */
public interface Parsable {
    /** Parses one piece of data received from the scanner.
     * @param source The connection that received the data.
     * @param data The data that came from the scanner.
     */
    void parse(ConnectionBox source, byte[] data);
}
