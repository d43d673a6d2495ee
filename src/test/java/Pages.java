import java.applet.Applet;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Vector;
import java.util.function.BooleanSupplier;

/*
 * Test helpers: the forum server on a free port, pages opened in the applet host,
 * the user's mouse, the painted frame, and what the host was asked to show.
 */
public class Pages {
  static final StringBuffer out = new StringBuffer();
  static {
    final PrintStream console = System.out;
    System.setOut(new PrintStream(new OutputStream() {
      public void write(int b) {
        console.write(b);
        out.append((char)b);
      }
    }, true));
  }

  // the forum server's queries, in order; the first failures of them fail in the script,
  // or with afterLines in an error line after its answer
  static final Vector queries = new Vector();
  static int failures;
  static boolean afterLines;
  static ForumServer server;

  static String base()
  {
    return "http://localhost:" + server.getPort() + "/";
  }

  static void startServer(int port, int maxQuery) throws Exception
  {
    queries.clear();
    failures = 0;
    afterLines = false;
    server = new ForumServer(port, "secret", maxQuery) {
      public String script(String query) {
        queries.addElement(query);
        if(failures > 0) {
          failures--;
          if(afterLines) return super.script(query) + "=script failed\n";
          throw new IllegalStateException("script failed");
        }
        return super.script(query);
      }
    };
    server.start();
  }

  static void stopServer() throws Exception
  {
    if(server != null) server.close();
    server = null;
  }

  static String get(String path) throws Exception
  {
    InputStream in = new URL(base() + path).openStream();
    String text = new String(in.readAllBytes(), "ISO-8859-1");
    in.close();
    return text;
  }

  static AppletPage open(String url) throws Exception
  {
    return new AppletPage(new URL(url));
  }

  static Applet applet(AppletPage page, String name)
  {
    for(Enumeration e = page.getApplets(); e.hasMoreElements();) {
      Applet a = (Applet)e.nextElement();
      if(a.getClass().getName().equals(name)) return a;
    }
    return null;
  }

  static void waitFor(String what, long ms, BooleanSupplier done)
  {
    long end = System.currentTimeMillis() + ms;
    while(!done.getAsBoolean()) {
      if(System.currentTimeMillis() > end) throw new AssertionError("timed out: " + what);
      pause(20);
    }
  }

  static void pause(int ms)
  {
    try {
      Thread.sleep(ms);
    }
    catch(InterruptedException e) {
    }
  }

  // what the program printed from now on, for showDocument
  static int mark()
  {
    return out.length();
  }

  static String since(int mark)
  {
    return out.substring(mark);
  }

  static void mouse(Component c, int id, int x, int y)
  {
    c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), 0, x, y, 1, false));
  }

  static void click(Component c, int x, int y)
  {
    mouse(c, MouseEvent.MOUSE_PRESSED, x, y);
    mouse(c, MouseEvent.MOUSE_RELEASED, x, y);
  }

  // the frame the component paints
  static BufferedImage frame(Component c)
  {
    BufferedImage img = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB);
    Graphics g = img.getGraphics();
    c.paint(g);
    g.dispose();
    return img;
  }

  static int rgb(BufferedImage img, int x, int y)
  {
    return img.getRGB(x, y) & 0xFFFFFF;
  }

  // whether the colour stands anywhere in the area
  static boolean holds(BufferedImage img, int x, int y, int width, int height, int color)
  {
    for(int i = x; i < x + width; i++)
      for(int j = y; j < y + height; j++)
        if(rgb(img, i, j) == color) return true;
    return false;
  }
}
