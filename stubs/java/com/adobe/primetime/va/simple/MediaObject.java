// Stand-in for the media-analytics SDK's MediaObject (SDK not available here): a map of values.
package com.adobe.primetime.va.simple;

import java.util.HashMap;

public class MediaObject extends HashMap<String, Object> {
}
