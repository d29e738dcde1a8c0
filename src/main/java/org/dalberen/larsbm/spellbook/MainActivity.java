/*
 * Main screen of a spell lookup app, with three panels switched from the toolbar: a results web
 * view, a search form, and a profile area made of a spinner plus a second web view. The search
 * button packs the form into five strings and hands them, with the results view and profile
 * spinner, to a SearchRequest task. Profiles and their saved spells are read and written through
 * MyDatabaseHelper.SpellbookDataSource. hentProfiler fills the spinner and hentProfilSpells
 * renders the selected profile's spells as HTML. Page scripts call WebAppInterface.lagreSpell to
 * add or remove spells, and each change refreshes the views through delayed runnables on mHandler.
 */
package org.dalberen.larsbm.spellbook;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.Toast;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class MainActivity extends AppCompatActivity  {

    /**
     * Name of the private preferences file; it holds the key "profilindex", written whenever the
     * profile spinner selection changes and read back in onCreate.
     */
    public final static String PREFS_NAME = "SpellbookPrefs";

    public String valgtToolbar = "home";

    /**
     * Name typed into the new-profile dialog. It is reset to empty each time the dialog opens, so
     * a cancelled dialog leaves no old value behind.
     */
    private String sattNavn;

    /**
     * The handler is created while the activity is constructed on the main thread, so runnables
     * posted to it later run on the main thread.
     */
    private Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar myToolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);

        final WebView wView = findViewById(R.id.webview);

        String html = "<html><style type='text/css'>body, table { background-color:black; color: white }</style>Click on the search button to start searching.<br /><br />Click on the profile button to manage profiles.</html>";
        wView.loadData(html, "text/html", "UTF-8");

        // JavaScript and DOM storage are enabled so that pages in this view can run scripts and
        // call back through the "Android" object added below.
        wView.getSettings().setJavaScriptEnabled(true);
        wView.getSettings().setDomStorageEnabled(true);
        // Exposes WebAppInterface to page scripts as the global "Android"; only its
        // @JavascriptInterface method lagreSpell can be called from the page.
        wView.addJavascriptInterface(new WebAppInterface(this), "Android");

        final WebView pwView = findViewById(R.id.webviewProfile);

        String htmlp = "<html><style type='text/css'>body, table { background-color:black; color: white }</style></html>";
        pwView.loadData(htmlp, "text/html", "UTF-8");

        pwView.getSettings().setJavaScriptEnabled(true);
        pwView.getSettings().setDomStorageEnabled(true);
        pwView.addJavascriptInterface(new WebAppInterface(this), "Android");

        final Spinner sp = findViewById(R.id.lvlspinner);

        // load profiles into the profile spinner
        hentProfiler();

        // Starts the level filter at its first entry.
        sp.setSelection(0);

        final Spinner psp = findViewById(R.id.profilspinner);
        // Fires when the user picks a profile and also after setSelection calls. It re-renders
        // that profile's spells and stores the position so the next onCreate can restore it.
        psp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                //gets spells connected to profile
                hentProfilSpells();
                SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putInt("profilindex", psp.getSelectedItemPosition());

                // Commit the edits!
                editor.commit();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });

       // Restores the last chosen profile position, defaulting to 0. The listener above is already
       // attached, so this selection also triggers a spell refresh and rewrites the stored index.
       SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
       int valgt = settings.getInt("profilindex", 0);
       psp.setSelection(valgt);

        Button Sbutton = findViewById(R.id.button);
        Sbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final WebView wView = findViewById(R.id.webview);
                wView.setVisibility(View.VISIBLE);
                TableLayout inputT = findViewById(R.id.inputTable);
                inputT.setVisibility(View.GONE);
                EditText sNavn = findViewById(R.id.spellName);
                String searchName = sNavn.getText().toString();
                // The level entry "All" is sent as an empty string. Any other entry is sent
                // exactly as the spinner shows it.
                String searchLevel = sp.getSelectedItem().toString();
                if(searchLevel.equals("All"))
                {
                    searchLevel="";
                }
                CheckBox ritBox = findViewById(R.id.ritualBox);
                // The ritual filter is "Ja" when the box is ticked and empty otherwise.
                String searchRitual="";
                if(ritBox.isChecked())
                {
                    searchRitual="Ja";
                }
                // Each ticked class is appended with a trailing pipe. For example, Bard and Wizard
                // ticked gives "Bard|Wizard|", and nothing ticked gives an empty string.
                String searchClasses="";
                if(((CheckBox) findViewById(R.id.barBox)).isChecked()) { searchClasses+="Bard|"; }
                if(((CheckBox)findViewById(R.id.clerBox)).isChecked()) { searchClasses+="Cleric|"; }
                if(((CheckBox)findViewById(R.id.druBox)).isChecked()) { searchClasses+="Druid|"; }
                if(((CheckBox)findViewById(R.id.palBox)).isChecked()) { searchClasses+="Paladin|"; }
                if(((CheckBox)findViewById(R.id.ranBox)).isChecked()) { searchClasses+="Ranger|"; }
                if(((CheckBox)findViewById(R.id.sorBox)).isChecked()) { searchClasses+="Sorcerer|"; }
                if(((CheckBox)findViewById(R.id.warBox)).isChecked()) { searchClasses+="Warlock|"; }
                if(((CheckBox)findViewById(R.id.wizBox)).isChecked()) { searchClasses+="Wizard|"; }

                String searchSource = "";

                // Placeholder text that stays in the results view until the task replaces it.
                String html = "<html><style type='text/css'>body, table { background-color:black; color: white }</style>Fetching spells from server...</html>";
                wView.loadData(html, "text/html", "UTF-8");
                // AsyncTask.execute runs the request off the UI thread. The five strings are
                // passed by position in the order name, level, ritual, classes, source, so
                // changing the order changes their meaning.
                AsyncTask<String, Void, String> task = new SearchRequest(wView, psp);
                task.execute(searchName, searchLevel, searchRitual, searchClasses, searchSource);
                // hide keyboard
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                // Uses the button's window token to close the soft keyboard left open by the name
                // field.
                inputMethodManager.hideSoftInputFromWindow(Sbutton.getWindowToken(), 0);
                // A white icon marks the active panel. After a search the results view is active,
                // so home turns white and the other two turn black.
                tbmenu.findItem(R.id.action_home).setIcon(R.drawable.ic_line_weight_white_24dp);
                tbmenu.findItem(R.id.action_search).setIcon(R.drawable.ic_search_black_24dp);
                tbmenu.findItem(R.id.action_profile).setIcon(R.drawable.ic_account_circle_black_24dp);
            }
        });

        Button Sbutton2 = findViewById(R.id.button2);
        Sbutton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((EditText)findViewById(R.id.spellName)).setText("");
                sp.setSelection(0);
                ((CheckBox)findViewById(R.id.ritualBox)).setChecked(false);
                ((CheckBox)findViewById(R.id.barBox)).setChecked(false);
                ((CheckBox)findViewById(R.id.clerBox)).setChecked(false);
                ((CheckBox)findViewById(R.id.druBox)).setChecked(false);
                ((CheckBox)findViewById(R.id.palBox)).setChecked(false);
                ((CheckBox)findViewById(R.id.ranBox)).setChecked(false);
                ((CheckBox)findViewById(R.id.sorBox)).setChecked(false);
                ((CheckBox)findViewById(R.id.warBox)).setChecked(false);
                ((CheckBox)findViewById(R.id.wizBox)).setChecked(false);
                // hide keyboard
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(Sbutton.getWindowToken(), 0);
            }
        });


        final ImageButton Ibutton = findViewById(R.id.addprofilebtn);
        Ibutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sattNavn = "";
                // Shows a text-input dialog; the profile is created only when OK is pressed.
                AlertDialog.Builder builder = new AlertDialog.Builder(Ibutton.getContext());
                builder.setTitle("Enter new profile name");

                // Set up the input
                final EditText input = new EditText(Ibutton.getContext());
                // plain text input
                input.setInputType(InputType.TYPE_CLASS_TEXT);
                builder.setView(input);

                // Set up the buttons
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sattNavn = input.getText().toString();
                        // An empty name is ignored without any message.
                        if(sattNavn.length()>0) {
                            //check if profile already exists
                            MyDatabaseHelper.SpellbookDataSource ds = new MyDatabaseHelper(Ibutton.getContext()).new SpellbookDataSource(Ibutton.getContext());
                            String[] profiler = ds.GetProfiles();
                            // The duplicate check uses String.equals on the stored names, so it is
                            // case-sensitive; with "Ranger" already present, "ranger" is still
                            // accepted.
                            if (Arrays.asList(profiler).contains(sattNavn)) {
                                Toast.makeText(Ibutton.getContext(), "Profile " + sattNavn + " already exists", Toast.LENGTH_SHORT).show();
                            } else {
                                ds.insertProfile(sattNavn);
                                Toast.makeText(Ibutton.getContext(), "Profile " + sattNavn + " was created", Toast.LENGTH_SHORT).show();
                                // Reloads the spinner 500 ms later. hentProfiler then selects the
                                // first profile, so after a create the selection moves to position
                                // 0 rather than to the new profile.
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        hentProfiler();
                                    }
                                }, 500);
                            }
                        }
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                builder.show();
            }
        });

        final ImageButton Ibutton2 = findViewById(R.id.delprofilebtn);
        Ibutton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Spinner profilspinner = findViewById(R.id.profilspinner);
                final String valgt = profilspinner.getSelectedItem().toString();
                // Skips the dialog when the spinner shows only the placeholder entry or an empty
                // name, so there is nothing to delete.
                if(!valgt.equals("<No profiles exist>") && !valgt.equals("")) {
                    new AlertDialog.Builder(Ibutton2.getContext())
                            .setTitle("Delete profile")
                            .setMessage("Do you really want to delete " + valgt + "?")
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    MyDatabaseHelper.SpellbookDataSource ds = new MyDatabaseHelper(Ibutton2.getContext()).new SpellbookDataSource(Ibutton2.getContext());
                                    // Deletion is by the displayed profile name captured when the
                                    // button was pressed.
                                    ds.deleteProfile(valgt);
                                    Toast.makeText(Ibutton2.getContext(), "Profile " + valgt + " was deleted", Toast.LENGTH_SHORT).show();
                                    mHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Rebuilding the spinner after the delete also falls
                                            // back to the placeholder entry when the last profile
                                            // is gone.
                                            hentProfiler();
                                        }
                                    }, 500);
                                }
                            })
                            .setNegativeButton(android.R.string.no, null).show();
                }
            }
        });
    }
    /**
     * Menu saved in onCreateOptionsMenu. The click handlers and onOptionsItemSelected use it to
     * recolour the three toolbar icons.
     */
    private Menu tbmenu;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.topmenu, menu);
        // Keeps the inflated menu so its icons can be recoloured later.
        tbmenu = menu;
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        final WebView wView = findViewById(R.id.webview);
        final WebView pwView = findViewById(R.id.webviewProfile);
        final TableLayout inputT = findViewById(R.id.inputTable);
        final LinearLayout profillay = findViewById(R.id.linearpr);
        // Each toolbar action shows exactly one main panel and hides the others: the results view,
        // the search form, or the profile area (web view plus profile controls).
        switch (item.getItemId()) {
            case R.id.action_profile:
                // The profile action toggles: if the profile view is hidden it is shown; otherwise
                // the app returns to the results view.
                if (pwView.getVisibility() == View.GONE) {
                    pwView.setVisibility(View.VISIBLE);
                    profillay.setVisibility(View.VISIBLE);
                    inputT.setVisibility(View.GONE);
                    wView.setVisibility(View.GONE);
                    tbmenu.findItem(R.id.action_home).setIcon(R.drawable.ic_line_weight_black_24dp);
                    tbmenu.findItem(R.id.action_search).setIcon(R.drawable.ic_search_black_24dp);
                    tbmenu.findItem(R.id.action_profile).setIcon(R.drawable.ic_account_circle_white_24dp);
                } else {
                    pwView.setVisibility(View.GONE);
                    profillay.setVisibility(View.GONE);
                    inputT.setVisibility(View.GONE);
                    wView.setVisibility(View.VISIBLE);
                    tbmenu.findItem(R.id.action_home).setIcon(R.drawable.ic_line_weight_white_24dp);
                    tbmenu.findItem(R.id.action_search).setIcon(R.drawable.ic_search_black_24dp);
                    tbmenu.findItem(R.id.action_profile).setIcon(R.drawable.ic_account_circle_black_24dp);
                }
                return true;
            case R.id.action_search:
                // Both results and profile hidden means the search form is showing, so pressing
                // search again returns to results. From any other panel it opens the form.
                if (wView.getVisibility()==View.GONE && profillay.getVisibility()==View.GONE) {
                    wView.setVisibility(View.VISIBLE);
                    inputT.setVisibility(View.GONE);
                    pwView.setVisibility(View.GONE);
                    profillay.setVisibility(View.GONE);
                        tbmenu.findItem(R.id.action_home).setIcon(R.drawable.ic_line_weight_white_24dp);
                    tbmenu.findItem(R.id.action_search).setIcon(R.drawable.ic_search_black_24dp);
                    tbmenu.findItem(R.id.action_profile).setIcon(R.drawable.ic_account_circle_black_24dp);
                    return true;
                }
                else
                {
                    wView.setVisibility(View.GONE);
                    inputT.setVisibility(View.VISIBLE);
                    pwView.setVisibility(View.GONE);
                    profillay.setVisibility(View.GONE);
                    tbmenu.findItem(R.id.action_home).setIcon(R.drawable.ic_line_weight_black_24dp);
                    tbmenu.findItem(R.id.action_search).setIcon(R.drawable.ic_search_white_24dp);
                    tbmenu.findItem(R.id.action_profile).setIcon(R.drawable.ic_account_circle_black_24dp);
                    return true;
                }
            // Home always shows the results view, whatever was visible before.
            case R.id.action_home:
                wView.setVisibility(View.VISIBLE);
                inputT.setVisibility(View.GONE);
                pwView.setVisibility(View.GONE);
                profillay.setVisibility(View.GONE);
                tbmenu.findItem(R.id.action_home).setIcon(R.drawable.ic_line_weight_white_24dp);
                tbmenu.findItem(R.id.action_search).setIcon(R.drawable.ic_search_black_24dp);
                tbmenu.findItem(R.id.action_profile).setIcon(R.drawable.ic_account_circle_black_24dp);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }




    /**
     * Bridge object bound under the name "Android" in both web views. It acts on the profile
     * currently selected in the spinner.
     */
    public class WebAppInterface {
        /**
         * Context used only as the owner of toasts.
         */
        Context mContext;

        /** Instantiate the interface and set the context */
        WebAppInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void lagreSpell(String titl, String id, String name, String level, String casttime, String range, String components, String duration, String classes, String source, String description) {

            if(titl.equals("add")) {
                final Spinner profilspinner = findViewById(R.id.profilspinner);
                String valgtprofil = profilspinner.getSelectedItem().toString();
                // Adding needs a real profile. With only the placeholder entry, the user is told
                // to create one first.
                if(valgtprofil.length()>0 && !valgtprofil.equals("<No profiles exist>")) {
                    MyDatabaseHelper.SpellbookDataSource ds = new MyDatabaseHelper(profilspinner.getContext()).new SpellbookDataSource(profilspinner.getContext());
                    ds.insertSpell(valgtprofil, id, name, level, casttime, range, components, duration, classes, source, description);
                    Toast.makeText(mContext, name + " added to " + valgtprofil, Toast.LENGTH_SHORT).show();
                    // Re-renders the profile's spell list 700 ms after the database call.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            hentProfilSpells();
                        }
                    }, 700);
                }
                else {
                    Toast.makeText(mContext, "You must create a profile to add spells", Toast.LENGTH_SHORT).show();
                }
            }
            else if(titl.equals("remove")) {
                // Removal with no real profile selected does nothing and shows no message.
                final Spinner profilspinner = findViewById(R.id.profilspinner);
                String valgtprofil = profilspinner.getSelectedItem().toString();
                if(valgtprofil.length()>0 && !valgtprofil.equals("<No profiles exist>")) {
                    MyDatabaseHelper.SpellbookDataSource ds = new MyDatabaseHelper(profilspinner.getContext()).new SpellbookDataSource(profilspinner.getContext());
                    ds.deleteSpell(valgtprofil, id);
                    Toast.makeText(mContext, name + " removed from " + valgtprofil, Toast.LENGTH_SHORT).show();
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            hentProfilSpells();
                        }
                    }, 700);
                }
            }
        }
    }

    /**
     * Rebuilds the profile spinner from the database. When there are no profiles it shows the
     * single placeholder entry "<No profiles exist>", so the spinner never has zero items and
     * getSelectedItem elsewhere has something to return.
     */
    public void hentProfiler() {
        Spinner profilspinner = findViewById(R.id.profilspinner);
        MyDatabaseHelper.SpellbookDataSource ds = new MyDatabaseHelper(profilspinner.getContext()).new SpellbookDataSource(profilspinner.getContext());
        String[] profiler = ds.GetProfiles();
        if(profiler.length>0) {
            profilspinner.setAdapter(new ArrayAdapter(profilspinner.getContext(),
                    android.R.layout.simple_spinner_item, profiler));
        }
        else {
            // The placeholder text is the same string the other methods compare against to
            // recognise the no-profile state, so the spellings must match.
            profiler = new String[]{"<No profiles exist>"};
            profilspinner.setAdapter(new ArrayAdapter(profilspinner.getContext(),
                    android.R.layout.simple_spinner_item, profiler));
            WebView pwView = findViewById(R.id.webviewProfile);
            String htmlp = "<html><style type='text/css'>body, table { background-color:black; color: white }</style>" +
                    "<br />Create a profile by clicking on the + button.</html>";
            // Shows a hint in the profile view. hentProfilSpells leaves this view untouched while
            // the placeholder is selected.
            pwView.loadData(htmlp, "text/html", "UTF-8");
        }
        // Always selects the first item after swapping in a new adapter.
        profilspinner.setSelection(0);
        // The spell list for the newly selected first item is rendered 700 ms later.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hentProfilSpells();
            }
        }, 700);
    }

    /**
     * Renders the selected profile's spells into the profile web view. For the placeholder or an
     * empty selection it returns without changing the view.
     */
    public void hentProfilSpells() {
        Spinner profilspinner = findViewById(R.id.profilspinner);
        String valgtprofil = profilspinner.getSelectedItem().toString();
        if(valgtprofil.length()>0 && !valgtprofil.equals("<No profiles exist>")) {
            MyDatabaseHelper.SpellbookDataSource ds = new MyDatabaseHelper(profilspinner.getContext()).new SpellbookDataSource(profilspinner.getContext());
            // Each row is read by column position: 0 is the id, 1 the name, 2 is shown as plain
            // text, 3 to 8 are "label:value" strings, and 9 is the closing text block.
            String[][] profilspells = ds.GetSpells(valgtprofil);
            if (profilspells.length > 0) {
                // The page script sendSpell reads the spell's name from the cell with id "name"
                // plus the spell id and calls lagreSpell with "remove", leaving the other fields
                // empty.
                String html = "<html><style type='text/css'>body, table { background-color:black; color: white }td { text-align:left } .name { font-weight: bold; font-size: 1.2em }</style>" +
                        "<script type='text/javascript'>\n" +
                        "function sendSpell(id) {\n" +
                        "\tvar name=document.getElementById(\"name\" + id).innerText;\n" +
                        "\tAndroid.lagreSpell('remove', id, name, '', '', '', '', '', '', '', '');\n" +
                        "}\n" +
                        "</script>" +
                        "<table>";
                html += "<tr><td>";
                // One spell gives "One spell in profile."; three give "3 spells in profile."
                if(profilspells.length==1) {
                    html += "<i>One spell in profile.</i>";
                }
                else
                {
                    html += "<i>" + profilspells.length + " spells in profile.</i>";
                }
                html += "</td></tr>";
                for (int i = 0; i < profilspells.length; i++) {
                    // The name cell's id is "name" followed by the spell id, and its remove button
                    // strips the first four characters of that id. For example, "name42" passes
                    // "42" to sendSpell.
                    html += "<tr><td class='name' id='name"+htmlTekst(profilspells[i][0]) + "'>" + htmlTekst(profilspells[i][1]) + "<input title='remove' type='image' src='http://spells.example/img/fjerns.jpg' style='border:none; outline:none; float:right' onclick='sendSpell(this.parentNode.id.substring(4));' /></td></tr>";
                    html += "<tr><td>" + htmlTekst(profilspells[i][2]) + "</td></tr>";
                    // Columns 3 to 8 must each contain a colon, or indexOf returns -1 and
                    // substring throws. The text before the colon is bold and the rest, colon
                    // included, follows, so "Range: 60 feet" renders as a bold "Range" then ": 60
                    // feet".
                    html += "<tr><td><b>" + htmlTekst(profilspells[i][3].substring(0, profilspells[i][3].indexOf(':'))) + "</b>" + htmlTekst(profilspells[i][3].substring(profilspells[i][3].indexOf(':'), profilspells[i][3].length())) + "</td></tr>";
                    html += "<tr><td><b>" + htmlTekst(profilspells[i][4].substring(0, profilspells[i][4].indexOf(':'))) + "</b>" + htmlTekst(profilspells[i][4].substring(profilspells[i][4].indexOf(':'), profilspells[i][4].length())) + "</td></tr>";
                    html += "<tr><td><b>" + htmlTekst(profilspells[i][5].substring(0, profilspells[i][5].indexOf(':'))) + "</b>" + htmlTekst(profilspells[i][5].substring(profilspells[i][5].indexOf(':'), profilspells[i][5].length())) + "</td></tr>";
                    html += "<tr><td><b>" + htmlTekst(profilspells[i][6].substring(0, profilspells[i][6].indexOf(':'))) + "</b>" + htmlTekst(profilspells[i][6].substring(profilspells[i][6].indexOf(':'), profilspells[i][6].length())) + "</td></tr>";
                    html += "<tr><td><b>" + htmlTekst(profilspells[i][7].substring(0, profilspells[i][7].indexOf(':'))) + "</b>" + htmlTekst(profilspells[i][7].substring(profilspells[i][7].indexOf(':'), profilspells[i][7].length())) + "</td></tr>";
                    html += "<tr><td><b>" + htmlTekst(profilspells[i][8].substring(0, profilspells[i][8].indexOf(':'))) + "</b>" + htmlTekst(profilspells[i][8].substring(profilspells[i][8].indexOf(':'), profilspells[i][8].length())) + "</td></tr>";
                    html += "<tr><td><br /></td></tr>";
                    // Column 9 is written after a blank spacer row, and a rule line separates one
                    // spell from the next.
                    html += "<tr><td>" + htmlTekst(profilspells[i][9]) + "</td></tr>";
                    html += "<tr><td><hr /></td></tr>";
                }

                html += "</table></html>";

                WebView pwView = findViewById(R.id.webviewProfile);
                // The markup is handed over base64-encoded with the "base64" encoding. This way
                // characters such as '%' or '#' in spell text are not read as URL escapes, which
                // can happen with the plain-text form of loadData.
                pwView.loadData(Base64.encodeToString(html.getBytes(StandardCharsets.UTF_8), Base64.NO_PADDING), "text/html", "base64");
            } else if (profilspells.length == 0) {
                // A selected profile with no stored spells shows a short message instead of the
                // table.
                String html = "<html><style type='text/css'>body, table { background-color:black; color: white }td { text-align:left } .name { font-weight: bold; font-size: 1.2em }</style><br />No spells have been added to this profile.</html>";
                WebView pwView = findViewById(R.id.webviewProfile);
                pwView.loadData(html, "text/html", "UTF-8");
            }
        }
    }

    /**
     * Escapes HTML special characters such as '<', '>', '&' and quotes, so "A & B" becomes "A
     * &amp; B". A null stays null, and string concatenation then writes it into the page as the
     * text "null".
     */
    private static String htmlTekst(String s) {
        return s == null ? null : TextUtils.htmlEncode(s);
    }
}
