/*
 * Keeps paid but unverified orders in memory and in a private SharedPreferences file, and
 * schedules checks that resend each order id to Unity until the game reports it verified.
 * setContext must run before any method that touches storage. Start loads the stored orders and
 * schedules a full polling series for each. writeOrderId appends an order, removeOrderId deletes
 * one and rewrites storage, startVerify begins polling a listed order, and resume adds one extra
 * check per order. All checks share one Timer.
 */
package com.misabex.onehalfDK;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.Timer;
import java.util.Vector;

public class PaymentOrderManager
{
	public static Activity activity;
	private static PaymentOrderManager instance ;
	/**
	 * Number of stored orders, also used as the next storage index, so ids live under the keys
	 * orderId0 to orderId(count-1).
	 */
	public static int orderIdCount; 
	public static boolean verifyResultDone = false;
	public  static String RECORD_FILE_NAME = "OrderIds";
	public  static String KEY_ORDERID_COUNT_NAME = "orderIdCount";
	public  static String KEY_ORDERID_NAME = "orderId";
	/**
	 * Delays in seconds, each measured from when verifyOrderId runs rather than from the previous
	 * check; its 35 entries mean 35 tasks per order, the last one firing after 1200 s.
	 */
	public static int[] VERIFY_PERIOD = { 2, 5, 10, 30, 60, 80, 100, 120, 140, 160, 180, 200, 220, 240, 260, 280, 300, 320, 340, 360, 380, 400, 420, 440, 460, 480, 500, 520, 540, 560, 580, 600, 720, 900, 1200  }; //s
	
	//是否已执行Start()
	public static boolean init = false;
	
	public static void setContext ( Activity _activity )
	{
		activity = _activity;
	}
	
	/**
	 * A single Timer thread runs every check, so tasks execute one after another and a slow
	 * callback delays the rest.
	 */
	public Timer timer = new Timer();
	public Vector<OrderInfo> vectorOrderIds = new Vector <OrderInfo>();
	
	class OrderInfo
	{
		String orderId;
		
		int verifyCount;
		/**
		 * True once a polling series has been scheduled for this entry; startVerify checks it to
		 * avoid scheduling a second series.
		 */
		boolean verifyState;
		
		public void setInfo ( String _orderId, int _verifyCount )
		{
			orderId = _orderId;
			
			verifyCount = _verifyCount;
			verifyState = false;
		}
	}
	
	/**
	 * Sends the stored game#pay-center string to the same Unity method that receives payment
	 * results; it runs on the Timer thread.
	 */
	IPayment payment = new IPayment()
	{
		
		@Override
		public void sendPaymentOrderId ( String orderId )
		{
			Log.i ( MainActivity.TAG ,
					"------start sendPaymentOrderId-----:gameObjectName:" + 
					MainActivity.gameObjectName );
			
			UnityPlayer.UnitySendMessage ( MainActivity.gameObjectName,
										   MainActivity.METHOD_NAME_PAYMENT, 
										   orderId );
		}
	};
	
	/**
	 * Replaces the list with the stored orders, so orders written earlier in the session are
	 * reloaded from storage rather than kept twice.
	 */
	public void Start ()
	{
		readOrderId ();
		
		for( int i = 0; i < vectorOrderIds.size (); i++ )
		{
			OrderInfo orderInfo = vectorOrderIds.elementAt ( i );
			orderInfo.verifyState = true;
			verifyOrderId ( orderInfo.orderId );
		}
		init = true;
	}
	
	public void resume ()
	{
		Log.i ( MainActivity.TAG, "----------PaymentOrderManager Resume---------" );
		
		for( int i = 0; i < vectorOrderIds.size (); i++ )
		{
			OrderInfo orderInfo = vectorOrderIds.elementAt ( i );
			OrderIdVerifyTask task = new OrderIdVerifyTask();
			task.createOrderVerifyTask ( timer, 2000, orderInfo.orderId, payment );  
		}
	}
	
	/**
	 * For one order this creates 35 separate tasks, firing after 2 s, 5 s, 10 s and so on up to
	 * 1200 s.
	 */
	public void verifyOrderId ( String _orderId )
	{
		for ( int j = 0; j < VERIFY_PERIOD.length; j++ )
		{
			OrderIdVerifyTask task = new OrderIdVerifyTask();
			
			task.createOrderVerifyTask ( timer, VERIFY_PERIOD[j] * 1000, _orderId, payment );  
		}
	}
	
	public boolean isExistOrderId ( String orderId )
	{
		boolean exist = false;
		// Timer threads call this while another thread removes verified orders, so the list is
		// held for the whole loop.
		synchronized ( vectorOrderIds )
		{
			for ( int i = 0; i < vectorOrderIds.size (); i++ )
			{
				OrderInfo orderInfo = vectorOrderIds.elementAt ( i );
				
				if ( orderInfo.orderId.equals ( orderId ) )
				{
					exist = true;
					break;
				}
			}
		}
		return exist;
	}
	
