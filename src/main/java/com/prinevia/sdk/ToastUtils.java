/*
 * Builds toasts from the SDK's own layout, centred on screen, instead of the platform default. The
 * resource-id overload resolves the string and delegates. Callers must still call show, and the
 * layout must contain the content TextView.
 */
package com.prinevia.sdk;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public class ToastUtils {
	
	public static Toast makeText(Context context, int resId, int duration)
	{
		return makeText(context, context.getString(resId), duration);
	}
	
	public static Toast makeText(Context context, CharSequence text, int duration)
	{
		Toast toast = new Toast(context);
		
		LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with a null parent, so the layout root's own layout params are not applied.
		View toastView = inflater.inflate(ResourceUtils.getLayoutId(context, "com_prinevia_paysdk_toast"), null);
		
		TextView textView = (TextView) toastView.findViewById(ResourceUtils.getId(context, "com_prinevia_paysdk_toast_content"));
		textView.setText(text);

		toast.setView(toastView);
		toast.setDuration(duration);
		toast.setGravity(Gravity.CENTER, 0, 0);

		return toast;
	}
}
