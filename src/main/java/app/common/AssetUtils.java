package app.common;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AssetUtils {
  public static String readAssetText(String filename, Context appContext) throws IOException {
    AssetManager am = appContext.getAssets();

    InputStream is = am.open(filename);
    return readStream(is);
  }

  /**
   * Reads chunks of up to 10000 bytes until read() returns -1, then closes the stream. The whole
   * text is decoded at once with the platform default charset, so no character is split.
   */
  public static String readStream(InputStream stream) throws IOException {
    ByteArrayOutputStream body = new ByteArrayOutputStream();

    byte[] buffer = new byte[10000];
    boolean finished = false;
    while ( !finished) {
      int count = stream.read(buffer);

      if (count < 0) {
        finished = true;
      }
      else {
        body.write(buffer, 0, count);
      }
    }

    stream.close();

    return body.toString();
  }
}
