/*
 * Picks a move by depth-limited minimax over ChessState. getRoute copies the caller's state,
 * resets the counters and calls getBestRoute. For each route, getBestRoute plays it with go, then
 * either recurses or scores the leaf by mPieceValue, then undoes it with retreat. It leaves the
 * best route and value on the state. Turn 0 is the maximizing side, and a node stops scanning its
 * routes once its value passes the parent's running best, counting such cuts per depth in mCuts.
 * check runs the same search to a given depth and reduces the root value to 1, -1 or 0 against
 * mWinThresh.
 */
package solveza.chess;

import android.util.Log;

import java.util.ArrayList;
import java.util.Hashtable;

public class DummyAi extends ChessAi {
	private static String TAG = "chess";
	private static final boolean DEBUG = false;
	private static final boolean AB_CUT = true;
	
	private static final boolean USE_KB = false;
	private static int KB_MAX = 50000;
	
	/**
	 * 0 turns the width limit off; otherwise, past depth 2, a node tries at most mMaxWidth routes.
	 */
	int mMaxWidth = 0;
	/**
	 * Leaves are scored statically at this depth; 0 or less means getBestRoute never stops on
	 * depth.
	 */
	int mMaxDepth = 5;
	/**
	 * 0 turns the node limit off; otherwise a node past depth 2 stops trying routes once mNodes,
	 * counted over the whole search, exceeds it.
	 */
	int mMaxNodes = 0;
	/**
	 * 9999 - mMaxDepth, set again by each getRoute for the depth the constructor or check() set.
	 */
	int mWinThresh = 9999 - mMaxDepth;
	
	int mNodes = 0;
	/**
	 * Sized from the initial mMaxDepth (5); getRoute enlarges it for a deeper search.
	 */
	int[] mCuts = new int[mMaxDepth];
	
	String[] mMsg = new String[mMaxDepth];
	boolean mUpdateProgress = false;
	
	boolean mRepCheck = false;
	
	class Entry {
		public int value = 0;
		public int route = 0;
		public Entry(int value, int route) {
			this.value = value;
			this.route = route;
		}
	};
	Hashtable<Zob, Entry> kb = new Hashtable();
	int mHit = 0;
	
	public DummyAi() {
		super();
	}
	
	public DummyAi(int maxWidth, int maxDepth) {
		mMaxWidth = maxWidth;
		mMaxDepth = maxDepth;
	}
	
	/**
	 * Returns 1 when the root value is at or below -mWinThresh, 0 when it is at or above
	 * mWinThresh, and -1 otherwise. For depth 5 the threshold is 9994, so 9997 gives 0, -9996
	 * gives 1 and 120 gives -1. The depth set here stays in mMaxDepth for later getRoute calls.
	 */
	public int check(ChessState root, int depth) {
		int value = 0;
		mMaxDepth = depth;
		mRepCheck = false;
		getRoute(root);
		value = root.mValue;
		mRepCheck = true;
		if (value < mWinThresh) {
			if (value <= -mWinThresh) {
				return 1;
			}
			else {
				return -1;
			}
		}
		return 0;
	}
	
	@Override
	public ChessRoute getRoute(ChessState root) {
		// Searches a copy so the go/retreat calls never move the caller's pieces; only mValue is
		// copied back at the end.
		ChessState state = new ChessState(root);
		
		mNodes = 0;
		mHit = 0;
		mWinThresh = 9999 - mMaxDepth;
		if (mCuts.length < mMaxDepth)
			mCuts = new int[mMaxDepth];
		for (int i = 0; i < mCuts.length; i ++)
			mCuts[i] = 0;
		
		int value;
		// A starting bound of ±10000 means no score inside that range can trigger a cut at the
		// root.
		if (state.mTurn == 0)
			value = 10000;		
		else
			value = -10000;
		
		long tBegin = 0;
		long tEnd = 0;
		tBegin = System.currentTimeMillis();
		getBestRoute(state, value);
		String strCut = "";
		for (int i = 0; i < mCuts.length; i ++) {
			strCut += mCuts[i];
			strCut += "/";
		}
		tEnd = System.currentTimeMillis();
		long tElapsed = tEnd - tBegin;
		
		// The route comes from the copy's mBestRoute. It is null when the side to move has no
		// routes or the root already has mJiang set.
		root.mValue = state.mValue;
		return state.mBestRoute;
	}
	
