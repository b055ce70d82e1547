/*
 * STAND-IN for the outside "More Games" ad component (an ad service that the game embeds as a
 * screen). There is no ad service here, no network and no ads: given content (the "moregames"
 * resource, a blank placeholder), the component is available and loads at once, shows a plain
 * black screen, takes the keys, and stops on the back key (right soft key). ArenaScreen extends it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Widget
{

  private int m_Width;

  private int m_Height;

  private byte[] m_Content;

  private boolean m_Running;

  /** w, h: the screen size the component may use */
  public Widget(int w, int h)
  {
    m_Width = w;
    m_Height = h;
  }

  /** Called once the content is loaded. Subclasses hook in here. */
  protected void onLoad()
  {
  }

  /** Starts the component; false without content. Loading is immediate, so onLoad runs here. */
  public boolean init()
  {
    if (!isAvailable())
    {
      return false;
    }
    m_Running = true;
    onLoad();
    return true;
  }

  public void update()
  {
  }

  /** a plain screen */
  public void paint(Graphics g)
  {
    g.setColor(0);
    g.fillRect(0, 0, m_Width, m_Height);
  }

  public boolean isRunning()
  {
    return m_Running;
  }

  /** message for the component (the game sends "MAIN_MENU"); the plain screen needs none */
  public void queueMessage(String message)
  {
  }

  /** objects the component draws with (the game gives fonts); the plain screen draws no text */
  public void setItems(Object[] items)
  {
  }

  /** the component's content (the game gives the "moregames" resource; missing, it is empty) */
  public void setContent(byte[] content)
  {
    m_Content = content;
  }

  /** true once it has content */
  public boolean isAvailable()
  {
    return m_Content != null && m_Content.length > 0;
  }

  /** Handles a key while running (1: used); the back key (-7) stops the component. */
  public int processKey(int keyCode)
  {
    if (!m_Running)
    {
      return 0;
    }
    if (keyCode == -7)
    {
      m_Running = false;
    }
    return 1;
  }

  public boolean isFinished()
  {
    return !m_Running;
  }

}
