/*
 * A DialogPreference that adds no behaviour and only forwards the context and XML attributes to
 * its superclass.
 */
package com.fennelin.lima.views.behavior;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;

public class DialogPrefs extends DialogPreference {

    public DialogPrefs(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

}
