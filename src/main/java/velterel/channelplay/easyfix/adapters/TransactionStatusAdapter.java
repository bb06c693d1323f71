/*
 * Shows transaction rows on the same item layout as TransactionAdapter, but with the date and
 * description in separate views and the amount shown only when the manager id allows it. getView
 * fills the id, date and description first, then decides whether the amount view is visible. It
 * sets the amount text only when that view stays visible.
 */
package velterel.channelplay.easyfix.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import in.easyfix.partners.R;

import java.util.List;

import velterel.channelplay.easyfix.model.TransactionItem;
import velterel.channelplay.easyfix.utils.NetworkUtils;

/**
 * Transaction rows whose amount is shown or hidden according to the manager id.
 */
public class TransactionStatusAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List<TransactionItem> transactions;

    /**
     * The list is held by reference and read on each call.
     */
    public TransactionStatusAdapter(Context context, List<TransactionItem> transactions) {

        inflater = LayoutInflater.from(context);
        this.transactions = transactions;
    }

    @Override
    public int getCount() {
        return transactions.size();
    }

    @Override
    public Object getItem(int position) {
        return transactions.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        TransactionStatusHolder holder;

        if (convertView == null) {

            // Shares trans_his_list_item with TransactionAdapter. Here dateTimeView holds only the
            // date.
            convertView = inflater.inflate(R.layout.trans_his_list_item, parent, false);
            holder = new TransactionStatusHolder();
            holder.idView =  convertView.findViewById(R.id.transactionId);
            holder.dateTimeView =  convertView.findViewById(R.id.dateTime);
            holder.descriptionView =  convertView.findViewById(R.id.description);
            holder.amountView = convertView.findViewById(R.id.amount);
            convertView.setTag(holder);
        } else {

            holder = (TransactionStatusHolder) convertView.getTag();
        }

        holder.idView.setText(transactions.get(position).getTransactionId());

        // Unlike TransactionAdapter, the date view shows only the formatted date, and the
        // description stands alone.
        holder.dateTimeView.setText(NetworkUtils.formatDate(transactions.get(position).getDate()));
        holder.descriptionView.setText(transactions.get(position).getDescription());

        // Manager id "0" always shows the amount. Any other manager id shows it only when the
        // row's efrId equals it, and hides it otherwise. getManagerId() must be non-null.
        if(transactions.get(position).getManagerId().equals("0")){

            // Visibility changes only when it differs, since a recycled row may arrive either
            // shown or hidden.
            if (holder.amountView.getVisibility() == View.GONE) {

                holder.amountView.setVisibility(View.VISIBLE);
            }

        } else {

            // Manager id "5" shows the amount on a row with efrId "5" and hides it on a row with
            // efrId "6".
            if (transactions.get(position).getEfrId().equals(transactions.get(position).getManagerId())) {

                if (holder.amountView.getVisibility() == View.GONE) {

                    holder.amountView.setVisibility(View.VISIBLE);
                }

            } else {

                if (holder.amountView.getVisibility() == View.VISIBLE) {

                    holder.amountView.setVisibility(View.GONE);
                }
                // The hidden amount's text is not updated, so it still holds the previous row's
                // value while gone.
                return convertView;
            }
        }

        // Reached only for manager id "0" or for a row whose efrId matches it.
        holder.amountView.setText(transactions.get(position).getAmount());

        return convertView;
    }

    /**
     * Cached text views for one row, reused through the view's tag.
     */
    private class TransactionStatusHolder {

        private TextView idView;
        private TextView dateTimeView;
        private TextView descriptionView;
        private TextView amountView;
    }
}
