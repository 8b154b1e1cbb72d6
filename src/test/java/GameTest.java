/*
 * Runs the real game in MicroEmulator through Phone, which starts it fresh before each test and
 * exits it after. Keys go in as the phone sends them, and results are read from FontMenu's static
 * state and the pixels on the display. The Sound choice is saved by Exit and read at start, so it
 * carries from one run to the next.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.device.DeviceFactory;

// The game as its players run it: started by its MIDlet in MicroEmulator, driven by the phone's keys.
public class GameTest {
  static final int LIGHT = 0xe0e0e0; // the placeholder font's colour

  @Before
  public void start() throws Exception {
    Phone.start();
  }

  @After
  public void exit() throws Exception {
    Phone.exit();
  }

  /**
   * itemData[line][1] and [2] are the first and last indexes of the line in textChars, so start 4
   * and end 7 give 4 chars. A negative start is a line with no text.
   */
  static String line(int line) {
    int start = FontMenu.itemData[line][1];
    return start < 0 ? "" : new String(FontMenu.textChars, start, FontMenu.itemData[line][2] - start + 1);
  }

  @Test
  public void startsThroughLoadingIntoMenuHelpSoundAndExit() throws Exception {
    assertNull(FontMenu.title); // the loading screen is done and freed
    assertSame(GameScreen.menu, FontMenu.menuData);
    assertEquals(0, FontMenu.menuIndex);
    assertTrue(DeviceFactory.getDevice().getDeviceDisplay().isFullScreenMode());
    assertEquals(LIGHT, Phone.pixel(4, 303)); // "Select" under the left soft key
    assertEquals(LIGHT, Phone.pixel(236, 303)); // "Exit" under the right one
    // SELECT on the first entry opens Help, and SOFT1 leaves it.
    Phone.press(Phone.SELECT);
    Phone.text();
    assertEquals("Help", line(0));
    Phone.press(Phone.SOFT1);
    Phone.menu();
    assertNull(FontMenu.textChars);
    assertEquals(0, FontMenu.itemIndex);
    // Two downs wrap past the three entries to Options, whose page has menuIndex 5.
    Phone.press(Phone.DOWN, Phone.DOWN, Phone.SELECT);
    assertEquals(5, FontMenu.menuIndex); // Options
    Phone.press(Phone.SELECT);
    assertEquals(1, FontMenu.menuData[4][2]); // Sound off
    Phone.press(Phone.SELECT);
    assertEquals(0, FontMenu.menuData[4][2]); // and on again
    Phone.press(Phone.SOFT2);
    assertEquals(0, FontMenu.menuIndex);
    assertEquals(2, FontMenu.itemIndex); // Options is remembered
    // SOFT2 first goes back from Options to the main menu, then exits from it.
    Phone.press(Phone.SOFT2); // Exit
    Phone.game.join(5000);
    assertFalse(Phone.game.isAlive());
    assertTrue(FontMenu.loadRecord("s", 1));
    // The fallback -1 shows that the 0 came from the saved record.
    assertEquals(0, FontMenu.readByte((byte)-1));
  }

  @Test
  public void soundTurnsTheMusicOffAndOnAndIsKept() throws Exception {
    // With Sound on, the menu music is already playing.
    assertEquals(Player.STARTED, Phone.player(GameScreen.sounds[GameScreen.musicTrackCount]).getState());
    Phone.press(Phone.DOWN, Phone.DOWN, Phone.SELECT, Phone.SELECT);
    assertEquals(1, FontMenu.menuData[4][2]);
    assertNotEquals(Player.STARTED, Phone.player(GameScreen.sounds[GameScreen.musicTrackCount]).getState());
    Phone.exit();
    // Exit releases the player.
    assertNull(Phone.player(GameScreen.sounds[GameScreen.musicTrackCount])); // released
    // A new start reads the saved Sound off and keeps the music silent until Sound is turned on
    // again.
    Phone.start();
    assertEquals(1, GameScreen.menu[4][2]);
    Player music = Phone.player(GameScreen.sounds[GameScreen.musicTrackCount]);
    assertNotEquals(Player.STARTED, music.getState()); // Sound off plays nothing
    Phone.press(Phone.DOWN, Phone.DOWN, Phone.SELECT, Phone.SELECT);
    assertEquals(Player.STARTED, music.getState());
  }

  @Test
  public void menuWrapsScrollsAndPassesOverDisabledEntries() throws Exception {
    // Up from the first of three entries wraps to the last, and down wraps back.
    Phone.press(Phone.UP);
    assertEquals(2, FontMenu.itemIndex);
    Phone.press(Phone.DOWN);
    assertEquals(0, FontMenu.itemIndex);
    GameScreen.menu[1][2] = 0; // Help disabled
    GameScreen.menu[4][3] = 0; // Sound disabled
    // With Help disabled, SELECT opens nothing. The pause gives a wrong text screen time to
    // appear.
    Phone.press(Phone.SELECT);
    Thread.sleep(200);
    assertNull(FontMenu.textChars);
    // Up lands on Options, and SELECT on the disabled Sound leaves its value at 0.
    Phone.press(Phone.UP, Phone.SELECT);
    assertEquals(4, FontMenu.titleLabel); // the Options title row
    Phone.press(Phone.SELECT);
    assertEquals(0, FontMenu.menuData[4][2]);
    // a main menu of nine entries, five rows high, laid out on the way back
    GameScreen.menu[0] = new byte[] {0, -1, 9, 2, 1, 2, 3, 1, 2, 3, 1, 2, 3};
    Phone.press(Phone.SOFT2, Phone.DOWN, Phone.DOWN, Phone.DOWN);
    // Options was remembered at 2, so three downs give 5. With five rows shown, the window starts
    // at 1 and shows items 1 to 5.
    assertEquals(5, FontMenu.itemIndex);
    assertEquals(1, FontMenu.scrollIndex);
    // The menu box spans y 90 to 210 around x 120, so the arrows sit just above and below it.
    assertEquals(0x00ff00, Phone.pixel(120, 88)); // both arrows lit
    assertEquals(0x00ff00, Phone.pixel(120, 212));
    Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN);
    // Four more downs pass item 8 and wrap to 0. Up then wraps to 8, and the window starts at 4,
    // showing items 4 to 8.
    assertEquals(0, FontMenu.itemIndex);
    assertEquals(0, FontMenu.scrollIndex);
    assertNotEquals(0x00ff00, Phone.pixel(120, 88));
    Phone.press(Phone.UP);
    assertEquals(8, FontMenu.itemIndex);
    assertEquals(4, FontMenu.scrollIndex);
  }

  @Test
  public void helpScrollsLineByLineWithinItsTextAndLeaves() throws Exception {
    Phone.press(Phone.SELECT);
    Phone.text();
    // The scrollbar's arrow is at the right edge, near the top.
    assertEquals(0x00ff00, Phone.pixel(235, 21)); // the scrollbar's arrow
    Phone.press(Phone.UP);
    assertEquals(1, FontMenu.pageStart); // the first line stays
    Phone.press(Phone.DOWN);
    assertEquals(2, FontMenu.pageStart);
    Phone.press(Phone.UP);
    assertEquals(1, FontMenu.pageStart);
    // Presses down until pageStart stops changing.
    for(int shown = 0; shown != FontMenu.pageStart; ) {
      shown = FontMenu.pageStart;
      Phone.press(Phone.DOWN);
    }
    assertTrue(FontMenu.pageStart > 2);
    assertTrue(FontMenu.overflow); // stopped with the last line on screen
    Phone.press(Phone.SELECT);
    Phone.menu();
  }

  @Test
  public void aboutScrollsToItsEndAndIgnoresKeysAndCodes() throws Exception {
    // Down then SELECT opens About, the second entry.
    Phone.press(Phone.DOWN, Phone.SELECT);
    Phone.text();
    assertEquals("About", line(0));
    assertNotEquals(0x00ff00, Phone.pixel(235, 21)); // no scrollbar
    boolean[] flags = FontMenu.flags;
    // On About, a code sets no flag and SOFT1 does not leave, so the text stays until it ends by
    // itself.
    Phone.press(Canvas.KEY_POUND, Canvas.KEY_NUM8, Canvas.KEY_NUM5, Phone.SOFT1);
    assertNotNull(FontMenu.textChars);
    assertFalse(flags[0]);
    Phone.menu();
  }

  @Test
  public void codesOnATextScreenSetFlags() throws Exception {
    int[] codes = {Canvas.KEY_NUM8, Canvas.KEY_NUM2, Canvas.KEY_NUM7};
    // Each pass opens Help and types POUND, a digit, then 5. Flag 1, for example, uses KEY_NUM2
    // and expects only flags[1] set. Pass 3 reuses KEY_NUM8 after an 1100 ms wait and expects no
    // flag set.
    for(int flag = 0; flag <= 3; flag++) {
      Phone.press(Phone.SELECT);
      Phone.text();
      boolean[] flags = FontMenu.flags;
      Phone.press(Canvas.KEY_POUND);
      if(flag == 3) Thread.sleep(1100); // too slow: no code
      Phone.press(codes[flag % 3], Canvas.KEY_NUM5);
      for(int other = 0; other < 3; other++) assertEquals(other == flag, flags[other]);
      Phone.menu();
    }
  }
}
