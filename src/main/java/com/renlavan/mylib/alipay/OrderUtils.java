/*
 * Builds the order parameter string for the payment SDK and signs it. getOrderInfo must run first.
 * getSignOrder signs exactly the string it is given and then appends the signature and sign type,
 * so the content must not change afterwards.
 */
package com.renlavan.mylib.alipay;

import com.renlavan.mylib.data.AlipayDebt;

import java.net.URLEncoder;

public class OrderUtils {
	public static String getOrderInfo(AlipayDebt payConfig) {
		StringBuilder sb = new StringBuilder();
		// 1) 商户的PID
		sb.append("partner=\"");
		sb.append(payConfig.getPartner());
		// 2) 商户网站上唯一订单号
		sb.append("\"&out_trade_no=\"");
		sb.append(payConfig.getOut_trade_no());
		// 3) 商品名称
		sb.append("\"&subject=\"");
		sb.append(payConfig.getProduct_name());
		// 4) 商品详情
		sb.append("\"&body=\"");
		sb.append(payConfig.getProduct_desc());
		// 5) 商品金额
		sb.append("\"&total_fee=\"" + payConfig.getMoney());
		// 6) 服务器异步通知页面路径
		sb.append("\"&notify_url=\"");
		sb.append(URLEncoder.encode(payConfig.getNotify_url()));
		// 7) 接口名称， 固定值
		sb.append("\"&service=\"mobile.securitypay.pay");
		// 8) 参数编码， 固定值
		sb.append("\"&_input_charset=\"UTF-8");
		// 9）卖家支付宝帐号
		sb.append("\"&seller_id=\"" + payConfig.getSeller());
		sb.append("\"&app_id=\"external");
		sb.append("\"&it_b_pay=\"30m");
		// Each segment opens by closing the previous value's quote, so this final quote closes the
		// value of it_b_pay.
		sb.append("\"");
		return sb.toString();
	}

	public static String getSignOrder(String content, AlipayDebt payConfig) {
		String sign = Rsa.sign(content, payConfig.getPrivate_key());
		// Encoded so the signature's characters can't break the &-separated, quoted format.
		sign = URLEncoder.encode(sign);
		return new StringBuilder(String.valueOf(content)).append("&sign=\"").append(sign)
				.append("\"&").append(getSignType()).toString();
	}

	public static String getSignType() {
		return "sign_type=\"RSA\"";
	}
}
