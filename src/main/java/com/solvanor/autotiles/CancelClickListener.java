/*
 * Shared dialog button listener that only dismisses the dialog; the private constructor leaves
 * instance as its sole object.
 */
package com.solvanor.autotiles;

import android.content.DialogInterface;

final class CancelClickListener implements DialogInterface.OnClickListener {
	public static final CancelClickListener instance = new CancelClickListener();
	
	private CancelClickListener() {
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
