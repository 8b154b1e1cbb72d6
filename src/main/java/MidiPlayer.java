/*
 * Wraps one prefetched media player per sound resource and shares a single current player across
 * instances. Starting a sound stops the running one unless that one has a higher priority. A
 * global enabled flag gates all playback.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class MidiPlayer {
  private static boolean enabled = true;
  private Player player = null;
  private static MidiPlayer current = null;
  private int priority;

  private MidiPlayer(String resource, int iPriority) {
    InputStream iStream = this.getClass().getResourceAsStream(resource);
    try {
      String type = "audio/midi";
      // Only the .amr suffix changes the content type; any other resource is opened as MIDI.
      if(resource.endsWith(".amr")) type = "audio/amr";
      player = Manager.createPlayer(iStream, type);
      player.prefetch();
    }
    catch (Exception e) {}
    priority = iPriority;
  }

  public MidiPlayer(String resource) { this(resource, 0); }

  public MidiPlayer() {}

  private void stopPlaying() {
    if(player == null) return;
    try {
      if(player.getState() == Player.STARTED) {
        player.stop();
      }
    }
    catch (Exception e) {}
  }

  public final void play() {
    // bail unless the sound is supposed to play
    if(!enabled) return;
    if(player == null) return;
    if(current != null && current.player != null && current.player.getState() == Player.STARTED) {
      // check priority
      if(current.priority > priority) return;
    }
    // play
    stopCurrent();
    try {
      player.start();
      // Set only after start succeeds; stopCurrent has already cleared the shared field, so a
      // failed start leaves no current player.
      current = this;
    }
    catch (Exception e) {}
  }

  static void stopCurrent() {
    if(current == null) return;
    current.stopPlaying();
    current = null;
  }

  public final void release() {
    try {
      if(player.getState() == Player.STARTED) {
        player.stop();
      }
      player.close();
    }
    catch (Exception e) {}
    player = null;
  }
}
