import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TitleTest
{
  @Test
  public void opensOnTheTitleGoesToTheTableAndBackAndEnds()
  {
    Driver.start();
    // The first screen painted through to its end: the title set its label regions.
    Driver.waitFor(() -> Driver.title().frameCount > 1);
    assertTrue(Platform.canvas.leftKeyW > 0 && Platform.canvas.rightKeyW > 0);

    Driver.key(Driver.LEFT_SOFT);
    Driver.waitFor(() -> Driver.table() != null);
    // The title is dropped once the table is shown.
    assertNull(Driver.title());

    // The table's pause screen quits to the title.
    Driver.key(Driver.RIGHT_SOFT);
    assertEquals(3, Driver.table().mode);
    Driver.key(Driver.RIGHT_SOFT);
    Driver.waitFor(() -> Driver.title() != null);

    // A tap on the right label is the right soft key: the frame loop stops.
    Driver.waitFor(() -> Platform.canvas.rightKeyW > 0);
    GameCanvas canvas = Platform.canvas;
    // +1 because the region bounds are strict.
    Driver.tap(canvas.rightKeyX + 1, canvas.rightKeyY + 1);
    // stopThread has cleared worker by the time the tap returns.
    assertNull(Driver.field(canvas, "worker"));
  }
}
