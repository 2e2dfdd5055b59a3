package com.renlavan.mylib.data;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 订单列表（当前订单、当前借阅、历史订单）
 */
public class MyOrderItems extends ItemHolder<Order> {

	/**
	 * Returns null when position is out of range.
	 */
	public Order getItem(int position) {
		List<Order> items = getItems();
		return (position >= 0 && position < items.size()) ? items.get(position) : null;
	}

	/**
	 * Appends the orders of json[key] without their items (orderList stays null, unchecked).
	 */
	public void parseSingle(String key, JSONObject json) throws JSONException {
		JSONArray ja = json.getJSONArray(key);
		for (int i = 0; i < ja.length(); i++) {
			getItems().add(new Order(ja.getJSONObject(i)));
		}
		setChecked(true);
	}

	/**
	 * Replaces the item list of the order whose id is orderId with the objects of json[key].
	 */
	public void saveItems(String key, JSONObject json, String orderId) throws JSONException {
		List<Orderitem> list = parseItems(json.getJSONArray(key));
		for (Order o : getItems()) {
			if (o.getOrderId() != null && o.getOrderId().equals(orderId)) {
				o.setOrderList(list);
				o.setChecked(true);
				return;
			}
		}
	}

	/**
	 * An order with its items under "items"; a missing "items" gives an empty list.
	 */
	@Override
	protected Order create(JSONObject json) throws JSONException {
		Order o = new Order(json);
		JSONArray ja = json.optJSONArray("items");
		o.setOrderList(ja == null ? new ArrayList<Orderitem>() : parseItems(ja));
		o.setChecked(true);
		return o;
	}

	private static List<Orderitem> parseItems(JSONArray ja) throws JSONException {
		List<Orderitem> list = new ArrayList<Orderitem>();
		for (int i = 0; i < ja.length(); i++) {
			list.add(new Orderitem(ja.getJSONObject(i)));
		}
		return list;
	}
}
