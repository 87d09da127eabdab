package online.melnevel.app;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * JS bridge for the push notification sound.
 * mode: "default" (bundled chime) | "silent" (muted channels); url is passed through.
 */
@CapacitorPlugin(name = "MelnevelPushSound")
public class MelnevelPushSoundPlugin extends Plugin {

  @PluginMethod
  public void apply(PluginCall call) {
    // When "mode" is missing, "default" is used.
    String mode = call.getString("mode", "default");
    String url = call.getString("url");
    // Channel rebuilds and locking run off the plugin call thread. The JS promise settles only
    // after applySound returns.
    new Thread(() -> {
      try {
        MelnevelPushChannels.applySound(getContext(), mode, url);
        call.resolve();
      } catch (Exception error) {
        String message = error.getMessage();
        // A null or empty exception message is replaced with a generic one.
        call.reject(message == null || message.isEmpty() ? "Could not apply notification sound" : message);
      }
    }, "melnevel-push-sound").start();
  }
}
