/*
 * Joins several list adapters into one list, putting a text header row before each adapter's
 * items. Every position is mapped by walking the sections in order, each taking one header row
 * plus its adapter's count, then asking the matching child adapter with the offset index. Headers
 * are disabled rows with their own view type, and each child's view types are shifted past earlier
 * ones so recycled views never mix between sections.
 */
package me.lanvatia.karaoke.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import me.lanvatia.karaoke.R;

public class CategoryAdapter extends BaseAdapter {
	private static final int TYPE_CATEGORY_HEADER = 0;
	private ArrayList<String> mHeaders;
	private ArrayList<Adapter> mAdapters;
	private Context mContext;

	class ViewHolder {
		TextView mHeader;
	}
	
	public CategoryAdapter(Context context) {
		super();
		mHeaders = new ArrayList<String>();
		mAdapters = new ArrayList<Adapter>();
		mContext = context;
	}

	/**
	 * Headers and adapters stay paired by index, and sections appear in the order they are added.
	 */
	public void addCategory(String header, Adapter adapter) {
		mHeaders.add(header);
		mAdapters.add(adapter);
	}
	
	@Override
	public int getCount() {
		int count = 0;
		for (Adapter adapter : mAdapters) {
			count += adapter.getCount() + 1;
		}
		return count;
	}

	@Override
	public Object getItem(int position) {
		// With child sizes 2 and 3 the list has 7 rows: position 3 is the second header and
		// position 4 is the second adapter's item 0.
		int current = position;
		for (Adapter adapter : mAdapters) {
			int section_size = adapter.getCount() + 1;
			if(current == 0){
				return null;
			} else if(current < section_size){
				return adapter.getItem(current - 1);
			} else {
				current -= section_size;
			}
		}
		return null;
	}

	@Override
	public int getViewTypeCount() {
		// Type 0 is reserved for headers.
		int count = 1;
		for (Adapter adapter : mAdapters) {
			count += adapter.getViewTypeCount();
		}
		return count;
	}

	@Override
	public int getItemViewType(int position) {
		int count = 1;
		int current = position;
		for (Adapter adapter : mAdapters) {
			int section_size = adapter.getCount() + 1;
			if(current == 0){
				return TYPE_CATEGORY_HEADER;
			} else if(current < section_size){
				 // Offsets by 1 plus the type counts of earlier sections; with two single-type
				 // children, first-section items get type 1 and second-section items type 2.
				 return count + adapter.getItemViewType(current - 1);
			} else {
				current -= section_size;
				count += adapter.getViewTypeCount();
			}
		}
		// Positions past the end give -1.
		return -1;
	}
	
	@Override
	public boolean isEnabled(int position) {
		return (getItemViewType(position) != TYPE_CATEGORY_HEADER);
	}
	
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public long getItemId(int position) {
		// Ids are plain positions, so they shift when sections are added.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int current = position;
		int pos_header = 0;
		View result = null;
		for (Adapter adapter : mAdapters) {
			int section_size = adapter.getCount() + 1;
			if(current == 0){
				// category header
				ViewHolder holder = null;
				// A recycled view here can only be a header row because headers have their own
				// view type, so its ViewHolder tag is present.
				if (convertView == null) {
					result = View.inflate(mContext, R.layout.list_header, null);
					holder = new ViewHolder();
					holder.mHeader = (TextView)result.findViewById(R.id.text_header);
					result.setTag(holder);
				} else {
					result = convertView;
					holder = (ViewHolder) result.getTag();
				}
				// pos_header counts the sections skipped so far, which selects the matching header
				// text.
				holder.mHeader.setText(mHeaders.get(pos_header));
				return result;
			} else if(current < section_size){
				return adapter.getView(current - 1, convertView, parent);
			} else {
				current -= section_size;
				pos_header++;
			}
		}
		return result;
	}

	

	
}
