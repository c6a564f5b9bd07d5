/*
 * One-shot delayed check of a single pending order. createOrderVerifyTask stores the order id and
 * callback, then schedules the task on the given Timer. When it fires, the id goes through the
 * callback only if PaymentOrderManager still lists it.
 */
package com.misabex.onehalfDK;

import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public class OrderIdVerifyTask
{
	String orderId;
	IPayment delegate;
	public int delay;
	
	static int MAX_DELAY 		= 9000; 
	public static int testVerifyCount = 0;
	
	public void createOrderVerifyTask ( Timer timer, int _delay, String _orderId, IPayment _delegate )
	{
		// The fields are set before scheduling so the task sees them when it fires.
		orderId = _orderId;
		delegate = _delegate;
		delay = _delay;
		timer.schedule ( task, _delay );
		Log.i ( MainActivity.TAG, "createOrderVerifyTask:delay:" + _delay + ",orderId:" + _orderId );
	}
	
	TimerTask task = new TimerTask ()
	{
		public void run () 
		{
			if ( PaymentOrderManager.sharedInstance ().isExistOrderId ( orderId ) && delegate != null )
			{
				Log.i ( MainActivity.TAG, "Verifying.......orderId:" + orderId );
				
				testVerifyCount++;
				Log.i ( MainActivity.TAG, "[[[[[[[[[[[[[testVerifyCount:" + testVerifyCount + "]]]]]]]]]]]]]]]" );
				delegate.sendPaymentOrderId ( orderId );
			}
		}
	};
}
