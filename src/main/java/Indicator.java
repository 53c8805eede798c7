import javax.microedition.lcdui.Graphics;

/*
 * A ring drawn under a player: the one the user controls, or the one a pass is aimed at.
 */
final class Indicator {
    final int color;

    Indicator(int color) {
        this.color = color;
    }

    void draw(Graphics g, int camX, int camY, Footballer player) {
        if (player == null) {
            return;
        }
        GameCanvas.project(player.posX, player.posY, 0);
        g.setClip(0, 0, 320, 240);
        g.setColor(color);
        g.drawArc(GameCanvas.screenX - camX - 6, GameCanvas.screenY - camY - 3, 12, 6, 0, 360);
    }
}
