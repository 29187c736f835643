/*
 * Displays a flat list in which String items are date headers and every other item is an
 * AccountHistoryModel row, choosing the layout and binding by each item's type. The list object
 * belongs to the caller, so the adapter shows whatever the caller adds and learns of changes
 * through notifyDataSetChanged. Tapping a row saves its account id to the "user" preferences and
 * opens DetailedAccountHistoryActivity.
 */
package org.zennoza.app.AccountHistory;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.zennoza.app.R;

public class AccountHistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private List<Object> items;
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;
    /**
     * Assigned only inside the row click handler, from the context given to the constructor.
     */
    private SharedPreferences userPref;

    public AccountHistoryAdapter(Context context, List<Object> items) {
        this.context = context;
        this.items = items;
    }

    /**
     * Anything that is not a String counts as a row and is cast to AccountHistoryModel when bound,
     * so the list must hold only those two types.
     */
    @Override
    public int getItemViewType(int position) {
        if (items.get(position) instanceof String) {
            return TYPE_HEADER;
        } else {
            return TYPE_ITEM;
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);

        if (viewType == TYPE_HEADER) {
            // Inflate the header layout (Date)
            View headerView = inflater.inflate(R.layout.date_header_layout, parent, false);
            return new DateViewHolder(headerView);
        } else {
            // Inflate the account item layout
            View itemView = inflater.inflate(R.layout.account_history_item_layout, parent, false);
            return new ItemViewHolder(itemView);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == TYPE_ITEM) {
            // Bind data for account item
            AccountHistoryModel item = (AccountHistoryModel) items.get(position);
            String statusText = item.getStatus();

            // Known status values match regardless of case and are shown capitalized, with
            // incompleted and completed shortened to Incomplete and Complete; any other value is
            // shown exactly as received.
            if ("incompleted".equalsIgnoreCase(statusText)) {
                statusText = "Incomplete";
            } else if ("completed".equalsIgnoreCase(statusText)) {
                statusText = "Complete";
            } else if ("settled".equalsIgnoreCase(statusText)) {
                statusText = "Settled";
            } else if ("unsettled".equalsIgnoreCase(statusText)) {
                statusText = "Unsettled";
            }

            ((ItemViewHolder) holder).tvBorrowerName.setText(item.getBorrowerName());
            ((ItemViewHolder) holder).tvStatus.setText(statusText);

            // A new listener is set on every bind, so a recycled view opens the account of the row
            // it shows now, not of the row it showed before.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        userPref = context.getSharedPreferences("user",Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = userPref.edit();
                        // The id reaches the next screen through preferences, not through the
                        // intent; apply writes to disk later, but the new value is already visible
                        // in memory to readers of the same file.
                        editor.putString("selectedAccountId", item.getAccountId());
                        editor.apply();

                        Intent intent = new Intent(context, DetailedAccountHistoryActivity.class);
                        context.startActivity(intent);
                    }
            });

        } else {
            // Bind data for date header
            String date = (String) items.get(position);
            ((DateViewHolder) holder).txtDateHeader.setText(date);

            // Adjust margin only if it's not the first header
            if (position != 0) {
                // Every header except the first gets a 20 dp gap above it, separating it from the
                // previous day's rows.
                RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
                int marginTopInPixels = convertDpToPixels(20); // Convert 20dp to pixels
                layoutParams.setMargins(0, marginTopInPixels, 0, 0);
                holder.itemView.setLayoutParams(layoutParams);
            } else {
                // A recycled header bound at the top loses the gap again
                ((RecyclerView.LayoutParams) holder.itemView.getLayoutParams()).setMargins(0, 0, 0, 0);
            }
        }
    }

    /**
     * Rounds to the nearest pixel: 20 dp at density 2.625 gives 52.5 + 0.5 = 53, and at density
     * 2.0 gives 40.5, truncated to 40.
     */
    private int convertDpToPixels(float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Holds the header TextView, whose text is the formatted date String taken straight from the
     * list.
     */
    public static class DateViewHolder extends RecyclerView.ViewHolder {
        TextView txtDateHeader;

        public DateViewHolder(@NonNull View itemView) {
            super(itemView);
            txtDateHeader = itemView.findViewById(R.id.txtDateHeader);
        }
    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        TextView tvBorrowerName, tvStatus;

        public ItemViewHolder(@NonNull View itemView) {
            super(itemView);
            tvBorrowerName = itemView.findViewById(R.id.tvBorrowerName);
            tvStatus = itemView.findViewById(R.id.tvStatus);
        }
    }


}
