package company.rb.cekdare;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class PengaduanActivityTest {

    @Test
    public void opensWithBuiltInCities() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "9");
        PausedExecutorService executor = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(executor);
        PengaduanActivity activity = Robolectric.setupActivity(PengaduanActivity.class);
        executor.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        Spinner kota = activity.findViewById(R.id.spn_kota);
        assertEquals(8, kota.getAdapter().getCount());
        assertEquals("Batam", kota.getAdapter().getItem(2));
    }
}
