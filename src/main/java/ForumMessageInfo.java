/*
 * Draws the bar above the message with the title and author of Applet.tree.itemSelected and two
 * icons for the author's e-mail and homepage. Each icon is enabled only when the item has the
 * matching URL. paint stores the icon positions x1 and x2 from the current width, and mouseMove
 * and mouseDown hit-test against those stored values. Hovering an enabled icon sets iSelected,
 * which makes paint draw a frame and a tooltip, and clicking opens the URL in the "Forum" target;
 * update double-buffers the bar.
 */
import java.awt.Canvas;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.image.ImageObserver;
import java.net.URL;

public final class ForumMessageInfo extends Canvas implements ImageObserver
{

	public Image imgOffScreen;
	private Graphics gOffScreen;

	private int wOld, hOld;

	private Forum Applet;
	/**
	 * -1 for none, 1 for the e-mail icon, 2 for the homepage icon.
	 */
	private int iSelected;

	public MediaTracker tracker;

	private Image imgEMail, imgURL;
	private Image imgEMailDisabled, imgURLDisabled;

	/**
	 * Left edges of the homepage (x1) and e-mail (x2) icons, valid after the first paint.
	 */
	private int x1, x2;


	public ForumMessageInfo( Forum applet )
	{
		Applet = applet;

		iSelected = -1;


		// waitForAll blocks the constructor until the four icons finish loading; any exception is
		// swallowed so construction continues.
		tracker = new MediaTracker( this );

		try
		{
			URL urlEMail = new URL( Applet.getCodeBase(), "ForumEMail.gif" );
			imgEMail = Applet.getImage( urlEMail );
			tracker.addImage( imgEMail, 0 );

			URL urlURL = new URL( Applet.getCodeBase(), "ForumURL.gif" );
			imgURL = Applet.getImage( urlURL );
			tracker.addImage( imgURL, 1 );

			URL urlEMailDisabled = new URL( Applet.getCodeBase(), "ForumEMailDisabled.gif" );
			imgEMailDisabled = Applet.getImage( urlEMailDisabled );
			tracker.addImage( imgEMailDisabled, 1);

			URL urlURLDisabled = new URL( Applet.getCodeBase(), "ForumURLDisabled.gif" );
			imgURLDisabled = Applet.getImage( urlURLDisabled );
			tracker.addImage( imgURLDisabled, 1 );

			tracker.waitForAll();
		}
		catch( Exception err )
		{
		}
	}



