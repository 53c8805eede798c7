/*
 * The two indicators the match screen draws under players.
 */
final class Actor {
    static final Indicator activeIndicator = new Indicator(0xFFFF00);
    static final Indicator targetIndicator = new Indicator(0x00FFFF);
}
