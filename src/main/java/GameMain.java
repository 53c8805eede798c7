/*
 * Set when the replay viewer hands the match back to play.
 */
final class GameMain {
    static boolean running;
}
