/*
 * The penalty shoot-out: whose kick it is and which round it is in.
 */
final class PenaltyMode {
    static int round;
    static int lastRound;
    static Footballer taker;
}
