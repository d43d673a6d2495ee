import java.awt.Canvas;
import java.awt.Color;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.ImageObserver;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Vector;

public final class ForumMessage extends Canvas implements ImageObserver
{

	/**
	 * Buffer used by update, sized to the canvas and rebuilt only when the size differs from
	 * wOld/hOld.
	 */
	public Image imgOffScreen;
	private Graphics gOffScreen;

	/**
	 * Whole rendered message, never smaller than the canvas; paint draws it at (xOff, yOff).
	 */
	private Image imgMsg;
	private Graphics gMsg;

	private int wOld;
	private int hOld;
	/**
	 * Size of imgMsg from paintMessage; paint scales the scroll percentages by how far these
	 * exceed the canvas size.
	 */
	public int wMsg, hMsg;

	/**
	 * Zero or negative offsets set in paint and reused by mouseMove, so hit testing matches the
	 * last painted position.
	 */
	private int xOff, yOff;

	private Forum Applet;

	public boolean fLoading, fError;
	public String strError;

	/**
	 * ForumLink entries in image coordinates for the current message, cleared and rebuilt on every
	 * paintMessage call.
	 */
	public Vector links;
	/**
	 * Link under the mouse, or null; paint underlines it and mouseDown opens it.
	 */
	public ForumLink activeLink;

	private ForumTreeItem item;



	public ForumMessage( Forum applet )
	{
		Applet = applet;

		xOff = 0;
		yOff = 0;

		links = new Vector();

		fLoading = false;
		fError = false;
		strError = "";
	}



