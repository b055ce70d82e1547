package unnamed;

/**
 * Sequence of frames describing a moving sprite pattern.
 */
public final class Animation
{

  /** animation length */
  private int length;

  /** loop flag */
  private boolean looping;

  /** loop start frame */
  private int loopStart = 0;

  /** sprite ids */
  private short[] spriteIds;

  /** time stamps (relative offset) when the frames occur */
  private short[] frameStarts;

  /** individual frames */
  private int[][] frameCmds;

  /** Id of this animation */
  private short id;

  /** captured flag */
  private boolean captured = false;

  /** x positions */
  private short[] offsetsX;

  /** y positions */
  private short[] offsetsY;

  /** frame sprite ids */
  private short[] savedIds;

  /** flip flags */
  private boolean[] flips;

  /** Bounding box centre */
  private byte boundsX, boundsY;

  /** Bounding box halfsize */
  private byte halfW, halfH;

  /** Current animaion play position */
  private int position;

  /** Get the animation length */
  public final int getLength()
  {
    return this.length;
  }

  /** Indicates whether the animation is finished */
  public final boolean isFinished()
  {
    return !looping && position >= length;
  }

  /**
   * Loads an animation
   * @param resId resource id
   */
  public final static Animation load(short resId)
  {
    return load(resId, 8947848);
  }

  /**
   * Loads an animation
   * @param resId resource id
   */
  public final static Animation load(short resId, int p_Scale)
  {
    // read animation
    byte[] buf = Device.readFileBytes(resId);
    int readPos = 0; // resource reading pointer
    int scaleFactor = Device.fixedMul(65536, p_Scale);

    // skip the header
    readPos += 2;

    // raw length
    final Animation anim = new Animation();
    // Big-endian 16-bit value; the top bit is the loop flag and the low 15 bits are the length in
    // frames.
    final int length = (buf[readPos++] << 8) & 0xFF00 | buf[readPos++] & 0xFF;
    boolean loop = (length & 0x8000) != 0;
    final int lengthFrames = length & ~0x8000;
    short loopFrame = 0;

    if (loop)
    {
      // A loop start frame is present in the data only when the loop flag is set.
      loopFrame = (short)((buf[readPos++] << 8) & 0xFF00 | buf[readPos++] & 0xFF);
    }

    // read number of frames
    final short frameCount = (short)((buf[readPos++] << 8) & 0xFF00 | buf[readPos++] & 0xFF);
    // read total number of sprites used
    final short spriteCount = (short)((buf[readPos++] << 8) & 0xFF00 | buf[readPos++] & 0xFF);

    // read sprite ids
    final short[] sprites = new short[spriteCount];
    for (int i = 0; i < spriteCount; ++i)
    {
      sprites[i] = (short)((buf[readPos++] << 8) & 0xFF00 | buf[readPos++] & 0xFF);
    }

    // read the frames
    final short[] frameList = new short[frameCount];
    final int[][] descList = new int[frameCount][];

    for (int f = 0; f < frameCount; ++f)
    {
      // frame time stamp/indicator
      frameList[f] = (short)((buf[readPos++] << 8) & 0xFF00 | buf[readPos++] & 0xFF);

      // number of sprites in this frame
      final short frameSprites = (short)((buf[readPos++] << 8) & 0xFF00 | buf[readPos++] & 0xFF);
      descList[f] = new int[frameSprites];

      // read the sprites
      for (int s = 0; s < frameSprites; ++s)
      {
        int cmd = 0;
        if (s == 0)
        {
          // Only the first command of a frame carries the sprite count, in bits 26..31, so at most
          // 63 sprites per frame are counted.
          cmd |= (frameSprites & 0x3F) << 26;
        }

        // sprite index and flip flag
        int spriteIndex = (buf[readPos++] << 8) & 0xFF00 | buf[readPos++] & 0xFF;
        // Bits 19..25: the low 6 bits index spriteIds and bit 6 flips that sprite.
        cmd |= (spriteIndex & 0x7F) << 19;

        // relative x position
        short x = (short)((buf[readPos++] << 8) & 0xFF00 | buf[readPos++] & 0xFF);
        // relative y position
        short y = (short)((buf[readPos++] << 8) & 0xFF00 | buf[readPos++] & 0xFF);

        x = (short)Device.scaleRatio(x, scaleFactor);
        y = (short)Device.scaleRatio(y, scaleFactor);

        if (x < 0)
        {
          // x is stored as sign-magnitude in 10 bits: for example -5 becomes 0x205. Magnitudes
          // over 511 would overlap the sign bit.
          x = (short)((-x) | 0x200); // magnitude with sign bit
        }

        if (y < 0)
        {
          // y uses 9 bits with the sign in 0x100, so its magnitude must stay below 256; -3 becomes
          // 0x103.
          y = (short)((-y) | 0x100); // magnitude with sign bit
        }

        // x occupies bits 9..18 and y bits 0..8, below the sprite reference.
        cmd |= x << 9;
        cmd |= y;

        descList[f][s] = cmd;
      }
    }

    // Positions are kept at 10 units per frame; a 12-frame animation has length 120.
    anim.length = 10 * lengthFrames;
    anim.spriteIds = sprites;
    anim.frameStarts = frameList;
    anim.frameCmds = descList;
    anim.looping = loop;
    anim.loopStart = loopFrame;
    anim.position = 0;

    anim.id = resId;

    return anim;
  }

