/*
 * Holds the order parameters for paying a debt through the payment service. saveAlipayDebt fills
 * them from a server JSON reply, and plain getters read them back. Every field is a string, and a
 * missing key becomes an empty string rather than null, so after a successful parse no getter
 * returns null.
 */
package com.renlavan.mylib.data;

import org.json.JSONObject;

/**
 * 支付宝缴纳欠款的订单参数
 */
public class AlipayDebt extends Data {
	private static final long serialVersionUID = 1L;

	private String partner;
	private String out_trade_no;
	private String product_name;
	private String product_desc;
	private String money;
	private String notify_url;
	private String seller;
	private String private_key;

	/**
	 * An empty holder; all fields stay null until saveAlipayDebt or the setters run.
	 */
	public AlipayDebt() {}

	/**
	 * 
	 * 获取支付参数，如果不成功，返回false
	 * 
	 * @param json
	 * 
	 * @return 成功返回true
	 */
	public boolean saveAlipayDebt(JSONObject json) {
		// optString never throws for a missing key, so the catch is reached only when json itself
		// is null, and then no field is changed.
		try {
			setPartner(json.optString("partner", ""));
			setOut_trade_no(json.optString("out_trade_no", ""));
			setProduct_name(json.optString("product_name", ""));
			setProduct_desc(json.optString("product_desc", ""));
			// money is kept as the string the server sent, for example "12.50", with no numeric
			// parsing or checking.
			setMoney(json.optString("money", ""));
			setNotify_url(json.optString("notify_url", ""));
			setSeller(json.optString("seller", ""));
			setPrivate_key(json.optString("private_key", ""));
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	public String getPartner() {
		return partner;
	}
	public void setPartner(String partner) {
		this.partner = partner;
	}
	public String getOut_trade_no() {
		return out_trade_no;
	}
	public void setOut_trade_no(String out_trade_no) {
		this.out_trade_no = out_trade_no;
	}
	public String getProduct_name() {
		return product_name;
	}
	public void setProduct_name(String product_name) {
		this.product_name = product_name;
	}
	public String getProduct_desc() {
		return product_desc;
	}
	public void setProduct_desc(String product_desc) {
		this.product_desc = product_desc;
	}
	public String getMoney() {
		return money;
	}
	public void setMoney(String money) {
		this.money = money;
	}
	public String getNotify_url() {
		return notify_url;
	}
	public void setNotify_url(String notify_url) {
		this.notify_url = notify_url;
	}
	public String getSeller() {
		return seller;
	}
	public void setSeller(String seller) {
		this.seller = seller;
	}
	public String getPrivate_key() {
		return private_key;
	}
	public void setPrivate_key(String private_key) {
		this.private_key = private_key;
	}
}
