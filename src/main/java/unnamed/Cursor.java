package unnamed;

/**
 * An animation state: sprite, frame, time into the frame and play flags (2 playing, 4 loop,
 * 8 reverse). It is painted at the screen centre.
 */
final class Cursor {

    short labelCode;

    int frame;

    int timer;

    int flags;

    void paint(CodeWriter g) {
        CodeOps.drawSprite(g, labelCode, frame, 64, 64);
    }
}
