/*
 * Shows one phone contact. The contact id and optional display name come from the intent extras;
 * the profile is read through ContactsDatabaseHandler, and the header, phone and email rows are
 * filled and tinted with a colour picked from the name. When the contact has an address, one
 * background chain geocodes it to place a map in the header and stores the point for navigation. A
 * second chain asks for location permission, gets the current position and shows the distance to
 * the contact. The menu toggles the contact id in the ignored set kept by PreferenceEditor. Both
 * chains are held in mSubscriptions until onDestroy.
 */
package com.fennevo.app.contact;

import android.Manifest;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.location.Address;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fennevo.app.BaseCompatActivity;
import com.fennevo.app.R;
import com.fennevo.app.appointment.RunningAppointmentActivity;
import com.fennevo.app.controllers.AppointmentManager;
import com.fennevo.app.controllers.RunningAppointment;
import com.fennevo.app.location.DistanceCalculator;
import com.fennevo.app.location.LocationObservableFactory;
import com.fennevo.app.model.ContactProfile;
import com.fennevo.app.rx.DefaultSubscriber;
import com.fennevo.app.util.ColorProviderUtil;
import com.fennevo.app.util.DistanceFormatUtil;
import com.fennevo.app.util.PreferenceEditor;
import com.fennevo.app.view.ClientHeaderView;
import com.google.android.gms.maps.model.LatLng;
import com.tbruyelle.rxpermissions.RxPermissions;

import java.util.List;
import java.util.Set;

import pl.charmas.android.reactivelocation.ReactiveLocationProvider;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

import timber.log.Timber;

public class ContactDetailActivity extends BaseCompatActivity {

	/**
	 * Stays null when ContactsDatabaseHandler returns no profile, for example without contacts
	 * permission; the menu, call, email and appointment handlers all check it first.
	 */
	private ContactProfile contactProfile;

	private TextView tvPhoneNumber;
	private TextView tvEmail;
	private TextView tvDistance;
	private ClientHeaderView mClientHeaderView;
	private ImageView  ivPhone;
	private ImageView  ivEmail;
	private ImageView  ivDistance;

