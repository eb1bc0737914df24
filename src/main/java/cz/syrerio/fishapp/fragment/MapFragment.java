/*
 * Shows a Google map with a KML overlay, loaded from a raw resource named by the fragment's "code"
 * argument, plus a bottom sheet describing tapped line and polygon features. onCreateView sets up
 * the location permission and settings checks and the hidden bottom sheet; onViewCreated requests
 * the child map asynchronously, and onMapReady loads the KML, fits the camera to its points and
 * reveals the map. enableMap swaps the progress bar for the map content and turns on the
 * my-location layer. It runs both when the map is ready and when location becomes usable, so the
 * layer is enabled whichever happens last. Permission and settings results come back through
 * onRequestPermissionsResult and onActivityResult, each matched by its own request code.
 */
package cz.syrerio.fishapp.fragment;

import static android.app.Activity.RESULT_OK;
import static android.widget.Toast.LENGTH_LONG;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.maps.android.data.kml.KmlContainer;
import com.google.maps.android.data.kml.KmlLayer;
import com.google.maps.android.data.kml.KmlPlacemark;

import cz.syrerio.app.service.model.Theme;
import cz.syrerio.app.service.model.appdata.Section;
import cz.syrerio.app.utils.LocationManager;
import cz.syrerio.app.utils.PermissionsManager;
import cz.syrerio.app.view.fragment.base.BaseCustomFragment;
import cz.syrerio.fishapp.R;

import es.dmoral.toasty.Toasty;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

import timber.log.Timber;

public class MapFragment extends BaseCustomFragment implements OnMapReadyCallback, LocationManager.OnLocationListener {

    /**
     * These request codes tie permission and settings results back to this fragment; each callback
     * ignores results that carry any other code.
     */
    private static final int REQUEST_CODE_PERMISSION_LOCATION = 1;
    private static final int REQUEST_CODE_LOCATION_SETTINGS = 12;

    private GoogleMap mMap;
    private LocationManager mLocationManager = null;
    private PermissionsManager mPermissionsManager = null;
    private Location mLocation;
    /**
     * When true, each my-location update recenters the camera; a drag gesture resets it to false.
     */
    private boolean mMoveCameraEnabled = false;
    private FrameLayout mMapContent;
    private ProgressBar mProgress;
    /**
     * Name of the raw KML resource, read from the "code" argument in onCreate; it stays null when
     * no arguments were set.
     */
    private String mMapCode;
    private LinearLayout mBottomSheet;
    private BottomSheetBehavior<LinearLayout> mBottomSheetBehavior;
    private TextView mBottomSheetName;
    private TextView mBottomSheetDescription;

    public MapFragment(Section section, Theme theme) {
        initFragment(this, section, theme);
    }

