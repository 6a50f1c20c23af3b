/*
 * A dialog with no title whose layout and message view are looked up by name through
 * ResourceUtils.
 */
package com.prinevia.sdk;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.TextView;

/** A small modal dialog with a message, shown while a request runs. */
public class LoadingDialog extends Dialog {

	private final TextView messageView;

	public LoadingDialog(Context context, String message) {
		super(context);
		// This must come before setContentView, because window features cannot be requested once
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(ResourceUtils.getLayoutId(context, "com_prinevia_paysdk_loading_dialog"));
		// Looked up after setContentView, since only then does the layout exist to search.
		messageView = (TextView) findViewById(ResourceUtils.getId(context, "com_prinevia_paysdk_loading_message"));
		setMessage(message);
	}

	public void setMessage(String message) {
		messageView.setText(message);
	}
}
