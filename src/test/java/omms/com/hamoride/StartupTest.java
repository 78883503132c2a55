package omms.com.hamoride;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

/** J1, J2: start-up from the launcher to the main screen against the stand-in server. */
@RunWith(AppTestRunner.class)
public class StartupTest {

    @Test
    public void startsToLoggedOutMainScreenWithGuideDialog() {
        AppDriver.server();
        AppDriver.launch();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Please log in", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Please log in to reserve and use a car.",
                ((TextView) dialog.findViewById(R.id.header)).getText().toString());
    }
}