  /**
   * Frees all the sprites used by this animation.
   */
  public final void release()
  {
    int index = this.spriteIds.length;
    while (--index >= 0)
    {
      Device.releaseImage(this.spriteIds[index]);
    }
  }

  /**
   * Loads all the sprites used by this animation.
   */
  public final void prepare()
  {
    for (int i = 0; i < spriteIds.length; ++i)
    {
      Device.ensureLoaded(this.spriteIds[i]);
    }
  }

  /** sets the position */
  public final void setPosition(int p_Position)
  {
    if (p_Position < 0)
    {
      p_Position = 0;
    }
    else if (p_Position > length)
    {
      p_Position = length;
    }

    position = p_Position;
  }

  /** retrieves the position */
  public final int getPosition()
  {
    return position;
  }

  /** returns true if the animation has finished */
  public final boolean advance(int step)
  {
    if (captured && !looping && position >= length)
    {
      // animation is captured and has reached its end
      return true;
    }

    // An overrun at a loop end carries over: at length 120, position 125 and loop start 2 give 25.
    if (position >= length)
    {
      if (looping)
      {
        position -= length;
        position += loopStart * 10;
        return false;
      }

      return true;
    }

    // advance current position by step
    position += step;

    // A looping animation never reports finishing here; wrapping happens on the next call.
    if (looping)
    {
      return false;
    }

    if (position >= length)
    {
      return true;
    }

    return false;
  }

  public final void draw(int x, int y)
  {
    renderFrame(x, y, false, null, -1, -1);
  }

  public final void drawWithFlip(int x, int y, boolean p_IsFlipped)
  {
    renderFrame(x, y, p_IsFlipped, null, -1, -1);
  }

  public final void drawWithRemap(int x, int y, short[] remap)
  {
    renderFrame(x, y, false, remap, -1, -1);
  }

