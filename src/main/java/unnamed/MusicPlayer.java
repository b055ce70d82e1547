package unnamed;

/** Wraps up SoundPlayer functionality */
public final class MusicPlayer
  implements SoundLoader
{

  private static MusicPlayer s_Instance;

  public static SoundPlayer s_SoundPlayer;

  public static boolean s_Enabled = true;

  /** length of this array must fit all the songs */
  private static String[] s_MidiResources;

  /** maps the loaded status of the midis */
  private static boolean[] s_Loaded;

  /**
   * Sound key of the music that starts with each map, by map index (state 0 plays
   * mapTracks[mapIndex] when a map starts). The game's values are not known, so every map has key
   * 0 until they are; the index is a byte map number, so 128 entries cover every map.
   */
  public static short[] mapTracks = new short[128];

  public final byte[] load(int key)
  {
    // The key indexes the table filled by the static load; a key never registered there yields a
    // null name.
    byte[] ret = Device.readResource(MusicPlayer.s_MidiResources[key]);
    if (ret == null) {
      Device.reportMissing();
    }
    return ret;
  }

  public static void init(int resCount /* unused */)
  {
    MusicPlayer.s_SoundPlayer = SoundPlayer.getInstance();
    MusicPlayer.s_Instance = new MusicPlayer();
    MusicPlayer.s_SoundPlayer.setLoader(MusicPlayer.s_Instance);
    // Both tables hold 15 entries, so keys run 0 to 14.
    MusicPlayer.s_MidiResources = new String[15];
    MusicPlayer.s_Loaded = new boolean[15];
  }

  public static int load(int key, String resource, int ver /* unused */)
  {
    StringBuffer buf = new StringBuffer();
    buf.append(resource);
    buf.append(".mid");
    resource = buf.toString();
    // Registering the same key again overwrites the earlier name.
    MusicPlayer.s_MidiResources[key] = resource;
    return -4;
  }

  public static boolean play(int key, int loops)
  {
    // A key with no registered name (4, or 15 and up, past the tables) has no track: nothing
    // plays.
    if (Device.s_IsMuted || key >= MusicPlayer.s_MidiResources.length || MusicPlayer.s_MidiResources[key] == null)
    {
      return false;
    }
    if (!MusicPlayer.s_Loaded[key])
    {
      MusicPlayer.s_SoundPlayer.load(key);
      MusicPlayer.s_Loaded[key] = true;
    }
    MusicPlayer.s_SoundPlayer.setLoops(loops);
    MusicPlayer.s_SoundPlayer.playTrack(key);
    return true;
  }

  public static void stop()
  {
    // Safe before init; stop(int) below has no such guard and needs init first.
    if (MusicPlayer.s_SoundPlayer != null)
    {
      MusicPlayer.s_SoundPlayer.stopCurrent();
    }
  }

  public static void stop(int key)
  {
    MusicPlayer.s_SoundPlayer.stop(key);
  }

  public static void setEnabled()
  {
    if (MusicPlayer.s_SoundPlayer != null)
    {
      MusicPlayer.s_SoundPlayer.setEnabled(MusicPlayer.s_Enabled);
    }
  }

}
