/*
 * Asks the package manager for this app's own package info with GET_SIGNATURES and keeps the
 * hashCode of the first signature. Any exception during the lookup is swallowed and leaves the
 * result at 0.
 */
package solveza.chess;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

public class SignatureHash {
  // hash of the first signing signature, 0 if unavailable
  public static int getSignatureHash(Context context)
  {
    int result=0;
    try
    {
      PackageInfo info = context.getPackageManager().getPackageInfo(
          context.getPackageName(),
          PackageManager.GET_SIGNATURES);

      Signature[] signatures = info.signatures;
      if (signatures.length > 0)
      {
        result = signatures[0].hashCode();
      }
    }
    catch (Exception e)
    {
    }

    return result;
  }


}
