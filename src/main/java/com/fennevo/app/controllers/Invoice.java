/*
 * Sums billing figures over appointments taken from one appointment, a list or a database cursor.
 * The hourly and distance charges count only appointments whose billable status is not UNBILLABLE,
 * while getDuration adds the real elapsed time of all of them. getTotal adds the two charge
 * totals, and calculateProfit formats a ratio as a signed percentage.
 */
package com.fennevo.app.controllers;

import android.database.Cursor;

import com.fennevo.app.model.Appointment;

import java.util.ArrayList;
import java.util.List;

public class Invoice {
    private List<Appointment> mAppointments;

    public Invoice(Appointment appointment) {
        mAppointments = new ArrayList<Appointment>();
        mAppointments.add(appointment);
    }

    public Invoice(List<Appointment> appointments) {
        // The list is stored as given, so later changes to it change the totals; a null list gives
        // zero for every total.
        mAppointments = appointments;
    }

    /**
     * Reads from the cursor's current position to its end and leaves it past the last row; the
     * cursor is not closed here.
     */
    public Invoice(Cursor cursor) {
        mAppointments = new ArrayList<Appointment>();

        while(cursor.moveToNext()) {
            Appointment appointment = new Appointment(cursor);
            mAppointments.add(appointment);
        }
    }

    public double getHourlyRateTotal() {
        double hourlyRateTotal = 0.00;

        if (mAppointments != null) {
            for (Appointment appointment : mAppointments) {
                // Billable status is held as an int and compared with the enum's ordinal.
                if(appointment.getBillableStatus() != Appointment.BillableEnum.UNBILLABLE.ordinal()) {
                    long elapsedRoundedTime = appointment.getElapsedRoundedTime();
                    double hourlyRate = appointment.getHourlyRate();

                    // Rounded elapsed milliseconds times the hourly rate, divided by 3,600,000 ms
                    // per hour: 5,400,000 ms at a rate of 40 gives 60.
                    hourlyRateTotal += (elapsedRoundedTime * hourlyRate) / (60 * 60 * 1000);
                }
            }
        }
        return hourlyRateTotal;
    }

    public double getCalloutChargeTotal() {
        double calloutChargeTotal = 0.00;

        if (mAppointments != null) {
            for (Appointment appointment : mAppointments) {
                if(appointment.getBillableStatus() != Appointment.BillableEnum.UNBILLABLE.ordinal()) {
                    // An invoice distance of 12,500 at a charge of 2 per unit gives 12,500 × 2 /
                    // 1000 = 25.
                    double calloutCharge = appointment.getInvoiceDistance() * appointment.getChargePerDistanceUnit() / 1000.0;

                    calloutChargeTotal += calloutCharge;
                }
            }
        }

        return calloutChargeTotal;
    }

    public long getDuration() {
        long duration = 0;

        if (mAppointments != null) {
            for (Appointment appointment : mAppointments) {
                // Uses unrounded real time and includes unbillable appointments, unlike the two
                // charge totals.
                duration += appointment.getElapsedRealTime();
            }
        }

        return duration;
    }

    public double getTotal() {
        double paymentTotal = 0.00;
        paymentTotal += getHourlyRateTotal();
        paymentTotal += getCalloutChargeTotal();

        return paymentTotal;
    }

    /**
     * Turns the ratio into a signed whole percent, rounded to the nearest. Example: 75 and 100 give
     * "-25", 150 and 100 give "50", and a loss that rounds to nothing, such as 99.6 and 100, gives
     * "0". A profit1 of 0 gives an infinite or NaN ratio, not an exception.
     */
    public static String calculateProfit(double profit0, double profit1) {
        double profitPercentage = profit0 / profit1;

        long lossPercentage = Math.round((1 - profitPercentage) * 100);

        String retVal;
        if(lossPercentage > 0) {
            retVal = "-" + String.valueOf(lossPercentage);
        } else {
            // Reached when the loss rounds to 0 or below; the gain is rounded separately from the
            // ratio, so 101.4 and 100 give "1".
            retVal = String.valueOf(Math.round((profitPercentage - 1) * 100));
        }
        return retVal;
    }
}
