/*
 * Fills the category list from AppUtility's shared category holder. If the holder is empty when
 * the view is made, ApiHelper fetches the categories, and onApiReturn redraws on success or shows
 * the error. Otherwise the held categories show at once. A tap passes the category's key value to
 * MainActivity.launchQuery.
 */
package com.renlavan.mylib.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.renlavan.mylib.PQuery;
import com.renlavan.mylib.R;
import com.renlavan.mylib.data.Category;
import com.renlavan.mylib.data.PageAdapter;
import com.renlavan.mylib.util.ApiHelper;
import com.renlavan.mylib.util.AppUtility;

import java.util.List;

import org.json.JSONException;

/**
 * Category tab. It lists the book categories (cached in AppUtility, or fetched through ApiHelper)
 * and starts a category search for the tapped one.
 */
public class BookTypeFragment extends Fragment implements ApiHelper.OnApiCallback {

	/**
	 * Two PQuery objects on the same root: aqL binds the list and inflates rows, and aq2 is
	 * recycled onto each row in render.
	 */
	protected PQuery aq2 = null;
	protected PQuery aqL = null;
	private MainActivity act = null;
	private CategoryAdapter adapter = null;
	private ApiHelper apihelper = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_book_type, container, false);
		act = (MainActivity) getActivity();
		aq2 = new PQuery(act, rootView);
		aqL = new PQuery(act, rootView);
		// Progress shows on the activity's progressbar, not on one in this fragment's layout.
		apihelper = new ApiHelper(this, act, act.findViewById(R.id.progressbar));
		adapter = new CategoryAdapter();
		aqL.id(R.id.category_list).adapter(adapter).itemClicked(this, "itemClicked");
		// A non-empty holder skips the network call.
		List<Category> cats = AppUtility.getCategories().getItems();
		if (!cats.isEmpty()) {
			refreshView();
		} else {
			try {
				apihelper.startObtainCategory();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return rootView;
	}

	void refreshView() {
		// Clearing first keeps a second call from doubling the rows.
		adapter.clear();
		adapter.add(AppUtility.getCategories().getItems(), "next");
	}

	public void itemClicked(AdapterView<?> parent, View view, int pos, long id) {
		// Positions without a category give null, and the tap is then ignored.
		Category cat = adapter.getItem(pos);
		if (cat != null) {
			((MainActivity) getActivity()).launchQuery(cat.getKeyValue());
		}
	}

	@Override
	public void onApiReturn(int handle, int success, String msg) {
		// The reply can come after the fragment has left its activity; nothing is drawn then.
		if (getActivity() == null) {
			return;
		}
		// Only success 1 redraws; any other value shows msg in a dialog.
		if (success == 1) {
			refreshView();
		} else {
			new AlertDialog.Builder(act)
					.setTitle("图书分类").setMessage("取得图书分类失败：" + msg)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					}).show();
		}
	}

	@Override
	public void onDestroyView() {
		aq2.dismiss();
		aqL.dismiss();
		super.onDestroyView();
	}

	private class CategoryAdapter extends PageAdapter<Category> {
		@Override
		public View render(int position, View convertView, ViewGroup parent) {
			Category cat = getItem(position);
			// A position without a category renders the adapter's empty view.
			if (cat == null) {
				return getEmptyView(parent);
			}
			// Only a fresh row is inflated; a recycled convertView is reused and its texts are
			// overwritten below.
			if (convertView == null) {
				convertView = aqL.inflate(convertView, R.layout.item_book_type, parent);
			}
			PQuery aq3 = aq2.recycle(convertView);
			aq3.id(R.id.category_name).text(cat.getKeyName());
			// The category number is shown after the a_class_no label text.
			aq3.id(R.id.category_no).text(getString(R.string.a_class_no) + cat.getKeyValue());
			return convertView;
		}
	}
}
