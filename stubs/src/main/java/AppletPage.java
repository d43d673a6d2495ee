import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/*
 * class AppletPage
 *
 *   a plain stand-in for a web browser's applet support: it reads a web
 *   page, creates the applets of its <applet> tags from its own class path
 *   and runs them in one window, top to bottom, as a browser would.
 *   Start: java AppletPage <page URL>
 *
 */

public class AppletPage extends Frame implements AppletContext {
  private URL page;
  private Vector applets = new Vector();
  private Vector stubs = new Vector();
  private Hashtable streams = new Hashtable();

  /*
   * one applet of the page: its tag, and the thread that runs its lifecycle
   */

  private class PageApplet implements AppletStub, Runnable {
    Applet applet;
    Hashtable attributes;
    Hashtable params = new Hashtable();
    boolean fActive;

    public boolean isActive() { return fActive; }
    public URL getDocumentBase() { return page; }
    public AppletContext getAppletContext() { return AppletPage.this; }
    public void appletResize(int width, int height) { applet.resize(width, height); }

    public URL getCodeBase()
    {
      String codebase = (String)attributes.get("codebase");
      if(codebase == null) codebase = ".";
      if(!codebase.endsWith("/")) codebase += "/";
      try {
        return new URL(page, codebase);
      }
      catch(Exception e) {
        return null;
      }
    }

    // names match in any case, as in browsers
    public String getParameter(String name)
    {
      return (String)params.get(name.toLowerCase());
    }

    // init first, then make the applet visible, then start
    public void run()
    {
      applet.init();
      applet.show();
      applet.validate();
      fActive = true;
      applet.start();
    }
  }

  /*
   * constructor: read the page, create and register all applets, show the
   * window, then run each applet's init and start
   */

  public AppletPage(URL url) throws Exception
  {
    super(url.toExternalForm());
    page = url;
    setLayout(null);

    InputStreamReader in = new InputStreamReader(url.openStream(), "ISO-8859-1");
    StringBuffer text = new StringBuffer();
    char buf[] = new char[4096];
    int n;
    while((n = in.read(buf)) > 0) text.append(buf, 0, n);
    in.close();
    readApplets(text.toString());

    addNotify();
    Insets insets = getInsets();
    int width = 0, y = insets.top;
    for(int i = 0; i < stubs.size(); i++) {
      PageApplet p = (PageApplet)stubs.elementAt(i);
      int w = Integer.parseInt((String)p.attributes.get("width"));
      int h = Integer.parseInt((String)p.attributes.get("height"));
      p.applet.reshape(insets.left, y, w, h);
      y += h;
      width = Math.max(width, w);
    }
    resize(insets.left + width + insets.right, y + insets.bottom);
    show();

    for(int i = 0; i < stubs.size(); i++)
      new Thread((PageApplet)stubs.elementAt(i)).start();
  }

  // find each <applet> tag with its <param> tags up to </applet>
  private void readApplets(String text) throws Exception
  {
    String lower = text.toLowerCase();
    int pos = 0;
    PageApplet p = null;
    while((pos = lower.indexOf('<', pos)) != -1) {
      Hashtable tag = new Hashtable();
      int end = readTag(text, pos + 1, tag);
      String name = (String)tag.get("");
      if(name.equals("applet")) {
        p = new PageApplet();
        p.attributes = tag;
        String code = (String)tag.get("code");
        if(code.endsWith(".class")) code = code.substring(0, code.length() - 6);
        p.applet = (Applet)Class.forName(code.replace('/', '.')).newInstance();
        p.applet.setStub(p);
        p.applet.hide();
        add(p.applet);
        applets.addElement(p.applet);
        stubs.addElement(p);
      }
      else if(name.equals("param") && p != null && tag.get("name") != null) {
        String value = (String)tag.get("value");
        p.params.put(((String)tag.get("name")).toLowerCase(), value == null ? "" : value);
      }
      else if(name.equals("/applet"))
        p = null;
      pos = end;
    }
  }

