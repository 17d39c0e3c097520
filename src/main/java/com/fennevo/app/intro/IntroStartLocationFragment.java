/*
 * Runs the intro step where the user picks a starting address. When the view is built, it fills
 * the AddressView from saved preferences: separate street, postcode and city first, then a single
 * address string. If neither is saved, it asks for contacts permission and loads the postal
 * address from the device owner's profile. A second subscription waits for the extra button's
 * manual trigger, checks fine-location permission, finds the current location and shows it as an
 * address. Both subscriptions share one CompositeSubscription, which is cleared when the view is
 * destroyed. The address is saved when the step becomes invisible or when saveAddress is called.
 */
package com.fennevo.app.intro;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.fennevo.app.R;
import com.fennevo.app.location.LocationObservableFactory;
import com.fennevo.app.main.view.AddressView;
import com.fennevo.app.rx.DefaultSubscriber;
import com.fennevo.app.rx.ManualTriggerOnSubscribe;
import com.fennevo.app.rx.PermissionSubscriber;
import com.fennevo.app.util.LocationUtil;
import com.tbruyelle.rxpermissions.RxPermissions;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class IntroStartLocationFragment extends IntroFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Assigned in onCreateView, so every method that touches it assumes the view has already been
     * created.
     */
    private AddressView addressView;
    /**
     * Created only on the permission-granted path, so both result callbacks null-check it before
     * dismissing.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Created in onCreate so it exists before onCreateView adds to it; clear() unsubscribes its
     * children but keeps the composite usable when the view is recreated.
     */
    private CompositeSubscription mSubscriptions;
    /**
     * Replaced on every onCreateView and fired by onAdditionalButtonPressed, so it is null until
     * the first view exists.
     */
    private ManualTriggerOnSubscribe mTrigger;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSubscriptions = new CompositeSubscription();
    }

    /**
     * Each trigger emission goes through RxPermissions.ensure, which turns it into a granted flag,
     * and is then flat-mapped to a current-location request, so the permission is checked again on
     * every button press.
     */
    private Subscription createLocationSubscription(ManualTriggerOnSubscribe trigger) {
        return Observable.create(trigger)
                .compose(RxPermissions.getInstance(getContext()).ensure(Manifest.permission.ACCESS_FINE_LOCATION))
                .flatMap(new Func1<Boolean, Observable<Location>>() {
                    @Override
                    public Observable<Location> call(Boolean aBoolean) {
                        if (aBoolean) {
                            // The progress dialog is shown before the location observable is
                            // returned, and onNext or onError dismisses it.
                            mProgressDialog = new ProgressDialog(getContext());
                            mProgressDialog.setMessage(getString(R.string.text_detecting_current_location));
                            mProgressDialog.show();
                            return LocationObservableFactory.createCurrentLocationObservable(getContext());
                        } else {
                            // When permission is denied, a dialog explains why location is needed.
                            new AlertDialog.Builder(getContext())
                                    .setTitle(getString(R.string.permission_location_title))
                                    .setMessage(getString(R.string.permission_location_description))
                                    .setPositiveButton(getString(android.R.string.ok), null)
                                    .show();

                            return null;
                        }
                    }
                })
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DefaultSubscriber<Location>() {
                    @Override
                    public void onNext(Location location) {
                        // A null location leaves the current address untouched and only shows the
                        // failure toast.
                        if (location != null) {
                            // Only replace existing address if new one has been found
                            String address = LocationUtil.getAddressFromLocation(getContext(), location.getLatitude(), location.getLongitude());
                            addressView.setAddress(address);
                            addressView.switchToFormatted();
                        } else {
                            Toast.makeText(getContext(), getString(R.string.text_unable_to_detect_current_location), Toast.LENGTH_SHORT).show();
                        }

                        // Dismissed after either branch, so the dialog closes whether or not a
                        // location was found.
                        if (mProgressDialog != null) {
                            mProgressDialog.dismiss();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);

                        // On error the dialog is closed and the same failure toast as for a null
                        // location is shown.
                        if (mProgressDialog != null) {
                            mProgressDialog.dismiss();
                        }

                        Toast.makeText(getContext(), getString(R.string.text_unable_to_detect_current_location), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_intro_select_start_location, container, false);
        addressView = (AddressView) view.findViewById(R.id.addressView);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Order of precedence: separate street fields, then the single address string, then the
        // contacts lookup. A missing postcode or city is read as an empty string.
        if (sharedPreferences.contains(getString(R.string.preference_key_address_street))) {
            String street = sharedPreferences.getString(getString(R.string.preference_key_address_street), "");
            String postcode = sharedPreferences.getString(getString(R.string.preference_key_address_postal), "");
            String city = sharedPreferences.getString(getString(R.string.preference_key_address_city), "");
            showAddress(street, postcode, city);
        } else if (sharedPreferences.contains(getString(R.string.preference_key_address))) {
            addressView.setAddress(sharedPreferences.getString(getString(R.string.preference_key_address), ""));
            addressView.switchToFormatted();
        } else {
            // Runs only when no address is saved. The subscription is added to mSubscriptions so
            // it is cleared with the view.
            Subscription subscription = RxPermissions.getInstance(getContext()).request(Manifest.permission.READ_CONTACTS)
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new PermissionSubscriber<Boolean>(getContext(), R.string.permission_contact_me_title, R.string.permission_contact_me_description) {
                        @Override
                        public void onNext(Boolean aBoolean) {
                            super.onNext(aBoolean);

                            if (aBoolean) {
                                // Loader id 0 with this fragment as callbacks; onCreateLoader and
                                // onLoadFinished then supply the profile address.
                                getLoaderManager().initLoader(0, null, IntroStartLocationFragment.this);
                            }
                        }
                    });
            mSubscriptions.add(subscription);
        }

        // A fresh trigger for each view, so a button press always reaches the subscription created
        // for the current view.
        mTrigger = new ManualTriggerOnSubscribe();
        mSubscriptions.add(createLocationSubscription(mTrigger));

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mSubscriptions.clear();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Reads the data rows of the owner's profile contact, limited to rows whose MIME type is
        // structured postal address.
        return new CursorLoader(getActivity(), Uri.withAppendedPath(ContactsContract.Profile.CONTENT_URI, ContactsContract.Contacts.Data.CONTENT_DIRECTORY), null, ContactsContract.CommonDataKinds.StructuredPostal.MIMETYPE + " = ?", new String[] { ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE}, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Each field keeps the last non-null value found across all rows, so the fields can come
        // from different rows. For example, row 1 with street "A" and no city, then row 2 with no
        // street and city "B", gives street "A" and city "B".
        String street = "";
        String postcode = "";
        String city = "";

        // On an empty cursor moveToFirst fails, isAfterLast is true, the loop is skipped, and
        // showAddress gets three empty strings.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            String currentStreet = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.STREET));
            String currentCity = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.CITY));
            String currentPostcode = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE));

            if (currentStreet != null) { street = currentStreet; }
            if (currentCity != null) { city = currentCity; }
            if (currentPostcode != null) { postcode = currentPostcode; }

            cursor.moveToNext();
        }

        showAddress(street, postcode, city);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {}

    private void showAddress(String street, String postcode, String city) {
        // A null street switches to manual input. Otherwise the formatted view is shown with all
        // three parts, even if some are empty.
        if (street == null) {
            addressView.switchToInput();
        } else {
            addressView.switchToFormatted(street, postcode, city);
        }
    }

    @Override
    public int getIntroTitle() {
        return R.string.intro_start_location_select;
    }

    @Override
    public int getContentDescription() {
        return R.string.intro_select_start_location_description;
    }

    @Override
    public boolean isAdditionalButtonVisible() {
        return true;
    }

    @Override
    public String getAdditionalButtonText() {
        // getString needs an attached fragment, so an empty label is returned while it is
        // detached.
        return isAdded() ? getString(R.string.intro_location_address_detect_location) : "";
    }

    @Override
    public void onAdditionalButtonPressed() {
        // Emits into the location pipeline built in createLocationSubscription, which starts the
        // permission check and location detection.
        mTrigger.trigger();
    }

    @Override
    public void onIntroFragmentBecameInvisible() {
        super.onIntroFragmentBecameInvisible();
        // Saves the address when the user moves away from this step.
        addressView.saveAddress();
    }

    public void saveAddress() {
        addressView.saveAddress();
    }
}
