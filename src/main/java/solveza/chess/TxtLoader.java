/*
 * Reads a text game record line by line and turns each move written in Chinese notation into a
 * ChessRoute. load keeps its own ChessState from the constructor. getRoute resolves one move
 * against that state and, when the move is valid, plays it there, so each later move is read
 * against the position left by the earlier ones. Every move becomes a map in mList with the keys
 * num, step, color and route. Loading stops at the first line that is not a move, or at the first
 * move that cannot be resolved.
 */
package solveza.chess;

import android.util.Log;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class TxtLoader extends Loader {
	public TxtLoader(String filename) {
		mFilename = filename;
		mState = new ChessState();
	}

	/**
	 * Compares the next bytes with the UTF-8 form of the byte-order mark U+FEFF; on the first
	 * mismatch it tries to rewind to the mark and answers GBK, and any exception also gives GBK.
	 */
	String getEncoding(FileInputStream in) {
		try {
			byte m[] = "\uFEFF".getBytes("UTF-8");
			in.mark(0);
			for (byte b : m) {
				int t = in.read();
				Log.d("chess", String.format("in=%02x, read=%02x", b, t));
				if ((b & 0xff) != t) {
					in.reset();
					return "GBK";
				}
			}
			return "UTF-8";
		} catch (Exception e) {
			warn("e: " + e);
			return "GBK";
		}
	}

	public boolean load() {
		boolean ret;

		ChessRoute route;
		mList = new ArrayList<HashMap<String, Object>>();

		// The stream is always decoded as UTF-8; try-with-resources closes it, and any exception
		// makes the result false.
		try (FileInputStream in = new FileInputStream(mFilename)) {
			ret = true;

			BufferedReader br = new BufferedReader(
					new InputStreamReader(in, "UTF-8"));
			String nextLine;
			int idx = 1;

			// ret turns false only after a move fails to resolve, which ends the loop once that
			// line's entries are stored.
			while (ret) {
				nextLine = br.readLine();
				if (nextLine == null) {
					break;
				}
				Log.d("chess", nextLine);

				// do some prepocess
				if (nextLine.indexOf('[') != -1) {
					// do nothing
				} else if (nextLine.matches("（.*（")) {
					// do nothing for lines like （黑方（...）
					Log.d("chess", "match regex");
				} else if (nextLine.matches("（[\u4e00-\u9fa5]+（")) {
					// do nothing for lines like （黑方（...）with only Chinese characters between
					Log.d("chess", "match regex2");
				} else if (nextLine.indexOf('（') != -1) {
					// do nothing for other lines with '（'
					Log.d("chess", "found (");
				} else {
					String step1, step2 = null;
					int mark = 0;
					String tmp;
					// Both patterns need each move to be exactly four characters with no dot or
					// space; the first allows a leading number and dot, as in 1. 马二进三 马8进7. Any
					// other line ends loading with ret still true, so trailing text after the
					// moves is not a failure.
					tmp = nextLine.trim();

					if (tmp.matches("^[0-9]+\\. *[^\\. ]{4}+( +[^\\. ]{4}+)?$")) {
						// 1. 马二进三
						mark = 1;
					} else if (tmp.matches("^[^\\. ]{4}+( +[^\\. ]{4}+)?$")) {
						// 马二进三 马8进7
						mark = 2;
					} else {
						return ret;
					}

					tmp = nextLine.trim();
					// Splitting on a space, or on a dot with an optional space, gives 1, 马二进三,
					// 马8进7 for the numbered form; a run of several spaces leaves empty pieces,
					// which changes the count and ends loading.
					String step[] = tmp.split(" |\\. ?");

					if (mark == 1) {
						if (step.length == 2) {
							step1 = step[1];
						} else if (step.length == 3) {
							step1 = step[1];
							step2 = step[2];
						} else {
							Log.d("chess", "invalid step: " + nextLine);
							return ret;
						}
					} else {
						if (step.length == 1) {
							step1 = step[0];
						} else if (step.length == 2) {
							step1 = step[0];
							step2 = step[1];
						} else {
							Log.d("chess", "invalid step: " + nextLine);
							return ret;
						}
					}

					HashMap<String, Object> map = 
						new HashMap<String, Object>();
					// num counts move lines from 1, not the number written in the file, with A for
					// the first move and B for the second; the two moves get different grey ARGB
					// colours.
					map.put("num", "" + idx + "A");
					map.put("step", step1);
					map.put("color", new Integer(0xFFC0C0C0));
					// The entry is stored even when route is null, so the list ends with the move
					// that failed.
					route = getRoute(step1, mState);
					map.put("route", route);
					mList.add(map);
					if (route == null) {
						ret = false;
					}

					// The second move is tried only when the first resolved, since it must be read
					// against the position after the first.
					if (step2 != null && ret == true) {
						map = new HashMap<String, Object>();
						map.put("num", "" + idx + "B");
						map.put("step", step2);
						map.put("color", new Integer(0xFFD0D0D0));
						route = getRoute(step2, mState);
						map.put("route", route);
						mList.add(map);
						if (route == null) {
							ret = false;
						}
					}
					idx++;
				}
			}
		} catch (Exception e) {
			Log.d("chess", "e: " + e);
			ret = false;
		}

		return ret;
	}

	/**
	 * Resolves a four-character move such as 车1进3 against state. The direction comes from the
	 * third character, and both the destination column and the distance come from the fourth. The
	 * piece comes from the first character, or from the second when the first names a position
	 * such as 前. A valid result is played on state and returned; every failure returns null before
	 * state is changed.
	 */
	public ChessRoute getRoute(String step, ChessState state) {
		String names[] = {
			"将|將|帅|帥",
			"士|仕",
			"相|象",
			"马|馬",
			"车|車",
			"炮|砲",
			"兵|卒",
		};

		// Entries 0-8 serve turn 0 as the digits 1-9, and entries 9-17 serve turn 1 as 九 down to
		// 一; i % 9 turns either into a column, so 7 for turn 0 and 三 for turn 1 both give column
		// 6.
		String idxs[] = {
			"1|１", "2|２",
			"3|３", "4|４", "5|５",
			"6|６", "7|７", "8|８",
			"9|９", "九", "八",
			"七", "六", "五",
			"四", "三", "二", "一",
		};

		// Entries 0-9 serve turn 0 and entries 10-19 serve turn 1; i % 10 gives the distance, so 3
		// and 三 both give 3, while 十 gives 0.
		String increments[] = {
			"0",
			"1|１", "2|２", "3|３",
			"4|４", "5|５", "6|６",
			"7|７", "8|８", "9|９",
			"十",
			"一", "二", "三", 
			"四", "五", "六", 
			"七", "八", "九",
		};

		String directions[] = {
			"平", "进", "退",
		};

		int direction;

		int i ,j;
		int turn;
		int category;
		int increment;
		turn = state.mTurn;
		Log.d("chess", "turn=" + turn);

		int src_col = -1;
		int src_row = -1;
		int dst_col = -1;
		int dst_row = -1;
		int sign;
		boolean isTwoSteps = false;

		String QIAN = "前";
		String ZHONG = "中";
		String HOU = "后";

		Log.d("chess", "hmmm, get route for " + step);
		for (i = 0; i < 3; i++) {
			if (step.substring(2, 3).equals(directions[i])) {
				break;
			}
		}
		direction = i;

		if (i == 3) {
			// maybe their are two car/horse in a col
			for (i = 0; i < 3; i++) {
				if (step.substring(3, 4).equals(directions[i])) {
					break;
				}
			}
			if (i == 3) {
				warn("cant match direction");
				return null;
			}
			direction = i;
			isTwoSteps = true;
		}
		Log.d("chess", "direction: " + direction);

		for (i = turn * 9; i < turn * 9 + 9; i++) {
			if (step.substring(3, 4).matches(idxs[i])) {
				break;
			}
		}
		if (i == turn * 9 + 9) {
			warn("cant match dest col " + step.substring(3, 4));
			return null;
		}
		dst_col = i % 9;
		Log.d("chess", "dst_col: " + dst_col);

		for (i = turn * 10; i < turn * 10 + 10; i++) {
			if (step.substring(3, 4).matches(increments[i])) {
				break;
			}
		}
		if (i == turn * 10 + 10) {
			warn("cant match increment");
			return null;
		}
		increment = i % 10;
		// Moving forward adds rows for turn 0 and subtracts them for turn 1.
		if (turn == 0) {
			sign = 1;
		} else {
			sign = -1;
		}
		
		for (i = 0; i < 7; i++) {
			if (step.substring(0, 1).matches(names[i])) {
				break;
			}
		}
		if (i == 7) {
			// the first character is a position, the piece name follows it
			for (i = 0; i < 7; i++) {
				if (step.substring(1,2).matches(names[i])) {
					break;
				}
			}
			if (i == 7) {
				warn("fallback category failed");
				return null;
			}
			category = i % 7;
			Log.d("chess", "fallback category: " + category);
			if (isTwoSteps) {
				for (i = turn * 9; i < turn * 9 + 9; i++) {
					if (step.substring(1, 2).matches(idxs[i])) {
						break;
					}
				}
				src_col = i%9;
				Log.d("chess","src_col: " + src_col);
			}

			// several pieces may qualify, collect them and pick one by position
			int savedCol = -1;
			int count = 0;
			int piece[] = new int[5];
			// With no column given, pawns are counted column by column from 0 to 8 and the first
			// column holding two or more is used; piece is refilled from slot 0 for each column.
			if (category == 6 && src_col == -1) {
				// pawns: use the first column holding at least two of them
				for (i = 0; i < 9; i++) {
					count = 0;
					for (j = 0; j < 10; j++) {
						int z = state.mIndex[j][i];
						if (z == -1 || state.getCat(j, i) != 6
								|| state.getColor(j, i) != state.getColor(turn)) {
							continue;
						}
						src_col = i;
						count++;
						piece[count - 1] = 10 * j + i;
					}
					if (count >= 2) {
						break;
					}
				}
			} else {
				// For other pieces, every matching piece on the board is collected; with no column
				// given, src_col becomes the column of the last one found in row-major order.
				for (i = 0; i < 10; i++) {
					for (j = 0; j < 9; j++) {
						int index = state.mIndex[i][j];
						if (index == -1) {
							continue;
						}

						if (state.getCat(i, j) == category
								&& state.getColor(i, j) == state.getColor(turn)) {
							if (category == 6 && src_col == -1) {
								// 兵 必须指定列
								continue;
							}
							if (src_col == -1) {
								savedCol = j;
								count++;
								piece[count - 1] = i * 10 + j;
							}
							if (src_col != -1 && j == src_col) {
								count++;
								piece[count - 1] = i * 10 + j;
							}
						}
					}
				}
				if (src_col == -1) {
					src_col = savedCol;
				}
			}

			// Sorted by row*10+col, so the lowest row comes first. 前 picks the last entry and 后
			// the first. With more than three, a numeral picks the entry: 一 gives count-1, 二
			// count-2.
			Arrays.sort(piece, 0, count);

			String pos = step.substring(0, 1);
			int goal;
			if (count == 2) {
				if (pos.equals(QIAN)) {
					goal = 1;
				} else if (pos.equals(HOU)) {
					goal = 0;
				} else {
					warn(String.format("invalid pos: %s, only 2 elements", pos));
					return null;
				}
			} else if (count == 3) {
				if (pos.equals(QIAN)) {
					goal = 2;
				} else if (pos.equals(ZHONG)) {
					goal = 1;
				} else if (pos.equals(HOU)) {
					goal = 0;
				} else {
					warn(String.format("invalid pos: %s, only 3 elements", pos));
					return null;
				}
			} else if (count > 3) {
				// Only 一 to 五 are accepted here, and j-11 counts back from the last sorted entry,
				// so with four pieces 二 gives goal 2.
				for (j = 11; j <= 15; j++) {
					if (pos.matches(increments[j])) {
						break;
					}
				}
				if (j == 16) {
					warn(String.format("invalid pos: %s, more than 3 elements", pos));
					return null;
				}
				goal = (count - 1) - (j - 11);
			} else {
				warn(String.format("invalid pos: %s, only 1 elements", pos));
				return null;
			}

			// For turn 1, forward means lower rows, so the choice is mirrored: with two pieces, 前
			// becomes goal 0.
			if (turn == 1) {
				goal = (count - 1) - goal;
			}
			// now it's piece[goal], stored as row * 10 + col
			src_row = piece[goal] / 10;
		} else {
			category = i % 7;
			Log.d("chess", "category: " + category);

			// find the column given in the step
			for (i = turn * 9; i < turn * 9 + 9; i++) {
				if (step.substring(1, 2).matches(idxs[i])) {
					break;
				}
			}
			// When nothing matches, i ends at turn*9+9, which i % 9 turns into column 0.
			src_col = i % 9;
			Log.d("chess", "src_col: " + src_col);

			// Takes the lowest row in the column holding a piece of that category and the mover's
			// colour.
			boolean found = false;
			for (int r = 0; r < 10 && !found; r++) {
				for (int c = 0; c < 9 && !found; c++) {
					if (state.mIndex[r][c] != -1 && state.getCat(r, c) == category
							&& state.getColor(r, c) == state.getColor(turn) && c == src_col) {
						src_row = r;
						found = true;
						break;
					}
				}
			}
			if (!found) {
				warn("cant get src row");
				return null;
			}
			Log.d("chess", "src_row: " + src_row);
		}

		// For straight movers, the fourth character is a distance for 进 and 退 and a column for 平;
		// the diagonal movers below always treat it as the destination column and take the row
		// change from their fixed step.
		switch (category) {
		case 0: // JIANG
		case 4: // JU
		case 5: // BAO
		case 6: // BING
			if (direction == 0) { // PLAIN
				dst_row = src_row;
			} else if (direction == 1) { // FORWARD
				dst_row = src_row + increment * sign;
				dst_col = src_col;
			} else if (direction == 2) { // BACKWARD
				dst_row = src_row - increment * sign;
				dst_col = src_col;
			} else {
				warn("unknown direction: " + direction);
			}
			break;

		case 1: // SHI
			if (direction == 1) { // FORWARD
				dst_row = src_row + 1 * sign;
			} else if (direction == 2) {
				dst_row = src_row - 1 * sign;
			} else {
				warn("invalid direction " + direction + " for shi");
			}
			break;

		case 2: // XIANG
			if (direction == 1) { // FORWARD
				dst_row = src_row + 2 * sign;
			} else if (direction == 2) {
				dst_row = src_row - 2 * sign;
			} else {
				warn("invalid direction " + direction + " for xiang");
			}
			break;

		case 3: // MA
			// A horse moving one column goes two rows, and one moving two columns goes one row;
			// from column 1 to column 2 under turn 0, 进 adds 2 rows.
			increment = 1;
			if (Math.abs(src_col - dst_col) == 1) {
				increment = 2;
			}
			if (direction == 1) { // FORWARD
				dst_row = src_row + increment * sign;
			} else if (direction == 2) {
				dst_row = src_row - increment * sign;
			} else {
				warn("invalid direction " + direction + " for ma");
			}
			break;

		default:
			warn("unkown category: " + category);
			break;
		}

		Log.d("chess", String.format("step: [%s], route: (%d, %d) -> " + 
				"(%d, %d)", step, src_row, src_col, dst_row, dst_col));

		// Only the source square is range-checked here, since it indexes mIndex below; the
		// destination is left to goValid.
		if (src_row < 0 || src_row > 9) {
			return null;
		}

		if (src_col < 0 || src_col >= 9) {
			return null;
		}

		int index = state.mIndex[src_row][src_col];

		ChessRoute route = new ChessRoute(src_row, src_col, dst_row, dst_col);

		// An empty source square, or a route goValid rejects, gives null; otherwise go applies the
		// move so the next call sees the new position.
		if (index == -1 || state.goValid(route) == false) {
			route = null;
		} else {
			state.go(route);
		}

		return route;
	}

	void warn(String info) {
		Log.d("chess", info);
	}

	ChessState mState;
}
