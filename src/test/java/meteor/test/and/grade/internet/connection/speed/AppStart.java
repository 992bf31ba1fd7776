/*
 * Builds MainActivity, then creates each of the four SDK services and asserts that onBind(null)
 * returns a binder. Finally it walks the window's decor view depth first, adding two spaces of
 * indent per level. Text views print with their id and text, other views print only when they have
 * an id, and hidden or transparent views are skipped along with everything under them.
 */
package meteor.test.and.grade.internet.connection.speed;

import android.app.Activity;
import android.app.Service;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.raltatia.datacollection.internal.SpeedTestService;
import com.raltatia.datacollection.internal.SurveyService;
import com.raltatia.datacollection.internal.SynchronousService;
import com.raltatia.datacollection.internal.UiUpdaterService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import meteor.test.and.grade.internet.connection.speed.activities.MainActivity;

import static org.junit.Assert.assertNotNull;

/**
 * The app's start in its host: Robolectric builds the launcher activity, the host creates and
 * binds the SDK's services, and this prints what the screen shows (views that are hidden or
 * fully transparent left out).
 * Run it with: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (Class<? extends Service> service : new Class[]{SpeedTestService.class, SurveyService.class,
                SynchronousService.class, UiUpdaterService.class}) {
            // A null binder from any of the four services fails the test before the screen is
            // printed.
            assertNotNull(Robolectric.buildService(service).create().get().onBind(null));
            System.out.println("service started: " + service.getSimpleName());
        }
        System.out.println("screen of " + activity.getClass().getSimpleName() + ":");
        print(activity.getWindow().getDecorView(), "  ");
    }

    private static void print(View view, String indent) {
        // Returning here skips the view's children too, so nothing under a hidden or transparent
        // view is printed.
        if (view.getVisibility() != View.VISIBLE || view.getAlpha() == 0f) {
            return;
        }
        // View.NO_ID has no resource entry name, so such views get an empty id instead of a
        // lookup.
        String id = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
        if (view instanceof TextView) {
            System.out.println(indent + view.getClass().getSimpleName() + " " + id + ": " + ((TextView) view).getText());
        } else if (!id.isEmpty()) {
            System.out.println(indent + view.getClass().getSimpleName() + " " + id);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