  /**
   * Draws the current frame with the given position offset.
   * 
   * @param x x position on screen
   * @param y y position on screen
   * @param flip flip the image (x only)?
   * @param frameOp optional sprite remapping; frameOp[0] selects the mode:
   *            <ul>
   *            <li>0 - pairs of [sourceId, replacementId] follow; matching sprites are replaced
   *            <li>1 - one replacement base per sprite range follows; -1 hides that range
   *            </ul>
   * @param matchId sprite id that is placed at matchSlot instead of being drawn
   * @param matchSlot slot at which to place the matching sprite
   */
  public final void renderFrame(int x, int y, boolean flip, short[] frameOp, int matchId, int matchSlot)
  {
    // Cached sprites hold unflipped offsets and no remap or match, so such a draw decodes the frame
    // again.
    if (captured && !flip && frameOp == null && matchId < 0)
    {
      int count = offsetsX.length;
      for (int i = 0; i < count; ++i)
      {
        Device.drawSpriteTransformed(savedIds[i], x + offsetsX[i], y + offsetsY[i], flips[i], 0);
      }
      return;
    }

    // search all frames to find the correct one
    int index = 0;
    int frame = position;
    final short[] frameList = frameStarts;
    final int[][] descList = frameCmds;
    final int count = frameList.length;

    // Frame start stamps must be ascending; the last frame whose start is not after the position
    // is chosen.
    for (; index < count; ++index)
    {
      if (frameList[index] > frame)
      {
        break;
      }
    }
    // If the first stamp is after the position, index becomes -1 and the array access throws.
    --index;
    frame = index;

    // determine which frame to draw
    final int[] frameRef = descList[frame];

    if (frameRef == null || frameRef.length == 0)
    {
      // no frame to draw
      return;
    }

    // number of sprites in this frame
    final int spriteCount = (frameRef[0] >> 26) & 0x3F;
    short spriteId;
    boolean whole = true;
    for (int i = 0; i < spriteCount; ++i)
    {
      // show the sprite
      boolean spriteFlip = flip;
      final int spriteIndex = frameRef[i];

      final int spriteRef = (spriteIndex >> 19) & 0x7F;
      int offsetX = (spriteIndex >> 9) & 0x3FF;
      int offsetY = spriteIndex & 0x1FF;

      spriteId = this.spriteIds[spriteRef & 0x3F];

      if ((spriteRef & 0x40) != 0)
      {
        spriteFlip = !flip;
      }

      // decode the signed offsets
      offsetX = (offsetX & 0x200) != 0 ? -(offsetX & 0x1FF) : offsetX & 0x1FF;
      // The mask pattern mirrors the 10-bit x and 9-bit y encoding in load.
      offsetY = (offsetY & 0x100) != 0 ? -(offsetY & 0xFF) : offsetY & 0xFF;
      offsetX = flip ? -offsetX : offsetX;

      // position the sprites
      final int drawX = x + offsetX;
      final int drawY = y + offsetY;

      if (frameOp != null)
      {
        switch (frameOp[0])
        {
          case 0:
            final int counter = frameOp.length;
            int index2 = 1;
            do
            {
              if (index2 >= counter)
              {
                break;
              }

              // Pairs are scanned from index 1; an odd-length table whose last entry matches would
              // read past the end.
              if (frameOp[index2] == spriteId)
              {
                // remap...
                spriteId = frameOp[index2 + 1];
                break;
              }

              index2 += 2;
            }
            while (true);
            break;

          case 1:
            index2 = 0;
            do
            {
              // Mode 1 expects 11 ranges, with their bases at frameOp[1] to frameOp[11].
              if (index2 >= 11)
              {
                break;
              }

              if (spriteId >= Device.collectionIds[index2] && spriteId < Device.collectionIds[index2] + Device.imageOffsets[index2])
              {
                // remap...
                if (frameOp[index2 + 1] == -1)
                {
                  // hidden - don't draw
                  spriteId = -1;
                  break;
                }

                spriteId = (short)(frameOp[index2 + 1] + (spriteId - Device.collectionIds[index2]));
                break;
              }

              ++index2;
            }
            while (true);
            break;
        }
      }

      if (spriteId < 0)
      {
        // a sprite left out would leave a hole in the cache
        captured = whole = false;
        continue;
      }

      // The matching sprite is handed to the slot as its position instead of being drawn.
      if (spriteId == matchId)
      {
        Device.drawObjects(matchSlot, drawX, drawY);
        continue;
      }

      // Only a single-frame animation drawn without remap, match or flip is cached, after which
      // later draws use the saved data.
      if (frameOp == null && matchId < 0 && whole && frameList.length == 1 && !flip)
      {
        captured = true;

        if (offsetsX == null)
        {
          offsetsX = new short[spriteCount];
        }

        if (offsetsY == null)
        {
          offsetsY = new short[spriteCount];
        }

        if (savedIds == null)
        {
          savedIds = new short[spriteCount];
        }

        if (flips == null)
        {
          flips = new boolean[spriteCount];
        }

        savedIds[i] = spriteId;
        offsetsX[i] = (short)offsetX;
        offsetsY[i] = (short)offsetY;
        flips[i] = spriteFlip;
      }

      // render the sprite
      Device.drawSpriteTransformed(spriteId, drawX, drawY, spriteFlip, 0);
    }
  }

