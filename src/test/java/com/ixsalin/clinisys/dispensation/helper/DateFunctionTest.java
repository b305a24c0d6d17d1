/*
 * Checks the date helpers under Robolectric. It covers which dd/MM/yyyy strings count as real
 * days, how they turn into local-midnight timestamps and back, and how an age is worded in years,
 * months or days from a millisecond birth timestamp. It also checks which drawable a request picks
 * from the patient's sex and age in days. Birth dates are built relative to the current clock
 * instead of fixed days.
 */
package com.ixsalin.clinisys.dispensation.helper;

import com.ixsalin.clinisys.dispensation.R;
import com.ixsalin.clinisys.dispensation.model.ListDemandeRecuperation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DateFunctionTest {

    /**
     * Goes back the given number of whole days plus one extra hour. The hour keeps the instant
     * clear of the exact day boundary, so a whole-day count of the gap still gives the number
     * asked for even though some milliseconds pass before the check. For 12 this is 12 days and 1
     * hour ago.
     */
    private static long daysAgo(long days) {
        return System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days) - TimeUnit.HOURS.toMillis(1);
    }

    @Test
    public void onlyRealDaysWrittenDdMmYyyyAreValidAndConvertToTheirMidnight() {
        // 2028 is a leap year and 2030 is not, so only the first 29 February is accepted. A
        // single-digit day and month and the ISO order are both refused, so the accepted form is
        // two-digit day, two-digit month, four-digit year.
        assertTrue(DateFunction.isDateValid("29/02/2028"));
        assertFalse(DateFunction.isDateValid("29/02/2030"));
        assertFalse(DateFunction.isDateValid("1/2/2030"));
        assertFalse(DateFunction.isDateValid("2030-02-01"));

        Calendar calendar = Calendar.getInstance();
        // clear() zeroes every field, hours to milliseconds included, so the expected value is
        // local midnight of 1 February 2030 in the default time zone.
        calendar.clear();
        calendar.set(2030, Calendar.FEBRUARY, 1);
        assertEquals(calendar.getTimeInMillis(), DateFunction.convertStringToTimestamp("01/02/2030"));
        assertEquals("01/02/2030", DateFunction.getDate(calendar.getTimeInMillis()));
        assertEquals("01/02/2030", DateFunction.getDateString(calendar));
        // A string that is not a date converts to 0 instead of throwing.
        assertEquals(0, DateFunction.convertStringToTimestamp("demain"));
    }

    @Test
    public void theAgeShownAfterTheNameIsInYearsMonthsOrDays() {
        Calendar birth = Calendar.getInstance();
        // Three days past the anniversary keep the age at 45 full years, away from the birthday
        // edge.
        birth.add(Calendar.YEAR, -45);
        birth.add(Calendar.DAY_OF_MONTH, -3);
        assertEquals("45 ans", DateFunction.getAgeFromTimeStamp(String.valueOf(birth.getTimeInMillis())));
        birth = Calendar.getInstance();
        // Five months and three days is under a year, so the age is worded in months.
        birth.add(Calendar.MONTH, -5);
        birth.add(Calendar.DAY_OF_MONTH, -3);
        assertEquals("5 mois", DateFunction.getAgeFromTimeStamp(String.valueOf(birth.getTimeInMillis())));
        assertEquals("12 jours", DateFunction.getAgeFromTimeStamp(String.valueOf(daysAgo(12))));
        // A null timestamp gives an empty string, not an exception.
        assertEquals("", DateFunction.getAgeFromTimeStamp(null));
    }

    @Test
    public void thePatientsIconFollowsSexAndAgeInDays() {
        ListDemandeRecuperation demande = new ListDemandeRecuperation();
        // true selects the boy, man and mature-man drawables and false the girl, woman and
        // mature-woman ones, as the pairs of checks show.
        demande.setSexe(true);
        // With 365 passed as the threshold, 364 days still counts as a baby and 365 days does not,
        // so the boundary day belongs to the older icon.
        demande.setDateNaissance(String.valueOf(daysAgo(364)));
        assertEquals(R.drawable.babyboy, demande.getIcon(365));
        demande.setDateNaissance(String.valueOf(daysAgo(365)));
        assertEquals(R.drawable.imagem, demande.getIcon(365));
        // 21900 is 60 × 365. The male check at 21900 and the female checks at 21899 (still the
        // adult woman) and 22000 bracket the mature-icon boundary there.
        demande.setDateNaissance(String.valueOf(daysAgo(21900)));
        assertEquals(R.drawable.matureman, demande.getIcon(365));

        demande.setSexe(false);
        demande.setDateNaissance(String.valueOf(daysAgo(100)));
        assertEquals(R.drawable.babygirl, demande.getIcon(365));
        demande.setDateNaissance(String.valueOf(daysAgo(21899)));
        assertEquals(R.drawable.imagef, demande.getIcon(365));
        demande.setDateNaissance(String.valueOf(daysAgo(22000)));
        assertEquals(R.drawable.maturewoman, demande.getIcon(365));
    }
}
