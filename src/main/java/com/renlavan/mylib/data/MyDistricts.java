/*
 * Caches pick-up points and, on each parse, also indexes only the newly added points by district
 * code and by district name. clear empties the list and both indexes together, so they stay in
 * step with the items.
 */
package com.renlavan.mylib.data;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 取书点列表，按区域分组
 */
public class MyDistricts extends ItemHolder<District> {
	private final Map<String, String> pairs = new LinkedHashMap<String, String>();
	private final Map<String, List<District>> dmap = new LinkedHashMap<String, List<District>>();

	/**
	 * District code → district name, in the order the districts first appear.
	 */
	public Map<String, String> getpairs() {
		return pairs;
	}

	/**
	 * District name → the pick-up points of that district.
	 */
	public Map<String, List<District>> getdmap() {
		return dmap;
	}

	@Override
	public void clear() {
		super.clear();
		pairs.clear();
		dmap.clear();
	}

	@Override
	public List<District> parse(String key, JSONObject json) throws JSONException {
		List<District> added = super.parse(key, json);
		for (District d : added) {
			// Only the first name seen for a code is kept; for example, points (A, "East") then
			// (A, "E2") leave A mapped to "East".
			if (!pairs.containsKey(d.getDistrictCode()))
				pairs.put(d.getDistrictCode(), d.getDistrict());
			// dmap is keyed by name, not code, so two codes sharing one name end up in one list.
			List<District> l = dmap.get(d.getDistrict());
			if (l == null) {
				l = new ArrayList<District>();
				dmap.put(d.getDistrict(), l);
			}
			l.add(d);
		}
		return added;
	}

	@Override
	protected District create(JSONObject json) {
		return new District(json);
	}
}
