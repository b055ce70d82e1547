package unnamed;

/** A sprite combining 4 layers. */
public final class Sprite
{
  
  /** current state */
  public int state;
  
  /** behaviour mode (1 = continue with modeParam state, 2 = return to state 0, other = repeat) */
  private int mode;
  
  /** parameter for behaviour mode */
  private int modeParam;
  
  /** frames */
  private Animation[] frames = new Animation[4];
  
  /** frame timers */
  private int[] timers = new int[4];
  
  /** id of sprite slot */
  private byte id;
  
  /** slot flags */
  public byte flags;
  
  /** sets of possible alternate states */
  private static short[][] groups = new short[][] {
      {24, 25},
      {4, 26, 27},
      {36, 37}
  };
  
  /** Constructor */
  public Sprite(int p_Id, byte p_Flags)
  {
    state = 0;
    mode = 0x2;
    
    flags = p_Flags;
    id = (byte)p_Id;
    
    Device.loadFrame(flags);
    Device.loadSlot(flags);
    
    setState(0);
  }
  
  public final void reset()
  {
    Device.freeSlot(flags);
    Device.allocSlot(id);
    
    Device.loadFrame(flags);
    Device.loadSlot(flags);
  }
  
  public final void setState(int state)
  {
    if (state != 0 && state == this.state)
    {
      return;
    }
    
    // find matching in groups
    for (int i = 0; i < 3; ++i)
    {
      if (state == groups[i][0])
      {
        final int rand = Device.nextRandom();
        // Group heads pick a random member; a negative random value would give a negative index
        // and throw.
        final int index = rand % groups[i].length;
        
        state = groups[i][index];
        break;
      }
    }
    
    // The mode comes from the chosen state, so a group member may differ from its head.
    mode = Device.getSpriteType(state);
    
    switch (mode)
    {
      case 0x1:
        modeParam = Device.getSpriteFrame(state);
        // falls through
        
      default:
        this.state = state;
        break;
    }
    
    final short[] frameFlags = Device.getSpriteArgs(this.state);
    
    // reset states
    for (int i = 0; i < timers.length; ++i)
    {
      timers[i] = 0;
    }
    
    for (int i = 0; i < frames.length; ++i)
    {
      frames[i] = null;
    }
    
    // create the state
    for (int i = 0; i < frameFlags.length; ++i)
    {
      if (frameFlags[i] != 0)
      {
        // Slot 0 is never filled here; layers 1 and up take animations at index (state * 2) + i,
        // so frameFlags is expected to have at most 3 entries.
        frames[i + 1] = Device.frames[(this.state << 1) + i];
      }
      else
      {
        frames[i + 1] = null;
      }
      
      if (frames[i + 1] != null)
      {
        frames[i + 1].setPosition(0);
      }
    }
  }
  
  public final boolean isDone()
  {
    return state == 0;
  }
  
  public final void setMode(@SuppressWarnings("unused") int type)
  {
    mode = 1;
    modeParam = 14;
  }
  
  public final boolean update(int elapsed)
  {
    boolean done = false;
    
    for (int i = 0; i < 4; ++i)
    {
      if (frames[i] != null)
      {
        // Each layer keeps its own timer because setState may replace the animations during the
        // loop.
        frames[i].setPosition(timers[i]);
        frames[i].advance(elapsed);
        
        if (frames[i].isFinished())
        {
          switch (mode)
          {
            case 0x1:
              // setState may clear frames[i], so the check below is needed before reading the
              // position back.
              setState(modeParam);
              break;
            
            case 0x2:
              setState(0);
              done = true;
              break;
            
            case 0:
            default:
              frames[i].setPosition(0);
              break;
          }
        }
        
        if (frames[i] != null)
        {
          timers[i] = frames[i].getPosition();
        }
      }
    }
    
    return done;
  }
  
  public final void draw(int x, int y, int layer)
  {
    // skip drawing when no state is set
    if (state == -1)
    {
      return;
    }
    
    boolean flip = Device.hasSpriteFlag(state, layer);
    final int layout = Device.getSpritePalette(state);
    
    // Layers other than 1 and 2 are redirected by the layout; for any other layout value, layer 3
    // is used as given and layer 0, which is never filled, is not drawn.
    if (layer != 1 && layer != 2)
    {
      switch (layout)
      {
        case 0:
          if (layer == 3)
          {
            layer = 2;
          }
          else if (layer == 0)
          {
            layer = 1;
          }
          break;
        
        case 1:
          layer = 1;
          break;
        
        case 2:
          layer = 2;
          break;
        
        default:
          if (layer == 0)
          {
            return;
          }
          break;
      }
    }
    else
    {
      // When the requested layer is empty, the other of layers 1 and 2 is used; if both are empty
      // the draw throws.
      if (frames[layer] == null)
      {
        if (layer == 1)
        {
          layer = 2;
        }
        else if (layer == 2)
        {
          layer = 1;
        }
      }
    }
    
    final short[] remap = Device.getFrameIndex(flags);
    final Animation frame = frames[layer];
    // sprite 3356 is placed into this slot instead of being drawn
    frame.renderFrame(x, y, flip, remap, 3356, this.id);
  }
}
