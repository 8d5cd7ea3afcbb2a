/*
 * Fills a subclass's public view fields by looking up a layout id with each field's name in the
 * given activity and storing the view found there.
 */
package com.selvavel.module.helper;

import android.app.Activity;

import com.selvavel.module.debug.DebugMessage;

import java.lang.reflect.Field;

public class HelperUI {

	private static String ERROR_PARSE = "error in parsing ui";

	public HelperUI(Activity activity) {

		Field[] fields = getClass().getFields();
		for (Field field : fields) {
			try {
				String fieldName = field.getName();
				Class<?> fieldClass = field.getType();
				int resId = activity.getResources().getIdentifier(fieldName,
						"id", activity.getPackageName());

				// getIdentifier gives 0 for an unknown name; the throw logs the error and leaves
				// this field null, and the loop moves on to the next field.
				if (resId == 0)
					throw new Exception();
				// The UI classes are private inner classes: their public fields are set past
				// the class's access check.
				field.setAccessible(true);
				field.set(this, fieldClass.cast(activity.findViewById(resId)));

			} catch (IllegalArgumentException e) {
				DebugMessage.error(ERROR_PARSE);
			} catch (IllegalAccessException e) {
				DebugMessage.error(ERROR_PARSE);
			} catch (Exception e) {
				DebugMessage.error(ERROR_PARSE);
			}
		}
	}
}
