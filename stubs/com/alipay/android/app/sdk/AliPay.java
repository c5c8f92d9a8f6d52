/*
 * Stand-in for the Alipay payment SDK: billing can't be had here.
 * pay() answers unpaid, as when the user cancels. Only a test's own call to
 * setPaid(true) makes it answer paid: the order echoed with success="true" and no sign.
 */
package com.alipay.android.app.sdk;

import android.app.Activity;
import android.os.Handler;

/**
 * Activity and Handler are ignored; no payment screen opens.
 */
public class AliPay {
	private static boolean paid = false;
	public static void setPaid(boolean isPaid) {
		paid = isPaid;
	}
	public AliPay(Activity activity, Handler handler) {
	}
	public String pay(String orderInfo) {
		if(!paid)
			return "resultStatus={6001};memo={用户中途取消支付};result={}";
		return "resultStatus={9000};memo={};result={" + orderInfo + "&success=\"true\"}";
	}
}
