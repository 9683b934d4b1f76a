/**
 * The mode bits of an outgoing chat message, worked out from its text and the chat's code.
 */
public final class MessageFlags {

    private MessageFlags() {
    }

    /**
     * Mode of a message: the code's bits (0x10 shared key, 0x20 default key, 0x800000 notice
     * 444 after sending); a command text (starting with '.') goes out without encryption.
     */
    public static int parse(String text, int code) {
        if (text != null && text.startsWith(".")) {
            return code & ~0x30;
        }
        return code;
    }
}
