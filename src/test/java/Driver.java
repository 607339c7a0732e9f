import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/**
 * Starts the MIDlet headless in MicroEmulator, in this JVM, and drives its canvas as the host does:
 * keys and taps go to GameCanvas, which hands them on to the current screen.
 */
final class Driver
{
  static final int LEFT_SOFT = -6;
  static final int RIGHT_SOFT = -7;
  static final int UP = -1;
  static final int DOWN = -2;
  static final int LEFT = -3;
  static final int RIGHT = -4;
  static final int FIRE = -5;

  static void start()
  {
    // The system class loader makes the MIDlet's statics the same Platform and screens that this
    // test reads.
    org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "GameMidlet"});
    // Either screen will do, as another test may already have left the program on its table.
    waitFor(() -> Platform.canvas != null && (title() != null || table() != null));
  }

  static Object field(Object owner, String name)
  {
    try
    {
      // Only fields declared by the owner's own class are found, not inherited ones.
      Field f = owner.getClass().getDeclaredField(name);
      f.setAccessible(true);
      return f.get(owner);
    }
    catch (ReflectiveOperationException e)
    {
      throw new AssertionError(e);
    }
  }

  static GameScreen title()
  {
    return (GameScreen) field(Platform.canvas, "gameScreen");
  }

  static MenuScreen table()
  {
    return (MenuScreen) field(Platform.canvas, "menuScreen");
  }

  static void key(int code)
  {
    // Press and release come together, so each key's release handling runs at once.
    Platform.canvas.keyPressed(code);
    Platform.canvas.keyReleased(code);
  }

  // a tap at logical x, y: the canvas halves screen pixels and the table area starts 112 px down
  static void tap(int x, int y)
  {
    // tap(90, 40) presses screen pixel 180, 192.
    Platform.canvas.pointerPressed(x * 2, y * 2 + 112);
    Platform.canvas.pointerReleased(x * 2, y * 2 + 112);
  }

  static void waitFor(BooleanSupplier condition)
  {
    // The wait is five seconds at most, polling every 10 ms.
    long end = System.currentTimeMillis() + 5000;
    while (!condition.getAsBoolean()) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      sleep(10);
    }
  }

  static void sleep(long millis)
  {
    try
    {
      Thread.sleep(millis);
    }
    catch (InterruptedException e)
    {
      throw new AssertionError(e);
    }
  }
}
