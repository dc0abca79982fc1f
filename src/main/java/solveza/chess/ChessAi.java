/*
 * Base AI with empty behaviour: init, resetGame and retreatStep do nothing, getRoute returns null
 * and move returns -1; only updateProgress acts, forwarding text to a listener when one is set.
 */
package solveza.chess;

import android.content.res.AssetManager;

public class ChessAi {
  interface Listener {
    public void updateProgress(String s);
  }

  Listener mListener = null;

  public void init(AssetManager asset, int color) {
  }

  public void resetGame() {
  }

  public ChessRoute getRoute(ChessState state) {
    return null;
  }

  public int move(ChessRoute route) {
    return -1;
  }

  public void retreatStep() {
  }

  public void setListener(Listener l) {
    mListener = l;
  }

  void updateProgress(String s) {
    if (mListener != null)
      mListener.updateProgress(s);
  }

  long mLastProgress = -1;
}
