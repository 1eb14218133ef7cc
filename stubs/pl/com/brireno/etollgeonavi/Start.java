// Stand-in for the phone: starts the tracking server stand-in on stubs/vehicles.json and launches
// MainActivity under Robolectric, as a user starts the app. The README's start command runs it;
// its name keeps it out of the test run.
package pl.com.brireno.etollgeonavi;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class Start {

    @Test
    public void start() throws Exception {
        TrackingServer server = new TrackingServer(0, Paths.get("stubs/vehicles.json"));
        System.setProperty("etoll.server", server.url());
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        String id = System.getProperty("id");
        if (id != null) {
            // Types the car into the first start's form, saves it and goes back to its status.
            runFor(3000);
            ((EditText) activity.findViewById(R.id.text_ID)).setText(id);
            ((EditText) activity.findViewById(R.id.text_PIN)).setText(System.getProperty("pin", ""));
            activity.findViewById(R.id.btn_save).performClick();
            activity.findViewById(R.id.btn_back).performClick();
        }
        runFor(3000);
        View screen = activity.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collectTexts(screen, texts);
        System.out.println(texts);
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved as target/screen.png");
        server.stop();
    }

    /** Lets the main looper and the app's clock run for this many milliseconds of real time. */
    private static void runFor(long millis) throws InterruptedException {
        for (long waited = 0; waited < millis; waited += 50) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    private static void collectTexts(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
