/*
 * Resolves resource ids at run time by name and type in the calling app's own package. The public
 * helpers differ only in the type string they pass to the shared lookup.
 */
package com.prinevia.sdk;

import android.content.Context;

/** Looks the SDK's resources up by name in the host package. */
public class ResourceUtils {

	private static int get(Context context, String name, String type) {
		// getIdentifier returns 0 when nothing matches, so a misspelt name gives id 0 rather than
		// an exception. Callers must check for 0 before using the id.
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	public static int getId(Context context, String name) {
		return get(context, name, "id");
	}

	public static int getLayoutId(Context context, String name) {
		return get(context, name, "layout");
	}

	public static int getStringId(Context context, String name) {
		return get(context, name, "string");
	}

	public static int getDrawableId(Context context, String name) {
		return get(context, name, "drawable");
	}

	public static int getAnimId(Context context, String name) {
		return get(context, name, "anim");
	}

	public static int getStyleId(Context context, String name) {
		return get(context, name, "style");
	}

	public static int getDimenId(Context context, String name) {
		return get(context, name, "dimen");
	}
}
