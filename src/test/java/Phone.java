import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

// Runs the game on its phone (device/moto) in MicroEmulator without a display, and presses its keys as the phone sends them.
final class Phone {
  /**
   * These are the codes this device sends. The canvas maps them before the game sees them.
   */
  static final int UP = -1, DOWN = -6, SELECT = -20, SOFT1 = -21, SOFT2 = -22;
  static Thread game;

  static void start() throws Exception {
    // The tests read the game's statics, so the game must load through the test's own class
    // loader.
    Headless.main(new String[] {"--usesystemclassloader", "--device", "moto/device.xml", "--rms", "file", "GameMidlet"});
    menu();
    // The game thread is the one with GameScreen on its stack, since run() never returns until
    // Exit.
    for(Thread thread : Thread.getAllStackTraces().keySet())
      for(StackTraceElement frame : thread.getStackTrace())
        if(frame.getClassName().equals("GameScreen")) game = thread;
  }

  // Back out of whatever is up and Exit; About ignores the keys until it ends.
  static void exit() throws Exception {
    // Each SOFT2 backs out one level, so it is pressed until the thread ends.
    while(game.isAlive()) {
      FontMenu.canvas.keyPressed(SOFT2);
      FontMenu.canvas.keyReleased(SOFT2);
      game.join(200);
    }
  }

  static void until(String what, Callable<Boolean> done) throws Exception {
    // This polls every 10 ms and fails after 30 s.
    for(long end = System.currentTimeMillis() + 30000; !done.call(); Thread.sleep(10))
      if(System.currentTimeMillis() > end) fail("no " + what);
  }

  // Each key pressed and released, then taken by the menu or the text screen, and the move played out.
  static void press(int... keys) throws Exception {
    for(int key : keys) {
      FontMenu.canvas.keyPressed(key);
      FontMenu.canvas.keyReleased(key);
      // keyCode returns to 0 once the menu or text screen has taken the key.
      until("key " + key + " taken", () -> FontMenu.keyCode == 0);
      Thread.sleep(60); // a frame: the key's move has begun
      // A text screen is done when busy or no longer animating. The menu is done when moveFrames
      // is 0.
      until("end of key " + key, () -> FontMenu.textChars != null ? FontMenu.busy || !FontMenu.animating : FontMenu.moveFrames == 0);
    }
  }

  // Waits for the menu to take keys.
  static void menu() throws Exception {
    until("menu", () -> FontMenu.menuData != null);
    // This lets the menu settle before keys are sent.
    Thread.sleep(300);
  }

  // Waits for the text screen that the last key opened to take keys.
  static void text() throws Exception {
    until("text screen", () -> FontMenu.textChars != null);
    Thread.sleep(300);
  }

  // what the phone shows
  static int pixel(int x, int y) {
    return pixel((Image) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage(), x, y);
  }

  static int pixel(Image image, int x, int y) {
    int[] rgb = new int[1];
    image.getRGB(rgb, 0, 1, x, y, 1, 1);
    // Alpha is dropped so that pixels compare as 0xRRGGBB.
    return rgb[0] & 0xffffff;
  }

  static Player player(MidiPlayer sound) throws Exception {
    // The private player field is read by reflection. It is null after release.
    Field field = MidiPlayer.class.getDeclaredField("player");
    field.setAccessible(true);
    return (Player) field.get(sound);
  }

  // A resource as the game reads it, "/" + name + ".png"; texts are XOR-coded as the game's are.
  static void resource(String name, byte[] data) throws Exception {
    // The file is written at the class-path root, where "/" + name + ".png" resolves.
    File root = new File(Phone.class.getProtectionDomain().getCodeSource().getLocation().toURI());
    try(FileOutputStream out = new FileOutputStream(new File(root, name + ".png"))) {
      out.write(data);
    }
  }

  static byte[] coded(String text) throws Exception {
    byte[] data = text.getBytes("ISO-8859-1");
    // The key is 77 + i, kept to its low 8 bits: byte 0 uses 77 and byte 1 uses 78. At i = 200 the
    // key is 277, which becomes 21.
    for(int i = 0; i < data.length; i++) data[i] ^= 77 + i;
    return data;
  }
}
