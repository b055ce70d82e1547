package unnamed;

import java.io.ByteArrayInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the sounds that a SoundLoader gives, one MMAPI Player per key (MIDI, "audio/midi"), and
 * vibrates through the MIDlet's Display.
 */
public final class SoundPlayer
{

  private static SoundPlayer s_Instance;

  /**
   * Display of the running MIDlet, used by vibrate2. Whoever gets the Display (the MIDlet, with
   * Display.getDisplay(this)) sets it; while it is null, vibrate2 does nothing.
   */
  public static Display s_Display;

  /** gives the bytes of each sound */
  private SoundLoader m_Loader;

  /** loaded players by key (Integer) */
  private Hashtable m_Players = new Hashtable();

  /** the player started last, or null */
  private Player m_Current;

  /** loop count for the next playTrack (MMAPI: -1 loops for ever; 0 is not allowed) */
  private int m_Loops = 1;

  /** false stops the current sound and keeps playTrack silent */
  private boolean m_Enabled = true;

  public static SoundPlayer getInstance()
  {
    if (SoundPlayer.s_Instance == null)
    {
      SoundPlayer.s_Instance = new SoundPlayer();
    }
    return SoundPlayer.s_Instance;
  }

  /** true when the device has the Mobile Media API */
  public static boolean isSupported()
  {
    try
    {
      Class.forName("javax.microedition.media.Manager");
      return true;
    }
    catch (ClassNotFoundException e)
    {
      return false;
    }
  }

  public final void setLoader(SoundLoader p_Loader)
  {
    m_Loader = p_Loader;
  }

  /**
   * Makes the player for key from the loader's bytes, once; a key already loaded keeps its player.
   * Without bytes, or when the device cannot make the player, the key stays silent.
   */
  public final void load(int key)
  {
    Integer k = new Integer(key);
    if (m_Players.get(k) != null)
    {
      return;
    }
    byte[] data = m_Loader.load(key);
    if (data == null)
    {
      return;
    }
    try
    {
      Player p = Manager.createPlayer(new ByteArrayInputStream(data), "audio/midi");
      p.realize();
      p.prefetch();
      m_Players.put(k, p);
    }
    catch (Exception e)
    {
      // no player for this key: it stays silent
    }
  }

  public final void setLoops(int loops)
  {
    m_Loops = loops;
  }

  /** Stops the current sound and plays key from its start, m_Loops times. */
  public final void playTrack(int key)
  {
    if (!m_Enabled)
    {
      return;
    }
    Player p = (Player) m_Players.get(new Integer(key));
    if (p == null)
    {
      return;
    }
    stopCurrent();
    try
    {
      p.setLoopCount(m_Loops);
      p.setMediaTime(0L);
      p.start();
      m_Current = p;
    }
    catch (Exception e)
    {
      // the device refused to play: nothing sounds
    }
  }

  public final void stopCurrent()
  {
    if (m_Current != null)
    {
      stopPlayer(m_Current);
      m_Current = null;
    }
  }

  public final void stop(int key)
  {
    Player p = (Player) m_Players.get(new Integer(key));
    if (p == null)
    {
      return;
    }
    stopPlayer(p);
    if (p == m_Current)
    {
      m_Current = null;
    }
  }

  public final void setEnabled(boolean enabled)
  {
    m_Enabled = enabled;
    if (!enabled)
    {
      stopCurrent();
    }
  }

  /** Vibrates for ms milliseconds. */
  public final void vibrate2(int ms)
  {
    if (SoundPlayer.s_Display != null)
    {
      SoundPlayer.s_Display.vibrate(ms);
    }
  }

  private static void stopPlayer(Player p)
  {
    try
    {
      p.stop();
    }
    catch (Exception e)
    {
      // already stopped or closed
    }
  }

}
