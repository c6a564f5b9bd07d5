// Stand-in for the Unity engine's player activity (com.unity3d.player), which is not to be had
// here: a plain Activity, so that MainActivity runs on the Android host.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity
{
}
