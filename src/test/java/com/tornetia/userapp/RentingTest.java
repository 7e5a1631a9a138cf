package com.tornetia.userapp;

import static com.tornetia.userapp.AppHost.click;
import static com.tornetia.userapp.AppHost.currentFragment;
import static com.tornetia.userapp.AppHost.passTime;
import static com.tornetia.userapp.AppHost.registeredUser;
import static com.tornetia.userapp.AppHost.server;
import static com.tornetia.userapp.AppHost.setLocation;
import static com.tornetia.userapp.AppHost.waitForScreen;
import static com.tornetia.userapp.AppHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.tornetia.userapp.CheckOut.SuccessFragment;
import com.tornetia.userapp.CheckOut.UnlockFragment;
import com.tornetia.userapp.MainActivity.ActiveRentalsFragment;
import com.tornetia.userapp.MainActivity.FindRentalFragment;
import com.tornetia.userapp.MainActivity.MainActivity;
import com.tornetia.userapp.MainActivity.PaymentAndPlanFragment;
import com.tornetia.userapp.MainActivity.RentFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RentingTest {

    static final double MAIN_STREET_LAT = 40.7128, MAIN_STREET_LON = -74.0060;

    static Map<String, Marker> markers(MainActivity activity) {
        FindRentalFragment find = (FindRentalFragment) currentFragment(activity);
        MapFragment mapFragment = (MapFragment) find.getChildFragmentManager().findFragmentById(R.id.mapFragment);
        Map<String, Marker> byTitle = new HashMap<>();
        GoogleMap[] map = new GoogleMap[1];
        mapFragment.getMapAsync(m -> map[0] = m);
        waitUntil(() -> map[0] != null, 2000);
        for (Marker marker : map[0].getMarkers()) {
            byTitle.put(marker.getTitle(), marker);
        }
        return byTitle;
    }

    /** A rider with a plan and a card, at Main Street, on the find-a-bike screen. */
    static MainActivity riderAtMainStreet(String phone) {
        setLocation(MAIN_STREET_LAT, MAIN_STREET_LON);
        MainActivity activity = PaymentTest.riderWithPlan(phone, "ada@example.com");
        activity.result.setSelection(1, true);
        waitForScreen(activity, FindRentalFragment.class);
        return activity;
    }

    /** Opens the rent screen and lets the scanner hear the lock until the bike is listed. */
    static GridView bikeListed(MainActivity activity, FakeLock lock) {
        click(activity, R.id.button);
        waitForScreen(activity, RentFragment.class);
        GridView bikes = currentFragment(activity).getView().findViewById(R.id.bikesGridView);
        for (int i = 0; i < 12 && (bikes.getAdapter() == null || bikes.getAdapter().getCount() == 0); i++) {
            passTime(2);
            lock.advertise();
            waitUntil(() -> false, 50);
        }
        return bikes;
    }

    @Test
    public void stationsShowOnTheMapByAvailabilityAndTheBannerAsksForAPlan() {
        MainActivity activity = registeredUser("5550005001", "ada@example.com");
        assertTrue(waitUntil(() -> markers(activity).size() == 3, 5000));
        Map<String, Marker> markers = markers(activity);
        assertEquals(BitmapDescriptorFactory.fromResource(R.drawable.good_map_icon), markers.get("Main Street").getIcon());
        assertEquals(BitmapDescriptorFactory.fromResource(R.drawable.full_map_icon), markers.get("City Park").getIcon());
        assertEquals(BitmapDescriptorFactory.fromResource(R.drawable.empty_map_icon), markers.get("Harbor View").getIcon());

        View banner = currentFragment(activity).getView().findViewById(R.id.alertView);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals("Riding plan invalid", ((TextView) banner.findViewById(R.id.alertTextView)).getText().toString());
        Button rent = currentFragment(activity).getView().findViewById(R.id.button);
        assertEquals("Get Started", rent.getText().toString());
        rent.performClick();
        assertTrue(waitForScreen(activity, PaymentAndPlanFragment.class));
    }

    @Test
    public void longPressOnAScannedBikeUnlocksItAndOpensARental() throws Exception {
        MainActivity activity = riderAtMainStreet("5550005002");
        FakeLock lock = new FakeLock("C0:FF:EE:00:00:01", 101, "000102030405060708090A0B0C0D0E0F");
        GridView bikes = bikeListed(activity, lock);
        assertEquals(1, bikes.getAdapter().getCount());
        View bike = bikes.getAdapter().getView(0, null, bikes);
        assertEquals("101", ((TextView) bike.findViewById(R.id.bikeNumberTv)).getText().toString());

        bike.performLongClick();
        assertTrue(waitUntil(() -> currentFragment(activity) instanceof UnlockFragment, 10000));
        assertTrue(lock.openAndRelease());
        assertTrue(waitForScreen(activity, SuccessFragment.class));
        passTime(5);
        assertTrue(waitForScreen(activity, ActiveRentalsFragment.class));
        ListView rentals = currentFragment(activity).getView().findViewById(R.id.listView);
        assertTrue(waitUntil(() -> rentals.getAdapter() != null && rentals.getAdapter().getCount() == 1, 5000));
        assertEquals(1, new DatabaseManager(activity).getActiveRentals().size());
    }
}
