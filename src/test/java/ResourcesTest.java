/*
 * Checks, against the running program, that the sprite cache keys sheets by name and flags, that
 * the text table reads by line, that the card and level sheets decode to their sizes, that palette
 * flags recolour the card face and that the dot-grid fade keeps its pattern. The cache is
 * Platform's static state, so a release in one test empties it for each later load.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The shipped resources as the platform and the sprite sheets read them.
 */
public class ResourcesTest
{
  @BeforeClass
  public static void start()
  {
    // Runs once for the class; the tests share the one program and its statics.
    Driver.start();
  }

  @Test
  public void theCacheKeepsOneSheetForEachNameAndFlags()
  {
    SpriteSheet cards = SpriteSheet.loadCached("/k21.hex", 1);
    // The name differs only in the case of its k, and the same sheet is expected back.
    assertSame(cards, SpriteSheet.loadCached("/K21.hex", 1));
    // Same name with other flags must be a separate entry.
    assertNotSame(cards, SpriteSheet.loadCached("/k21.hex", 4097));
    Platform.releaseResources();
    // releaseResources swaps in new empty arrays, so the earlier sheet can no longer be found and
    // a fresh one is built.
    assertEquals(0, Platform.spriteCache.length);
    assertNotSame(cards, SpriteSheet.loadCached("/k21.hex", 1));
  }

  @Test
  public void getTextReadsTheLinesOfTheTextTable()
  {
    assertEquals("Play", Platform.getText(0));
    assertEquals("", Platform.getText(1));
    assertEquals("Solitaire", Platform.getText(9));
    assertEquals("Quit", Platform.getText(14));
  }

  @Test
  public void theCardSheetDecodesAndItsPaletteFlagsChangeColours()
  {
    SpriteSheet cards = new SpriteSheet(1, "/k21.hex");
    assertEquals(5, cards.getFrameCount());
    for (int n = 0; n < 5; n++) {
      assertEquals(40, cards.getFrame(n).getWidth());
      assertEquals(56, cards.getFrame(n).getHeight());
    }
    // the face of suit 0 is 255, 225, 225
    assertEquals(0xFFE1E1, pixel(cards));
    // darker: c / 4 + c / 2
    assertEquals(0xBEA8A8, pixel(new SpriteSheet(0x1001, "/k21.hex")));
    // gray: about half the brightness
    assertEquals(0x747474, pixel(new SpriteSheet(0x101, "/k21.hex")));
    // green: 0.7 of the brightness, lifted by 28, 76 and 28
    assertEquals(0x6D9D6D, pixel(new SpriteSheet(0x801, "/k21.hex")));
  }

  @Test
  public void theLevelSheetLoadsAt360x480()
  {
    SpriteSheet level = SpriteSheet.loadForLevel(2, 64);
    assertEquals(360, level.getSheetWidth());
    assertEquals(360, level.getFrame(0).getWidth());
    assertEquals(480, level.getFrame(0).getHeight());
  }

  @Test
  public void halfSizeFadeKeepsToItsDotGridOnAnOddWidth()
  {
    // A fully transparent 3 by 8 image; row 6 starts at index 6 * 3 = 18.
    int[] rgb = new int[3 * 8];
    SpriteSheet.fadeDotGrid(Image.createRGBImage(rgb, 3, 8, true)).getRGB(rgb, 0, 3, 0, 0, 3, 8);
    // the first pixel of row 6 is changed, the one after it is not
    assertEquals(0xFF4C4C4C, rgb[18]);
    assertEquals(0, rgb[19]);
  }

  /**
   * Reads the frame's centre, 20 and 28 being half of 40 by 56, with the alpha byte masked off.
   */
  private static int pixel(SpriteSheet sheet)
  {
    int[] rgb = new int[1];
    sheet.getFrame(0).getRGB(rgb, 0, 1, 20, 28, 1, 1);
    return rgb[0] & 0xFFFFFF;
  }
}
