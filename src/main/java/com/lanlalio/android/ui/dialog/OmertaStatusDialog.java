/*
 * Dialog subclass whose constructor only passes the context to Dialog.
 */
package com.lanlalio.android.ui.dialog;

import android.app.Dialog;
import android.content.Context;

public class OmertaStatusDialog extends Dialog {

	public OmertaStatusDialog(Context context) {
		super(context);
	}
}
