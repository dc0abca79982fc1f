/*
 * Builds paths under external storage and returns a masked variant of the app's signature hash.
 */
package solveza.chess;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Environment;

import java.io.File;

public class Util {
  /**
   * Folder name appended by xq(). It is a non-final static, so changing it changes every later
   * xq() result.
   */
  public static String XQ= "xq";

  public static String xq(){
      return Environment.getExternalStorageDirectory()+File.separator+XQ;
  }

  public static String root(){
    return ""+Environment.getExternalStorageDirectory();
  }

  // masked hash of the first signing signature, 0 if unavailable
  public static int 俥傌砲(Context context)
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
              // Same lookup as SignatureHash.getSignatureHash, except that the hash is XORed with
              // a fixed constant before it is returned.
              result = signatures[0].hashCode() ^ 0x7be;
          }
      }
      catch (Exception e)
      {
      }

      return result;
  }

}