	public void paintMessage( String strMsg )
	{
		int lineBreak = 0;
		int lineBreak2 = 0;
		hMsg = 0;
		wMsg = 0;

		links.removeAllElements();

		// calculate buffersize
		while( lineBreak != -1 )
		{
			String strLine;
			lineBreak = strMsg.indexOf( '\n', lineBreak2 );

			if( lineBreak != -1 )
			{
				strLine = strMsg.substring( lineBreak2, lineBreak );
				lineBreak2 = lineBreak + 1;
			}
			else
			{
				strLine = strMsg.substring( lineBreak2 );
			}

			wMsg = Math.max( wMsg, Applet.FMMsg.stringWidth( strLine ) + 4 + 4 );
			hMsg += Applet.FMMsg.getHeight();
		}
		// 4 px margin above and below the text.
		hMsg += 8;

		// Raising to the canvas size lets the background fill cover the whole visible area for
		// short messages.
		wMsg = Math.max( size().width, wMsg );
		hMsg = Math.max( size().height, hMsg );

		imgMsg = Applet.ForumCreateImage( wMsg, hMsg );
		if( gMsg!=null ) gMsg.dispose();
		gMsg = imgMsg.getGraphics();

		// paint text
		gMsg.setColor( Applet.colMsgBg );
		gMsg.fillRect( 0, 0, wMsg, hMsg );
		gMsg.setColor( Applet.colMsg );
		gMsg.setFont( Applet.fontMsg );

		lineBreak = 0;
		lineBreak2 = 0;
		int x = 4;
		int y = 4 + Applet.FMMsg.getMaxAscent();

		while( lineBreak != -1 )
		{
			String strLine;
			lineBreak = strMsg.indexOf( '\n', lineBreak2 );

			if( lineBreak != -1 )
			{
				strLine = strMsg.substring( lineBreak2, lineBreak );
				lineBreak2 = lineBreak + 1;
			}
			else
			{
				strLine = strMsg.substring( lineBreak2 );
			}

			String strLowerCase = strLine.toLowerCase();

			// print URL's and generate ForumLink objects
			int textIndex = strLowerCase.indexOf( "http://" );

			while( textIndex >= 0 )
			{
				// indexOf returns -1 when no space follows, which is <= textIndex, so the link
				// then runs to the end of the line.
				int endIndex = strLowerCase.indexOf( ' ', textIndex ), endIndex2;
				String strLink;

				if( endIndex <= textIndex )
				{
					strLink = strLine.substring( textIndex );
					endIndex = strLowerCase.length();
				}
				else
				{
					strLink = strLine.substring( textIndex, endIndex );
				}

				endIndex2 = endIndex;

				// strip away obviously invalid characters just as SPACE will do
				int slen = strLink.length();
				char sChar = strLink.charAt( slen-1 );
				
				while( slen>5 && ",.;-_#'+*!\"\u00a7$%&()=?<>|\\".indexOf(sChar)!=-1 )
				{
					endIndex2--;
					slen--;
					sChar = strLink.charAt( slen-1 );
				}

				String strLink2 = strLine.substring( textIndex, endIndex2 );


				ForumLink sLink = new ForumLink();
				sLink.strLink = strLink2;
				sLink.link = Applet.getURL( strLink2 );
				// Box edges are measured from the line start with the message font plus the 4 px
				// left margin, and the box spans from ascent above to descent below the baseline.
				sLink.x1 = 4 + Applet.FMMsg.stringWidth( strLine.substring( 0, textIndex ) );
				sLink.x2 = 4 + Applet.FMMsg.stringWidth( strLine.substring( 0, endIndex2 ) );
				sLink.y1 = y - Applet.FMMsg.getAscent();
				sLink.y2 = y + Applet.FMMsg.getDescent();
				sLink.y = y;

				// Only strings for which getURL returns a URL become links; the rest stay plain
				// text.
				if( sLink.link!=null )
				{
					links.addElement( sLink );
				}

				// Searching from textIndex+1 finds further links on the same line.
				textIndex = strLowerCase.indexOf( "http://", textIndex+1 );
			}


			// print E-mail addresses and generate ForumLink objects
			textIndex = strLowerCase.indexOf( "@" );

			while( textIndex >= 0 )
			{
				int nStartIndex;
				// Walks back from the character before '@' to the previous space or the line
				// start, then steps past the space.
				int endIndex = Math.max( textIndex-1, 0 );
				char sChar;

				// find first char of current word
				while(strLowerCase.charAt( endIndex )!=' ' && endIndex>0 ) endIndex--;
				if( strLowerCase.charAt( endIndex )==' ' ) endIndex++;

				// strip away obviously invalid characters just as SPACE will do
				nStartIndex = endIndex;
				sChar = strLowerCase.charAt( nStartIndex );
				
				// Leading punctuation is skipped, stopping at the '@' at the latest.
				while( nStartIndex<textIndex && ",.;-_#'+*!\"\u00a7$%&()=?<>|\\".indexOf( sChar )!=-1 )
				{
					nStartIndex++;
					sChar = strLowerCase.charAt( nStartIndex );
				}

				endIndex = strLowerCase.indexOf( ' ', textIndex );
				String strLink;

				if( endIndex <= textIndex )
				{
					strLink = strLine.substring( nStartIndex );
					endIndex = strLowerCase.length();
				}
				else
				{
					strLink = strLine.substring( nStartIndex, endIndex );
				}

				// strip away obviously invalid characters just as SPACE will do
				int nEndIndex = endIndex;
				int slen = strLink.length();
				char sChar2 = strLink.charAt( slen-1 );
				
				while( slen>5 && ",.;-_#'+*!\"\u00a7$%&()=?<>|\\".indexOf(sChar2)!=-1 )
				{
					nEndIndex--;
					slen--;
					sChar2 = strLink.charAt( slen-1 );
				}

				String strLink2 = strLine.substring( nStartIndex, nEndIndex );

				// check whether "@" is located before "."s, else the string is not an E-Mail address
				int atIndex = strLink2.indexOf('@');
				if( atIndex<strLink2.indexOf('.',atIndex+1) )
				{
					ForumLink sLink = new ForumLink();
					sLink.strLink = strLink2;
					// The mailto scheme lets mouseDown pass it to showDocument like a web link.
					sLink.link = Applet.getURL( "mailto:"+strLink2 );
					sLink.x1 = 4 + Applet.FMMsg.stringWidth( strLine.substring( 0, nStartIndex ) );
					sLink.x2 = 4 + Applet.FMMsg.stringWidth( strLine.substring( 0, nEndIndex ) );
					sLink.y1 = y - Applet.FMMsg.getAscent();
					sLink.y2 = y + Applet.FMMsg.getDescent();
					sLink.y = y;

					if( sLink.link!=null )
					{
						links.addElement( sLink );
					}
				}

				textIndex = strLowerCase.indexOf( "@", textIndex+1 );
			}


			// The whole line is drawn in the message colour first; link text is drawn over it
			// afterwards.
			gMsg.drawString( strLine, x, y );
			y += Applet.FMMsg.getHeight();
		}


		// draw links
		gMsg.setColor( Applet.colLink );

		for( int i=0; i<links.size(); i++ )
		{
			ForumLink sLink = (ForumLink)(links.elementAt( i ));

			gMsg.drawString( sLink.strLink, sLink.x1, sLink.y );
		}
	}



