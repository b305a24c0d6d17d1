/*
 * Checks the DAOs directly against the Robolectric application context. It covers which clinic is
 * active, how the stored user is removed by clinic or all at once, and how drafts are filtered by
 * user and clinic. Where nothing matches, the expected results are empty placeholder objects
 * rather than nulls, so the tests call getters on them directly.
 */
package com.ixsalin.clinisys.dispensation.dao;

import android.content.Context;

import com.ixsalin.clinisys.dispensation.model.Clinique;
import com.ixsalin.clinisys.dispensation.model.DemandeRecuperation;
import com.ixsalin.clinisys.dispensation.model.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DaoTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * With no active clinic, the DAO returns an inactive Clinique with an empty code. After
     * deleteAllClinique, an unknown code gives the same kind of empty clinic.
     */
    @Test
    public void oneClinicAtATimeIsActiveAndNoneGivesAnInactiveEmptyClinic() {
        CliniqueDAO dao = new CliniqueDAO(context);
        assertFalse(dao.getCliniqueActive().getActive());
        assertEquals("", dao.getCliniqueActive().getCodCli());

        Clinique oli = new Clinique(1, "Oliviers", "OLI", "http://127.0.0.1:1", "http://127.0.0.1:1", false);
        Clinique man = new Clinique(2, "El Manar", "MAN", "http://127.0.0.1:2", "http://127.0.0.1:2", false);
        dao.addListClinique(new ArrayList<>(Arrays.asList(oli, man)));
        // Activation goes through updateClinique on the changed object. Before OLI is switched on,
        // updateCliniqueDesactiveAll turns every clinic off, and MAN must then read back as
        // inactive.
        man.setActive(true);
        dao.updateClinique(man);
        assertEquals("MAN", dao.getCliniqueActive().getCodCli());
        assertEquals("http://127.0.0.1:1", dao.getCliniqueByCodeCli("OLI").getUrlCli());

        dao.updateCliniqueDesactiveAll(dao.getAllClinique());
        oli.setActive(true);
        dao.updateClinique(oli);
        assertEquals("OLI", dao.getCliniqueActive().getCodCli());
        assertFalse(dao.getCliniqueByCodeCli("MAN").getActive());

        dao.deleteAllClinique();
        assertTrue(dao.getAllClinique().isEmpty());
        assertEquals("", dao.getCliniqueByCodeCli("OLI").getCodCli());
    }

    /**
     * With no stored user, getUserActive returns an inactive User with an empty name.
     * deleteUserByCodeCli removes only that clinic's users, so MAN leaves amine in place and OLI
     * removes them.
     */
    @Test
    public void theActiveUserIsRemovedWithItsClinicOrAll() {
        UserDAO dao = new UserDAO(context);
        assertFalse(dao.getUserActive().getActive());
        assertEquals("", dao.getUserActive().getUserName());

        User user = new User();
        user.setUserName("amine");
        user.setCodeCli("OLI");
        user.setToken("token");
        user.setActive(true);
        dao.addUser(user);
        assertEquals("token", dao.getUserActive().getToken());

        dao.deleteUserByCodeCli("MAN");
        assertEquals("amine", dao.getUserActive().getUserName());
        dao.deleteUserByCodeCli("OLI");
        assertFalse(dao.getUserActive().getActive());

        dao.addUser(user);
        dao.deleteAllUser();
        assertEquals("", dao.getUserActive().getUserName());
    }

    @Test
    public void theDraftsListedAreOnlyThoseOfTheUserInTheClinic() {
        DemandeDAO dao = new DemandeDAO(context);
        // Only B1 matches both clinic OLI and user amine. B2 differs by user and B3 by clinic, and
        // the result is a list of request numbers.
        String[][] drafts = {{"B1", "amine", "OLI"}, {"B2", "sami", "OLI"}, {"B3", "amine", "MAN"}};
        for (String[] d : drafts) {
            DemandeRecuperation draft = new DemandeRecuperation();
            draft.setNumBon(d[0]);
            dao.addDemande(draft, d[1], d[2]);
        }
        assertEquals(Arrays.asList("B1"), dao.getAllDemandeByCodCliAndUser("OLI", "amine"));
    }
}
