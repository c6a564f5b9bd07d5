/*
 * Plays a short session the way the game's scripts would: it names the receiving object, starts
 * the scheduled login, buys an item and starts payment verification. It then prints the latest
 * toast, every message sent to the game and every dialog shown. It checks nothing; the printed
 * lines are its result.
 */
package com.misabex.onehalfDK;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: Robolectric, the Android host, launches MainActivity, and this example plays the game's
 * Unity scripts calling it. Run with: mvn -q test -Dtest=UnityGameExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityGameExample
{
	@Test
	public void play () throws Exception
	{
		MainActivity activity = Robolectric.buildActivity ( MainActivity.class ).setup ().get ();

		activity.setGameObjectName ( "GameManager" );
		activity.startSchedule ();
		// The login only runs after the wait, and its toast appears once the main looper is idled.
		Thread.sleep ( 500 );
		shadowOf ( Looper.getMainLooper () ).idle ();
		System.out.println ( "toast: " + ShadowToast.getTextOfLatestToast () );

		activity.recharge ( 6, 10, "宝石", "order-1001", "60宝石" );
		activity.startPaymentVerify ();
		// Idling runs the dialogs and toasts these calls posted, so they are shown before the
		// lists are printed.
		shadowOf ( Looper.getMainLooper () ).idle ();

		for ( ShadowLog.LogItem item : ShadowLog.getLogsForTag ( UnityPlayer.TAG ) )
			System.out.println ( "to the game: " + item.msg );
		for ( Dialog dialog : ShadowDialog.getShownDialogs () )
			System.out.println ( "dialog: " + shadowOf ( (AlertDialog) dialog ).getMessage () );
	}
}
