/*
 * Picks the start screen, and otherwise shows the clinic list. A stored active clinic with an
 * active user opens ListDemandeActivity, and an active clinic alone opens LoginActivity with that
 * clinic. Without one, the list is fetched from the web service, or taken from GetListClinique's
 * built-in list when that comes back empty, and it then replaces the stored clinics. Favourites
 * kept in "UserDispPrefs" as clinic name to clinic code narrow the shown list. A tap opens
 * LoginActivity with the chosen clinic.
 */
package com.ixsalin.clinisys.dispensation.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ixsalin.clinisys.dispensation.R;
import com.ixsalin.clinisys.dispensation.adapter.CliniqueAdapter;
import com.ixsalin.clinisys.dispensation.dao.CliniqueDAO;
import com.ixsalin.clinisys.dispensation.dao.UserDAO;
import com.ixsalin.clinisys.dispensation.helper.Alerte;
import com.ixsalin.clinisys.dispensation.helper.GetListClinique;
import com.ixsalin.clinisys.dispensation.helper.OtherFunction;
import com.ixsalin.clinisys.dispensation.model.Clinique;
import com.ixsalin.clinisys.dispensation.param.Config;
import com.ixsalin.clinisys.dispensation.webservice.DossierSoinWSServiceAndroid;

import java.util.ArrayList;

public class MainActivity extends AppCompatActivity {
    CliniqueDAO cliniqueDAO;
    UserDAO userDAO;
    ListView lvClinique;
    CliniqueAdapter cliniqueAdapter;
    ArrayList<Clinique> cliniquesList = new ArrayList<>();

    /**
     * Clinics whose code matches a saved favourite. This list backs the adapter whenever any
     * favourite exists.
     */
    ArrayList<Clinique> cliniquesListParam = new ArrayList<>();

    SharedPreferences sharedPreferences;

    /**
     * True when the adapter shows the full cliniquesList. The tap handler uses it to pick which
     * list the tapped position indexes, so it must change together with the adapter.
     */
    boolean fav;

    /**
     * Reset on each onCreate and set when the built-in list is used. LoginActivity reads it to
     * word its server-unreachable alert.
     */
    public static boolean isStaticCliniquesLoad = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        sharedPreferences = getSharedPreferences("UserDispPrefs", Context.MODE_MULTI_PROCESS);
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);
        lvClinique = findViewById(R.id.lvClinique);
        OtherFunction.strictMode();
        getApplicationContext().getSharedPreferences("UserDispPrefs", Context.MODE_MULTI_PROCESS);
        cliniqueDAO = new CliniqueDAO(getBaseContext());
        userDAO = new UserDAO(getBaseContext());
        isStaticCliniquesLoad = false;

        if (cliniqueDAO.getCliniqueActive().getActive()) {

            if (userDAO.getUserActive().getActive()) {
                Intent intent = new Intent(getBaseContext(), ListDemandeActivity.class);
                startActivity(intent);
                finish();
            } else {
                Intent intent = new Intent(getBaseContext(), LoginActivity.class);
                intent.putExtra("Clinique", cliniqueDAO.getCliniqueActive());
                startActivity(intent);
                finish();

            }

        } else {

            DossierSoinWSServiceAndroid.Connection();
            cliniquesList = DossierSoinWSServiceAndroid.ListCliniqueForAndroidByModule(Config.MODULE);

            // An empty web-service result falls back to the built-in list. The alert then says
            // whether the internet itself or only the central server is unreachable.
            if (cliniquesList.size() == 0) {
                cliniquesList = GetListClinique.getListCliniqueStatique();
                isStaticCliniquesLoad = true;

                if (!OtherFunction.isConnectToInternet())
                    Alerte.getAlerte(getBaseContext(), false, "Problème de connexion Internet !");
                else Alerte.getAlerte(getBaseContext(), false, "serveur centrale inaccessible !");

            }

            // A non-empty list replaces the stored clinics. The stored ones are used only when
            // both sources came back empty.
            if (cliniquesList.size() > 0) {
                cliniqueDAO.deleteAllClinique();
                cliniqueDAO.addListClinique(cliniquesList);

            } else {
                cliniquesList = cliniqueDAO.getAllClinique();


            }


        }


        // favourite clinics saved in the preferences restrict the displayed list
        if (!sharedPreferences.getAll().isEmpty()) {
            ArrayList listFav = new ArrayList<>(sharedPreferences.getAll().values());
            for (Object obj : listFav) {
                for (Clinique clinique : cliniquesList) {
                    if (clinique.getCodCli().equals(obj))
                        cliniquesListParam.add(clinique);
                }
            }

            fav = false;
            cliniqueAdapter = new CliniqueAdapter(getBaseContext(), R.layout.list_clinique, cliniquesListParam);
            lvClinique.setAdapter(cliniqueAdapter);

        } else {
            fav = true;
            cliniqueAdapter = new CliniqueAdapter(getBaseContext(), R.layout.list_clinique, cliniquesList);
            lvClinique.setAdapter(cliniqueAdapter);
        }

        SharedPreferences.Editor finalEditor = sharedPreferences.edit();

        /**
         * On CLick les cliniques
         */
        lvClinique.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                // In the full list, a tap also saves the clinic as a favourite under its name.
                // From then on, later launches show only favourites.
                if (fav) {
                    finalEditor.putString(cliniquesList.get(i).getNomCli(), cliniquesList.get(i).getCodCli());
                    finalEditor.apply();
                    Intent intent = new Intent(getBaseContext(), LoginActivity.class);
                    intent.putExtra("Clinique", cliniquesList.get(i));
                    startActivity(intent);
                    finish();
                } else {
                    Intent intent = new Intent(getBaseContext(), LoginActivity.class);
                    intent.putExtra("Clinique", cliniquesListParam.get(i));
                    startActivity(intent);
                    finish();
                }

            }
        });

    }

    /**
     * Forgets every favourite and shows the full list, so the next tap saves a new favourite.
     */
    public void resetListCliniqueForced(View view) {
        fav = true;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.clear();
        editor.apply();

        cliniqueAdapter = new CliniqueAdapter(getBaseContext(), R.layout.list_clinique, cliniquesList);
        lvClinique.setAdapter(cliniqueAdapter);

    }

    /**
     * Shows the full list but keeps the saved favourites, which narrow the list again on the next
     * launch.
     */
    public void getListCliniqueForced(View view) {

        fav = true;

        cliniqueAdapter = new CliniqueAdapter(getBaseContext(), R.layout.list_clinique, cliniquesList);
        lvClinique.setAdapter(cliniqueAdapter);

    }
}
