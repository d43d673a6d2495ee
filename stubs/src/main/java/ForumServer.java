import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Vector;

/*
 * class ForumServer
 *
 *   a stand-in for the forum's CGI script and its web server: GET requests
 *   under /cgi-bin/ are answered as the script does (GETTREE, GETMSG, PUTMSG,
 *   APPENDMSG, UPDATEMSG, DELETEMSG), with one forum per NAME kept in memory;
 *   any other path is served from the class path (pages and images).
 *   It reads requests itself, as a CGI host does, so that a query cut inside
 *   a %XX still reaches the script.
 *   Start: java ForumServer <port> <admin password> [query limit]
 *
 */

public class ForumServer extends Thread {
  private ServerSocket socket;
  private String password;
  private int maxQuery;
  private Hashtable boards = new Hashtable();

  // one entry of a forum
  private static class Entry {
    int id, parent, type;
    String title, person, email, url, date, msg;
    String pieces = "";
  }

  // one forum: its entries, parents before children, and the next id
  private static class Board {
    Vector entries = new Vector();
    int nextId = 1;
  }

  // listens on this machine; port 0 takes a free one
  public ForumServer(int port, String password, int maxQuery) throws IOException
  {
    socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    this.password = password;
    this.maxQuery = maxQuery;
  }

  public int getPort()
  {
    return socket.getLocalPort();
  }

  public void close() throws IOException
  {
    socket.close();
  }

  public static void main(String args[]) throws IOException
  {
    int maxQuery = args.length > 2 ? Integer.parseInt(args[2]) : 2048;
    ForumServer server = new ForumServer(Integer.parseInt(args[0]), args[1], maxQuery);
    server.start();
    System.out.println("ForumServer listening on http://localhost:" + server.getPort() + "/");
  }

  /*
   * requests, one after the other
   */

  public void run()
  {
    while(true) {
      Socket client;
      try {
        client = socket.accept();
      }
      catch(IOException e) {
        return;
      }
      try {
        client.setSoTimeout(5000);
        answer(client);
        client.close();
      }
      catch(IOException e) {
      }
    }
  }

