import java.awt.Canvas;
import java.awt.Color;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.ImageObserver;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

// =============================================================================
// Forum Tree Class (Tree of Messages)

public final class ForumTree extends Canvas implements ImageObserver {

  // =========================================================================
  // main variables

  // forum parent component
  private Forum Applet;

  // item types
  private static final int TYPE_QUESTION = 1;   // question
  private static final int TYPE_ANSWER   = 2;   // answer
  private static final int TYPE_INFO     = 3;   // information

  // levels
  private int level;
  private int xIndent = 15;
  private int xOffset,y;

  // tree canvas
  public Image imgTree;                  // messagetree canvas
  public int wTree,hTree;                // width,height of messagetree canvas
  public Graphics gTree;
  private int xOff,yOff;

  // background image to eliminate canvas-flickering
  public Image imgOffScreen;             // background image
  private Graphics gOffScreen;           // graphics context of background image
  private int wOld,hOld;                 // old size

  // current selected item
  public ForumTreeItem itemSelected;
  public int iSelected;

  public boolean fLoading;
  public boolean fError;
  public String strError;

  // =========================================================================
  // constructor

  public ForumTree(Forum forum) {
    Applet = forum;
    xOff = yOff = 0;
    fLoading = false;
    fError = false;
    strError = "";
  }

  // =========================================================================
  // calculate size of messagetree or draw it

