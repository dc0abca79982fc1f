/*
 * Picks a move by depth-limited minimax with cutoffs: getRoute builds a fresh root state, seeds
 * its scores by side to move and calls getBestRoute, which recurses through expand and stores the
 * best route on each state. Turn 0 maximizes, turn 1 minimizes, and mNodes counts children
 * expanded in one search.
 */
package solveza.test;

import android.util.Log;

import java.util.ArrayList;

import solveza.chess.ChessAi;
import solveza.chess.ChessRoute;
import solveza.chess.ChessState;

public class DummyAi extends ChessAi {
	private static String TAG = "chess";
	private static final boolean DEBUG = true;
	int mMaxWidth = 5;			//一层最多展开几个子节点
	int mMaxDepth = 3;			//一共展开多少层
	int mNodes = 0;				//已经遍历的节点
	int mDepth = 0;				//目前展开的深度
	
	public DummyAi(int maxWidth, int maxDepth) {
		mMaxWidth = maxWidth;
		mMaxDepth = maxDepth;
	}
	@Override
	public ChessRoute getRoute(ChessState state) {
		mNodes = 0;
		ChessState s = new ChessState(state);
		
		// The root starts at its side's worst score so any real child improves it, and
		// mParentValue at the opposite extreme so the root never cuts off.
		s.mBestRoute = null;
		if (s.mTurn == 0) {
			s.mValue = -10000;
			s.mParentValue = 10000;
		}
		else {
			s.mParentValue = -10000;
			s.mValue = 10000;
		}
		
		long time = System.currentTimeMillis();
		getBestRoute(s);
		time = System.currentTimeMillis() - time;
		
		if (DEBUG) {
			Log.d(TAG, String.format("%d nodes traversed in %dms", mNodes, time));
		}
		return s.mBestRoute;
	}

	public int getBestRoute(ChessState parentState) {
		int value;
		int count = 0;
		
		// The single-pass loop lets each early exit break straight to the shared dump and return.
		do {
			value = parentState.getValue();
			// A max depth of 0 or less disables the depth cap; at the cap the static evaluation
			// becomes the node's score.
			if (mMaxDepth > 0 && parentState.mDepth >= mMaxDepth) {
				//已经展开到最深了
				parentState.mValue = value;
				break;
			}
			// A score of ±9999 marks a finished game, so no children are searched.
			if (value == 9999 || value == -9999) {
				//胜负已经分出了
				parentState.mValue = value;
				break;
			}

			ArrayList<ChessRoute> routes = parentState.getRoutes();
			for (ChessRoute route : routes) {
				count++;
				// A width of 0 or less means no limit. Past the limit, only the root keeps
				// expanding, and only while every route so far loses for its side to move.
				if (mMaxWidth > 0 && count > mMaxWidth) {
					//根节点还没找到不会输的走法时不限制宽度
					if (parentState.mDepth != 0 || (parentState.mTurn == 0
							? parentState.mValue > -9999 : parentState.mValue < 9999)) {
						break;
					}
				}

				ChessState childState = parentState.expand(route);
				mNodes++;
				int shallow = getBestRoute(childState);
				if (shallow > parentState.mValue && parentState.mTurn == 0) {//修改本层状态
					parentState.mValue = shallow;
					parentState.mBestRoute = route;
					parentState.mBestChild = childState;
					if (shallow > parentState.mParentValue) {
						//剪枝
						break;
					}
				}
				if (shallow < parentState.mValue && parentState.mTurn == 1) {//修改本层状态
					parentState.mValue = shallow;
					parentState.mBestRoute = route;
					parentState.mBestChild = childState;
					if (shallow < parentState.mParentValue) {
						//剪枝
						break;
					}						
				}
			}
		} while(false);
		
		if (DEBUG) {
			dump(parentState);
		}
		return parentState.mValue;
	}
	
	void dump(ChessState state) {
		String s = "";
		// Example: a depth-2 state on turn 1 logs two tabs, "-", the route it came from and
		// "/value".
		for (int i = 0; i < state.mDepth; i++) {
			s += "\t";
		}
		s += (state.mTurn == 0 ? "+" : "-");
		if (state.mFromRoute != null) {
			s += state.mFromRoute;
		}
		else {
			s += "(root)";	
		}
		s += "/" + state.mValue;
		Log.d(TAG, s);
	}
}
