/*
 * Shows the articles of the configured depot in a searchable list and hands the one the user taps
 * back to the calling screen. onCreate loads the active user and their clinic, then
 * getListArticleByCodeDepot fetches the list over HTTP with Volley, sorts it and, when the
 * datePlusProche extra is set, narrows it against a copy of DemandeActivity's request. Each change
 * in the search box is lower-cased and passed to the adapter's filter through rechercheString. The
 * adapter returns the chosen article through setResult and finishes this activity.
 */
package com.ixsalin.clinisys.dispensation.activity;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Filter;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.ixsalin.clinisys.dispensation.R;
import com.ixsalin.clinisys.dispensation.adapter.ArticleAdapter;
import com.ixsalin.clinisys.dispensation.dao.CliniqueDAO;
import com.ixsalin.clinisys.dispensation.dao.UserDAO;
import com.ixsalin.clinisys.dispensation.helper.Alerte;
import com.ixsalin.clinisys.dispensation.helper.DateFunction;
import com.ixsalin.clinisys.dispensation.helper.DispensationFunction;
import com.ixsalin.clinisys.dispensation.helper.KeyboardUtil;
import com.ixsalin.clinisys.dispensation.helper.LogFile;
import com.ixsalin.clinisys.dispensation.helper.OtherFunction;
import com.ixsalin.clinisys.dispensation.helper.VolleyFunction;
import com.ixsalin.clinisys.dispensation.model.Article;
import com.ixsalin.clinisys.dispensation.model.Clinique;
import com.ixsalin.clinisys.dispensation.model.DemandeRecuperation;
import com.ixsalin.clinisys.dispensation.model.User;
import com.ixsalin.clinisys.dispensation.param.Config;
import com.ixsalin.clinisys.dispensation.webservice.ConfigRest;
import com.ixsalin.clinisys.dispensation.webservice.REST;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nineoldandroids.animation.ArgbEvaluator;
import com.nineoldandroids.animation.ValueAnimator;
import com.quinny898.library.persistentsearch.SearchBox;
import com.quinny898.library.persistentsearch.SearchResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.SerializationUtils;

public class RechercheArticleActivity extends AppCompatActivity {

