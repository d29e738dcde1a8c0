/*
 * Starts SpellServer before MainActivity so any spell request made during startup can reach it,
 * then reads the toolbar menu, the main WebView's last loaded data and the profile spinner through
 * Robolectric shadows and prints each entry. Nothing is asserted, and the finally block stops the
 * server even when setup throws.
 */
package org.dalberen.larsbm.spellbook;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.Spinner;

import com.sun.net.httpserver.HttpServer;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import spellserver.SpellServer;

/**
 * The start, no test: starts the spell server stand-in, then MainActivity as Android does, and
 * prints what the screen shows. Run it with: mvn test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void start() throws Exception {
        HttpServer server = SpellServer.start();
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Runs the main-looper tasks due within one second of Robolectric's clock, so work
            // posted during setup is done before the views are read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Menu menu = ((Toolbar) activity.findViewById(R.id.my_toolbar)).getMenu();
            for (int i = 0; i < menu.size(); i++) {
                System.out.println("Toolbar: " + menu.getItem(i).getTitle());
            }
            // Printed as loaded, so it may still be base64- or %-encoded.
            System.out.println("Page: " + shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadData().data);
            Spinner profiles = activity.findViewById(R.id.profilspinner);
            for (int i = 0; i < profiles.getCount(); i++) {
                System.out.println("Profile: " + profiles.getItemAtPosition(i));
            }
        } finally {
            server.stop(0);
        }
    }
}
