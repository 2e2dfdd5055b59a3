/*
 * Describes one book pick-up point: its district and apartment codes and names, address,
 * description and an int flag, parsed from a server JSON object. MyDistricts groups instances by
 * getDistrictCode and getDistrict.
 */
package com.renlavan.mylib.data;

import org.json.JSONObject;

/**
 * 取书点：所在区域和取书地点
 */
public class District extends Data {
	private static final long serialVersionUID = 1L;

	private String districtCode;
	private String district;
	private String appartmentCode;
	private String appartment;
	private String address;
	private String description;
	private int isAppartment;// 0：白色行

	public District() {}

	public District(JSONObject json) {
		// The result of saveDistrict is dropped, so a failed parse leaves every string null and
		// isAppartment 0.
		saveDistrict(json);
	}

	/**
	 * 
	 * 获取取书点信息，如果不成功，返回false
	 * 
	 * @param json
	 * 
	 * @return 成功返回true
	 */
	public boolean saveDistrict(JSONObject json) {
		// Strings default to an empty string and isAppartment to 0 when absent; only a null json
		// throws here, returning false with no field set.
		try {
			setDistrictCode(json.optString("districtCode", ""));
			setDistrict(json.optString("district", ""));
			setAppartmentCode(json.optString("appartmentCode", ""));
			setAppartment(json.optString("appartment", ""));
			setAddress(json.optString("address", ""));
			setDescription(json.optString("description", ""));
			// A missing isAppartment key becomes 0, indistinguishable from an explicit 0.
			setIsAppartment(json.optInt("isAppartment", 0));
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	public String getDistrictCode() {
		return districtCode;
	}
	public void setDistrictCode(String districtCode) {
		this.districtCode = districtCode;
	}
	public String getDistrict() {
		return district;
	}
	public void setDistrict(String district) {
		this.district = district;
	}
	public String getAppartmentCode() {
		return appartmentCode;
	}
	public void setAppartmentCode(String appartmentCode) {
		this.appartmentCode = appartmentCode;
	}
	public String getAppartment() {
		return appartment;
	}
	public void setAppartment(String appartment) {
		this.appartment = appartment;
	}
	public String getAddress() {
		return address;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public int getIsAppartment() {
		return isAppartment;
	}
	public void setIsAppartment(int isAppartment) {
		this.isAppartment = isAppartment;
	}
}
