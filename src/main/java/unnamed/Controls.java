package unnamed;

/** Device controls as the game shows them to the player. */
public final class Controls
{

  /**
   * Text id of the hint that names the key to press (the title's blinking "press a key", and the
   * interrupted screen's resume text). The right id depends on the device's keys, which are not
   * known here, so this gives -1: no device-specific hint, and both callers fall back to text 0.
   */
  public static int getKeyHintId()
  {
    return -1;
  }

}
