package com.renlavan.mylib.data;

import java.util.ArrayList;
import java.util.List;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * 列表适配器的基类。数据保存在适配器自己的列表中，子类实现render绘制一行。
 */
public abstract class PageAdapter<T> extends BaseAdapter {
	private final List<T> items = new ArrayList<T>();

	public abstract View render(int position, View convertView, ViewGroup parent);

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return render(position, convertView, parent);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	/**
	 * Returns null when position is out of range.
	 */
	@Override
	public T getItem(int position) {
		return (position >= 0 && position < items.size()) ? items.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Copies the elements of list (null is ignored) and refreshes the views. The next argument
	 * is not used.
	 */
	public void add(List<T> list, String next) {
		if (list != null)
			items.addAll(list);
		notifyDataSetChanged();
	}

	public void add(T item) {
		items.add(item);
		notifyDataSetChanged();
	}

	public void clear() {
		items.clear();
		notifyDataSetChanged();
	}

	/**
	 * A new empty row for a null item, so it never has another parent.
	 */
	public View getEmptyView(ViewGroup parent) {
		return new View(parent.getContext());
	}
}