    RecyclerView rvArticle;
    ArticleAdapter articleAdapter;
    Toolbar toolbar;
    SearchBox search;
    SwipeRefreshLayout swipeRefreshLayout;
    CliniqueDAO cliniqueDAO;
    UserDAO userDAO;
    final Gson gson = new Gson();
    ArrayList<Article> articles = new ArrayList<>();
    Clinique clinique = new Clinique();
    public User user = new User();
    /**
     * Deep copy made in onCreate with SerializationUtils.clone, so the filtering below reads a
     * snapshot of DemandeActivity's request and never changes the shared one.
     */
    DemandeRecuperation demandeRecuperation;
    /**
     * Taken from the launching intent's datePlusProche extra, false when it is absent; when true,
     * the loaded list is narrowed to the request's entries before it is shown.
     */
    Boolean datePlusProche = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recherche_article);

        toolbar = findViewById(R.id.toolbar);
        search = findViewById(R.id.searchbox);
        rvArticle = findViewById(R.id.rvArticle);
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        cliniqueDAO = new CliniqueDAO(getBaseContext());
        userDAO = new UserDAO(getBaseContext());
        // The clinic's base URL and the user's token are read by every request, so both must be
        // set before the list is loaded.
        user = userDAO.getUserActive();
        clinique = cliniqueDAO.getCliniqueByCodeCli(user.getCodeCli());
        datePlusProche = getIntent().getBooleanExtra("datePlusProche", false);
        demandeRecuperation = SerializationUtils.clone(DemandeActivity.demandeRecuperation);

        LogFile.verifyStoragePermissions(this);
        LogFile.appendLog(this, "RechercheArticleActivity", "RechercheArticleActivity");
        // The request starts before the listeners below exist, but Volley delivers its answer on
        // the main thread, so the answer is handled only after onCreate returns.
        getListArticleByCodeDepot(Config.codeDepot);


        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.action_search) {
                    openSearch();
                }

                return true;
            }
        });

        swipeRefreshLayout.setDistanceToTriggerSync(300);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull only stops the spinner; it does not reload the articles.
                swipeRefreshLayout.setRefreshing(false);
            }
        });

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                finish();
            }
        });

        // Opens the search box at start so the user can type at once. The keyboard is then hidden
        // until the field is touched.
        openSearch();
        toolbar.performClick();
        search.performClick();

        KeyboardUtil.hideSoftKeyboard(this);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search_article_menu, menu);
        return true;
    }

    /**
     * Loads the articles of one depot and rebuilds the list; an answer that cannot be read turns
     * the spinner off with an alert, while on a network error it keeps spinning.
     */
    public void getListArticleByCodeDepot(String codeDepot) {
        String tag_json_objet = "LIST_TAG", url;
        swipeRefreshLayout.setRefreshing(true);
        // The depot code is appended as is, with no URL encoding, right after REST.ARTICLES.
        url = clinique.getUrlCli() + REST.ARTICLES + "codeDepot=" + codeDepot;
        Log.d(tag_json_objet, url);
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("LIST_TAG", response);
                        String searchText;
                        try{
                            // The text already typed is saved before the list is replaced, so it
                            // can be written back into the box once the new adapter is in place.
                            searchText = search.getSearchText();
                            articles = gson.fromJson(response, new TypeToken<List<Article>>(){}.getType());
                            // Sorting by designation throws if any designation is null; the catch
                            // below then leaves the previous list and shows an alert.
                            Collections.sort(articles,(a1, a2) -> a1.getDesignation().compareTo(a2.getDesignation()));

                            if(datePlusProche){
                                // Narrows the sorted list against the copied request's demandes;
                                // the result replaces articles and is the list the adapter gets.
                                articles = DispensationFunction.filtreArticleParArticleSaisie(articles, demandeRecuperation.getDemandes());
                            }
                            // The same list object becomes the adapter's full list, which its
                            // filter searches without changing it.
                            articleAdapter = new ArticleAdapter(RechercheArticleActivity.this,
                                    RechercheArticleActivity.this, articles);
                            // The layout manager and animator are set again on every successful
                            // load, together with the new adapter.
                            final Context context = getApplicationContext();
                            RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(context);
                            rvArticle.setLayoutManager(mLayoutManager);
                            rvArticle.setItemAnimator(new DefaultItemAnimator());
                            rvArticle.setAdapter(articleAdapter);
                            // Writes the saved text back into the search box.
                            search.setSearchString(searchText);

                            swipeRefreshLayout.setRefreshing(false);
                        }
                        catch (Exception e){
                           e.printStackTrace();
                           swipeRefreshLayout.setRefreshing(false);
                           Alerte.getAlerte(RechercheArticleActivity.this, false, "Une erreur est survenue !");
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // A failure is written to the log file and to logcat, then handed to
                // OtherFunction.onErrorMessage along with the clinic and the user DAO.
                LogFile.appendLog(RechercheArticleActivity.this, DateFunction.getDateNow(), "Error: " + error.getMessage());
                Log.e("LIST_TAG", "Error: " + error.getMessage());
                OtherFunction.onErrorMessage(RechercheArticleActivity.this, getBaseContext(), error, clinique,userDAO);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Headers are built each time the request is sent, from the clinic's local URL and
                // the current user's token.
                return ConfigRest.getHeaderRest(clinique.getUrlLocalCli(),user.getToken());
            }
        };
        VolleyFunction.getRequestQueue(this).add(stringRequest);
    }

    public void openSearch() {
        // The box opens from the search menu item's position; the listeners below are set again on
        // each call, replacing the previous ones.
        search.revealFromMenuItem(R.id.action_search, this);
        search.setMenuListener(new SearchBox.MenuListener() {

            @Override
            public void onMenuClick() {
                //Hamburger has been clicked
            }

        });

        search.setSearchListener(new SearchBox.SearchListener() {

            @Override
            public void onSearchOpened() {
                //Fade the toolbar from the primary color to white
                ArgbEvaluator argbEvaluator = new ArgbEvaluator();
                ValueAnimator valueAnimator = new ValueAnimator();
                // Animates the ARGB value from colorPrimary to white over 500 ms and applies each
                // step to the toolbar background.
                valueAnimator.setIntValues(getResources().getColor(R.color.colorPrimary), Color.parseColor("#FFFFFF"));
                valueAnimator.setEvaluator(argbEvaluator);
                valueAnimator.setDuration(500);
                valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        int color = (Integer) animation.getAnimatedValue();
                        toolbar.setBackgroundColor(color);

                    }
                });
                valueAnimator.start();

            }

            @Override
            public void onSearchClosed() {
                // Puts back the primary color at once, with no animation, then clears the title if
                // nothing was typed.
                toolbar.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                closeSearch();
            }

            @Override
            public void onSearchTermChanged(String term) {
                //React to the search term changing
                rechercheString(term.toLowerCase(Locale.getDefault()));

            }

            @Override
            public void onSearch(String searchTerm) {
            }

            @Override
            public void onResultClick(SearchResult result) {
                //click on a result
            }

            @Override
            public void onSearchCleared() {

            }

        });
    }

    protected void closeSearch() {
        // The title is cleared only when the box is empty; otherwise it is left as it is.
        if (search.getSearchText().isEmpty()) {
            toolbar.setTitle("");
        }

    }

    public void rechercheString(String query) {
        try {
            // Filtering runs on a worker thread and the result is published later on the main
            // thread. Until the first answer arrives articleAdapter is null; the exception that
            // follows is caught and printed, and nothing is filtered.
            articleAdapter.getFilter().filter(query, new Filter.FilterListener() {
                @Override
                public void onFilterComplete(int count) {

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
