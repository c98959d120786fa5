/*
 * Gives every screen fragment a shared creation sequence: onCreateView inflates the subclass
 * layout, lets the subclass bind its views, adjusts the host activity's shared toolbar to match
 * that layout, then lets the subclass fill the views. Each fragment also holds one snackbar, which
 * is dismissed on pause. Small helpers cover screen measurements, keeping the screen awake, hiding
 * the keyboard, toasts and swapping fragments in the activity's content container. The toolbar
 * code finds the activity's views by id, so the host activity must contain them.
 */
package com.mivafen.ats.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.mivafen.ats.R;
import com.mivafen.ats.widgets.MyTextView;

public abstract class BaseFragment extends Fragment implements View.OnClickListener {
    /**
     * These are the layout ids of known screens; setToolbarTitle compares the inflated layout with
     * them to choose which toolbar parts show and which title is set.
     */
    private final int VEHICLES_LAYOUT = R.layout.fragment_vehicles;
    private final int LOCATION_REPORT_LAYOUT = R.layout.fragment_location_report;
    private final int LOCATION_REPORT_LOCATION_POINTS_LAYOUT = R.layout.fragment_location_report_location_points;
    private final int LOCATION_SHARING_LAYOUT = R.layout.fragment_location_sharing;
    private final int CONTACT_US_LAYOUT = R.layout.fragment_contact_us;
    private final int SELECT_A_VEHICLE = R.layout.fragment_location_report_select_a_vehicle;
    private final int LOCATION_REPORT_MAP = R.layout.fragment_location_report_map;
    private final int MAP = R.layout.fragment_map;

    public static final String FRAGMENT_TAG = "FRAGMENT_TAG";
    private int layout;
    /**
     * Only the latest snackbar is kept; creating a new one replaces this reference without
     * dismissing the old one.
     */
    private Snackbar snackbar;

    /**
     * Called once per onCreateView; a layout that matches none of the constants above gets an
     * empty title.
     */
    protected abstract int getFragmentLayout();

    protected abstract void attachFragmentsViews(View view);

    protected abstract void initFragmentsViews(View view);

    /**
     * Uses indefinite length, so the snackbar stays until it is dismissed here or on pause; it
     * does not appear until showSnackBar is called.
     */
    protected Snackbar getSnackbar(View coordinatorLayout, String message) {
        snackbar = Snackbar
                .make(coordinatorLayout, message, Snackbar.LENGTH_INDEFINITE);
        return snackbar;
    }

    protected void showSnackBar() {
        if (snackbar != null && !snackbar.isShown()) {
            snackbar.show();
        }
    }

    protected void setSnackBarAction(String buttonText, View.OnClickListener onClickListener, int buttonTextColor) {
        if (snackbar != null) {
            snackbar.setActionTextColor(buttonTextColor);
            snackbar.setAction(buttonText, onClickListener);
        }
    }

    public void dismissSnackBar() {
        if (snackbar != null && snackbar.isShown()) {
            snackbar.dismiss();
        }
    }

