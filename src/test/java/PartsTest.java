/*
 * Tests the music players' ranking, the int buffer chain and the full-screen canvas's key mapping
 * and size. The game is started and exited once first, so MicroEmulator and its device are set up.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Constructor;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

import com.telrivia.fullscreen.FullCn;

public class PartsTest {
  @BeforeClass
  public static void phone() throws Exception {
    Phone.start();
    Phone.exit();
  }

  @Test
  public void playingOneSoundStopsTheOtherUnlessItOutranksIt() throws Exception {
    MidiPlayer first = new MidiPlayer("/m.mid"), second = new MidiPlayer("/m.mid");
    first.play();
    second.play();
    assertNotEquals(Player.STARTED, Phone.player(first).getState());
    assertEquals(Player.STARTED, Phone.player(second).getState());
    // The private constructor takes a rank, and rank 1 outranks the players made with the public
    // one.
    Constructor<MidiPlayer> ranked = MidiPlayer.class.getDeclaredConstructor(String.class, int.class);
    ranked.setAccessible(true);
    MidiPlayer high = ranked.newInstance("/m.mid", 1);
    high.play();
    // A lower-ranked play leaves the higher one running and does not start.
    first.play();
    assertEquals(Player.STARTED, Phone.player(high).getState());
    assertNotEquals(Player.STARTED, Phone.player(first).getState());
    high.release();
    // Release clears the player, and after it the lower player can play.
    assertNull(Phone.player(high));
    first.play();
    assertEquals(Player.STARTED, Phone.player(first).getState());
    GameScreen.stopMusic();
    assertNotEquals(Player.STARTED, Phone.player(first).getState());
  }

  @Test
  public void intBufferChainInsertsRemovesAndClears() {
    IntBufferNode head = new IntBufferNode(new int[] {1});
    // insertAfter links the new node straight after the given one, so 2, inserted second, lands
    // between 1 and 3.
    IntBufferNode last = IntBufferNode.insertAfter(new int[] {3}, head);
    IntBufferNode middle = IntBufferNode.insertAfter(new int[] {2}, head);
    assertSame(middle, head.next);
    assertSame(last, middle.next);
    // removeNext unlinks the next node and clears its values.
    head.removeNext();
    assertSame(last, head.next);
    assertNull(middle.values);
    last.removeNext(); // the end of the chain: nothing to remove
    assertArrayEquals(new int[] {3}, last.values);
    // clearChain clears the links and values of every node down the chain.
    head.clearChain();
    assertNull(head.next);
    assertNull(last.values);
  }

  @Test
  public void motorolaKeysBecomeNokiaKeysAndGameActions() {
    final int[] got = new int[3];
    FullCn screen = new FullCn() {
      protected void paint(Graphics g) {}
      public void KEYPRESSED(int key) { got[0] = key; }
      public void KEYRELEASED(int key) { got[1] = key; }
      public void KEYREPEATED(int key) { got[2] = key; }
    };
    // Each pair is a raw code and the code passed on to all three handlers. A code and its
    // negative map alike, and 53 passes unchanged.
    int[][] codes = {{-22, -7}, {22, -7}, {-21, -6}, {21, -6}, {-20, -5}, {20, -5}, {-6, -2}, {6, -2}, {-5, -4}, {5, -4}, {-2, -3}, {2, -3}, {-1, -1}, {1, -1}, {53, 53}};
    for(int[] code : codes) {
      screen.keyPressed(code[0]);
      screen.keyReleased(code[0]);
      screen.keyRepeated(code[0]);
      assertArrayEquals(new int[] {code[1], code[1], code[1]}, got);
    }
    // A mapped code and its digit key give the same action, and 48 gives none.
    int[][] actions = {{-5, Canvas.FIRE}, {53, Canvas.FIRE}, {-4, Canvas.RIGHT}, {54, Canvas.RIGHT}, {-3, Canvas.LEFT}, {52, Canvas.LEFT}, {-2, Canvas.DOWN}, {56, Canvas.DOWN}, {-1, Canvas.UP}, {50, Canvas.UP}, {48, 0}};
    for(int[] action : actions) assertEquals(action[1], screen.getGameAction(action[0]));
    // The canvas covers the device's 240 by 309 screen.
    assertEquals(240, screen.getWidth());
    assertEquals(309, screen.getHeight());
  }
}
