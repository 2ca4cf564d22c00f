/*
 * Runs a form screen that fills the spn_kota spinner from a web service, restores any saved draft,
 * validates the entries, and posts them with an optional image. Loading happens in LoadData; its
 * onPostExecute calls initComponent, which is the only place the form widgets and index_kota are
 * assigned, so every later method depends on that load having finished. Sending happens in
 * SendData: it uploads the image as multipart first and posts the form fields only if that upload
 * returns 200. isDataSent then shows the server's reply. A reply of "Data terkirim" clears the
 * draft and leads to a star rating, posted by sendRating, after which the activity finishes. Back
 * and Up both go through tekanback, which saves, clears or discards the draft in the
 * "SAVED_VALUES" preferences.
 */
package company.rb.cekdare;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PengaduanActivity extends AppCompatActivity {

    /**
     * Runs parallel to spn_kota's entries: index 0 is the blank entry, mapped to "-1", and index
     * i+1 holds the id of the i-th listed name, so send() can turn a selected position into an id.
     */
    private String[] index_kota;
    private Spinner spn_kota, spn_statuspengadu, spn_jeniskelamin, spn_usia, spn_id;
    private EditText edt_namapengadu, edt_alamat, edt_telp, edt_namakorban, edt_id, edt_indikasi, edt_kronologi;
    private Button btn_ambilgambar;
    private ImageView imgviw_ambilgambar;
    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult to tell
     * the gallery result from the camera result.
     */
    private int GALLERY = 1, CAMERA = 2;
    private String str_geo_lat, str_geo_lon, str_gambar;
    private GPSTracker mGPS;
    /**
     * Holds the form draft under the same keys as the posted fields; spinner choices are stored as
     * position strings, not item text.
     */
    private SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pengaduan);

        // One private preferences file is shared by draft saving (tekanback), restoring
        // (initComponent) and clearing (showAlert, tekanback).
        preferences = getSharedPreferences("SAVED_VALUES", MODE_PRIVATE);

        // Replaces the main thread's StrictMode policy with one that permits every operation, so
        // disk or network work done on this thread is not flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // Read by getKoordinat when a report is sent.
        mGPS = new GPSTracker(PengaduanActivity.this);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setTitle("Pengaduan");
        }

        // The form fields stay null until this task's onPostExecute runs initComponent.
        getOnlineData();

        Button btn_kirim = (Button) findViewById(R.id.btn_kirim);
        btn_kirim.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // isValidInput shows an alert for the first failing field and returns false, so
                // send() runs only when every check passes.
                if (isValidInput()) {
                    send();
                }
            }
        });

        // The visibility of this view doubles as the "image attached" flag: onActivityResult shows
        // it once a bitmap is set, resetComponent hides it, and SendData uploads only when it is
        // visible.
        imgviw_ambilgambar = (ImageView) findViewById(R.id.imgviw_ambilgambar);
        btn_ambilgambar = (Button) findViewById(R.id.btn_ambilgambar);
        btn_ambilgambar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPictureDialog();
            }
        });
    }

    private void showPictureDialog(){
        AlertDialog.Builder pictureDialog = new AlertDialog.Builder(this);
        pictureDialog.setTitle("Ambil Gambar");
        String[] pictureDialogItems = {
                "Ambil dari gallery",
                "Ambil dari kamera" };
        pictureDialog.setItems(pictureDialogItems,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the index into pictureDialogItems: 0 opens the gallery and 1
                        // the camera; any other value does nothing.
                        switch (which) {
                            case 0:
                                choosePhotoFromGallary();
                                break;
                            case 1:
                                takePhotoFromCamera();
                                break;
                        }
                    }
                });
        pictureDialog.show();
    }

    public void choosePhotoFromGallary() {
        // The picked image comes back as a content URI in the result intent's data, which
        // onActivityResult decodes under the GALLERY code.
        Intent galleryIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        startActivityForResult(galleryIntent, GALLERY);
    }

    private void takePhotoFromCamera() {
        // Without an output URI, ACTION_IMAGE_CAPTURE returns only a small thumbnail bitmap in the
        // "data" extra, which is what onActivityResult reads.
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        startActivityForResult(intent, CAMERA);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        Bitmap bitmap = null;

        // A cancelled pick returns early, so any image already shown stays attached.
        if (resultCode == RESULT_CANCELED) {
            return;
        }

        // The gallery image is decoded at full size here; scaling happens later, only when
        // sending. On IOException a toast is shown and bitmap stays null.
        if (requestCode == GALLERY) {
            if (intent != null) {
                Uri contentURI = intent.getData();
                try {
                    bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), contentURI);

                    imgviw_ambilgambar.setImageBitmap(bitmap);

                } catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(PengaduanActivity.this, "Gagal mengambil gambar", Toast.LENGTH_SHORT).show();
                }
            }

        } else if (requestCode == CAMERA) {
            // The camera branch takes the thumbnail bitmap straight from the result extras.
            bitmap = (Bitmap) intent.getExtras().get("data");

            imgviw_ambilgambar.setImageBitmap(bitmap);
        }

        // The view is only ever made visible here, never hidden, so a failed pick after a
        // successful one leaves the earlier image in place and still attached.
        if (bitmap != null) imgviw_ambilgambar.setVisibility(View.VISIBLE);
    }

    private void getOnlineData() {

        // Shows a non-cancellable progress dialog, fetches the list in the background, then builds
        // the form from the response on the UI thread.
        class LoadData extends AsyncTask<Void, Void, String> {
            ProgressDialog pDialog;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                pDialog = new ProgressDialog(PengaduanActivity.this);
                pDialog.setMessage("Memuat data ...");
                pDialog.setIndeterminate(false);
                pDialog.setCancelable(false);
                pDialog.show();
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                // initComponent treats an empty string as "no server data" and falls back to its
                // built-in list, so the form is built in either case; the dialog is dismissed only
                // afterwards.
                initComponent(s);
                pDialog.dismiss();
            }

            @Override
            protected String doInBackground(Void... voids) {
                HashMap<String, String> params = new HashMap<>();
                // The request carries only a single placeholder key with an empty value.
                params.put("null", "");

                RequestHandler rh = new RequestHandler();
                String res = rh.sendPostRequest("http://reports.example/service/index.php/c_webservice/getKabupaten", params);
                return res;
            }
        }

        LoadData getData = new LoadData();
        getData.execute();
    }

    private void send() {
        // Posts the report in the background: it collects the field values, uploads the image if
        // one is attached, then posts the fields; the response string goes to isDataSent.
        class SendData extends AsyncTask<Void, Void, String> {

            ProgressDialog pDialog;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                pDialog = new ProgressDialog(PengaduanActivity.this);
                pDialog.setMessage("Mengirim data ...");
                pDialog.setIndeterminate(false);
                pDialog.setCancelable(false);
                pDialog.show();
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                // Receives "" when the image upload did not return 200, which makes isDataSent
                // show its default failure message.
                isDataSent(s);
                pDialog.dismiss();
            }

            @Override
            protected String doInBackground(Void... voids) {
                HashMap<String, String> params = new HashMap<>();
                String[] arr;
                // getKoordinat always returns two numbers joined by one comma ("lat,lon" or
                // "0,0"), and double-to-string conversion never adds a comma, so arr always has
                // exactly two elements.
                arr = getKoordinat().split(",");

                params.put("nama_pengadu", edt_namapengadu.getText().toString().trim());
                params.put("alamat", edt_alamat.getText().toString().trim());
                // Sends the id, not the displayed name: position 0 maps to "-1", and position 3
                // maps to index_kota[3].
                params.put("id_kabupaten", index_kota[spn_kota.getSelectedItemPosition()]);
                params.put("geo_lat", arr[0]);
                params.put("geo_lon", arr[1]);
                params.put("telpon", edt_telp.getText().toString().trim());
                // Spinner item text is posted here, whereas the draft saved in tekanback stores
                // spinner positions.
                params.put("status_pengadu", spn_statuspengadu.getSelectedItem().toString().trim());
                params.put("nama_korban", edt_namakorban.getText().toString().trim());
                params.put("jenis_kelamin", spn_jeniskelamin.getSelectedItem().toString().trim());
                params.put("usia_korban", spn_usia.getSelectedItem().toString().trim());
                params.put("ada_no_identitas", spn_id.getSelectedItem().toString().trim());
                params.put("no_identitas", edt_id.getText().toString().trim());
                params.put("indikasi_kekerasan", edt_indikasi.getText().toString().trim());
                params.put("kronologi", edt_kronologi.getText().toString().trim());

                String str_img_name = "";
                // Each upload gets a fresh random name ending in ".png". If the upload's status is
                // not 200, the task returns "" and the form itself is never posted.
                if (imgviw_ambilgambar.getVisibility() == View.VISIBLE) {
                    str_img_name = UUID.randomUUID().toString() + ".png";
                    byte data[] = getByteArrayFromImageView(imgviw_ambilgambar);
                    int upload_success = upload(data, str_img_name);
                    if (upload_success != HttpURLConnection.HTTP_OK) return "";
                }
                // Stays "" when no image is attached, so the server still receives a "gambar" key.
                params.put("gambar", str_img_name);

                RequestHandler rh = new RequestHandler();
                String res = rh.sendPostRequest("http://reports.example/service/index.php/c_webservice/kirimPengaduan", params);
                return res;
            }
        }

        SendData sendData = new SendData();
        sendData.execute();
    }

    /**
     * Posts the rating and finishes the activity once the request completes; the response string
     * is not inspected.
     */
    private void sendRating(final String rating) {
        class SendData extends AsyncTask<Void, Void, String> {
            ProgressDialog pDialog;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                pDialog = new ProgressDialog(PengaduanActivity.this);
                pDialog.setMessage("Mengirim rating ...");
                pDialog.setIndeterminate(false);
                pDialog.setCancelable(false);
                pDialog.show();
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                pDialog.dismiss();
                // Finishes whatever the server returned, including an empty result.
                finish();
            }

            @Override
            protected String doInBackground(Void... voids) {
                HashMap<String, String> params = new HashMap<>();
                params.put("rating", rating);

                RequestHandler rh = new RequestHandler();
                String res = rh.sendPostRequest("http://reports.example/service/index.php/c_webservice/kirimRating", params);
                return res;
            }
        }

        SendData sendData = new SendData();
        sendData.execute();
    }

    /**
     * Refreshes the location before reading it when the tracker reports it can. Otherwise it
     * returns "0,0", which send() posts as the coordinates.
     */
    private String getKoordinat() {
        if (mGPS.canGetLocation) {
            mGPS.getLocation();
            return mGPS.getLatitude() + "," + mGPS.getLongitude();
        } else return "0,0";
    }

    /**
     * Requires the view to hold a BitmapDrawable, which setImageBitmap provides. The bitmap is
     * capped at 2097152 bytes, which is 524288 pixels at 4 bytes each, then encoded as PNG; PNG is
     * lossless, so the quality argument of 100 has no effect on the output.
     */
    public byte[] getByteArrayFromImageView(ImageView imgv) {
        BitmapDrawable drawable = (BitmapDrawable) imgv.getDrawable();
        Bitmap bmp = drawable.getBitmap();

        Bitmap bitmap = scaleBitmap(bmp, 2097152L);

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
        byte[] array = bos.toByteArray();
        return array;
    }

    /**
     * Shrinks the bitmap so its ARGB size fits the byte budget while keeping the aspect ratio. For
     * example, a 1600x1200 image (1,920,000 pixels) against a 524288-pixel budget gives scale =
     * sqrt(524288/1920000) ≈ 0.52256. The result is 836x627, or 524,172 pixels.
     */
    public Bitmap scaleBitmap(Bitmap bitmap, long sizeThreshold) {
        int bmWidth = bitmap.getWidth();
        int bmHeight = bitmap.getHeight();
        int nPixels = bmWidth * bmHeight;
        // 4 bytes per pixel
        long maxPixels = sizeThreshold / 4L;

        // A bitmap already within budget is returned as the same object, not a copy.
        if (nPixels <= maxPixels) return bitmap;

        // scale = sqrt(maxPixels / (bmWidth * bmHeight))
        double scale = Math.sqrt((double) maxPixels / nPixels);
        // Flooring both sides keeps the product of the new width and height at or below maxPixels.
        double scaledwidth = Math.floor(bmWidth * scale), scaledheight = Math.floor(bmHeight * scale);

        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, (int) scaledwidth, (int) scaledheight, true);
        return scaled;
    }

    /**
     * Sends the bytes as a single multipart/form-data part named "uploadedfile" with the given
     * filename. It returns the HTTP status code, or 0 if any exception occurs before the status is
     * read.
     */
    public int upload(byte[] data, String namafile) {
        int response_code = 0;

        String lineEnd = "\r\n";
        String twoHyphens = "--";
        // The same boundary string must appear in the Content-Type header and in every delimiter
        // line of the body.
        String boundary = "*****";
        HttpURLConnection conn = null;
        try {
            URL url = new URL("http://reports.example/service/index.php/c_webservice/uploadGambar");
            conn = (HttpURLConnection) url.openConnection();

            // Allow Inputs & Outputs
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);

            // Enable POST method
            conn.setRequestMethod("POST");

            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

            DataOutputStream dos = new DataOutputStream(conn.getOutputStream());

            // Opening delimiter: "--*****" followed by CRLF, then the part headers; the blank line
            // written next ends the headers before the raw bytes.
            dos.writeBytes(twoHyphens + boundary + lineEnd);
            dos.writeBytes("Content-Disposition: form-data; name=\"uploadedfile\";filename=\"" + namafile + "\"" + lineEnd);

            dos.writeBytes(lineEnd);

            dos.write(data);

            // send multipart form data necesssary after file data...
            dos.writeBytes(lineEnd);
            // The closing delimiter is the boundary with "--" on both sides; it marks the end of
            // the multipart body.
            dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

            // Responses from the server (code and message)
            response_code = conn.getResponseCode();
            conn.getResponseMessage();
            dos.flush();
            dos.close();
        } catch (Exception e) {
            e.printStackTrace();
            if (conn != null) conn.disconnect();
        }

        return response_code;
    }

    /**
     * Reads the message from "pesan" in the first element of the "result" array. "Data tidak
     * terkirim" is kept when s is empty or the array is empty, and a JSON error shows the
     * exception's own message instead.
     */
    private void isDataSent(String s) {
        String m = "Data tidak terkirim";
        if (s.length() > 0) {
            try {
                JSONObject jobj = new JSONObject(s);
                JSONArray jarr = jobj.getJSONArray("result");
                if (jarr.length() > 0) {
                    JSONObject obj = jarr.getJSONObject(0);
                    m = obj.getString("pesan");
                }
            } catch (JSONException e) {
                m = e.getMessage();
                e.printStackTrace();
            }
        }
        // The text shown here also decides what happens next, because showAlert compares it with
        // "Data terkirim".
        showAlert(m);
    }

    public void showAlert(final String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(PengaduanActivity.this);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setMessage(msg);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                // Only this message, compared ignoring case, clears the draft and opens the rating
                // dialog. Every other message, including the validation alerts, just closes the
                // dialog.
                if (msg.equalsIgnoreCase("Data terkirim")) {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.clear();
                    editor.commit();
                    showRating();
                }
            }
        });
        builder.show();
    }

    /**
     * Builds a dialog around the rating layout; only the OK button sends the rating and so ends
     * the activity, while dismissing the dialog any other way leaves the screen open.
     */
    public void showRating() {
        AlertDialog.Builder builder = new AlertDialog.Builder(PengaduanActivity.this);
        LayoutInflater inflater = getLayoutInflater();
        builder.setTitle("Survey Kepuasan");
        final View mView = inflater.inflate(R.layout.layout_rating, null);
        final RatingBar ratingBar = (RatingBar)mView.findViewById(R.id.rt_bar);
        builder.setView(mView);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The float rating is sent as its string form, so 3.5 stars becomes "3.5" and 4
                // stars becomes "4.0".
                sendRating(ratingBar.getRating()+"");
            }
        });
        builder.show();
    }

    /**
     * Checks the fields in a fixed order and stops at the first failure. The spinner checks work
     * because each list starts with a blank "" entry. For the phone field, "12345678" (8
     * characters after trimming) passes the empty check but fails the 9-character minimum.
     */
    public boolean isValidInput() {
        if (edt_namapengadu.getText().toString().trim().isEmpty()) {
            showAlert("Nama pengadu harus diisi");
            return false;
        } else if (edt_alamat.getText().toString().trim().isEmpty()) {
            showAlert("Alamat harus diisi");
            return false;
        } else if (spn_kota.getSelectedItem().toString().trim().isEmpty()) {
            showAlert("Kota/Kab harus diisi");
            return false;
        } else if (edt_telp.getText().toString().trim().isEmpty()) {
            showAlert("Telpon harus diisi");
            return false;
        } else if (edt_telp.getText().toString().trim().length() < 9) {
			showAlert("No telpon minimum 9 digit");
			return false;
		} else if (spn_statuspengadu.getSelectedItem().toString().trim().isEmpty()) {
            showAlert("Status Pengadu harus diisi");
            return false;
        } else if (edt_namakorban.getText().toString().trim().isEmpty()) {
            showAlert("Nama korban harus diisi");
            return false;
        }  else if (spn_jeniskelamin.getSelectedItem().toString().trim().isEmpty()) {
            showAlert("Jenis Kelamin harus diisi");
            return false;
        } else if (spn_usia.getSelectedItem().toString().trim().isEmpty()) {
            showAlert("Usia korban harus diisi");
            return false;
        } else if (spn_id.getSelectedItem().toString().trim().isEmpty()) {
            showAlert("No identitas harus diisi");
            return false;
        }  else if (spn_id.getSelectedItem().toString().trim().equalsIgnoreCase("ada") && edt_id.getText().toString().isEmpty()) {
            showAlert("No identitas harus diisi");
            return false;
        }  else if (edt_indikasi.getText().toString().trim().isEmpty()) {
            showAlert("Indikasi harus diisi");
            return false;
        } else if (edt_kronologi.getText().toString().trim().isEmpty()) {
            showAlert("Kronologis harus diisi");
            return false;
        }

        return true;
    }

    /**
     * Builds every spinner list with a leading "" entry and parses a response shaped like
     * {"result":[{"id":…,"nama":…}]} into index_kota and list_kota. With no data it uses seven
     * built-in names with ids "1" to "7". It then binds all widgets and refills them from the
     * saved draft.
     */
    public void initComponent(String s) {
        List<String> list_status = new ArrayList<>();
        list_status.add("");
        list_status.add("Korban");
        list_status.add("Orang Tua");
        list_status.add("Kakak / adik");
        list_status.add("Keluarga Dekat");
        list_status.add("Tetangga");
        list_status.add("Pendamping");
        list_status.add("Orang Lain");

        List<String> list_gender = new ArrayList<>();
        list_gender.add("");
        list_gender.add("Laki - laki");
        list_gender.add("Perempuan");

        List<String> list_usia = new ArrayList<>();
        list_usia.add("");
        list_usia.add("Anak - Anak");
        list_usia.add("Dewasa");

        List<String> list_identitas = new ArrayList<>();
        list_identitas.add("");
        list_identitas.add("Ada");
        list_identitas.add("Tidak ada");

        List<String> list_kota = new ArrayList<>();
        list_kota.add("");

        // Length 8 fits the built-in case: the blank entry plus seven names.
        index_kota = new String[8];
        index_kota[0] = "-1";

        if (s.length() > 0) {
            List<String> list_index = new ArrayList<>();
            try {
                JSONObject jobj = new JSONObject(s);
                JSONArray jarr = jobj.getJSONArray("result");

                // Resized to the result count plus one so spinner positions line up with ids; for
                // example, 3 results give length 4 with ids at indexes 1 to 3.
                index_kota = new String[jarr.length()+1];
                index_kota[0] = "-1";

                for (int i = 0; i < jarr.length(); i++) {
                    JSONObject obj = jarr.getJSONObject(i);
                    index_kota[i+1] = obj.getString("id");
                    list_kota.add(obj.getString("nama"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
                initComponent("");
                return;
            }
        } else {
            list_kota.add("Tanjung Pinang");
            list_kota.add("Batam");
            list_kota.add("Bintan");
            list_kota.add("Karimun");
            list_kota.add("Lingga");
            list_kota.add("Natuna");
            list_kota.add("Anambas");

            index_kota[1] = "1";
            index_kota[2] = "2";
            index_kota[3] = "3";
            index_kota[4] = "4";
            index_kota[5] = "5";
            index_kota[6] = "6";
            index_kota[7] = "7";
        }

        ArrayAdapter<String> adp_kota = new ArrayAdapter<>(this, R.layout.spinner_item, list_kota);
        spn_kota = (Spinner) findViewById(R.id.spn_kota);
        spn_kota.setAdapter(adp_kota);

        ArrayAdapter<String> adp_status = new ArrayAdapter<>(this, R.layout.spinner_item, list_status);
        spn_statuspengadu = (Spinner) findViewById(R.id.spn_statuspengadu);
        spn_statuspengadu.setAdapter(adp_status);

        ArrayAdapter<String> adp_gender = new ArrayAdapter<>(this, R.layout.spinner_item, list_gender);
        spn_jeniskelamin = (Spinner) findViewById(R.id.spn_jeniskelamin);
        spn_jeniskelamin.setAdapter(adp_gender);

        ArrayAdapter<String> adp_usia = new ArrayAdapter<>(this, R.layout.spinner_item, list_usia);
        spn_usia = (Spinner) findViewById(R.id.spn_usiakorban);
        spn_usia.setAdapter(adp_usia);

        ArrayAdapter<String> adp_id = new ArrayAdapter<>(this, R.layout.spinner_item, list_identitas);
        spn_id = (Spinner) findViewById(R.id.spn_noidentitas);
        spn_id.setAdapter(adp_id);

        edt_namapengadu = (EditText) findViewById(R.id.edt_namapengadu);
        edt_alamat = (EditText) findViewById(R.id.edt_alamat);
        edt_telp = (EditText) findViewById(R.id.edt_telpon);
        edt_namakorban = (EditText) findViewById(R.id.edt_namakorban);
        edt_id = (EditText) findViewById(R.id.edt_noidentitas);
        edt_indikasi = (EditText) findViewById(R.id.edt_indikasi);
        edt_kronologi = (EditText) findViewById(R.id.edt_kronologi);

        edt_namapengadu.setText(preferences.getString("nama_pengadu",""));
		edt_alamat.setText(preferences.getString("alamat",""));
		// Draft spinner values are positions stored as strings, and the default "0" selects the
		// blank entry. The saved position is applied to whichever list loaded this time.
		spn_kota.setSelection(Integer.parseInt(preferences.getString("id_kabupaten","0")));
		edt_telp.setText(preferences.getString("telpon",""));
		spn_statuspengadu.setSelection(Integer.parseInt(preferences.getString("status_pengadu","0")));
		edt_namakorban.setText(preferences.getString("nama_korban",""));
		spn_jeniskelamin.setSelection(Integer.parseInt(preferences.getString("jenis_kelamin","0")));
		spn_usia.setSelection(Integer.parseInt(preferences.getString("usia_korban","0")));
		spn_id.setSelection(Integer.parseInt(preferences.getString("ada_no_identitas","0")));
		edt_id.setText(preferences.getString("no_identitas",""));
		edt_indikasi.setText(preferences.getString("indikasi_kekerasan",""));
		edt_kronologi.setText(preferences.getString("kronologi",""));
    }

    /**
     * Returns every spinner to its blank entry, empties the text fields and hides the image, so a
     * later send would skip the upload.
     */
    public void resetComponent() {
        spn_kota.setSelection(0);
        spn_statuspengadu.setSelection(0);
        spn_jeniskelamin.setSelection(0);
        spn_usia.setSelection(0);
        spn_id.setSelection(0);
        edt_namapengadu.setText("");
        edt_alamat.setText("");
        edt_telp.setText("");
        edt_namakorban.setText("");
        edt_namapengadu.setText("");
        edt_id.setText("");
        edt_indikasi.setText("");
        edt_kronologi.setText("");
        imgviw_ambilgambar.setVisibility(View.GONE);
    }

    /**
     * Returns true if any spinner is past position 0 or any text field is non-empty after
     * trimming; an attached image alone does not count.
     */
    public boolean isOngoingInput() {
        if (spn_kota.getSelectedItemPosition() > 0 ||
                spn_statuspengadu.getSelectedItemPosition() > 0 ||
                spn_jeniskelamin.getSelectedItemPosition() > 0 ||
                spn_usia.getSelectedItemPosition() > 0 ||
                spn_id.getSelectedItemPosition() > 0 ||
                edt_namapengadu.getText().toString().trim().length() > 0 ||
                edt_alamat.getText().toString().trim().length() > 0 ||
                edt_telp.getText().toString().trim().length() > 0 ||
                edt_namakorban.getText().toString().trim().length() > 0 ||
                edt_namapengadu.getText().toString().trim().length() > 0  ||
                edt_id.getText().toString().trim().length() > 0 ||
                edt_indikasi.getText().toString().trim().length() > 0  ||
                edt_kronologi.getText().toString().trim().length() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Replaces the default back behaviour, so leaving the screen always goes through the draft
     * prompt.
     */
    public void onBackPressed() {
        tekanback();
    }

    /**
     * Has three outcomes: with input, "yes" saves the draft and "no" clears it, and both then
     * finish; without input, the form is reset, the draft cleared and the activity finished.
     */
    public void tekanback() {
        if (isOngoingInput()) {
            new AlertDialog.Builder(this)
                    .setTitle("Peringatan")
                    .setMessage("Simpan data sementara ?")
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putString("nama_pengadu", edt_namapengadu.getText().toString().trim());
                            editor.putString("alamat", edt_alamat.getText().toString().trim());
                            // Positions are saved as strings so initComponent can read them back
                            // with Integer.parseInt.
                            editor.putString("id_kabupaten", ""+spn_kota.getSelectedItemPosition());
                            editor.putString("telpon", edt_telp.getText().toString().trim());
                            editor.putString("status_pengadu", ""+spn_statuspengadu.getSelectedItemPosition());
                            editor.putString("nama_korban", edt_namakorban.getText().toString().trim());
                            editor.putString("jenis_kelamin", ""+spn_jeniskelamin.getSelectedItemPosition());
                            editor.putString("usia_korban", ""+spn_usia.getSelectedItemPosition());
                            editor.putString("ada_no_identitas", ""+spn_id.getSelectedItemPosition());
                            editor.putString("no_identitas", edt_id.getText().toString().trim());
                            editor.putString("indikasi_kekerasan", edt_indikasi.getText().toString().trim());
							editor.putString("kronologi", edt_kronologi.getText().toString().trim());
							// commit writes synchronously, so the draft is stored before finish()
							// runs.
							editor.commit();
                            finish();
                        }})
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.clear();
                            editor.commit();
                            finish();
                        }
                    }).show();
        } else {
            resetComponent();
            SharedPreferences.Editor editor = preferences.edit();
            editor.clear();
            editor.commit();
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The Up arrow takes the same path as the back key; the superclass is still called and its
        // result returned.
        if (id == android.R.id.home) {
            tekanback();
        }
        return super.onOptionsItemSelected(item);
    }
}
