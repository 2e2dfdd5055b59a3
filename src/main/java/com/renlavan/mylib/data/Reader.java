package com.renlavan.mylib.data;

import org.json.JSONObject;

/**
 * 读者基本信息（GetReaderBaseInfo的返回）
 */
public class Reader extends Data {
	private static final long serialVersionUID = 1L;

	private String cardNumber;
	private String userDisplay;
	private String startDate;
	private String endDate;
	private String sex;
	private String birthDay;
	private String mobile;
	private String address;
	private String userEmail;

	public Reader() {}

	public Reader(JSONObject json) {
		saveReader(json);
	}

	/**
	 * 
	 * 获取读者信息，如果不成功，返回false
	 * 
	 * @param json
	 * 
	 * @return 成功返回true
	 */
	public boolean saveReader(JSONObject json) {
		try {
			setCardNumber(json.optString("cardNumber", ""));
			setUserDisplay(json.optString("userDisplay", ""));
			setStartDate(json.optString("startDate", ""));
			setEndDate(json.optString("endDate", ""));
			setSex(json.optString("sex", ""));
			setBirthDay(json.optString("birthDay", ""));
			setMobile(json.optString("mobile", ""));
			setAddress(json.optString("address", ""));
			setUserEmail(json.optString("userEmail", ""));
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	public String getCardNumber() {
		return cardNumber;
	}
	public void setCardNumber(String cardNumber) {
		this.cardNumber = cardNumber;
	}
	public String getUserDisplay() {
		return userDisplay;
	}
	public void setUserDisplay(String userDisplay) {
		this.userDisplay = userDisplay;
	}
	public String getStartDate() {
		return startDate;
	}
	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}
	public String getEndDate() {
		return endDate;
	}
	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}
	public String getSex() {
		return sex;
	}
	public void setSex(String sex) {
		this.sex = sex;
	}
	public String getBirthDay() {
		return birthDay;
	}
	public void setBirthDay(String birthDay) {
		this.birthDay = birthDay;
	}
	public String getMobile() {
		return mobile;
	}
	public void setMobile(String mobile) {
		this.mobile = mobile;
	}
	public String getAddress() {
		return address;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	public String getUserEmail() {
		return userEmail;
	}
	public void setUserEmail(String userEmail) {
		this.userEmail = userEmail;
	}
}
