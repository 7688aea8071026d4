// Stand-in for the app's native Qt side as MainActivity calls it: a Robolectric shadow whose
// bodies for MainActivity's native methods log each call and its arguments under the tag NATIVE.
package com.jalralio.mobile.stubs;

import android.util.Log;

import com.jalralio.mobile.MainActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(MainActivity.class)
public class ShadowMainActivity extends ShadowActivity {
    public static final String NATIVE = "native";

    @Implementation
    public static void connectivityChanged() {
        Log.i(NATIVE, "connectivityChanged()");
    }

    @Implementation
    public static void fileSelected(String filePath, String fileName, boolean isScanned) {
        Log.i(NATIVE, "fileSelected(" + filePath + ", " + fileName + ", " + isScanned + ")");
    }

    @Implementation
    public static void sendErrorMessage(String msg) {
        Log.i(NATIVE, "sendErrorMessage(" + msg + ")");
    }

    @Implementation
    public static void storageRequestComplete(String granted) {
        Log.i(NATIVE, "storageRequestComplete(" + granted + ")");
    }

    @Implementation
    public static void setKeyboardY(int y) {
        Log.i(NATIVE, "setKeyboardY(" + y + ")");
    }
}
