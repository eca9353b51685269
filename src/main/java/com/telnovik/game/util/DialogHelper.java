/*
 * Converts density-independent sizes to pixels and builds two-button dialogs whose buttons forward
 * to a callback supplied by the caller.
 */
package com.telnovik.game.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;

public class DialogHelper {
	public static int dpToPx(float dp, Context context) {
		// The scale is densityDpi over the 160 dpi baseline, so 10 dp at 480 dpi gives 30 px; the
		// cast truncates, so 1.5 dp at 240 dpi gives 2.25 and then 2 px.
		float scale = context.getResources().getDisplayMetrics().densityDpi / 160.0f;
		return (int) (dp * scale);
	}

	public interface DialogCallback {
		public void onPositive();

		public void onNegative();
	}

	private Context context;

	public DialogHelper(Context ctx) {
		this.context = ctx;
	}

	public void showDialog(String title, String message, String positiveBtnText, String negativeBtnText, View customizeView,
			final DialogCallback callback) {
		// The callback may be null, in which case the buttons only dismiss the dialog; cancelling
		// the dialog calls neither method.
		final AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title).setIcon(android.R.drawable.ic_dialog_info)
				.setView(customizeView).setCancelable(true)
				.setPositiveButton(positiveBtnText, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (callback != null) {
							callback.onPositive();
						}
					}
				}).setNegativeButton(negativeBtnText, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (callback != null) {
							callback.onNegative();
						}
					}
				});
		// A null or empty message is left unset rather than shown as blank text.
		if (!TextUtils.isEmpty(message)) {
			builder.setMessage(message);
		}
		builder.show();
	}
}
