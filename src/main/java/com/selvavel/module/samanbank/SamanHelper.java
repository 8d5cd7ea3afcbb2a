/*
 * Holds fixed string constants for a payment step: a merchant identifier and two web addresses,
 * with no behaviour.
 */
package com.selvavel.module.samanbank;

public class SamanHelper {

	public static final String ACCOUNT_MERCHANT_ID = "YOUR_MERCHANT_ID";
	public static final String TEST_REDIRECT_URL = "http://www.shop.example/payment_saman/redirect.php";
	public static final String PAYMENT_URL = "http://www.shop.example/payment_saman/order.php";

}
