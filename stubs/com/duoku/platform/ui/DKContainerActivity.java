// Stand-in for the Duoku platform SDK's login screen (com.duoku.platform.ui): a plain Activity.
package com.duoku.platform.ui;

import android.app.Activity;

public class DKContainerActivity extends Activity
{
}
