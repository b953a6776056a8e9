package com.zenvonia.Lionel_WiFi_Camera;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as the host does and shows what it shows: not a test. Run with
 * mvn -q test -Dtest=AppStart. Robolectric records startService and startActivity but creates
 * neither, so this does that part: the SD card is mounted, MainActivity launched, then the service
 * and the activity it asked for are created. It prints each row of the camera list and writes the
 * screen to target/app-start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        CamListActivity list = new AppHarness().start().list;

        ListView rows = (ListView) list.findViewById(R.id.lstFun);
        View screen = list.getWindow().getDecorView();
        // Lays the window out at a fixed 480x800 so the list has built its row views and the
        // picture matches the bitmap size.
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 800);
        // The adapter count includes every row; the loop below sees only the rows laid out on
        // screen.
        System.out.println("Camera list: " + rows.getAdapter().getCount() + " row(s)");
        for (int i = 0; i < rows.getChildCount(); ++i) {
            View row = rows.getChildAt(i);
            System.out.println("  " + ((TextView) row.findViewById(R.id.tvName)).getText()
                    + " - " + ((TextView) row.findViewById(R.id.tvStatus)).getText());
        }
        Bitmap bmp = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        // Drawing real pixels needs the NATIVE graphics mode set on the class.
        screen.draw(new android.graphics.Canvas(bmp));
        // Relative to the working directory, which under Maven is the project folder, where
        // target/ exists after compiling.
        File out = new File("target/app-start.png");
        try (FileOutputStream fos = new FileOutputStream(out)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        System.out.println("Screen: " + out.getAbsolutePath());
    }
}
