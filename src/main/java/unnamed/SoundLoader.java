package unnamed;

/** Gives SoundPlayer the bytes of a sound. */
public interface SoundLoader
{

  /** bytes of the sound registered under key (a MIDI file), or null when there are none */
  public byte[] load(int key);

}
