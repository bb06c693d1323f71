/*
 * Shows transaction history rows: the transaction id, the efrId with the easyfixer's name, the
 * formatted date with the description, and the amount. Rows are inflated from trans_his_list_item
 * once and then reused. Their four text views are cached in a holder stored in the view's tag.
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

public class TransactionAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List<TransactionItem> transactions;

    /**
     * The list is kept by reference and read on every getCount and getView. There is no setter, so
     * new rows need this list changed and the adapter notified.
     */
    public TransactionAdapter(Context context, List<TransactionItem> transactions) {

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
        // Ids are plain positions, so they are not stable when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        TransactionHolder holder;

        // Views are looked up only on first inflation, and recycled rows take their holder from
        // the tag.
        if (convertView == null) {

            convertView = inflater.inflate(R.layout.trans_his_list_item, parent, false);
            holder = new TransactionHolder();
            holder.idView = convertView.findViewById(R.id.transactionId);
            holder.dateTimeView = convertView.findViewById(R.id.dateTime);
            holder.descriptionView = convertView.findViewById(R.id.description);
            holder.amountView = convertView.findViewById(R.id.amount);
            convertView.setTag(holder);
        } else {

            holder = (TransactionHolder) convertView.getTag();
        }

        holder.idView.setText(transactions.get(position).getTransactionId());

        // The efrId and the easyfixer's name are joined over two lines. For example, efrId "7" and
        // name "N" give "7,\nN".
        String efrIdAndName = transactions.get(position).getEfrId() + ",\n" + transactions.get(position).getEasyFixerName();
        holder.dateTimeView.setText(efrIdAndName);

        // The description view starts with the formatted date, then the description on its own
        // line.
        String dateAndDescription = NetworkUtils.formatDate(transactions.get(position).getDate()) + ",\n"
                + transactions.get(position).getDescription();
        holder.descriptionView.setText(dateAndDescription);

        // The amount is shown as given, with no formatting.
        holder.amountView.setText(transactions.get(position).getAmount());

        return convertView;
    }

    /**
     * The four cached text views of one row. dateTimeView holds the efrId and name, not a date.
     */
    private class TransactionHolder {

        private TextView idView;
        private TextView dateTimeView;
        private TextView descriptionView;
        private TextView amountView;
    }
}