	public void paint( Graphics g )
	{
		int w = size().width;
		int h = size().height;

		// Background and border
		g.setColor( Applet.colFgIconbar );
		g.fillRect( 0, 0, w, h );

		g.setColor( Applet.colShade1 );
		g.drawLine( 0, h-1, w-1, h-1 );

		// Strings
		g.setFont( Applet.fontMsg );
		g.setColor( Applet.colTreeText );
		g.drawString( "Title", 8, 15 );
		g.drawString( "Author", 8, 31 );

		// Labels are laid out from the right edge: "Homepage" ends 40 px before it, and "E-Mail"
		// ends 48 px before "Homepage" starts.
		int nWidth = w - 40;
		nWidth -= Applet.FMMsg.stringWidth( "Homepage" );
		g.drawString( "Homepage", nWidth, 31 );

		nWidth -= 48;
		nWidth -= Applet.FMMsg.stringWidth( "E-Mail" );
		g.drawString( "E-Mail", nWidth, 31 );

		// selected
		if( Applet.tree.itemSelected != null )
		{
			g.drawString( Applet.tree.itemSelected.name, 60, 31 );
		}
		g.setFont( Applet.fontTree );
		if( Applet.tree.itemSelected != null )
		{
			g.drawString( Applet.tree.itemSelected.text, 60, 15 );
		}

		// Images
		x1 = w - 37 + 3;
		if( Applet.tree.itemSelected!=null && Applet.tree.itemSelected.urlHomepage!=null )
		{
			Applet.ForumDrawImage( g, imgURL, x1, 7, this );
		}
		else
		{
			Applet.ForumDrawImage( g, imgURLDisabled, x1, 7, this );
		}

		x2 = x1 - 6 - 42;
		x2 -= Applet.FMMsg.stringWidth( "Homepage" );
		if( Applet.tree.itemSelected!=null && Applet.tree.itemSelected.urlEMail!=null )
		{
			Applet.ForumDrawImage( g, imgEMail, x2, 7, this );
		}
		else
		{
			Applet.ForumDrawImage( g, imgEMailDisabled, x2, 7, this );
		}

		// Popup-Text
		if( iSelected>0 )
		{
			String strText = "";
			int x = 0;

			switch( iSelected )
			{
				case 1:		x = x2 - 2;
							strText = "Send email to author";
							break;
				case 2:		x = x1 - 2;
							strText = "Open author's homepage";
							break;
			}
			g.setColor( Applet.colShade2 );
			g.drawLine( x, 0, x + 27, 0 );
			g.drawLine( x, 0, x, h - 3 );
			g.setColor( Applet.colShade1 );
			g.drawLine( x + 28, 0, x + 28, h - 2 );
			g.drawLine( x, h - 2, x + 28, h - 2 );

			int wPopup = Applet.FMHelp.stringWidth( strText );
			x -= wPopup;

			g.setColor( Applet.colShade1 );
			// A shadow one pixel down-right is drawn first, then the background and outline over
			// it.
			g.fillRoundRect( x - 1, 1, wPopup + 6, 13, 10, 10 );
			g.setColor( Applet.colHelpBg );
			g.fillRoundRect( x - 2, 2, wPopup + 6, 13, 10, 10 );
			g.setColor( Applet.colMsg );
			g.drawRoundRect( x - 2, 2, wPopup + 6, 13, 10, 10 );

			g.setFont( Applet.fontHelp );
			g.drawString( strText, x + 1, 12 );
		}
	}


	public void update( Graphics g )
	{
		int w = size().width;
		int h = size().height;

		if( imgOffScreen == null || w != wOld || h != hOld )
		{
			imgOffScreen = Applet.ForumCreateImage( w, h );
			if( gOffScreen != null ) gOffScreen.dispose();
			gOffScreen = imgOffScreen.getGraphics();

			hOld = h;
			wOld = w;
		}

		paint( gOffScreen );

		Applet.ForumDrawImage( g, imgOffScreen, 0, 0, this );
	}


	/**
	 * Each icon answers within 24 px from its left edge and y 2 to 36, only if its URL exists; the
	 * e-mail icon is checked first.
	 */
	public boolean mouseDown( Event evt, int x, int y )
	{
		// Open homepage/e-mail of the author
		if( x>=x2 && x<=x2+24 && y>=2 && y<=36 &&
			Applet.tree.itemSelected!=null && Applet.tree.itemSelected.urlEMail!=null )
		{
			Applet.getAppletContext().showDocument( Applet.tree.itemSelected.urlEMail, "Forum" );
		}
		else if( x>=x1 && x<=x1+24 && y>=2 && y<=36 &&
			Applet.tree.itemSelected!=null && Applet.tree.itemSelected.urlHomepage!=null )
		{
			Applet.getAppletContext().showDocument( Applet.tree.itemSelected.urlHomepage, "Forum" );
		}
		return true;
	}



	public boolean mouseMove( Event evt, int x, int y )
	{
		// Uses the same boxes as mouseDown and repaints only when the hovered icon changes.
		int oldSelected = iSelected;

		if( x>=x2 && x<=x2+24 && y>=2 && y<=36 &&
			Applet.tree.itemSelected!=null && Applet.tree.itemSelected.urlEMail!=null )
		{
			iSelected = 1;
		}
		else if( x>=x1 && x<=x1+24 && y>=2 && y<=36 &&
			 	 Applet.tree.itemSelected!=null && Applet.tree.itemSelected.urlHomepage!=null )
		{
			iSelected = 2;
		}
		else
		{
			iSelected = -1;
		}

		if( iSelected!=oldSelected )
		{
			repaint();
		}

		return true;
	}

	public boolean mouseExit( Event evt, int x, int y )
	{
		// Hides the tooltip when the pointer leaves.
		if( iSelected!=-1 )
		{
			iSelected = -1;
			repaint();
		}

		return true;
	}


}
