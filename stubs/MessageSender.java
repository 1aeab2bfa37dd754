/**
 * Stand-in for the SMS purchase step. The real one sends a charged SMS through the handset's
 * messaging API (WMA, JSR-120), which MicroEmulator does not have. This one sends nothing and
 * answers "not paid", unless a test has called setPaid(true).
 */
public final class MessageSender {
    private static boolean paid;

    /**
     * Only tests call this.
     */
    static void setPaid(boolean value) {
        paid = value;
    }

    /**
     * True when the purchase message went out and was paid.
     */
    public static boolean isSupported() {
        return paid;
    }
}
