/*
 * Backs a list of daily time records grouped under date headings. The item list mixes String
 * entries, drawn as date headers, with DtrHistoryModel entries, drawn as rows showing time in and
 * time out. getItemViewType picks the type by whether an entry is a String, and onCreateViewHolder
 * and onBindViewHolder use that type to choose the layout, holder class and cast. Rows show
 * missing or late times in red. Tapping a row opens a dialog with the day's date, times, accounts
 * visited and remarks.
 */
package org.zennoza.app.AccountHistory;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.zennoza.app.R;

public class DtrHistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;

    private Context context;
    /**
     * Kept in display order; any entry that is not a String is cast to DtrHistoryModel when bound,
     * so only those two types may appear.
     */
    private List<Object> items;
    private SharedPreferences userPref;

    public DtrHistoryAdapter(Context context, List<Object> items) {
        this.context = context;
        this.items = items;
    }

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
            View view = inflater.inflate(R.layout.date_header_layout, parent, false);
            return new DateViewHolder(view);
        } else {
            View view = inflater.inflate(R.layout.dtr_history_item_layout, parent, false);
            return new ItemViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == TYPE_ITEM) {
            DtrHistoryModel item = (DtrHistoryModel) items.get(position);

            // A null field, the literal text "null" or an empty string all count as missing and
            // get a placeholder.
            String timeIn = item.getTime_in() != null && !"null".equals(item.getTime_in()) && !item.getTime_in().isEmpty() ? item.getTime_in() : "No Time In";
            String timeOut = item.getTime_out() != null && !"null".equals(item.getTime_out()) && !item.getTime_out().isEmpty() ? item.getTime_out() : "No Time Out";

            ((ItemViewHolder) holder).tvTimeIn.setText(timeIn);
            ((ItemViewHolder) holder).tvTimeOut.setText(timeOut);

            // Both branches set a colour because holders are reused; otherwise a red left by an
            // earlier row would carry over.
            if ("No Time In".equals(timeIn)) {
                ((ItemViewHolder) holder).tvTimeIn.setTextColor(Color.RED);
            } else {
                int defaultColor = ContextCompat.getColor(holder.itemView.getContext(), R.color.main_color);
                ((ItemViewHolder) holder).tvTimeIn.setTextColor(defaultColor);
            }

            if ("No Time Out".equals(timeOut)) {
                ((ItemViewHolder) holder).tvTimeOut.setTextColor(Color.RED);
            } else {
                int defaultColor = ContextCompat.getColor(holder.itemView.getContext(), R.color.main_color);
                ((ItemViewHolder) holder).tvTimeOut.setTextColor(defaultColor);
            }

            // Both strings are parsed with the same pattern onto the same base day, so the
            // comparison is of times only: 09:01 AM turns red, while 09:00 AM and 08:45 AM keep
            // the colour set above.
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
                Date nineAM = sdf.parse("09:00 AM");
                Date timeInDate = sdf.parse(timeIn);
                if (timeInDate != null && timeInDate.after(nineAM)) {
                    ((ItemViewHolder) holder).tvTimeIn.setTextColor(Color.RED);
                }
            } catch (ParseException e) {
                // A missing or unparseable time in keeps the colour set above
            }

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);

                    // The record date must be in yyyy-MM-dd form; any other form is rethrown as an
                    // unchecked exception inside the click handler.
                    SimpleDateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd");
                    utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

                    Date date = null;
                    try {
                        date = utcFormat.parse(item.getDate());
                    } catch (ParseException e) {
                        throw new RuntimeException(e);
                    }

                    // Midnight UTC is 8 AM in Manila, so the calendar day is unchanged; only the
                    // month name and weekday are added.
                    SimpleDateFormat localFormat = new SimpleDateFormat("MMMM dd, yyyy (EEEE)", Locale.ENGLISH);
                    localFormat.setTimeZone(TimeZone.getTimeZone("Asia/Manila"));
                    String dateAt = localFormat.format(date);

                    // The dialog rebuilds every value from the item, with the same placeholders as
                    // the row plus "0" for a missing visit count.
                    String remarks = item.getIt_remarks() != null && !"null".equals(item.getIt_remarks()) && !item.getIt_remarks().isEmpty() ? item.getIt_remarks() : "No Remarks";
                    String timeIn = item.getTime_in() != null && !"null".equals(item.getTime_in()) && !item.getTime_in().isEmpty() ? item.getTime_in() : "No Time In";
                    String timeOut = item.getTime_out() != null && !"null".equals(item.getTime_out()) && !item.getTime_out().isEmpty() ? item.getTime_out() : "No Time Out";
                    String accounts_visited = item.getAccounts_visited() != null && !"null".equals(item.getAccounts_visited()) && !item.getAccounts_visited().isEmpty() ? item.getAccounts_visited() : "0";

                    String message = "Time In: " + timeIn + "\n" +
                            "Time Out: " + timeOut + "\n \n" +
                            "Accounts Visited: " + accounts_visited +"\n \n" +
                            "Remarks: " + remarks;

                    builder.setMessage(message)
                            .setTitle(dateAt + "\n")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });

                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            });
        } else {
            String date = (String) items.get(position);
            ((DateViewHolder) holder).txtDateHeader.setText(date);

            // Every header after the first gets a 20dp top margin to separate it from the rows
            // above; a recycled header bound at the top loses it again.
            if (position != 0) {
                RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
                int marginTop = convertDpToPixels(20);
                layoutParams.setMargins(0, marginTop, 0, 0);
                holder.itemView.setLayoutParams(layoutParams);
            } else {
                ((RecyclerView.LayoutParams) holder.itemView.getLayoutParams()).setMargins(0, 0, 0, 0);
            }
        }
    }

    /**
     * Rounds to the nearest pixel: 20dp at density 2.75 is 55.0 + 0.5 = 55.5, which is truncated
     * to 55.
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
     * Holder for String entries; the header text is set straight from the entry.
     */
    public static class DateViewHolder extends RecyclerView.ViewHolder {
        TextView txtDateHeader;

        public DateViewHolder(@NonNull View itemView) {
            super(itemView);
            txtDateHeader = itemView.findViewById(R.id.txtDateHeader);
        }
    }

    /**
     * Holds only the two time fields; their colours and the row's click listener are set again on
     * every bind.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        TextView tvTimeIn;
        TextView tvTimeOut;

        public ItemViewHolder(@NonNull View itemView) {
            super(itemView);
            tvTimeIn = itemView.findViewById(R.id.tvTimeIn);
            tvTimeOut = itemView.findViewById(R.id.tvTimeOut);
        }
    }
}