  public final void paintTree(Graphics g,ForumTreeItem items,int indent,boolean CalcSize) {
    // With CalcSize true this pass only computes wTree/hTree and the hit boxes of visible items;
    // with false it draws into g. Both passes must run the same layout so the drawn image matches
    // the stored boxes. level, xOffset and y are fields shared by all recursion levels.
    ForumTreeItem item;
    int x1,y1,y2,yt;
    String title;
    int width,height,bottom;
    boolean first_level=false;

    // Only the outermost call, on the root list, resets the layout state; recursive calls continue
    // from the current y.
    if (items==Applet.TreeAnchor) {
      first_level = true;
      level = 0;
      xOffset = x1 = 4;
      y = 4;
      if (CalcSize) wTree = hTree = 4;
      // initialize image positions
      initImagePos(items);
      // fill background
      if (!CalcSize) {
        g.setColor(Applet.colTreeBg);
        g.fillRect(0,0,wTree,hTree);
      }
    } else {
      x1 = xOffset;
    }

    item = items;
    while (item!=null) {

      // calculate height of tree level
      int oheight;
      FontMetrics FM = Applet.FMTree;
      Font font = Applet.fontTree;
      Color color = Applet.colTreeText; 
      // Row height is at least 8 so the 8-pixel plus/minus box fits, and it grows to the height of
      // the item's image.
      height = oheight = FM.getAscent();
      if (height < 8) height = 8;
      int image_height=0;
      if (item.isSelected) {
        if (item.imageOpen!=null) {
          image_height = item.imgOpenHeight;
          if (image_height > height) height = image_height;
        } else {
          if (item.image!=null) {
            image_height = item.imgHeight;
            if (image_height > height) height = image_height;
          }
        }
      } else {
        if (item.image!=null) {
          image_height = item.imgHeight;
          if (image_height > height) height = image_height;
        }
      }

      // calculate several coordinates
      yt = y+(height-oheight)/2+FM.getAscent(); // text
      // Bottom edge of the symbol box, centred in the row. For height 16 this is y+13, so the box
      // spans y+5 to y+13.
      y1 = y+height-(height-8)/2+1;             // symbol
      y2 = y+(height-image_height)/2+1;         // image
      // The next row starts below the descent and leading of the text, so rows do not overlap even
      // when an image sets the height.
      bottom = y+height+FM.getDescent()+FM.getLeading()+1;
      if (CalcSize && bottom>hTree) hTree = bottom;

      // draw minus/plus symbol
      if (item.child!=null) {
        // The symbol hit box is 12 pixels wide, 4 more than the drawn box.
        item.Symbolx1 = xOffset+1;
        item.Symboly1 = y1-8;
        item.Symbolx2 = item.Symbolx1+8+4;
        item.Symboly2 = item.Symboly1+8;
        if (!CalcSize) {
          g.setColor(Applet.colTreeLine);
          g.drawRect(item.Symbolx1,item.Symboly1,8,8);
          g.setColor(Applet.colTreePlus);
          g.drawLine(xOffset+3,y1-4,xOffset+7,y1-4);
          if (!item.isExpanded) {
            g.drawLine(xOffset+1+4,y1-2,xOffset+1+4,y1-8+2); 
          }
        }
        xOffset += 8+3;
      } else {
        xOffset += 8-1;
      }

      // draw message image
      xOffset = x1+8+8;
      // Set before the image is placed, so the clickable area covers the image as well as the
      // title.
      item.Textx1 = xOffset;           
      if (bottom>0) {
        item.Imagex1 = xOffset;
        item.Imagey1 = y2;
      
        if (item.isSelected) {
          if (item.imageOpen!=null) {
            if (!CalcSize) Applet.ForumDrawImage(g,item.imageOpen,xOffset,y2,Applet);
            xOffset += item.imgOpenWidth+6;
          } else {
            if (item.image!=null) {
              if (!CalcSize) Applet.ForumDrawImage(g,item.image,xOffset,y2,Applet);
              xOffset += item.imgWidth+6;
            }
          }
        } else {
          if (item.image!=null) {
            if (!CalcSize) Applet.ForumDrawImage(g,item.image,xOffset,y2,Applet);
            xOffset += item.imgWidth+6;
          }
        }
      }

      // draw message titles
      item.Texty1 = yt-FM.getAscent()-1;
      item.Textx2 = xOffset+item.twidth+2; 
      item.Texty2 = item.Texty1+oheight+FM.getDescent()+2;
      width = xOffset+item.twidth+2;

      // CalcSize => only calculate sizes of canvas
      // !CalcSize => draw tree
      if (CalcSize && width>wTree) wTree = width;
      if (bottom>0 && !CalcSize) {
        if (item.isSelected) {
          g.setColor(color);
          g.fillRect(xOffset-1,item.Texty1,item.twidth+3,item.Texty2-item.Texty1); 
          g.setColor(Applet.colTreeRev);
        } else {
          g.setColor(color);
        }
        g.setFont(font);
        g.drawString(item.text,xOffset+1,yt);
        // Must build the same title string as setItemTitles, whose width the layout reserved.
        if (item.subitems==0) {
          title = " ("+item.name+") - "+item.date;
        } else {
          title = " ("+item.name+") ["+item.subitems+"] - "+item.date;
        }
        g.setFont(Applet.fontMsg);
        g.drawString(title,xOffset+1+Applet.FMTree.stringWidth(item.text),yt);
      }

      // proceed last y
      y = bottom;

      // draw children items
      if (item.child!=null && item.isExpanded) {
        // The recursive call takes xOffset as its own left edge, so each level is indented by
        // xIndent from its parent.
        xOffset = x1+xIndent; 
        level++;
        paintTree(g,item.child,y1-4,CalcSize);
        level--;
      }

      // reset old xOffset
      xOffset = x1;

      // proceed with next tree item
      item = item.next;
    }

    // append border and extend to at least the canvas size
    if (CalcSize && first_level) {   
      // Only the outermost pass adds the 4-pixel border and stretches the image to at least the
      // canvas size, so the background fill covers the whole canvas.
      hTree += 4;
      wTree += 4;
      wTree = Math.max(size().width,wTree);
      hTree = Math.max(size().height,hTree);
    }

  }


  // =========================================================================
  // init image positions of tree items

  private void initImagePos(ForumTreeItem items) {
    // Marks every item, including those in collapsed branches that the layout skips. Only items
    // laid out in the current pass then hold a valid image position.
    ForumTreeItem item = items;

    while (item!=null) {
      item.Imagex1 = -1;
      if (item.child!=null) initImagePos(item.child);
      item = item.next;
    }
  }


  // =========================================================================
  // handle paint-request