	/**
	 * First geocoder match for the contact's address. It stays null until geocoding delivers a
	 * result, and until then navigation shows a toast instead of opening a map.
	 */
	private Address contactLocation;
	private PreferenceEditor preferenceEditor;
	private ReactiveLocationProvider locationProvider;
	// The geocoding and distance lookups, dropped when the screen is destroyed.
	private CompositeSubscription mSubscriptions = new CompositeSubscription();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		preferenceEditor = application.getPreferenceEditor();
		// The provider is tied to this activity and is used only to geocode the contact's address.
		locationProvider = new ReactiveLocationProvider(this);
		setContentView(R.layout.activity_contact);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
		}

		setTitle("Contact");
		// Must run before the contact is loaded, because setContactDetails writes straight into
		// the view fields that initViews assigns.
		initViews();

		try {
			// Only a missing id extra throws. A denied contacts permission gives a null profile,
			// so the screen stays open with empty rows.
			findContactById(getIntent().getStringExtra("_key_contact_id"), getIntent().getStringExtra("_key_contact_display_name"));
		} catch (ContactNotFoundException e) {
			finish(); // something wrong finishing activity
		}
	}

	@Override
	protected void onDestroy() {
		// Unsubscribing before super stops geocoding and distance callbacks from reaching the
		// views of a destroyed screen.
		mSubscriptions.unsubscribe();
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_contact_detail, menu);
		MenuItem item = menu.findItem(R.id.action_ignore);
		
		if (item != null) {
			
			// initially set the checkbox according to ignored items
			Set<String> ignoredContactIds = preferenceEditor.loadIgnoredContacts();
			// The box is checked only when a profile is loaded and its id is in the saved ignored
			// set.
			item.setChecked(contactProfile != null && ignoredContactIds.contains(contactProfile.getId()));
			
			// Each listener returns false, which tells the menu not to expand or collapse the
			// item, so it behaves only as a checkable entry.
			item.setShowAsAction(MenuItemCompat.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
			MenuItemCompat.setOnActionExpandListener(item, new MenuItemCompat.OnActionExpandListener() {
				@Override
				public boolean onMenuItemActionExpand(MenuItem item) {
					return false;
				}

				@Override
				public boolean onMenuItemActionCollapse(MenuItem item) {
					return false;
				}
			});

		}
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
			break;

			case R.id.action_navigate:
				onNavigateToContactClicked();
			break;

			case R.id.action_ignore: {
				// The saved set is changed first and the checkbox is then flipped to match. For
				// example, an unchecked item adds the id to the set and becomes checked.
				toggleIgnoreContactClicked();
				item.setChecked(!item.isChecked());
				result = false;
			} break;

			default:
				result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	/**
	 * A null ID throws. A null contactName is allowed, and the handler then looks the name up
	 * itself.
	 */
	private void findContactById(String ID, String contactName) throws ContactNotFoundException {
		if (ID != null) {
			setContactDetails(ContactsDatabaseHandler.getContactDetails(this, ID, contactName));
		} else {
			throw new ContactNotFoundException("Contact cannot be found.");
		}
	}

	private void initViews() {
		tvPhoneNumber = (TextView) findViewById(R.id.tvContactPhoneNumber);
		tvEmail = (TextView) findViewById(R.id.tvContactEmail);
		tvDistance = (TextView) findViewById(R.id.tvContactDistance);
		mClientHeaderView = (ClientHeaderView) findViewById(R.id.clientHeaderView);
		ivPhone = (ImageView) findViewById(R.id.ivPhone);
		ivEmail = (ImageView) findViewById(R.id.ivEmail);
		ivDistance = (ImageView) findViewById(R.id.ivDistance);
	}

	/**
	 * Takes the View argument required by a view click handler and forwards to the private
	 * overload.
	 */
	public void startAppointment(View view) {
		startAppointment();
	}
	
	private void startAppointment() {
		AppointmentManager appointmentManager = AppointmentManager.getInstance();
		// A running appointment takes over this contact; otherwise a new one is started. Either
		// way this screen is replaced by the running appointment screen.
		if (appointmentManager.isAppointmentRunning()) {

			RunningAppointment runningAppointment = appointmentManager.getRunningAppointment();
			runningAppointment.setContactProfile(contactProfile);

			startActivity(new Intent(this, RunningAppointmentActivity.class));
			finish();

		} else {
			try {
				RunningAppointment runningAppointment = appointmentManager.startAppointment(this, true);
				runningAppointment.setContactProfile(contactProfile);
				runningAppointment.updateCurrentLocation(this, null); // get location for directions as fast as possible

				startActivity(new Intent(this, RunningAppointmentActivity.class));
				finish();
			} catch (AppointmentManager.StartAppointmentException e) {
				Timber.e(e.getMessage());
			}

		}
	}

	/**
	 * A null profile is stored but leaves every view untouched.
	 */
	private void setContactDetails(ContactProfile contactProfile) {
		this.contactProfile = contactProfile;

		if (this.contactProfile != null) {
			mClientHeaderView.setAddress(contactProfile.getAddress());

			String contactName = contactProfile.getName();
			// A company is added in brackets, so "Ann" at "Acme" is shown as "Ann (Acme)".
			if (contactProfile.getCompanyName() != null) {
				contactName += " (" + contactProfile.getCompanyName() + ")";
			}

			mClientHeaderView.setClientName(contactName);

			tvPhoneNumber.setText(!TextUtils.isEmpty(contactProfile.getPhonenumber()) ? contactProfile.getPhonenumber() : getString(R.string.phone_not_available) );
			tvEmail.setText(!TextUtils.isEmpty(contactProfile.getEmail()) ? contactProfile.getEmail() : getString(R.string.email_not_available) );

			// One colour from the name tints the header gradient and all three icons. SRC_ATOP
			// colours only the icons' opaque pixels.
			int overlayColor = ColorProviderUtil.pickColor(this, contactProfile.getName());
			GradientDrawable gd = ColorProviderUtil.createGradientDrawable(overlayColor);
			mClientHeaderView.setColorOverlay(gd);
			ivPhone.setColorFilter(overlayColor, PorterDuff.Mode.SRC_ATOP);
			ivEmail.setColorFilter(overlayColor, PorterDuff.Mode.SRC_ATOP);
			ivDistance.setColorFilter(overlayColor, PorterDuff.Mode.SRC_ATOP);

			if (this.contactProfile.hasAddress()) {

				// Asks for at most one match. The lookup runs on a new thread and its result is
				// handled on the main thread.
				mSubscriptions.add(locationProvider.getGeocodeObservable(contactProfile.getAddress(), 1) // resolve address to location
						.subscribeOn(Schedulers.newThread())
						.observeOn(AndroidSchedulers.mainThread())
						.subscribe(new DefaultSubscriber<List<Address>>() {
							@Override
							public void onError(Throwable e) {
								Timber.e(e, e.getMessage());
							}

							@Override
							public void onNext(List<Address> addresses) {
								// An empty or null result leaves contactLocation null, so the map
								// is not placed and navigation is unavailable.
								if (addresses != null && !addresses.isEmpty()) {
									contactLocation = addresses.get(0);
									mClientHeaderView.setLocation(getSupportFragmentManager(), new LatLng(contactLocation.getLatitude(), contactLocation.getLongitude()));
								}
							}
						}));


				// Runs in three steps: location permission, then the current position, then the
				// route distance. Each step feeds the next through flatMap, and the result ends up
				// in tvDistance.
				mSubscriptions.add(RxPermissions.getInstance(this)
						.request(Manifest.permission.ACCESS_FINE_LOCATION) // requesting permission
						.subscribeOn(Schedulers.newThread())
						.observeOn(AndroidSchedulers.mainThread())
						.flatMap(new Func1<Boolean, Observable<Location>>() { // request current location
							@Override
							public Observable<Location> call(Boolean accessGranted) {
								Observable<Location> currentLocationObservable = null;

								if (accessGranted) {
									currentLocationObservable = LocationObservableFactory.createCurrentLocationObservable(ContactDetailActivity.this, 1000)
											.subscribeOn(Schedulers.newThread())
											.observeOn(AndroidSchedulers.mainThread());
								} else {
									// When permission is refused, a dialog explains why the
									// distance needs location access.
									new AlertDialog.Builder(ContactDetailActivity.this)
											.setTitle(getString(R.string.permission_location_distance_title))
											.setMessage(getString(R.string.permission_location_distance_description))
											.setPositiveButton(getString(android.R.string.ok), null)
											.show();
								}

								return currentLocationObservable;
							}
						})
						.flatMap(new Func1<Location, Observable<Long>>() { // calculate distance between location and contact location
							@Override
							public Observable<Long> call(Location location) {
								Observable<Long> distanceObservable = null;

								if (location != null) {
									DistanceCalculator distanceCalculator = new DistanceCalculator(ContactDetailActivity.this);
									distanceCalculator.setOriginPoint(new com.google.maps.model.LatLng(location.getLatitude(), location.getLongitude()));
									// The destination is the address text, not the geocoded point,
									// so this chain does not wait for the geocoding chain.
									distanceCalculator.setDestination(contactProfile.getAddress());
									// The calculator itself serves as the subscribe function; its
									// work runs on a new thread and its result arrives on the main
									// thread.
									distanceObservable = Observable.create(distanceCalculator)
											.subscribeOn(Schedulers.newThread())
											.observeOn(AndroidSchedulers.mainThread());
								}

								return distanceObservable;
							}
						})
						.subscribe(new DefaultSubscriber<Long>() { // handle distance result
							@Override
							public void onError(Throwable e) {
								super.onError(e);
								// Any failure in the chain shows "not available" inside the same
								// distance sentence as a success.
								tvDistance.setText(String.format(getString(R.string.distance_to_contact), getString(R.string.distance_not_available)));
							}

							@Override
							public void onNext(Long distance) {
								if (distance != null) {
									tvDistance.setText(String.format(getString(R.string.distance_to_contact), DistanceFormatUtil.formatDist(distance)));
								} else {
									tvDistance.setText(String.format(getString(R.string.distance_to_contact), getString(R.string.distance_not_available)));
								}
							}
						}));

			} else {
				// Without an address, only the bare "not available" string is shown, not the
				// distance sentence.
				tvDistance.setText(R.string.distance_not_available);
			}
		}
	}

	public void onNavigateToContactClicked() {
		if (contactLocation != null) {
			// Builds a maps directions URI with the geocoded latitude and longitude as the
			// destination.
			Uri gmmIntentUri = Uri.parse("http://maps.google.com/maps?daddr="+contactLocation.getLatitude()+","+contactLocation.getLongitude());
			Intent mapIntent = new Intent(Intent.ACTION_VIEW);
			mapIntent.setData(gmmIntentUri);
			// If no installed app can handle the URI, nothing happens.
			if (mapIntent.resolveActivity(getPackageManager()) != null) {
				startActivity(mapIntent);
			}
		} else {
			Toast.makeText(this, getString(R.string.contact_unable_to_navigate), Toast.LENGTH_SHORT).show();
		}
	}

	public void onCallContactClicked(final View view) {
		// ACTION_DIAL only opens the dialer with the number filled in, so the CALL_PHONE
		// permission is not needed. Does nothing while no contact is loaded.
		if (contactProfile == null) {
			return;
		}
		Intent intent = new Intent(Intent.ACTION_DIAL);
		intent.setData(Uri.parse("tel:" + contactProfile.getPhonenumber()));

		startActivity(intent);			
	}

	public void onEmailContactClicked(final View view) {
		// ACTION_SENDTO with a mailto URI limits the chooser to email apps. The subject is
		// prefilled with "SAM:". Does nothing while no contact is loaded.
		if (contactProfile == null) {
			return;
		}
		Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + contactProfile.getEmail()));
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, "SAM:");

		startActivity(emailIntent);
	}

	private void toggleIgnoreContactClicked() {
		// Does nothing until a profile is loaded.
		if (contactProfile == null) {
			return;
		}

		// add / remove contact to ignore list
		Set<String> ignoredContactIds = preferenceEditor.loadIgnoredContacts();

		if (ignoredContactIds.contains(contactProfile.getId())) {
			ignoredContactIds.remove(contactProfile.getId());
		} else {
			ignoredContactIds.add(contactProfile.getId());
		}

		preferenceEditor.saveIgnoredContacts(ignoredContactIds);
	}
	
}
