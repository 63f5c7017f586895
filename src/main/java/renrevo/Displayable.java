package renrevo;

/** Something that shows messages to the user. */
public interface Displayable {
    /** Shows a message to the user.
     * @param message The message.
     */
    void display(String message);
}
