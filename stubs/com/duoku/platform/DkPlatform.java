// Stand-in for the Duoku platform SDK (com.duoku.platform), a sign-in and payment service that is
// not to be had here. invokeActivity starts the screen it is handed and answers from its extras:
// the login (1001) signs in a local stand-in player, the payment center (2001) answers unpaid.
// Only a test may set answerPaid. The callbacks are kept, so that a test can answer through them
// as the SDK does on its own events.
package com.duoku.platform;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class DkPlatform
{
	public static final String TAG = "DkPlatform";

	public static boolean answerPaid = false;
	public static IDKSDKCallBack suspendWindowCallBack;
	public static IDKSDKCallBack lastCallBack;

	public static void init ( Activity activity, DkPlatformSettings settings )
	{
		Log.i ( TAG, "init " + settings.category + " appid:" + settings.appid + " appkey:" + settings.appkey + " orient:" + settings.orient );
	}

	public static void setDKSuspendWindowCallBack ( IDKSDKCallBack callBack )
	{
		suspendWindowCallBack = callBack;
	}

	public static void doDKUserLogout ()
	{
		Log.i ( TAG, "logout" );
	}

	public static void destroy ( Activity activity )
	{
		Log.i ( TAG, "destroy" );
	}

	public static void invokeActivity ( Activity activity, Intent intent, IDKSDKCallBack callBack )
	{
		lastCallBack = callBack;
		activity.startActivity ( intent );

		JSONObject answer = new JSONObject ();
		try
		{
			if ( intent.getIntExtra ( "function_code", 0 ) == 1001 )
			{
				answer.put ( "state_code", 1021 );
				answer.put ( "user_name", "player" );
				answer.put ( "user_id", "1" );
				answer.put ( "user_sessionid", UUID.randomUUID ().toString () );
			}
			else if ( answerPaid )
			{
				answer.put ( "state_code", 0 );
				answer.put ( "message", "paid" );
				answer.put ( "cp_order_id", intent.getStringExtra ( "cp_order_id" ) );
			}
			else
			{
				answer.put ( "state_code", -1 );
				answer.put ( "message", "unpaid" );
			}
		}
		catch ( JSONException e )
		{
			throw new RuntimeException ( e );
		}
		callBack.onResponse ( answer.toString () );
	}
}
