package com.fennevo.app.view;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fennevo.app.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Custom View for displaying the client header on Appointment Detail screen.
 *
 * It shows client name, address and then displays map with location
 */
public class ClientHeaderView extends RelativeLayout implements OnMapReadyCallback, View.OnClickListener {

    private TextView tvAppointmentAddress;
    private TextView tvClientName;
    private View ivMapsOverlay;

    private SupportMapFragment mapFragment;
    private GoogleMap googleMap;

    private LatLng latLng;
    private String clientName;

    private OnClientClickListener mListener;

    public ClientHeaderView(Context context) {
        super(context);
        init();
    }

    public ClientHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ClientHeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Every constructor runs this, so the child views exist before any setter is called.
     */
    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_client_header, this);
        tvAppointmentAddress = findViewById(R.id.tvAppointmentAddress);
        ivMapsOverlay = findViewById(R.id.ivMapsOverlay);
        tvClientName = findViewById(R.id.tvAppointmentDetailCompany);

        LinearLayout llCompanyDetails = findViewById(R.id.llCompanyDetails);
        llCompanyDetails.setOnClickListener(this);
    }

    /**
     * Expects fragmentManager to hold a SupportMapFragment with id R.id.map. The fragment is
     * looked up and asked for its map only on the first call; later calls just store the new
     * position and redraw.
     */
    public void setLocation(FragmentManager fragmentManager, LatLng latLng) {
        this.latLng = latLng;

        // set up map fragment
        if (mapFragment == null) {
            mapFragment = (SupportMapFragment) fragmentManager.findFragmentById(R.id.map);
            mapFragment.getMapAsync(this);
        }

        updateLocationOnMap();
    }

    /**
     * Set the name of a client, we also show a spinner icon nex to this text view to indicate
     * the user they can change the client from this component
     */
    public void setClientName(String clientName) {
        this.clientName = clientName;
        tvClientName.setText(clientName);
        updateLocationOnMap();
    }

    /**
     * A null or empty address shows the no_address string instead.
     */
    public void setAddress(String address) {
        if (!TextUtils.isEmpty(address)) {
            tvAppointmentAddress.setText(address);
        } else {
            tvAppointmentAddress.setText(getContext().getString(R.string.no_address));
        }
    }

    /**
     * When you enable client change, a little spinner gets appended for visual reference to the user,
     * as this is now a changeable option
     */
    public void enableClientChange(OnClientClickListener onClientClickListener) {
        mListener = onClientClickListener;
        tvClientName.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_down, 0);
    }

    public void setColorOverlay(GradientDrawable gd) {
        ivMapsOverlay.setBackground(gd);
    }

    /**
     * Runs from setLocation, setClientName and onMapReady, so the marker is drawn by whichever of
     * the map and the position arrives last. Until both are present it does nothing. The marker
     * drawn before is cleared, so only the current one shows.
     */
    private void updateLocationOnMap() {
        if (googleMap != null && latLng != null) {
            googleMap.clear();
            googleMap.addMarker(new MarkerOptions().position(latLng).title(clientName));
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 14.0f));
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        // With scroll gestures off, the user cannot pan the camera away from the client's
        // location.
        googleMap.getUiSettings().setScrollGesturesEnabled(false);
        updateLocationOnMap();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.llCompanyDetails:
                // The listener stays null until enableClientChange is called, so taps on the
                // company details are ignored before that.
                if (mListener != null) {
                    mListener.onClientClick();
                }
                break;
        }
    }

    /**
     * Interface to pass click listeners from parent activity in case this listener is attached to
     */
    public interface OnClientClickListener {
        void onClientClick();
    }
}