	/**
	 * When neither loading nor error is set, scroll positions are treated as percentages of the
	 * overflow: wMsg 500, width 300, pos 50 gives xOff = -100.
	 */
	public void paint( Graphics g )
	{
		int w = size().width;
		int h = size().height;

		if( fLoading )
		{
			g.setColor( Applet.colMsgBg );
			g.fillRect( 0, 0, w, h );
			g.setColor( Applet.colMsg );
			g.setFont( Applet.fontMsg );
			g.drawString( "Loading message ...", (w-Applet.FMMsg.stringWidth("Loading message ...")) / 2, h / 2 );
			return;
		}

		if( fError )
		{
			g.setColor( Applet.colMsgBg );
			g.fillRect( 0, 0, w, h );
			g.setColor( Color.red );
			g.setFont( Applet.fontMsg );
			g.drawString( "Error", (w-Applet.FMMsg.stringWidth("Error")) / 2, h / 2 );
			// The server or exception text goes 14 px below "Error".
			g.drawString( strError, (w-Applet.FMMsg.stringWidth(strError)) / 2, h/2+14 );
			return;
		}

		xOff = (int)( (wMsg-size().width) * -Applet.hscrollMsg.pos / 100.0 );
		yOff = (int)( (hMsg-size().height) * -Applet.vscrollMsg.pos / 100.0 );

		Applet.ForumDrawImage( g, imgMsg, xOff, yOff, this );

		if( activeLink != null )
		{
			g.setColor( Applet.colLink );
			// The underline sits one pixel above the bottom of the link box, shifted by the same
			// offsets as the image.
			g.drawLine( activeLink.x1 + xOff, activeLink.y2 + yOff - 1, activeLink.x2 + xOff, activeLink.y2 + yOff - 1 );
		}
	}



	/**
	 * Skips the default background clear and paints into the buffer, which is then drawn in one
	 * call.
	 */
	public void update( Graphics g )
	{
		int w = size().width;
		int h = size().height;

		if( imgOffScreen==null || w!=wOld || h!=hOld )
		{
			imgOffScreen = Applet.ForumCreateImage( w, h );
			if( gOffScreen!=null ) gOffScreen.dispose();
			gOffScreen = imgOffScreen.getGraphics();

			hOld = h;
			wOld = w;
		}


		paint( gOffScreen );

		Applet.ForumDrawImage( g, imgOffScreen, 0, 0, this );
	}



	/**
	 * Starting a load clears the error flag; the info bar is repainted and this canvas is passed
	 * to Applet.ForumUpdate.
	 */
	public void setLoading( boolean flag )
	{
		fLoading = flag;
		if( fLoading )
		{
			fError = false;
		}
		Applet.messageInfo.repaint();
		Applet.ForumUpdate( this );
	}



	/**
	 * Must be called before loadMessage, which reads item.id and writes item.msg; a null item ends
	 * each attempt in the "internal error" branch.
	 */
	public void setItem( ForumTreeItem iItem )
	{
		item = iItem;
	}



