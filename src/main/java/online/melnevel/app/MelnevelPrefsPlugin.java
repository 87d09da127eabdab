package online.melnevel.app;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * JS bridge registered as "MelnevelPrefs". It has no methods yet: nothing in the app calls one.
 */
@CapacitorPlugin(name = "MelnevelPrefs")
public class MelnevelPrefsPlugin extends Plugin {}
