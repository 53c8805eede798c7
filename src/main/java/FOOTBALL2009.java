/*
 * Entry point: on first start it creates one GameCanvas, shows it and runs it on its own thread.
 * Destroying the app clears the display and drops the canvas.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class FOOTBALL2009 extends MIDlet {

    static GameCanvas gameScreen;
    static FOOTBALL2009 instance;
    
    public FOOTBALL2009() {
	    instance=this;
    }

    public void startApp() {
		if (gameScreen == null) {
			gameScreen = new GameCanvas();
			Display.getDisplay(this).setCurrent(gameScreen);
			new Thread(gameScreen).start();
		}
	}

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
		Display.getDisplay(this).setCurrent(null);
		notifyDestroyed();
		gameScreen = null;
    }
}
