/*
 * Main screen that hosts one content fragment under a navigation drawer. Drawer items and the
 * first launch go through setFragment, which replaces the content container, tags the new fragment
 * with BaseFragment.FRAGMENT_TAG and adds each transaction to the back stack. After each
 * back-stack change, onBackStackChanged looks up the fragment by that shared tag and, for detail
 * fragments, swaps the drawer indicator for a custom back view. A back press closes the drawer
 * first, then pops the stack, and finishes the activity only when a single entry remains.
 */
package com.mivafen.ats.activities;

import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.navigation.NavigationView;
import com.mivafen.ats.R;
import com.mivafen.ats.engines.RequestEngine;
import com.mivafen.ats.fragments.BaseFragment;
import com.mivafen.ats.fragments.ContactUsFragment;
import com.mivafen.ats.fragments.LocationReportFragment;
import com.mivafen.ats.fragments.LocationReportLocationPointsFragment;
import com.mivafen.ats.fragments.LocationReportMapFragment;
import com.mivafen.ats.fragments.LocationReportVehiclesListFragment;
import com.mivafen.ats.fragments.LocationSharingFragment;
import com.mivafen.ats.fragments.MapFragment;
import com.mivafen.ats.fragments.VehiclesFragment;
import com.mivafen.ats.models.CurrentUser;
import com.mivafen.ats.widgets.MyTextView;

