/*
 * Shows a list of DemandeArticle rows in a RecyclerView, with each row's billed quantity and, when
 * set, its expiry date as day/month/year. The adapter keeps the caller's list itself, so getItems
 * returns that same list. Each holder inflates list_detail_article once, and onBindViewHolder
 * refills it each time the holder is reused.
 */
package com.ixsalin.clinisys.dispensation.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixsalin.clinisys.dispensation.R;
import com.ixsalin.clinisys.dispensation.model.DemandeArticle;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class DetailDemandeArticleAdapter extends RecyclerView.Adapter<DetailDemandeArticleAdapter.MyViewHolder> {

    private Context context;
    private ArrayList<DemandeArticle> detailsList;

    public DetailDemandeArticleAdapter(Context context, ArrayList<DemandeArticle> detailsList) {
        // Logs the whole list at error level; a null list throws here before any field is set.
        Log.e("demandeRecuperation 3", detailsList.toString());
        this.detailsList = detailsList;
        this.context = context;
    }

    public int getCount() {
        return detailsList.size();
    }

    public DemandeArticle getItem(int position) {
        return detailsList.get(position);
    }

    public ArrayList<DemandeArticle> getItems() {
        return detailsList;
    }

    @Override
    public long getItemId(int position) {
        // Row ids are just positions, so an item's id changes whenever items before it are added
        // or removed.
        return position;
    }

    @Override
    public int getItemCount() {
        return detailsList.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        TextView  txtQte, txtdatePeremp;
        LinearLayout linRow;
        View itemView;
        MyViewHolder(View view) {
            super(view);

            txtQte = view.findViewById(R.id.txtQte);
            txtdatePeremp = view.findViewById(R.id.txtdatePeremp);
            linRow = view.findViewById(R.id.linRow);
            itemView = view;
        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_detail_article, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        DemandeArticle da = detailsList.get(position);
        try {
            holder.txtQte.setText(da.getQuantiteFacture() + "");
            // A date of zero or below counts as unset, so 0 leaves the field empty. A positive
            // value is read as milliseconds since the epoch and formatted in the device's default
            // time zone.
            if (da.getDatePeremption() > 0) {
                Date date = new Date(da.getDatePeremption());
                String formattedDate = new SimpleDateFormat("dd/MM/yyyy").format(date);
                holder.txtdatePeremp.setText(formattedDate);
            } else {
                // Clearing is needed because a recycled holder would otherwise still show the
                // previous row's date.
                holder.txtdatePeremp.setText("");
            }
            holder.linRow.setBackgroundColor(Color.parseColor("#FFFFFF"));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
