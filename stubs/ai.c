/*
 * Stand-in for the native engine "ai" behind solveza.chess.SmartAi: no search, no book.
 * It keeps a board with a move history and answers one move the xiangqi piece rules allow:
 * the first capture that leaves its own general safe, else the first such move.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

/* Category of each of the 32 slots (SmartAi.initBoard): 0 general, 1 advisor, 2 elephant,
 * 3 horse, 4 rook, 5 cannon, 6 pawn; slots 0-15 are color 0, 16-31 color 1. */
static const int CAT[32] = {
	4, 3, 2, 1, 0, 1, 2, 3, 4, 5, 5, 6, 6, 6, 6, 6,
	6, 6, 6, 6, 6, 5, 5, 4, 3, 2, 1, 0, 1, 2, 3, 4,
};
#define MAXHIS 4096

static int mPos[32];		/* square x*10+y of each slot, -1 when captured */
static int mBoard[10][9];	/* slot on each square, -1 when empty */
static int mSide;		/* color to move */
static int mHis[MAXHIS][4];	/* slot moved, from, to, slot captured */
static int mHisLen;
static int mThinkTime;
static jbyte *mBook;
static int mBookLen;

static int colorOf(int slot) { return slot >> 4; }

/* The color whose general stands in rows 0-2 plays from the top; color 0 when neither does. */
static int topColor(void)
{
	if ((mPos[27] >= 0 && mPos[27] / 10 <= 2) || (mPos[4] >= 0 && mPos[4] / 10 >= 7)) return 1;
	return 0;
}

static int onBoard(int x, int y) { return x >= 0 && x < 10 && y >= 0 && y < 9; }

static int inPalace(int x, int y, int top)
{
	return y >= 3 && y <= 5 && (top ? x <= 2 : x >= 7);
}

/* Adds (x,y) to out when it is empty or holds a piece of the other color. */
static int add(int *out, int n, int c, int x, int y)
{
	if (onBoard(x, y) && (mBoard[x][y] < 0 || colorOf(mBoard[x][y]) != c))
		out[n++] = x * 10 + y;
	return n;
}

/* Destinations of the piece in slot s by the piece rules, without the general-safety test. */
static int targets(int s, int *out)
{
	static const int DX[4] = {1, -1, 0, 0}, DY[4] = {0, 0, 1, -1};
	int c = colorOf(s), top = (c == topColor()), fwd = top ? 1 : -1;
	int x = mPos[s] / 10, y = mPos[s] % 10, n = 0, d, k;

	switch (CAT[s]) {
	case 0:
	case 1:
		for (d = 0; d < 4; d++) {
			int nx = CAT[s] == 0 ? x + DX[d] : x + (d & 1 ? -1 : 1);
			int ny = CAT[s] == 0 ? y + DY[d] : y + (d & 2 ? -1 : 1);
			if (inPalace(nx, ny, top)) n = add(out, n, c, nx, ny);
		}
		break;
	case 2:
		for (d = 0; d < 4; d++) {
			int dx = d & 1 ? -1 : 1, dy = d & 2 ? -1 : 1, nx = x + 2 * dx;
			if (onBoard(nx, y + 2 * dy) && (top ? nx <= 4 : nx >= 5) && mBoard[x + dx][y + dy] < 0)
				n = add(out, n, c, nx, y + 2 * dy);
		}
		break;
	case 3:
		for (d = 0; d < 8; d++) {
			int lx = DX[d & 3], ly = DY[d & 3];	/* the leg, then one of its two diagonals */
			int nx = x + 2 * lx + (lx ? 0 : (d & 4 ? 1 : -1));
			int ny = y + 2 * ly + (ly ? 0 : (d & 4 ? 1 : -1));
			if (onBoard(nx, ny) && mBoard[x + lx][y + ly] < 0) n = add(out, n, c, nx, ny);
		}
		break;
	case 4:
	case 5:
		for (d = 0; d < 4; d++) {
			int screen = 0;
			for (k = 1; onBoard(x + k * DX[d], y + k * DY[d]); k++) {
				int nx = x + k * DX[d], ny = y + k * DY[d];
				if (mBoard[nx][ny] < 0) {
					if (!screen) out[n++] = nx * 10 + ny;
					continue;
				}
				if (CAT[s] == 4 || screen) {
					n = add(out, n, c, nx, ny);
					break;
				}
				screen = 1;
			}
		}
		break;
	case 6:
		n = add(out, n, c, x + fwd, y);
		if (top ? x >= 5 : x <= 4) {
			n = add(out, n, c, x, y + 1);
			n = add(out, n, c, x, y - 1);
		}
		break;
	}
	return n;
}

