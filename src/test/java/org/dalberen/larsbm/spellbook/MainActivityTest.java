/*
 * Drives MainActivity through its own views under Robolectric: tests click buttons, tap toolbar
 * items or call the page's JavaScript bridge directly, then read the WebView data, spinners,
 * toasts and dialogs back through shadows. After a step that posts main-thread work, idle() runs
 * the looper so its effect is visible before asserting. Only the search test starts SpellServer,
 * stopping it in finally; the other tests run with no server. An @After check fails any test that
 * leaves a Cursor unclosed, as reported by Robolectric's CloseGuard.
 */
package org.dalberen.larsbm.spellbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import spellserver.SpellServer;

/** One test a job, through MainActivity as Robolectric starts it; the page's part is played by lagreSpell. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * JUnit builds a new MainActivityTest for each test method, so each test starts with its own
     * activity; one test reassigns this field to start the activity again.
     */
    private MainActivity activity = start();

    /**
     * setup() runs the whole startup lifecycle, and the idle lets work posted during startup
     * finish before any test reads the views.
     */
    private static MainActivity start() {
        MainActivity started = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return started;
    }

    /**
     * Runs the main-looper tasks due within the next second of Robolectric's clock; tasks
     * scheduled further ahead stay queued.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The page as the WebView reads its data URL: up to a '#', then base64- or %-decoded. */
    private String page(int webView) {
        ShadowWebView.LoadData load = shadowOf((WebView) activity.findViewById(webView)).getLastLoadData();
        String data = load.data.split("#")[0];
        // The encoding is compared from the literal side, so any other encoding, null included,
        // takes the Uri.decode branch.
        return "base64".equals(load.encoding) ? new String(Base64.decode(data, Base64.DEFAULT), StandardCharsets.UTF_8) : Uri.decode(data);
    }

    @After
    public void cursorsAreClosed() {
        for (Throwable open : ShadowCloseGuard.getErrors()) {
            // A CloseGuard error whose message mentions "Cursor" fails the test with that message
            // as its text; other unclosed resources are not checked.
            assertFalse(open.getMessage(), open.getMessage().contains("Cursor"));
        }
    }

    private boolean shown(int view) {
        // True only for VISIBLE; INVISIBLE and GONE both count as hidden.
        return activity.findViewById(view).getVisibility() == View.VISIBLE;
    }

    private Spinner profiles() {
        return activity.findViewById(R.id.profilspinner);
    }

    private void createProfile(String name) {
        activity.findViewById(R.id.addprofilebtn).performClick();
        // The dialog opened by the click is the latest one; its custom view has to be the name
        // EditText, or the cast below throws.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the work the positive button posts run, so the spinner and toast can be checked
        // right after.
        idle();
    }

    /** What the results page passes for a spell: the cells' text, labels included. */
    private void lagreSpell(String titl, String id, String name) {
        // Gets the object MainActivity registered on the main WebView under the name "Android" and
        // calls it in place of the page's script; the tests pass "add" or "remove" as titl and
        // read the resulting toast and profile page.
        MainActivity.WebAppInterface android = (MainActivity.WebAppInterface)
                shadowOf((WebView) activity.findViewById(R.id.webview)).getJavascriptInterface("Android");
        android.lagreSpell(titl, id, name, "Level 3 Evocation", "Cast time: 1 action", "Range: 150 feet",
                "Components: V, S, M (sulfur)", "Duration: Instantaneous", "Classes: Sorcerer, Wizard", "Source: Core",
                "A bead of flame bursts.");
        idle();
    }

    private String search() throws InterruptedException {
        activity.findViewById(R.id.button).performClick();
        // Polls up to 200 times, sleeping 50 ms of real time and idling the looper each round,
        // while the page still says "Fetching spells": about 10 seconds of wall time in all. The
        // sleep lets real time pass, which idling the looper alone does not; after the last round
        // the current page is returned even if it is still the fetching one.
        for (int i = 0; i < 200 && page(R.id.webview).contains("Fetching spells"); i++) {
            Thread.sleep(50);
            idle();
        }
        return page(R.id.webview);
    }

    private Menu menu() {
        return ((Toolbar) activity.findViewById(R.id.my_toolbar)).getMenu();
    }

    private int icon(int item) {
        // Gives the drawable resource id the item's current icon was created from, so tests
        // compare ids rather than drawables.
        return shadowOf(menu().findItem(item).getIcon()).getCreatedFromResId();
    }

    private void tap(int item) {
        menu().performIdentifierAction(item, 0);
    }

    @Test
    public void startShowsWelcomeToolbarAndNoProfiles() {
        assertTrue(shown(R.id.webview));
        assertTrue(page(R.id.webview).contains("Click on the search button to start searching."));
        // Joining the first three titles with spaces checks both their text and their order in one
        // assertion.
        assertEquals("Home Search Profile", menu().getItem(0).getTitle() + " " + menu().getItem(1).getTitle() + " " + menu().getItem(2).getTitle());
        // With no profiles the spinner holds exactly one entry, the placeholder.
        assertEquals(1, profiles().getCount());
        assertEquals("<No profiles exist>", profiles().getSelectedItem());
        assertTrue(page(R.id.webviewProfile).contains("Create a profile by clicking on the + button."));
    }

    @Test
    public void toolbarShowsEachPaneWithItsIconWhite() {
        // Each pane item toggles: the first Search tap shows the input table, turns Search white
        // and Home black; the second goes back to the results WebView with Home white again.
        tap(R.id.action_search);
        assertTrue(shown(R.id.inputTable) && !shown(R.id.webview));
        assertEquals(R.drawable.ic_search_white_24dp, icon(R.id.action_search));
        assertEquals(R.drawable.ic_line_weight_black_24dp, icon(R.id.action_home));
        tap(R.id.action_search);
        assertTrue(shown(R.id.webview) && !shown(R.id.inputTable));
        assertEquals(R.drawable.ic_line_weight_white_24dp, icon(R.id.action_home));
        tap(R.id.action_profile);
        assertTrue(shown(R.id.linearpr) && shown(R.id.webviewProfile) && !shown(R.id.webview));
        assertEquals(R.drawable.ic_account_circle_white_24dp, icon(R.id.action_profile));
        tap(R.id.action_profile);
        assertTrue(shown(R.id.webview) && !shown(R.id.linearpr) && !shown(R.id.webviewProfile));
        tap(R.id.action_profile);
        // Home, tapped from the profile pane, goes back to the results and turns Profile black
        // again.
        tap(R.id.action_home);
        assertTrue(shown(R.id.webview) && !shown(R.id.linearpr));
        assertEquals(R.drawable.ic_line_weight_white_24dp, icon(R.id.action_home));
        assertEquals(R.drawable.ic_account_circle_black_24dp, icon(R.id.action_profile));
    }

    @Test
    public void searchShowsTheServersSpellsWithAddOrRemove() throws Exception {
        HttpServer server = SpellServer.start();
        try {
            createProfile("Main");
            // Spell 7 is stored before searching, so the results must mark it "remove" while
            // Daylight (id 6), not stored, gets "add".
            lagreSpell("add", "7", "Lightning Bolt");
            ((EditText) activity.findViewById(R.id.spellName)).setText("light");
            ((Spinner) activity.findViewById(R.id.lvlspinner)).setSelection(4);
            ((CheckBox) activity.findViewById(R.id.sorBox)).setChecked(true);
            // Sends name "light", level spinner position 4 and the Sorcerer box as filters;
            // exactly two spells must come back, and neither Fireball nor Light.
            String html = search();
            assertTrue(html, html.contains("Your query returned 2 results."));
            assertTrue(html.contains("id='name6'>Daylight<input id='knapp6' title='add'"));
            assertTrue(html.contains("id='name7'>Lightning Bolt<input id='knapp7' title='remove'"));
            assertTrue(html.contains("<td id='casttime6'><b>Cast time:</b> 1 action</td>"));
            assertTrue(html.contains("<b>Classes:</b> Cleric, Druid, Paladin, Ranger, Sorcerer</td>"));
            // The apostrophe must arrive as &#39;, so text from the server is escaped before it
            // goes into the page.
            assertTrue(html.contains("within the spell&#39;s range."));
            assertFalse(html.contains("Fireball") || html.contains(">Light<"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void searchWithoutServerSaysSo() throws Exception {
        // No server is started here, so the request fails and the page must say so rather than
        // keep showing the fetching text.
        assertTrue(search().contains("Could not fetch spells. Do you have an active internet connection?"));
    }

    @Test
    public void clearEmptiesTheForm() {
        ((EditText) activity.findViewById(R.id.spellName)).setText("fire");
        Spinner level = activity.findViewById(R.id.lvlspinner);
        // A changed level and all nine checked boxes give the clear button (button2) something to
        // undo in every field.
        level.setSelection(3);
        int[] boxes = {R.id.ritualBox, R.id.barBox, R.id.clerBox, R.id.druBox, R.id.palBox, R.id.ranBox, R.id.sorBox, R.id.warBox, R.id.wizBox};
        for (int box : boxes) {
            ((CheckBox) activity.findViewById(box)).setChecked(true);
        }
        activity.findViewById(R.id.button2).performClick();
        assertEquals("", ((EditText) activity.findViewById(R.id.spellName)).getText().toString());
        assertEquals("All", level.getSelectedItem());
        for (int box : boxes) {
            assertFalse(((CheckBox) activity.findViewById(box)).isChecked());
        }
    }

    @Test
    public void createProfileRefusesEmptyAndExistingNames() {
        // An empty name creates nothing: the placeholder is still the selected entry.
        createProfile("");
        assertEquals("<No profiles exist>", profiles().getSelectedItem());
        createProfile("Main");
        assertEquals("Profile Main was created", ShadowToast.getTextOfLatestToast());
        assertEquals("Main", profiles().getSelectedItem());
        createProfile("Main");
        assertEquals("Profile Main already exists", ShadowToast.getTextOfLatestToast());
        // A count of 1 with "Main" existing also shows that the placeholder was replaced, not kept
        // beside the profile.
        assertEquals(1, profiles().getCount());
    }

    @Test
    public void deleteProfileTakesItsSpellsAndSparesThePlaceholder() {
        createProfile("Main");
        lagreSpell("add", "5", "Fireball");
        activity.findViewById(R.id.delprofilebtn).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // Delete asks first; only the positive button deletes.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("<No profiles exist>", profiles().getSelectedItem());
        // Reads the database through a new helper: deleting the profile must also remove its
        // stored spells, so GetSpells("Main") gives an empty array.
        assertEquals(0, new MyDatabaseHelper(activity).new SpellbookDataSource(activity).GetSpells("Main").length);
        activity.findViewById(R.id.delprofilebtn).performClick();
        // With only the placeholder left, delete opens no new dialog, so the latest dialog is
        // still the earlier confirmation.
        assertSame(confirm, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void chosenProfileListsItsSpellsAndIsChosenAgainAtStart() {
        createProfile("A");
        createProfile("B");
        lagreSpell("add", "5", "Fireball");
        lagreSpell("add", "7", "Lightning Bolt");
        assertTrue(page(R.id.webviewProfile).contains("2 spells in profile."));
        // Choosing the spinner's second entry must show a profile with no spells; adding Fireball
        // there then gives the singular "One spell" text.
        profiles().setSelection(1);
        idle();
        assertTrue(page(R.id.webviewProfile).contains("No spells have been added to this profile."));
        lagreSpell("add", "5", "Fireball");
        assertTrue(page(R.id.webviewProfile).contains("One spell in profile."));
        // Builds a new activity in place of the old one to check which profile is selected when it
        // starts again.
        activity = start();
        assertEquals("B", profiles().getSelectedItem());
    }

    @Test
    public void addSpellNeedsAProfileAndListsIt() {
        // Before any profile exists, adding a spell is refused with a toast.
        lagreSpell("add", "5", "Fireball");
        assertEquals("You must create a profile to add spells", ShadowToast.getTextOfLatestToast());
        createProfile("Main");
        lagreSpell("add", "5", "Fireball");
        assertEquals("Fireball added to Main", ShadowToast.getTextOfLatestToast());
        lagreSpell("add", "9", "Archer's Mark");
        // The passed "Range: 150 feet" must come back as a bold "Range" label followed by the
        // value, and the apostrophe as &#39;, so the profile page builds its rows from the stored
        // fields rather than showing the passed text.
        assertTrue(page(R.id.webviewProfile).contains("id='name9'>Archer&#39;s Mark<input"));
        assertTrue(page(R.id.webviewProfile).contains("id='name5'>Fireball<input title='remove'"));
        assertTrue(page(R.id.webviewProfile).contains("<b>Range</b>: 150 feet"));
    }

    @Test
    public void removeSpellTakesItFromTheProfile() {
        createProfile("Main");
        lagreSpell("add", "5", "Fireball");
        // The same id with "remove" deletes the stored spell, and the toast names the profile it
        // left.
        lagreSpell("remove", "5", "Fireball");
        assertEquals("Fireball removed from Main", ShadowToast.getTextOfLatestToast());
        assertTrue(page(R.id.webviewProfile).contains("No spells have been added to this profile."));
    }
}
