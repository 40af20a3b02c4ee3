/*
 * Shows a list of menu options, each row being a text label with an icon on its left, and reports
 * which option was tapped. The option list is read by position both when binding a row and when
 * handling its click, so it must not change without a refresh. Taps are passed to the public
 * listener as the option's type value, not its position.
 */
package com.telrovan.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telrovan.R;
import com.telrovan.models.MoreOptions;

import java.util.ArrayList;

public final class MoreOptionsAdapter extends RecyclerView.Adapter {

    /**
     * Receives the type field of the tapped option.
     */
    public interface OnOptionClickListener{
        void onOptionSelected(int which);
    }

    private LayoutInflater inflater;
    private Context context;
    ArrayList<MoreOptions> options;
    public OnOptionClickListener listener;

    public class MoreOptionsViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        private TextView optionText;

        public MoreOptionsViewHolder(View view){
            super(view);
            optionText = (TextView)view.findViewById(R.id.tvMoreOptions);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            // NO_POSITION means the row is no longer bound to an item, for example during a layout
            // change after removal, so the click is ignored.
            if(position == RecyclerView.NO_POSITION){
                return;
            }
            MoreOptions more = options.get(position);

            // With no listener set, taps do nothing.
            if(listener!=null){
                listener.onOptionSelected(more.type);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = null;

        view = inflater.inflate(R.layout.row_more_options, parent, false);
        return new MoreOptionsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        MoreOptionsViewHolder holder = (MoreOptionsViewHolder) viewHolder;
        MoreOptions more = options.get(position);
        holder.optionText.setText(more.menuName);
        // The option's drawable resource goes on the left; a value of 0 shows no icon.
        holder.optionText.setCompoundDrawablesWithIntrinsicBounds(more.drawable, 0, 0, 0);
    }

    public MoreOptionsAdapter(Context context, ArrayList<MoreOptions> options){
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.options = options;
    }

    @Override
    public int getItemCount() {
        return options.size();
    }
}
