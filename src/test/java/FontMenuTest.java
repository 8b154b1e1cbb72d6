/*
 * Checks FontMenu's font, anchored drawing, text markup, loading bar, resource reading, record
 * store and random numbers by calling it directly. Before any test, the game is started and exited
 * once, so FontMenu's font and canvas are as the game left them. The drawn helper measures what
 * the font really put on an image, so placement is checked in pixels, not by FontMenu's own sums.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

// FontMenu's calls as the game's own code makes them, on the phone that the game has set up and left.
public class FontMenuTest {
  @BeforeClass
  public static void phone() throws Exception {
    // start runs the game through loading to its menu, and exit leaves by Exit, so the game thread
    // is over when the tests begin.
    Phone.start();
    Phone.exit();
  }

  // left, top, right, bottom of what the font drew
  static int[] drawn(String text, int anchor) {
    Image image = Image.createImage(100, 60);
    FontMenu.drawText(image.getGraphics(), text, 50, 30, anchor);
    // The box starts inverted, so the first lit pixel sets all four sides. If nothing is drawn it
    // stays {100, 60, -1, -1}.
    int[] box = {100, 60, -1, -1};
    for(int x = 0; x < 100; x++) {
      for(int y = 0; y < 60; y++) {
        if(Phone.pixel(image, x, y) != GameTest.LIGHT) continue;
        box[0] = Math.min(box[0], x);
        box[1] = Math.min(box[1], y);
        box[2] = Math.max(box[2], x);
        box[3] = Math.max(box[3], y);
      }
    }
    return box;
  }

  @Test
  public void fontFoldsCaseAndCyrillicAndFallsBackToGlyphZero() {
    // Each glyph here measures 7, so "MA" is 7 + 7 = 14. A Latin, Cyrillic or cp1251 letter in
    // either case gives the same width.
    assertEquals(8, FontMenu.getCharHeight());
    assertEquals(7, FontMenu.measureText("M"));
    assertEquals(7, FontMenu.measureText("m"));
    assertEquals(7, FontMenu.measureText("\u0416")); // Ж
    assertEquals(7, FontMenu.measureText("\u0436")); // ж
    assertEquals(7, FontMenu.measureText("\u00c6")); // Ж in cp1251
    assertEquals(7, FontMenu.measureText("\u00e6")); // ж in cp1251
    assertEquals(3, FontMenu.measureText("\u2603")); // glyph 0, the space
    assertEquals(14, FontMenu.measureText("MA"));
    Graphics g = Image.createImage(10, 10).getGraphics();
    // drawChar's result for 'M' is 8, not measureText's 7, and a line break gives 0.
    assertEquals(8, FontMenu.drawChar(g, 'M', 0, 8));
    assertEquals(0, FontMenu.drawChar(g, '\n', 0, 8));
  }

  @Test
  public void drawTextPlacesTextByItsAnchor() {
    // "MA" drawn at (50, 30) covers 14 by 8 pixels. HCENTER moves it left by 7 to 43, RIGHT by 14
    // to 36, VCENTER up by 4 to 26 and BOTTOM up by 8 to 22.
    assertArrayEquals(new int[] {50, 30, 63, 37}, drawn("MA", Graphics.LEFT | Graphics.TOP));
    assertArrayEquals(new int[] {43, 30, 56, 37}, drawn("MA", Graphics.HCENTER | Graphics.TOP));
    assertArrayEquals(new int[] {36, 30, 49, 37}, drawn("MA", Graphics.RIGHT | Graphics.TOP));
    assertArrayEquals(new int[] {50, 26, 63, 33}, drawn("MA", Graphics.LEFT | Graphics.VCENTER));
    assertArrayEquals(new int[] {50, 22, 63, 29}, drawn("MA", Graphics.LEFT | Graphics.BOTTOM));
  }

  @Test
  public void textIsSplitIntoLinesByItsMarkup() throws Exception {
    String text = "T\r\n|AAA BBBB{[CC,DDDDDD{]E.FFFFFF\r\nG^ }H";
    Phone.resource("tx", Phone.coded(text));
    // A list 60 wide and 309 high, with one 10 by 12 icon image.
    FontMenu.setupList("tx", 0, 0, 0, 60, 309, false, false, false, null, new Image[] {Image.createImage(10, 12)}, 0, 0, 0);
    String[] lines = {"T", "AAA ", "BBBB", "CC,", "DDDDDD", "E.", "FFFFFF", "G", ""};
    int[] aligns = {0, 1, 1, 0, 0, 2, 2, 2, 2};
    // pageBounds[0][1] is the last line of the first page, so all nine lines fit on one page.
    assertEquals(lines.length - 1, FontMenu.pageBounds[0][1]);
    for(int line = 0; line < lines.length; line++) {
      assertEquals(lines[line], GameTest.line(line));
      assertEquals(aligns[line], FontMenu.itemData[line][3]);
      // itemData[line][5] is the line's icon index, with -1 for none. Only the last, empty line
      // carries icon 0.
      assertEquals(line == 8 ? 0 : -1, FontMenu.itemData[line][5]); // the icon on its own line
    }
    // textChars holds exactly as many chars as come before the '}' in the source.
    assertEquals(text.indexOf('}'), FontMenu.textChars.length); // nothing after '}'
  }

  @Test
  public void loadingBarGrowsWithProgressAndATotalOfNoneShowsTheTitle() throws Exception {
    Phone.start(); // scrollBy redraws the game's screen
    Image image = Image.createImage(240, 309);
    FontMenu.setupTitle(4, 0x00ff00, 0, 20, 140, 200, 40, null, null, null, "T");
    FontMenu.paintTitle(image.getGraphics());
    // Before any step, the caption left of the bar is lit.
    assertEquals(GameTest.LIGHT, Phone.pixel(image, 5, 134)); // the loading caption
    FontMenu.scrollBy(1);
    FontMenu.paintTitle(image.getGraphics());
    FontMenu.scrollBy(1);
    FontMenu.paintTitle(image.getGraphics());
    // After two of four steps, rows 169 and 161 are lit and 153 is not, so the bar has grown by
    // one line per step.
    assertEquals(0x00ff00, Phone.pixel(image, 20, 169)); // a line for each step up
    assertEquals(0x00ff00, Phone.pixel(image, 20, 161));
    assertEquals(0, Phone.pixel(image, 20, 153));
    FontMenu.setupTitle(0, 0x00ff00, 0, 20, 140, 200, 40, null, null, null, "T");
    // A fresh image, so no pixels from the bar remain when the title alone is painted.
    image = Image.createImage(240, 309);
    FontMenu.paintTitle(image.getGraphics());
    assertEquals(GameTest.LIGHT, Phone.pixel(image, 120, 300));
    // resetTitle and exit leave FontMenu and the game thread as the next test expects.
    FontMenu.resetTitle();
    Phone.exit();
  }

  @Test
  public void resourcesAreReadAsTheGameStoresThem() throws Exception {
    Phone.resource("st", Phone.coded("a==c\r\nd\r\n"));
    // '=' separates fields, an empty field reads as null, and each CR LF ends a row.
    String[][] rows = FontMenu.loadStrings("st", 0);
    assertArrayEquals(new String[] {"a", null, "c"}, rows[0]);
    assertArrayEquals(new String[] {"d"}, rows[1]);
    // The length is the 9 coded bytes of the 9 chars.
    assertEquals(9, FontMenu.resourceLength("st"));
    Phone.resource("ip", new byte[] {3, 2, 1, 2, -1, -2, -1, 0, 0});
    int[][] pages = FontMenu.loadIntPages("ip", 0);
    assertArrayEquals(new int[] {258, -2}, pages[0]);
    assertSame(pages[0], pages[1]); // a negative length repeats a page
    assertNull(pages[2]);
    // From offset 1, two bytes are taken: data[1] = 2 and data[2] = 1.
    assertArrayEquals(new byte[] {2, 1}, FontMenu.readResource("ip", 1, 2));
    assertEquals("hi", new String(FontMenu.decodeBytes(new byte[] {0, 2, 7, 'h' ^ 7, 'i' ^ 8})));
    // A missing resource gives null or -1, not an exception.
    assertNull(FontMenu.readResource("none", 0, 0));
    assertEquals(-1, FontMenu.resourceLength("none"));
    assertNull(FontMenu.loadStrings("none", 0));
  }

  @Test
  public void savedDataReadsBackLastWrittenFirst() {
    assertTrue(FontMenu.allocBuffer(9));
    // Ints, a short, a boolean array and a boolean fill the 9-byte buffer, so the fifth write is
    // refused.
    assertTrue(FontMenu.writeBytes(FontMenu.intsToBytes(new int[] {300, -2})));
    assertTrue(FontMenu.writeBytes(FontMenu.shortToBytes(-300)));
    assertTrue(FontMenu.writeBytes(FontMenu.booleansToBytes(new boolean[] {true, false})));
    assertTrue(FontMenu.writeBytes(FontMenu.boolToBytes(true)));
    assertFalse(FontMenu.writeBytes(FontMenu.byteToBytes((byte)5))); // full
    assertTrue(FontMenu.saveRecord("t"));
    // Reads come back in reverse order of the writes.
    assertTrue(FontMenu.loadRecord("t", 9));
    assertTrue(FontMenu.readBoolean());
    assertArrayEquals(new boolean[] {true, false}, FontMenu.readBooleans(2));
    assertEquals(-300, FontMenu.readShort(0));
    // Asking for more ints than are left gives null, and the two stored ints can still be read
    // after it.
    assertNull(FontMenu.readInts(3));
    assertArrayEquals(new int[] {300, -2}, FontMenu.readInts(2));
    assertEquals(7, FontMenu.readShort(7)); // nothing left: the fallback
    // The buffer is empty by now, so readByte returns its fallback too.
    assertEquals(4, FontMenu.readByte((byte)4));
    // saved again, the record is replaced
    FontMenu.allocBuffer(1);
    FontMenu.writeBytes(FontMenu.byteToBytes((byte)5));
    assertTrue(FontMenu.saveRecord("t"));
    assertTrue(FontMenu.loadRecord("t", 1));
    assertEquals(5, FontMenu.readByte((byte)0));
    // loadRecord reports false when the store does not exist.
    assertFalse(FontMenu.loadRecord("n", 1)); // a store that is not there yet
  }

  @Test
  public void randomNumbersStayWithinTheirBits() {
    java.util.Set<Integer> seen = new java.util.HashSet<Integer>();
    // For each bit count from 1 to 31, the value is non-negative and below 2 to that power. With
    // bits = 3, for example, it must be 0 to 7.
    for(int bits = 1; bits < 32; bits++) {
      int value = FontMenu.nextRandom(bits);
      assertTrue(value >= 0 && value >>> bits == 0);
      seen.add(FontMenu.nextRandom(8));
    }
    // Of thirty-one 8-bit draws, at least two differ.
    assertTrue(seen.size() > 1);
  }
}
