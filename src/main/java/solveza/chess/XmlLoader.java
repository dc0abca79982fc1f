/*
 * Reads and writes a game record as XML. The pgn root holds optional date, site, event, red, black
 * and fen text elements, then a flat list of move elements with id, parent, and optional step and
 * comment attributes. load parses the DOM from a file or a stream. It rebuilds the tree by
 * matching each move's parent id while climbing from the current node and retreating a local
 * ChessState. The save methods write the same layout from a loader's tree, from a TreeNode root or
 * from a plain route list.
 */
package solveza.chess;

import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

public class XmlLoader extends Loader
{
  static boolean DEBUG = false;

  InputStream mInputStream=null;
  ChessState mState=new ChessState();
  FileWriter mWriter=null;

  public XmlLoader(InputStream in)
  {
    mInputStream=in;
  }

  public XmlLoader(String file) {
    mFilename=file;
  }

  String getTag(Document doc,String tag)
  {
    NodeList nodes;
    nodes=doc.getElementsByTagName(tag);
    // Returns the text of the first element with that name anywhere in the document, or null when
    // there is none; an empty element yields an empty string.
    if(nodes.getLength()==0)return null;
    return nodes.item(0).getTextContent();
  }

  @Override
  public boolean load(Listener listener)
  {
    super.load(listener);
    boolean status=true;

    ChessState state=new ChessState();

    try {
      Document doc;
      if(mFilename!=null)
        doc= DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(mFilename));
      else
        doc= DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(mInputStream);

      String tag;

      tag=getTag(doc,"date");
      if(tag!=null)mDate=tag;
      tag=getTag(doc,"site");
      if(tag!=null)mSite=tag;
      tag=getTag(doc,"event");
      if(tag!=null)mEvent=tag;
      tag=getTag(doc,"red");
      if(tag!=null)mRed=tag;
      tag=getTag(doc,"black");
      if(tag!=null)mBlack=tag;
      tag=getTag(doc,"fen");
      if(tag!=null)
      {
        setInit(tag);
        state.initBoard(tag);
      }

      NodeList nodes=doc.getElementsByTagName("move");
      // The existing tree is dropped only when the file has at least one move element; otherwise
      // mRoot keeps its value.
      if(nodes.getLength()>0)
      {
        mRoot=null;
      }
      for(int i=0;i<nodes.getLength();i++)
      {
        Node n;
        String attr;
        // Integer percentage of elements handled so far, e.g. i=5 of 20 gives "25%".
        updateProgress(100*i/nodes.getLength()+"%");
        n=nodes.item(i);
        HashMap<String,Object> map =
            new HashMap<String,Object>();
        attr=((Element)n).getAttribute("id");
        if(attr!=null && attr.length()>0)map.put("id",attr);
        attr=((Element)n).getAttribute("parent");
        if(attr!=null && attr.length()>0)map.put("parent",attr);
        attr=((Element)n).getAttribute("comment");
        if(attr!=null && attr.length()>0)map.put("comment",attr);
        attr=((Element)n).getAttribute("step");
        if(attr!=null && attr.length()>0)
        {
          map.put("step",attr);
          String parent=(String)map.get("parent");
          boolean found=false;
          // Climbs from mCurrent until a node's id equals this move's parent id, undoing one
          // position in state per level. If no node matches, mCurrent ends null and the move is
          // skipped.
          while(mCurrent!=null)
          {
            if(parent.equals(mCurrent.data.get("id")))
            {
              found=true;
              break;
            }
            state.retreat();
            mCurrent=mCurrent.parent;
          }
          if(!found)continue;
          // The step text is resolved against the position held in state. A null route ends load
          // at once with true, keeping the moves added so far.
          ChessRoute route = PgnLoader.getRoute(attr, state);
          if(route==null)return status;
          map.put("route",route);
        }
        // Moves without a step, such as the root entry, skip the parent search and go straight to
        // addTree.
        addTree(map);
      }

    } catch (Exception e) {
      // Any parse or conversion failure is logged under the tag chess and turns the result into
      // false.
      Log.d("chess",""+e);
      status=false;
    }

