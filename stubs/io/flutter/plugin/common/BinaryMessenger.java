// Stand-in for the Flutter engine.
package io.flutter.plugin.common;

import java.util.HashMap;

/**
 * A plain name-to-handler map, not Flutter's messaging interface.
 */
public class BinaryMessenger extends HashMap<String, Object> {
}
