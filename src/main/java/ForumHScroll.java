/*
 * Draws a horizontal scrollbar on a canvas and turns mouse clicks and drags into a position
 * percentage. size is the thumb's share of the track and pos is its offset, both from 0 to 100.
 * paint derives the pixel fields x1, ws and wf from them, so it must have run before any mouse
 * handler uses those fields. recalc maps the thumb pixel back to pos, then calls the Forum's
 * ForumUpdate and repaints the message or tree view.
 */
import java.awt.Canvas;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.ImageObserver;

/*
 * class ForumHScroll
 *
 *   optimized horizontal scrollbar
 *
 */

public final class ForumHScroll extends Canvas implements ImageObserver {
  public Image imgOffScreen;
  private Graphics gOffScreen;
  private int wOld, hOld;
  public double size;
  public double pos;
  public double arrowInc;
  public int x1;
  /**
   * Track width between the arrows, thumb width and the free travel wb - ws, all in pixels,
   * recomputed on every paint.
   */
  private int wb, ws, wf;
  /**
   * x11 is the thumb's x1 when a drag began and xm1 the mouse x at that moment; an xm1 of 0 means
   * no drag is in progress.
   */
  private int x11, xm1;
  private int[] polyx = new int[3];
  private int[] polyy = new int[3];
  private boolean fIsMsg;
  private Forum Applet;

  /*
   * constructor, initialisation
   */

  public ForumHScroll(Forum a, double s, double p, double ai, boolean isMsg)
  {
    Applet     = a;
    size       = s;
    pos        = p;
    arrowInc   = ai;
    fIsMsg     = isMsg;
    xm1        = 0;
  }

  /*
   * setValues
   */

  public void setValues(double s, double p, double ai)
  {
    size       = s;
    pos        = p;
    arrowInc   = ai;

    Applet.ForumUpdate(this);
  }

  /*
   * paint
   */

  public void paint(Graphics g)
  {
    int w = this.size().width;
    int h = this.size().height;
    // x2 = w - h leaves an h-wide square at the right end that gets only background; the right
    // arrow sits just left of it.
    int x2 = w - h;

    g.setColor(Applet.colBgScroll);
    g.fillRect(0, 0, x2 + h, h);

    // pfeil 1
    g.setColor(Applet.colFgScroll);
    g.fillRect(0, 0, h, h);
    g.fillRect(x2 - h, 0, h, h);

    // 3D look
    paintRect(g, 0, 0, h, h);

    g.setColor(Applet.colArrow);
    // Left-pointing triangle centred in the first square; with h=16 the vertices are (10,4),
    // (10,12) and (6,8).
    polyx[0] = (h / 2) + ((h - 8) / 4);
    polyy[0] = 4;
    polyx[1] = polyx[0];
    polyy[1] = h - 4;
    polyx[2] = (h / 2) - ((h - 8) / 4);
    polyy[2] = 4 + ((h - 8) / 2);
    g.fillPolygon(polyx, polyy, 3);

    // pfeil 2
    paintRect(g, x2 - h, 0, h, h);

    g.setColor(Applet.colArrow);
    polyx[0] = x2 - h + (h / 2) - ((h - 8) / 4);
    polyy[0] = 4;
    polyx[1] = polyx[0];
    polyy[1] = h - 4;
    polyx[2] = x2 - h + (h / 2) + ((h - 8) / 4);
    polyy[2] = 4 + ((h - 8) / 2);
    g.fillPolygon(polyx, polyy, 3);

    // groessermit 2 pfeilen!!!
    wb = x2 - (2 * h);
    // With w=200 and h=16, wb is 152; size 25 gives ws=38 and wf=114; pos 50 gives x1=16+57=73.
    ws = (int) (wb * size / 100);
    wf = wb - ws;
    x1 = h + (int) (wf * pos / 100);

    // inner dingens
    if(this.size < 100) {
      g.setColor(Applet.colFgScroll);
      g.fillRect(x1, 0, ws, h);

      paintRect(g, x1, 0, ws, h);
    }
  }

  /*
   * paintRect
   */

  private void paintRect(Graphics g, int x, int y, int w, int h)
  {
    g.setColor(Applet.colLine1);
    g.drawLine(x + 1, y + h - 1, x + w - 1, y + h - 1);
    g.drawLine(x + w - 1, y + 1, x + w - 1, y + h - 1);

    g.setColor(Applet.colLine2);
    g.drawLine(x, y, x, y + h - 1);
    g.drawLine(x, y, x + w - 1, y);

    g.setColor(Applet.colShade1);
    g.drawLine(x + 2, y + h - 2, x + w - 2, y + h - 2);
    g.drawLine(x + w - 2, y + 2, x + w - 2, y + h - 2);

    g.setColor(Applet.colShade2);
    g.drawLine(x + 1, y + 1, x + 1, y + h - 2);
    g.drawLine(x + 1, y + 1, x + w - 2, y + 1);
  }

  /*
   * update
   */

  public void update(Graphics g)
  {
    int w = this.size().width;
    int h = this.size().height;

    // The offscreen image is rebuilt only on first use or after a resize, and the old Graphics is
    // disposed first.
    if(imgOffScreen == null || w != wOld || h != hOld) {
      imgOffScreen = Applet.ForumCreateImage(w, h);
      if(gOffScreen != null) gOffScreen.dispose();
      gOffScreen   = imgOffScreen.getGraphics();
      hOld         = h;
      wOld         = w;
    }

    paint(gOffScreen);
    Applet.ForumDrawImage(g, imgOffScreen, 0, 0, this);
  }

  /*
   * mouseDown
   */

  public boolean mouseDown(Event evt, int x, int y)
  {
    int w = this.size().width;
    int h = this.size().height;
    int x2 = w - h;

    if(this.size >= 100)
      return true;

    xm1 = 0;

    // Hit-test order: the thumb starts a drag, the arrows step by arrowInc percent of wf, and the
    // track either side of the thumb pages by one thumb width.
    if(x > x1 && x < x1 + ws) {
      x11 = x1;
      xm1 = x;
    }
    else if(x < h) {
      x1 -= (int) (wf * arrowInc / 100);
      recalc();
    }
    else if(x > x2 - h && x < x2) {
      x1 += (int) (wf * arrowInc / 100);
      recalc();
    }
    else if(x > h && x < x1) {
      x1 -= ws;
      recalc();
    }
    else if(x > x1 + ws && x < x2 - h) {
      x1 += ws;
      recalc();
    }

    return true;
  }

  /*
   * mouseDrag
   */

  public boolean mouseDrag(Event evt, int x, int y)
  {
    if(xm1 <= 0)
      return true;

    // The thumb follows the mouse offset from where the drag began; recalc then clamps it.
    x1 = x11 + (x - xm1);
    recalc();

    return true;
  }

  /*
   * recalc
   */

  private void recalc()
  {
    int h = this.size().height;

    // Clamps the thumb to [h, h+wf] before mapping back, so x1=73 with h=16 and wf=114 gives
    // pos=50.
    if(x1 < h)
      x1 = h;
    if(x1 >= h + wf)
      x1 = h + wf;

    pos = 1.0 * (x1 - h) * 100 / wf;

    if(pos < 0)
      pos = 0;
    if(pos > 100)
      pos = 100;

    Applet.ForumUpdate(this);

    // fIsMsg, fixed in the constructor, picks the view this bar scrolls.
    if (fIsMsg)
      Applet.message.repaint();
    else
      Applet.tree.repaint();
  }
}