	public static PaymentOrderManager sharedInstance ()
	{
		if ( instance == null )
		{
			instance = new PaymentOrderManager ();
		}
		
		return instance;
	}
	
	/**
	 * A missing or zero count leaves the list empty, and a missing orderId(i) entry becomes an
	 * empty id.
	 */
	public void readOrderId ()
	{
		vectorOrderIds.clear ();

		Context ctx = PaymentOrderManager.activity;
		SharedPreferences sp = ctx.getSharedPreferences ( RECORD_FILE_NAME, Context.MODE_PRIVATE );
		SharedPreferences.Editor editor = sp.edit ();
		
		orderIdCount = sp.getInt ( KEY_ORDERID_COUNT_NAME, 0 );
		
		if ( orderIdCount > 0 )
		{
			for( int i = 0; i < orderIdCount; i++)
			{
				String orderID = sp.getString( KEY_ORDERID_NAME + i, "" );
			
				OrderInfo orderInfo = new OrderInfo ();
				orderInfo.setInfo ( orderID, 0 );
				vectorOrderIds.add ( orderInfo );
			}
		}
		
		editor.commit();
		
		testPrintf ();
	}
	
	public void writeOrderId ( String _orderId )
	{
		Context ctx = PaymentOrderManager.activity;
		SharedPreferences sp = ctx.getSharedPreferences ( RECORD_FILE_NAME, Context.MODE_PRIVATE );
		SharedPreferences.Editor editor = sp.edit ();
		
		// The new id goes in at the current count; with 2 stored orders it is saved as orderId2
		// and the count becomes 3.
		editor.putString( KEY_ORDERID_NAME + orderIdCount, _orderId );
		orderIdCount++;
		editor.putInt( KEY_ORDERID_COUNT_NAME, orderIdCount );
		
		OrderInfo orderInfo = new OrderInfo ();
		orderInfo.setInfo ( _orderId, 0 );
		vectorOrderIds.add ( orderInfo );
		
		Log.i ( MainActivity.TAG, "-----------------create new order Id=" + _orderId + "-----------------" );
		editor.commit();
	}
	
	public void updateOrderId ()
	{
		Context ctx = PaymentOrderManager.activity;
		SharedPreferences sp = ctx.getSharedPreferences ( RECORD_FILE_NAME, Context.MODE_PRIVATE );
		SharedPreferences.Editor editor = sp.edit ();
		
		// Clearing first drops the old last key, then the orders are rewritten at indexes 0 to
		// count-1 in list order, which closes the gap left by the removed entry.
		editor.clear ();
		editor.putInt( KEY_ORDERID_COUNT_NAME, orderIdCount );
		
		for( int i = 0; i < orderIdCount; i++)
		{
			OrderInfo orderInfo = vectorOrderIds.elementAt ( i );
			editor.putString( KEY_ORDERID_NAME + i, orderInfo.orderId );
		}
		
		editor.commit();
	}
	
	public void removeOrderId ( String _orderId )
	{
		verifyResultDone = true;
		
		boolean removed = false;
		for ( int i = 0; i < vectorOrderIds.size (); i++ )
		{
			OrderInfo orderInfo = vectorOrderIds.elementAt ( i );
			String orderId = orderInfo.orderId;
			
			if ( orderId.equals ( _orderId ) )
			{
				removed = true;
			
				// Only the first matching entry is removed, and the loop stops there.
				vectorOrderIds.remove ( i );
				orderIdCount--;
				
				Log.i ( MainActivity.TAG, "--------------------removeOrderId:" + _orderId );
				break;
			}
		}
		
		if ( removed )
		{
			updateOrderId ();
			testPrintf ();
		}
	}
	
	public void startVerify ( String _orderId )
	{
		for ( int i = 0; i < vectorOrderIds.size (); i++ )
		{
			OrderInfo orderInfo = vectorOrderIds.elementAt ( i );
			String orderId = orderInfo.orderId;
			
			if ( orderId.equals ( _orderId ) )
			{
				if ( !orderInfo.verifyState )
				{
					orderInfo.verifyState = true;
					verifyOrderId ( orderId );
					Log.i ( MainActivity.TAG, "开始订单校验轮询:orderId:" + _orderId );
					break;
				}
				else
				{
					break;
				}
			}
		}
	}
	
	public void testPrintf ()
	{
		Log.i ( MainActivity.TAG, "------------------TestPrint------------------" );
		Log.i ( MainActivity.TAG, "orderIdCount:" + orderIdCount );
		for ( int i = 0; i < vectorOrderIds.size (); i++ )
		{
			OrderInfo orderInfo = vectorOrderIds.elementAt ( i );
			String orderId = orderInfo.orderId;
			
			Log.i ( MainActivity.TAG, "[orderId]:" + orderId );
		}
	}
}
