// Stand-in for the Unity engine's UnityPlayer (com.unity3d.player): a message to the game is
// written as one log line naming the GameObject, the method and the message.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer
{
	public static final String TAG = "UnityPlayer";

	public static void UnitySendMessage ( String gameObject, String method, String message )
	{
		// Only logged here; in Unity this calls the named method on the GameObject's scripts.
		Log.i ( TAG, gameObject + "." + method + ": " + message );
	}
}
