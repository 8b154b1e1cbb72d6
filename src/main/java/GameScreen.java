/*
 * Runs the whole game on one thread: a loading screen whose bar grows while the music, menu pages,
 * labels and saved Sound choice load, then a menu loop that opens Help or About as text, and on
 * Exit saves Sound, releases the music and ends the MIDlet. The screen field picks which FontMenu
 * painter and key handler are used.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import com.telrivia.fullscreen.FullCn;

public final class GameScreen extends FullCn implements Runnable {
  static final int musicTrackCount = 0; // the game's own tracks; the menu's music comes after them
  static MidiPlayer[] sounds;
  static byte[][] menu;
  private final MIDlet midlet;
  private int screen; // 0 none, 1 loading, 2 menu, 3 text

  GameScreen(MIDlet midlet) {
    this.midlet = midlet;
  }

  /**
   * Needs menu loaded first, and sound must index sounds, which holds one player, so only 0 plays.
   */
  static void playSound(int sound) {
    // row 4 is the Sound option, option 0 is on
    if(menu[4][2] == 0) sounds[sound].play();
  }

  static void stopMusic() {
    MidiPlayer.stopCurrent();
  }

  /**
   * serviceRepaints waits until paint has run, so the loading screen is on the phone before the
   * slow loads start.
   */
  final void redraw() {
    repaint();
    serviceRepaints();
  }

  protected void paint(Graphics g) {
    switch(screen) {
      case 1: FontMenu.paintTitle(g); break;
      case 2: FontMenu.paintMenu(g); break;
      case 3: FontMenu.paintList(g); break;
    }
  }

  public void KEYPRESSED(int keyCode) {
    if(screen == 3) FontMenu.onKeyPressed(keyCode);
    else FontMenu.setKey(keyCode);
  }

  public void KEYRELEASED(int keyCode) {
    if(screen == 3) FontMenu.onKeyReleased();
    else FontMenu.releaseKey();
  }

  public void run() {
    FontMenu.init(this, getWidth(), getHeight());
    // The 4 is the number of loading steps, and run calls scrollBy(1) once for each of the four.
    FontMenu.setupTitle(4, 0x00ff00, 0, 20, 140, 200, 40, null, null, null, "TELRIVIA");
    screen = 1;
    redraw();
    sounds = new MidiPlayer[] {new MidiPlayer("/m.mid")};
    FontMenu.scrollBy(1);
    menu = FontMenu.loadPages("mn", 0);
    FontMenu.scrollBy(1);
    String[] labels = FontMenu.loadStrings("lb", 0)[0];
    FontMenu.scrollBy(1);
    // With no saved record, Sound keeps the value from the loaded menu pages.
    if(FontMenu.loadRecord("s", 1)) menu[4][2] = FontMenu.readByte((byte)0);
    FontMenu.scrollBy(1);
    screen = 2;
    FontMenu.resetTitle();
    // A negative result from menuLoop ends the loop. The menu is set up again and its music
    // replayed on each pass, because clearMenu drops it.
    for(byte item = 0; item >= 0; ) {
      FontMenu.setupMenu(menu, labels, 40, 90, 160, 120, FontMenu.getCharHeight() + 8, 4, 0x00ff00, 0x006600, 0x002200, null, null, false);
      playSound(musicTrackCount);
      item = FontMenu.menuLoop();
      FontMenu.clearMenu();
      if(item > 0) { // 1 Help, 2 About: the text is named after its menu row
        FontMenu.setupList("t" + item, 0, 0, 0, getWidth(), getHeight(), false, item == 2, false, null, null, 0x00ff00, 0x002200, 0);
        // screen becomes 3 only after setupList and returns to 2 before clearLists, so paint never
        // lists text that is not set up.
        screen = 3;
        FontMenu.runMenu(item == 2);
        screen = 2;
        FontMenu.clearLists();
      }
    }
    // Exit: keep the Sound choice
    FontMenu.allocBuffer(1);
    FontMenu.writeBytes(FontMenu.byteToBytes(menu[4][2]));
    FontMenu.saveRecord("s");
    stopMusic();
    // The music is stopped before its players are released, and notifyDestroyed comes last.
    for(int i = 0; i < sounds.length; i++) sounds[i].release();
    midlet.notifyDestroyed();
  }
}
