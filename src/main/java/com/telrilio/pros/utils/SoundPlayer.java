/*
 * Plays a raw resource or a file through one MediaPlayer kept between calls. The first play uses
 * MediaPlayer.create, which returns a prepared player. Later plays reset it, set the new source
 * and prepare it synchronously before starting. Failures are logged and reported as false.
 */
package com.telrilio.pros.utils;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.File;

public class SoundPlayer {

  MediaPlayer mediaPlayer = null;
  private Context context;

  // Set once playback has been started
  private boolean isPlaying;

  public SoundPlayer(Context context) {
    this.context = context;
  }

  public boolean playResource2(int resId) {
    try {
      // This URI is used only when a player already exists; the first call passes resId to create
      // directly.
      Uri path = Uri.parse("android.resource://com.telrilio.pros.sanelin/" + resId);

      if (mediaPlayer == null) {
        // create returns null on failure, so the start below throws and the method returns false.
        mediaPlayer = MediaPlayer.create(context, resId);
      } else {
        mediaPlayer.reset();
        mediaPlayer.setDataSource(context, path);
        mediaPlayer.prepare();
      }

      mediaPlayer.start();
      isPlaying = true;
      return true;

    } catch (Exception e) {
      e.printStackTrace();
      AppLogger.logException(e, "ProsPlayer::playResource()");
      AppLogger.error("ProsPlayer::playResource() Error in playing res: " + resId);
      return false;
    }
  }

  public boolean playFile(String strPath) {
    try {
      File file = new File(strPath);
      // A missing file gives a null URI and returns false before the player is touched.
      Uri path = FileUtils.grantShareUri(context, file);
      if (path == null) return false;

      AppLogger.info("ProsPlayer::play() [" + path + "], length:" + file.length());

      if (mediaPlayer == null)
        mediaPlayer = MediaPlayer.create(context, path);
      else {
        mediaPlayer.reset();
        mediaPlayer.setDataSource(context, path);
        mediaPlayer.prepare();
      }

      mediaPlayer.start();
      isPlaying = true;
      return true;

    } catch (Exception e) {
      e.printStackTrace();
      AppLogger.logException(e, "ProsPlayer::play()");
      AppLogger.error("ProsPlayer::play() Error in playing " + strPath);
      return false;
    }
  }
}
