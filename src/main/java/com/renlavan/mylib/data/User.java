/*
 * Holds the logged-in reader's profile. saveUser fills thirteen string fields from the userdata
 * JSON, using empty strings for absent keys. money, debt, favCount and notiCount are not read by
 * saveUser and change only through their setters. Reader reuses saveUser, so any key change here
 * also changes how reader info is parsed.
 */
package com.renlavan.mylib.data;

import org.json.JSONObject;

/**
 * 登录用户信息，来自登录返回的userdata
 */
public class User extends Data {
	private static final long serialVersionUID = 1L;

	private String userId;
	private String userName;
	private String cardNumber;
	private String userDisplay;
	private String userMobile;
	private String userDistrict;
	private String userAppartment;
	/**
	 * Dates are kept as the text the server sends and are not parsed here.
	 */
	private String startDate;
	private String endDate;
	private String sex;
	private String birthDay;
	private String address;
	private String userEmail;
	/**
	 * Kept as strings rather than numbers and never filled by saveUser, so they stay null until
	 * setMoney or setDebt is called.
	 */
	private String money;
	private String debt;
	/**
	 * These counts start at 0 and are not read from the userdata JSON.
	 */
	private int favCount;
	private int notiCount;

	/**
	 * All strings stay null until saveUser or the setters run.
	 */
	public User() {}

	/**
	 * 
	 * 获取用户信息，如果不成功，返回false
	 * 
	 * @param json
	 * 
	 * @return 成功返回true
	 */
	public boolean saveUser(JSONObject json) {
		// Absent keys fall back to empty strings, so only an exception such as a null json returns
		// false; fields set before the exception keep their values.
		try {
			setUserId(json.optString("userId", ""));
			setUserName(json.optString("userName", ""));
			setCardNumber(json.optString("cardNumber", ""));
			setUserDisplay(json.optString("userDisplay", ""));
			// The JSON key here is mobile, not userMobile.
			setUserMobile(json.optString("mobile", ""));
			setUserDistrict(json.optString("userDistrict", ""));
			// The JSON key has one "p", as in the requests that send it back.
			setUserAppartment(json.optString("userApartment", ""));
			setStartDate(json.optString("startDate", ""));
			setEndDate(json.optString("endDate", ""));
			setSex(json.optString("sex", ""));
			setBirthDay(json.optString("birthDay", ""));
			setAddress(json.optString("address", ""));
			setUserEmail(json.optString("userEmail", ""));
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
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
	public String getUserMobile() {
		return userMobile;
	}
	public void setUserMobile(String userMobile) {
		this.userMobile = userMobile;
	}
	public String getUserDistrict() {
		return userDistrict;
	}
	public void setUserDistrict(String userDistrict) {
		this.userDistrict = userDistrict;
	}
	public String getUserAppartment() {
		return userAppartment;
	}
	public void setUserAppartment(String userAppartment) {
		this.userAppartment = userAppartment;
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
	public String getMoney() {
		return money;
	}
	public void setMoney(String money) {
		this.money = money;
	}
	public String getDebt() {
		return debt;
	}
	public void setDebt(String debt) {
		this.debt = debt;
	}
	public int getFavCount() {
		return favCount;
	}
	public void setFavCount(int favCount) {
		this.favCount = favCount;
	}
	public int getNotiCount() {
		return notiCount;
	}
	public void setNotiCount(int notiCount) {
		this.notiCount = notiCount;
	}
}
