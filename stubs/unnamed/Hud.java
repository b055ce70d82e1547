/*
 * STAND-IN for the "More Games" component (the maker's ad service), which can't be had: no ads,
 * no network. It only keeps the data it is given: the /moregames data enables it (without it the
 * menu item stays hidden). When enabled, a run shows a black screen until a key is pressed.
 */
package unnamed;

public final class Hud {

    private boolean enabled;

    private boolean pending;

    public void setFonts(Object[] fonts) {
    }

    public void setMoreGames(byte[] data) {
        enabled = data != null;
    }

    public void setFlags(int flags) {
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void load(String menu) {
        pending = true;
    }

    public boolean isPending() {
        return pending;
    }

    public void run() {
    }

    public void keyPressed(int flag) {
        pending = false;
    }

    public void paint(CodeWriter g) {
        g.setColor(0);
        g.fillRect(0, 0, 128, 128);
    }
}
