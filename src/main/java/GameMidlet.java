/*
 * Starts the game once, showing its screen and running it on a thread of its own; pause and
 * destroy do nothing.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMidlet extends MIDlet {
  private GameScreen screen = null;

  protected void startApp() {
    if(screen != null) return;
    screen = new GameScreen(this);
    Display.getDisplay(this).setCurrent(screen);
    new Thread(screen).start();
  }

  protected void pauseApp() {}

  protected void destroyApp(boolean unconditional) {}
}
