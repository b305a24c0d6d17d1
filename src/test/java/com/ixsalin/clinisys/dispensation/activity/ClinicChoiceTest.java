/*
 * Tests how MainActivity lists clinics and passes one on to the login. The list comes from the
 * registry on the test server, or from GetListClinique's static list when the registry cannot be
 * reached. It is narrowed to the favourites kept in the UserDispPrefs preferences, and the choice
 * is skipped entirely when a clinic, and then also a user, is already stored as active. Each test
 * launches the activity and then checks the adapter of lvClinique, the preferences and the next
 * intent started.
 */
package com.ixsalin.clinisys.dispensation.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.ixsalin.clinisys.dispensation.AppTestBase;
import com.ixsalin.clinisys.dispensation.dao.CliniqueDAO;
import com.ixsalin.clinisys.dispensation.helper.GetListClinique;
import com.ixsalin.clinisys.dispensation.model.Clinique;
import com.ixsalin.clinisys.dispensation.param.Config;

import org.junit.Test;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ClinicChoiceTest extends AppTestBase {

    /**
     * Favourites map a clinic's name to its code, as the tap in the first test writes them.
     */
    private SharedPreferences favourites() {
        return app.getSharedPreferences("UserDispPrefs", Context.MODE_PRIVATE);
    }

    private MainActivity launchMain() {
        return launch(MainActivity.class, new Intent(Intent.ACTION_MAIN));
    }

    @Test
    public void theRegistrysClinicsAreStoredListedAndATapOpensTheLogin() {
        MainActivity activity = launchMain();

        // Three is the number of clinics the server's registry answers; the DAO holds the same
        // three, which shows the list was also stored.
        assertEquals(3, activity.lvClinique.getAdapter().getCount());
        Clinique first = (Clinique) activity.lvClinique.getAdapter().getItem(0);
        assertEquals("Clinique Les Oliviers", first.getNomCli());
        assertEquals(url, first.getUrlCli());
        assertEquals(3, new CliniqueDAO(app).getAllClinique().size());

        // A tap stores the clinic as a favourite, starts the login with the clinic as a
        // serializable extra and finishes this activity.
        activity.lvClinique.performItemClick(null, 0, 0);

        assertEquals("OLI", favourites().getString("Clinique Les Oliviers", ""));
        Intent login = nextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("OLI", ((Clinique) login.getSerializableExtra("Clinique")).getCodCli());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anUnreachableRegistryGivesTheStaticListAndAnAlert() throws Exception {
        // Pointed at a loopback port instead of the test server, so the registry request fails.
        Config.SERVEUR_CSYS_CORE = "http://127.0.0.1:9/dmi-core/DossierSoinWSService?wsdl";
        MainActivity activity = launchMain();

        assertEquals(GetListClinique.getListCliniqueStatique().size(), activity.lvClinique.getAdapter().getCount());
        for (Clinique c : GetListClinique.getListCliniqueStatique()) {
            // Every static clinic must give both of its addresses an explicit port.
            assertTrue(new URL(c.getUrlCli()).getPort() > 0 && new URL(c.getUrlLocalCli()).getPort() > 0);
        }
        assertTrue(MainActivity.isStaticCliniquesLoad);
        // Either message is accepted, because the text depends on how the failed connection is
        // reported.
        assertTrue(Arrays.asList("Problème de connexion Internet !", "serveur centrale inaccessible !").contains(toast()));
    }

    @Test
    public void favouritesRestrictTheListAndTheButtonsClearThemOrShowAll() {
        // A single favourite stored before the launch narrows the list to that clinic alone.
        favourites().edit().putString("Polyclinique El Manar", "MAN").commit();
        MainActivity activity = launchMain();

        assertEquals(1, activity.lvClinique.getAdapter().getCount());
        activity.lvClinique.performItemClick(null, 0, 0);
        assertEquals("MAN", ((Clinique) nextStartedActivity().getSerializableExtra("Clinique")).getCodCli());

        // Launched a second time because the first instance finished when its row was tapped.
        activity = launchMain();
        // Called directly with null in place of the clicked button: it lists all the clinics again
        // but keeps the stored favourite.
        activity.getListCliniqueForced(null);
        assertEquals(3, activity.lvClinique.getAdapter().getCount());
        assertEquals(1, favourites().getAll().size());

        // Unlike the call above, this one also empties the favourites.
        activity.resetListCliniqueForced(null);
        assertEquals(3, activity.lvClinique.getAdapter().getCount());
        assertTrue(favourites().getAll().isEmpty());
    }

    @Test
    public void anActiveClinicSkipsToTheLoginAndAnActiveUserToTheRequestList() throws Exception {
        Clinique clinique = clinique();
        clinique.setActive(true);
        // An active clinic stored beforehand takes the place of a choice.
        new CliniqueDAO(app).addListClinique(new ArrayList<>(Arrays.asList(clinique)));

        launchMain();
        Intent login = nextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("OLI", ((Clinique) login.getSerializableExtra("Clinique")).getCodCli());

        loggedIn("amine", "amine123");
        // With an active user as well, the same launch goes past the login to the request list;
        // the earlier login intent was already taken, so the next intent is this launch's.
        launchMain();
        assertEquals(ListDemandeActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
    }
}
