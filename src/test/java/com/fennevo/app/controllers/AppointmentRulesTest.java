/*
 * Checks when a running appointment assigns the contact near the current fix by itself and when it
 * offers a choice, and the errors AppointmentManager raises for stopping or cancelling with
 * nothing running and for a second start. Contacts sit along a north line at metre offsets from
 * the base origin; nearby moves the fix, asks for the nearby contact and waits for the callback.
 */
package com.fennevo.app.controllers;

import com.fennevo.app.appointment.AppointmentTestBase;
import com.fennevo.app.model.ContactProfile;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/** RunningAppointment's auto-assign rule and AppointmentManager's state errors. */
public class AppointmentRulesTest extends AppointmentTestBase {

    /** One contact near: assigned; two clearly apart: the nearest assigned; two alike near: offered. */
    @Test
    public void nearbyContactIsAssignedOnlyWhenClear() throws Exception {
        // Group 1 is active, and every contact here is in it.
        activeGroups("1");
        String ann = addContact("Ann", null, "1", 100, 0);
        String bea = addContact("Bea", null, "1", 10020, 0);
        addContact("Cor", null, "1", 10250, 0);
        addContact("Dirk", null, "1", 20100, 0);
        addContact("Eva", null, "1", 20000, 120);
        RunningAppointment running = AppointmentManager.getInstance().startAppointment(app, true);

        // At the origin Ann is 100 m away and every other contact more than 10 km.
        assertEquals(ann, nearby(running, 0));
        assertEquals(ann, row(running.getId()).getContactId());
        // At 10 km north Bea is 20 m away and Cor 250 m, so Bea is chosen.
        assertEquals(bea, nearby(running, 10000));
        assertEquals(bea, row(running.getId()).getContactId());
        // At 20 km north Dirk is 100 m away and Eva 120 m due east, too close to call, so both are
        // offered and Bea stays assigned.
        assertEquals(2, nearby(running, 20000));
        assertEquals(bea, row(running.getId()).getContactId());
    }

    /** What updateNearbyContact reports from here: the assigned contact's id, or the number offered. */
    private Object nearby(RunningAppointment running, double north) throws Exception {
        here(north, 0);
        final Object[] result = new Object[1];
        running.updateNearbyContact(app, new RunningAppointment.NearbyContactCallback() {
            @Override
            public void onNearbyContactSet(ContactProfile contactProfile) {
                result[0] = contactProfile.getId();
            }

            @Override
            public void onMultipleNearbyContactsFound(List<ContactProfile> nearbyProfiles) {
                result[0] = nearbyProfiles.size();
            }

            @Override
            public void onNoNearbyContactsFound() {
                result[0] = "none";
            }
        }, null);
        // The callback may arrive after updateNearbyContact returns, so this waits until one of
        // the three callbacks has filled the slot.
        waitFor(() -> result[0] != null);
        return result[0];
    }

    @Test
    public void stateErrors() throws Exception {
        AppointmentManager manager = AppointmentManager.getInstance();
        assertThrows(AppointmentManager.StopAppointmentException.class, () -> manager.stopAppointment(app));
        assertThrows(AppointmentManager.CancelAppointmentException.class, manager::cancelAppointment);
        RunningAppointment first = manager.startAppointment(app, true);
        assertThrows(AppointmentManager.StartAppointmentException.class, () -> manager.startAppointment(app, true));
        // The refused start keeps the first appointment running and writes no second row.
        assertTrue(manager.getRunningAppointment() == first);
        assertEquals(1, app.getDatabaseHelper().getAppointment().countOf());
    }
}
