/*
 * Shows an alert with the given message and up to two buttons. A button is added only when its
 * label is not empty. Both listeners are empty, so a tap just dismisses the dialog. The method
 * returns true as soon as the dialog is shown, without reporting which button was chosen.
 */
package com.quabeza.sheduler.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class DialogBox {
	public boolean dialogBox(String text, String btn1, String btn2, Context ctx) {
	  AlertDialog.Builder builder;
		  builder = new AlertDialog.Builder(ctx);

	  builder.setMessage(text);

	  if(!"".equals(btn1)){
		  builder.setPositiveButton(btn1, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// User clicked OK button
				}
			});
	  }

	  if(!"".equals(btn2)) {
		  builder.setNegativeButton(btn2, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int id) {
			    }
		  });
	  }

	  AlertDialog dialog = builder.create();

	  dialog.show();
	  return true;
	}
}
