package unnamed;

/**
 * A text object: a buffer of characters holding one text. TextFactory fills, reads and draws it.
 */
public final class TextLabel
{

  /** characters; only the first length are part of the text */
  char[] chars;

  /** number of characters in the text */
  int length;

  /** Constructor: an empty text, as kept in the label pool */
  public TextLabel()
  {
    chars = new char[0];
  }

  /**
   * Constructor: room for p_Capacity characters, text empty. Every caller passes 0 as the second
   * argument and nothing reads it.
   */
  public TextLabel(int p_Capacity, int p_Unused)
  {
    chars = new char[p_Capacity];
  }

  /** Sets the text length; new positions past the old length are blanks. */
  public final void setLength(int p_Length)
  {
    if (p_Length > chars.length)
    {
      char[] grown = new char[p_Length];
      System.arraycopy(chars, 0, grown, 0, length);
      chars = grown;
    }
    for (int i = length; i < p_Length; ++i)
    {
      chars[i] = ' ';
    }
    length = p_Length;
  }

  public final int length()
  {
    return length;
  }

  /** the text as a String (D10 passes a label to insertText this way) */
  public final String toString()
  {
    return new String(chars, 0, length);
  }

}