  // draw tree image at position Applet.hscrollTree.pos, Applet.vscrollTree.pos
  // into next off-screen image
  public void paint(Graphics g) {

    int width = size().width;
    int height = size().height;

    // show if loading
    if (fLoading) {
      g.setColor(Applet.colMsgBg);
      g.fillRect(0,0,width,height);
      g.setColor(Applet.colMsg);
      g.setFont(Applet.fontMsg);
      g.drawString("Loading ...",(width-Applet.FMMsg.stringWidth("Loading ..."))/2,
        height/2);
      return;
    }

    // print error
    if (fError) {
      g.setColor(Applet.colMsgBg);
      g.fillRect(0,0,width,height);
      g.setColor(Color.red);
      g.setFont(Applet.fontMsg);
      g.drawString("Error",(width-Applet.FMMsg.stringWidth("Error"))/2,
        height/2);    
      g.drawString(strError,(width-Applet.FMMsg.stringWidth(strError))/2,
        height/2+14);
      return;
    }

    // Scroll positions run 0 to 100 and are mapped onto the overflow. With wTree 600, a canvas 400
    // wide and position 50, xOff is -100, shifting the image 100 pixels left.
    xOff = (int)((wTree-size().width)*-Applet.hscrollTree.pos/100.0);
    yOff = (int)((hTree-size().height)*-Applet.vscrollTree.pos/100.0);
    Applet.ForumDrawImage(g,imgTree,xOff,yOff,this);
  }


  // =========================================================================
  // override update()

  // Paint image using double-buffered background image
  public void update(Graphics g) {
    // Overridden so the canvas is not cleared before painting. The frame is built off screen and
    // copied in one step; the buffer is rebuilt only when the canvas size changes.
    int width = size().width;
    int height = size().height;

    // generate image for background canvas the first time or after resize
    if (imgOffScreen==null || width!=wOld || height!=hOld) {
      imgOffScreen = Applet.ForumCreateImage(width,height);
      if (gOffScreen!=null) gOffScreen.dispose();
      gOffScreen = imgOffScreen.getGraphics();
      hOld = height; wOld = width;
    }

    // paint tree to background canvas
    paint(gOffScreen); 

    // show background canvas
    Applet.ForumDrawImage(g,imgOffScreen,0,0,this);
  }


  // =========================================================================
  // calculate tree size and update scroll bars

  public void updateTree() {
    // Sizes the tree, redraws it into a new image of that size, then turns the current pixel
    // offset back into a percentage. This keeps the visible part in place when the tree grows or
    // shrinks; the result is clamped to 0..100.
    double xoff=0,yoff=0;

    
    // get tree size
    paintTree(null,Applet.TreeAnchor,0,true);

    // generate canvas image and graphics
    imgTree = Applet.ForumCreateImage(wTree,hTree);
    if (gTree!=null) gTree.dispose();
    gTree = imgTree.getGraphics(); 

    // update tree image
    paintTree(gTree,Applet.TreeAnchor,0,false);

    // set scroll offsets
    if (wTree>size().width) xoff=-xOff*100.0/(wTree-size().width);
    if (hTree>size().height) yoff=-yOff*100.0/(hTree-size().height);
    if (xoff<0) xoff=0; if (xoff>100) xoff=100;
    if (yoff<0) yoff=0; if (yoff>100) yoff=100;

    // update horizontal scrollbar
    if (wTree>size().width) {
      // The first value is the visible share in percent. The last is 10 pixels expressed in
      // percent of the overflow, capped at 100; an overflow of 200 pixels gives 5.
      Applet.hscrollTree.setValues(size().width*100.0/wTree,xoff,Math.min(100,1000.0/(wTree-size().width)));
    } else {
      Applet.hscrollTree.setValues(100,0,100);
    }

    // update vertical scrollbar
    if (hTree>size().height) {
      Applet.vscrollTree.setValues(size().height*100.0/hTree,yoff,Math.min(100,1000.0/(hTree-size().height)));
    } else {
      Applet.vscrollTree.setValues(100,0,100);
    }
  }


  // =========================================================================
  // reload tree

  public final void reloadTree() {
    // delete old message
    Applet.message.fError = false;
    Applet.message.paintMessage("");
    Applet.hscrollMsg.setValues(100,0,100); Applet.vscrollMsg.setValues(100,0,100);
    Applet.message.repaint();
    Applet.hscrollMsg.repaint(); Applet.vscrollMsg.repaint();

    // delete tree
    Applet.hscrollTree.setValues(100,0,100); Applet.vscrollTree.setValues(100,0,100);
    Applet.hscrollTree.repaint(); Applet.vscrollTree.repaint(); 

    // get old ID
    if (itemSelected!=null) {
      // The selected id must be saved before the tree is dropped. parseLine uses it to reselect
      // the item with the same id in the reloaded tree.
      iSelected = itemSelected.id;
    } else {
      iSelected = -1; 
    }

    Applet.TreeAnchor = null;
    loadTree();
  }

  
  // =========================================================================
  // load tree of messages

