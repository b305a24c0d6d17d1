/*
 * Shows the pickup requests of the active user's clinic in a list that can be refreshed, filtered
 * and searched, loading the rows from the clinic's REST server with Volley. onCreate reads the
 * active user and their clinic from local storage, fetches the server configurations, then calls
 * chargerListe, which picks one of two endpoints from the static isValide and supprime flags and
 * the optional start date. Each successful answer replaces the static list, sorts it and installs
 * a new DemandeAdapter on the RecyclerView. The filter popup, the date picker, pull-to-refresh and
 * onResume all change that shared state and then reload through chargerListe. The drawer's single
 * item logs the user out and returns to the login screen.
 */
package com.ixsalin.clinisys.dispensation.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.ixsalin.clinisys.dispensation.R;
import com.ixsalin.clinisys.dispensation.adapter.DemandeAdapter;
import com.ixsalin.clinisys.dispensation.dao.CliniqueDAO;
import com.ixsalin.clinisys.dispensation.dao.DemandeDAO;
import com.ixsalin.clinisys.dispensation.dao.UserDAO;
import com.ixsalin.clinisys.dispensation.helper.Alerte;
import com.ixsalin.clinisys.dispensation.helper.DateFunction;
import com.ixsalin.clinisys.dispensation.helper.DispensationFunction;
import com.ixsalin.clinisys.dispensation.helper.KeyboardUtil;
import com.ixsalin.clinisys.dispensation.helper.LogFile;
import com.ixsalin.clinisys.dispensation.helper.MessageLog;
import com.ixsalin.clinisys.dispensation.helper.OtherFunction;
import com.ixsalin.clinisys.dispensation.helper.VolleyFunction;
import com.ixsalin.clinisys.dispensation.model.Clinique;
import com.ixsalin.clinisys.dispensation.model.Configuration;
import com.ixsalin.clinisys.dispensation.model.ListDemandeRecuperation;
import com.ixsalin.clinisys.dispensation.model.User;
import com.ixsalin.clinisys.dispensation.service.MainServiceNotification;
import com.ixsalin.clinisys.dispensation.webservice.ConfigRest;
import com.ixsalin.clinisys.dispensation.webservice.REST;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.materialdrawer.AccountHeader;
import com.mikepenz.materialdrawer.AccountHeaderBuilder;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.ProfileDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IProfile;
import com.nikhilpanju.recyclerviewenhanced.RecyclerTouchListener;
import com.nineoldandroids.animation.ArgbEvaluator;
import com.nineoldandroids.animation.ValueAnimator;
import com.quinny898.library.persistentsearch.SearchBox;
import com.quinny898.library.persistentsearch.SearchResult;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class ListDemandeActivity extends AppCompatActivity {

    private Toolbar toolbar;
    Drawer drawer;
    /**
     * Both views are set up in onCreate; btnMenu opens the drawer, which must already be built by
     * getMenuDrawer before the first tap.
     */
    View btnMenu, btnFilter;
    TextView txtTitleFilter;
    EditText textdateDu;
    SwipeRefreshLayout swipeRefreshLayout;
    RecyclerView rvDemande;
    public Activity activity;
    /**
     * Static flags, so any instance of this class shares them; onCreate resets both to false, and
     * chargerListe reads them to choose which list to request.
     */
    public static Boolean isValide = false, supprime = false;

    final Gson gson = new Gson();
    SearchBox search;

    /**
     * Static and replaced wholesale by each successful response, so a reference taken before a
     * reload keeps pointing at the old list.
     */
    public static ArrayList<ListDemandeRecuperation> demandeRecuperationArrayList = new ArrayList<>();

    public DemandeAdapter demandeAdapter;
    Clinique clinique = new Clinique();
    public User user = new User();
    CliniqueDAO cliniqueDAO;
    UserDAO userDAO;
    DemandeDAO demandeDAO;

    /**
     * IsFirst stops onResume from loading the list a second time right after onCreate has already
     * requested it.
     */
    public Boolean searchIsOpened = false, IsFirst = true;

    LinearLayoutManager mLayoutManager;
    RecyclerTouchListener onTouchListener;

    StringRequest strReq;
    Calendar calendar;
    DatePickerDialog datePickerDialog;
    /**
     * Empty means no date filter; otherwise it holds the text shown in textdateDu, in the
     * dd/MM/yyyy form built by getDateString.
     */
    String date_debut = "";

    public ArrayList<Configuration> configurations = new ArrayList<>();
    /**
     * Refilled from the local DAO at the start of every chargerListe call, before the server
     * request is sent.
     */
    public ArrayList<String> listDemandes = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_demande);

        toolbar = findViewById(R.id.toolbar);
        search = findViewById(R.id.searchbox);
        rvDemande = findViewById(R.id.rvDemande);

        btnMenu = findViewById(R.id.btnMenu);
        btnFilter = findViewById(R.id.btnFilter);
        txtTitleFilter = findViewById(R.id.txtTitleFilter);
        textdateDu = findViewById(R.id.textdatedu);
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);

        //--------create file in device------
        LogFile.verifyStoragePermissions(this);
        // Writes an entry to the on-device log file each time the activity is created.
        LogFile.appendLog(ListDemandeActivity.this, DateFunction.getDateNow(), "ListDemandeActivity");
        calendar = Calendar.getInstance();
        activity = this;
        setSupportActionBar(toolbar);
        // The toolbar shows no title text; the filter label and search box take its place.
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Only the search action is handled; any other menu item is consumed without
                // effect, because the method always returns true.
                if (item.getItemId() == R.id.action_search)
                    openSearch();
                return true;
            }
        });

        cliniqueDAO = new CliniqueDAO(getBaseContext());
        userDAO = new UserDAO(getBaseContext());
        demandeDAO = new DemandeDAO(getBaseContext());

        // The clinic is looked up from the active user's clinic code, so the user must exist
        // before any URL or header below can be built.
        user = userDAO.getUserActive();

        clinique = cliniqueDAO.getCliniqueByCodeCli(user.getCodeCli());



        // Configurations are requested before the list; both requests use the clinic URL and the
        // user's token.
        getConfigurations();

        isValide = false;
        supprime = false;
        // Starts in the "not validated, not deleted, no date" view whatever flags an earlier
        // instance left in the static fields.
        chargerListe();

        onTouchListener = new RecyclerTouchListener(this, rvDemande);
        onTouchListener
                .setIndependentViews(R.id.iconMenu)
                .setViewsToFade(R.id.iconMenu)
                .setClickable(new RecyclerTouchListener.OnRowClickListener() {
                    @Override
                    public void onRowClicked(int position) {
                    }

                    @Override
                    public void onIndependentViewClicked(int independentViewID, int position) {
                        // Swipe options are indexed among the visible rows only
                        int firstPos = mLayoutManager.findFirstVisibleItemPosition();
                        int lastPos  = mLayoutManager.findLastVisibleItemPosition();
                        int count = 0;
                        int compte = 0;
                        for(int x = firstPos; x <= lastPos; x++){
                            if(x == position) compte = count;
                            count++;
                        }

                        onTouchListener.openSwipeOptions(compte);
                    }
                })
                .setLongClickable(true, new RecyclerTouchListener.OnRowLongClickListener() {
                    @Override
                    public void onRowLongClicked(int position) {
                    }
                })
                .setSwipeOptionViews(R.id.btnSupp)
                .setSwipeable(R.id.rowFG, R.id.rowBG, new RecyclerTouchListener.OnSwipeOptionsClickListener() {
                    @Override
                    public void onSwipeOptionClicked(int viewID, int position) {
                    }
                });


        rvDemande.addOnItemTouchListener(onTouchListener);
        btnMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                drawer.openDrawer();
            }
        });

        swipeRefreshLayout.setRefreshing(false);
        // A longer pull, in pixels, is needed before a refresh starts; the refresh reloads with
        // the current filter and date.
        swipeRefreshLayout.setDistanceToTriggerSync(300);
        swipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        chargerListe();

                    }
                }
        );

        // Needs user and clinique to be loaded already, because the header shows the user name and
        // the clinic name.
        getMenuDrawer(savedInstanceState);


        rvDemande.removeOnItemTouchListener(onTouchListener);

    }

    /**
     * Called from the layout with the tapped view; the picker opens on the last picked date
     * because calendar keeps it.
     */
    public void setupDate(View view) {
        datePickerDialog = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                        // Storing the choice in the shared calendar is what makes the next opening
                        // of the picker start from it.
                        calendar.set(year, monthOfYear, dayOfMonth);
                        textdateDu.setText(getDateString(calendar));
                        // The field text and date_debut are kept equal so the request uses exactly
                        // the text shown on screen.
                        date_debut = textdateDu.getText().toString();

                        chargerListe();
                    }
                }, calendar.get(Calendar.YEAR), // Initial year selection
                calendar.get(Calendar.MONTH), // Initial month selection
                calendar.get(Calendar.DAY_OF_MONTH) // Inital day selection
        );

        // The cancel button doubles as "clear", so cancelling removes the date filter instead of
        // keeping the old one.
        datePickerDialog.setCancelText("Vider");
        datePickerDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                textdateDu.setText("");
                date_debut = "";

                chargerListe();


                Log.e("ayyy", "fhfghf");
            }
        });
        datePickerDialog.setThemeDark(false);
        // Dates after today cannot be picked.
        datePickerDialog.setMaxDate(Calendar.getInstance());
        datePickerDialog.showYearPickerFirst(false);
        datePickerDialog.setAccentColor(Color.parseColor("#2770B0")); // Custom accent color
        datePickerDialog.setTitle("Choisir Date"); // Custom title

        datePickerDialog.show(this.getFragmentManager(), "DatePickerDialog");
    }

    /**
     * Method to convert calendar object to formatted string
     * {@link Calendar}, {@link String}
     */
    public static String getDateString(Calendar calendar) {
        // Returns an empty string if formatting throws; callers then show and send no date.
        String tmp = "";
        try {
            DecimalFormat formatter = new DecimalFormat("00");
            // Calendar months start at 0, hence the +1. Example: day 5 with month index 2 gives
            // "05/03/" followed by the year; the "00" pattern only pads, so a four-digit year
            // stays four digits.
            tmp = formatter.format(calendar.get(Calendar.DAY_OF_MONTH)) + "/"
                    + (formatter.format(calendar.get(Calendar.MONTH) + 1)) + "/"
                    + formatter.format(calendar.get(Calendar.YEAR));
        } catch (Exception e) {
            MessageLog.CatchMessage(new Exception().getStackTrace(), e);
        }

        return tmp;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.search_menu, menu);

        return true;
    }

    /**
     * Builds the profile header from the loaded user and clinic, then the drawer;
     * savedInstanceState lets the drawer library restore its own state.
     */
    public void getMenuDrawer(Bundle savedInstanceState){

        AccountHeader headerResult = new AccountHeaderBuilder()
                .withActivity(this)
                .withHeaderBackground(R.drawable.header)
                .withTextColor(Color.parseColor("#FFFFFF"))
                .addProfiles(
                        new ProfileDrawerItem()
                                .withName(user.getUserName())
                                .withIcon(getResources().getDrawable(R.drawable.circled_user_100_white))
                                .withEmail(clinique.getNomCli())
                )
                .withOnAccountHeaderListener(new AccountHeader.OnAccountHeaderListener() {
                    @Override
                    public boolean onProfileChanged(View view, IProfile profile, boolean currentProfile) {
                        return false;
                    }
                })
                .build();


        //Create the drawer
        drawer = new DrawerBuilder()
                .withActivity(this)
                .withAccountHeader(headerResult) //set the AccountHeader we created earlier for the header
                .withFullscreen(true)

                .addDrawerItems(
                        new PrimaryDrawerItem().withName("Déconnexion").withIcon(FontAwesome.Icon.faw_sign_out).withIdentifier(1)
                )
                .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                    @Override
                    public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {

                        // The identifier is returned as a long and cast to int for the switch;
                        // only identifier 1, logout, is handled.
                        switch ((int)drawerItem.getIdentifier()){
                            case 1:
                                // The stored user for this clinic is removed first, so the login
                                // screen cannot find it as the active user.
                                userDAO.deleteUserByCodeCli(clinique.getCodCli());
                                Intent intent = new Intent(ListDemandeActivity.this,LoginActivity.class);
                                // The clinic is handed to the login screen so it can reuse the
                                // clinic details.
                                intent.putExtra("Clinique",clinique);
                                startActivity(intent);
                                // Finishing removes this screen from the back stack, so Back from
                                // login does not return to the list.
                                finish();
                                return true;

                            default:
                                return false;
                        }
                    }
                })
                .withSavedInstance(savedInstanceState)
                .build();
    }

    /**
     * Called from the layout; each popup item is one of the three list states handled by
     * setEtatDemande.
     */
    public void getMenuFilter(View view) {
        try {

            PopupMenu popup = new PopupMenu(this, view);
            popup.getMenuInflater().inflate(R.menu.filter_menu, popup.getMenu());

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // The worker thread only posts back to the UI thread, so the state change and
                    // the reload run on the main thread after this click returns.
                    new Thread(new Runnable() {
                        public void run() {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    setEtatDemande(item.getItemId());
                                    // The label takes the chosen item's title after setEtatDemande
                                    // has already started the reload.
                                    txtTitleFilter.setText(item.getTitle());
                                }
                            });
                        }
                    }).start();

                    // Returning false leaves the click unconsumed.
                    return false;
                }
            });

            // Must run before show so the popup draws its item icons.
            setForceShowIcon(popup);
            popup.show();
        } catch (Exception e) {
            MessageLog.CatchMessage(new Exception().getStackTrace(), e);
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Asks the runtime for finalization and garbage collection on every resume.
        freeMemory();

        // Returning from another screen reloads the list so changes made there appear; the first
        // resume after onCreate is skipped.
        if(!IsFirst){
            chargerListe();
        }
        IsFirst = false;

        Intent mServiceIntent = new Intent(this, MainServiceNotification.class);
        // The notification service is started on every resume; starting a service that is already
        // running only delivers the intent again.
        startService(mServiceIntent);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Keeps swipe handling off while paused; the soft keyboard is hidden so it does not stay
        // over the next screen.
        rvDemande.removeOnItemTouchListener(onTouchListener);
        KeyboardUtil.hideSoftKeyboard(this);
    }

    public void openSearch() {
        // The search box expands from the toolbar's search item; the listeners below are set again
        // each time it opens.
        search.revealFromMenuItem(R.id.action_search, this);
        search.setMenuListener(new SearchBox.MenuListener() {

            @Override
            public void onMenuClick() {


            }

        });
        search.setSearchListener(new SearchBox.SearchListener() {

            @Override
            public void onSearchOpened() {
                searchIsOpened = true;

                ArgbEvaluator evaluator = new ArgbEvaluator();

                ValueAnimator animator = new ValueAnimator();
                // The toolbar fades from the primary colour to white over 500 ms so it blends with
                // the open search box; closing sets the primary colour back at once.
                animator.setIntValues(getResources().getColor(R.color.colorPrimary), Color.parseColor("#FFFFFF"));
                animator.setEvaluator(evaluator);
                animator.setDuration(500);
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        int animatedValue = (int) animation.getAnimatedValue();
                        toolbar.setBackgroundColor(animatedValue);
                    }
                });
                animator.start();

            }

            @Override
            public void onSearchClosed() {
                searchIsOpened = false;
                toolbar.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                // Called after the flag and colour are reset, so the box collapses with the
                // toolbar already recoloured.
                closeSearch();
            }

            @Override
            public void onSearchTermChanged(String term) {

                // Each keystroke filters the current adapter; the term is lower-cased with the
                // device locale before it is passed on.
                rechercheString(term.toLowerCase(Locale.getDefault()));


            }

            @Override
            public void onSearch(String searchTerm) {

            }

            @Override
            public void onResultClick(SearchResult result) {

            }

            @Override
            public void onSearchCleared() {

            }

        });
    }

    protected void closeSearch() {

        search.hideCircularly(this);


        // The toolbar title is cleared only when the box was left empty; a typed term keeps the
        // filtered rows visible.
        if (search.getSearchText().isEmpty()) {
            toolbar.setTitle("");
        }
    }

    public void rechercheString(String string) {
        // No list has arrived yet: there is nothing to filter.
        if (demandeAdapter == null) {
            return;
        }
        // Filtering runs asynchronously inside the adapter's filter; the completion callback
        // ignores the result count.
        demandeAdapter.getFilter().filter(string, new Filter.FilterListener() {
            @Override
            public void onFilterComplete(int i) {
                // Do nothing
            }
        });
    }

    /**
     * The parameter isValide hides the static flag inside this method, so the URL and the error
     * log use the value passed in, while the adapter gets whatever the callback sees at response
     * time.
     */
    public void getDemandesRecuperation(final Boolean isValide, String date_debut) {

        // The spinner stays on until either callback below turns it off.
        swipeRefreshLayout.setRefreshing(true);

        // The old rows are emptied and the adapter told at once, so stale rows do not stay visible
        // while the request is pending.
        demandeRecuperationArrayList.clear();
        if (demandeAdapter != null) {
            demandeAdapter.notifyDataSetChanged();
        }

        // The boolean is written into the URL as "true" or "false"; the date parameter is added
        // only when a date is set.
        String url = clinique.getUrlCli() + REST.DEMANDES_RECUPERATION + "valide=" + isValide;
        if (!date_debut.equalsIgnoreCase("")) {
            url = url + "&dateDebut=" + date_debut;
        }

        strReq = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        Log.d("LIST_TAG", response);
                        // Gson builds a new list from the JSON array text, and the static field
                        // now points to it instead of the cleared one.
                        demandeRecuperationArrayList = gson.fromJson(response, new TypeToken<List<ListDemandeRecuperation>>() {
                        }.getType());

                        // Rows are sorted by voucher number in ascending order using that field's
                        // compareTo.
                        Collections.sort(demandeRecuperationArrayList, (recuperation, recuperation1) -> recuperation.getNumBon().compareTo(recuperation1.getNumBon()));

                        // A new adapter is made for every response, so the search filter starts
                        // again from the full list.
                        demandeAdapter = new DemandeAdapter(demandeRecuperationArrayList, ListDemandeActivity.this, ListDemandeActivity.this, isValide, supprime);

                        // mLayoutManager is replaced here too; the swipe handler in onCreate reads
                        // the visible range from it.
                        mLayoutManager = new LinearLayoutManager(getApplicationContext());
                        rvDemande.setLayoutManager(mLayoutManager);
                        rvDemande.setItemAnimator(new DefaultItemAnimator());
                        rvDemande.setAdapter(demandeAdapter);
                        swipeRefreshLayout.setRefreshing(false);


                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Logs the call with its arguments and the Volley message; no retry is made.
                LogFile.appendLog(ListDemandeActivity.this, DateFunction.getDateNow() + "getDemandesRecuperation(" + String.valueOf(isValide) + "," + date_debut + ")", error.getMessage());

                // The general error alert is shown only when the shared error handler has not
                // handled the error itself.
                if (!OtherFunction.onErrorMessage(ListDemandeActivity.this, getBaseContext(), error, clinique, userDAO)) {
                    Alerte.getAlerte(ListDemandeActivity.this, false, "Une erreur est survenue !");
                }
                swipeRefreshLayout.setRefreshing(false);
            }
        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {


                // Headers are built when Volley sends the request, from the clinic's local URL and
                // the current user token.
                return ConfigRest.getHeaderRest(clinique.getUrlLocalCli(), user.getToken());

            }
        };


        // The app's one queue holds any list request still pending, so the tag cancels it and its
        // answer cannot replace this one.
        strReq.setTag("list");
        VolleyFunction.getRequestQueue(this).cancelAll("list");

        VolleyFunction.getRequestQueue(this).add(strReq);
    }

    /**
     * Same flow as getDemandesRecuperation, with a different endpoint, no validation parameter and
     * no sorting of the rows.
     */
    public void getDemandesRecuperationSupp(String date_debut) {

        swipeRefreshLayout.setRefreshing(true);

        demandeRecuperationArrayList.clear();
        if (demandeAdapter != null) {
            demandeAdapter.notifyDataSetChanged();
        }

        String url = clinique.getUrlCli() + REST.DEMANDES_RECUPERATION_SUPPRIME;
        if (!date_debut.equalsIgnoreCase("")) {
            // Here the date is the first query parameter, so it is introduced with "?".
            url = url + "?dateDebut=" + date_debut;
        }

        strReq = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        Log.d("LIST_TAG_Supp", response);
                        demandeRecuperationArrayList = gson.fromJson(response, new TypeToken<List<ListDemandeRecuperation>>() {
                        }.getType());


                        // The adapter gets the static isValide, which choosing the deleted filter
                        // does not reset, together with supprime.
                        demandeAdapter = new DemandeAdapter(demandeRecuperationArrayList, ListDemandeActivity.this, ListDemandeActivity.this, isValide, supprime);

                        mLayoutManager = new LinearLayoutManager(getApplicationContext());
                        rvDemande.setLayoutManager(mLayoutManager);
                        rvDemande.setItemAnimator(new DefaultItemAnimator());
                        rvDemande.setAdapter(demandeAdapter);
                        swipeRefreshLayout.setRefreshing(false);


                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogFile.appendLog(ListDemandeActivity.this, DateFunction.getDateNow() + " getDemandesRecuperationSupp(" + date_debut + ")", error.getMessage());

                if (!OtherFunction.onErrorMessage(ListDemandeActivity.this, getBaseContext(), error, clinique, userDAO)) {
                    Alerte.getAlerte(ListDemandeActivity.this, false, "Une erreur est survenue !");
                }
                swipeRefreshLayout.setRefreshing(false);
            }
        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {


                return ConfigRest.getHeaderRest(clinique.getUrlLocalCli(), user.getToken());

            }
        };


        // Sharing the "list" tag with the other loader means switching between the deleted and
        // other views cancels whichever list request is still pending.
        strReq.setTag("list");
        VolleyFunction.getRequestQueue(this).cancelAll("list");

        VolleyFunction.getRequestQueue(this).add(strReq);
    }

    /**
     * Finds PopupMenu's internal mPopup helper by reflection and calls its setForceShowIcon(true).
     * If the field or method is absent, the Throwable is printed and the menu shows without icons.
     */
    public static void setForceShowIcon(PopupMenu popupMenu) {
        try {
            for (Field field : popupMenu.getClass().getDeclaredFields()) {
                if ("mPopup".equals(field.getName())) {
                    field.setAccessible(true);
                    Object menuPopupHelper = field.get(popupMenu);
                    Class<?> classPopupHelper = Class.forName(menuPopupHelper.getClass().getName());
                    Method setForceIcons = classPopupHelper.getMethod("setForceShowIcon", boolean.class);
                    setForceIcons.invoke(menuPopupHelper, true);
                    // Only the first field named mPopup is used.
                    break;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the list state from a filter menu item id, resets the date field for that state, then
     * reloads. An id not in the switch changes nothing but still reloads.
     */
    public void setEtatDemande(int id){
        switch (id){
            case R.id.valide:
                isValide = true;
                supprime = false;

                // The validated view starts filtered on today's date rather than showing every
                // validated request.
                textdateDu.setText(getDateString(Calendar.getInstance()));
                date_debut = textdateDu.getText().toString();

                 rvDemande.removeOnItemTouchListener(onTouchListener);

                txtTitleFilter.setTextColor(Color.parseColor("#36CF8E"));
                break;

            case R.id.non_valide:
                isValide = false;
                supprime = false;


                textdateDu.setText("");
                date_debut = "";

                // Only this view adds the swipe listener to the list.
                rvDemande.addOnItemTouchListener(onTouchListener);

                txtTitleFilter.setTextColor(Color.parseColor("#3693D0"));
                break;

            case R.id.supprime:
                // isValide is left as it was, so the deleted view keeps whatever validation flag
                // was last chosen.
                supprime = true;

                textdateDu.setText("");
                date_debut = "";

                rvDemande.removeOnItemTouchListener(onTouchListener);

                txtTitleFilter.setTextColor(Color.parseColor("#ff1744"));
                break;
        }

        chargerListe();

         rvDemande.removeOnItemTouchListener(onTouchListener);
    }


    /**
     * supprime takes priority over isValide when choosing the endpoint; both loaders read
     * date_debut as it is at call time.
     */
    private void chargerListe(){
        // The local list of requests is refreshed for this clinic and user before each server
        // load.
        listDemandes = demandeDAO.getAllDemandeByCodCliAndUser(clinique.getCodCli(), user.getUserName());

        if(supprime){
            getDemandesRecuperationSupp(date_debut);
        }
        else{
            getDemandesRecuperation(isValide,date_debut);
        }
    }

    /**
     * Fetches the server configuration list, converts each JSON object with Gson, and stores the
     * result in preferences through DispensationFunction.
     */
    public void getConfigurations(){
        strReq = new StringRequest(Request.Method.GET,clinique.getUrlCli() + REST.CONFIGURATIONS,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        Log.d("LIST_TAG", response);

                        try {
                        // The list is emptied first; if parsing fails part way, it keeps only the
                        // entries read before the error and preferences are not updated.
                        configurations.clear();

                            JSONArray array = new JSONArray(response);

                        for (int i = 0; i < array.length(); i++) {
                            Configuration configuration = gson.fromJson(array.getJSONObject(i).toString(), Configuration.class);
                            configurations.add(configuration);
                        }

                        // Only reached after the whole array has been parsed.
                        DispensationFunction.setPreferenceConfigurations(ListDemandeActivity.this, configurations);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogFile.appendLog(ListDemandeActivity.this, DateFunction.getDateNow() + " getConfigurations()", error.getMessage());

                if (!OtherFunction.onErrorMessage(ListDemandeActivity.this, getBaseContext(), error, clinique,userDAO)) {

                    Alerte.getAlerte(ListDemandeActivity.this, false, "Une erreur est survenue !");
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {


                return ConfigRest.getHeaderRest(clinique.getUrlLocalCli(), user.getToken());

            }
        };

        // Add request to queue
        strReq.setTag("configurations");
        VolleyFunction.getRequestQueue(this).cancelAll("list");
        VolleyFunction.getRequestQueue(this).add(strReq);
        // Turns the spinner off right after queueing; in onCreate, chargerListe runs next and
        // turns it back on for the list load.
        swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Calls only ask the runtime to collect; nothing guarantees memory is freed, and exceptions
     * are only printed.
     */
    public void freeMemory() {
        try {
            System.runFinalization();
            Runtime.getRuntime().gc();
            System.gc();

        } catch (Exception e) {
            e.printStackTrace();

        }
    } // end of freeMemory()


}
