import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class FontMenu {
   public static Image fontImage = null;
   /**
    * Six rows indexed by glyph slot: rows 0 and 1 locate the glyph in fontImage, rows 2 and 3 give
    * its width and height, row 4 a horizontal offset and row 5 the gap between the glyph's bottom
    * and the baseline, as drawChar uses them. loadGlyphs fills slots 0 to 99 of the 102 columns.
    */
   private static byte[][] glyphTable;
   /**
    * Height of the '?' glyph, used as the text line height everywhere; it is zero until loadGlyphs
    * has run, so setupList and the menu layout depend on init having run first.
    */
   static int charHeight;
   static int halfCharHeight;
   /**
    * Extra pixels added after every glyph's width to form its advance; drawItem widens it for a
    * moment to spread the marquee letters.
    */
   public static int spaceWidth = 1;
   /**
    * Vertical pixels between text rows in the list panel.
    */
   public static int lineGap = 7;
   /**
    * True while runMenu auto-scrolls; onKeyPressed and onKeyReleased do nothing while it is set.
    */
   static boolean busy;
   /**
    * Canvas whose class loads every resource and whose redraw the loops call; set by init.
    */
   static GameScreen canvas = null;
   static int screenWidth;
   static int screenHeight;
   /**
    * Image centred behind the list content, or null for none.
    */
   static Image listBackground;
   /**
    * Decoded characters of the current list text, up to but not including the '}' terminator.
    */
   static char[] textChars;
   /**
    * Per-row records of itemFields ints: 0 height, 1 first char, 2 last char inclusive (both -1
    * when the row has no text), 3 alignment (0 left, 1 centre, 2 right), 4 pixel width, 5 icon
    * index or -1, 6 top offset within the body. Row 0 holds the heading drawn in the header, and
    * parseText overwrites its height with the total body height.
    */
   static int[][] itemData;
   /**
    * Per page, the first and last row index; parseText fills page 0 only.
    */
   static int[][] pageBounds;
   static int currentPage;
   /**
    * First body row shown at the top of the content area; it moves by one row per scroll step.
    */
   static int pageStart;
   /**
    * Last row of the current page.
    */
   static int pageEnd;
   /**
    * Row whose text is the heading and whose height field is the total body height; parseText sets
    * it to 0.
    */
   static int pageCurrent;
   /**
    * Number of rows after the heading row, limiting how far pageStart can move down.
    */
   static int pageCount;
   static int contentY;
   /**
    * Pixel offset of the slide in progress; paintList moves it by scrollDelta each frame until it
    * reaches zero.
    */
   static int slideOffset;
   /**
    * Signed pixels added to slideOffset per frame; runMenu always gives it the sign opposite to
    * the offset it starts.
    */
   static int scrollDelta;
   /**
    * Height of the body area between header and footer.
    */
   static int contentHeight;
   static int borderColor;
   static int fillColor;
   static int scrollColor;
   /**
    * Width left for text after the side pads; parseText wraps rows to it.
    */
   static int innerWidth;
   static int textOffsetX;
   static int leftPad;
   static int rightPad;
   static int headerHeight;
   static int footerHeight;
   static int textX;
   static int listX;
   static int listY;
   static int listWidth;
   /**
    * Scrollbar track length: the content height minus 13 pixels at each end, which hold the arrow
    * marks.
    */
   static int trackHeight;
   static int halfListWidth;
   static int listHeight;
   /**
    * Scrollbar thumb length, proportional to how much of the body fits; parseText clamps it to
    * 2..trackHeight.
    */
   static int thumbHeight;
   static boolean animating;
   static boolean noScrollbar;
   /**
    * Set by paintList when drawing ran past the page's last row, meaning nothing is left below, so
    * runMenu refuses down moves.
    */
   static boolean overflow;
   /**
    * Vertical margin that centres the whole rows fitting in the content area.
    */
   static int padding;
   /**
    * Capacity of itemData; the parsed text must stay within this many rows.
    */
   static int maxItems = 100;
   /**
    * Ints per itemData row, matching the seven fields setItemData writes.
    */
   static int itemFields = 7;
   static int maxPages = 4;
   /**
    * Images indexed by the character after '^' minus 32.
    */
   static Image[] icons;
   /**
    * Divides the per-frame slide step and the auto-scroll frame time; runMenu sets it to 3 for
    * auto-scroll.
    */
   static int speedDivisor = 1;
   /**
    * While true, paintTitle paints the static background of the progress screen on its next call.
    */
   static boolean redrawBackground = true;
   /**
    * Three switches turned on by the key sequences in onKeyPressed; setupList recreates the array
    * all false, so onKeyPressed needs setupList to have run.
    */
   static boolean[] flags;
   /**
    * Key code waiting for the running loop, 0 meaning none; the loops clear it once a key is
    * consumed.
    */
   static int keyCode;
   /**
    * Strip used for the corners of the list's header and footer, built by setupList.
    */
   static Image frameGradient;

   private static int absValue(int value) {
      return value >= 0 ? value : -value;
   }

   /**
    * Line break characters take no space; any other character advances by its glyph width plus
    * spaceWidth, so a glyph 4 wide with spaceWidth 1 advances 5.
    */
   private static int charAdvance(char ch) {
      return ch != '\n' && ch != '\r' ? spaceWidth + glyphTable[2][glyphIndex(ch)] : 0;
   }

   /**
    * Loads each part only while it is missing, so repeated calls cost nothing and a failed image
    * load is tried again on the next call.
    */
   public static void ensureLoaded() {
      if (glyphTable == null) {
         loadGlyphs();
      }

      if (fontImage == null) {
         loadFontImage();
      }

   }

   /**
    * Lays out the list panel inside x, y, width and height and parses the text resource into rows;
    * the boolean after height has no effect here. The order of assignments matters: innerWidth
    * must be set before parseText wraps to it, and trackHeight before parseText sizes the thumb.
    */
   public static void setupList(String textName, int textLength, int x, int y, int width, int height, boolean ignored, boolean hideScrollbar, boolean compact, Image background, Image[] iconImages, int border, int fill, int frame) {
      listBackground = background;
      icons = iconImages;
      leftPad = 10;
      rightPad = 10;
      // Compact panels get an equal 10-pixel header and footer; otherwise the header is taller to
      // hold the heading.
      if (compact) {
         headerHeight = footerHeight = 10;
      } else {
         headerHeight = 19;
         footerHeight = 15;
      }

      // Narrow panels shrink the side pads, leaving more room for text.
      if (width < 127) {
         leftPad = 5;
         rightPad = 8;
      }

      // Short panels size the header from charHeight, so the font must already be loaded.
      if (height < 127) {
         headerHeight = charHeight + 7;
         footerHeight = 10;
      }

      listX = x;
      listY = y;
      listWidth = width;
      listHeight = height;
      halfListWidth = listWidth >> 1;
      textX = x + leftPad;
      contentY = listY + headerHeight;
      innerWidth = width - leftPad - rightPad;
      contentHeight = height - headerHeight - footerHeight;
      // Centre of the text column, where centre-aligned rows are anchored.
      textOffsetX = innerWidth >> 1;
      borderColor = border;
      fillColor = fill;
      scrollColor = frame;
      slideOffset = scrollDelta = 0;
      // Keeps 13 pixels at each end of the content height for the arrow marks paintList draws.
      trackHeight = contentHeight - 26;
      animating = overflow = false;
      noScrollbar = hideScrollbar;
      parseText(textName, textLength);
      flags = new boolean[3];
      flags[0] = flags[1] = flags[2] = false;
      // Counts the whole rows that fit and centres them: contentHeight 100, charHeight 8 and
      // lineGap 7 give 6 rows, so padding is (100 - 48 - 35) >> 1 = 8.
      int rows = contentHeight / (charHeight + lineGap);
      padding = (contentHeight - rows * charHeight - (rows - 1) * lineGap) >> 1;
      // Builds the corner strip: black, with every second column of the outer 30 on each side
      // shaded green, fading toward the middle and mirrored on the right half.
      frameGradient = Image.createImage(60, headerHeight + footerHeight);
      Graphics graphics = frameGradient.getGraphics();
      graphics.setColor(0);
      graphics.fillRect(0, 0, 60, headerHeight + footerHeight);

      for(int offset = 0; offset < 30; offset += 2) {
         // Shade falls from 255 at column 0 to 17 at column 28; the columns between stay black.
         graphics.setColor(0, 255 - offset * 255 / 30, 0);
         graphics.drawLine(offset, 0, offset, headerHeight + footerHeight);
         graphics.drawLine(59 - offset, 0, 59 - offset, headerHeight + footerHeight);
      }

   }

   // Maps a character to its glyph slot: Cyrillic arrives shifted by 848, lower case shares the upper case glyphs.
   private static int glyphIndex(int code) {
      // Codes above 848 are shifted down first, so Cyrillic U+0410 (1040) becomes 192, folds to 96
      // and ends in slot 64.
      int index = code > 848 ? code - 848 : code;
      if (index >= 97 && index <= 122) {
         // Latin lower case 97..122 folds onto 65..90.
         index -= 32;
      } else if (index >= 192 && index <= 223) {
         // Upper Cyrillic 192..223 lands on 96..127, and lower Cyrillic 224..255 on that same
         // range.
         index -= 96;
      } else if (index >= 224 && index <= 255) {
         index -= 128;
      }

      // Space becomes slot 0; any code left outside 0..99 also falls back to slot 0 and draws that
      // glyph.
      index -= 32;
      if (index < 0 || index >= 100) {
         return 0;
      }

      return index;
   }

   private static void loadGlyphs() {
      // The resource stores six bytes per glyph, glyph after glyph, for 100 glyphs; the loop
      // transposes them into one table row per attribute. readResource loads through canvas, so
      // init must have stored it.
      byte[] data = readResource("cf", 0, 600);
      glyphTable = new byte[6][102];
      int offset = 0;

      for(int glyph = 0; glyph < 100; ++glyph) {
         for(int row = 0; row < 6; ++row) {
            glyphTable[row][glyph] = data[offset++];
         }
      }

      // Line height is taken from the '?' glyph's height and halved for vertical centring.
      charHeight = glyphTable[3][glyphIndex('?')];
      halfCharHeight = charHeight >> 1;
   }

   /**
    * A failed load leaves fontImage null without any error; ensureLoaded tries again later.
    */
   private static void loadFontImage() {
      try {
         fontImage = Image.createImage("/fnt.png");
      } catch (Exception e) {
      }
   }

   // XORs each byte with a key that grows by one per byte; applying it twice restores the data.
   private static void xorEncode(byte[] data, byte key) {
      int length = data.length;

      for(int pos = 0; pos < length; ++pos) {
         // The key is a byte, so its increments wrap from 127 to -128.
         data[pos] = (byte)(data[pos] ^ key++);
      }

   }

   /**
    * Drops the list panel's arrays and images so they can be collected; paintList and runMenu need
    * setupList again before use.
    */
   public static void clearLists() {
      textChars = null;
      itemData = null;
      pageBounds = null;
      flags = null;
      listBackground = null;
      frameGradient = null;
      icons = null;
   }

   /**
    * Clears progress-screen state; with scrollTotal zero scrollBy does nothing, and
    * redrawBackground set makes the next paintTitle paint its full background again.
    */
   public static void resetTitle() {
      title = null;
      bgImage = cornerImage = overlayImage = null;
      scrollTotal = scrollPos = 0;
      loadingBar = null;
      redrawBackground = true;
   }

   /**
    * With menuData null paintMenu draws nothing until setupMenu runs again.
    */
   public static void clearMenu() {
      menuWidth = 0;
      menuHeight = 0;
      menuData = null;
      labels = null;
      menuBgTop = null;
      menuBgBottom = null;
      waveImage = null;
      menuBackground = null;
      marqueeHead = null;
      marqueeTail = null;
   }

   /**
    * Amount of progress that fills the bar; zero disables scrollBy.
    */
   static int scrollTotal = 0;
   /**
    * Progress reported so far through scrollBy.
    */
   static int scrollPos = 0;
   /**
    * Bar position in 2-pixel steps above the view's bottom.
    */
   static int scrollStep;
   /**
    * Distance of each half of the selected label from the centre during the marquee; shrinks by
    * scrollChunk per frame.
    */
   static int marqueeOffset;
   /**
    * Frames of marquee left before the label is drawn normally.
    */
   static int marqueeSteps;
   /**
    * Pixels marqueeOffset shrinks per frame, menuHalfWidth / marqueeDelay, so the halves meet in
    * marqueeDelay frames.
    */
   static int scrollChunk;
   /**
    * One-pixel-high gradient row drawn as the progress bar.
    */
   static Image loadingBar = null;
   static Image bgImage = null;
   static Image cornerImage = null;
   static Image overlayImage = null;
   static String title = null;
   static int viewX;
   static int viewY;
   static int viewWidth;
   static int viewHeight;
   static int halfViewWidth;
   /**
    * Number of bar steps: half of viewHeight minus 8, since each step rises 2 pixels.
    */
   static int scrollMax;
   static int highlightColor;
   /**
    * Frames left in the current menu move; nonzero makes setKey drop presses and drawItem offset
    * the highlight.
    */
   static int moveFrames;
   static int labelWidth;
   static int labelHeight;
   static int marqueeDelay;
   /**
    * Frames a one-row menu move lasts.
    */
   static int scrollFrames;
   /**
    * Signed pixels scrollOffset changes per frame: positive on down moves, negative on up moves.
    */
   static int scrollSpeed;
   /**
    * Pixel distance of the moving highlight or list from its final place; zero once the move ends.
    */
   static int scrollOffset;
   static boolean marqueeActive;
   static String marqueeHead;
   static String marqueeTail;
   /**
    * One-pixel row of the green wave drawn above and below the highlight.
    */
   static Image waveImage;
   /**
    * Horizontal shift of the wave, counting down from menuWidth by 2 per draw.
    */
   static int waveOffset;
   /**
    * Whether menuY is odd; drawItem uses it to pick the pixel rows the hatching of disabled items
    * falls on.
    */
   static boolean reverseWave;
   static Image menuBgTop;
   static Image menuBgBottom;
   /**
    * True when the menu is drawn over the existing screen: no prerendered background, and the back
    * key leaves the menu from any level.
    */
   static boolean hasBackground;
   static Image menuBackground;
   /**
    * Label texts: 0 is the left soft key, 1 the right soft key in submenus, the last the right
    * soft key at the root; menu rows name the others by index.
    */
   static String[] labels;
   /**
    * Row of menuData for the menu being shown; 0 is the root.
    */
   static byte menuIndex;
   /**
    * Rows of bytes. A menu row holds 1 title label (negative for none), 2 item count, 3 remembered
    * selection and from 4 each item's row index. An item row starts with its type: 1 action (1
    * label, 2 nonzero when enabled), 2 option (1 option count, 2 current option, 3 enabled, from 4
    * a label per option), 3 submenu link (1 label, 2 menu row to open, 3 enabled).
    */
   static byte[][] menuData;
   static int menuX;
   static int menuY;
   /**
    * Top of the first item row after layoutItems centres the rows.
    */
   static int menuStartY;
   static int menuWidth;
   static int menuHalfWidth;
   static int menuHeight;
   /**
    * Width of the right soft key box, label 1 plus 4 pixels.
    */
   static int rightKeyWidth;
   static int leftKeyWidth;
   static int normalColor;
   static int dimColor;
   static int menuFillColor;
   /**
    * True while the item area must be repainted; paintMenu clears it when it draws a move's last
    * frame.
    */
   static boolean dirty;
   static byte titleLabel;
   /**
    * Index of the first item shown.
    */
   static byte scrollIndex;
   /**
    * Number of item rows that fit the menu.
    */
   static byte visibleItems;
   static byte visibleCount;
   static int itemHeightBase;
   static int itemSpacing;
   /**
    * Selected item within the current menu.
    */
   static byte itemIndex;
   /**
    * True when the current move also scrolls the list by a row, so paintMenu shifts every row and
    * draws one extra.
    */
   static boolean movingDown;
   /**
    * Makes paintMenu draw the static screen parts once after setupMenu.
    */
   static boolean needsRedraw;
   /**
    * Row y where the selected item was last drawn, reused to repaint only that row during the
    * marquee.
    */
   static int selectedRowY;

   /**
    * Starts a progress screen; the third argument has no effect. The bar image is built once here,
    * fading from full green on the left toward black on the right: with width 100, column 50 gets
    * 255 - 127 = 128.
    */
   public static void setupTitle(int total, int color, int ignored, int x, int y, int width, int height, Image background, Image corner, Image progressImage, String text) {
      scrollTotal = total;
      scrollStep = scrollPos = 0;
      title = text;
      highlightColor = color;
      viewX = x;
      viewY = y;
      viewWidth = width;
      viewHeight = height;
      halfViewWidth = viewWidth >> 1;
      // Binds as (viewHeight - 8) >> 1, since subtraction comes before the shift.
      scrollMax = viewHeight - 8 >> 1;
      bgImage = background;
      cornerImage = corner;
      overlayImage = progressImage;
      redrawBackground = true;
      loadingBar = Image.createImage(viewWidth, 1);
      Graphics graphics = loadingBar.getGraphics();

      for(int column = 0; column < viewWidth; ++column) {
         graphics.setColor(0, 255 - column * 255 / viewWidth, 0);
         graphics.drawLine(column, 0, column, 0);
      }

   }

   /**
    * Must run before any resource read, since readResource loads through canvas, and before
    * layout, which needs charHeight from the loaded font.
    */
   public static void init(GameScreen screen, int width, int height) {
      canvas = screen;
      screenWidth = width;
      screenHeight = height;
      ensureLoaded();
      seedRandom(System.currentTimeMillis());
   }

   public static void paintList(Graphics graphics) {
      // Advances the slide first so rows are drawn at the new offset: offset 15 with delta -5
      // becomes 10, then 5, and because 5 is within one step it snaps to 0 and the animation ends.
      if (slideOffset == 0) {
         animating = false;
      } else {
         slideOffset += scrollDelta;
         if (absValue(slideOffset) <= absValue(scrollDelta)) {
            slideOffset = 0;
            animating = false;
         }
      }

      graphics.setClip(listX, listY, listWidth, listHeight);
      graphics.setColor(fillColor);
      graphics.fillRect(listX, contentY, listWidth, contentHeight);
      if (listBackground != null) {
         graphics.drawImage(listBackground, listX + halfListWidth, listY + (listHeight >> 1), Graphics.HCENTER | Graphics.VCENTER);
      }

      int right = listX + listWidth;
      int bottom = listY + listHeight;
      int textTop = listY + headerHeight;
      int footerY = bottom - footerHeight;
      // Header and footer are filled, then only a 30-pixel piece of frameGradient shows at each
      // corner: left pieces use its left half, right pieces are anchored RIGHT so its mirrored
      // half shows.
      graphics.setColor(scrollColor);
      graphics.fillRect(listX, listY, listWidth, headerHeight);
      graphics.fillRect(listX, footerY, listWidth, footerHeight);
      graphics.setClip(listX, listY, 30, headerHeight);
      graphics.drawImage(frameGradient, listX, listY, Graphics.TOP | Graphics.LEFT);
      graphics.setClip(right - 30, listY, 30, headerHeight);
      graphics.drawImage(frameGradient, right, listY, Graphics.TOP | Graphics.RIGHT);
      graphics.setClip(listX, footerY, 30, footerHeight);
      graphics.drawImage(frameGradient, listX, footerY, Graphics.TOP | Graphics.LEFT);
      graphics.setClip(right - 30, footerY, 30, footerHeight);
      graphics.drawImage(frameGradient, right, footerY, Graphics.TOP | Graphics.RIGHT);
      graphics.setClip(listX, listY, listWidth, listHeight);
      graphics.setColor(borderColor);
      // Border runs one pixel outside the content area above and below.
      graphics.drawRect(listX, textTop - 1, listWidth - 1, contentHeight + 1);
      // Heading row text is centred with its baseline 5 pixels above the content top.
      drawChars(graphics, textChars, itemData[pageCurrent][1], itemData[pageCurrent][2], listX + halfListWidth, textTop - 5, Graphics.BOTTOM | Graphics.HCENTER);
      graphics.setClip(textX, contentY, innerWidth, contentHeight);
      // Rows start at the content top plus padding, shifted by the current slide.
      int lineY = contentY + slideOffset + padding;
      int firstLine = pageStart;
      int lastLine = pageEnd;
      int limitY = contentY + contentHeight - padding;
      // When the page's last row is an icon row, the drawn range reaches one row further.
      if (itemData[lastLine][5] >= 0) {
         ++lastLine;
      }

      // A positive slide follows a down move: the row that just left the top is drawn first,
      // placed above pageStart so it starts near where it was and rises as the offset falls, and
      // the limit grows so rows entering from below are drawn.
      if (slideOffset > 0) {
         --firstLine;
         if (pageEnd < pageBounds[currentPage][1]) {
            ++lastLine;
         }

         lineY -= itemData[firstLine][0] + lineGap;
         limitY += slideOffset;
      } else if (slideOffset < 0 && busy) {
         limitY += itemData[lastLine][0];
      }

      int line;
      // Rows are drawn while they fit by full height, or, for icon rows, while one text line fits.
      for(line = firstLine; line <= lastLine && (lineY + itemData[line][0] <= limitY || itemData[line][5] >= 0 && lineY + charHeight <= limitY); lineY += itemData[line][0] + lineGap, ++line) {
         int start = itemData[line][1];
         int end = itemData[line][2];
         int align = itemData[line][3];
         int icon = itemData[line][5];
         int lineX = textX;
         int anchor = Graphics.LEFT;
         // Alignment moves x to the column's centre or right edge and picks the matching anchor.
         switch(align) {
         case 1:
            lineX += textOffsetX;
            anchor = Graphics.HCENTER;
            break;
         case 2:
            lineX += innerWidth - 1;
            anchor = Graphics.RIGHT;
            break;
         default:
            break;
         }

         // For an icon row with text, the text is drawn beside the icon and centred on its height,
         // then x is moved to where the icon's left edge goes for the row's alignment.
         if (icon >= 0) {
            if (start >= 0 && end >= 0) {
               int lineWidth = itemData[line][4];
               int iconWidth = icons[icon].getWidth();
               if (align == 0) {
                  // Left-aligned text starts after the icon.
                  lineX += iconWidth;
               }

               drawChars(graphics, textChars, start, end, lineX + spaceWidth, lineY + (icons[icon].getHeight() >> 1), Graphics.VCENTER | anchor);
               switch(align) {
               case 0:
                  lineX -= iconWidth;
                  break;
               case 1:
                  // Centred rows move back by (lineWidth + iconWidth) >> 1, the shift applying to
                  // the whole sum.
                  lineX -= lineWidth + iconWidth >> 1;
                  break;
               case 2:
                  lineX -= lineWidth;
                  break;
               default:
                  break;
               }

               graphics.drawImage(icons[icon], lineX, lineY, Graphics.TOP | Graphics.LEFT);
            } else {
               // An icon without text uses the row's anchor directly.
               graphics.drawImage(icons[icon], lineX, lineY, Graphics.TOP | anchor);
            }
         } else if (start >= 0 && end >= 0) {
            drawChars(graphics, textChars, start, end, lineX, lineY, Graphics.TOP | anchor);
         }
      }

      // Drawing past the page's last row means every row of the page is visible, which blocks
      // further down moves.
      overflow = line > pageBounds[currentPage][1];

      // Arrow marks at both ends: a point widening to 5 pixels, followed by three dots 2 pixels
      // apart toward the middle.
      if (!noScrollbar) {
         int barX = right - 5;
         int upY = contentY + 2;
         graphics.setClip(listX, listY, listWidth, listHeight);
         graphics.setColor(borderColor);
         graphics.drawLine(barX, contentY + 2, barX, upY++);
         graphics.drawLine(barX - 1, upY, barX + 1, upY++);
         graphics.drawLine(barX - 2, upY, barX + 2, upY);
         upY += 2;
         graphics.drawLine(barX, upY, barX, upY);
         upY += 2;
         graphics.drawLine(barX, upY, barX, upY);
         upY += 2;
         graphics.drawLine(barX, upY, barX, upY);
         int downY = contentY + contentHeight - 3;
         graphics.drawLine(barX, downY, barX, downY);
         downY -= 1;
         graphics.drawLine(barX - 1, downY, barX + 1, downY);
         downY -= 1;
         graphics.drawLine(barX - 2, downY, barX + 2, downY);
         downY -= 2;
         graphics.drawLine(barX, downY, barX, downY);
         downY -= 2;
         graphics.drawLine(barX, downY, barX, downY);
         downY -= 2;
         graphics.drawLine(barX, downY, barX, downY);
         // Clip keeps the thumb inside the track between the marks.
         graphics.setClip(barX - 2, contentY + 13, 5, trackHeight);
         // Thumb position is the first visible row's top offset over the scrollable height: track
         // 74, thumb 18, top 104, body 300, contentHeight 100 and charHeight 8 give (74 - 18) *
         // 104 / 208 = 28.
         int thumbY = (trackHeight - thumbHeight) * itemData[pageStart][6] / (itemData[pageCurrent][0] - contentHeight + charHeight);
         // Keeps the thumb's end inside the track when the offset passes the scrollable height.
         if (thumbY + thumbHeight > trackHeight) {
            thumbY = trackHeight - thumbHeight;
         }

         // Thumb is drawn as a 3-pixel cap, 5-pixel lines every 2 pixels, and a closing cap.
         int thumbLineY = thumbY + contentY + 13;
         graphics.drawLine(barX - 1, thumbLineY, barX + 1, thumbLineY);
         thumbLineY += 2;

         for(int drawn = 4; drawn < thumbHeight; thumbLineY += 2) {
            graphics.drawLine(barX - 2, thumbLineY, barX + 2, thumbLineY);
            drawn += 2;
         }

         graphics.drawLine(barX - 1, thumbLineY, barX + 1, thumbLineY);
      }

      // Stamps the time of the last still frame; runMenu waits more than 10 ms after it before
      // taking another move.
      if (!animating) {
         lastDrawTime = System.currentTimeMillis();
      }

   }

   /**
    * Runs the list panel until the reader leaves it or, with autoScroll, until the text has rolled
    * through once. In auto mode busy blocks key input and each frame lasts 500 / speedDivisor ms.
    */
   public static void runMenu(boolean autoScroll) {
      if (autoScroll) {
         speedDivisor = 3;
      }

      boolean running = true;
      busy = autoScroll;
      pageEnd = pageBounds[currentPage][1];
      keyCode = 0;
      slideOffset = 0;
      // Slide speed is one row step divided by speedDivisor, at least 1: charHeight 8 and lineGap
      // 7 give 15 pixels per frame with divisor 1, or 5 with divisor 3.
      scrollDelta = (charHeight + lineGap) / speedDivisor;
      if (scrollDelta == 0) {
         scrollDelta = 1;
      }

      long frameTime;
      // Auto mode slides upward from below: the start offset adds one step so that after
      // paintList's first step the first row's top sits exactly at the content bottom.
      if (autoScroll) {
         animating = true;
         pageStart = pageCurrent + 1;
         pageEnd = pageBounds[currentPage][1];
         scrollDelta = -scrollDelta;
         slideOffset = contentHeight - padding - scrollDelta;
         frameTime = 500 / speedDivisor;
      } else {
         frameTime = 30L;
      }

      // Draws the first frame before any input is handled.
      canvas.redraw();

      while(running) {
         markFrameStart();
         if (!autoScroll) {
            // A move may start only when no slide is running and more than 10 ms have passed since
            // the last still frame.
            boolean canMove = !animating && frameStart - lastDrawTime > 10L;
            switch(keyCode) {
            // Soft and select keys, or 5, leave the panel.
            case -7:
            case -6:
            case -5:
            case Canvas.KEY_NUM5:
               keyCode = 0;
               running = false;
               break;
            case -2:
            case Canvas.KEY_NUM8:
               // Down needs rows left below, no overflow and no running slide; the new slide
               // starts one row height plus gap of the row that left the top and counts down.
               if (pageStart - pageCurrent < pageCount && !overflow && canMove) {
                  ++pageStart;
                  animating = true;
                  slideOffset = itemData[pageStart - 1][0] + lineGap;
                  scrollDelta = -absValue(scrollDelta);
               }
               break;
            case -1:
            case Canvas.KEY_NUM2:
               // Up stops at the first body row; the slide starts a row above the final place and
               // moves down to it.
               if (pageStart > pageCurrent + 1 && canMove) {
                  --pageStart;
                  animating = true;
                  slideOffset = -itemData[pageStart][0] - lineGap;
                  scrollDelta = absValue(scrollDelta);
               }
               break;
            default:
               break;
            }

            // Marks the key as seen. A key released before this frame saw it left keyPending set,
            // so it acts once and is cleared here; a key still held stays in keyCode and acts
            // again each frame the move gate allows, until onKeyReleased clears it.
            keyHandled = true;
            if (keyPending) {
               keyCode = 0;
               keyPending = false;
            }
         }

         if (animating) {
            canvas.redraw();
         }

         // When a slide ends, auto mode moves one row and starts a slide of one row step; it stops
         // once pageStart reaches pageEnd.
         if (autoScroll && !animating) {
            ++pageStart;
            animating = true;
            slideOffset = charHeight + lineGap;
            if (pageStart == pageEnd) {
               running = false;
            }
         }

         // Waits out the rest of the frame time.
         sleepFrame(frameTime);
      }

   }

   /**
    * Reuses a row's array when one exists, so parsing again overwrites rows in place.
    */
   private static void setItemData(int line, int height, int start, int end, int align, int width, int icon, int top) {
      if (itemData[line] == null) {
         itemData[line] = new int[itemFields];
      }

      itemData[line][0] = height;
      itemData[line][1] = start;
      itemData[line][2] = end;
      itemData[line][3] = align;
      itemData[line][4] = width;
      itemData[line][5] = icon;
      itemData[line][6] = top;
   }

   // Splits the text into lines. Markup: '[' left, '|' center, ']' right, '{' and '\r' line break, '^' icon, '}' end.
   private static void parseText(String name, int length) {
      int align = 0;
      int start = -1;
      int end = -1;
      int icon = -1;
      int width = 0;
      int height = 0;
      int line = 0;
      int top = 0;
      int breakWidth = -1;
      // Reads the text resource and removes its XOR layer with key 77.
      byte[] data = readResource(name, 0, length);
      xorEncode(data, (byte)77);

      int count;
      // Counts characters up to the first '}' or the end of data.
      for(count = 0; count < data.length && unsignedByte(data[count]) != '}'; ++count) {
      }

      textChars = new char[count];

      for(int pos = 0; pos < count; ++pos) {
         int value = unsignedByte(data[pos]);
         // Bytes 192..255 are shifted up by 848 into the Cyrillic block, the reverse of
         // glyphIndex's shift.
         textChars[pos] = (char)(value >= 192 && value <= 255 ? value + 848 : value);
      }

      itemData = new int[maxItems][];
      pageBounds = new int[maxPages][];
      pageBounds[0] = new int[2];
      // Row 0 starts empty; the first text line fills it as the heading.
      setItemData(0, 0, -1, -1, 0, 0, -1, 0);
      // breakPos and breakWidth remember the last space, comma or full stop on the row and the
      // width before it, for word wrapping.
      int breakPos = 0;

      for(int pos = 0; pos < textChars.length; ++pos) {
         switch(textChars[pos]) {
         // '\r' closes the row and opens an empty one, skipping the character after it; closing
         // the heading row adds nothing to top, so body offsets start at zero.
         case '\r':
            setItemData(line, height, start, end, align, width, icon, top);
            if (line != 0) {
               top += height + lineGap;
            }

            ++line;
            height = charHeight;
            start = -1;
            end = -1;
            width = 0;
            icon = -1;
            breakPos = -1;
            setItemData(line, height, -1, -1, align, 0, -1, top);
            ++pos;
            break;
         // Break characters record a wrap point, then fall through to be measured like any other
         // character.
         case ' ':
         case ',':
         case '.':
            breakPos = pos;
            breakWidth = width;
         default:
            // A character that would overflow innerWidth cuts the row after the last break if one
            // lies past the row start, otherwise before this character. With advances of 5 and
            // innerWidth 20, 'ab cd' keeps 'ab ' at width 10 and moves 'c' to the next row, where
            // the scan resumes.
            if (width + charAdvance(textChars[pos]) > innerWidth) {
               if (breakPos > start) {
                  pos = breakPos + 1;
                  width = breakWidth;
                  end = pos - 1;
               }

               setItemData(line, height, start, end, align, width, icon, top);
               top += height + lineGap;
               ++line;
               height = charHeight;
               start = pos;
               end = pos;
               width = charAdvance(textChars[pos]);
               icon = -1;
               setItemData(line, height, start, end, align, width, -1, top);
            } else {
               width += charAdvance(textChars[pos]);
               // The first character of a row sets its start and counts as a break point of zero
               // width.
               if (start < 0) {
                  start = pos;
                  end = pos;
                  breakPos = pos;
                  breakWidth = 0;
               } else {
                  ++end;
               }
            }
            break;
         case '[':
            align = 0;
            break;
         case ']':
            align = 2;
            break;
         // '^' makes a new row sized to the icon whose index is the next character minus 32; that
         // character is skipped even when no icon applies.
         case '^':
            if (icons != null) {
               int iconIndex = textChars[pos + 1] - 32;
               if (icons[iconIndex] != null) {
                  setItemData(line, height, start, end, align, width, icon, top);
                  top += height + lineGap;
                  ++line;
                  width = icons[iconIndex].getWidth() + spaceWidth;
                  height = icons[iconIndex].getHeight();
                  icon = iconIndex;
                  start = -1;
                  end = -1;
                  breakPos = -1;
                  setItemData(line, height, -1, -1, align, width, icon, top);
               }
            }

            ++pos;
            break;
         // '{' forces a new row; a row without width is left as the empty placeholder already
         // stored.
         case '{':
            if (width > 0) {
               setItemData(line, height, start, end, align, width, icon, top);
            }

            top += height + lineGap;
            ++line;
            height = charHeight;
            start = -1;
            end = -1;
            width = 0;
            icon = -1;
            breakPos = -1;
            setItemData(line, height, -1, -1, align, 0, -1, top);
            break;
         case '|':
            align = 1;
            break;
         // '}' saves the open row and ends the scan.
         case '}':
            if (width > 0) {
               setItemData(line, height, start, end, align, width, icon, top);
            }

            pos = textChars.length;
            break;
         }
      }

      // Saves the last open row, then stores page 0's bounds and replaces row 0's height with the
      // total body height held in top.
      setItemData(line, height, start, end, align, width, icon, top);
      pageBounds[0][0] = 0;
      pageBounds[0][1] = line;
      itemData[0][0] = top;
      currentPage = 0;
      pageCurrent = 0;
      pageStart = 1;
      pageCount = pageBounds[0][1] - pageBounds[0][0];
      // Thumb length is the track squared over the body height: track 74 and body 300 give 18,
      // then clamped to between 2 and the track length.
      thumbHeight = trackHeight * trackHeight / itemData[pageCurrent][0];
      if (thumbHeight < 2) {
         thumbHeight = 2;
         return;
      }

      if (thumbHeight > trackHeight) {
         thumbHeight = trackHeight;
      }
   }

   /**
    * Loads the resource named name plus '.png' as raw bytes, skipping skip bytes and keeping
    * length bytes; a length of zero or less reads the whole resource, measured first by
    * resourceLength. Returns null when the resource is missing or, with no length given, empty. If
    * the stream ends early the remaining bytes stay zero, and an exception after the array is made
    * returns it partly filled.
    */
   public static final byte[] readResource(String name, int skip, int length) {
      byte[] result = null;

      try {
         InputStream stream = canvas.getClass().getResourceAsStream("/" + name + ".png");
         if (stream == null) {
            return null;
         }

         // Nokia devices read resources through a DataInputStream
         try {
            Class.forName("com.nokia.mid.ui.FullCanvas");
            stream = new DataInputStream(stream);
         } catch (Exception e) {
         }

         if (length <= 0) {
            length = resourceLength(name);
         }

         if (length > 0) {
            result = new byte[length];

            for(int pos = 0; pos < skip; ++pos) {
               stream.read();
            }

            int read;
            for(int pos = 0; pos < length && (read = stream.read()) >= 0; ++pos) {
               result[pos] = (byte)read;
            }

            stream.close();
            return result;
         }

         stream.close();
         return null;
      } catch (Exception e) {
      }

      return result;
   }

   /**
    * Adds progress and redraws only when the bar rises a step, or while scrollPos is 0 or 1.
    * Reaching the total pushes scrollPos 4 past it so the bar tops out. With scrollMax 20 and
    * total 50, position 25 gives step 10.
    */
   public static void scrollBy(int amount) {
      if (scrollTotal == 0) {
         return;
      }

      scrollPos += amount;
      if (scrollPos >= scrollTotal) {
         scrollPos = scrollTotal + 4;
      }

      int step = scrollMax * scrollPos / scrollTotal;
      if (scrollPos > 1 && step <= scrollStep) {
         return;
      }

      scrollStep = step;
      canvas.redraw();
   }

   /**
    * Blends each channel linearly from from to to over steps; a step past steps is mirrored back,
    * so steps 10 and step 13 give the colour of step 7. Channels are clamped to 0..255.
    */
   private static int[] interpolateColor(int[] from, int[] to, int steps, int step) {
      if (step > steps) {
         step = 2 * steps - step;
      }

      int[] color = new int[3];

      for(int channel = 0; channel < 3; ++channel) {
         color[channel] = from[channel] + (to[channel] - from[channel]) * step / steps;
         if (color[channel] < 0) {
            color[channel] = 0;
         }

         if (color[channel] > 255) {
            color[channel] = 255;
         }
      }

      return color;
   }

   public static void paintTitle(Graphics graphics) {
      // With no progress to show and a title set, only a caption strip two character heights tall
      // is drawn at the screen bottom.
      if (scrollTotal == 0 && title != null) {
         graphics.setColor(0);
         graphics.fillRect(0, screenHeight - (charHeight << 1), screenWidth, charHeight << 1);
         drawText(graphics, title, screenWidth >> 1, screenHeight - charHeight - halfCharHeight, Graphics.TOP | Graphics.HCENTER);
      } else {
         int centerX = viewX + halfViewWidth;
         int right = viewX + viewWidth;
         int middleY = viewY + scrollMax;
         int bottom = viewY + viewHeight;
         // Static parts are painted once: the images are released and redrawBackground cleared
         // afterwards, so later frames only repaint the bar.
         if (redrawBackground) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            if (bgImage != null) {
               graphics.drawImage(bgImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
            }

            if (cornerImage != null) {
               graphics.drawImage(cornerImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            }

            // Black lines every 2 pixels from the view's bottom upward, over the background image.
            for(int lineY = bottom; lineY >= viewY; lineY -= 2) {
               graphics.drawLine(viewX, lineY, right, lineY);
            }

            graphics.setColor(highlightColor);
            graphics.fillRect(viewX, viewY, viewWidth, 4);
            graphics.fillRect(viewX, bottom - 4, viewWidth, 4);
            // The overlay is centred vertically and moved up a pixel when its top's parity differs
            // from bottom's, so its top falls on a scan-line row.
            if (overlayImage != null) {
               int imageY = middleY + 4 - (overlayImage.getHeight() >> 1);
               boolean imageEven = (imageY & 1) == 0;
               boolean bottomEven = (bottom & 1) == 0;
               if (imageEven ^ bottomEven) {
                  --imageY;
               }

               graphics.drawImage(overlayImage, centerX, imageY, Graphics.TOP | Graphics.HCENTER);
            } else {
               // Without an overlay a fixed caption is drawn above the view.
               drawText(graphics, "::: ЗАГРУЗКА :::", 5, viewY - 2, Graphics.BOTTOM | Graphics.LEFT);
            }

            drawText(graphics, title, 5, 5, Graphics.TOP | Graphics.LEFT);
            bgImage = null;
            cornerImage = null;
            overlayImage = null;
            redrawBackground = false;
         }

         // Clip leaves 2 pixels free at the top and bottom of the view.
         graphics.setClip(viewX, viewY + 2, viewWidth, viewHeight - 4);
         graphics.setColor(highlightColor);
         // The bar rises 2 pixels per step from 3 pixels above the view's bottom.
         int barY = bottom - 3 - (scrollStep << 1);
         if (loadingBar != null) {
            graphics.drawImage(loadingBar, viewX, barY, Graphics.TOP | Graphics.LEFT);
         } else {
            graphics.drawLine(viewX, barY, right, barY);
         }

         graphics.setClip(0, 0, screenWidth, screenHeight);
      }
   }

   static long lastKeyTime;
   static byte keySeqState;
   static boolean keyPending;
   static boolean keyHandled;
   static long frameStart;
   static long frameNow;

   // '#' followed by '8', '2' or '7' and then '5' within a second each sets flags[0], flags[1] or flags[2].
   public static void onKeyPressed(int key) {
      // Ignored while busy. Keys that form a sequence are swallowed by zeroing keyCode, but the
      // closing 5 stays in keyCode and reaches the running loop.
      if (!busy) {
         keyCode = key;
         keyHandled = false;
         long now = System.currentTimeMillis();
         // More than a second since the previous sequence key starts over.
         if (now - lastKeyTime > 1000L) {
            keySeqState = 0;
         }

         if (keySeqState == 0 && key == Canvas.KEY_POUND) {
            lastKeyTime = now;
            keySeqState = 1;
            keyCode = 0;
         } else if (keySeqState == 1) {
            lastKeyTime = now;
            switch(key) {
            case Canvas.KEY_NUM2:
               // States 10, 11 and 12 remember 8, 2 and 7; subtracting 10 gives the flags index.
               keySeqState = 11;
               keyCode = 0;
               break;
            case Canvas.KEY_NUM7:
               keySeqState = 12;
               keyCode = 0;
               break;
            case Canvas.KEY_NUM8:
               keySeqState = 10;
               keyCode = 0;
               break;
            default:
               keySeqState = 0;
            }
         } else {
            if (keySeqState >= 10 && key == Canvas.KEY_NUM5) {
               flags[keySeqState - 10] = true;
               keySeqState = 0;
            }

         }
      }
   }

   /**
    * If the running loop already saw the key it is cleared now; otherwise keyPending lets the loop
    * act on it once before clearing it.
    */
   public static void onKeyReleased() {
      if (!busy) {
         if (keyHandled) {
            keyCode = 0;
            return;
         }

         keyPending = true;
      }
   }

   /**
    * Sums glyph advances and drops the trailing spaceWidth: advances 5 and 6 with spaceWidth 1
    * give 10. A null string measures 0.
    */
   public static int measureText(String text) {
      if (text == null) {
         return 0;
      } else {
         int width = 0;
         int length = text.length();

         for(int pos = 0; pos < length; ++pos) {
            width += charAdvance(text.charAt(pos));
         }

         return width - spaceWidth;
      }
   }

   public static void markFrameStart() {
      frameStart = System.currentTimeMillis();
   }

   /**
    * Sleeps whatever is left of frameTime since frameStart: 12 ms of work in a 30 ms frame sleeps
    * 18 ms. frameStart then takes the time read before sleeping.
    */
   public static void sleepFrame(long frameTime) {
      frameNow = System.currentTimeMillis();
      if (frameNow - frameStart < frameTime) {
         try {
            Thread.sleep(frameTime - frameNow + frameStart);
         } catch (Exception e) {
         }
      }

      frameStart = frameNow;
   }

   /**
    * Prepares a menu screen from menuData rows and label texts and prerenders its images; the
    * selection starts at the root's remembered item. layoutItems runs early because visibleItems
    * and menuStartY come from it.
    */
   public static void setupMenu(byte[][] data, String[] labelTexts, int x, int y, int width, int height, int rowHeight, int spacing, int normal, int dim, int fill, Image top, Image bottom, boolean overlay) {
      menuData = data;
      labels = labelTexts;
      menuBgTop = top;
      menuBgBottom = bottom;
      menuX = x;
      menuStartY = y;
      menuY = y;
      menuWidth = width;
      menuHalfWidth = width >> 1;
      menuHeight = height;
      itemHeightBase = rowHeight;
      itemSpacing = spacing;
      labelWidth = menuWidth - 4;
      labelHeight = rowHeight - 4;
      menuIndex = 0;
      itemIndex = menuData[menuIndex][3];
      hasBackground = overlay;
      layoutItems();
      dirty = true;
      needsRedraw = true;
      normalColor = normal;
      dimColor = dim;
      menuFillColor = fill;
      // Soft key boxes are sized to their labels plus 4 pixels.
      rightKeyWidth = measureText(labels[1]) + 4;
      leftKeyWidth = measureText(labels[0]) + 4;
      marqueeHead = null;
      marqueeTail = null;
      int rowStep = rowHeight + spacing;
      scrollFrames = 1;
      moveFrames = 0;
      scrollOffset = 0;
      movingDown = false;
      // With one frame per move, scrollSpeed is the whole row step and a move completes in one
      // paint; the guard matters when rowStep is smaller than scrollFrames.
      scrollSpeed = rowStep / scrollFrames;
      if (scrollSpeed == 0) {
         scrollSpeed = 1;
         scrollFrames = rowStep;
      }

      marqueeDelay = 10;
      marqueeSteps = 0;
      marqueeOffset = 0;
      // menuHalfWidth 60 gives 6 pixels per frame.
      scrollChunk = menuHalfWidth / marqueeDelay;
      reverseWave = (menuY & 1) != 0;
      // Without the overlay flag the menu area is prerendered once: fill, then the two images
      // drawn as if placed at the screen origin so the menu shows the part under it.
      if (!hasBackground) {
         menuBackground = Image.createImage(menuWidth, menuHeight);
         Graphics background = menuBackground.getGraphics();
         background.setColor(menuFillColor);
         background.fillRect(0, 0, menuWidth, menuHeight);
         if (menuBgTop != null) {
            background.drawImage(menuBgTop, -menuX, -menuY, Graphics.TOP | Graphics.LEFT);
         }

         if (menuBgBottom != null) {
            background.drawImage(menuBgBottom, -menuX, -menuY, Graphics.TOP | Graphics.LEFT);
         }

         background.setColor(dimColor);

         // Hatching every 2 pixels in dimColor, then a border in normalColor.
         for(int lineY = 2; lineY < menuHeight; lineY += 2) {
            background.drawLine(2, lineY, menuWidth, lineY);
         }

         background.setColor(normalColor);
         background.drawRect(0, 0, menuWidth - 1, menuHeight - 1);
      } else {
         menuBackground = null;
      }

      // One-pixel wave row, black at both edges rising to green at the centre: width 40 puts green
      // 127 at column 10.
      waveImage = Image.createImage(menuWidth, 1);
      waveOffset = menuWidth;
      Graphics wave = waveImage.getGraphics();
      int[] dark = new int[]{0, 0, 0};
      int[] green = new int[]{0, 255, 0};
      int left = 0;
      int right = menuWidth - 1;

      while(left < menuHalfWidth) {
         int[] color = interpolateColor(dark, green, menuHalfWidth, left);
         wave.setColor(color[0], color[1], color[2]);
         wave.drawLine(left, 0, left, 0);
         wave.drawLine(right, 0, right, 0);
         ++left;
         --right;
      }

   }

   /**
    * Returns dimColor for a disabled item, meaning an action whose field 2 is zero or an option or
    * submenu link whose field 3 is zero; other items use normalColor.
    */
   private static int itemColor(byte index) {
      byte target = menuData[menuIndex][index + 4];
      int color = normalColor;
      switch(menuData[target][0]) {
      case 1:
         if (menuData[target][2] == 0) {
            color = dimColor;
         }
         break;
      case 2:
      case 3:
         if (menuData[target][3] == 0) {
            color = dimColor;
         }
         break;
      default:
         break;
      }

      return color;
   }

   /**
    * Presses during a menu move are dropped, so a move finishes before the next key acts.
    */
   public static void setKey(int key) {
      if (moveFrames != 0) {
         return;
      }

      keyCode = key;
      keyHandled = false;
   }

   /**
    * Same handshake as onKeyReleased, without the busy check.
    */
   public static void releaseKey() {
      if (keyHandled) {
         keyCode = 0;
      } else {
         keyPending = true;
      }

   }

   /**
    * Item count stored in field 2 of a menu row.
    */
   public static byte itemCount(byte menu) {
      return menuData[menu][2];
   }

   /**
    * Draws two rows of the wave, with two copies side by side so the shifted strip wraps; each
    * call moves it 2 pixels left and resets it to full width once it reaches zero.
    */
   private static void drawWave(Graphics graphics, int y) {
      graphics.setClip(menuX + 1, y, menuWidth - 2, 2);
      graphics.drawImage(waveImage, menuX + waveOffset - menuWidth, y, Graphics.TOP | Graphics.LEFT);
      graphics.drawImage(waveImage, menuX + waveOffset, y, Graphics.TOP | Graphics.LEFT);
      ++y;
      graphics.drawImage(waveImage, menuX + waveOffset - menuWidth, y, Graphics.TOP | Graphics.LEFT);
      graphics.drawImage(waveImage, menuX + waveOffset, y, Graphics.TOP | Graphics.LEFT);
      waveOffset -= 2;
      if (waveOffset <= 0) {
         waveOffset = menuWidth;
      }

   }

   /**
    * Draws one item row at y, saving and restoring the caller's clip; an item whose itemTarget is
    * negative draws nothing.
    */
   private static void drawItem(Graphics graphics, int x, int y, byte index, boolean selected) {
      byte label = itemTarget(index);
      if (label >= 0) {
         int clipX = graphics.getClipX();
         int clipY = graphics.getClipY();
         int clipWidth = graphics.getClipWidth();
         int clipHeight = graphics.getClipHeight();
         int textLeft = x + 2;
         int textTop = y + 2;
         int textCenter = textLeft + menuHalfWidth;
         // The highlight follows scrollOffset during a move, so it slides between rows; the wave
         // lines sit 2 pixels above it and just below it.
         if (selected) {
            int rowY = moveFrames != 0 ? y + scrollOffset : y;
            graphics.setColor(menuFillColor);
            graphics.fillRect(menuX + 2, rowY, menuWidth - 3, itemHeightBase);
            drawWave(graphics, rowY - 2);
            drawWave(graphics, rowY + itemHeightBase);
            selectedRowY = y;
            // While marquee frames remain and nothing moves, the label is drawn split: head
            // right-aligned and tail left-aligned, each marqueeOffset from the centre with letters
            // spread by the same amount, so the halves close in from the edges as the offset
            // shrinks. It returns before the normal draw.
            if (marqueeSteps != 0 && moveFrames == 0) {
               graphics.setClip(clipX, clipY, clipWidth, clipHeight);
               graphics.clipRect(textLeft, textTop, labelWidth, labelHeight);
               int savedSpace = spaceWidth;
               spaceWidth += marqueeOffset;
               drawText(graphics, marqueeHead, textCenter - marqueeOffset, textTop, Graphics.TOP | Graphics.RIGHT);
               drawText(graphics, marqueeTail, textCenter + marqueeOffset, textTop, Graphics.TOP | Graphics.LEFT);
               spaceWidth = savedSpace;
               marqueeOffset -= scrollChunk;
               --marqueeSteps;
               graphics.setClip(clipX, clipY, clipWidth, clipHeight);
               return;
            }
         }

         graphics.setClip(clipX, clipY, clipWidth, clipHeight);
         graphics.clipRect(textLeft, textTop, labelWidth, labelHeight);
         graphics.setColor(normalColor);
         drawText(graphics, labels[label], textCenter, textTop, Graphics.TOP | Graphics.HCENTER);
         graphics.setClip(clipX, clipY, clipWidth, clipHeight);
         // Disabled items are hatched every 2 pixels across the row; the first line moves up a
         // pixel when reverseWave XOR an even textTop is true.
         if (itemColor(index) == dimColor) {
            graphics.setColor(dimColor);
            int lineRight = menuX + menuWidth - 2;
            int lineBottom = textTop + labelHeight + 2;
            boolean evenTop = (textTop & 1) == 0;
            if (reverseWave ^ evenTop) {
               --textTop;
            }

            for(int lineY = textTop - 1; lineY <= lineBottom; lineY += 2) {
               graphics.drawLine(menuX + 1, lineY, lineRight, lineY);
            }

         }
      }
   }

   /**
    * Draws nothing before setupMenu. Static screen parts are drawn when needsRedraw is set; the
    * item area is repainted while dirty, and otherwise only the selected row is redrawn for the
    * marquee.
    */
   public static void paintMenu(Graphics graphics) {
      if (menuData != null) {
         int barHeight = charHeight + 4;
         int barY = screenHeight - barHeight;
         if (needsRedraw) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(0);
            // Over the existing screen only the menu rectangle is cleared.
            if (hasBackground) {
               graphics.fillRect(menuX, menuY, menuWidth, menuHeight);
            } else {
               graphics.fillRect(0, 0, screenWidth, screenHeight);
            }

            if (menuBgTop != null) {
               graphics.drawImage(menuBgTop, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
            }

            if (menuBgBottom != null) {
               graphics.drawImage(menuBgBottom, 4, 4, Graphics.TOP | Graphics.LEFT);
            }

            graphics.setColor(menuFillColor);
            graphics.fillRect(0, barY, leftKeyWidth, barHeight);
            graphics.setColor(normalColor);
            graphics.drawRect(0, barY, leftKeyWidth, charHeight + 3);
            drawText(graphics, labels[0], 2, screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
            // Overlay mode adds a small pure green mark of three lines and a downward wedge at the
            // bottom right.
            if (hasBackground) {
               graphics.setColor(65280);
               int lineY = screenHeight - 11;
               int lineLeft = screenWidth - 12;
               int lineRight = screenWidth - 6;
               graphics.drawLine(lineLeft, lineY, lineRight, lineY);
               lineY -= 2;
               graphics.drawLine(lineLeft, lineY, lineRight, lineY);
               lineY -= 2;
               graphics.drawLine(lineLeft, lineY, lineRight, lineY);
               drawSlantedLines(graphics, screenWidth - 14, screenHeight - 9, 11, 1);
            }

            needsRedraw = false;
         }

         if (!dirty) {
            if (marqueeActive) {
               drawItem(graphics, menuX, selectedRowY, itemIndex, true);
            }

         } else {
            // The right soft key box is skipped at the root in overlay mode; the root shows the
            // last label and submenus label 1.
            if (menuIndex != 0 || !hasBackground) {
               graphics.setColor(menuFillColor);
               graphics.fillRect(screenWidth - rightKeyWidth, barY, rightKeyWidth, barHeight);
               graphics.setColor(normalColor);
               graphics.drawRect(screenWidth - rightKeyWidth - 1, barY, rightKeyWidth, charHeight + 3);
               int labelIndex = menuIndex == 0 ? labels.length - 1 : 1;
               drawText(graphics, labels[labelIndex], screenWidth - 2, screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
            }

            // Arrows above and below show in normalColor when items lie beyond the view, otherwise
            // they are painted over in the fill colour.
            if (scrollIndex > 0) {
               graphics.setColor(normalColor);
            } else {
               graphics.setColor(menuFillColor);
            }

            int arrowX = menuX + menuHalfWidth;
            drawSlantedLines(graphics, arrowX - 2, menuY - 2, 5, -1);
            if (scrollIndex + visibleItems < menuData[menuIndex][2]) {
               graphics.setColor(normalColor);
            } else {
               graphics.setColor(menuFillColor);
            }

            drawSlantedLines(graphics, arrowX - 2, menuY + menuHeight + 2, 5, 1);
            if (menuBackground != null) {
               graphics.drawImage(menuBackground, menuX, menuY, Graphics.TOP | Graphics.LEFT);
            } else {
               graphics.setColor(menuFillColor);
               graphics.fillRect(menuX, menuY, menuWidth, menuHeight);
               graphics.setColor(normalColor);
               graphics.drawRect(menuX, menuY, menuWidth, menuHeight);
            }

            // Advances the move by one frame; on the last frame the offset returns to zero and
            // dirty clears, so this is the list's final repaint until the next change.
            if (moveFrames > 0) {
               --moveFrames;
               scrollOffset += scrollSpeed;
               if (moveFrames == 0) {
                  scrollOffset = 0;
                  dirty = false;
               }
            }

            int rowStep = itemHeightBase + itemSpacing;
            int rowY = menuStartY + itemSpacing;
            byte rows = visibleItems;
            byte row = scrollIndex;
            // When the move scrolls the list, one extra row is drawn and every row shifts by
            // scrollOffset; a down move starts one row above scrollIndex so the row leaving the
            // top still shows.
            if (moveFrames != 0 && movingDown) {
               ++rows;
               rowY -= scrollOffset;
               if (scrollSpeed > 0) {
                  --row;
                  rowY -= rowStep;
               }
            }

            // A title bar with a separator line is drawn over the top of the menu.
            if (titleLabel >= 0) {
               int lineY = menuY + charHeight + 6;
               graphics.setClip(menuX, menuY, menuWidth, charHeight + 7);
               graphics.setColor(menuFillColor);
               graphics.fillRect(menuX + 1, menuY + 1, menuWidth - 2, charHeight + 6);
               graphics.setColor(normalColor);
               drawText(graphics, labels[titleLabel], menuX + menuHalfWidth, menuY + 4, Graphics.TOP | Graphics.HCENTER);
               graphics.drawLine(menuX, lineY, menuX + menuWidth, lineY);
            }

            // Item rows are clipped to the menu area below menuStartY.
            graphics.setClip(menuX, menuStartY, menuWidth, menuHeight + (menuY - menuStartY));
            int drawn = 0;

            while(drawn < rows) {
               drawItem(graphics, menuX, rowY, row, row == itemIndex);
               ++drawn;
               ++row;
               rowY += rowStep;
            }
         }
      }
   }

   /**
    * Runs the menu until a choice is made: returns the menuData row of an enabled action, or -1
    * when back is pressed at the root or in overlay mode. Each frame handles keyCode, asks for a
    * redraw and waits out 30 ms.
    */
   public static byte menuLoop() {
      selectedRowY = 0;
      // Starts with a one-frame move so the first paint draws the whole list and then clears
      // dirty.
      moveFrames = 1;
      dirty = true;
      updateSelection();

      while(true) {
         markFrameStart();
         switch(keyCode) {
         case -7:
         case Canvas.KEY_POUND:
         case Canvas.KEY_NUM0:
            keyCode = 0;
            // Back in a submenu remembers its selection and returns to the root.
            if (!hasBackground && menuIndex != 0) {
               menuData[menuIndex][3] = itemIndex;
               menuIndex = 0;
               itemIndex = menuData[menuIndex][3];
               layoutItems();
               updateSelection();
               moveFrames = 1;
               dirty = true;
               break;
            }

            return -1;
         case -6:
         case -5:
         case Canvas.KEY_STAR:
         case Canvas.KEY_NUM5: {
            keyCode = 0;
            // Remembers the selection, then acts on the chosen item's type.
            menuData[menuIndex][3] = itemIndex;
            byte target = menuData[menuIndex][itemIndex + 4];
            switch(menuData[target][0]) {
            case 1:
               if (menuData[target][2] != 0) {
                  return target;
               }
               break;
            case 2:
               if (menuData[target][3] == 0) {
                  break;
               }

               // Options cycle through 0 to count minus 1 and wrap: with 3 options, 2 goes back to
               // 0.
               if (menuData[target][2] < menuData[target][1] - 1) {
                  ++menuData[target][2];
               } else {
                  menuData[target][2] = 0;
               }

               // Changing the option in row 4 also calls GameScreen: option 0 calls playSound with
               // musicTrackCount, any other calls stopMusic.
               if (target == 4) {
                  if (menuData[target][2] == 0) {
                     GameScreen.playSound(GameScreen.musicTrackCount);
                     break;
                  }

                  GameScreen.stopMusic();
               }
               break;
            case 3:
               if (menuData[target][3] == 0) {
                  break;
               }

               // Leaving a submenu clears its remembered selection, so submenus reopen at the
               // first item while the root reopens where it was.
               if (menuIndex > 0) {
                  menuData[menuIndex][3] = 0;
               }

               menuIndex = menuData[target][2];
               if (menuIndex != 0 && menuData[menuIndex][3] <= 0) {
                  menuData[menuIndex][3] = 0;
                  itemIndex = 0;
               } else {
                  itemIndex = menuData[menuIndex][3];
               }

               layoutItems();
               break;
            default:
               break;
            }

            updateSelection();
            moveFrames = 1;
            dirty = true;
            break;
         }
         case -4:
         case -2:
         case Canvas.KEY_NUM6:
         case Canvas.KEY_NUM8:
            // Down wraps from the last item to the first at once; otherwise the highlight slides
            // in from a row above, and when it passes the last visible row the list scrolls by
            // one.
            ++itemIndex;
            if (itemIndex >= menuData[menuIndex][2]) {
               itemIndex = 0;
               scrollIndex = 0;
               moveFrames = 1;
            } else {
               moveFrames = scrollFrames;
               scrollSpeed = Math.abs(scrollSpeed);
               scrollOffset = -(itemHeightBase + itemSpacing);
               if (itemIndex - scrollIndex >= visibleItems) {
                  movingDown = true;
                  ++scrollIndex;
               } else {
                  movingDown = false;
               }
            }

            updateSelection();
            dirty = true;
            keyCode = 0;
            break;
         case -3:
         case -1:
         case Canvas.KEY_NUM2:
         case Canvas.KEY_NUM4:
            // Up wraps to the last item, scrolled so it is the bottom row shown; otherwise the
            // highlight slides in from a row below, and the list scrolls when it rises above
            // scrollIndex.
            --itemIndex;
            if (itemIndex < 0) {
               itemIndex = (byte)(menuData[menuIndex][2] - 1);
               scrollIndex = (byte)(itemIndex - visibleItems + 1);
               if (scrollIndex < 0) {
                  scrollIndex = 0;
               }

               moveFrames = 1;
            } else {
               moveFrames = scrollFrames;
               scrollSpeed = -Math.abs(scrollSpeed);
               scrollOffset = itemHeightBase + itemSpacing;
               if (itemIndex < scrollIndex) {
                  movingDown = true;
                  --scrollIndex;
               } else {
                  movingDown = false;
               }
            }

            updateSelection();
            dirty = true;
            keyCode = 0;
            break;
         default:
            break;
         }

         // Asks for a frame every pass, then waits out the rest of 30 ms.
         canvas.redraw();
         sleepFrame(30L);
      }
   }

   /**
    * Restarts the marquee for the newly selected label, splitting it after (length >> 1) + 1
    * characters: 'START' gives 'STA' and 'RT'. Items without a label leave the marquee unchanged.
    */
   private static void updateSelection() {
      byte label = itemTarget(itemIndex);
      if (label >= 0) {
         marqueeActive = true;
         marqueeOffset = menuHalfWidth;
         marqueeSteps = marqueeDelay;
         String text = labels[label];
         int split = (text.length() >> 1) + 1;
         marqueeHead = text.substring(0, split);
         marqueeTail = text.substring(split, text.length());
      }

   }

   /**
    * Fits as many rows as the height allows and centres them: height 100, no title, rows 16 and
    * spacing 4 take the used height through 4, 24, 44, 64 and 84, so 4 rows fit and start 8 pixels
    * down. A title takes charHeight + 6 off the top. The first visible item is chosen so the
    * selection is on screen.
    */
   private static void layoutItems() {
      titleLabel = menuData[menuIndex][1];
      visibleCount = 0;
      scrollIndex = 0;
      int used = itemSpacing;
      int rowStep = itemHeightBase + itemSpacing;
      byte total = menuData[menuIndex][2];
      int available = titleLabel >= 0 ? menuHeight - charHeight - 6 : menuHeight;

      for(int rows = 0; used + rowStep <= available && rows < total; used += rowStep) {
         ++rows;
         ++visibleCount;
      }

      visibleItems = visibleCount;
      menuStartY = menuY + (available - used >> 1);
      if (titleLabel >= 0) {
         menuStartY += charHeight + 6;
      }

      if (itemIndex >= visibleItems) {
         scrollIndex = (byte)(itemIndex - visibleItems + 1);
      }

   }

   /**
    * Finds the label shown for an item: actions and submenu links use field 1, options the label
    * of their current choice; other types give -1.
    */
   private static byte itemTarget(byte index) {
      byte target = menuData[menuIndex][index + 4];
      byte label = -1;
      switch(menuData[target][0]) {
      case 1:
         label = menuData[target][1];
         break;
      case 2:
         label = menuData[target][menuData[target][2] + 4];
         break;
      case 3:
         label = menuData[target][1];
         break;
      default:
         break;
      }

      return label;
   }

   static long randomSeed;

   // Linear congruential generator returning the top 'bits' bits of the 48-bit state.
   protected static final synchronized int nextRandom(int bits) {
      // Same multiplier, addend and 48-bit mask as java.util.Random; the result is the top bits of
      // the state, so bits of 32 or less fit the int.
      randomSeed = randomSeed * 25214903917L + 11L & 281474976710655L;
      return (int)(randomSeed >>> 48 - bits);
   }

   /**
    * Scrambles the seed with the multiplier as java.util.Random does; init seeds it from the
    * clock.
    */
   private static synchronized void seedRandom(long seed) {
      randomSeed = (seed ^ 25214903917L) & 281474976710655L;
   }

   /**
    * Opens or creates the store and, when it holds exactly one record, reads it into a new buffer
    * of size bytes, setting bufferPos to size so the read methods start from the end. Any
    * exception, such as a record longer than size, instead saves a zeroed buffer of that size as
    * the record and drops the buffer. Returns true only when a record was read.
    */
   public static final boolean loadRecord(String name, int size) {
      boolean loaded = false;
      buffer = null;

      try {
         RecordStore store = RecordStore.openRecordStore(name, true);
         if (store.getNumRecords() == 1) {
            allocBuffer(size);
            store.getRecord(1, buffer, 0);
            bufferPos = buffer == null ? 0 : buffer.length;
            loaded = true;
         }

         store.closeRecordStore();
      } catch (Exception e) {
         allocBuffer(size);
         saveRecord(name);
         resetBuffer();
      }

      return loaded;
   }

   private static int unsignedByte(byte value) {
      // -1 becomes 255.
      return value >= 0 ? value : 256 + value;
   }

   /**
    * Reads count 16-bit values from the end of the buffer, filling the array from its last slot,
    * so an array written with intsToBytes and writeBytes comes back in its original order. Returns
    * null when fewer than count * 2 bytes remain.
    */
   public static final int[] readInts(int count) {
      if (count * 2 > bufferPos) {
         return null;
      } else {
         int[] values = new int[count];

         for(int pos = count - 1; pos >= 0; --pos) {
            values[pos] = readShort(0);
         }

         return values;
      }
   }

   /**
    * Same backward reading as readInts, one byte per value; null when fewer than count bytes
    * remain.
    */
   public static final boolean[] readBooleans(int count) {
      if (count > bufferPos) {
         return null;
      } else {
         boolean[] values = new boolean[count];

         for(int pos = count - 1; pos >= 0; --pos) {
            values[pos] = readBoolean();
         }

         return values;
      }
   }

   // Rows end with '\r' and hold '='-separated fields.
   public static final String[][] loadStrings(String name, int length) {
      byte[] data = readResource(name, 0, length);
      if (data != null) {
         xorEncode(data, (byte)77);
      }

      String[][] rows = null;
      if (data != null) {
         int size = data.length;
         int rowCount = 0;

         // Row count is the number of '\r' bytes; text after the last one is not read.
         for(int pos = 0; pos < size; ++pos) {
            if (data[pos] == '\r') {
               ++rowCount;
            }
         }

         rows = new String[rowCount][];
         int pos = 0;

         // After each row, pos skips the '\r' and one more byte.
         for(int row = 0; pos < size && row < rowCount; pos += 2) {
            int fieldCount = 1;

            for(int scan = pos; scan < size && data[scan] != '\r'; ++scan) {
               if (data[scan] == '=') {
                  ++fieldCount;
               }
            }

            String[] fields = new String[fieldCount];
            int fieldStart = pos;

            for(int field = 0; pos < size && data[pos] != '\r'; ++pos) {
               if (data[pos] == '=') {
                  // Empty fields stay null: 'a==b' gives 'a', null and 'b'.
                  if (fieldStart != pos) {
                     // Strings are built with the platform's default encoding.
                     fields[field] = new String(data, fieldStart, pos - fieldStart);
                  }

                  fieldStart = pos + 1;
                  ++field;
               }
            }

            if (fieldStart != pos) {
               fields[fieldCount - 1] = new String(data, fieldStart, pos - fieldStart);
            }

            rows[row] = fields;
            ++row;
         }
      }

      return rows;
   }

   /**
    * Takes the two bytes just before bufferPos, low byte first, and sign-extends: 0xFF 0xFF gives
    * 65535, then -1. With fewer than two bytes left it returns fallback.
    */
   public static final int readShort(int fallback) {
      if (bufferPos < 2) {
         return fallback;
      } else {
         bufferPos -= 2;
         int value = unsignedByte(buffer[bufferPos]) + 256 * unsignedByte(buffer[bufferPos + 1]);
         if (value > 32767) {
            value -= 65536;
         }

         return value;
      }
   }

   /**
    * Shared byte buffer: writeBytes fills it forward from bufferPos, and the read methods take
    * bytes backward from bufferPos.
    */
   static byte[] buffer;
   static int bufferPos = 0;

   /**
    * Returns the byte before bufferPos and steps back, or fallback when nothing remains.
    */
   public static final byte readByte(byte fallback) {
      if (bufferPos == 0) {
         return fallback;
      } else {
         --bufferPos;
         return buffer[bufferPos];
      }
   }

   public static final boolean readBoolean() {
      return readByte((byte)0) != 0;
   }

   /**
    * Parses a count byte, then for each page an entry count: negative makes the page share the
    * array of the page indexed by the next byte, zero leaves it null, positive is followed by that
    * many signed 16-bit values high byte first, so 0x01 0x2C gives 300. This byte order is the
    * opposite of readShort's.
    */
   public static final int[][] loadIntPages(String name, int length) {
      byte[] data = readResource(name, 0, length);
      int[][] pages = null;
      if (data != null) {
         int size = data.length;
         byte count = data[0];
         pages = new int[count][];
         int pos = 1;

         for(int page = 0; pos < size && page < count; ++page) {
            byte entries = data[pos];
            ++pos;
            if (entries < 0) {
               pages[page] = pages[data[pos]];
               ++pos;
            } else if (entries > 0) {
               int[] values = new int[entries];

               for(int entry = 0; entry < entries; ++entry) {
                  values[entry] = (short)((data[pos] << 8) + unsignedByte(data[pos + 1]));
                  pos += 2;
               }

               pages[page] = values;
            }
         }
      }

      return pages;
   }

   /**
    * Same header layout as loadIntPages with one byte per entry; each page gets a fresh array.
    */
   public static final byte[][] loadPages(String name, int length) {
      byte[] data = readResource(name, 0, length);
      byte[][] pages = null;
      if (data != null) {
         int size = data.length;
         byte count = data[0];
         pages = new byte[count][];
         int pos = 1;

         for(int page = 0; pos < size && page < count; ++page) {
            byte entries = data[pos];
            ++pos;
            byte[] values = new byte[entries];

            for(int entry = 0; entry < entries; ++entry) {
               values[entry] = data[pos];
               ++pos;
            }

            pages[page] = values;
         }
      }

      return pages;
   }

   public static final byte[] boolToBytes(boolean value) {
      return new byte[]{(byte)(value ? 1 : 0)};
   }

   public static final byte[] byteToBytes(byte value) {
      return new byte[]{value};
   }

   public static final byte[] booleansToBytes(boolean[] values) {
      byte[] bytes = new byte[values.length];

      for(int pos = 0; pos < values.length; ++pos) {
         bytes[pos] = (byte)(values[pos] ? 1 : 0);
      }

      return bytes;
   }

   // Layout: two length bytes (high first), one XOR key byte, then the encoded payload.
   public static final byte[] decodeBytes(byte[] data) {
      if (data == null) {
         return null;
      } else {
         // The copy is decoded in place, leaving data unchanged; bytes past the stated length are
         // ignored.
         int length = unsignedByte(data[1]) + 256 * unsignedByte(data[0]);
         byte[] decoded = new byte[length];
         System.arraycopy(data, 3, decoded, 0, length);
         xorEncode(decoded, data[2]);
         return decoded;
      }
   }

   public static int getCharHeight() {
      return charHeight;
   }

   /**
    * Appends data at bufferPos and moves it forward; returns false without writing when the rest
    * of the buffer is too small. allocBuffer must have run first.
    */
   public static final boolean writeBytes(byte[] data) {
      if (buffer.length - bufferPos < data.length) {
         return false;
      } else {
         int end = bufferPos + data.length;
         int source = 0;

         for(int target = bufferPos; target < end; ++target) {
            buffer[target] = data[source];
            ++source;
         }

         bufferPos = end;
         return true;
      }
   }

   /**
    * Low byte first, matching readShort: -2 becomes 65534 and gives 0xFE then 0xFF.
    */
   public static final byte[] shortToBytes(int value) {
      long unsigned = value >= 0 ? value : 65536 + value;
      int high = (int)(unsigned / 256L);
      return new byte[]{(byte)(unsigned - high * 256), (byte)high};
   }

   /**
    * Two bytes per value, in array order.
    */
   public static final byte[] intsToBytes(int[] values) {
      byte[] bytes = new byte[values.length * 2];
      int pos = 0;

      for(int target = 0; pos < values.length; ++pos) {
         byte[] pair = shortToBytes(values[pos]);
         bytes[target] = pair[0];
         bytes[target + 1] = pair[1];
         target += 2;
      }

      return bytes;
   }

   /**
    * Counts bytes by reading to the end; starting at -1 leaves the final end-of-stream read
    * uncounted, so 3 bytes give 3. Returns -1 when the resource is missing or reading fails.
    */
   public static final int resourceLength(String name) {
      int read = 0;
      int length = -1;

      try {
         InputStream stream = canvas.getClass().getResourceAsStream("/" + name + ".png");
         if (stream == null) {
            return -1;
         }

         while(read != -1) {
            read = stream.read();
            ++length;
         }

         stream.close();
         return length;
      } catch (Exception e) {
         length = -1;
      }

      return length;
   }

   /**
    * Replaces the buffer with a zeroed one of size bytes and moves the position to the start for
    * writing.
    */
   public static final boolean allocBuffer(int size) {
      try {
         buffer = null;
         buffer = new byte[size];
         bufferPos = 0;
         return true;
      } catch (Exception e) {
         return false;
      }
   }

   /**
    * Writes the whole buffer, not only the bytes up to bufferPos. A store holding one record is
    * deleted and recreated first, so the new record replaces the old one. Returns false when there
    * is no buffer or the store fails.
    */
   public static final boolean saveRecord(String name) {
      if (buffer == null) {
         return false;
      } else {
         boolean saved = false;

         try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() == 1) {
               store.closeRecordStore();
               if (RecordStore.listRecordStores() != null) {
                  RecordStore.deleteRecordStore(name);
               }

               store = RecordStore.openRecordStore(name, true);
            }

            try {
               store.addRecord(buffer, 0, buffer.length);
            } finally {
               store.closeRecordStore();
            }
            saved = true;
         } catch (Exception e) {
         }

         return saved;
      }
   }

   /**
    * Drops the buffer; the read methods then return their fallbacks because bufferPos is 0.
    */
   public static final void resetBuffer() {
      buffer = null;
      bufferPos = 0;
   }

   /**
    * Time of the last still frame of the list panel.
    */
   static long lastDrawTime;

   /**
    * Draws a wedge of horizontal lines, each 2 pixels shorter and 1 pixel further right, moving
    * stepY per line: length 5 gives lines of 5, 3 and 1 pixels. stepY 1 points it down, -1 up.
    */
   public static void drawSlantedLines(Graphics graphics, int x, int y, int length, int stepY) {
      for(; length >= 0; length -= 2) {
         graphics.drawLine(x, y, x + length - 1, y);
         y += stepY;
         ++x;
      }

   }

   /**
    * Draws chars start to end inclusive. The anchor picks the baseline: TOP puts it charHeight
    * below y, BOTTOM at y, VCENTER halfway. HCENTER centres the summed advances on x, trailing
    * spacing included; RIGHT draws backward so the last character's advance ends at x.
    */
   private static void drawChars(Graphics graphics, char[] chars, int start, int end, int x, int y, int anchor) {
      int baseY = y + charHeight;
      int left = x;
      if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM) {
         baseY = y;
      } else if ((anchor & Graphics.VCENTER) == Graphics.VCENTER) {
         baseY = y + halfCharHeight;
      }

      if ((anchor & Graphics.HCENTER) == Graphics.HCENTER) {
         int width = 0;

         for(int pos = start; pos <= end; ++pos) {
            width += charAdvance(chars[pos]);
         }

         left = x - (width >> 1);
      }

      if ((anchor & Graphics.RIGHT) == Graphics.RIGHT) {
         int charX = x - charAdvance(chars[end]);

         for(int pos = end; pos > start; --pos) {
            drawChar(graphics, chars[pos], charX, baseY);
            charX -= charAdvance(chars[pos - 1]);
         }

         drawChar(graphics, chars[start], charX, baseY);
      } else {
         for(int pos = start; pos <= end; ++pos) {
            left += drawChar(graphics, chars[pos], left, baseY);
         }

      }
   }

   /**
    * Narrows the clip to the glyph's box and draws the whole font sheet shifted so the glyph's
    * cell lands in it, then restores the caller's clip. The box's bottom sits the row 5 value
    * above the baseline y. Returns the advance.
    */
   public static int drawChar(Graphics graphics, char ch, int x, int y) {
      int glyph = glyphIndex(ch);
      byte glyphHeight = glyphTable[3][glyph];
      int clipX = graphics.getClipX();
      int clipY = graphics.getClipY();
      int clipWidth = graphics.getClipWidth();
      int clipHeight = graphics.getClipHeight();
      graphics.clipRect(x + glyphTable[4][glyph], y - glyphTable[5][glyph] - glyphHeight, glyphTable[2][glyph], glyphTable[3][glyph]);
      graphics.drawImage(fontImage, x - glyphTable[0][glyph] + glyphTable[4][glyph], y - glyphTable[1][glyph] - glyphTable[5][glyph] - glyphHeight, Graphics.TOP | Graphics.LEFT);
      graphics.setClip(clipX, clipY, clipWidth, clipHeight);
      return charAdvance(ch);
   }

   /**
    * String form of drawChars. HCENTER uses measureText, which leaves out the trailing spacing,
    * and RIGHT adds spaceWidth back so the last glyph's right edge, not its advance, meets x.
    */
   public static void drawText(Graphics graphics, String text, int x, int y, int anchor) {
      int length = text.length();
      int left = x;
      int baseY = y + charHeight;
      if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM) {
         baseY = y;
      } else if ((anchor & Graphics.VCENTER) == Graphics.VCENTER) {
         baseY = y + halfCharHeight;
      }

      if ((anchor & Graphics.HCENTER) == Graphics.HCENTER) {
         left = x - (measureText(text) >> 1);
      }

      if ((anchor & Graphics.RIGHT) == Graphics.RIGHT) {
         int charX = x - charAdvance(text.charAt(length - 1)) + spaceWidth;

         for(int pos = length - 1; pos > 0; --pos) {
            drawChar(graphics, text.charAt(pos), charX, baseY);
            charX -= charAdvance(text.charAt(pos - 1));
         }

         drawChar(graphics, text.charAt(0), charX, baseY);
      } else {
         for(int pos = 0; pos < length; ++pos) {
            left += drawChar(graphics, text.charAt(pos), left, baseY);
         }

      }
   }
}
