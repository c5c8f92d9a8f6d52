/*
 * Runs the alipay bridge against the payment SDK, whose answer AliPay.setPaid chooses, and checks
 * the toast the app shows for each outcome.
 */
package com.pelnerex.app7855;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.alipay.android.app.sdk.AliPay;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PayTest {
	private final Started app = new Started();

	@After
	public void unpaid() {
		// setPaid is static, so it is reset after each test to keep later tests unpaid.
		AliPay.setPaid(false);
	}

	@Test
	public void cancelledPaymentToastsItsMemo() throws Exception {
		app.api.alipay("20261216001", 6f);
		app.waitFor(() -> !app.toasts.isEmpty());
		assertEquals(List.of("用户中途取消支付"), app.toasts);
	}

	@Test
	public void paidAnswerWithoutAValidSignIsRefusedAndOfflineNothingIsPaid() throws Exception {
		AliPay.setPaid(true);
		app.api.alipay("20261216002", 6f);
		app.waitFor(() -> !app.toasts.isEmpty());
		// A paid answer whose sign does not verify is refused.
		assertEquals("充值失败：签名认证失败,请重试", app.toasts.get(0));
		// Offline, the toast is shown during the call itself rather than from a looper task. It is
		// read from ShadowToast, and the recorded list keeps its single entry.
		shadowOf((ConnectivityManager)app.activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		app.api.alipay("20261216003", 6f);
		Thread.sleep(500);
		app.waitFor(() -> true);
		assertEquals("网络不给力，请先连接网络", ShadowToast.getTextOfLatestToast());
		assertEquals(1, app.toasts.size());
	}
}
