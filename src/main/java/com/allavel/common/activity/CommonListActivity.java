/*
 * A base list page that loads rows off the main thread and shows them through an inner adapter.
 * initList must run before getData or clearRowAdapter, because it sets the rows list and adapter
 * they use. Rows are appended on the main thread through a main-looper Handler, so each getData
 * adds a batch and clearRowAdapter starts over.
 */
package com.allavel.common.activity;

import android.app.ListActivity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.allavel.common.Log;

import java.util.List;

/**
 * 列表页面: getData 先在主线程中调用 beforeGetData, 再在后台线程中 buildData, 然后把取得的
 * 行加入列表并调用 afterGetData, 出错时调用 errorGetData. 每行由行布局生成, 由 buildRow 填写.
 */
public abstract class CommonListActivity extends ListActivity {

	private static final String TAG = "CommonListActivity";

	private List rows;
	private int rowLayout;
	private RowAdapter rowAdapter;
	private final Handler handler = new Handler(Looper.getMainLooper());

	protected abstract void beforeGetData();

	protected abstract CommonResultSet buildData();

	protected abstract void afterGetData(BaseAdapter adapterData, CommonResultSet rs);

	protected abstract void errorGetData();

	protected abstract View buildRow(Object rowObject, int position, View rowView, ViewGroup parent);

	/**
	 * @param context 列表所在的页面
	 * @param rows 列表的行
	 * @param rowLayout 行布局
	 */
	public void initList(Context context, List rows, int rowLayout, boolean paging, int pageThreshold) {
		// The caller's list is kept and changed in place, not copied.
		this.rows = rows;
		this.rowLayout = rowLayout;
		this.rowAdapter = new RowAdapter(context);
		setListAdapter(rowAdapter);
	}

	public void getData() {
		beforeGetData();
		new Thread() {
			public void run() {
				CommonResultSet rs = null;
				try {
					// An exception from buildData is logged and treated like a null result, so
					// errorGetData covers both cases.
					rs = buildData();
				} catch (Exception e) {
					Log.v(TAG, "buildData failed: " + e);
				}
				final CommonResultSet result = rs;
				handler.post(new Runnable() {
					public void run() {
						if (result == null) {
							errorGetData();
							return;
						}
						// This runs on the main thread, so the list changes right before the
						// adapter is told.
						rows.addAll(result.getResults());
						rowAdapter.notifyDataSetChanged();
						afterGetData(rowAdapter, result);
					}
				});
			}
		}.start();
	}

	public Object getItemObject(int position) {
		return rows.get(position);
	}

	public void clearRowAdapter() {
		rows.clear();
		rowAdapter.notifyDataSetChanged();
	}

	private class RowAdapter extends BaseAdapter {

		private final LayoutInflater inflater;

		RowAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return rows.size();
		}

		public Object getItem(int position) {
			return rows.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// A given convertView is reused; otherwise rowLayout is inflated without attaching it,
			// and buildRow fills in the row and returns it.
			View rowView = convertView == null ? inflater.inflate(rowLayout, parent, false) : convertView;
			return buildRow(rows.get(position), position, rowView, parent);
		}
	}
}