  public final int loadTree() {
    URL url;
    String line;
    boolean fText;
    int numretry;

    // Drawn directly rather than through repaint so the loading notice appears before the blocking
    // download.
    fLoading = true; Applet.ForumUpdate(this);

    numretry = 0;
    boolean TryAgain = true;          
    // At most three attempts. TryAgain is cleared at the start of each and set by any error,
    // including a server error line. Each attempt starts from an empty tree, so the items of a
    // failed attempt are not added twice.
    while (++numretry<=3 && TryAgain) {
      TryAgain = false;
      Applet.TreeAnchor = null;
      DataInputStream is = null;

      // open connection and read lines
      try {

        // open connection to CGI script
        URLConnection tree;
        // The leading slash makes the path absolute, so only the host of the code base is kept.
        url = new URL(Applet.getCodeBase(),"/"+Applet.cgidir+"/"+Applet.cginame+"?NAME="+Applet.name+"&ACTION=GETTREE");
        if (url!=null) {
          tree = url.openConnection();
          if (tree!=null) {
            // Caching is off so a reload fetches the current tree.
            tree.setUseCaches(false);
            is = new DataInputStream(tree.getInputStream());
            if (is!=null) {
              fText = false;
              while ((line = is.readLine())!=null) {
                if (!fText) {
                  // Every line up to the marker line is ignored.
                  if (line.indexOf("--begin tree--")!=-1) fText = true;
                } else {
                  // A line starting with '=' carries a server error text after the '='. It ends
                  // reading and counts as a failed attempt.
                  if (line.length()>1 && line.charAt(0)=='=') {
                    TryAgain = true; 
                    strError = line.substring(1);
                    updateTree();
                    break;
                  }
                  parseLine(line);
                }
              } 
              is.close();
              is = null;
            }
            tree = null;
          }
        } else {
          TryAgain = true;
          strError = "communication error (invalid CGI script address)";
        }

      } catch (IOException e) {
        System.out.println(e.toString());
        TryAgain = true;
        strError = "communication error ("+e.toString()+")";
      } catch (Exception e) {
        System.out.println(e.toString());
        TryAgain = true;
        strError = "internal error ("+e.toString()+")";
      } finally {
        // a failed attempt closes its connection too
        try { if (is!=null) is.close(); } catch (IOException e) { }
      }

      // wait 250 msec.
      Applet.wait(250);
    }

    // an error occurred
    if (TryAgain) {
      // After three failed attempts paint shows strError instead of the tree.
      fError = true;

    } else {
      // set title text for each tree item
      setItemTitles(Applet.TreeAnchor);
      strError = "";
      fError = false;
    }

    // redraw
    fLoading = false;
    updateTree();
    Applet.ForumUpdate(this);
    return 0;
  }


  // =========================================================================
  // parse line containing message header info

