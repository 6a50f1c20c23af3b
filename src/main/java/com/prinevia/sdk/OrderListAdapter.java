/*
 * Feeds a list view with one row per transaction, read straight from the list passed to the
 * constructor. getCount, getItem and getItemId index that list and use the position as the id.
 * getView inflates a row layout looked up by resource name and caches its five text views in a
 * ViewHolder stored as the row's tag. Both branches fill the same fields: goods name, app name,
 * the date part of the payment time, the formatted amount with its currency, and the state.
 */
package com.prinevia.sdk;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.prinevia.paysdk.utils.Utils;

import java.io.Serializable;
import java.util.List;

public class OrderListAdapter extends BaseAdapter implements Serializable {

	/**
	 * Held by reference, not copied; every call indexes it directly, so its current size bounds
	 * the positions that are valid.
	 */
	private List<TransactionItem> items;

	private Context context;
	private LayoutInflater inflater;

	public OrderListAdapter(List<TransactionItem> items, Context context) {

		this.items = items;
		this.context = context;

		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {

		return items.size();
	}

	@Override
	public Object getItem(int position) {

		return items.get(position);
	}

	@Override
	public long getItemId(int position) {

		// The position doubles as the row id, so an id stays tied to an item only while the list
		// order is unchanged.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		// A new row is inflated and its views looked up once, then stored in the tag at setTag; a
		// recycled row skips the lookups.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = inflater.inflate(ResourceUtils.getLayoutId(context,
					"com_prinevia_transaction_order_item"), null);
			TextView goodsNameTv = (TextView) convertView
					.findViewById(ResourceUtils.getId(context, "goodsname"));
			TextView moneyTv = (TextView) convertView
					.findViewById(ResourceUtils.getId(context, "money"));
			TextView dateTv = (TextView) convertView.findViewById(ResourceUtils
					.getId(context, "date"));
			TextView stateTv = (TextView) convertView
					.findViewById(ResourceUtils.getId(context, "state"));
			TextView appNameTv = (TextView) convertView
					.findViewById(ResourceUtils.getId(context, "appname"));
			// Only the date part of the payment time is shown
			String[] dates = items.get(position).getPaymentTime().split(" ");
			goodsNameTv.setText(items.get(position).getGoodsName());
			appNameTv.setText(items.get(position).getAppName());
			dateTv.setText(dates[0]);
			// Double.parseDouble throws NumberFormatException on a non-numeric amount; an amount
			// of "12.5" in currency "USD" shows as FormatAmount(12.5) followed by " USD".
			moneyTv.setText(Utils.FormatAmount((Double.parseDouble(items.get(position).getAmount())))
					+ " " + items.get(position).getCurrency());
			stateTv.setText(items.get(position).getState());

			viewHolder.goodsNameTv = goodsNameTv;
			viewHolder.dateTv = dateTv;
			viewHolder.moneyTv = moneyTv;
			viewHolder.stateTv = stateTv;
			viewHolder.appNameTv = appNameTv;
			convertView.setTag(viewHolder);
		} else {
			// A recycled row still shows the item it held before, so every field must be set again
			// here, including the date split.
			viewHolder = (ViewHolder) convertView.getTag();
			viewHolder.goodsNameTv.setText(items.get(position).getGoodsName());
			viewHolder.appNameTv.setText(items.get(position).getAppName());
			String[] dates = items.get(position).getPaymentTime().split(" ");
			viewHolder.dateTv.setText(dates[0]);
			viewHolder.moneyTv.setText(Utils.FormatAmount((Double.parseDouble(items.get(position).getAmount())))
					+ " " + items.get(position).getCurrency());
			viewHolder.stateTv.setText(items.get(position).getState());
		}

		return convertView;
	}

	class ViewHolder implements Serializable {
		TextView goodsNameTv;
		TextView moneyTv;
		TextView dateTv;
		TextView stateTv;
		TextView appNameTv;
	}
}
