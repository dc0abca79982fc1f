/*
 * Chooses a move by depth-limited minimax with cutoffs, skipping moves that would repeat a recent
 * move cycle. getRoute seeds the root score by side to move and calls getBestRoute, which expands
 * children, recurses with its current best as the child's bound, and stores the best route and
 * score on each state. isRep appends a candidate to mRouteList only for the duration of its check.
 */
package solveza.test2;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import solveza.chess.ChessAi;
import solveza.chess.ChessRoute;
import solveza.chess.ChessState;

public class DummyAi extends ChessAi {
	private static String TAG = "chess";
	private static final boolean DEBUG = false;
	int mMaxWidth = 16;			//一层最多展开几个子节点
	int mMaxDepth = 8;			//一共展开多少层
	int mMaxNodes = 10000;			//最多展开多少节点
	int mNodes = 0;				//已经遍历的节点
	int mDepth = 0;				//目前展开的深度
	
	public DummyAi() {}
	
	public DummyAi(int maxWidth, int maxDepth) {
		mMaxWidth = maxWidth;
		mMaxDepth = maxDepth;
	}
	
	@Override
	public ChessRoute getRoute(ChessState state) {
		mNodes = 0;
		int parentValue;
		if (state.mTurn == 0) {
			state.mValue = -10000;
			parentValue = 10000;
		}
		else {
			parentValue = -10000;
			state.mValue = 10000;
		}
		
		long time = System.currentTimeMillis();
		getBestRoute(state, parentValue);
		time = System.currentTimeMillis() - time;

		
		Log.d(TAG, String.format("%d nodes traversed in %dms", mNodes, time));
		return state.mBestRoute;
	}

	public int getBestRoute(ChessState state, int parentValue) {
		int value = state.mValue;
		ChessRoute bestRoute = null;
		
		boolean pruning = false;		//是否可以剪枝
		int count = 0;
		ArrayList<ChessRoute> routes = state.getRoutes();

		for (int i = 0; i < routes.size(); i++) {
			if (state.mDepth == 0) {
				Log.d(TAG, String.format("%d/%d(%d)", i+1, routes.size(), mNodes));
			}

			ChessRoute route = routes.get(i);
			// Repeating routes are skipped before the width count is incremented, so they do not
			// use up the width limit.
			if (isRep(state, route, 2)) {
				continue;
			}

			//还没找到不会输的走法时不限制宽度和节点数
			if ((state.mTurn != 0 || value != -9999) && (state.mTurn != 1 || value != 9999) && state.mDepth > 2) {
				if (mMaxWidth > 0) {
					if (++count > mMaxWidth) {
						break;
					}
				}
				if (mMaxNodes > 0) {
					if (mNodes > mMaxNodes) {
						break;
					}
				}
			}
	
			ChessState child = state.expand(route);
			mNodes++;
			int stateValue;
			if (child.mValue == 9999 || child.mValue == -9999) {
				//胜负已经分出了
				stateValue = child.mValue;
			}
			else if (mMaxDepth > 0 && state.mDepth == mMaxDepth) {
				//层数已经达到最大要求了
				stateValue = child.getValue();
			}
			else {
				stateValue = getBestRoute(child, value);
			}
			if (value < stateValue && state.mTurn == 0) {
				value = stateValue;
				bestRoute = route;
				// Reaching 9999 also stops the loop, since no sibling can beat a win.
				if (value > parentValue || value == 9999) {
					pruning = true;
				}
			}
			if (value > stateValue && state.mTurn == 1) {
				value = stateValue;
				bestRoute = route;
				if (value < parentValue || value == -9999) {
					pruning = true;
				}
			}

			state.mValue = stateValue;
			if (pruning) {		//满足剪枝条件，剪枝
				break;
			}
		}

		state.mBestRoute = bestRoute;
		state.mValue = value;

		return value;
	}
	
	public static boolean isRep(ChessState state, ChessRoute route, int repeats) {
		List<ChessRoute> list = state.mRouteList;
		list.add(route);
		
		boolean rep = false;
		int i;
		
		// Scan back to the most recent route whose eat() is not -1; only routes after it are
		// checked, and if there is none beginIndex becomes 0.
		for (i = list.size() - 1; i >= 0; i--) {
			ChessRoute r = list.get(i);
			if (r.eat() != -1) {
				break;
			}
		}
		int beginIndex = i + 1;
		
		// Tries even cycle lengths from 4 up that fit repeats times into that tail; e.g. with
		// repeats 2 and 9 routes in the tail only len 4 fits, and the last 8 routes' first half is
		// compared with their second half element by element.
		for (int len = 4; len <= (list.size() - beginIndex) / repeats; len += 2) {
			for (rep = true, i = list.size() - len * repeats; i < (list.size() - len * repeats) + len; i++) {
				ChessRoute r0 = list.get(len * 0 + i);
				for (int j = 1; j < repeats; j++) {
					ChessRoute r1 = list.get(len * j + i);
					if (r0.eq(r1) != true) {
						rep = false;
						break;
					}
				}
				if (rep == false) {
					break;
				}
			}
			if (rep == true) {
				break;
			}
		}
		// Removing the appended route leaves mRouteList as the caller passed it.
		list.remove(list.size() - 1);
		return rep;
	}

	void dump(ChessState state) {
		String s = "";
		for (int i = 0; i < state.mDepth; i++) {
			s += "  ";
		}
		s += (state.mTurn == 0 ? "+" : "-");
		s += state.mBestRoute;
		s += "/" + state.mValue;
		Log.d(TAG, s);
	}

	void dump2(ChessState state, ChessRoute route) {
		String s = "";
		for (int i = 0; i < state.mDepth; i++) {
			s += "  ";
		}
		s += (state.mTurn == 0 ? "+" : "-");
		s += (route == null ? "(root)" : route + "/" + route.mValue);
		s += "/";
		s += (state.mBestRoute == null ? "null" : state.mBestRoute);
		s += "/" + state.mValue;
		Log.d(TAG, s);
	}
}