  public final int parseLine(String line) {
    // Fields are separated by '|': id, parent id, type, text, name, email, url, date, then the
    // message as the rest of the line. Returns -1 and adds nothing if there is no '|' or the date
    // field lacks its closing '|'.
    int start;
    int stop;
    ForumTreeItem item;
    int parent_id;
    int type;
    String str;
    ForumTreeItem item2;

    line = Applet.decodeLine(line); 

    // check string index
    start = 0;
    // stop is an absolute index, so each stop>0 test fails only once a separator is missing. A
    // line starting with '|' skips every field and is then rejected at the date check.
    stop = line.indexOf('|');
    if (stop==-1) return -1;

    // allocate new tree item
    item = new ForumTreeItem();

    // read item id
    if (stop>0) {
      item.id = Integer.parseInt(line.substring(start,stop));
      start = stop+1; stop = line.indexOf('|',start);
    }
    
    // read parent id
    parent_id = -1;
    if (stop>0) {
      parent_id = Integer.parseInt(line.substring(start,stop));
      start = stop+1; stop = line.indexOf('|',start);
    }

    // read question/answer/information
    type = TYPE_INFO;
    if (stop>0) {
      type = Integer.parseInt(line.substring(start,stop));
      start = stop+1; stop = line.indexOf('|',start);
    }

    // read message text
    if (stop>0) {
      item.text = line.substring(start,stop);
      start = stop+1; stop = line.indexOf('|',start);
    } 

    // read user name (in round brackets - '(' & ')')
    if (stop>0) {
      item.name = line.substring(start,stop);
      start = stop+1; stop = line.indexOf('|',start);
    } 

    // read email
    if (stop>0) {
      item.email = line.substring(start,stop);
      start = stop+1; stop = line.indexOf('|',start);
    } 

    // read url
    if (stop>0) {
      item.url = line.substring(start,stop);
      start = stop+1; stop = line.indexOf('|',start);
    } 

    // read date
    if (stop<=0) return -1;
    item.date = line.substring(start,stop);
    start = stop+1;

    // read message (rest of the line)
    str = line.substring(start);
    // An empty rest leaves msg unset, so a click fetches the message through the message view
    // instead of showing it.
    if (str.length()>0) {
      item.msg = str;
    }

    // select image
    switch (type) {
      case TYPE_QUESTION: item.image = Applet.imgQuestion; item.imageOpen = Applet.imgQuestion;
                          break;
      case TYPE_ANSWER:   item.image = Applet.imgAnswer;   item.imageOpen = Applet.imgAnswer;
                          break;
      case TYPE_INFO:     item.image = Applet.imgInfo;     item.imageOpen = Applet.imgInfo;
                          break;
    }

    // select opened tree-item
    if (iSelected!=-1 && iSelected==item.id) {
      item.isSelected = true; itemSelected = item;
    }

    // get image sizes
    item.imgWidth = item.image.getWidth(Applet);
    item.imgHeight = item.image.getHeight(Applet);
    item.imgOpenWidth = item.imageOpen.getWidth(Applet);
    item.imgOpenHeight = item.imageOpen.getHeight(Applet);

    // create mailto-url
    if (item.email.length()>0) {
      String url = "mailto:"+item.email;
      item.urlEMail = Applet.getURL(url);
    }
    // create home-page-url
    if (item.url.length()>0) {
      item.urlHomepage = Applet.getURL(item.url);
    }

    // append item to tree
    item.child = null;
    // Parent id -1 marks a root item. Items are prepended, so every list is in reverse order of
    // arrival.
    if (parent_id==-1) {
      // set root-level
      item.parent = null;
      item.next = Applet.TreeAnchor;
      item.level = 1;
      Applet.TreeAnchor = item;

    } else {
      // find parent-item
      item2 = findItem(Applet.TreeAnchor,parent_id);
      // A parent must arrive earlier in the stream than its children. A child whose parent id is
      // not found is dropped.
      if (item2!=null) {

        // increase sub-message count to root-level
        item2.subitems++;
        // Adds one to the subitem count of the parent and of every ancestor above it. Level starts
        // at 1 and rises by one per ancestor above the parent, so a reply to a reply of a root
        // item gets level 2.
        item.level=1;
        ForumTreeItem item3 = item2;
        while (item3.parent!=null) {
          item.level++;
          item3 = item3.parent;
          item3.subitems++;
        }
  
        // append this item
        item.parent = item2;
        if (item2.child==null) {
          item2.child = item;
        } else {
          item.next = item2.child;
          item2.child = item;
        }
      }
    }

    return 0;
  }


  // =========================================================================
  // find item per index in the tree
   
  private final ForumTreeItem findItem(ForumTreeItem from_item,int index) {
    // Depth-first search over the list and all descendants, collapsed or not. Returns the first
    // item with the id, or null.
    ForumTreeItem item = from_item;
    ForumTreeItem item2;

    while (item!=null) {
      if (item.id==index) return item;
      if (item.child!=null) {
        item2 = findItem(item.child,index);
        if (item2!=null) return item2;
      }
      item = item.next;
    }
    return null;
  }


  // =========================================================================
  // handle mouse-click event
  
  public boolean mouseDown(Event evt,int x,int y) {
    if (!fLoading) mouseClicked(x,y,Applet.TreeAnchor);
    return true;
  }


  // =========================================================================
  // have the user clicked on an item of this tree

