/*
 * Full-screen canvas with a fixed reported size and normalized key codes. Each key event goes
 * through translateMotoKeyToNokiaFull and then to an upper-case hook that subclasses override.
 * getGameAction maps those translated codes and the digit keys to directions and fire.
 */
package com.telrivia.fullscreen;

import javax.microedition.lcdui.Canvas;

public abstract class FullCn extends Canvas {
  // canvas override
  public void keyPressed(int keyCode) {
    // Subclasses receive the translated code, e.g. 20 or -20 arrives as -5.
    keyCode = translateMotoKeyToNokiaFull(keyCode);
    KEYPRESSED(keyCode);
  }
  public void KEYPRESSED(int keyCode) {}

  public void keyReleased(int keyCode) {
    keyCode = translateMotoKeyToNokiaFull(keyCode);
    KEYRELEASED(keyCode);
  }
  public void KEYRELEASED(int keyCode) {}

  public void keyRepeated(int keyCode) {
    keyCode = translateMotoKeyToNokiaFull(keyCode);
    KEYREPEATED(keyCode);
  }
  public void KEYREPEATED(int keyCode) {}

  // maps the translated key codes (and the matching number keys) to game actions
  public int getGameAction(int keyCode) {
    // Expects already-translated codes, e.g. raw -6 becomes -2 and yields DOWN; unlisted keys give
    // 0.
    switch(keyCode) {
      case -5:
      case Canvas.KEY_NUM5:
        return Canvas.FIRE;
      case -4:
      case Canvas.KEY_NUM6:
        return Canvas.RIGHT;
      case -3:
      case Canvas.KEY_NUM4:
        return Canvas.LEFT;
      case -2:
      case Canvas.KEY_NUM8:
        return Canvas.DOWN;
      case -1:
      case Canvas.KEY_NUM2:
        return Canvas.UP;
      default:
        return 0;
    }
  }

  // converts Motorola soft/navigation key codes to the Nokia ones
  private int translateMotoKeyToNokiaFull(int key) {
    // Both signs of each listed code give the same result; -5 and -2 are themselves remapped, to
    // -4 and -3, while -1 stays -1.
    switch(key) {
      case -22:
      case 22:
        return -7;
      case -21:
      case 21:
        return -6;
      case -20:
      case 20:
        return -5;
      case -6:
      case 6:
        return -2;
      case -5:
      case 5:
        return -4;
      case -2:
      case 2:
        return -3;
      case -1:
      case 1:
        return -1;
      default:
        return key;
    }
  }

  // fixed screen size

  /**
   * Returns the fixed screen width.
   */
  public int getWidth() { return 240; }
  /**
   * Reported regardless of the device's real display size.
   */
  public int getHeight() { return 309; }

  protected FullCn() {
    // Set in the constructor so the canvas is already full-screen before it is shown.
    setFullScreenMode(true);
  }
}
