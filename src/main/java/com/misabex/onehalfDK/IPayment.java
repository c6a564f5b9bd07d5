/*
 * Single callback that hands a pending order id on for verification.
 */
package com.misabex.onehalfDK;

public interface IPayment {
	public void sendPaymentOrderId ( String orderId );
}