    /**
     * The system recreates the fragment with this one and restores its arguments.
     */
    public MapFragment() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mMapCode = getArguments().getString("code");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_map, container, false);

        setHeader(view);

        // Without an attached activity both managers stay null, which is why the permission and
        // settings callbacks check them before use.
        if (getActivity() != null) {
            mLocationManager = new LocationManager(getActivity(), REQUEST_CODE_LOCATION_SETTINGS);
            mLocationManager.setOnLocationListener(this);

            List<String> permissions = Arrays.asList(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION);
            mPermissionsManager = new PermissionsManager(getActivity(), permissions, REQUEST_CODE_PERMISSION_LOCATION);

            // Settings are checked right away only when permissions are already held; otherwise
            // the check waits for a grant in onRequestPermissionsResult.
            if (mPermissionsManager.checkPermissions()) {
                mLocationManager.checkLocationSettings();
            }
        }

        mMapContent = view.findViewById(R.id.map_content);
        mProgress = view.findViewById(R.id.map_progress);
        mBottomSheet = view.findViewById(R.id.map_bottom_sheet);
        mBottomSheetName = mBottomSheet.findViewById(R.id.feature_name);
        mBottomSheetDescription = mBottomSheet.findViewById(R.id.feature_description);

        mBottomSheetBehavior = BottomSheetBehavior.from(mBottomSheet);
        // Hideable must be true for STATE_HIDDEN to be accepted; the sheet starts hidden until a
        // feature is tapped.
        mBottomSheetBehavior.setHideable(true);
        mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);

        mBottomSheet.setOnClickListener(v -> {
            // Tapping the sheet collapses it when it is expanded, and expands it from any other
            // state.
            int state = mBottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED ? BottomSheetBehavior.STATE_COLLAPSED : BottomSheetBehavior.STATE_EXPANDED;
            mBottomSheetBehavior.setState(state);
        });

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The map lives in a child SupportMapFragment; if it is not found, onMapReady never runs
        // and the progress bar stays visible.
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        if (mapFragment != null) {
            mapFragment.getMapAsync(this);
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        try {
            // This throws SecurityException when location permission is missing; catching it lets
            // the map load anyway, and enableMap tries again once location is enabled.
            googleMap.setMyLocationEnabled(true);
        } catch (SecurityException e) {
            e.printStackTrace();
        }

        mMap.getUiSettings().setMyLocationButtonEnabled(true);

        // Keeps the latest fix; while following is on, it recenters the camera on the fix at zoom
        // level 10.
        mMap.setOnMyLocationChangeListener(location -> {
            mLocation = location;
            if (mMoveCameraEnabled) {
                LatLng latLng = new LatLng(mLocation.getLatitude(), mLocation.getLongitude());
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 10F));
            }
        });

        mMap.setOnCameraMoveStartedListener(reason -> {
            // Only user gestures stop following; camera moves started by the app or by animations
            // leave the flag unchanged.
            if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
                mMoveCameraEnabled = false;
            }
        });

        // Tapping empty map hides the feature sheet; feature taps go to the KML listener instead.
        mMap.setOnMapClickListener(latLng -> hideFeatureInfo());

        if (getContext() != null) {
            try {
                // Looks up mMapCode as a res/raw file name, so the code "lake" yields the same id
                // as R.raw.lake.
                int id = getResources().getIdentifier(mMapCode, "raw", getContext().getPackageName());
                KmlLayer kmlLayer = getKmlLayer(getContext(), id);

                // Fit the camera to all point placemarks of the layer
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                // Only placemarks directly inside top-level containers are visited, and of those
                // only Point geometries count toward the bounds.
                for (KmlContainer container : kmlLayer.getContainers()) {
                    for (KmlPlacemark placemark : container.getPlacemarks()) {
                        if (placemark.hasGeometry() && placemark.getGeometry().getGeometryType().equals("Point")) {
                             builder.include((LatLng)placemark.getGeometry().getGeometryObject());
                        }
                    }
                }
                // build throws IllegalStateException when no point was added; the camera then stays.
                LatLngBounds bounds = builder.build();
                // The 100-pixel padding keeps the outermost points off the map edge.
                mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100));
            } catch (XmlPullParserException | IOException | IllegalStateException e) {
                Timber.e(e);
            }
        }

        // This runs even when KML loading failed, so the progress bar is replaced either way.
        enableMap();
    }

    @Override
    public void onLocationFound(Location location) {
        // irrelevant
    }

    @Override
    public void onLocationFailed() {
        // irrelevant
    }

    @Override
    public void onLocationSearch(boolean isSearching) {
        // irrelevant
    }

    /**
     * Part of LocationManager.OnLocationListener; it reveals the map and enables the location
     * layer again now that this can succeed.
     */
    @Override
    public void onLocationEnabled() {
        enableMap();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A result from the settings request: success shows the map and asks for a fix, while a
        // refusal or a missing manager only shows the location_off toast.
        if (requestCode == REQUEST_CODE_LOCATION_SETTINGS) {
            if (resultCode == RESULT_OK && mLocationManager != null) {
                enableMap();
                mLocationManager.getLocation();
            } else {
                if (getContext() != null) {
                    Toasty.info(getContext(), R.string.location_off, LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The permission result is handled only when both managers exist; a grant moves on to the
        // settings check, and a refusal shows a toast.
        if (requestCode == REQUEST_CODE_PERMISSION_LOCATION && mPermissionsManager != null && mLocationManager != null) {
            boolean isResultOK = mPermissionsManager.processPermissionsResult(requestCode, permissions, grantResults);
            if (isResultOK) {
                mLocationManager.checkLocationSettings();
            } else {
                if (getContext() != null) {
                    Toasty.info(getContext(), R.string.location_permission_disabled, LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Parses the raw KML resource with the given id onto the map and installs the feature click
     * handler; parse and read errors pass up to the catch in onMapReady.
     */
    private KmlLayer getKmlLayer(Context context, int id) throws XmlPullParserException, IOException {
        KmlLayer kmlLayer = new KmlLayer(mMap, id, context);
        kmlLayer.addLayerToMap();


        kmlLayer.setOnFeatureClickListener(feature -> {
            String geometryType = feature.getGeometry().getGeometryType();
            // Only lines and polygons open the sheet; tapping a point or any other geometry hides
            // it instead.
            if (!geometryType.equals("LineString") && !geometryType.equals("Polygon")) {
                hideFeatureInfo();
                return;
            }

            // Name and description are rendered as HTML; a missing one leaves
            // the previous feature's text in place.
            String name = feature.getProperty("name");
            String description = feature.getProperty("description");

            if (name != null) {
                mBottomSheetName.setText(Html.fromHtml(name, Html.FROM_HTML_MODE_LEGACY));
            }
            if (description != null) {
                mBottomSheetDescription.setText(Html.fromHtml(description, Html.FROM_HTML_MODE_LEGACY));
            }

            // The sheet opens collapsed rather than expanded, so it shows its peek height first
            // and a tap expands it.
            mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        });

        return kmlLayer;
    }

    private void hideFeatureInfo() {
        mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
    }

    private void enableMap() {
        mProgress.setVisibility(View.GONE);
        mMapContent.setVisibility(View.VISIBLE);

        try {
            // mMap is still null when location is enabled before the map is ready; onMapReady
            // calls this method again once the map exists.
            if (mMap != null) {
                mMap.setMyLocationEnabled(true);
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected int getContentResId() {
        // Returns the view id of the map content container, not a layout id.
        return R.id.map_content;
    }
}
