/*
 * Builds the order string handed to the payment SDK and turns the SDK's result string into JSON.
 * The JSON holds a result code, a message and whether the signed result checks out. getResult
 * pulls the three brace-delimited fields with getValue, and checkSign verifies the signed part of
 * the result field with an RSA public key.
 */
package com.pelnerex.app7855.pay.alipay;

import android.util.Base64;

import java.net.URLEncoder;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

//支付宝订单与支付结果
public class MAliPay {
	//商户的 partner、seller 与支付宝公钥归商户所有，不随应用发布：订单不签名，结果验签不过
	private static final String PARTNER = "";
	private static final String SELLER = "";
	private static final String ALIPAY_PUBLIC_KEY = "";
	private static final String NOTIFY_URL = "http://www.bookapp.example/alipay/notify";
	/**
	 * The amount always has two decimals and a dot as separator, whatever the device locale, so 6f
	 * becomes "6.00".
	 */
	public String makeOrder(String ordersn, float money) {
		return "partner=\"" + PARTNER + "\"&seller=\"" + SELLER + "\"&out_trade_no=\"" + ordersn
			+ "\"&subject=\"陌上币\"&body=\"炫色书城陌上币充值\"&total_fee=\"" + String.format(Locale.US, "%.2f", money)
			+ "\"&notify_url=\"" + URLEncoder.encode(NOTIFY_URL) + "\"";
	}
	//resultStatus={code};memo={text};result={...}
	public JSONObject getResult(String result) throws JSONException {
		// Each field is the text between its opening marker and the next closing brace; a missing
		// resultStatus gives "" and parseInt then throws NumberFormatException.
		String resultStatus = getValue(result, "resultStatus={", "}");
		String memo = getValue(result, "memo={", "}");
		JSONObject json = new JSONObject();
		json.put("resultCode", Integer.parseInt(resultStatus));
		// The memo is shown when there is one, otherwise the bare code.
		json.put("resultStatus", memo.equals("") ? resultStatus : memo);
		json.put("isSignOk", checkSign(getValue(result, "result={", "}")));
		return json;
	}
	private boolean checkSign(String content) {
		// The signed data is everything before &sign_type=; for
		// partner="x"&success="true"&sign_type="RSA"&sign="ab" it is partner="x"&success="true".
		// Any parse or crypto failure gives false.
		int i = content.indexOf("&sign_type=");
		if(!content.contains("success=\"true\"") || i < 0)
			return false;
		try {
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(ALIPAY_PUBLIC_KEY, Base64.DEFAULT)));
			Signature signature = Signature.getInstance("SHA1WithRSA");
			signature.initVerify(key);
			signature.update(content.substring(0, i).getBytes("UTF-8"));
			return signature.verify(Base64.decode(getValue(content, "&sign=\"", "\""), Base64.DEFAULT));
		} catch (Exception e) {
			return false;
		}
	}
	/**
	 * Returns "" when start is absent; when start is found but end is not, indexOf gives -1 and
	 * substring throws.
	 */
	private String getValue(String text, String start, String end) {
		int i = text.indexOf(start);
		if(i < 0)
			return "";
		i += start.length();
		return text.substring(i, text.indexOf(end, i));
	}
}
