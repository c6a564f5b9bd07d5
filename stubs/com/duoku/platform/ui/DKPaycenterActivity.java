// Stand-in for the Duoku platform SDK's payment center (com.duoku.platform.ui): a plain Activity.
package com.duoku.platform.ui;

import android.app.Activity;

public class DKPaycenterActivity extends Activity
{
}
