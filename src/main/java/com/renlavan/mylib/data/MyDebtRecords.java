/*
 * A cached list of debt records, one Debt per JSON object.
 */
package com.renlavan.mylib.data;

import org.json.JSONObject;

/**
 * 欠费记录
 */
public class MyDebtRecords extends ItemHolder<Debt> {

	@Override
	protected Debt create(JSONObject json) {
		return new Debt(json);
	}
}
