/*
 * STAND-IN for the outside "More Games" ad component (an ad service that the game embeds as a
 * screen). There is no ad service here: the component is never available, so the main menu hides
 * its More Games item, init fails and nothing runs or draws. ArenaScreen extends it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Widget
{

  /** w, h: the screen size the component may use */
  public Widget(int w, int h)
  {
  }

  /** Called once the content is loaded; never, without a service. Subclasses hook in here. */
  protected void onLoad()
  {
  }

  /** Starts the component; false, since there is no service to start. */
  public boolean init()
  {
    return false;
  }

  public void update()
  {
  }

  public void paint(Graphics g)
  {
  }

  public boolean isRunning()
  {
    return false;
  }

  /** message for the component (the game sends "MAIN_MENU"); nothing receives it */
  public void queueMessage(String message)
  {
  }

  /** objects the component draws with (the game gives fonts); not used without a service */
  public void setItems(Object[] items)
  {
  }

  /** the component's content (the game gives the "moregames" resource); not used here */
  public void setContent(byte[] content)
  {
  }

  /** false: no ad service, so the game hides More Games */
  public boolean isAvailable()
  {
    return false;
  }

  /** Handles a key; 1 when used. Always 0: nothing runs. */
  public int processKey(int keyCode)
  {
    return 0;
  }

  public boolean isFinished()
  {
    return true;
  }

}
