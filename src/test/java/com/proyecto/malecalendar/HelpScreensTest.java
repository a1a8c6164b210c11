/*
 * Builds each help screen, presses its next button once per page and checks the recorded sequence
 * of shown page index and button label, including the wrap back to the first page. A second test
 * checks that back closes the help screen when it is built with no intent extras.
 */
package com.proyecto.malecalendar;

import static org.junit.Assert.*;

import android.app.Activity;
import android.widget.Button;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Job 20: each help screen's pages flip and its button label changes as its class writes. */
@RunWith(RobolectricTestRunner.class)
public class HelpScreensTest {

    /** Presses the button once per page (wrapping back to the first) and records "page:label". */
    private static List<String> flip(Class<? extends Activity> screen, int flipperId, int buttonId) {
        // setup() runs create, start and resume, so the flipper and button exist before they are
        // looked up.
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        ViewFlipper flipper = activity.findViewById(flipperId);
        Button next = activity.findViewById(buttonId);
        List<String> seen = new ArrayList<>();
        // The state before any click is recorded too, so the list holds one entry more than the
        // page count: five entries for four pages.
        seen.add(flipper.getDisplayedChild() + ":" + next.getText());
        // Clicking exactly childCount times ends back on page 0, which is what checks the
        // wrap-around.
        for (int i = 0; i < flipper.getChildCount(); i++) {
            next.performClick();
            seen.add(flipper.getDisplayedChild() + ":" + next.getText());
        }
        return seen;
    }

    @Test
    public void helpPagesFlipAndLabelsChange() {
        // Labels come from resources, not literals, so the expected strings follow the current
        // locale.
        String more = RuntimeEnvironment.getApplication().getString(R.string.DameMas);
        String again = RuntimeEnvironment.getApplication().getString(R.string.OtraVez);

        // With four pages the label is "more" on pages 0 to 2, "again" on the last page, and
        // "more" again after wrapping to 0.
        List<String> fourPages = Arrays.asList("0:" + more, "1:" + more, "2:" + more,
                "3:" + again, "0:" + more);
        List<String> threePages = Arrays.asList("0:" + more, "1:" + more, "2:" + again, "0:" + more);

        // Built without extras, AyudaActivity is expected to flip through four pages here, while
        // the first-start tutorial in MainActivityTest has five.
        assertEquals(fourPages, flip(AyudaActivity.class, R.id.viewflipperayudagen, R.id.nextpassayudagen));
        assertEquals(fourPages, flip(AyudaOpciones.class, R.id.viewflipperopciones, R.id.nextopciones));
        assertEquals(threePages, flip(AyudaAlta.class, R.id.viewflipperalta, R.id.nextalta));
        assertEquals(threePages, flip(AyudaPassword.class, R.id.viewflipper, R.id.nextpass));
    }

    @Test
    public void helpOutsideTheTutorialClosesOnBack() {
        AyudaActivity help = Robolectric.buildActivity(AyudaActivity.class).setup().get();
        // onBackPressed is called directly; isFinishing turning true shows the screen finished
        // itself.
        help.onBackPressed();
        assertTrue(help.isFinishing());
    }
}