  // read the tag starting at pos into tag ("" holds its name); returns the end
  private int readTag(String text, int pos, Hashtable tag)
  {
    int len = text.length();
    int start = pos;
    while(pos < len && " \t\r\n>".indexOf(text.charAt(pos)) == -1) pos++;
    tag.put("", text.substring(start, pos).toLowerCase());
    while(pos < len && text.charAt(pos) != '>') {
      if(Character.isWhitespace(text.charAt(pos))) { pos++; continue; }
      start = pos;
      while(pos < len && " \t\r\n=>".indexOf(text.charAt(pos)) == -1) pos++;
      String name = text.substring(start, pos).toLowerCase();
      while(pos < len && Character.isWhitespace(text.charAt(pos))) pos++;
      String value = "";
      if(pos < len && text.charAt(pos) == '=') {
        pos++;
        while(pos < len && Character.isWhitespace(text.charAt(pos))) pos++;
        char quote = pos < len ? text.charAt(pos) : ' ';
        if(quote == '"' || quote == '\'') {
          int close = text.indexOf(quote, pos + 1);
          if(close == -1) close = len;
          value = text.substring(pos + 1, close);
          pos = Math.min(close + 1, len);
        }
        else {
          start = pos;
          while(pos < len && " \t\r\n>".indexOf(text.charAt(pos)) == -1) pos++;
          value = text.substring(start, pos);
        }
      }
      tag.put(name, decode(value));
    }
    return pos;
  }

  private static String decode(String s)
  {
    String entities[][] = {{"&lt;", "<"}, {"&gt;", ">"}, {"&quot;", "\""}, {"&amp;", "&"}};
    for(int i = 0; i < entities.length; i++) {
      int k;
      while((k = s.indexOf(entities[i][0])) != -1)
        s = s.substring(0, k) + entities[i][1] + s.substring(k + entities[i][0].length());
    }
    return s;
  }

  /*
   * AppletContext
   */

  public Enumeration getApplets()
  {
    return ((Vector)applets.clone()).elements();
  }

  public Applet getApplet(String name)
  {
    for(int i = 0; i < stubs.size(); i++) {
      PageApplet p = (PageApplet)stubs.elementAt(i);
      if(name.equalsIgnoreCase((String)p.attributes.get("name"))) return p.applet;
    }
    return null;
  }

  public Image getImage(URL url)
  {
    return Toolkit.getDefaultToolkit().getImage(url);
  }

  public AudioClip getAudioClip(URL url)
  {
    // Always gives null in this stub, unlike a browser's applet context, which returns an
    // AudioClip for the URL.
    return null;
  }

  // a browser would open the page
  public void showDocument(URL url)
  {
    showDocument(url, "_self");
  }

  public void showDocument(URL url, String target)
  {
    // In this stub the URL and target are only printed to standard output. A browser would load
    // the document into the named frame or window. Tests read that printed line back.
    System.out.println("showDocument " + url + " " + target);
  }

  public void showStatus(String status)
  {
    // The text goes to standard output here, not to a browser's status line.
    System.out.println(status);
  }

  public void setStream(String key, InputStream stream)
  {
    if(stream == null) streams.remove(key);
    else streams.put(key, stream);
  }

  public InputStream getStream(String key)
  {
    return (InputStream)streams.get(key);
  }

  public Iterator getStreamKeys()
  {
    return streams.keySet().iterator();
  }

  /*
   * closing the window stops and destroys the applets
   */

  public boolean handleEvent(Event e)
  {
    if(e.id == Event.WINDOW_DESTROY) {
      close();
      // Closing the window ends the whole Java VM in this stub. A browser would only stop and
      // destroy the page's applets and keep running.
      System.exit(0);
    }
    return super.handleEvent(e);
  }

  public void close()
  {
    for(int i = 0; i < stubs.size(); i++) {
      PageApplet p = (PageApplet)stubs.elementAt(i);
      p.fActive = false;
      p.applet.stop();
      p.applet.destroy();
    }
    dispose();
  }

  public static void main(String args[]) throws Exception
  {
    new AppletPage(new URL(args[0]));
  }
}