    public int getStatusBarHeight() {
        int result = 0;
        // Looks up the platform's status bar dimension by name and returns 0 when no such id is
        // found.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public int getActionBarHeight() {
        int actionBarHeight = 0;
        TypedValue tv = new TypedValue();
        // Resolves actionBarSize from the activity theme and converts it to pixels, so 56dp at
        // density 3 gives 168. Returns 0 when the theme lacks it. Needs an attached activity.
        if (getActivity().getTheme().resolveAttribute(R.attr.actionBarSize, tv, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        }
        return actionBarHeight;
    }

    @Override
    public void onPause() {
        // Dismissing here keeps an indefinite snackbar from staying on screen once the fragment is
        // no longer in front.
        dismissSnackBar();
        super.onPause();
    }

    /**
     * Does nothing when the fragment is detached; the flag stays on the activity window until it
     * is cleared with false, even after this fragment leaves.
     */
    public void keepScreenOn(boolean keepOn) {
        Activity activity = getActivity();
        if (activity != null) {
            if (keepOn) {
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Attach runs before the toolbar update and init runs after it, so init can rely on the
        // bound view fields and on a toolbar that already shows this screen.
        final View view = inflater.inflate(layout = getFragmentLayout(), container, false);
        attachFragmentsViews(view);
        setToolbarTitle(layout);
        initFragmentsViews(view);
        return view;
    }

    /**
     * Puts the new fragment into the content container under the shared tag and records the swap
     * on the back stack, so Back returns to this fragment.
     */
    protected void replaceFragment(BaseFragment baseFragment) {
        getFragmentManager()
                .beginTransaction()
                .replace(R.id.fragmentContent, baseFragment, FRAGMENT_TAG)
                .addToBackStack(null)
                .commit();
    }

    public void setToolbarButtonVisible(boolean isVisible) {
        if (getActivity() == null) return;
        MyTextView toolbarButton = getActivity().findViewById(R.id.textViewToolbarButton);
        if (toolbarButton == null) return;
        if (isVisible) {
            toolbarButton.setVisibility(View.VISIBLE);
        } else {
            toolbarButton.setVisibility(View.GONE);
        }
    }

    /**
     * Needs an attached activity that holds the title, settings icon, subtitle and search views;
     * if one is missing, setVisibility throws.
     */
    protected void setToolbarTitle(int layout) {
        MyTextView toolbarText = getActivity().findViewById(R.id.textViewToolbarTitle);
        if (layout == LOCATION_SHARING_LAYOUT) {
            getActivity().findViewById(R.id.imageViewSettingsIconToolbar).setVisibility(View.VISIBLE);
        } else {
            getActivity().findViewById(R.id.imageViewSettingsIconToolbar).setVisibility(View.GONE);
        }
        if (layout == LOCATION_REPORT_LOCATION_POINTS_LAYOUT || layout == LOCATION_REPORT_MAP) {
            getActivity().findViewById(R.id.textViewToolbarSubtitle).setVisibility(View.VISIBLE);
        } else {
            getActivity().findViewById(R.id.textViewToolbarSubtitle).setVisibility(View.GONE);
        }
        if (layout == VEHICLES_LAYOUT) {
            getActivity().findViewById(R.id.toolbarSearch).setVisibility(View.VISIBLE);
        } else {
            getActivity().findViewById(R.id.toolbarSearch).setVisibility(View.GONE);
        }
        // The map screen shows the button with the navigate label. The points screen only changes
        // the label and leaves visibility as it was. The report screen sets its label and shows
        // the button. Every other layout hides it.
        if (layout == MAP) {
            setToolbarButtonVisible(true);
            ((MyTextView) getActivity().findViewById(R.id.textViewToolbarButton)).setText(getString(R.string.navigateToVehicle));
        } else if (layout == LOCATION_REPORT_LOCATION_POINTS_LAYOUT) {
            ((MyTextView) getActivity().findViewById(R.id.textViewToolbarButton)).setText(getString(R.string.mapButton));
        } else if (layout == LOCATION_REPORT_LAYOUT) {
            ((MyTextView) getActivity().findViewById(R.id.textViewToolbarButton)).setText(getString(R.string.reportButton));
            setToolbarButtonVisible(true);
        } else {
            setToolbarButtonVisible(false);
        }

        // Layouts without a case, such as the map and points screens, get an empty title.
        String titleText = "";
        switch (layout) {
            case VEHICLES_LAYOUT:
                titleText = getResources().getString(R.string.fragmentVehiclesToolbarTitleText);
                break;
            case LOCATION_REPORT_LAYOUT:
                titleText = getResources().getString(R.string.fragmentLocationReportToolbarTitleText);
                break;
            case CONTACT_US_LAYOUT:
                titleText = getResources().getString(R.string.fragmentContactUsToolbarTitleText);
                break;
            case LOCATION_SHARING_LAYOUT:
                titleText = getResources().getString(R.string.fragmentLocationSharingToolbarTitleText);
                break;
            case SELECT_A_VEHICLE:
                titleText = getString(R.string.fragmentLocationReportSelect_A_VehicleToolbarTitleText);
                break;
            default:
                break;
        }
        toolbarText.setText(titleText);
    }

    protected void hideKeyboard() {
        Activity activity = getActivity();
        InputMethodManager inputMethodManager =
                (InputMethodManager) activity.getSystemService(
                        Activity.INPUT_METHOD_SERVICE);
        // getCurrentFocus returns null when no view has focus; the caught NullPointerException
        // then leaves the keyboard as it is.
        try {
            inputMethodManager.hideSoftInputFromWindow(
                    activity.getCurrentFocus().getWindowToken(), 0);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    protected void showToast(String text) {
        Toast.makeText(getActivity(), text,
                Toast.LENGTH_LONG).show();
    }
}
