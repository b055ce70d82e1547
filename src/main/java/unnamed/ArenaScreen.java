package unnamed;

/**
 * Full-screen widget that marks the screen as ready once loaded.
 */
final class ArenaScreen extends Widget
{

  ArenaScreen(int p_Loads, int p_Limit) {
    super(320, 240);
  }

  protected final void onLoad()
  {
    Device.s_ScreenReady = true;
    Device.s_PendingScreen = -1;
    // Blocks the calling thread for half a second after marking the screen ready.
    Device.sleepMs(500L);
  }

}