  private void answer(Socket client) throws IOException
  {
    BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), "ISO-8859-1"));
    String request = in.readLine();
    String header = request;
    while(header != null && header.length() > 0) header = in.readLine();
    if(request == null || request.split(" ").length < 2) return;
    String path = request.split(" ")[1];
    String query = "";
    if(path.indexOf('?') != -1) {
      query = path.substring(path.indexOf('?') + 1);
      path = path.substring(0, path.indexOf('?'));
    }

    String status = "200 OK", type = "text/plain";
    byte body[];
    if(path.startsWith("/cgi-bin/")) {
      // a web server with a limited request line drops the rest
      if(query.length() > maxQuery) query = query.substring(0, maxQuery);
      try {
        body = script(query).getBytes("ISO-8859-1");
      }
      catch(RuntimeException e) {
        status = "500 Internal Server Error";
        body = e.toString().getBytes("ISO-8859-1");
      }
    }
    else {
      InputStream file = getClass().getClassLoader().getResourceAsStream(path.substring(1));
      if(file == null || path.endsWith("/")) {
        status = "404 Not Found";
        body = "not found".getBytes("ISO-8859-1");
      }
      else {
        body = file.readAllBytes();
        file.close();
        if(path.endsWith(".html")) type = "text/html";
        if(path.endsWith(".gif")) type = "image/gif";
      }
    }
    OutputStream out = client.getOutputStream();
    out.write(("HTTP/1.0 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " +
               body.length + "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
    out.write(body);
    out.flush();
  }

  // the script: one action a request
  public synchronized String script(String query)
  {
    Hashtable q = new Hashtable();
    String pairs[] = query.split("&");
    String last = null;
    for(int i = 0; i < pairs.length; i++) {
      int k = pairs[i].indexOf('=');
      if(k > 0) q.put(pairs[i].substring(0, k), pairs[i].substring(k + 1));
      last = k > 0 ? pairs[i].substring(0, k) : null;
    }
    String action = get(q, "ACTION");
    String name = get(q, "NAME");
    Board board = (Board)boards.get(name);
    if(board == null) {
      board = new Board();
      boards.put(name, board);
    }
    if(action.equals("GETTREE")) {
      String out = "--begin tree--\n";
      for(int i = 0; i < board.entries.size(); i++) {
        Entry e = (Entry)board.entries.elementAt(i);
        out += e.id + "|" + e.parent + "|" + e.type + "|" + encode(e.title) + "|" +
               encode(e.person) + "|" + encode(e.email) + "|" + encode(e.url) + "|" +
               encode(e.date) + "|\n";
      }
      return out;
    }

    String out = "--begin message--\n";
    if(action.equals("PUTMSG")) {
      // the query was cut when it is shorter than the length the applet sent
      boolean cut = query.length() < number(q, "L", Integer.MAX_VALUE);
      if(cut && last != null) q.remove(last);
      if(board.entries.size() >= number(q, "MAXENTRIES", Integer.MAX_VALUE))
        return out + "=the forum is full\n";
      int parent = number(q, "PARENT", -1);
      if(parent != -1 && find(board, parent) == null)
        return out + "=no such parent entry\n";
      Entry e = new Entry();
      e.id = board.nextId++;
      e.parent = parent;
      e.type = number(q, "TYPE", 1);
      e.date = get(q, "DATE");
      e.title = get(q, "TITLE");
      e.person = e.email = e.url = e.msg = "";
      if(!cut) {
        e.person = get(q, "PERSON");
        e.email = get(q, "EMAIL");
        e.url = get(q, "URL");
        e.msg = get(q, "MSG");
      }
      board.entries.addElement(e);
      return out + ":" + e.id + (cut ? ",APPEND" : "") + "\n";
    }
    if(!action.equals("GETMSG") && !action.equals("APPENDMSG") &&
       !action.equals("UPDATEMSG") && !action.equals("DELETEMSG"))
      return out + "=unknown action\n";
    if(action.equals("UPDATEMSG") || action.equals("DELETEMSG")) {
      if(!get(q, "PWD").equals(password))
        return out + "=wrong password\n";
    }
    Entry e = find(board, number(q, "ID", -1));
    if(e == null)
      return out + "=no such entry\n";

    if(action.equals("GETMSG"))
      return out + ":" + encode(e.msg) + "\n";
    if(action.equals("APPENDMSG")) {
      if(q.containsKey("PERSON")) e.person = get(q, "PERSON");
      if(q.containsKey("EMAIL")) e.email = get(q, "EMAIL");
      if(q.containsKey("URL")) e.url = get(q, "URL");
      // each piece is decoded on its own, as a script decodes any query
      if(q.containsKey("MSG")) {
        e.pieces += get(q, "MSG");
        if(number(q, "L", 0) == 1) {
          e.msg = e.pieces;
          e.pieces = "";
        }
      }
    }
    if(action.equals("UPDATEMSG")) {
      e.type = number(q, "TYPE", e.type);
      e.title = get(q, "TITLE");
      e.person = get(q, "PERSON");
      e.email = get(q, "EMAIL");
      e.url = get(q, "URL");
      e.msg = get(q, "MSG");
    }
    if(action.equals("DELETEMSG")) {
      boolean all = get(q, "DELTREE").equals("1");
      Vector gone = new Vector();
      gone.addElement(new Integer(e.id));
      for(int i = 0; i < board.entries.size(); i++) {
        Entry c = (Entry)board.entries.elementAt(i);
        if(gone.contains(new Integer(c.parent))) {
          if(all) gone.addElement(new Integer(c.id));
          else c.parent = e.parent;
        }
      }
      for(int i = board.entries.size() - 1; i >= 0; i--) {
        if(gone.contains(new Integer(((Entry)board.entries.elementAt(i)).id)))
          board.entries.removeElementAt(i);
      }
    }
    return out + ":" + e.id + "\n";
  }

  private static Entry find(Board board, int id)
  {
    for(int i = 0; i < board.entries.size(); i++) {
      Entry e = (Entry)board.entries.elementAt(i);
      if(e.id == id) return e;
    }
    return null;
  }

  private static String get(Hashtable q, String name)
  {
    String value = (String)q.get(name);
    return value == null ? "" : decode(value);
  }

  private static int number(Hashtable q, String name, int value)
  {
    try {
      return Integer.parseInt(get(q, name).trim());
    }
    catch(NumberFormatException e) {
      return value;
    }
  }

  // %, CR and LF would break the applet's lines
  private static String encode(String s)
  {
    String out = "";
    for(int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if(c == '%') out += "%25";
      else if(c == '\r') out += "%0D";
      else if(c == '\n') out += "%0A";
      else out += c;
    }
    return out;
  }

  // URL decoding that keeps a cut %X as it stands
  private static String decode(String s)
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    for(int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if(c == '+') c = ' ';
      if(c == '%' && i + 2 < s.length() && Character.digit(s.charAt(i + 1), 16) >= 0 &&
         Character.digit(s.charAt(i + 2), 16) >= 0) {
        bytes.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
        i += 2;
      }
      else bytes.write(c);
    }
    return new String(bytes.toByteArray());
  }
}