	public int getBestRoute(ChessState state, int lastValue) {
		ChessRoute route = null;
		ChessRoute bestRoute = null;
		boolean max = false;
		boolean cut = false;
		if (state.mTurn == 0) {
			max = true;
		}
		
		// Iterates over a shallow copy, so whatever the nested go/retreat calls do to the state's
		// own list cannot disturb this loop.
		ArrayList<ChessRoute> routes = (ArrayList<ChessRoute>)state.getRoutes().clone();
		
		// A state with mJiang set ends the line with no move. The maximizer gets 9999 - depth and
		// the minimizer depth - 9999, so at depth 3 the values are 9996 and -9996, and shallower
		// endings score further from zero.
		if (state.mJiang) {
			int value;
			if (max)
				value = 9999 - state.mDepth;
			else
				value = state.mDepth - 9999;

			state.mValue = value;
			state.mBestRoute = null;

			return value;
		}
		
		int value;
		// With no routes the node returns these ±10000 values and a null best route.
		if (max)
			value = -10000;
		else 
			value = 10000;
		
		int k = 0;
		for (int i = 0; i < routes.size(); i ++) {
			route = routes.get(i);
			
			if (mUpdateProgress) {
				// Records "i/n" for this depth. A progress line goes out at most every 100 ms, and
				// only from the deepest slot of mMsg, joining the slots above it.
				mMsg[state.mDepth] = String.format("%d/%d", i+1, routes.size());
				long cur = System.currentTimeMillis();
				if (mLastProgress == -1 || cur - mLastProgress > 100) {
					if (state.mDepth == mMsg.length - 1) {
						mLastProgress = cur;
						String text = "";
						for (int m = 0; m < state.mDepth; m ++) {
							text += mMsg[m];
							text += ", ";
						}
						updateProgress(text);
					}
				}
			}
			
			// width and node limits apply only beyond depth 2 and once a non-losing move has been found
			if ((!max || value > -mWinThresh) && (max || value < mWinThresh) && state.mDepth > 2) {
				// cut if reach max width
				if (mMaxWidth > 0) {
					k ++;
					if (k > mMaxWidth)
						break;
				}
				
				// cut if reach max nodes
				if (mMaxNodes > 0 && mNodes > mMaxNodes) {
					break;
				}
			}

			state.go(route);
			state.mDepth++;

			mNodes ++;
			int v = 0;
			
			// At the depth limit the child is scored by mPieceValue instead of being searched.
			if (mMaxDepth > 0 && state.mDepth == mMaxDepth) {
				v = state.mPieceValue;
			}
			else {
				// Passes this node's running best so the child can stop as soon as its own value
				// becomes worse for this node than what it already holds.
				v = getBestRoute(state, value);
			}
			
			if (max) {
				if (value < v) {
					value = v;
					bestRoute = route;
					if (AB_CUT) {
						// The minimizing parent already holds a value below this one, so it will
						// not pick this branch and the remaining routes are skipped.
						if (value > lastValue)
							cut = true;
					}
				}
			}
			else {
				if (value > v) {
					value = v;
					bestRoute = route;
					if (AB_CUT) {
						if (value < lastValue)
							cut = true;
					}
				}
			}
			
			// The undo comes before the cut check so the state is back at this node and mCuts is
			// indexed by this node's depth.
			state.retreat();
			state.mDepth--;
			if (cut) {
				mCuts[state.mDepth] ++;
				break;
			}
		}

		state.mBestRoute = bestRoute;
		
		state.mValue = value;
		return value;
	}
	
	/**
	 * Logs nodes down to depth 3, indented two spaces per level. Each line holds + or - for the
	 * side to move (+ for turn 0), the route, the best route and the value, separated by slashes.
	 */
	void dump(ChessState state, ChessRoute route) {
		String msg = "";
		if (state.mDepth <= 3)
		{
			for (int i = 0; i < state.mDepth; i ++) {
				msg += "  ";
			}
			msg += String.format("%s%s/%s/%d", 
					state.mTurn==0? "+":"-",
					route==null?"(root)":route,
					state.mBestRoute==null? "null" : state.mBestRoute, 
					state.mValue);
					
			Log.d(TAG, msg);
		}
	}
	
}
