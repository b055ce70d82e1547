package unnamed;

/** A value that moves toward a target by a fixed speed on each advance. */
public final class Tween
{

  /** current value */
  private int value;

  /** value moved toward */
  private int target;

  /** step per advance */
  private int speed;

  /** Constructor: starts at p_Value, with the target on the value (at rest) */
  public Tween(int p_Value, int p_Speed)
  {
    value = p_Value;
    target = p_Value;
    speed = p_Speed;
  }

  /** Moves the value one step toward the target, stopping on it. */
  public final void advance()
  {
    if (value < target)
    {
      value += speed;
      if (value > target)
      {
        value = target;
      }
    }
    else if (value > target)
    {
      value -= speed;
      if (value < target)
      {
        value = target;
      }
    }
  }

  public final int getValue()
  {
    return value;
  }

  public final int getTarget()
  {
    return target;
  }

  /** Sets where the value moves to; the value itself moves on the next advances. */
  public final void setTarget(int p_Target)
  {
    target = p_Target;
  }

  /** Moves the value at once; the target stays. */
  public final void setValue(int p_Value)
  {
    value = p_Value;
  }

  /** Puts value and target on p_Value, so the tween is at rest there. */
  public final void reset(int p_Value)
  {
    value = p_Value;
    target = p_Value;
  }

}
