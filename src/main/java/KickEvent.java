/*
 * A kick being prepared by the user: while it is active the aim bar shows.
 */
final class KickEvent {
    int eventType;
    boolean active;

    boolean isActive() {
        return active;
    }
}
