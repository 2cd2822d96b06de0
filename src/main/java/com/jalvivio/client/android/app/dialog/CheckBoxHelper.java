package com.jalvivio.client.android.app.dialog;

import android.app.Activity;
import android.widget.CheckBox;

/**
 * Reads the state of the CheckBox with the given id, for forms that hand field values around by
 * field name.
 */
public class CheckBoxHelper {

	private final Activity activity;
	private final int id;

	public CheckBoxHelper(Activity activity, int id) {
		this.activity = activity;
		this.id = id;
	}

	/**
	 * Whether the box is checked at the time of the call.
	 */
	public Boolean getValue() {
		return ((CheckBox) activity.findViewById(id)).isChecked();
	}
}
