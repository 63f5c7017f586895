package renrevo;

/** Something that log messages can be sent to. */
public interface Loggable {
    /** Logs an informational message.
     * @param message The message.
     */
    void info(String message);

    /** Logs a warning.
     * @param message The warning.
     */
    void warning(String message);

    /** Logs an error.
     * @param message The error message.
     */
    void error(String message);

    /** Logs an error that was thrown.
     * @param e The exception.
     */
    void error(Exception e);
}
