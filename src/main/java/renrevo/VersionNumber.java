package renrevo;

/**
 * Maintained version of the desktop program.
 * <br /> Read {@link VersionNumber#getVersionNumber}.
 */
class VersionNumber {
    /** Returns the desktop program's version number.
     * @return The version number in the form '1.1.1.1'.
     */
    static String getVersionNumber() {
	// The value is fixed at class initialization; nothing in this class assigns it again.
	return VERSION_STRING;
    }
    /** The string that identifies the current version of the desktop program. */
    private static String VERSION_STRING = "11.0.1.2645";
}