  public final boolean mouseClicked(int x,int y,ForumTreeItem from_item) {
    // Hit boxes are in tree-image coordinates, so the scroll offsets are added before comparing
    // with the mouse position. Only expanded branches are searched, matching what is drawn.
    ForumTreeItem item = from_item;

    // search
    while (item!=null) {
      if (item.child!=null && item.Texty1>0 &&
          y>=item.Symboly1+yOff && y<=item.Symboly2+yOff &&
          x>=item.Symbolx1+xOff && x<=item.Symbolx2+xOff) {

        // handle click on minus/plus sign
        // select item if one of its subitems is selected
        if (subitemSelected(item.child)) {
          if (itemSelected!=null) {
            itemSelected.isSelected = false;
          }
          item.isSelected = true; itemSelected = item; 
          updateTree();
          Applet.ForumUpdate(this);
          Applet.iconbar.repaint(); Applet.messageInfo.repaint();
          // A message received with the tree is shown directly; otherwise it is fetched through
          // the message view.
          if (item.msg!=null && item.msg.length()>0) {
            showMessage(item);
          } else {
            Applet.message.setItem(item);
            Applet.message.loadMessage();
          }
        }
        item.isExpanded = !item.isExpanded;
        updateTree(); 
        Applet.ForumUpdate(this);
        return true; 

      } else {
        if ((y>=item.Texty1+yOff && y<=item.Texty2+yOff) && (x>=item.Textx1+xOff && x<=item.Textx2+xOff)) {

          // handle click on message title
          // mark item as selected
          if (itemSelected!=null) {
            itemSelected.isSelected = false;
          }
          item.isSelected = true; itemSelected = item; 
          updateTree();
          Applet.ForumUpdate(this);
          Applet.iconbar.repaint(); Applet.messageInfo.repaint();
          if (item.msg!=null && item.msg.length()>0) {
            showMessage(item);
          } else {
            // load full-qualified messages of item
            Applet.message.setItem(item);
            Applet.message.loadMessage();
          } 
          return true;
        }
      }   
      if (item.child!=null && item.isExpanded) {
        if (mouseClicked(x,y,item.child)) return true;
      }
      item = item.next;
    }
    
    return false;
  }

  
  // =========================================================================
  // returns whether an item of this list or one of its subitems is selected

  public final boolean subitemSelected(ForumTreeItem from_item) {
    // Checks the list and all descendants, whether expanded or not.
    ForumTreeItem item = from_item;
    boolean selected = false;

    while (item!=null) {
      if (item.isSelected) {
        selected = true;
        break;
      }
      if (item.child!=null) {
        selected = subitemSelected(item.child);
      }
      if (selected) break;
      item = item.next;
    }
    return selected;
  }


  // =========================================================================
  // set tree item title
   
  public final void setItemTitles(ForumTreeItem items) {
    ForumTreeItem item = items;
    String title;

    while (item!=null) {
      if (item.subitems==0) {
        title = " ("+item.name+") - "+item.date;
      } else {
        title = " ("+item.name+") ["+item.subitems+"] - "+item.date;
      }
      // The text is measured in fontTree and the title in fontMsg, the same fonts paintTree draws
      // them with.
      item.twidth = Applet.FMTree.stringWidth(item.text)+Applet.FMMsg.stringWidth(title); 
      if (item.child!=null) setItemTitles(item.child);
      item = item.next;
    }
  }


  // =========================================================================
  // load message from CGI script
  
  public void loadMessage(ForumTreeItem item) {

    Applet.message.setItem(item);
    Applet.message.loadMessage();
  }


  // =========================================================================
  // show message
  
  public void showMessage(ForumTreeItem item) {
    // Both message scrollbars are reset to position 0 for the new message.
    if (item.msg==null) return;

    Applet.message.paintMessage(item.msg);
    if (Applet.message.wMsg>Applet.message.size().width) {
      Applet.hscrollMsg.setValues(Applet.message.size().width*100.0/Applet.message.wMsg,0,
                                  Math.min(100,1000.0/(Applet.message.wMsg-Applet.message.size().width)));
    } else {
      Applet.hscrollMsg.setValues(100,0,100);
    }
    if (Applet.message.hMsg>Applet.message.size().height) {
      Applet.vscrollMsg.setValues(Applet.message.size().height*100.0/Applet.message.hMsg,0,
                                  Math.min(100,1000.0/(Applet.message.hMsg-Applet.message.size().height)));
    } else {
      Applet.vscrollMsg.setValues(100,0,100);
    }
    Applet.message.repaint();
  }
}
