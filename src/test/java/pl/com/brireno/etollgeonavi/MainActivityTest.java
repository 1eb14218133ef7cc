/*
 * Drives MainActivity under Robolectric against a real loopback TrackingServer whose JSON data
 * file each test rewrites, so every fetch goes through NetworkUtils over HTTP. Each test starts
 * with launch, which seeds the saved-car preferences and lets the app's own first fetch fail
 * against a closed port. Only then does launch point the "etoll.server" property at the server.
 * Answers arrive on background threads, so checks that depend on them poll with waitFor, which
 * idles the main looper between tries. run instead advances the looper's clock so that timers
 * fire.
 */
package pl.com.brireno.etollgeonavi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * TrackingServer reads this file again on every request, so overwriting it with vehicles or
     * answer changes the next fetch's answer without a restart.
     */
    private Path data;
    private TrackingServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void startServer() throws Exception {
        data = folder.newFile("vehicles.json").toPath();
        // Car 1001 carries every field the status screen shows, with tg 300 s old and tp 600 s
        // old; the status test sees these as "(5 min)" on the GPS time and "(10 min)" on the PUESC
        // time. Car 2002 has only a company, Cargo, and a recent tg.
        vehicles("{\"id\":\"1001\",\"pin\":\"1234\",\"nrrej\":\"WX 1\",\"fi\":\"Trans\",\"tg\":\"" + ago(300)
                + "\",\"tp\":\"" + ago(600) + "\",\"puescOK\":1,\"ruch\":1,\"i\":7,\"zas\":24.6,\"zasOK\":1,"
                + "\"bat\":4.05,\"batOK\":0,\"gsm\":21,\"gsmOK\":1,\"sat\":11,\"gpsOK\":1,\"saldo\":152.5}",
                "{\"id\":\"2002\",\"pin\":\"4321\",\"nrrej\":\"WX 2\",\"fi\":\"Cargo\",\"tg\":\"" + ago(60) + "\"}");
        server = new TrackingServer(0, data);
    }

    @After
    public void stopServer() {
        server.stop();
        // Removed so that nothing later in this JVM is sent to the stopped server.
        System.clearProperty("etoll.server");
    }

    private void vehicles(String... json) throws Exception {
        Files.write(data, ("[" + String.join(",", json) + "]").getBytes(StandardCharsets.UTF_8));
    }

    /** Makes the stand-in answer car 1001 with this company, a tg this many seconds old and these fields. */
    private void answer(String fi, long tgAgo, String fields) throws Exception {
        // The company doubles as a marker: refresh waits until text_firma shows it, so answers
        // given in a loop each need a different fi. PIN 1234 matches the car the tests save.
        vehicles("{\"id\":\"1001\",\"pin\":\"1234\",\"fi\":\"" + fi + "\",\"tg\":\"" + ago(tgAgo) + "\"" + fields + "}");
    }

    /** A local "yyyy-MM-dd HH:mm:ss" time this many seconds ago (negative: ahead). */
    private static String ago(long seconds) {
        // Uses the JVM's default zone, so a test that changes that zone changes what this returns;
        // for example, ago(300) at 12:00:00 gives that day's 11:55:00.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                .format(new Date(System.currentTimeMillis() - seconds * 1000));
    }

    private static String deadServer() throws Exception {
        // Binding port 0 reserves a free port, and closing the socket on return leaves nothing
        // listening there, so requests to that address fail to connect.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return "http://localhost:" + socket.getLocalPort() + "/";
        }
    }

    private static SharedPreferences preferences() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("etoll_setings", Context.MODE_PRIVATE);
    }

    private static String[][] savedCars() {
        // The "cars" preference holds the whole list as JSON, each row being ID, PIN and the name
        // shown.
        return new Gson().fromJson(preferences().getString("cars", ""), String[][].class);
    }

    /**
     * Launches the app with these saved cars (none: a first start). Its own first fetch, made
     * from the Timer's thread, finds no server; then the app is pointed at the stand-in.
     */
    private void launch(int setCar, String[]... cars) throws Exception {
        // With no cars nothing is written, which is how a first start is set up; commit writes
        // before the activity is built.
        if (cars.length > 0) {
            preferences().edit().putString("cars", new Gson().toJson(cars)).putInt("setCar", setCar).commit();
        }
        System.setProperty("etoll.server", deadServer());
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Waiting for this error makes sure the app's own first fetch is over before the real
        // address is set, so its late answer cannot overwrite what a test does next.
        waitFor(() -> "Connection problem".equals(text(R.id.text_errMessage)));
        System.setProperty("etoll.server", server.url());
    }

    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 tries 20 ms apart, about ten seconds of real time. The sleep sits in the
        // update clause, so a met condition returns without a last sleep.
        for (int tries = 0; tries < 500; tries++, Thread.sleep(20)) {
            // Runs work posted to the main thread, such as the UI updates that follow an answer
            // from a background thread.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
        }
        throw new AssertionError("timed out");
    }

    /** Lets the app's clock run, so that timers tick and the views are laid out. */
    private static void run(long millis) {
        // Advances the main looper's clock and runs every message due within that span, without
        // waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return String.valueOf(((TextView) view(id)).getText());
    }

    private int color(int id) {
        return ((TextView) view(id)).getCurrentTextColor();
    }

    private int resourceColor(int colorId) {
        // Resolves the resource to an ARGB value, comparable with getCurrentTextColor and
        // ColorDrawable colours.
        return activity.getColor(colorId);
    }

    private void click(int id) {
        view(id).performClick();
    }

    private void refresh(String expectedFirma) throws InterruptedException {
        click(R.id.btn_nrRej);
        // The company text is the only sign that the answer has been shown, so the expected
        // company must differ from the one already on screen, or this returns at once.
        waitFor(() -> expectedFirma.equals(text(R.id.text_firma)));
    }

    private View row(int position) {
        // Opens the settings screen when it is hidden and lets it lay out, since a ListView has
        // child views only after layout. getChildAt then counts from the first visible row.
        if (view(R.id.ekran2).getVisibility() != View.VISIBLE) {
            click(R.id.btn_settings);
        }
        run(100);
        return ((ListView) view(R.id.car_list_view)).getChildAt(position);
    }

    private String visibleScreens() {
        String shown = "";
        // One digit per screen in order, so "0100" means only ekran2, the screen with the car
        // list, is shown.
        for (int id : new int[] {R.id.ekran1, R.id.ekran2, R.id.ekran3, R.id.ekran4}) {
            shown += view(id).getVisibility() == View.VISIBLE ? "1" : "0";
        }
        return shown;
    }

    private boolean screenKeptOn() {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    @Test
    public void firstStartShowsTheFormAndSavesAPlaceholderRow() throws Exception {
        launch(0);
        assertEquals("0010", visibleScreens());
        // With no saved cars the app opens the form, ekran3, and saves one row of three spaces
        // with setCar 0.
        assertArrayEquals(new String[][] {{" ", " ", " "}}, savedCars());
        assertEquals(0, preferences().getInt("setCar", -1));
    }

    @Test
    public void laterStartShowsTheStatusOfTheSelectedCarAndPullsBackSetCar() throws Exception {
        // setCar 5 is past the end of two cars, so the app selects the last one, index 1, shows WX
        // 2 and saves 1 back.
        launch(5, new String[] {"1001", "1234", "WX 1"}, new String[] {"2002", "4321", "WX 2"});
        assertEquals("1000", visibleScreens());
        assertEquals("WX 2", text(R.id.nrRej));
        assertEquals(1, preferences().getInt("setCar", -1));
        assertEquals(2, ((ListView) view(R.id.car_list_view)).getCount());
    }

    @Test
    public void addingACarAppendsASavedRowAndFetches() throws Exception {
        launch(0, new String[] {"1001", "1234", "WX 1"});
        click(R.id.btn_settings);
        click(R.id.btn_add);
        assertEquals("0010", visibleScreens());
        ((EditText) view(R.id.text_ID)).setText("2002");
        ((EditText) view(R.id.text_PIN)).setText("4321");
        click(R.id.btn_save);
        assertEquals("0100", visibleScreens());
        // The new car's name is its ID until an answer gives its registration number.
        assertArrayEquals(new String[][] {{"1001", "1234", "WX 1"}, {"2002", "4321", "2002"}}, savedCars());
        assertEquals(2, ((ListView) view(R.id.car_list_view)).getCount());
        // The expected company is Trans, car 1001's, which stays selected at index 0 after the
        // save.
        waitFor(() -> "Trans".equals(text(R.id.text_firma)));
    }

    @Test
    public void editingACarOverwritesThatRow() throws Exception {
        launch(0, new String[] {"1001", "1234", "WX 1"}, new String[] {"2002", "0000", "WX 2"});
        row(1).findViewById(R.id.edit_button).performClick();
        assertEquals("0010", visibleScreens());
        assertEquals("2002", text(R.id.text_ID));
        assertEquals("0000", text(R.id.text_PIN));
        ((EditText) view(R.id.text_PIN)).setText("4321");
        click(R.id.btn_save);
        // Saving an edit rewrites the row in place and resets its name to the ID, as adding does.
        assertArrayEquals(new String[][] {{"1001", "1234", "WX 1"}, {"2002", "4321", "2002"}}, savedCars());
        // Cargo belongs to car 2002, so the answer shown after this save is the edited car's.
        waitFor(() -> "Cargo".equals(text(R.id.text_firma)));
    }

    @Test
    public void deletingACarAsksFirstAndMovesTheSelection() throws Exception {
        launch(2, new String[] {"1", "1", "A"}, new String[] {"2", "2", "B"}, new String[] {"3", "3", "C"});
        row(2).findViewById(R.id.delete_button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        run(100);
        assertEquals(3, savedCars().length);

        row(2).findViewById(R.id.delete_button).performClick();
        // Confirming removes the selected last car, so setCar moves from 2 to 1, the new last row.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        run(100);
        assertArrayEquals(new String[][] {{"1", "1", "A"}, {"2", "2", "B"}}, savedCars());
        assertEquals(1, preferences().getInt("setCar", -1));
        assertEquals(2, ((ListView) view(R.id.car_list_view)).getCount());
    }

    @Test
    public void theLastCarHasNoDeleteButton() throws Exception {
        launch(0, new String[] {"1", "1", "A"});
        // With one car its delete button is GONE, so that car cannot be deleted from its row.
        assertEquals(View.GONE, row(0).findViewById(R.id.delete_button).getVisibility());
    }

    @Test
    public void selectingACarHighlightsSavesAndFetchesIt() throws Exception {
        launch(0, new String[] {"1001", "1234", "WX 1"}, new String[] {"2002", "4321", "WX 2"});
        row(1).performClick();
        assertEquals(1, preferences().getInt("setCar", -1));
        assertEquals("WX 2", text(R.id.nrRej));
        waitFor(() -> "Cargo".equals(text(R.id.text_firma)));
        run(100);
        ListView list = (ListView) view(R.id.car_list_view);
        // The selected row is painted green_200 and the others transparent, each background a
        // ColorDrawable.
        assertEquals(resourceColor(R.color.green_200), ((ColorDrawable) list.getChildAt(1).getBackground()).getColor());
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) list.getChildAt(0).getBackground()).getColor());
    }

    @Test
    public void anAnswerFillsTheStatusScreenAndRenamesTheCar() throws Exception {
        launch(0, new String[] {"1001", "1234", "1001"});
        // The saved name 1001 is replaced by nrrej WX 1, both on screen and in preferences, once
        // the answer is shown.
        refresh("Trans");
        assertEquals("152.5PLN", text(R.id.text_saldo));
        assertEquals(resourceColor(R.color.green_700), color(R.id.text_saldo));
        assertEquals("24.6V", text(R.id.text_truck_bat));
        assertEquals("4.05V", text(R.id.text_battery));
        // bat 4.05 is shown in red because batOK is 0.
        assertEquals(resourceColor(R.color.red_700), color(R.id.text_battery));
        assertEquals("21", text(R.id.text_antena));
        assertEquals("11", text(R.id.text_gps));
        assertEquals("In motion", text(R.id.text_ruch));
        assertEquals("1001", text(R.id.text_business));
        assertEquals("7", text(R.id.text_pobrane));
        assertTrue(text(R.id.text_czasGps).endsWith(" (5 min)"));
        assertTrue(text(R.id.text_czasPuesc).endsWith(" (10 min)"));
        assertEquals("WX 1", text(R.id.nrRej));
        assertEquals("WX 1", savedCars()[0][2]);
        assertEquals(View.VISIBLE, view(R.id.lay_data).getVisibility());
    }

    @Test
    public void theBalanceIsColouredByItsRange() throws Exception {
        launch(0, new String[] {"1001", "1234", "WX 1"});
        // Each pair is a balance and the colour expected for it. The colour id is kept as text so
        // that the pair fits one String array, and the balance doubles as the company marker.
        for (String[] balance : new String[][] {{"50.0", "" + R.color.orange_700}, {"5.0", "" + R.color.red_700}}) {
            answer(balance[0], 60, ",\"puescOK\":1,\"saldo\":" + balance[0]);
            refresh(balance[0]);
            assertEquals(balance[0] + "PLN", text(R.id.text_saldo));
            assertEquals(resourceColor(Integer.parseInt(balance[1])), color(R.id.text_saldo));
        }
    }

    @Test
    public void theSatelliteCountFollowsGpsOk() throws Exception {
        launch(0, new String[] {"1001", "1234", "WX 1"});
        // The two answers swap gsmOK and gpsOK, which shows that the colour of text_gps follows
        // gpsOK alone.
        answer("a", 60, ",\"gsmOK\":1,\"gpsOK\":0");
        refresh("a");
        assertEquals(resourceColor(R.color.red_700), color(R.id.text_gps));
        answer("b", 60, ",\"gsmOK\":0,\"gpsOK\":1");
        refresh("b");
        assertEquals(resourceColor(R.color.green_700), color(R.id.text_gps));
    }

    @Test
    public void aWrongPinIsReportedAsInvalidCredentials() throws Exception {
        // PIN 9999 matches no vehicle, so the server answers 404, which the app reports this way.
        launch(0, new String[] {"1001", "9999", "WX 1"});
        click(R.id.btn_nrRej);
        waitFor(() -> "Invalid login credentials".equals(text(R.id.text_errMessage)));
    }

    @Test
    public void aBodyThatIsNotJsonIsReportedAsADownloadProblem() throws Exception {
        // A second server that answers every request with 200 and an HTML body.
        HttpServer junk = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        junk.createContext("/", exchange -> {
            byte[] body = "<html>busy</html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        junk.start();
        try {
            launch(0, new String[] {"1001", "1234", "WX 1"});
            // Set after launch, because launch points the property at the main server as its last
            // step.
            System.setProperty("etoll.server", "http://localhost:" + junk.getAddress().getPort() + "/");
            click(R.id.btn_nrRej);
            waitFor(() -> "Problem dowloading data".equals(text(R.id.text_errMessage)));
        } finally {
            junk.stop(0);
        }
    }

    @Test
    public void anErrorFieldShowsTheErrorLayout() throws Exception {
        launch(0, new String[] {"1001", "1234", "WX 1"});
        answer("x", 60, ",\"error\":\"Device blocked\"");
        refresh("x");
        assertEquals("Device blocked", text(R.id.text_errMessage));
        assertEquals(View.VISIBLE, view(R.id.lay_errMessage).getVisibility());
        // The error field hides the data layout even though the answer has status 200.
        assertEquals(View.GONE, view(R.id.lay_data).getVisibility());
    }

    @Test
    public void thePuescRingFollowsTheAgeOfTheLastPosition() throws Exception {
        launch(0, new String[] {"1001", "1234", "WX 1"});
        assertEquals("----", text(R.id.text_view_progress));
        // Each case is puescOK, the age of tg in seconds, the expected ring text and the colour
        // id. With puescOK 1, ages of 300 s, 600 s and 690 s give OK in green, orange and red, and
        // an hour gives Problem. puescOK 0 gives Problem at once, and -1 gives ---- in grey.
        String[][] cases = {
                {"1", "300", "OK", "" + R.color.green_700},
                {"1", "600", "OK", "" + R.color.orange_700},
                {"1", "690", "OK", "" + R.color.red_700},
                {"1", "3600", "Problem", "" + R.color.red_700},
                {"0", "60", "Problem", "" + R.color.red_700},
                {"-1", "60", "----", "" + R.color.grey_700}};
        for (String[] c : cases) {
            // The company is age and flag joined, such as "3001", which differs for every case, so
            // refresh waits for each new answer.
            answer(c[1] + c[0], Long.parseLong(c[1]), ",\"puescOK\":" + c[0]);
            refresh(c[1] + c[0]);
            run(1000);
            assertEquals(c[0] + "/" + c[1], c[2], text(R.id.text_view_progress));
            assertEquals(c[0] + "/" + c[1], resourceColor(Integer.parseInt(c[3])), color(R.id.text_view_progress));
        }
    }

    @Test
    public void theRefreshRingCountsDownAndThenFetches() throws Exception {
        launch(0, new String[] {"1001", "1234", "WX 1"});
        // Ten seconds after launch the countdown reads 109; a click restarts it at 119 as well as
        // fetching.
        run(10000);
        assertEquals("109", text(R.id.text_view_progress2));
        assertEquals(90, ((ProgressBar) view(R.id.progress_bar2)).getProgress());
        click(R.id.btn_nrRej);
        run(0);
        assertEquals("119", text(R.id.text_view_progress2));
        waitFor(() -> "Trans".equals(text(R.id.text_firma)));

        answer("later", 60, "");
        // A full 120 s on the clock brings a fetch without any click.
        run(120000);
        waitFor(() -> "later".equals(text(R.id.text_firma)));

        // After destroy, another 120 s of app time plus half a second of real time for any fetch
        // thread must leave the old company in place.
        controller.pause().stop().destroy();
        answer("gone", 60, "");
        run(120000);
        Thread.sleep(500);
        run(0);
        assertEquals("later", text(R.id.text_firma));
    }

    @Test
    public void theButtonsSwitchTheScreens() throws Exception {
        launch(0, new String[] {"1001", "1234", "WX 1"});
        click(R.id.btn_settings);
        assertEquals("0100", visibleScreens());
        click(R.id.btn_back);
        assertEquals("1000", visibleScreens());
        click(R.id.btn_info);
        assertEquals("0001", visibleScreens());
        assertEquals("v:9.9.0", text(R.id.ver));
        click(R.id.btn_back2);
        assertEquals("1000", visibleScreens());
    }

    @Test
    public void theScreenIsKeptOnOnlyWhileTheStatusShows() throws Exception {
        launch(0, new String[] {"1001", "1234", "WX 1"});
        assertTrue(screenKeptOn());
        refresh("Trans");
        click(R.id.btn_settings);
        // Each screen switch is followed by ten seconds of app time before the flag is read.
        run(10000);
        assertFalse(screenKeptOn());
        click(R.id.btn_back);
        run(10000);
        assertTrue(screenKeptOn());
        controller.pause();
        assertFalse(screenKeptOn());
    }

    @Test
    public void timesAreColouredAndFormattedByTheirAge() throws Exception {
        launch(0, new String[] {"1001", "1234", "WX 1"});
        // The default zone is restored in finally, so later tests in this JVM keep it.
        TimeZone zone = TimeZone.getDefault();
        // A zone where it is now about noon, so that hours either side stay on today's date.
        long utcHour = System.currentTimeMillis() / 3600000 % 24;
        // For example, at 03:xx UTC the zone is GMT+09:00 and at 20:xx UTC it is GMT-08:00; %+03d
        // writes the sign and two digits.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", 12 - utcHour)));
        try {
            // A day old is red and a day ahead is green. An hour old is still green while four
            // hours old is red, and text that is not a time gives green.
            assertEquals(Color.RED, MainActivity.getTextColor(ago(86400)));
            assertEquals(Color.GREEN, MainActivity.getTextColor(ago(-86400)));
            assertEquals(Color.GREEN, MainActivity.getTextColor(ago(3600)));
            assertEquals(Color.RED, MainActivity.getTextColor(ago(4 * 3600)));
            assertEquals(Color.GREEN, MainActivity.getTextColor("soon"));

            String fiveMinutesAgo = ago(300);
            // A recent time is shown as HH:mm with its age in minutes. Five hours back gives date
            // and time with no age, a future time gives HH:mm only, and text that is not a time
            // gives the empty string.
            assertEquals(fiveMinutesAgo.substring(11, 16) + " (5 min)", activity.getFormattedTime(fiveMinutesAgo));
            String fiveHoursAgo = ago(5 * 3600);
            assertEquals(fiveHoursAgo.substring(0, 16), activity.getFormattedTime(fiveHoursAgo));
            String inTwoHours = ago(-2 * 3600);
            assertEquals(inTwoHours.substring(11, 16), activity.getFormattedTime(inTwoHours));
            assertEquals("", activity.getFormattedTime("soon"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