public class MainActivity extends BaseActivity implements
        DrawerLayout.DrawerListener,
        FragmentManager.OnBackStackChangedListener {

    private DrawerLayout drawer;
    private Toolbar toolbar;
    private NavigationView navView;
    private View toolbarBack;
    private ActionBarDrawerToggle toggle;
    /**
     * These names must stay compile-time constants because setFragment uses them as switch case
     * labels.
     */
    private final String FRAGMENT_CONTACT_US = "FRAGMENT_CONTACT_US";
    private final String FRAGMENT_LOCATION_SHARING = "FRAGMENT_LOCATION_SHARING";
    private final String FRAGMENT_LOCATION_REPORT = "FRAGMENT_LOCATION_REPORT";
    private final String FRAGMENT_VEHICLES = "FRAGMENT_VEHICLES";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs after super.onCreate, so initViews has already registered the back-stack
        // listener before the first fragment is added. A recreated activity gets its fragments
        // and back stack back from the saved state.
        if (savedInstanceState == null) setFragment(FRAGMENT_VEHICLES);
    }

    @Override
    protected void attachViews() {
        navView = findViewById(R.id.nav_view);
        toolbar = findViewById(R.id.toolbar);
        drawer = findViewById(R.id.drawer_layout);
        toolbarBack = findViewById(R.id.toolbarBack);
    }

    @Override
    protected void initViews() {
        setSupportActionBar(toolbar);
        // getSupportActionBar is only non-null after setSupportActionBar above, so these two lines
        // must stay in this order.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toggle = new ActionBarDrawerToggle(this, drawer, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        // The toggle is registered as a drawer listener to animate the indicator.
        // addDrawerListener below adds this activity as a second listener so onDrawerOpened can
        // hide the keyboard.
        drawer.setDrawerListener(toggle);
        // syncState aligns the indicator with the drawer's current open or closed state.
        toggle.syncState();
        drawer.addDrawerListener(this);

        findViewById(R.id.imageViewSettingsIconToolbar).setVisibility(View.GONE);

        setupNavViewItemsClick();
        setupNavViewCurrentUserName();

        getSupportFragmentManager().addOnBackStackChangedListener(this);
        // The custom back view reuses onBackPressed through onClick.
        toolbarBack.setOnClickListener(this);
    }

    private void setupNavViewCurrentUserName() {
        MyTextView navViewTextViewRealName = navView.findViewById(R.id.navViewTextViewRealName);
        MyTextView navViewTextViewCustomerTitle = navView.findViewById(R.id.navViewTextViewCustomerTitle);
        navViewTextViewCustomerTitle.setText(CurrentUser.getInstance(this).getCustomerTitle());
        navViewTextViewRealName.setText(CurrentUser.getInstance(this).getUserName());
    }

    private void setupNavViewItemsClick() {
        navView.findViewById(R.id.navViewLayoutVehicles).setOnClickListener(this);
        navView.findViewById(R.id.navViewLayoutLocationReport).setOnClickListener(this);
        navView.findViewById(R.id.navViewLayoutLocationSharing).setOnClickListener(this);
        navView.findViewById(R.id.navViewLayoutLogout).setOnClickListener(this);
        navView.findViewById(R.id.navViewLayoutContactUs).setOnClickListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu is inflated, so the toolbar shows no option items; returning true still lets the
        // menu be displayed.
        return true;
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            // The first fragment is itself on the back stack, so one entry means only it is left,
            // and popping it would empty the container; hence the activity finishes. Example:
            // Vehicles then Location Report gives two entries, so the first back press pops to
            // Vehicles and the second finishes.
            if (getSupportFragmentManager().getBackStackEntryCount() != 1) {
                getSupportFragmentManager().popBackStack();
            } else {
                finish();
            }
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Home goes through the same back logic, and with no return here the method continues to
        // the checks below.
        if (id == android.R.id.home)
            onBackPressed();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void closeDrawerLayout() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Gravity.START closes the drawer on the start edge, the same one onBackPressed checks
        // with GravityCompat.START.
        drawer.closeDrawer(Gravity.START);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.navViewLayoutVehicles:
                setFragment(FRAGMENT_VEHICLES);
                closeDrawerLayout();
                break;
            case R.id.navViewLayoutLocationReport:
                setFragment(FRAGMENT_LOCATION_REPORT);
                closeDrawerLayout();
                break;
            case R.id.navViewLayoutLocationSharing:
                setFragment(FRAGMENT_LOCATION_SHARING);
                closeDrawerLayout();
                break;
            case R.id.navViewLayoutContactUs:
                setFragment(FRAGMENT_CONTACT_US);
                closeDrawerLayout();
                break;
            case R.id.navViewLayoutLogout:
                // Logout only sends the request with the stored session id and closes the drawer;
                // no navigation happens here.
                RequestEngine.getInstance(this, this).makeLogoutRequest(CurrentUser.getInstance(this).getSessionId());
                closeDrawerLayout();
                break;
            case R.id.toolbarBack:
                onBackPressed();
                break;
        }
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {

    }

    @Override
    public void onDrawerOpened(View drawerView) {
        // Opening the drawer dismisses any soft keyboard left open by the content fragment.
        hideKeyboard();
    }

    @Override
    public void onDrawerClosed(View drawerView) {

    }

    @Override
    public void onDrawerStateChanged(int newState) {

    }

    public void setFragment(String fragmentType) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

        // An unknown type leaves fragment null, and the method then does nothing.
        BaseFragment fragment = null;
        switch (fragmentType) {
            case FRAGMENT_VEHICLES:
                fragment = VehiclesFragment.newInstance();
                break;
            case FRAGMENT_LOCATION_REPORT:
                fragment = LocationReportFragment.newInstance();
                break;
            case FRAGMENT_LOCATION_SHARING:
                fragment = LocationSharingFragment.newInstance();
                break;
            case FRAGMENT_CONTACT_US:
                fragment = ContactUsFragment.newInstance();
                break;
        }
        if (fragment != null)
            fragmentTransaction.replace(R.id.fragmentContent, fragment, BaseFragment.FRAGMENT_TAG).addToBackStack(null).commit();
    }

    private void showBackButtonInToolbar(boolean flag) {
        // true hides the toggle's drawer icon and shows the custom back view; false restores the
        // icon and hides the view.
        if (flag) {
            toolbarBack.setVisibility(View.VISIBLE);
            toggle.setDrawerIndicatorEnabled(false);
        } else {
            toolbarBack.setVisibility(View.GONE);
            toggle.setDrawerIndicatorEnabled(true);
        }
    }

    @Override
    public void onBackStackChanged() {
        Fragment currentFragment = getSupportFragmentManager().findFragmentByTag(BaseFragment.FRAGMENT_TAG);
        // A missing or not-visible fragment leaves the toolbar as it was.
        if (currentFragment != null && currentFragment.isVisible()) {
            // Only these four types show the back view; any other tagged fragment gets the drawer
            // icon back.
            if (currentFragment instanceof MapFragment ||
                    currentFragment instanceof LocationReportLocationPointsFragment ||
                    currentFragment instanceof LocationReportMapFragment ||
                    currentFragment instanceof LocationReportVehiclesListFragment)
                showBackButtonInToolbar(true);
            else
                showBackButtonInToolbar(false);
        }
    }

    @Override
    int getLayout() {
        return R.layout.activity_main;
    }
}
