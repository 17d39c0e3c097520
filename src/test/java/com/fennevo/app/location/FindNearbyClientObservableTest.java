package com.fennevo.app.location;

import com.fennevo.app.appointment.AppointmentTestBase;
import com.fennevo.app.model.ContactProfile;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import rx.Observable;

import static org.junit.Assert.assertEquals;

public class FindNearbyClientObservableTest extends AppointmentTestBase {

    /**
     * Ignored contacts and inactive groups are left out without taking their company's place, one
     * contact per company, only strictly inside the range, nearest first (the stored rows come
     * roughly sorted: Xena before Yves, who is nearer).
     */
    @Test
    public void filtersAndOrdersNearbyContacts() throws Exception {
        activeGroups("1");
        addContact("Ann", "Acme", "1", 100, 0);
        String bea = addContact("Bea", "Acme", "1", 50, 0);
        String cor = addContact("Cor", "Acme", "1", 30, 0);
        addContact("Dirk", null, "2", 40, 0);
        String xena = addContact("Xena", null, "1", 200, 0);
        String yves = addContact("Yves", null, "1", 0, 150);
        addContact("Zoe", null, "1", 600, 0);
        addContact("Wim", null, "1", 10000, 0);
        app.getPreferenceEditor().saveIgnoredContacts(Collections.singleton(cor));

        assertEquals(Arrays.asList(bea, yves, xena), ids(0, 500));
        assertEquals(Collections.emptyList(), ids(10000, 0));
    }

    private List<String> ids(double north, int maxDistance) {
        double[] p = at(north, 0);
        List<String> ids = new ArrayList<>();
        for (ContactProfile contact : Observable.create(new FindNearbyClientObservable(app,
                app.getPreferenceEditor(), p[0], p[1], maxDistance)).toBlocking().single()) {
            ids.add(contact.getId());
        }
        return ids;
    }
}
