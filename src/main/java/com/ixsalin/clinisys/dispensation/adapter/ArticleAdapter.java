/*
 * Binds the article list to the RecyclerView rows and filters it by text, keeping the shown list
 * apart from the complete one. ArticleFilter searches the complete list by code, then by
 * designation, and publishResults replaces only the shown list. Each row shows designation,
 * quantity and expiry date. A tap sends the code, formatted date and quantity back as the result
 * of RechercheArticleActivity, then finishes it.
 */
package com.ixsalin.clinisys.dispensation.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixsalin.clinisys.dispensation.R;
import com.ixsalin.clinisys.dispensation.activity.RechercheArticleActivity;
import com.ixsalin.clinisys.dispensation.helper.KeyboardUtil;
import com.ixsalin.clinisys.dispensation.helper.MessageLog;
import com.ixsalin.clinisys.dispensation.model.Article;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class ArticleAdapter extends RecyclerView.Adapter<ArticleAdapter.MyViewHolder> implements Filterable {
    /**
     * articlesList is what the rows show and is replaced by each filter result;
     * articlesListRecherche is the complete list, which filtering only reads.
     */
    private ArrayList<Article> articlesList,articlesListRecherche;
    private RechercheArticleActivity rechercheArticleActivity;
    private Context context;
    private ArticleFilter articleFilter;

    public ArticleAdapter(Context context, RechercheArticleActivity rechercheArticleActivity, ArrayList<Article> articlesList) {
        this.articlesList = articlesList;
        // Keeps the complete list, which every query searches and an empty query restores.
        this.articlesListRecherche = articlesList;
        this.context = context;
        this.rechercheArticleActivity = rechercheArticleActivity;
    }

    public int getCount() {
        return articlesList.size();
    }

    public Article getItem(int i) {
        return articlesList.get(i);
    }

    @Override
    public long getItemId(int position) {
        // The id is the row position, so it changes whenever the filter changes the shown list.
        return position;
    }

    public ArrayList<Article> getItems() {
        return articlesList;
    }

    @Override
    public int getItemCount() {
        return articlesList.size();
    }

    @Override
    public Filter getFilter() {
        if (articleFilter == null) {
            articleFilter = new ArticleFilter();
        }
        return articleFilter;
    }

    /**
     * Filters the articles by code or designation
     *
     */
    private class ArticleFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Create a FilterResults object
            String str = constraint.toString();
            FilterResults results = new FilterResults();
            // If the constraint is empty, the
            // `values` property is set to the
            // original article list which contains all of them
            if (str.length() > 0) {
                // list that will hold the filtered data
                ArrayList<Article> filteredArticles = new ArrayList<>();

                // Loop to go over each article of the full list, which the worker thread only reads
                for (int i = 0; i < articlesListRecherche.size(); i++) {
                    // Search the code or the designation of the article
                    if (articlesListRecherche.get(i).getCode().toLowerCase(Locale.getDefault()).contains(str)) {
                        filteredArticles.add(articlesListRecherche.get(i));
                    } else if (articlesListRecherche.get(i).getDesignation().toLowerCase(Locale.getDefault()).contains(str)) {
                        filteredArticles.add(articlesListRecherche.get(i));
                    }

                }
                // Finally set the filtered values and size/count
                results.count = filteredArticles.size();
                results.values = filteredArticles;
            } else {
                // All of the articles
                results.count = articlesListRecherche.size();
                // An empty query returns the complete list object itself, not a copy, so after
                // publishing both fields point to the same list again.
                results.values = articlesListRecherche;
            }

            // Return the filter results object
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // set the filtered list and
            // notify the data set changed
            try {
                // Runs on the main thread; only the shown list is replaced, and the complete list
                // stays as it was for the next query.
                articlesList = (ArrayList<Article>) results.values;

                notifyDataSetChanged();
            } catch (Exception e) {
                MessageLog.CatchMessage(new Exception().getStackTrace(), e);
            }

        }
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        TextView txtDesignation, txtQte,txtdatePeremp,txtCode;
        LinearLayout linRow;
        View itemView;

        MyViewHolder(View view) {
            super(view);
            txtDesignation = view.findViewById(R.id.txtDesignation);
            txtQte = view.findViewById(R.id.txtQte);
            txtdatePeremp = view.findViewById(R.id.txtdatePeremp);
            linRow = view.findViewById(R.id.linRow);
            itemView = view;

        }
    }

    @Override
    public ArticleAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_article, parent, false);
        return new ArticleAdapter.MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ArticleAdapter.MyViewHolder holder, int position) {

        Article article = articlesList.get(position);
        holder.txtDesignation.setText(article.getDesignation());
        // The text form of the quantity loses a trailing ".0", so 12.0 is shown as 12 while 12.5
        // stays 12.5.
        holder.txtQte.setText(String.valueOf(article.getQuantite()).replaceAll("\\.0$",""));

        // The expiry date is read as milliseconds since the epoch and formatted as dd/MM/yyyy in
        // the device's default time zone.
        Date dResFormatOut = new Date(Long.valueOf(article.getDatePeremption()));
        String date = new SimpleDateFormat("dd/MM/yyyy").format( dResFormatOut);
        holder.txtdatePeremp.setText(date);

        // The formatted date and the position are stored on the row view so the click handler can
        // read them back without capturing the article.
        holder.itemView.setTag(date);
        holder.itemView.setId(position);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int id = view.getId();
                KeyboardUtil.hideSoftKeyboard( rechercheArticleActivity);
                Intent intent = new Intent();
                // The position saved at bind time is looked up in the list shown now. The quantity
                // is sent unformatted, so 12.0 goes back as "12.0". RESULT_OK and finish() then
                // return to the screen that opened the search.
                intent.putExtra("code", articlesList.get(id).getCode());
                intent.putExtra("date", view.getTag().toString());
                intent.putExtra("qte", String.valueOf(articlesList.get(id).getQuantite()));
                rechercheArticleActivity.setResult(Activity.RESULT_OK, intent);
                rechercheArticleActivity.finish();
            }
        });
    }

}
