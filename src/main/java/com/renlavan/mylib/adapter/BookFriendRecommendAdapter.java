/*
 * Backs a list of SearchBook rows, each showing a cover image, title and author. setData supplies
 * the list, and the adapter methods read it live. getView inflates layout_book_shelves_item once
 * per recycled row and caches its views in a ViewHolder tag. It loads the cover through the aq
 * helper of the BookDetailActivity given to the constructor, so that helper must be ready before
 * rows are drawn.
 */
package com.renlavan.mylib.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renlavan.mylib.R;
import com.renlavan.mylib.base.Constants;
import com.renlavan.mylib.data.SearchBook;
import com.renlavan.mylib.ui.BookDetailActivity;

import java.util.List;

public class BookFriendRecommendAdapter extends BaseAdapter {
	private List<SearchBook> searchbooks;
	private BookDetailActivity bActivity;
	private Context context;
	private LayoutInflater inflater;
	
	public BookFriendRecommendAdapter(Context ctx,BookDetailActivity bActivity){
		context = ctx;
		inflater = LayoutInflater.from(ctx);
		this.bActivity = bActivity;
	}

	/**
	 * Keeps the caller's list reference as is and notifies nothing, so the list shows the change
	 * only after notifyDataSetChanged.
	 */
	public void setData(List<SearchBook> books){
		this.searchbooks = books;
	}
	@Override
	public int getCount() {
		// A null list counts as empty, so getView isn't asked for a row before setData supplies a
		// list.
		return searchbooks == null? 0:searchbooks.size();
	}

	@Override
	public Object getItem(int position) {
		return searchbooks == null? null:searchbooks.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if(convertView == null){
			convertView = inflater.inflate(R.layout.layout_book_shelves_item, null);
			holder = new ViewHolder();
			holder.imageBook = (ImageView)convertView.findViewById(R.id.item_image_book);
			holder.textBookName = (TextView)convertView.findViewById(R.id.item_text_book_name);
			holder.textBookAuther= (TextView)convertView.findViewById(R.id.item_text_book_auther);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		String sImage = searchbooks.get(position).getBookjpgs();
		// Only a non-empty path starting with "/" is joined under /pics/htdocs/ on the default
		// site; anything else shows the no_img placeholder.
		if(sImage != null && !sImage.equals("")&& sImage.startsWith("/")){
			String imgUrl = String.format(Constants.URL_IMGBASE,Constants.DEFAULT_SITEURL,sImage);
			bActivity.aq.id(holder.imageBook)
					.progress(R.id.item_progress).image(imgUrl, false, false);
		}else{
			bActivity.aq.id(holder.imageBook)
					.progress(R.id.item_progress).image(R.drawable.no_img);
		}
		holder.textBookName.setText(searchbooks.get(position).getTitle());
		holder.textBookAuther.setText(searchbooks.get(position).getAuthor());
		return convertView;
	}
	
	class ViewHolder{
		ImageView imageBook;
		TextView textBookName;
		TextView textBookAuther;
	}
}
