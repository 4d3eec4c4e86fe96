package app.common;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.SoundPool;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One player per process. reset() releases the pool, and the next getInstance() creates a new one.
 */
public class SoundPlayer {

  static SoundPlayer instance;

  SoundPool soundPool;

  // [name, id]
  Map<String, Integer> soundIds = new HashMap<>();

  public static void reset() {
    if (instance != null) {
      instance.soundPool.release();
    }
    instance = null;
  }

  public static SoundPlayer getInstance() {
    if (instance == null) {
      instance = new SoundPlayer();
    }

    return instance;
  }

  public SoundPlayer() {
    // At most 4 sounds play at once.
    soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
  }

  /**
   * The config and the sound files are both resolved under srcPath. For example, "game",
   * "sounds.json" and file "a.ogg" give "game/sounds.json" and "game/a.ogg".
   */
  public void loadSounds(String srcPath, String filePath, Context context)
    throws IOException, JSONException {
    String prefix = "";

    if (srcPath != null && srcPath.length() > 0) {
      prefix = srcPath + "/";
    }
    String soundConfig = prefix + filePath;

    String soundDescription = AssetUtils.readAssetText(soundConfig, context);

    JSONObject definitionObject = new JSONObject(soundDescription);

    AssetManager assetManager = context.getAssets();
    JSONArray jsonArr = definitionObject.getJSONArray("sounds");

    for (int i = 0; i < jsonArr.length(); i++) {
      JSONObject soundDef = jsonArr.getJSONObject(i);

      String name = soundDef.getString("name");
      String file = soundDef.getString("file");

      // Entries with an empty file are skipped.
      if (file == null || file.equals("")) {
        continue;
      }

      // A sound that fails to load is logged and the rest still load. A duplicate name replaces
      // the earlier id.
      // SoundPool keeps its own copy of the descriptor, so the asset's is closed after loading.
      try (AssetFileDescriptor fd = assetManager.openFd(prefix + file)) {

        // SoundPool loads asynchronously, so a sound played before loading finishes may be silent.
        int soundId = soundPool.load(fd, 1);

        soundIds.put(name, soundId);
        Logger.debug("loaded sound: " + soundId);
      } catch (Exception e) {
        Logger.error(e);
      }
    }
  }

  public void play(String name) {
    Integer id = soundIds.get(name);
    if (id != null) {
      // Unknown names are ignored. Plays at full volume on both channels, priority 1, no loop,
      // normal rate.
      soundPool.play(id, 1, 1, 1, 0, 1);
    }
  }
}
