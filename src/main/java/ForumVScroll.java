import java.awt.Canvas;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.ImageObserver;

public final class ForumVScroll extends Canvas implements ImageObserver
{
	public Image		imgOffScreen;
	private Graphics	gOffScreen;

	private int			wOld, hOld;
	
	public double		size;
	public double		pos;
	public double		arrowInc;

	/**Total height of the scrollbar*/
	private int			hb;
	/**Height of the scroll handle*/ 
	private int			hs;
	/**Height of the non-handle part*/
	private int			hf;
	/**Y position of the top of the scroll handle*/ 
	public int			y1;
	/**Y position of the top of the scroll handle (when mouse down)*/ 
	private int			y11;
	/**Y cursor position (when mouse down). Really a boolean: is 0 if the mousedown was not on the handle*/ 
	private int			ym1;
	private int[]		polyx = new int[3];
	private int[]		polyy = new int[3];

	private boolean		fIsMsg;	//Scrollbar in the message pane or tree pane?
	private Forum		Applet;

	public ForumVScroll(Forum applet, double size, double pos, double arrowInc, 
						boolean fIsMsg)
	{
		this.Applet		= applet;
		this.size		= size;
		this.pos		= pos;
		this.arrowInc	= arrowInc;
		this.fIsMsg		= fIsMsg;
		this.ym1		= 0;
	}
		
	public void setValues(double size, double pos, double arrowInc)
	{
		this.size		= size;
		this.pos		= pos;
		this.arrowInc	= arrowInc;
		Applet.ForumUpdate(this);
	}

	/**
	 * Paint the scroll bar.
	 */
	public void paint(Graphics g)
	{
		int w = size().width;
		int h = size().height;
		
		//paint background
		g.setColor(Applet.colBgScroll);
		g.fillRect(0, 0, w, h);
		g.setColor(Applet.colFgScroll);
		
		//paint arrow boxes
		g.fillRect(0, 0, w, w);
		g.fillRect(0, h - w, w, w);
		paintRect(g, 0, 0, w, w);
		
		//paint up arrow
		g.setColor(Applet.colArrow);
		polyx[0] = 4;
		// With w=16, the arrow spans x 4..12, with its base at y=10 and its tip at y=6.
		polyy[0] = w/2 + (w - 8)/4;
		polyx[1] = w - 4;
		polyy[1] = polyy[0];
		polyx[2] = 4 + (w - 8)/2;
		polyy[2] = w/2 - (w - 8)/4;
		g.fillPolygon(polyx, polyy, 3);
		
		//paint down arrow
		paintRect(g, 0, h - w, w, w);
		g.setColor(Applet.colArrow);
		polyx[0] = 4;
		polyy[0] = h - w + w/2 - (w - 8)/4;
		polyx[1] = w - 4;
		polyy[1] = polyy[0];
		polyx[2] = 4 + (w - 8)/2;
		polyy[2] = h - w + w/2 + (w - 8)/4;
		g.fillPolygon(polyx, polyy, 3);

		//paint handle
		hb = h - 2*w;
		// size and pos are percentages. With h=200, w=16, size=25 and pos=50: hb=168, hs=42,
		// hf=126 and y1=16+63=79. The mouse handlers rely on these fields, so a paint must happen
		// before the first click.
		hs = (int)(hb*size/100.0);
		hf = hb - hs;
		y1 = w + (int)(hf*pos/100.0);
		if (size < 100.0)
		{
			g.setColor(Applet.colFgScroll);
			g.fillRect(0, y1, w, hs);
			paintRect(g, 0, y1, w, hs);
		}
	}
	
	/**
	 * Draw a raised 3D border around the given rectangle.
	 */
	private void paintRect(Graphics g, int x, int y, int w, int h)
	{
		g.setColor(Applet.colLine1);
		g.drawLine(x + 1, y + h - 1, x + w - 1, y + h - 1);
		g.drawLine(x + w - 1, y, x + w - 1, y + h - 1);
		g.setColor(Applet.colLine2);
		g.drawLine(x, y, x, y + h - 1);
		g.drawLine(x, y, x + w - 2, y);
		g.setColor(Applet.colShade1);
		g.drawLine(x + 2, y + h - 2, x + w - 2, y + h - 2);
		g.drawLine(x + w - 2, y + 1, x + w - 2, y + h - 2);
		g.setColor(Applet.colShade2);
		g.drawLine(x + 1, y + 1, x + 1, y + h - 2);
		g.drawLine(x + 1, y + 1, x + w - 3, y + 1);
	}

	/**
	 * Idem, but make the offscreen
	 * image first, if necessary.
	 */
	public void update(Graphics g)
	{
		int w = size().width;
		int h = size().height;

		// The offscreen buffer is reused until the canvas size changes.
		if (imgOffScreen==null || w!=wOld || h!=hOld)
		{
			imgOffScreen = Applet.ForumCreateImage(w, h);
			if (gOffScreen != null) gOffScreen.dispose();
			gOffScreen = imgOffScreen.getGraphics();
			hOld = h;
			wOld = w;
		}
		paint(gOffScreen);
		Applet.ForumDrawImage(g, imgOffScreen, 0, 0, this);
	}

	/**
	 * The user has pressed a mouse button.
	 * Figure out what to do now.
	 */
	public boolean mouseDown(Event evt, int x, int y)
	{
		// When size is 100 or more, no handle is drawn and clicks do nothing.
		if (size >= 100.0)
			return true;
			
		int w = size().width;
		int h = size().height;
			
		// Zero here tells mouseDrag that this press did not start on the handle.
		this.ym1 = 0;

		if (y > y1 && y < y1 + hs)
		{
			y11 = y1;
			// This is always positive because y > y1 >= w, so mouseDrag treats it as an active
			// drag.
			ym1 = y;
		}
		else if (y < w)
		{
			// The arrow step is arrowInc percent of the free track, not of the content.
			y1 -= (int)(hf*arrowInc/100.0);
			recalc();
		}
		else if (y > h - w)
		{
			y1 += (int)(hf*arrowInc/100.0);
			recalc();
		}
		else if (y > w && y < y1)
		{
			// A click in the track moves the handle by one handle height.
			y1 -= hs;
			recalc();
		}
		else if (y > y1 + hs && y < h - w)
		{
			y1 += hs;
			recalc();
		}
		return true;
	}
	
	/**
	 * The user is dragging the scrollbar.
	 * Move the scrollbar and redraw.
	 */
	public boolean mouseDrag(Event evt, int x, int y)
	{
		if (ym1<=0) 
			return true;

		//calculate new position of scrollbar...
		y1 = y11 + (y - ym1);
		recalc();
		return true;
	}
	
	/**
	 * The scrollbar has been moved to a new position,
	 * so inform the client program.
	 */
	private void recalc()
	{
		int w = size().width;

		//don't let scrollbar move past its bounds
		if (y1 < w) 
			y1 = w;
		if (y1 >= w + hf)
			y1 = w + hf;
		pos = ((y1 - w)*100.0)/hf;
		if (pos<0.0)
			pos=0.0;
		if (pos>100.0)
			pos=100;
		Applet.ForumUpdate(this);
		// Only the pane that owns this scrollbar is repainted.
		if (fIsMsg)
			Applet.message.repaint();	//Message panel
		else Applet.tree.repaint();		//Tree panel
	}
}
