/*
 * Drives MainActivity under Robolectric and checks what it sends to the game, which
 * UnityPlayer.UnitySendMessage writes as log lines under UnityPlayer.TAG. The helpers read those
 * messages, DkPlatform calls and stored orders back from ShadowLog and the "OrderIds" preferences.
 * DkPlatform.invokeActivity starts the intent, keeps the callback in lastCallBack and answers it
 * at once, so a test can replay later platform events through it. Several tests sleep and then
 * idle the main looper, because the results they check only appear after a delay and on the main
 * thread.
 */
package com.misabex.onehalfDK;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.duoku.platform.DkPlatform;
import com.duoku.platform.ui.DKContainerActivity;
import com.duoku.platform.ui.DKPaycenterActivity;
import com.misabex.AndroidAssetHelper;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	/**
	 * Kept so a test can drive later lifecycle steps, such as pause, resume and destroy, on the
	 * same activity.
	 */
	ActivityController<MainActivity> controller;
	MainActivity activity;

	@Before
	public void launch ()
	{
		// The manager is a singleton that outlives each test's application: start it from this one's.
		DkPlatform.answerPaid = false;
		// Both flags are static, so without this a paid answer or an initialised manager from the
		// previous test would carry into this one.
		PaymentOrderManager.init = false;
		controller = Robolectric.buildActivity ( MainActivity.class ).setup ();
		activity = controller.get ();
		// Loads the stored order ids after setup, so the manager starts from this test's
		// preferences.
		PaymentOrderManager.sharedInstance ().readOrderId ();
		// Messages go to "Game" unless a test renames the object, as the expected lines such as
		// "Game.callBackPaymentResult: ..." show.
		activity.setGameObjectName ( "Game" );
	}

	/**
	 * Lists every message sent to the game in the order it was sent, each in the form
	 * "object.method: message".
	 */
	static List<String> sent ()
	{
		List<String> messages = new ArrayList<String>();
		for ( ShadowLog.LogItem item : ShadowLog.getLogsForTag ( UnityPlayer.TAG ) )
			messages.add ( item.msg );
		return messages;
	}

	/**
	 * Returns true when any line under the tag equals msg exactly; it checks DkPlatform's init,
	 * logout and destroy, each of which logs one line.
	 */
	static boolean logged ( String tag, String msg )
	{
		for ( ShadowLog.LogItem item : ShadowLog.getLogsForTag ( tag ) )
			if ( item.msg.equals ( msg ) )
				return true;
		return false;
	}

	/**
	 * Runs the tasks queued on the main looper, so work the activity posted to the UI thread takes
	 * effect before an assertion.
	 */
	static void idle ()
	{
		shadowOf ( Looper.getMainLooper () ).idle ();
	}

	/**
	 * Takes the next started intent off the application's queue, so each call returns a different
	 * start.
	 */
	static Intent started ()
	{
		return shadowOf ( RuntimeEnvironment.getApplication () ).getNextStartedActivity ();
	}

	static SharedPreferences orders ()
	{
		return RuntimeEnvironment.getApplication ().getSharedPreferences ( "OrderIds", Context.MODE_PRIVATE );
	}

	/**
	 * Checks only the latest dialog: the title is the app name, the message matches, and it cannot
	 * be cancelled.
	 */
	static void assertDialog ( String msg )
	{
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog ();
		assertEquals ( MainActivity.APP_NAME, shadowOf ( dialog ).getTitle () );
		assertEquals ( msg, shadowOf ( dialog ).getMessage () );
		assertFalse ( shadowOf ( dialog ).isCancelable () );
	}

	@Test
	public void startInitialisesThePlatformAndRegistersTheSwitchCallback ()
	{
		// The line echoes the settings passed to init; orient 1 is SCREEN_ORIENTATION_PORTRAIT.
		assertTrue ( logged ( DkPlatform.TAG, "init ONLINE_Game appid:YOUR_APP_ID appkey:YOUR_APP_KEY orient:1" ) );
		assertNotNull ( DkPlatform.suspendWindowCallBack );
		assertSame ( activity, PaymentOrderManager.activity );
	}

	@Test
	public void unpaidRechargeAnswersTheNamedGameObject ()
	{
		activity.setGameObjectName ( "Hero" );
		// With answerPaid false the payment center answers state -1, and the activity reports
		// "srv-1#NULL" and stores no order.
		activity.recharge ( 6, 10, "宝石", "srv-1", "60宝石" );
		assertEquals ( List.of ( "Hero.callBackPaymentResult: srv-1#NULL" ), sent () );
		assertEquals ( 0, orders ().getInt ( "orderIdCount", 0 ) );
	}

	@Test
	public void scheduledLoginOpensTheLoginScreenAndSendsTheResult () throws Exception
	{
		activity.startSchedule ();
		// The login does not run during startSchedule, so the test waits and then idles the looper
		// before it reads the intent and the toast.
		Thread.sleep ( 400 );
		idle ();
		Intent intent = started ();
		assertEquals ( DKContainerActivity.class.getName (), intent.getComponent ().getClassName () );
		assertEquals ( 1001, intent.getIntExtra ( "function_code", 0 ) );
		assertTrue ( ShadowToast.showedToast ( "登录成功!" ) );
		assertEquals ( 1, sent ().size () );
		// The session id is a random UUID, so only the start of the JSON answer is compared.
		assertTrue ( sent ().get ( 0 ).startsWith ( "Game.callBackLoginResult: {\"state_code\":1021," ) );
	}

	@Test
	public void loginAnswers () throws Exception
	{
		activity.duokuLogin ();
		// Drops the log lines written before the replays, so the counts below see only the
		// replayed answers.
		ShadowLog.clear ();

		// An answer that is not JSON sends nothing to the game.
		DkPlatform.lastCallBack.onResponse ( "not json" );
		assertEquals ( 0, sent ().size () );

		// State 1004 shows a toast, logs out and forwards the raw answer unchanged.
		DkPlatform.lastCallBack.onResponse ( "{\"state_code\":1004}" );
		assertTrue ( ShadowToast.showedToast ( "登陆失效,请重新登录!" ) );
		assertTrue ( logged ( DkPlatform.TAG, "logout" ) );
		assertEquals ( List.of ( "Game.callBackLoginResult: {\"state_code\":1004}" ), sent () );

		// State 1106 shows a toast and an uncancellable dialog; its negative button leads, after a
		// delay, to a fresh login.
		DkPlatform.lastCallBack.onResponse ( "{\"state_code\":1106}" );
		assertTrue ( ShadowToast.showedToast ( "取消登录!" ) );
		assertDialog ( "您必须先登陆平台才可以玩游戏哟!" );
		ShadowAlertDialog.getLatestAlertDialog ().getButton ( DialogInterface.BUTTON_NEGATIVE ).performClick ();
		idle ();
		Thread.sleep ( 400 );
		idle ();
		// Index 1 because index 0 holds the earlier 1004 answer.
		assertTrue ( sent ().get ( 1 ).startsWith ( "Game.callBackLoginResult: {\"state_code\":1021," ) );
	}

	@Test
	public void accountSwitch ()
	{
		// Neither an unparsable answer nor a 1021 on the switch callback reaches the game; only
		// 2005 does, after a logout.
		DkPlatform.suspendWindowCallBack.onResponse ( "bad" );
		DkPlatform.suspendWindowCallBack.onResponse ( "{\"state_code\":1021}" );
		assertEquals ( 0, sent ().size () );

		DkPlatform.suspendWindowCallBack.onResponse ( "{\"state_code\":2005}" );
		assertTrue ( ShadowToast.showedToast ( "切换帐号成功!" ) );
		assertTrue ( logged ( DkPlatform.TAG, "logout" ) );
		assertEquals ( List.of ( "Game.callBackLoginResult: {\"state_code\":2005}" ), sent () );
	}

	@Test
	public void paidRechargeIsSentAndStored ()
	{
		DkPlatform.answerPaid = true;
		activity.recharge ( 6, 10, "宝石", "srv-1", "60宝石" );
		Intent intent = started ();
		assertEquals ( DKPaycenterActivity.class.getName (), intent.getComponent ().getClassName () );
		assertEquals ( 2001, intent.getIntExtra ( "function_code", 0 ) );
		assertEquals ( "6", intent.getStringExtra ( "cp_amount" ) );
		assertEquals ( "10", intent.getStringExtra ( "cp_exchange_ratio" ) );
		assertEquals ( "60宝石", intent.getStringExtra ( "cp_pay_desc" ) );
		assertEquals ( "宝石", intent.getStringExtra ( "cp_gamebi_name" ) );
		String cpOrderId = intent.getStringExtra ( "cp_order_id" );
		// The order id differs on every run, so it is checked only as 32 lowercase hex digits.
		assertTrue ( cpOrderId.matches ( "[0-9a-f]{32}" ) );

		// Orders are sent and stored as serverId#orderId, for example "srv-1#" followed by those
		// 32 digits.
		String order = "srv-1#" + cpOrderId;
		assertEquals ( List.of ( "Game.callBackPaymentResult: " + order ), sent () );
		assertEquals ( 1, orders ().getInt ( "orderIdCount", 0 ) );
		assertEquals ( order, orders ().getString ( "orderId0", null ) );
		assertDialog ( MainActivity.PAYMENT_RESULT_MESSAGE );
	}

	@Test
	public void verifyPollsStoredOrdersAndDropsConfirmedOnes () throws Exception
	{
		// Seeds orders the way they are stored: a count plus the keys orderId0 to
		// orderId(count-1).
		orders ().edit ().putInt ( "orderIdCount", 2 ).putString ( "orderId0", "a#1" ).putString ( "orderId1", "b#2" ).commit ();
		activity.startPaymentVerify ();
		// A confirmed a#1 is removed and b#2 moves down to orderId0, leaving no orderId1 key; one
		// toast is shown.
		activity.callBackOrderVerifyResult ( "a#1", MainActivity.ORDER_VERIFY_SUCCESS );
		idle ();
		assertEquals ( 1, ShadowToast.shownToastCount () );
		assertEquals ( 1, orders ().getInt ( "orderIdCount", 0 ) );
		assertEquals ( "b#2", orders ().getString ( "orderId0", null ) );
		assertNull ( orders ().getString ( "orderId1", null ) );

		// After the wait, only the remaining b#2 has been sent, and only once.
		Thread.sleep ( 2400 );
		assertEquals ( List.of ( "Game.callBackPaymentResult: b#2" ), sent () );
	}

	@Test
	public void unconfirmedOrderIsPolledOnce () throws Exception
	{
		PaymentOrderManager.sharedInstance ().writeOrderId ( "c#3" );
		// Two failed verifications of the same order still give only one resend within the wait.
		activity.callBackOrderVerifyResult ( "c#3", MainActivity.ORDER_VERFIY_FAILED );
		activity.callBackOrderVerifyResult ( "c#3", MainActivity.ORDER_VERFIY_FAILED );
		Thread.sleep ( 2400 );
		assertEquals ( List.of ( "Game.callBackPaymentResult: c#3" ), sent () );
	}

	@Test
	public void resumeSendsPendingOrdersAgainOnceStarted () throws Exception
	{
		PaymentOrderManager.sharedInstance ().writeOrderId ( "d#4" );
		// One pause and resume before startPaymentVerify and one after it; the test expects d#4 to
		// be sent exactly twice in all.
		controller.pause ().resume ();
		activity.startPaymentVerify ();
		controller.pause ().resume ();
		Thread.sleep ( 2400 );
		assertEquals ( List.of ( "Game.callBackPaymentResult: d#4", "Game.callBackPaymentResult: d#4" ), sent () );
	}

	@Test
	public void exitPromptSendsOnlyTheConfirmation ()
	{
		activity.exitApp ();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog ();
		assertEquals ( MainActivity.APP_NAME, shadowOf ( dialog ).getTitle () );
		assertEquals ( "是否退出游戏?", shadowOf ( dialog ).getMessage () );
		// The negative button closes the prompt without any message; only the positive button
		// sends exitApp.
		dialog.getButton ( DialogInterface.BUTTON_NEGATIVE ).performClick ();
		idle ();
		assertEquals ( 0, sent ().size () );
		activity.exitApp ();
		ShadowAlertDialog.getLatestAlertDialog ().getButton ( DialogInterface.BUTTON_POSITIVE ).performClick ();
		idle ();
		assertEquals ( List.of ( "Game.callBackExitApp: exitApp" ), sent () );
	}

	@Test
	public void openURLStartsAViewIntent ()
	{
		activity.openURL ( "http://localhost/news" );
		Intent intent = started ();
		assertEquals ( Intent.ACTION_VIEW, intent.getAction () );
		assertEquals ( "http://localhost/news", intent.getDataString () );
	}

	@Test
	public void messagesAreDialogsThatCannotBeCancelled ()
	{
		activity.showAlertMessage ( "alert" );
		assertDialog ( "alert" );
		activity.showPaymentMessage ( "paid" );
		assertDialog ( "paid" );
	}

	@Test
	public void destroyEndsThePlatformAndTheProcess ()
	{
		// Lets everything through except System.exit, which becomes an exception carrying the exit
		// status, so the test keeps running and can read it.
		System.setSecurityManager ( new SecurityManager ()
		{
			@Override
			public void checkPermission ( java.security.Permission perm ) {}

			@Override
			public void checkExit ( int status ) { throw new SecurityException ( "exit " + status ); }
		} );
		try
		{
			controller.destroy ();
			// Reached only if destroy returns without calling System.exit.
			fail ( "System.exit was not called" );
		}
		catch ( SecurityException e )
		{
			assertEquals ( "exit 0", e.getMessage () );
		}
		finally
		{
			// Removed in finally, so later tests can exit normally.
			System.setSecurityManager ( null );
		}
		assertTrue ( logged ( DkPlatform.TAG, "destroy" ) );
		// The test also expects the process to be killed, besides the exit with status 0.
		assertTrue ( ShadowProcess.wasKilled ( android.os.Process.myPid () ) );
	}

	@Test
	public void getFileReadsAnAssetOrNull ()
	{
		// An asset that exists is read as bytes, and a missing one gives null instead of throwing.
		assertEquals ( "onehalf", new String ( AndroidAssetHelper.GetFile ( "test.txt", activity ) ) );
		assertNull ( AndroidAssetHelper.GetFile ( "missing.txt", activity ) );
	}
}
