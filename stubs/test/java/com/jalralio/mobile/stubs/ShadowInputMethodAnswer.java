// Stand-in for the system input method's answer to showSoftInput: Robolectric's InputMethodManager
// shows the soft keyboard but never answers the ResultReceiver, as the input method does.
package com.jalralio.mobile.stubs;

import android.os.ResultReceiver;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInputMethodManager;

@Implements(InputMethodManager.class)
public class ShadowInputMethodAnswer extends ShadowInputMethodManager {
    @Implementation
    @Override
    protected boolean showSoftInput(View view, int flags, ResultReceiver resultReceiver) {
        boolean wasShown = isSoftInputVisible();
        super.showSoftInput(view, flags, resultReceiver);
        if (resultReceiver != null) {
            resultReceiver.send(wasShown ? InputMethodManager.RESULT_UNCHANGED_SHOWN : InputMethodManager.RESULT_SHOWN, null);
        }
        return true;
    }
}