	/**
	 * Clears the image and resets both scrollbars before fetching, and always returns 0.
	 */
	public final int loadMessage()
	{
		setLoading( true );
		String strURL;
		paintMessage( "" );

		Applet.hscrollMsg.setValues( 100.0, 0.0, 100.0 );
		Applet.vscrollMsg.setValues( 100.0, 0.0, 100.0 );
		Applet.hscrollMsg.repaint();
		Applet.vscrollMsg.repaint();

		// This local shadows the field: it drives the retries, and the field is set only after all
		// attempts fail.
		boolean fError = true;
		int nLoopCount = 0;

		// At most three attempts; Applet.wait(250) runs after every attempt, including a
		// successful one.
		while( ++nLoopCount <= 3 && fError )
		{
			fError = false;
			DataInputStream dis = null;

			try
			{
				boolean bReadMessage = false;
				String strMsg = "";
				// Query path relative to the applet code base, carrying the forum name,
				// ACTION=GETMSG and the item id.
				strURL = "/"+Applet.cgidir+"/"+Applet.cginame+"?NAME="+Applet.name+"&ACTION=GETMSG&ID="+item.id;
				URL urlData = new URL( Applet.getCodeBase(), strURL );
				if( urlData != null )
				{
					URLConnection connData = urlData.openConnection();
					if( connData != null )
					{
						connData.setUseCaches( false );
						dis = new DataInputStream( connData.getInputStream() );
						if( dis != null )
						{
							String strLine;
							while( (strLine=dis.readLine()) != null )
							{
								if( !bReadMessage )
								{
									if( strLine.indexOf("--begin message--")!=-1 )
									{
										bReadMessage = true;
									}
								}
								else
								{
									// Empty lines and single-character lines, such as a lone ':',
									// are skipped.
									if( strLine.length()<=1 )
									{
										continue;
									}

									// A line starting with '=' carries an error text; reading
									// stops and this attempt counts as failed.
									if( strLine.charAt(0)=='=' )
									{
										fError = true;
										strError = strLine.substring(1);

										paintMessage( "" );
										repaint();
										break;
									}
									else
									{
										if( strLine.charAt(0)==':' )
										{
											// Decoded ':' lines are joined with no separator;
											// lines with other prefixes are ignored.
											strMsg = strMsg + Applet.decodeLine( strLine.substring(1) );
										}
									}
								}
							}
							dis.close();
							dis = null;
						}
						connData = null;
					}
					// Written even after an '=' line, holding what was collected so far; a
					// response without the marker yields an empty message and counts as success.
					item.msg = strMsg;
				}
				else
				{
					fError = true;
					strError = "communication error (invalid CGI script address)";
				}
			}
			catch( IOException err )
			{
				System.out.println( err.toString() );
				fError = true;
				strError = "communication error ("+err.toString()+")";
			}
			catch( Exception err )
			{
				System.out.println( err.toString() );
				fError = true;
				strError = "internal error ("+err.toString()+")";
			}
			finally
			{
				// a failed attempt closes its stream too
				try { if( dis!=null ) dis.close(); } catch( IOException err ) { }
			}

			Applet.wait( 250 );
		}

		// After the last failure the canvas shows the error state over an empty image.
		if( fError )
		{
			this.fError = true;

			paintMessage( "" );
			repaint();
		}
		else
		{
			strError = "";
		}

		setLoading( false );

		if( !this.fError )
		{
			// The tree receives the item only after a successful load.
			Applet.tree.showMessage( item );
		}

		return 0;
	}



	public boolean mouseDown( Event evt, int x, int y )
	{
		// Open Link
		if( activeLink!=null )
		{
			// Opens the highlighted link in the target named "Forum".
			Applet.getAppletContext().showDocument( activeLink.link, "Forum" );
		}
		return true;
	}



	/**
	 * Mouse coordinates are turned into image coordinates by removing the offsets; boxes are
	 * inclusive, the first match wins, and repaint happens only when the active link changes.
	 */
	public boolean mouseMove( Event evt, int x, int y )
	{
		ForumLink oldLink = activeLink;

		int i=0;
		boolean fOnLink = false;

		while( i<links.size() )
		{
			ForumLink sLink = (ForumLink)(links.elementAt( i ));
			if( x-xOff>=sLink.x1 && x-xOff<=sLink.x2 &&
			    y-yOff>=sLink.y1 && y-yOff<=sLink.y2 )
			{
				fOnLink = true;
				activeLink = sLink;
				if( activeLink!=oldLink )
				{
					repaint();
				}
				break;
			}
			i++;
		}

		if( !fOnLink )
		{
			activeLink = null;
			if( oldLink!=null )
			{
				repaint();
			}
		}

		return true;
	}

	public boolean mouseExit( Event evt, int x, int y )
	{
		// Clears the underline when the pointer leaves.
		if( activeLink!=null )
		{
			activeLink = null;
			repaint();
		}

		return true;
	}


}
