/*
 * Robolectric tests for PengaduanActivity, the complaint form. Each test first points the JVM's
 * HTTP proxy either at a reports service process started from stubs/ReportsService.java or at a
 * port where nothing answers. It then opens the activity with AsyncTask work held in a paused
 * executor. Background requests run only when finishBackgroundWork is called, so every test orders
 * its clicks, executor runs and main-looper idles itself. It then checks dialog messages, spinner
 * contents, the saved draft and the files the service wrote to the test's data folder.
 */
package company.rb.cekdare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class PengaduanActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Process of the reports service, kept so stopService can end it after each test.
     */
    private Process service;
    /**
     * Queue that AsyncTask work goes to; nothing in it runs until runAll.
     */
    private PausedExecutorService background;

    @After
    public void stopService() {
        // Null when the test ran without the service.
        if (service != null) service.destroy();
    }

    /** Starts the stand-in (stubs/) and points the app's proxy settings at it; without it, at a closed port. */
    private Path useService(boolean running) throws Exception {
        // The TemporaryFolder rule gives each test a new, empty folder, so files from one test
        // never show up in another.
        Path data = folder.newFolder("data").toPath();
        String port = "9";
        if (running) {
            // Port argument 0 lets the OS pick a free port, and java.home runs the service on the
            // same JDK as the tests.
            service = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ReportsService.java", "0", data.toString())
                    .redirectErrorStream(true).start();
            // Blocks until the service prints its first line, so no request is made before it is
            // listening.
            String line = new BufferedReader(new InputStreamReader(service.getInputStream())).readLine();
            port = line.replaceAll(".*:(\\d+),.*", "$1");
        }
        // These properties are JVM-wide, so HttpURLConnection sends every plain http request to
        // this port, whatever host the app's URL names.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", port);
        return data;
    }

    private PengaduanActivity open() {
        // A new executor on each open replaces the previous one, so background then always refers
        // to the latest activity's queue.
        background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        PengaduanActivity activity = Robolectric.setupActivity(PengaduanActivity.class);
        // Runs the work the activity queued while starting, such as the city list request, then
        // lets its results reach the main thread.
        finishBackgroundWork();
        return activity;
    }

    private void finishBackgroundWork() {
        background.runAll();
        // Idles only after the background run, so that results posted back by the finished tasks
        // are delivered before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void fill(Activity activity, int edit, String text) {
        ((EditText) activity.findViewById(edit)).setText(text);
    }

    private static void choose(Activity activity, int spinner, int position) {
        ((Spinner) activity.findViewById(spinner)).setSelection(position);
    }

    /**
     * Valid answers that pass every check: the phone number has exactly the 9-digit minimum, and
     * identity position 2 is "Tidak ada", so no identity number is needed. With the service's
     * cities, city 6 is sent as id 2171 and status 2 as "Orang Tua".
     */
    private static void fillForm(Activity activity) {
        fill(activity, R.id.edt_namapengadu, "Siti");
        fill(activity, R.id.edt_alamat, "Jl. Merdeka 1");
        choose(activity, R.id.spn_kota, 6);
        fill(activity, R.id.edt_telpon, "081234567");
        choose(activity, R.id.spn_statuspengadu, 2);
        fill(activity, R.id.edt_namakorban, "Ani");
        choose(activity, R.id.spn_jeniskelamin, 2);
        choose(activity, R.id.spn_usiakorban, 1);
        choose(activity, R.id.spn_noidentitas, 2);
        fill(activity, R.id.edt_indikasi, "Fisik");
        fill(activity, R.id.edt_kronologi, "Dipukul");
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String alertMessage() {
        // Works only for dialogs built with a message; a list dialog has no such TextView.
        return ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Lets anything the button's handler posted run before the caller checks the next dialog.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String item(Activity activity, int spinner, int position) {
        // Assumes the spinner's adapter holds Strings.
        return (String) ((Spinner) activity.findViewById(spinner)).getAdapter().getItem(position);
    }

    /** Sends the form; the stand-in answers "Data terkirim" and holds the one complaint it stored. */
    private Properties send(PengaduanActivity activity, Path data) throws Exception {
        activity.findViewById(R.id.btn_kirim).performClick();
        finishBackgroundWork();
        // Fails here if the service turned the complaint down or could not be reached.
        assertEquals("Data terkirim", alertMessage());
        Path[] stored;
        try (var files = Files.list(data)) {
            // The service names each complaint file with a random part after "pengaduan-", so the
            // folder is listed; pictures and rating.txt in the same folder are skipped.
            stored = files.filter(p -> p.getFileName().toString().startsWith("pengaduan-")).toArray(Path[]::new);
        }
        // Exactly one file proves that a single click sent the complaint once.
        assertEquals(1, stored.length);
        Properties complaint = new Properties();
        try (Reader in = Files.newBufferedReader(stored[0])) {
            // Reads the key=value format the service wrote with Properties.store.
            complaint.load(in);
        }
        return complaint;
    }

    @Test
    public void opensWithBuiltInCitiesWithoutService() throws Exception {
        useService(false);
        PengaduanActivity activity = open();
        Spinner kota = activity.findViewById(R.id.spn_kota);
        // 8 entries: an empty first entry, so position 0 means no city chosen, then the built-in
        // cities.
        assertEquals(8, kota.getAdapter().getCount());
        assertEquals("", item(activity, R.id.spn_kota, 0));
        assertEquals("Tanjung Pinang", item(activity, R.id.spn_kota, 1));
        assertEquals("Anambas", item(activity, R.id.spn_kota, 7));
        assertEquals("Orang Lain", item(activity, R.id.spn_statuspengadu, 7));
        assertEquals("Perempuan", item(activity, R.id.spn_jeniskelamin, 2));
        assertEquals("Dewasa", item(activity, R.id.spn_usiakorban, 2));
        assertEquals("Tidak ada", item(activity, R.id.spn_noidentitas, 2));
        assertEquals("Pengaduan", activity.getSupportActionBar().getTitle());
        // Whatever dialog start-up showed must be closed again once the background work has
        // finished.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void opensWithTheServicesCities() throws Exception {
        useService(true);
        PengaduanActivity activity = open();
        assertEquals(8, ((Spinner) activity.findViewById(R.id.spn_kota)).getAdapter().getCount());
        // The service's list replaces the built-in one, which puts Karimun at 1 and moves Tanjung
        // Pinang from 1 to 7.
        assertEquals("Karimun", item(activity, R.id.spn_kota, 1));
        assertEquals("Tanjung Pinang", item(activity, R.id.spn_kota, 7));
    }

    private static void pickPicture(PengaduanActivity activity, int source, int result, Intent data) {
        activity.findViewById(R.id.btn_ambilgambar).performClick();
        // Position 0 is the source answered with a picture Uri (gallery) and 1 the one answered
        // with a "data" Bitmap extra (camera).
        latestDialog().getListView().performItemClick(null, source, source);
        // Hands the result back for the intent the activity started, as the system would after the
        // picker closes.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), result, data);
    }

    private static Bitmap shownPicture(PengaduanActivity activity) {
        ImageView view = activity.findViewById(R.id.imgviw_ambilgambar);
        assertEquals(View.VISIBLE, view.getVisibility());
        // Assumes the picture was set as a BitmapDrawable.
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    @Test
    public void attachesAPictureFromGalleryOrCameraAndKeepsItWhenCancelledOrEmpty() throws Exception {
        useService(false);
        PengaduanActivity activity = open();
        pickPicture(activity, 0, Activity.RESULT_CANCELED, null);
        assertEquals(View.GONE, activity.findViewById(R.id.imgviw_ambilgambar).getVisibility());
        // An OK result with no data must be ignored just like a cancel.
        pickPicture(activity, 0, Activity.RESULT_OK, null);
        assertEquals(View.GONE, activity.findViewById(R.id.imgviw_ambilgambar).getVisibility());

        File file = folder.newFile("foto.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Writes a real 40x30 PNG so that the gallery Uri points at a file that can be
            // decoded.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        pickPicture(activity, 0, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        shownPicture(activity);

        pickPicture(activity, 1, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888)));
        // Width 20 shows that the camera picture replaced the gallery one, and the cancel below
        // keeps it.
        assertEquals(20, shownPicture(activity).getWidth());
        pickPicture(activity, 1, Activity.RESULT_CANCELED, null);
        assertEquals(20, shownPicture(activity).getWidth());
    }

    @Test
    public void namesTheFirstMissingOrShortFieldAndSendsNothing() throws Exception {
        useService(false);
        PengaduanActivity activity = open();
        View kirim = activity.findViewById(R.id.btn_kirim);
        kirim.performClick();
        // Checks run in form order and stop at the first failure, so an empty form names only the
        // complainant's name.
        assertEquals("Nama pengadu harus diisi", alertMessage());

        fillForm(activity);
        // Seven digits, two short of the minimum of 9.
        fill(activity, R.id.edt_telpon, "0812345");
        kirim.performClick();
        assertEquals("No telpon minimum 9 digit", alertMessage());

        fill(activity, R.id.edt_telpon, "081234567");
        // Any identity choice other than "Tidak ada" makes the empty identity number field
        // required.
        choose(activity, R.id.spn_noidentitas, 1);
        kirim.performClick();
        assertEquals("No identitas harus diisi", alertMessage());
        shadowOf(Looper.getMainLooper()).idle();
        // Idling first lets posted work queue up; 0 tasks run proves that no failed check sent a
        // request.
        assertEquals(0, background.runAll());
    }

    @Test
    public void sendsComplaintWithScaledPictureAndPositionThenTheRating() throws Exception {
        Path data = useService(true);
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Permission and a simulated GPS fix let the activity read a position, which should reach
        // the complaint.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(0.9167);
        here.setLongitude(104.4500);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        PengaduanActivity activity = open();
        fillForm(activity);
        // A draft value saved before sending, to check that a successful send clears it.
        activity.getSharedPreferences("SAVED_VALUES", Context.MODE_PRIVATE).edit().putString("alamat", "draft").commit();
        // A 1000x800 camera picture, large enough that the stored PNG must come out scaled.
        pickPicture(activity, 1, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(1000, 800, Bitmap.Config.ARGB_8888)));

        Properties complaint = send(activity, data);
        assertEquals("2171", complaint.getProperty("id_kabupaten"));
        assertEquals("0.9167", complaint.getProperty("geo_lat"));
        // The double 104.4500 is expected back in its shortest form, 104.45.
        assertEquals("104.45", complaint.getProperty("geo_lon"));
        assertEquals("Orang Tua", complaint.getProperty("status_pengadu"));
        assertEquals("Dipukul", complaint.getProperty("kronologi"));
        // The gambar field names the picture file that the upload stored in the data folder.
        byte[] png = Files.readAllBytes(data.resolve(complaint.getProperty("gambar")));
        assertEquals("PNG", new String(png, 1, 3, "US-ASCII"));
        // Bytes 1 to 3 of a PNG spell "PNG", and bytes 16 to 19 hold the big-endian IHDR width,
        // 809 here instead of 1000.
        assertEquals(809, ByteBuffer.wrap(png, 16, 4).getInt());

        // Confirming the "Data terkirim" alert should clear the draft and open the rating dialog.
        press(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.getSharedPreferences("SAVED_VALUES", Context.MODE_PRIVATE).getAll().isEmpty());
        AlertDialog rating = latestDialog();
        ((RatingBar) rating.findViewById(R.id.rt_bar)).setRating(4);
        press(rating, AlertDialog.BUTTON_POSITIVE);
        finishBackgroundWork();
        // A rating of 4 arrives as the float text "4.0", which the service appends to rating.txt
        // with a newline.
        assertEquals("4.0\n", Files.readString(data.resolve("rating.txt")));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void sendsWithoutPictureOrPositionAsEmptyNameAndZeroZero() throws Exception {
        Path data = useService(true);
        PengaduanActivity activity = open();
        fillForm(activity);
        Properties complaint = send(activity, data);
        // No picture gives an empty file name, and no position fix gives "0" for both coordinates.
        assertEquals("", complaint.getProperty("gambar"));
        assertEquals("0", complaint.getProperty("geo_lat"));
        assertEquals("0", complaint.getProperty("geo_lon"));
    }

    @Test
    public void showsNotSentWithoutServiceAndAsksNoRating() throws Exception {
        useService(false);
        PengaduanActivity activity = open();
        fillForm(activity);
        activity.findViewById(R.id.btn_kirim).performClick();
        finishBackgroundWork();
        assertEquals("Data tidak terkirim", alertMessage());
        AlertDialog alert = latestDialog();
        press(alert, AlertDialog.BUTTON_POSITIVE);
        // The same alert is still the latest one, so no rating dialog followed the failed send.
        assertEquals(alert, ShadowDialog.getLatestDialog());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backOrUpWithInputKeepsADraftOnYesAndDropsItOnNo() throws Exception {
        useService(false);
        PengaduanActivity activity = open();
        fillForm(activity);
        // With input present, back asks whether to keep a draft; Yes saves it and closes the form.
        activity.onBackPressed();
        assertEquals("Simpan data sementara ?", alertMessage());
        press(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());

        // A new activity is expected to restore text fields and spinner positions from the draft.
        PengaduanActivity again = open();
        assertEquals("Siti", ((EditText) again.findViewById(R.id.edt_namapengadu)).getText().toString());
        assertEquals(6, ((Spinner) again.findViewById(R.id.spn_kota)).getSelectedItemPosition());
        assertEquals(2, ((Spinner) again.findViewById(R.id.spn_noidentitas)).getSelectedItemPosition());
        // The up arrow asks the same question as back, and No drops the draft, as the empty form
        // below shows.
        shadowOf(again).clickMenuItem(android.R.id.home);
        press(latestDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(again.isFinishing());

        PengaduanActivity empty = open();
        assertEquals("", ((EditText) empty.findViewById(R.id.edt_kronologi)).getText().toString());
        assertEquals(0, ((Spinner) empty.findViewById(R.id.spn_kota)).getSelectedItemPosition());
        // With nothing entered, back closes the form without asking.
        empty.onBackPressed();
        assertTrue(empty.isFinishing());
    }
}
