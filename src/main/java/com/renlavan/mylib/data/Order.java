/*
 * An order fetched from the server: saveOrder parses the header fields, and setOrderList attaches
 * the books later. checked tells whether that list has been filled, and getItemSize gives 0 until
 * then. Two static helpers map the status codes 0, 20 and 30 to display text, with different
 * wording for an order's state and for a single book's state.
 */
package com.renlavan.mylib.data;

import java.util.List;

import org.json.JSONObject;

/**
 * 借阅订单。订单中的图书(Orderitem)在取得之前为null。
 */
public class Order extends Data {
	private static final long serialVersionUID = 1L;

	private String orderId;
	private String orderStatus;// "4"：已送到取书点
	private String createDate;
	private String packageId;
	private String payDate;
	private String appartment;
	private String boxPwd;
	/**
	 * null until items are attached, which separates an order whose books were not yet fetched
	 * from one with no books.
	 */
	private List<Orderitem> orderList;
	private boolean checked;// 订单中的图书已经取得

	public Order() {}

	public Order(JSONObject json) {
		// The boolean result is dropped; a null json leaves every header field null.
		saveOrder(json);
	}

	/**
	 * 订单中图书的状态文字（当前订单）
	 */
	public static String getOrderStatusMessage(Integer status) {
		// null yields an empty string, and any code other than 0, 20 or 30, such as 10 or -1,
		// yields the unknown-status text.
		if (status == null)
			return "";
		switch (status.intValue()) {
		case 0:
			return "借阅处理中";
		case 20:
			return "预约等待中";
		case 30:
			return "可预约";
		default:
			return "未知状态";
		}
	}

	/**
	 * 图书的借阅状态文字
	 */
	public static String getItemStatusMessage(Integer status) {
		// Same codes as getOrderStatusMessage, but 0 and 20 read as currently borrowed and already
		// reserved.
		if (status == null)
			return "";
		switch (status.intValue()) {
		case 0:
			return "借阅中";
		case 20:
			return "已预约";
		case 30:
			return "可预约";
		default:
			return "未知状态";
		}
	}

	/**
	 * 
	 * 获取订单信息（不含图书），如果不成功，返回false
	 * 
	 * @param json
	 * 
	 * @return 成功返回true
	 */
	public boolean saveOrder(JSONObject json) {
		// Only the header fields are set; orderList and checked keep whatever values they had.
		try {
			setOrderId(json.optString("orderId", ""));
			setOrderStatus(json.optString("orderStatus", ""));
			setCreateDate(json.optString("createDate", ""));
			setPackageId(json.optString("packageId", ""));
			setPayDate(json.optString("payDate", ""));
			setAppartment(json.optString("appartment", ""));
			setBoxPwd(json.optString("boxPwd", ""));
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * 取得的图书数，图书取得之前为0
	 */
	public int getItemSize() {
		return orderList == null ? 0 : orderList.size();
	}

	public String getOrderId() {
		return orderId;
	}
	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}
	public String getOrderStatus() {
		return orderStatus;
	}
	public void setOrderStatus(String orderStatus) {
		this.orderStatus = orderStatus;
	}
	public String getCreateDate() {
		return createDate;
	}
	public void setCreateDate(String createDate) {
		this.createDate = createDate;
	}
	public String getPackageId() {
		return packageId;
	}
	public void setPackageId(String packageId) {
		this.packageId = packageId;
	}
	public String getPayDate() {
		return payDate;
	}
	public void setPayDate(String payDate) {
		this.payDate = payDate;
	}
	public String getAppartment() {
		return appartment;
	}
	public void setAppartment(String appartment) {
		this.appartment = appartment;
	}
	public String getBoxPwd() {
		return boxPwd;
	}
	public void setBoxPwd(String boxPwd) {
		this.boxPwd = boxPwd;
	}
	public List<Orderitem> getOrderList() {
		return orderList;
	}
	public void setOrderList(List<Orderitem> orderList) {
		this.orderList = orderList;
	}
	public boolean isChecked() {
		return checked;
	}
	public void setChecked(boolean checked) {
		this.checked = checked;
	}
}
