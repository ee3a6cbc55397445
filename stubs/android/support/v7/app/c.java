package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

// Stand-in for the support library's AlertDialog (obfuscated name c) and its Builder (c.a):
// the builder fills a real platform AlertDialog with the message, view, buttons and listeners given.
public class c extends AlertDialog {
	c(Context context) {
		super(context);
	}

	public static class a {
		private final c dialog;

		public a(Context context) {
			dialog = new c(context);
		}

		// Cancelable by the back key
		public a a() {
			dialog.setCancelable(true);
			return this;
		}

		// The content view
		public a a(View view) {
			dialog.setView(view);
			return this;
		}

		// The positive button
		public a a(DialogInterface.OnClickListener listener) {
			dialog.setButton(BUTTON_POSITIVE, dialog.getContext().getText(android.R.string.ok), listener);
			return this;
		}

		// The negative button
		public a b(DialogInterface.OnClickListener listener) {
			dialog.setButton(BUTTON_NEGATIVE, dialog.getContext().getText(android.R.string.cancel), listener);
			return this;
		}

		public a a(DialogInterface.OnCancelListener listener) {
			dialog.setOnCancelListener(listener);
			return this;
		}

		// The message
		public a b(CharSequence message) {
			dialog.setMessage(message);
			return this;
		}

		// Create
		public c b() {
			return dialog;
		}
	}
}
