// Stand-in for Qt's QtActivity, the engine that loads the app's native Qt libraries and runs its
// screens. Qt's Android jar is not served; here the base is a plain Activity.
package org.qtproject.qt.android.bindings;

import android.app.Activity;

public class QtActivity extends Activity
{
}
