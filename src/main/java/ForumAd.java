/*
 * Shows a bordered strip split into two panels, each with an image, and blinks an arrow image over
 * each panel every half second. init loads the three images through a MediaTracker and blocks
 * until they finish. start launches a thread whose loop flips fOn and redraws through update,
 * which paints into an off-screen buffer and copies it to the screen. A click left of the divider
 * opens one fixed page in the browser frame named "Forum"; a click anywhere else opens a second
 * page.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.image.ImageObserver;
import java.net.MalformedURLException;
import java.net.URL;

public class ForumAd extends Applet implements Runnable, ImageObserver
{
    private Thread t;
    public MediaTracker tracker;
    public Image imgOffScreen;
    private Graphics gOffScreen;    
    private Image imgBanner;
    private Image imgAd;
    private Image imgArrow;
    public Color  colBg = new Color(191, 191, 191); // background color
    public Color  colAdBg = new Color(255, 255, 255);
    public Color  colShade1 = new Color(127, 127, 127);
    public Color  colShade2 = new Color(255, 255, 255);
    public int    xOff = 4;
    private int   wOld, hOld;
    /**
     * Divider x, set by each paint and read by mouseDown; until the first paint it is 0, so every
     * click takes the second branch.
     */
    private int   xSplit;
    /**
     * Arrow visibility, flipped by the blink thread on each pass and read by paint.
     */
    private boolean fOn;

    public void init() 
    {
        tracker = new MediaTracker(this);
        try {
            imgBanner = getImage(new URL(getCodeBase(), "ForumBanner.gif"));
            tracker.addImage(imgBanner, 0);
            imgAd = getImage(new URL(getCodeBase(), "ForumAd.gif"));
            tracker.addImage(imgAd, 1);
            imgArrow = getImage(new URL(getCodeBase(), "ForumArrow.gif"));
            tracker.addImage(imgArrow, 2);
            tracker.waitForAll();
        } 
        catch (Exception e) {
            // If a URL cannot be built, the images after it stay null, and ForumAdDrawImage skips
            // any null image.
            return;
        }
    }
	
    public String getAppletInfo()
    {
        return "ForumAd";
    }
	
    public String[][] getParameterInfo() 
    {
        return new String[0][];
    }
    public void paint(Graphics g)
    {
        int w = size().width;
        int h = size().height;
        
        // The width beyond 560 is split evenly: with w=600 and xOff=4, (600-8-560)/2=16, so the
        // divider sits at 4+400+16=420.
        xSplit = xOff+400 +((w-xOff-xOff-560)/2);
        g.setColor(colBg);
        g.fillRect(0, 0, w, h);
        g.setColor(colAdBg);
        g.fillRect(xOff, xOff, w-xOff-xOff-1, h-xOff-xOff-1);
        g.setColor(colShade1);
        g.drawRect(xOff, xOff, w-xOff-xOff-2, h-xOff-xOff-2);
        g.drawLine(xSplit, xOff+2, xSplit, h-xOff-3); 
        g.setColor(colShade2);
        g.drawLine(xOff, h-xOff-1, w-xOff-1, h-xOff-1); 
        g.drawLine(xOff+1, xOff+1, w-xOff-3, xOff+1); 
        g.drawLine(xOff+1, xOff+1, xOff+1, h-xOff-3); 
        g.drawLine(w-xOff-1, xOff, w-xOff-1, h-xOff-1); 
        g.drawLine(xSplit+1, xOff+2, xSplit+1, h-xOff-3); 
        // Each image is inset by a quarter of that spare width: with w=600, xl=4+8=12 and
        // xr=420+8=428.
        int xl = xOff+ ((w-xOff-xOff-560)/ 4);
        int xr = xSplit+ ((w-xOff-xOff-560)/ 4);
        ForumAdDrawImage(g, imgBanner, xl, xOff+2, this); 
        ForumAdDrawImage(g, imgAd, xr, xOff+2, this); 
        // Drawn only on alternate blink passes; 337 and 99 are added to each image's left x.
        if(fOn) {
            ForumAdDrawImage(g, imgArrow, xl+337, xOff+2, this); 
            ForumAdDrawImage(g, imgArrow, xr+99, xOff+2, this); 
        }
    }
	
    public synchronized void update(Graphics g)
    {
        int w = size().width;
        int h = size().height;
	
        // The buffer is rebuilt only when the size changes. paint draws into it and a single
        // drawImage copies it out, so a half-drawn frame never shows. The blink thread and
        // repaints take turns at the one buffer.
        if(imgOffScreen == null || w != wOld || h != hOld) {
            imgOffScreen = ForumAdCreateImage(w, h);
            if(gOffScreen != null) gOffScreen.dispose();
            gOffScreen = imgOffScreen.getGraphics();
            hOld = h;
            wOld = w;
        }
        paint(gOffScreen);
        ForumAdDrawImage(g, imgOffScreen, 0, 0, this);
    }
	
    // Thread methods
	
    public void run()
    {
        // Loops until stop clears t; each pass redraws with fOn flipped, so the arrows are shown
        // for 500 ms and hidden for 500 ms.
        while(t != null) {
            fOn = ! fOn;
            Graphics g = getGraphics();
            update(g);
            if(g != null) g.dispose();
            wait(500);
        }
    }
	
    public void start()
    {
        if(t == null) {
            t = new Thread(this);
            t.start();
        }
    }
	
    public void stop()
    {
        if(t != null) {
            // run() ends once t is cleared; the interrupt cuts its pause short
            Thread old = t;
            t = null;
            old.interrupt();
        }
        System.gc();
    }

    /**
     * Sleeps on the calling thread; an interrupt ends the pause early and is swallowed, so run
     * then tests t again.
     */
    public void wait(int ms)
    {
        try {
            Thread.sleep(ms);
        } 
        catch(InterruptedException e) {
        }
    }
	
    public boolean mouseDown(Event e, int x, int y)
    {
        if(x < xSplit) {
            try {
                URL url = new URL("http://www.forum-vendor.example/money/index.html");
                getAppletContext().showDocument(url, "Forum");
            } 
            catch (MalformedURLException me) {
            }
        }
        else {
            try {
                URL url = new URL("http://www.forum-vendor.example/java/java-applets-forum.html");
                getAppletContext().showDocument(url, "Forum");
            } 
            catch (MalformedURLException me) {
            }
        }
        return true;
    }
	
	// Image/Graphic helpers

    public Image ForumAdCreateImage(int w, int h)
    {
        Image img = createImage(w,h);
        // prepareImage returns true when the image is already complete, so the poll runs only
        // otherwise.
        if(!prepareImage(img, this)) {
            // Polls every millisecond until the image is fully built, has failed or was aborted.
            while((checkImage(img,this) & (ABORT|ERROR|ALLBITS)) ==0)
                wait(1);
        }
        return img;
    }

    public void ForumAdDrawImage(Graphics g, Image i, int x, int y, ImageObserver o)
    {
        // A null Graphics can come from getGraphics in run; a null image can come from a failed
        // init.
        if (g==null||i==null)
            return;
        g.drawImage(i,x,y,o);
        // Flushes pending drawing to the screen, so each blink frame appears right away.
        getToolkit().sync();
    }

}
