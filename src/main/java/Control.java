/*
 * Who moves a team's players: mode 0 the user's keys, 1 the CPU. activePlayer is the player the
 * user runs.
 */
final class Control {
    static Footballer activePlayer;
    int mode;
}
