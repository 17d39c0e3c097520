/*
 * Custom layout around a floating action menu that starts an appointment, either without a client
 * or with one of the clients found near the device. Expanding the menu fires a manual trigger that
 * drives a location pipeline: a permission check, a current location fetch, and then a
 * nearby-client search whose results become up to four mini contact buttons next to the start
 * button. Collapsing cancels a running search and removes those buttons, so each expansion
 * searches afresh. Clicks on any button collapse the menu and are passed to the registered
 * OnStartAppointmentViewClick listener. An optional background view is shown while the menu is
 * open and closes it when tapped.
 */
package com.fennevo.app.appointment;

import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.fennevo.app.ColorProvider;
import com.fennevo.app.Constants;
import com.fennevo.app.R;
import com.fennevo.app.SamApplication;
import com.fennevo.app.location.FindNearbyClientObservable;
import com.fennevo.app.location.LocationObservableFactory;
import com.fennevo.app.model.ContactProfile;
import com.fennevo.app.rx.DefaultSubscriber;
import com.fennevo.app.rx.ManualTriggerOnSubscribe;
import com.tbruyelle.rxpermissions.RxPermissions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class StartAppointmentView extends RelativeLayout implements FloatingActionsMenu.OnFloatingActionsMenuUpdateListener, View.OnClickListener {

    /**
     * Upper bound on contact buttons; setFloatingMenuButtons cuts longer result lists to their
     * first four entries.
     */
    private static final int MAX_NEARBY_CLIENTS = 4;

    private OnStartAppointmentViewClick mListener;
    /**
     * Optional view supplied by the host and null until setMenuBackgroundView is called, which is
     * why the expand and collapse callbacks check it before changing its visibility.
     */
    private View menuBackgroundView;

    /**
     * Location pipeline subscription, created in onViewAdded and unsubscribed in onViewRemoved.
     */
    private Subscription mSubscription;
    /**
     * Current nearby-contact search; reassigned on every search and unsubscribed when the menu
     * collapses.
     */
    private Subscription mSearchSubscription;
    /**
     * Set only from the expand and collapse callbacks, so it follows the state the menu itself
     * reports.
     */
    private boolean isMenuOpen;

    private FloatingActionsMenu famRunningAppointment;
    private FloatingActionButton fabStartAppointment;
    /**
     * Contact buttons currently in the menu; null until the first search result arrives, then kept
     * as a list that removeContactFloatingActionButtons empties in place.
     */
    private List<FloatingActionButton> contactButtons;
    private ProgressBar pbStartAppointment;

    /**
     * Fired on each menu expansion to push one event into the location pipeline; replaced whenever
     * onViewAdded runs.
     */
    private ManualTriggerOnSubscribe mTrigger;

    public StartAppointmentView(Context context) {
        super(context);
        init();
    }

    public StartAppointmentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public StartAppointmentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * All three constructors run this. It inflates the layout into this view and routes the menu's
     * expand and collapse callbacks and the start button's clicks to this class.
     */
    private void init() {
        View rootView = LayoutInflater.from(getContext()).inflate(R.layout.view_start_appointment, this, true);
        pbStartAppointment = (ProgressBar) rootView.findViewById(R.id.pbStartAppointment);
        famRunningAppointment = (FloatingActionsMenu) rootView.findViewById(R.id.famRunningAppointment);
        famRunningAppointment.setOnFloatingActionsMenuUpdateListener(this);
        fabStartAppointment = (FloatingActionButton) rootView.findViewById(R.id.fabStartAppointment);
        fabStartAppointment.setOnClickListener(this);
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        // The new trigger is created before the pipeline is built, so the subscription and
        // loadNearbyClients share the same instance. In edit mode no subscription is made, and the
        // layout preview only shows the inflated views.
        mTrigger = new ManualTriggerOnSubscribe();
        if (!isInEditMode()) {
            mSubscription = createLocationSubscription(mTrigger);
        }
    }

    @Override
    public void onViewRemoved(View child) {
        // Ends the location pipeline, so later triggers from loadNearbyClients no longer reach a
        // subscriber.
        super.onViewRemoved(child);
        if (mSubscription != null) {
            mSubscription.unsubscribe();
        }
    }

    /**
     * Each trigger runs the location permission check and then fetches the current location only
     * if it was granted. A denial shows a dialog and emits nothing. The progress bar is shown when
     * the fetch starts and hidden on a null location; a failed fetch counts as a null location, so
     * the trigger stream lives on. A real location hands off to the nearby search, which manages
     * the bar from then on.
     */
    private Subscription createLocationSubscription(ManualTriggerOnSubscribe trigger) {
        return Observable.create(trigger)
                .compose(RxPermissions.getInstance(getContext())
                        .ensure(Manifest.permission.ACCESS_FINE_LOCATION))
                .flatMap(new Func1<Boolean, Observable<Location>>() {
                    @Override
                    public Observable<Location> call(Boolean granted) {
                        if (granted) {
                            pbStartAppointment.setVisibility(View.VISIBLE);
                            // The fetch runs on its own thread and delivers on the main thread,
                            // because the subscriber touches the progress bar and the menu.
                            return LocationObservableFactory.createCurrentLocationObservable(getContext())
                                    .onErrorReturn(new Func1<Throwable, Location>() {
                                        @Override
                                        public Location call(Throwable e) {
                                            return null;
                                        }
                                    })
                                    .subscribeOn(Schedulers.newThread())
                                    .observeOn(AndroidSchedulers.mainThread());
                        }
                        // Reached only on denial. The dialog's single OK button just dismisses it.
                        new AlertDialog.Builder(getContext())
                                .setTitle(getContext().getString(R.string.permission_location_title))
                                .setMessage(getContext().getString(R.string.permission_location_description))
                                .setPositiveButton(getContext().getString(android.R.string.ok), null).show();
                        // Keep the trigger stream alive so a later attempt can ask again
                        return Observable.empty();
                    }
                }).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DefaultSubscriber<Location>() {

                    @Override
                    public void onError(Throwable e) {
                        // Hides the bar if the pipeline itself fails, so the spinner does not stay
                        // visible.
                        pbStartAppointment.setVisibility(View.GONE);
                    }

                    @Override
                    public void onNext(Location location) {
                        // Null comes from a failed fetch through onErrorReturn. A real location
                        // starts the nearby search with its latitude and longitude.
                        if (location == null) {
                            pbStartAppointment.setVisibility(View.GONE);
                        } else {
                            searchForNearbyContacts(location.getLatitude(), location.getLongitude());
                        }
                    }
                });
    }


    @Override
    public void onMenuExpanded() {
        // Every expansion fires a new location lookup, so the contacts are searched again each
        // time the menu opens.
        isMenuOpen = true;
        loadNearbyClients();
        if (menuBackgroundView != null) {
            menuBackgroundView.setVisibility(VISIBLE);
        }
    }

    @Override
    public void onMenuCollapsed() {
        isMenuOpen = false;
        // Collapsing drops a search still under way and clears the spinner and the contact
        // buttons, so the next expand starts with only the start button.
        if (mSearchSubscription != null) {
            mSearchSubscription.unsubscribe();
        }
        pbStartAppointment.setVisibility(View.GONE);
        removeContactFloatingActionButtons();
        if (menuBackgroundView != null) {
            menuBackgroundView.setVisibility(GONE);
        }
    }

    @Override
    public void onClick(View view) {
        // The menu collapses without animation before dispatch. The start button is recognised by
        // its id, and any other view is treated as a contact button whose profile is read from the
        // tag set in createFloatingContactButton. Without a listener, a click only collapses the
        // menu.
        famRunningAppointment.collapseImmediately();
        if (mListener != null) {
            if (view.getId() == R.id.fabStartAppointment) {
                mListener.onStartAppointmentWithoutClientClick(view);
            } else {
                ContactProfile contactProfile = (ContactProfile) view.getTag(R.id.fab_contact_profile);
                mListener.onStartAppointmentWithClientClick(view, contactProfile);
            }
        }
    }

    public boolean isMenuOpen() {
        return isMenuOpen;
    }

    public void closeMenu() {
        // Animated collapse, unlike the immediate one used on button clicks; the background view's
        // click listener also lands here.
        famRunningAppointment.collapse();
    }

    public OnStartAppointmentViewClick getOnStartAppointmentViewClickListener() {
        return mListener;
    }

    public void setOnStartAppointmentViewClickListener(OnStartAppointmentViewClick listener) {
        mListener = listener;
    }

    public void setMenuBackgroundView(View menuBackgroundView) {
        // The argument must not be null, since a click listener is set on it right away.
        this.menuBackgroundView = menuBackgroundView;
        menuBackgroundView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                closeMenu();
            }
        });
    }

    private void loadNearbyClients() {
        // Pushes one event through the pipeline built in createLocationSubscription.
        mTrigger.trigger();
    }

    private void removeContactFloatingActionButtons() {
        // Removes each button from both the menu and the list through the iterator, leaving an
        // empty list. Before the first search, when the list is still null, nothing happens.
        if (contactButtons != null) {
            Iterator<FloatingActionButton> it = contactButtons.iterator();
            while (it.hasNext()) {
                FloatingActionButton fab = it.next();
                famRunningAppointment.removeButton(fab);
                it.remove();
            }
        }
    }

    private void searchForNearbyContacts(double latitude, double longitude) {

        // Searches around the given coordinates within Constants.CONTACT_SEARCH_RANGE, using the
        // application's shared preference editor.
        FindNearbyClientObservable findNearbyClientObservable = new FindNearbyClientObservable(getContext(),
                SamApplication.getInstance().getPreferenceEditor(),
                latitude, longitude,
                Constants.CONTACT_SEARCH_RANGE);

        // Stored so onMenuCollapsed can cancel it. The search runs on a new thread and reports on
        // the main thread. The bar is shown on start and hidden on completion or error.
        mSearchSubscription = Observable.create(findNearbyClientObservable)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DefaultSubscriber<List<ContactProfile>>() {

                    @Override
                    public void onStart() {
                        pbStartAppointment.setVisibility(VISIBLE);
                    }

                    @Override
                    public void onCompleted() {
                        pbStartAppointment.setVisibility(GONE);
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        pbStartAppointment.setVisibility(GONE);
                    }

                    @Override
                    public void onNext(List<ContactProfile> contactProfiles) {
                        // Each emitted list rebuilds the contact buttons from scratch.
                        setFloatingMenuButtons(contactProfiles);
                    }
                });
    }

    private void setFloatingMenuButtons(List<ContactProfile> contactProfiles) {
        // Example: with six profiles A to F, only A to D get buttons, and they are reversed to D,
        // C, B, A before being added. A null or empty list leaves contactButtons as an empty list,
        // and only the start button is re-added.
        removeContactFloatingActionButtons();
        famRunningAppointment.removeButton(fabStartAppointment);
        contactButtons = new ArrayList<>();
        if (contactProfiles != null && !contactProfiles.isEmpty()) {
            List<ContactProfile> contactsToDisplay;
            if (contactProfiles.size() > MAX_NEARBY_CLIENTS) {
                contactsToDisplay = contactProfiles.subList(0, MAX_NEARBY_CLIENTS);
            } else {
                contactsToDisplay = contactProfiles;
            }

            for (ContactProfile contactProfile : contactsToDisplay) {
                FloatingActionButton fabContact = createFloatingContactButton(contactProfile);
                contactButtons.add(fabContact);
            }
        }
        // Reversing before adding makes the menu receive the first profile last among the
        // contacts.
        Collections.reverse(contactButtons);
        for (FloatingActionButton contactButton : contactButtons) {
            famRunningAppointment.addButton(contactButton);
        }
        // The start button was removed earlier, so it is always added after every contact button.
        famRunningAppointment.addButton(fabStartAppointment);
    }

    private FloatingActionButton createFloatingContactButton(ContactProfile contactProfile) {

        // The company display name is the button title, seeds the letter tile, and is passed to
        // pickColor for both the normal and pressed colors.
        String title = contactProfile.getCompanyDisplayName();
        ColorProvider colorProvider = new ColorProvider(getContext());
        int size = getResources().getDimensionPixelSize(R.dimen.fab_icon_size);
        Bitmap letterTile = colorProvider.getLetterTile(title, size);
        Drawable icon = new BitmapDrawable(getResources(), letterTile);

        FloatingActionButton fabContact = new FloatingActionButton(getContext());
        fabContact.setTitle(title);
        fabContact.setColorNormal(colorProvider.pickColor(title));
        fabContact.setColorPressed(colorProvider.pickColor(title));
        fabContact.setIconDrawable(icon);
        fabContact.setSize(FloatingActionButton.SIZE_MINI);
        // The profile is stored under the fab_contact_profile key so onClick can read it back;
        // this class handles the click.
        fabContact.setTag(R.id.fab_contact_profile, contactProfile);
        fabContact.setOnClickListener(this);

        return fabContact;
    }

    /**
     * Host callbacks. The first receives the start button, the second a contact button and the
     * profile it carries.
     */
    public interface OnStartAppointmentViewClick {
        void onStartAppointmentWithoutClientClick(View view);

        void onStartAppointmentWithClientClick(View view, ContactProfile contactProfile);
    }
}
