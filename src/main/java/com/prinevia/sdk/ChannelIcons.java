/*
 * Two static lookup tables shared by the whole process. Both start empty, and HashMap is not
 * synchronized, so entries should be in place before several threads read them.
 */
package com.prinevia.sdk;

import java.util.HashMap;
import java.util.Map;

/**
 * Channel icons shipped as drawables, by the lower-cased file name of their logo URL and by
 * channel code. A channel found in neither has its logo loaded from the URL.
 */
public class ChannelIcons {
	public static final Map<String, String> ICONS_BY_FILE = new HashMap<String, String>();
	public static final Map<String, String> ICONS_BY_CODE = new HashMap<String, String>();
}
