package com.jalmevik.tube.player.adapter;

import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import com.norledor.base.utils.Logger;

/**
 * Shows the rows of a wrapped adapter and, while load more is enabled, a loading row after them.
 * Showing that row calls loadMore once, and not again until reset. With auto load, loadMore runs
 * in a background task and onLoadComplete follows on the UI thread; without it, loadMore runs on
 * the UI thread. A loadMore that returns false or throws disables load more.
 */
public abstract class PaginatedAdapter extends BaseAdapter {
	private ListAdapter wrapped;
	private boolean loadMoreEnabled;
	private boolean autoLoad = true;
	private boolean loading;
	private View loadingView;

	public PaginatedAdapter(ListAdapter wrapped, boolean loadMoreEnabled) {
		this.wrapped = wrapped;
		this.loadMoreEnabled = loadMoreEnabled;
		wrapped.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				notifyDataSetChanged();
			}

			@Override
			public void onInvalidated() {
				notifyDataSetInvalidated();
			}
		});
	}

	protected abstract View createLoadingView(ViewGroup parent);

	/**
	 * @return whether more rows may follow.
	 */
	protected abstract boolean loadMore() throws Exception;

	protected abstract void onLoadComplete();

	public void setAutoLoad(boolean autoLoad) {
		this.autoLoad = autoLoad;
	}

	/**
	 * Lets the loading row call loadMore again.
	 */
	public void reset() {
		loading = false;
	}

	public void enableLoadMore() {
		loadMoreEnabled = true;
		notifyDataSetChanged();
	}

	public void disableLoadMore() {
		loadMoreEnabled = false;
		notifyDataSetChanged();
	}

	private boolean isLoadingRow(int position) {
		return position >= wrapped.getCount();
	}

	@Override
	public int getCount() {
		return wrapped.getCount() + (loadMoreEnabled ? 1 : 0);
	}

	@Override
	public Object getItem(int position) {
		return isLoadingRow(position) ? null : wrapped.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		return isLoadingRow(position) ? -1 : wrapped.getItemId(position);
	}

	@Override
	public int getViewTypeCount() {
		return wrapped.getViewTypeCount();
	}

	@Override
	public int getItemViewType(int position) {
		// The loading row is never recycled as a row of the wrapped adapter.
		return isLoadingRow(position) ? AdapterView.ITEM_VIEW_TYPE_IGNORE : wrapped.getItemViewType(position);
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return !isLoadingRow(position) && wrapped.isEnabled(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (!isLoadingRow(position)) {
			return wrapped.getView(position, convertView, parent);
		}

		if (loadingView == null) {
			loadingView = createLoadingView(parent);
		}

		if (!loading) {
			loading = true;
			if (autoLoad) {
				new LoadTask().execute();
			} else if (!load()) {
				disableLoadMore();
			}
		}

		return loadingView;
	}

	private boolean load() {
		try {
			return loadMore();
		} catch (Exception e) {
			Logger.error("Load more failed: " + e.getMessage());
			return false;
		}
	}

	private class LoadTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			return load();
		}

		@Override
		protected void onPostExecute(Boolean more) {
			onLoadComplete();
			if (!more) {
				disableLoadMore();
			}
		}
	}
}
