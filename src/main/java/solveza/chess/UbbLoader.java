/*
 * Turns DhtmlXQ-style UBB text into the Loader's move tree and metadata. importFromUbb tests every
 * line against each tag: binit builds the packed start position, move lines append route chains
 * under a node reached through branchList, comment lines annotate an existing node, and the rest
 * fill metadata. The ChessState only decides whose turn the first move is, and finishTree runs
 * once after the last line.
 */
package solveza.chess;

import java.util.ArrayList;
import java.util.HashMap;

public class UbbLoader extends Loader
{
  static boolean DEBUG = false;

  String mSteps=null;

  public UbbLoader()
  {
  }

  public UbbLoader(String steps)
  {
    mSteps=steps;
  }

  @Override
  public boolean load(Listener listener)
  {
    super.load(listener);
    boolean status=true;
    importFromUbb(this,mSteps);
    return status;
  }


  Loader importFromUbb(Loader loader,String steps)
  {
    // Values packed into bits 8 and up of each piece word; slots 16 to 31 repeat the sequence of
    // slots 0 to 15.
    int[] CAT={4,3,2,1,0,1,2,3,4,5,5,6,6,6,6,6,4,3,2,1,0,1,2,3,4,5,5,6,6,6,6,6};
    String stepsNew;
    stepsNew = steps.replaceAll("，|,|[\\* ][m ]", " "); //replace commas and move separators with spaces
    stepsNew = stepsNew.replaceAll("\r", "");
    
    String [] lines=stepsNew.split("\n");

    ArrayList<TreeNode<HashMap<String,Object>>> branchList=
        new ArrayList<TreeNode<HashMap<String,Object>>>();
    boolean turnSet=false;
    ChessState state=new ChessState();
    for(String line:lines)
    {
      String tag;
      tag=getTag(line,"DhtmlXQ_binit");
      if(tag!=null)
      {
        int [] init;
        int c=0;
        int v,c1,r1;
        init=new int[32];
        for(int i=0;i<32;i++)
        {
          // Each slot is two digits, column then row: key "40" at i=0 gives 4 | 4<<8 | 1<<15 =
          // 0x8404. "99" slots are dropped and the array is compacted.
          String key=tag.substring(i*2,i*2+2);
          if(key.equals("99"))continue;
          c1=key.charAt(0)-'0';
          r1=key.charAt(1)-'0';
          v=(r1<<4)|(c1);
          v|=CAT[i]<<8;
          if(i<16)v|=1<<15;//flag for the first 16 pieces
          init[c]=v;
          c++;
        }
        int [] temp=new int[c];
        System.arraycopy(init, 0, temp, 0, c);
        loader.setInit(temp);
        state.initBoard(temp, 1);
      }

      if(line.indexOf("DhtmlXQ_movelist")!=-1)
      {
        // Renamed to ids 0_1_0 so a plain movelist takes the same path as numbered move tags.
        line = line.replaceAll("DhtmlXQ_movelist","DhtmlXQ_move_0_1_0");
      }

      String regex = "\\[DhtmlXQ_move(_[0-9]+){3}\\][0-9]+\\[/DhtmlXQ_move(_[0-9]+){3}\\]";

      if(line.matches(regex))
      {
        TreeNode<HashMap<String,Object>> current;
        String [] ids=line.split("_|\\]");
        int parent=Integer.parseInt(ids[2]);
        int depth=Integer.parseInt(ids[3]);
        int br=Integer.parseInt(ids[4]);
        // The first move line hangs off mRoot. Later ones climb from the tail of branch ids[2]
        // until the level is below ids[3], so the new moves become children of the node at level
        // ids[3]-1.
        if(branchList.size()==0)current=loader.mRoot;
        else
        {
          current=branchList.get(parent);
          while(current.getLevel()>=depth)
          {
            current=current.parent;
          }
        }
        String moveList=getTag(line,"DhtmlXQ_move(_[0-9]+){3}");
        // Four digits per move, c1 r1 c2 r2; each move becomes a child of the one before it.
        for(int i=0;i<moveList.length();i+=4)
        {
          int c1,r1,c2,r2;
          c1=moveList.charAt(i+0)-'0';
          r1=moveList.charAt(i+1)-'0';
          c2=moveList.charAt(i+2)-'0';
          r2=moveList.charAt(i+3)-'0';

          if(!turnSet)
          {
            // Only the first move of the whole text sets the turn: the colour on its source square
            // goes to loader.mTurn, and is flipped for state.mTurn when mBottomColor is not 1.
            int val;
            turnSet=true;
            val=state.getColor(r1,c1);
            loader.mTurn=val;
            val^=(state.mBottomColor==1)?0:1;
            state.mTurn=val;
          }

          HashMap<String,Object> m = new HashMap<String,Object>();
          ChessRoute route = new ChessRoute(r1,c1,r2,c2);
          m.put("route",route);
          current = current.addChild(m);
        }
        // Entries are indexed by order of appearance, and later move and comment tags use that
        // index as their branch number.
        branchList.add(current);
      }
      String commentRegex = "\\[DhtmlXQ_comment[0-9]+(_[0-9]+)*\\].*\\[/DhtmlXQ_comment[0-9]+(_[0-9]+)*\\]";
      if(line.matches(commentRegex))
      {
        TreeNode<HashMap<String,Object>> current;
        int branch=0;
        // "[DhtmlXQ_comment12_3" splits into ["[DhtmlXQ", "", "12", "3"], giving branch 12 and
        // depth 3. "[DhtmlXQ_comment5" has only three parts, giving branch 0 and depth 5.
        String ids[]=line.split("\\]")[0].split("comment|_");
        int depth;
        if(ids.length>3)
        {
          branch=Integer.parseInt(ids[2]);
          depth=Integer.parseInt(ids[3]);
        }
        else depth=Integer.parseInt(ids[2]);
        String comment=getTag(line,"DhtmlXQ_comment[0-9]+(_[0-9]+)*");
        current=branchList.get(branch);
        // Climbs from the branch tail until the level is at most depth, so the comment lands on
        // the node at that level.
        while(current.getLevel()>depth)
        {
          current=current.parent;
        }
        current.data.put("comment",comment);
      }

      tag=getTag(line,"DhtmlXQ_date");
      if(tag!=null)
      {
        loader.mDate=tag;
      }
      tag=getTag(line,"DhtmlXQ_place");
      if(tag!=null)
      {
        loader.mSite=tag;
      }
      tag=getTag(line,"DhtmlXQ_event");
      if(tag!=null)
      {
        loader.mEvent=tag;
      }
      tag=getTag(line,"DhtmlXQ_red");
      if(tag!=null)
      {
        loader.mRed=tag;
      }
      tag=getTag(line,"DhtmlXQ_black");
      if(tag!=null)
      {
        loader.mBlack=tag;
      }
      tag=getTag(line,"DhtmlXQ_result");
      if(tag!=null)
      {
        if(tag.equals("红胜"))loader.mResult=1;
        else if(tag.equals("黑胜"))loader.mResult=0;
        else if(tag.equals("和棋"))loader.mResult=2;
      }
    }

    loader.finishTree();
    return loader;
  }

  String getTag(String line,String regex)
  {
    // The whole line must begin with the bracketed tag; index 2 of the bracket split is the text
    // after the opening tag, so "[DhtmlXQ_red]Name[/DhtmlXQ_red]" gives "Name".
    regex="\\["+regex+"\\].*";
    if(!line.matches(regex))return null;
    return line.split("\\[|\\]")[2];
  }

}