  /**
   * Gets the id of this animation.
   */
  public final short getId()
  {
    return id;
  }

  public final boolean isInView(int p_X, int p_Y)
  {
    int x = p_X + boundsX;
    int y = p_Y + boundsY;
    // The bounds centre is tested against a 320 by 240 area, widened by the half-size on each
    // side.
    return (x < 0 ? -x <= halfW : x - 320 < halfW) && (y < 0 ? -y <= halfH : y - 240 < halfH);
  }

  public final void updateBounds(boolean p_Deployed)
  {
    int minX = 1024;
    int minY = 1024;
    int maxX = -1024;
    int maxY = -1024;

    final short[] frameStartList = frameStarts;
    final int[][] frameCmdList = frameCmds;

    final int total = frameStartList.length;

    for (int i = 0; i < total; ++i)
    {
      final int[] frame = frameCmdList[i];
      if (frame == null || frame.length == 0)
      {
        // an empty frame leaves the bounds unchanged
        continue;
      }

      final int length = (frame[0] >> 26) & 0x3F;

      for (int index = 0; index < length; ++index)
      {
        boolean flip = p_Deployed;
        final int spriteIndex = frame[index];

        final int spriteRef = (spriteIndex >> 19) & 0x7F;
        final short spriteId = this.spriteIds[spriteRef & 0x3F];

        if (spriteId < 0)
        {
          continue;
        }

        int xPos = (spriteIndex >> 9) & 0x3FF;
        int yPos = spriteIndex & 0x1FF;

        if ((spriteRef & 0x40) != 0)
        {
          flip = !p_Deployed;
        }

        xPos = (xPos & 0x200) != 0 ? -(xPos & 0x1FF) : xPos & 0x1FF;
        yPos = (yPos & 0x100) != 0 ? -(yPos & 0xFF) : yPos & 0xFF;

        int xPos2 = p_Deployed ? -xPos : xPos;
        int anchorX = Device.getOriginX(spriteId);
        int anchorY = Device.getOriginY(spriteId);
        int imageWidth = Device.getImageWidth(spriteId);

        if (flip)
        {
          // A flipped sprite measures its anchor from the opposite edge.
          anchorX = imageWidth - anchorX;
        }

        xPos = xPos2 - anchorX;
        xPos2 = xPos + imageWidth + 1;

        final int bottom = yPos - anchorY + Device.getImageHeight(spriteId);

        if (xPos < minX)
        {
          minX = xPos;
        }

        if (yPos - anchorY < minY)
        {
          minY = yPos - anchorY;
        }

        if (xPos2 > maxX)
        {
          maxX = xPos2;
        }

        if (bottom > maxY)
        {
          maxY = bottom;
        }
      }
    }

    // Half-size and centre are stored in bytes, so extents beyond the byte range wrap around.
    int bsizeX = maxX - minX >> 1;
    int bsizeY = maxY - minY >> 1;

    boundsX = (byte)(minX + bsizeX);
    boundsY = (byte)(minY + bsizeY);

    halfW = (byte)bsizeX;
    halfH = (byte)bsizeY;
  }

}
