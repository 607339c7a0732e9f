import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The platform's shared state: the canvas, the bitmap font, the resources, the sprite sheet cache
 * and the text table.
 */
public final class Platform
{
  public static GameCanvas canvas;
  // one frame per character, from space to '~'
  public static SpriteSheet font;
  // set by GameMidlet.pause; the table polls it in play and opens its pause screen
  public static boolean actionPressed = false;
  // the first game shows level 1's art
  public static int sessionCount = 1;
  // sheet n is /kNN.hex
  public static final String spritePath = "/k";
  /**
   * Parallel arrays: entry i of each describes one cached sheet, and a null sheet marks an unused
   * slot.
   */
  public static String[] spriteNames = new String[0];
  public static SpriteSheet[] spriteCache = new SpriteSheet[0];
  public static int[] spriteFlags = new int[0];
  private static String[] texts;

  public static final InputStream openStream(String name)
  {
    return Platform.class.getResourceAsStream(name);
  }

  public static final byte[] loadFile(String name)
  {
    InputStream in = openStream(name);
    if (in == null) {
      // A missing resource gives null, not an empty array.
      return null;
    }
    try
    {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[1024];
      int read;
      // read returns -1 at the end of the stream.
      while ((read = in.read(buffer)) > 0) {
        out.write(buffer, 0, read);
      }
      in.close();
      return out.toByteArray();
    }
    catch (Exception e)
    {
      // A failed read is treated the same as a missing file.
      return null;
    }
  }

  /**
   * Makes each cache array n + 1 long, keeping its entries.
   */
  public static final void growSpriteCache(int n)
  {
    // n must be at least the current length minus one, or the copies throw. n = 3 gives four
    // slots, 0 to 3.
    String[] names = new String[n + 1];
    SpriteSheet[] sheets = new SpriteSheet[n + 1];
    int[] flags = new int[n + 1];
    System.arraycopy(spriteNames, 0, names, 0, spriteNames.length);
    System.arraycopy(spriteCache, 0, sheets, 0, spriteCache.length);
    System.arraycopy(spriteFlags, 0, flags, 0, spriteFlags.length);
    spriteNames = names;
    spriteCache = sheets;
    spriteFlags = flags;
  }

  public static final SpriteSheet findSprite(String name, int flags)
  {
    for (int i = 0; i < spriteNames.length; i++) {
      // Name and flags must both match, so one file loaded with other flags is a separate sheet.
      if (spriteCache[i] != null && spriteFlags[i] == flags && name.equals(spriteNames[i])) {
        return spriteCache[i];
      }
    }
    return null;
  }

  public static final void releaseResources()
  {
    // Loads after this build fresh sheets.
    spriteNames = new String[0];
    spriteCache = new SpriteSheet[0];
    spriteFlags = new int[0];
  }

  // The table draws at twice this logical size.
  public static final int getScreenWidth()
  {
    return 180;
  }

  public static final int getScreenHeight()
  {
    return 240;
  }

  /**
   * Line n of the text table, a UTF-8 file with one line per index, each line ending in a newline;
   * a missing line reads as "".
   */
  public static final String getText(int n)
  {
    if (texts == null) {
      Vector lines = new Vector();
      try
      {
        // A missing file throws here, so texts ends up empty and every line reads as "". Either
        // way the file is read only once.
        String all = new String(loadFile("/texts.txt"), "UTF-8");
        int start = 0;
        // Text after the last newline is not a line, and trim also drops a trailing '\r'.
        for (int end; (end = all.indexOf('\n', start)) >= 0; start = end + 1) {
          lines.addElement(all.substring(start, end).trim());
        }
      }
      catch (Exception e)
      {
      }
      texts = new String[lines.size()];
      lines.copyInto(texts);
    }
    // n must not be negative.
    return n < texts.length ? texts[n] : "";
  }

  /**
   * Draws s with the font at logical x, y; x == 10000 centres it on the screen width. The font is
   * monospaced: each character takes the sheet's width.
   */
  public static final void drawText(Graphics g, String s, int x, int y)
  {
    if (x == 10000) {
      // The shift binds after the minus. For example, 8 characters 6 units wide give x = (180 -
      // 48) / 2 = 66.
      x = getScreenWidth() - textWidth(null, s, 0, 0) >> 1;
    }
    for (int i = 0; i < s.length(); i++) {
      // Only characters from space to '~' have a frame.
      font.drawFrame(g, s.charAt(i) - ' ', x, y);
      x += font.getSheetWidth();
    }
  }

  public static final void drawLeftLabel(Graphics g, String s, int x, int y)
  {
    drawText(g, s, x, y);
  }

  public static final void drawRightLabel(Graphics g, String s, int x, int y)
  {
    drawText(g, s, x, y);
  }

  // s's width in logical units, as drawText would draw it at x, y
  public static final int textWidth(Graphics g, String s, int x, int y)
  {
    return s.length() * font.getSheetWidth();
  }

  // Clears the per-game state: a pause asked for by the last game is dropped.
  public static final void resetState()
  {
    actionPressed = false;
  }
}