/* Whether color c's general can be taken, counting two generals facing on an open file. */
static int exposed(int c)
{
	int g = mPos[c ? 27 : 4], e = mPos[c ? 4 : 27], s, i, n, t[20];

	if (g < 0) return 0;
	if (e >= 0 && g % 10 == e % 10) {
		int lo = g < e ? g : e, hi = g < e ? e : g;
		for (i = lo + 10; i < hi && mBoard[i / 10][i % 10] < 0; i += 10);
		if (i == hi) return 1;
	}
	for (s = (c ^ 1) * 16; s < (c ^ 1) * 16 + 16; s++) {
		if (mPos[s] < 0) continue;
		n = targets(s, t);
		for (i = 0; i < n; i++) if (t[i] == g) return 1;
	}
	return 0;
}

/* Moves slot s (if any) to square to, taking what stands there, and records it. */
static void play(int s, int to)
{
	int from = s >= 0 ? mPos[s] : to, cap = s >= 0 ? mBoard[to / 10][to % 10] : -1;

	if (mHisLen == MAXHIS) {	/* drop the oldest */
		memmove(mHis, mHis + 1, sizeof(mHis) - sizeof(mHis[0]));
		mHisLen--;
	}
	mHis[mHisLen][0] = s; mHis[mHisLen][1] = from;
	mHis[mHisLen][2] = to; mHis[mHisLen][3] = cap;
	mHisLen++;
	if (s >= 0) {
		if (cap >= 0) mPos[cap] = -1;
		mBoard[from / 10][from % 10] = -1;
		mBoard[to / 10][to % 10] = s;
		mPos[s] = to;
	}
	mSide ^= 1;
}

static void unplay(void)
{
	int *h;

	if (mHisLen == 0) return;
	h = mHis[--mHisLen];
	if (h[0] >= 0) {
		mBoard[h[1] / 10][h[1] % 10] = h[0];
		mPos[h[0]] = h[1];
		mBoard[h[2] / 10][h[2] % 10] = h[3];
		if (h[3] >= 0) mPos[h[3]] = h[2];
	}
	mSide ^= 1;
}

JNIEXPORT void JNICALL Java_solveza_chess_SmartAi_init(JNIEnv *env, jobject obj, jint thinktime)
{
	mThinkTime = thinktime;
}

JNIEXPORT void JNICALL Java_solveza_chess_SmartAi_reset(JNIEnv *env, jobject obj)
{
	mHisLen = 0;
}

JNIEXPORT jint JNICALL Java_solveza_chess_SmartAi_fill(JNIEnv *env, jobject obj, jbyteArray data)
{
	free(mBook);
	mBookLen = (*env)->GetArrayLength(env, data);
	mBook = malloc(mBookLen ? mBookLen : 1);
	(*env)->GetByteArrayRegion(env, data, 0, mBookLen, mBook);
	return mBookLen;
}

JNIEXPORT void JNICALL Java_solveza_chess_SmartAi_initBoard(JNIEnv *env, jobject obj, jbyteArray data)
{
	jbyte b[33];
	int s;

	(*env)->GetByteArrayRegion(env, data, 0, 33, b);
	memset(mBoard, -1, sizeof(mBoard));
	for (s = 0; s < 32; s++) {
		mPos[s] = b[s] >= 0 && b[s] / 10 < 10 && b[s] % 10 < 9 ? b[s] : -1;
		if (mPos[s] >= 0) mBoard[mPos[s] / 10][mPos[s] % 10] = s;
	}
	mSide = (b[32] & 1) ^ 1;	/* byte 32 holds the flipped color bit of the side to move */
	mHisLen = 0;
}

JNIEXPORT jint JNICALL Java_solveza_chess_SmartAi_move(JNIEnv *env, jobject obj,
		jint x1, jint y1, jint x2, jint y2)
{
	if (!onBoard(x1, y1) || !onBoard(x2, y2)) return -1;
	play(mBoard[x1][y1], x2 * 10 + y2);
	return 0;
}

JNIEXPORT void JNICALL Java_solveza_chess_SmartAi_retreat(JNIEnv *env, jobject obj)
{
	unplay();
}

/* Packs a square as SmartAi.getRoute unpacks it: (row+3) << 4 | (col+3). */
static int pack(int sq) { return (sq / 10 + 3) << 4 | (sq % 10 + 3); }

JNIEXPORT jint JNICALL Java_solveza_chess_SmartAi_getRoute(JNIEnv *env, jobject obj)
{
	int s, i, n, t[20], best = 0, capture;

	for (s = mSide * 16; s < mSide * 16 + 16; s++) {
		if (mPos[s] < 0) continue;
		n = targets(s, t);
		for (i = 0; i < n; i++) {
			int from = mPos[s], safe;
			capture = mBoard[t[i] / 10][t[i] % 10] >= 0;
			play(s, t[i]);
			safe = !exposed(mSide ^ 1);
			unplay();
			if (!safe) continue;
			if (capture) return pack(t[i]) << 8 | pack(from);
			if (!best) best = pack(t[i]) << 8 | pack(from);
		}
	}
	return best;
}
