/*
 * Starts the app the way the launcher would and prints where it lands. The package manager
 * resolves the manifest's launcher activity, which is then built and brought through its
 * lifecycle. The main looper then runs for 1.2 s of real time, so timed work such as a splash
 * delay can start the next screen. If a screen was started it is opened with Robo.follow, and
 * print walks its view tree depth-first, writing each visible text. It relies on Robo.phone having
 * set up the host first.
 */
package melmefen.xktitan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start: launches the activity the manifest names for the launcher, as Android does,
 * and prints the screen the app reaches. Run with: mvn -B -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Robo.phone();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(Robo.app().getPackageName());
        // Takes the first match; with no launcher activity in the manifest, get(0) throws
        // IndexOutOfBoundsException.
        ResolveInfo launcher = Robo.app().getPackageManager().queryIntentActivities(launch, 0).get(0);
        // Makes the intent explicit by naming the resolved class, as a launcher intent would be.
        launch.setClassName(Robo.app(), launcher.activityInfo.name);
        Activity first = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), launch).setup().get();
        System.out.println("Launched " + first.getClass().getSimpleName());
        Robo.idle(1200);
        // Peeks rather than takes, so follow can still consume the same started intent; if nothing
        // was started, the launched screen itself is printed.
        Activity screen = shadowOf(first).peekNextStartedActivity() == null ? first : Robo.follow(first);
        Robo.idle(300);
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        print(screen.getWindow().getDecorView());
    }

    private static void print(View view) {
        // Returns for INVISIBLE and GONE alike, so a hidden group's children are never printed
        // even when they are visible themselves.
        if (view.getVisibility() != View.VISIBLE) return;
        // Buttons and edit texts are TextViews too, so their labels print; empty texts are
        // skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  [" + ((TextView) view).getText() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
