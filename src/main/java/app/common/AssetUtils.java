package app.common;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;

public class AssetUtils {
  public static String readAssetText(String filename, Context appContext) throws IOException {
    AssetManager am = appContext.getAssets();

    InputStream is = am.open(filename);
    return readStream(is);
  }

  /**
   * Reads chunks of up to 10000 bytes until read() returns -1, then closes the stream. Each chunk
   * is decoded with the platform default charset.
   */
  public static String readStream(InputStream stream) throws IOException {
    StringBuffer body = new StringBuffer();

    byte[] buffer = new byte[10000];
    boolean finished = false;
    while ( !finished) {
      int count = stream.read(buffer);

      if (count < 0) {
        finished = true;
      }
      else {
        String tempS = new String(buffer, 0, count);
        body.append(tempS);
      }
    }

    stream.close();

    return body.toString();
  }
}
