/*
 * Set when the replay viewer hands the match back to play; the goal screen then goes on to the
 * kick-off.
 */
final class GameMain {
    static boolean backFromReplay;
}