    return status;
  }

  public ChessRoute getRoute(String step)
  {
    // Reads the text after the first '.' byte by byte, letter then digit for each square, skipping
    // byte 2. "B2-B9" gives column 1, row 7 to column 1, row 0. With no '.', the whole string is
    // used.
    byte[] bytes=step.substring(step.indexOf('.')+1).getBytes();
    return new ChessRoute('9' - bytes[1], bytes[0] - 'A', '9' - bytes[4], bytes[3] - 'A');
  }

  @Override
  public boolean save(Loader loader,String fullname) throws Exception {
    FileOutputStream fos = new FileOutputStream(fullname);
    XmlSerializer xml = Xml.newSerializer();
    xml.setOutput(fos, "UTF-8");
    xml.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
    xml.startDocument(null, true);
    xml.startTag(null, "pgn");
    if(loader.mDate.length()>0){
      xml.startTag(null,"date");xml.text(loader.mDate);xml.endTag(null,"date");
    }
    if(loader.mSite.length()>0){
      xml.startTag(null,"site");xml.text(loader.mSite);xml.endTag(null,"site");
    }
    if(loader.mEvent.length()>0){
      xml.startTag(null,"event");xml.text(loader.mEvent);xml.endTag(null,"event");
    }
    if(loader.mRed.length()>0){
      xml.startTag(null,"red");xml.text(loader.mRed);xml.endTag(null,"red");
    }
    if(loader.mBlack.length()>0){
      xml.startTag(null,"black");xml.text(loader.mBlack);xml.endTag(null,"black");
    }
    ChessState state=new ChessState();
    // Metadata and moves come from the loader argument, but the fen comes from this object's
    // mInitData and mTurn. It is written only when mInitData is set and does not equal
    // ChessState.INIT_DATA.
    if(mInitData!=null && !mInitData.equals(ChessState.INIT_DATA))
    {
      xml.startTag(null,"fen");
      xml.text(PgnLoader.toFen(mInitData,mTurn));
      xml.endTag(null,"fen");

      state.initBoard(mInitData,mTurn);
    }

    TreeNode<HashMap<String,Object>> last;
    last=null;
    for(TreeNode<HashMap<String,Object>> node:loader.mRoot)
    {
      xml.startTag(null,"move");
      xml.attribute(null,"id",(String)node.data.get("id"));
      String parent="-1";
      if(node.parent!=null)
        parent=((String)node.parent.data.get("id"));
      xml.attribute(null,"parent",parent);

      // Climbs from the previously written node up to this node's parent, calling state.retreat()
      // once per level, which mirrors the parent search in load.
      while(last!=null)
      {
        if(parent.equals(last.data.get("id")))break;
        state.retreat();
        last=last.parent;
      }

      ChessRoute route = (ChessRoute)node.data.get("route");
      if(route!=null)
        xml.attribute(null,"step", PgnLoader.getText(route,state));

      String comment=(String) node.data.get("comment");
      // Nodes without their own comment get this object's mComment, if it is set.
      if(comment==null)comment=mComment;
      if(comment!=null)
        xml.attribute(null,"comment",comment);

      xml.endTag(null,"move");
      last=node;
    }
    xml.endTag(null,"pgn");
    xml.endDocument();
    fos.close();

    return true;
  }

  public void save(String fullname,
                   int whoWon,TreeNode<HashMap<String,Object>> root,
                   String fen,boolean swap) throws Exception
  {
    ChessState state=new ChessState();

    FileOutputStream fos = new FileOutputStream(fullname);
    XmlSerializer xml = Xml.newSerializer();
    xml.setOutput(fos, "UTF-8");
    xml.startDocument(null, true);
    xml.startTag(null,"pgn");

    xml.startTag(null,"date");
    // Records today's date instead of any stored one. Unlike the loader-based save, no indentation
    // is requested.
    xml.text(new SimpleDateFormat("yyyy.MM.dd").format(new Date()));
    xml.endTag(null,"date");

    // A fen is written, and used to set up state, only when it is given and differs from
    // PgnLoader.STANDARD.
    if(fen != null && !fen.equals(
        PgnLoader.STANDARD
    ))
    {
      xml.startTag(null,"fen");
      xml.text(fen);
      xml.endTag(null,"fen");
      state.initBoard(fen);
    }

    TreeNode<HashMap<String,Object>> last;
    last=null;
    for(TreeNode<HashMap<String,Object>> node:root)
    {
      xml.startTag(null,"move");
      xml.attribute(null,"id",(String)node.data.get("id"));
      String parent="-1";
      if(node.parent!=null)
        parent=((String)node.parent.data.get("id"));
      xml.attribute(null,"parent",parent);

      while(last!=null)
      {
        if(parent.equals(last.data.get("id")))break;
        state.retreat();
        last=last.parent;
      }

      // Every node, including the root, gets a step attribute built from its route.
      xml.attribute(null,"step",
          PgnLoader.getText((ChessRoute)node.data.get("route"),state));
      String comment=(String) node.data.get("comment");
      if(comment!=null)
        xml.attribute(null,"comment",comment);
      xml.endTag(null,"move");
      last=node;
    }
    xml.endTag(null,"pgn");
    xml.endDocument();
    fos.close();
  }

  public void save(String fullname,
                   int whoWon,ArrayList<ChessRoute> list,
                   String fen,boolean swap) throws Exception
  {
    ChessState state=new ChessState();

    FileOutputStream fos = new FileOutputStream(fullname);
    XmlSerializer xml = Xml.newSerializer();
    xml.setOutput(fos, "UTF-8");
    xml.startDocument(null, true);
    xml.startTag(null,"pgn");

    xml.startTag(null,"date");
    xml.text(new SimpleDateFormat("yyyy.MM.dd").format(new Date()));
    xml.endTag(null,"date");

    if(fen != null && !fen.equals(
        PgnLoader.STANDARD
    ))
    {
      xml.startTag(null,"fen");
      xml.text(fen);
      xml.endTag(null,"fen");
      state.initBoard(fen);
    }

    // Writes a root with id 0 and parent -1 and no step, then chains each route to the previous
    // id: two routes give ids 1 (parent 0) and 2 (parent 1).
    int lastId=-1;
    int count=0;
    xml.startTag(null,"move");
    xml.attribute(null,"id",""+count++);
    xml.attribute(null,"parent",""+lastId);
    xml.endTag(null,"move");
    lastId++;
    for(ChessRoute route:list)
    {
      xml.startTag(null,"move");
      xml.attribute(null,"id",""+(lastId+1));
      xml.attribute(null,"parent",""+lastId);

      // state is never retreated here, because the list has no branches.
      xml.attribute(null,"step",
          PgnLoader.getText(route,state));
      xml.endTag(null,"move");
      lastId++;
    }
    xml.endTag(null,"pgn");
    xml.endDocument();
    fos.close();
  }
}
