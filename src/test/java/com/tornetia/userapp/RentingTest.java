/*
 * Runs the rider app end to end under Robolectric, covering stations on the map, finding a bike by
 * its Bluetooth advertisement, the unlock checkout, cable unlocks, ending a rental by docking,
 * rental history charges, the help page and station geofences. The static helpers build on one
 * another. riderAtMainStreet puts a rider with a plan on the find screen. bikeListed passes app
 * time and has a FakeLock advertise until the rent grid lists it. rentBike runs a checkout through
 * to an open rental, and dockAndReport ends that rental. Timers in the app only fire when a test
 * calls passTime or, for history, moves the server clock, so these steps come in a fixed order.
 */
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
import static org.junit.Assert.assertFalse;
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
import com.tornetia.userapp.BLEScanner.GeofenceTransitionsIntentService;
import com.tornetia.userapp.DatabaseObjects.UserPlan;
import com.tornetia.userapp.MainActivity.ActiveRentalsFragment;
import com.tornetia.userapp.MainActivity.HelpFragment;
import com.tornetia.userapp.MainActivity.RentalHistoryFragment;
import com.tornetia.userapp.MainActivity.FindRentalFragment;
import com.tornetia.userapp.MainActivity.MainActivity;
import com.tornetia.userapp.MainActivity.PaymentAndPlanFragment;
import com.tornetia.userapp.MainActivity.RentFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RentingTest {

    /** About 30 m from the Main Street station. */
    static final double MAIN_STREET_LAT = 40.7130, MAIN_STREET_LON = -74.0058;

    /**
     * Collects the map's markers keyed by title, and a repeated title keeps the last marker. The
     * current screen must be FindRentalFragment, or the cast fails. Each call asks the map again,
     * so a caller that polls it inside waitUntil sees the markers as they change.
     */
    static Map<String, Marker> markers(MainActivity activity) {
        FindRentalFragment find = (FindRentalFragment) currentFragment(activity);
        MapFragment mapFragment = (MapFragment) find.getChildFragmentManager().findFragmentById(R.id.mapFragment);
        Map<String, Marker> byTitle = new HashMap<>();
        // A one-slot array lets the async callback hand the map out of the lambda, because a
        // lambda can only capture effectively final locals. The wait below gives the callback up
        // to 2 seconds.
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
        // The location is set first, so the activity built next starts out at Main Street.
        setLocation(MAIN_STREET_LAT, MAIN_STREET_LON);
        MainActivity activity = PaymentTest.riderWithPlan(phone, "ada@example.com");
        // Drawer item 1 is the find screen, as the wait below checks. Passing true fires the
        // drawer's click handling as a tap would.
        activity.result.setSelection(1, true);
        waitForScreen(activity, FindRentalFragment.class);
        return activity;
    }

    /** Opens the rent screen and lets the scanner hear the lock until the bike is listed. */
    static GridView bikeListed(MainActivity activity, FakeLock lock) {
        // The rent button is pressed only when the rent screen is not already showing, so callers
        // may start from either screen.
        if (!(currentFragment(activity) instanceof RentFragment)) {
            click(activity, R.id.button);
            waitForScreen(activity, RentFragment.class);
        }
        GridView bikes = currentFragment(activity).getView().findViewById(R.id.bikesGridView);
        // Runs up to 12 rounds, each passing 2 seconds, sending one advertisement and waiting 50
        // ms, so at most 24 seconds of app time go by. It stops as soon as the adapter has a row.
        // The grid is returned either way, so callers check the count themselves.
        for (int i = 0; i < 12 && (bikes.getAdapter() == null || bikes.getAdapter().getCount() == 0); i++) {
            passTime(2);
            lock.advertise();
            // The condition never holds, so this call only spends the 50 ms.
            waitUntil(() -> false, 50);
        }
        return bikes;
    }

    @Test
    public void stationsShowOnTheMapByAvailabilityAndTheBannerAsksForAPlan() throws Exception {
        MainActivity activity = registeredUser("5550005001", "ada@example.com");
        // Three stations are expected, and each poll rebuilds the marker map.
        assertTrue(waitUntil(() -> markers(activity).size() == 3, 5000));
        Map<String, Marker> markers = markers(activity);
        assertEquals(BitmapDescriptorFactory.fromResource(R.drawable.good_map_icon), markers.get("Main Street").getIcon());
        assertEquals(BitmapDescriptorFactory.fromResource(R.drawable.full_map_icon), markers.get("City Park").getIcon());
        assertEquals(BitmapDescriptorFactory.fromResource(R.drawable.empty_map_icon), markers.get("Harbor View").getIcon());

        // A bike moved from City Park to Harbor View shows on the next refresh (ten seconds after the
        // screen opens, then every minute).
        java.net.HttpURLConnection move = (java.net.HttpURLConnection) new java.net.URL(
                "http://127.0.0.1:8089/api/rental/return/scan/").openConnection();
        // setDoOutput makes HttpURLConnection send a POST carrying the body written next.
        move.setDoOutput(true);
        move.getOutputStream().write("{\"stationId\": 3, \"locks\": [{\"mac\": \"C0:FF:EE:00:00:08\"}]}".getBytes());
        // getResponseCode sends the request and waits for the server's answer.
        assertEquals(200, move.getResponseCode());
        // The 15-second bound covers the first refresh, which comes ten seconds after the screen
        // opened.
        assertTrue(waitUntil(() -> BitmapDescriptorFactory.fromResource(R.drawable.good_map_icon)
                .equals(markers(activity).get("Harbor View").getIcon()), 15000));

        // A rider from registeredUser has no plan, so the banner is up and the main button leads
        // to the plan screen.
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
        click(activity, R.id.button);
        waitForScreen(activity, RentFragment.class);
        // Until the scanner has run two cycles, the spinner shows alone.
        View rent = currentFragment(activity).getView();
        // These are checked before any advertisement: the spinner is up and the no-bikes view is
        // hidden.
        assertEquals(View.VISIBLE, rent.findViewById(R.id.loadingLayout).getVisibility());
        assertEquals(View.GONE, rent.findViewById(R.id.noBikesLayout).getVisibility());
        // The rider is already on the rent screen, so bikeListed only advertises until the bike
        // shows.
        GridView bikes = bikeListed(activity, lock);
        assertEquals(1, bikes.getAdapter().getCount());
        // Builds row 0 straight from the adapter. Its number text is the lock's bike number, 101.
        View bike = bikes.getAdapter().getView(0, null, bikes);
        assertEquals("101", ((TextView) bike.findViewById(R.id.bikeNumberTv)).getText().toString());

        bike.performLongClick();
        // A button release before the unlock code was sent doesn't end the checkout.
        assertTrue(waitUntil(lock::connected, 5000));
        // The lock is released as soon as it is connected, which is before the unlock code
        // arrives, so the checkout must carry on to UnlockFragment.
        lock.release();
        // The condition holds at once, so the screen check below runs right after the early
        // release.
        waitUntil(() -> true, 0);
        assertFalse(currentFragment(activity) instanceof SuccessFragment);
        assertTrue(waitUntil(() -> currentFragment(activity) instanceof UnlockFragment, 10000));
        assertTrue(lock.openAndRelease());
        assertTrue(waitForScreen(activity, SuccessFragment.class));
        // Five seconds of app time move the success screen on to the active rentals list.
        passTime(5);
        assertTrue(waitForScreen(activity, ActiveRentalsFragment.class));
        ListView rentals = currentFragment(activity).getView().findViewById(R.id.listView);
        assertTrue(waitUntil(() -> rentals.getAdapter() != null && rentals.getAdapter().getCount() == 1, 5000));
        // The open rental must also be stored in the local database, not only shown in the list.
        assertEquals(1, new DatabaseManager(activity).getActiveRentals().size());
    }

    /** J20 up to the open rental; the rider ends on the active rentals screen. */
    static void rentBike(MainActivity activity, FakeLock lock) throws Exception {
        // No step is asserted here, and callers check the outcome. The lock must answer, and the
        // rider must be on the find or rent screen.
        GridView bikes = bikeListed(activity, lock);
        bikes.getAdapter().getView(0, null, bikes).performLongClick();
        waitUntil(() -> currentFragment(activity) instanceof UnlockFragment, 10000);
        lock.openAndRelease();
        waitForScreen(activity, SuccessFragment.class);
        passTime(5);
        waitForScreen(activity, ActiveRentalsFragment.class);
    }

    /** The bike goes back into a dock near the rider, whose phone's scanner hears and reports it. */
    static void dockAndReport(FakeLock lock, String phone) {
        lock.dock();
        // Runs up to 10 rounds of one advertisement, 2 seconds of app time and a 200 ms poll of
        // the server, and stops once the rider has no open rental. A timeout does not fail here,
        // so callers assert the count.
        for (int i = 0; i < 10 && server().openRentals(phone) > 0; i++) {
            lock.advertise();
            passTime(2);
            waitUntil(() -> server().openRentals(phone) == 0, 200);
        }
    }

    static ListView listShown(MainActivity activity, int rows) {
        ListView list = currentFragment(activity).getView().findViewById(R.id.listView);
        // Waits up to 5 seconds for the list to be visible with exactly the given number of rows.
        // The list is returned even if that never happens.
        waitUntil(() -> list.getVisibility() == View.VISIBLE && list.getAdapter() != null && list.getAdapter().getCount() == rows, 5000);
        return list;
    }

    @Test
    public void lockThatDoesNotAnswerFailsWithTheBluetoothMessage() {
        MainActivity activity = riderAtMainStreet("5550005003");
        FakeLock lock = new FakeLock("C0:FF:EE:00:00:02", 102, "101112131415161718191A1B1C1D1E1F");
        // The lock stays silent, so the checkout can only end by giving up.
        lock.answers = false;
        GridView bikes = bikeListed(activity, lock);
        bikes.getAdapter().getView(0, null, bikes).performLongClick();
        // Forty-five seconds of app time take the checkout past its wait. The rider is then back
        // on the rent screen with the Bluetooth toast, and no rental exists on the server.
        passTime(45);
        assertTrue(waitForScreen(activity, RentFragment.class));
        assertEquals("There was a Bluetooth error. Please try again.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, server().openRentals("5550005003"));
    }

    @Test
    public void rentButtonWithoutAPrimaryPlanAsksForOne() {
        MainActivity activity = PaymentTest.riderWithPlan("5550005004", "ada@example.com", "staff");
        server().adminPlanDecision("5550005004", PaymentTest.userPlan(activity, 4).getId(), true);
        // The fresh launch starts from the plans as the server now holds them, after its decision
        // on the rider's plan.
        MainActivity relaunched = AppHost.launch();
        waitForScreen(relaunched, FindRentalFragment.class);
        // Only the staff plan is valid now, and it is not the primary one.
        click(relaunched, R.id.button);
        assertTrue(AppHost.dialogTitled("No primary plan") != null);
    }

    @Test
    public void cableLockOfAnActiveRentalIsUnlocked() throws Exception {
        MainActivity activity = riderAtMainStreet("5550005005");
        FakeLock lock = new FakeLock("C0:FF:EE:00:00:03", 103, "202122232425262728292A2B2C2D2E2F");
        rentBike(activity, lock);
        ListView rentals = listShown(activity, 1);
        // The row's unlock button starts a cable unlock, which the wait recognizes by the
        // cableUnlock argument.
        rentals.getAdapter().getView(0, null, rentals).findViewById(R.id.unlockButton).performClick();
        assertTrue(waitUntil(() -> currentFragment(activity) instanceof UnlockFragment
                && currentFragment(activity).getArguments().getBoolean("cableUnlock"), 10000));
        // The lock opens, then drops the link before it reports the release.
        assertTrue(lock.open());
        lock.dropLink();
        // Success is still reached even though the link dropped before the release was reported.
        assertTrue(waitForScreen(activity, SuccessFragment.class));
        passTime(5);
        assertTrue(waitForScreen(activity, ActiveRentalsFragment.class));
        // A cable unlock leaves the rental open.
        assertEquals(1, server().openRentals("5550005005"));
    }

    @Test
    public void dockedLockIsReportedAndItsRentalEnds() throws Exception {
        MainActivity activity = riderAtMainStreet("5550005006");
        FakeLock lock = new FakeLock("C0:FF:EE:00:00:04", 104, "303132333435363738393A3B3C3D3E3F");
        rentBike(activity, lock);
        assertEquals(1, server().openRentals("5550005006"));
        dockAndReport(lock, "5550005006");
        assertEquals(0, server().openRentals("5550005006"));
    }

    @Test
    public void activeRentalsHelpAndRefreshOnTheRentalEndedPush() throws Exception {
        MainActivity activity = riderAtMainStreet("5550005007");
        FakeLock lock = new FakeLock("C0:FF:EE:00:00:05", 105, "404142434445464748494A4B4C4D4E4F");
        rentBike(activity, lock);
        listShown(activity, 1);
        click(activity, R.id.incorrectInfo);
        // The help dialog loads its page through loadDataWithBaseURL, so the check reads the data
        // passed there.
        android.webkit.WebView help = AppHost.topDialog().findViewById(R.id.webView);
        assertTrue(org.robolectric.Shadows.shadowOf(help).getLastLoadDataWithBaseURL().data.contains("Incorrect information?"));
        AppHost.topDialog().dismiss();

        // A reload that fails hides the list; the next one brings the rental back into view.
        server().setOffline(true);
        // The finally brings the server back online even if the wait fails, so later steps and
        // tests find it up.
        try {
            // With the server offline, the reload that the push starts fails, and the no-rentals
            // view shows.
            ApprovalTest.push("RENTAL_ENDED", 0);
            assertTrue(waitUntil(() -> currentFragment(activity).getView().findViewById(R.id.noRentalsLayout).getVisibility() == View.VISIBLE, 5000));
        } finally {
            server().setOffline(false);
        }
        // With the server online again, the same push reloads the list and the rental row returns.
        ApprovalTest.push("RENTAL_ENDED", 0);
        assertTrue(waitUntil(() -> listShown(activity, 1).isShown(), 5000));

        dockAndReport(lock, "5550005007");
        // The rental has now ended on the server, so the push's reload leaves the list empty.
        ApprovalTest.push("RENTAL_ENDED", 0);
        assertTrue(waitUntil(() -> currentFragment(activity).getView().findViewById(R.id.noRentalsLayout).getVisibility() == View.VISIBLE, 5000));
    }

    @Test
    public void historyShowsEachRentalWithItsCharge() throws Exception {
        MainActivity activity = riderAtMainStreet("5550005008");
        FakeLock lock = new FakeLock("C0:FF:EE:00:00:06", 106, "505152535455565758595A5B5C5D5E5F");
        // Two rides returned 25 days apart, on 12/17/26 09:58 and 01/11/27 10:00 UTC.
        server().setClock(new java.util.Date(1797501480000L - 45 * 60000));
        // Each clock is set back from its return time by the ride's length. Advancing by 45 and
        // then 10 minutes therefore lands each return at the time named above.
        rentBike(activity, lock);
        server().advanceClock(45);
        dockAndReport(lock, "5550005008");
        server().setClock(new java.util.Date(1799661600000L - 10 * 60000));
        // rentBike leaves the rider on active rentals, so this goes back to the find screen. The
        // same lock can be rented again because it was docked.
        activity.result.setSelection(1, true);
        waitForScreen(activity, FindRentalFragment.class);
        rentBike(activity, lock);
        server().advanceClock(10);
        dockAndReport(lock, "5550005008");
        activity.result.setSelection(6, true);
        waitForScreen(activity, RentalHistoryFragment.class);
        ListView history = listShown(activity, 2);
        // Row 0 is the 45-minute ride. Taking the free 30 minutes off leaves 15 minutes, which is
        // billed as one $2.00 half hour.
        View row = history.getAdapter().getView(0, null, history);
        assertEquals("106", ((TextView) row.findViewById(R.id.bikeIdTextView)).getText().toString());
        // 45 minutes of the monthly pass: the first half hour is free, then $2.00 a half hour.
        assertEquals("$2", ((TextView) row.findViewById(R.id.charge)).getText().toString());
        // The rides are listed in the order they were returned.
        row = history.getAdapter().getView(1, null, history);
        // The 10-minute ride stays inside the free half hour.
        assertEquals("Free", ((TextView) row.findViewById(R.id.charge)).getText().toString());
    }

    @Test
    public void helpScreenShowsTheHelpPage() {
        MainActivity activity = registeredUser("5550005009", "ada@example.com");
        activity.result.setSelection(7, true);
        assertTrue(waitForScreen(activity, HelpFragment.class));
        android.webkit.WebView page = currentFragment(activity).getView().findViewById(R.id.helpWebView);
        assertEquals("file:///android_asset/help_content.html", org.robolectric.Shadows.shadowOf(page).getLastLoadedUrl());
    }

    /** The next start of the service that Play services' geofence pending intent names. */
    static android.content.Intent geofenceServiceStarted() {
        // Polls up to 50 times, 100 ms apart, so about 5 seconds in all. getNextStartedService
        // takes each start off the queue, so starts of other services are dropped along the way. A
        // null result means no geofence start came in that span.
        android.content.Intent fired = null;
        for (int i = 0; i < 50 && fired == null; i++) {
            waitUntil(() -> false, 100);
            fired = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (fired != null && !fired.getComponent().getClassName().endsWith("GeofenceTransitionsIntentService")) {
                fired = null;
            }
        }
        return fired;
    }

    @Test
    public void enteringAStationFenceSetsTheCurrentStation() throws Exception {
        setLocation(MAIN_STREET_LAT, MAIN_STREET_LON);
        MainActivity activity = registeredUser("5550005010", "ada@example.com");
        android.content.Intent fired = geofenceServiceStarted();
        // The find screen still hears fence changes after the app was paused and resumed.
        AppHost.lastController.pause().resume();
        // The system runs the service that Play services' pending intent names.
        org.robolectric.Robolectric.buildIntentService(GeofenceTransitionsIntentService.class, fired).create().startCommand(0, 1);
        // Both the activity and the find screen must report station 1.
        assertTrue(waitUntil(() -> activity.getCurrentStationId() == 1
                && ((FindRentalFragment) currentFragment(activity)).currentStationId == 1, 5000));

        // The daily station refresh registers each station's fence once.
        activity.locationTracker.downloadStations();
        fired = geofenceServiceStarted();
        assertEquals(1, com.google.android.gms.location.GeofencingEvent.fromIntent(fired).getTriggeringGeofences().size());
    }

    @Test
    public void destroyedScannerServiceStopsScanningAndTheDailyStationRefresh() {
        setLocation(MAIN_STREET_LAT, MAIN_STREET_LON);
        // Called only for what it sets up; its result is unused.
        server();
        android.app.Application app = AppHost.freshProcess();
        org.robolectric.android.controller.ServiceController<com.tornetia.userapp.BLEScanner.ScannerService> service =
                org.robolectric.Robolectric.buildService(com.tornetia.userapp.BLEScanner.ScannerService.class).create();
        // Drains any geofence start queued before the destroy, so the final check sees only later
        // ones.
        geofenceServiceStarted();
        service.destroy();
        // A scan start sent after the destroy must leave no LE scan callback registered.
        android.support.v4.content.LocalBroadcastManager.getInstance(app).sendBroadcast(
                new android.content.Intent(com.tornetia.userapp.BLEScanner.BLEScanner.SCAN_START));
        waitUntil(() -> false, 100);
        assertTrue(org.robolectric.Shadows.shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
        // A day on, no stations are fetched and no fences are registered.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofDays(1).plusMinutes(1));
        assertEquals(null, geofenceServiceStarted());
    }
}
