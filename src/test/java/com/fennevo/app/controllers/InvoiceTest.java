/*
 * Checks Invoice totals over a mix of billing states, and the sign and rounding of
 * calculateProfit's percentage.
 */
package com.fennevo.app.controllers;

import com.fennevo.app.model.Appointment;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;

public class InvoiceTest {

    @Test
    public void totalsLeaveOutUnbillableRowsAndChargeRoundedTimeAndTheRoundTrip() {
        // The BILLED row still counts toward the totals; only UNBILLABLE is left out.
        Invoice invoice = new Invoice(Arrays.asList(
                appointment(5110000, 5400000, 12000, Appointment.BillableEnum.BILLABLE),
                appointment(600000, 900000, 0, Appointment.BillableEnum.BILLED),
                appointment(3600000, 3600000, 5000, Appointment.BillableEnum.UNBILLABLE)));
        // 1.5 h + 0.25 h rounded at 40 an hour; 2 x 12 km at 0.5 a km; the unbillable row adds nothing.
        assertEquals(70.0, invoice.getHourlyRateTotal(), 1e-9);
        assertEquals(12.0, invoice.getCalloutChargeTotal(), 1e-9);
        assertEquals(82.0, invoice.getTotal(), 1e-9);
        // The tracked time is the real time of every row.
        assertEquals(5110000 + 600000 + 3600000, invoice.getDuration());
    }

    @Test
    public void profitPercentageSigns() {
        // (150 − 100) / 100 is 50 percent; below cost the result is negative, with a minus sign.
        assertEquals("50", Invoice.calculateProfit(150, 100));
        assertEquals("-25", Invoice.calculateProfit(75, 100));
        assertEquals("0", Invoice.calculateProfit(100, 100));
        // 1.15 - 1 is 0.1499... in floating point: rounded, not cut off.
        assertEquals("15", Invoice.calculateProfit(115, 100));
        assertEquals("-20", Invoice.calculateProfit(80, 100));
    }

    private static Appointment appointment(long real, long rounded, float distance, Appointment.BillableEnum status) {
        Appointment appointment = new Appointment();
        // Every row starts at the same time, so its real duration is exactly the given span.
        appointment.setBeginTime(1000000);
        appointment.setEndTime(1000000 + real);
        appointment.setElapsedRoundedTime(rounded);
        appointment.setHourlyRate(40);
        appointment.setChargePerDistanceUnit(0.5);
        // Distance is in metres: 12000 here charges 12 km each way.
        appointment.setDistance(distance);
        appointment.setBillableStatus(status);
        return appointment;
    }
}
