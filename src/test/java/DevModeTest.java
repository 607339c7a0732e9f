import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DevModeTest
{
  @Test
  public void withTheDevelopmentBitStarWinsAtOnce()
  {
    // GameCanvas loads the constant table as it is initialised, before the MIDlet starts
    GameCanvas.constantData[31] |= 2;
    Driver.start();
    Driver.key(Driver.LEFT_SOFT);
    Driver.waitFor(() -> Driver.table() != null);
    MenuScreen table = Driver.table();
    Driver.key(Driver.FIRE);
    Driver.waitFor(() -> table.mode == 2);
    Driver.key('*');
    assertEquals(4, table.mode);
    assertEquals(1, Progress.done);
  }
}
