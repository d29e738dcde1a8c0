/*
 * Runs a spell search against a SOAP web service off the main thread and renders the returned XML
 * as an HTML table in a WebView. doInBackground sends five search fields and returns either the
 * response text or a fixed error string. onPostExecute parses that text and checks each spell id
 * against the ids stored locally for the profile selected in the spinner. It then builds a block
 * of rows per spell with an add or remove button. The page script flips that button and passes the
 * spell's displayed fields to Android.lagreSpell, while the static helpers escape text for HTML
 * and JavaScript and read values from the XML.
 */
package org.dalberen.larsbm.spellbook;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.WebView;
import android.widget.Spinner;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SearchRequest extends AsyncTask<String, Void, String> {
    private static final String NAMESPACE = "http://spellserver.example:30800/spellbookws";
    private static final String URL = "http://spellserver.example:30800/spellbookws/services/HentSpells";
    private static final String SOAP_ACTION = "";
    private static final String METHOD_NAME = "readDataBase";

    /**
     * Both views are used only in onPostExecute, which AsyncTask runs on the main thread.
     */
    WebView wView;
    Spinner profilspinner;

    public SearchRequest(WebView webView, Spinner profil) {
        wView = webView;
        profilspinner = profil;
    }

    /**
     * params must come in the order name, level, ritual, classes, source. With fewer than five,
     * the index error is caught below and returns the same error string as a network failure.
     */
    protected String doInBackground(String... params) {
        String resultat;
        try {
            SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
            request.addProperty("navn", params[0]);
            request.addProperty("level", params[1]);
            request.addProperty("ritual", params[2]);
            request.addProperty("classes", params[3]);
            request.addProperty("source", params[4]);
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);
            HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
            androidHttpTransport.call(SOAP_ACTION, envelope);
            // A response that is not a SoapPrimitive throws ClassCastException, which the same
            // catch handles.
            SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
            resultat = response.toString();

        } catch (Exception ex) {
            ex.printStackTrace();
            // This string is not XML, so parsing it in onPostExecute fails and the page shows the
            // fetch error message instead.
            resultat = "Could not connect to server..";
        }
        return resultat;
    }

    protected void onPostExecute(String resultat) {
        // sendSpell reads the button title before flipping it, so lagreSpell receives 'add' when
        // the user pressed add and 'remove' when the user pressed remove. The other arguments are
        // the innerText of the cells whose ids are a field name plus the encoded spell id built in
        // the loop below.
        String html = "<html><style type='text/css'>body, table { background-color:black; color: white }" +
                "td { text-align:left } .name { font-weight: bold; font-size: 1.2em }</style>" +
                "<script type='text/javascript'>\n" +
                "function sendSpell(id) {\n" +
                "	var titl=document.getElementById(\"knapp\" + id).getAttribute(\"title\");\n" +
                "	var name=document.getElementById(\"name\" + id).innerText;\n" +
                "	var level=document.getElementById(\"level\" + id).innerText;\n" +
                "	var casttime=document.getElementById(\"casttime\" + id).innerText;\n" +
                "	var range=document.getElementById(\"range\" + id).innerText;\n" +
                "	var components=document.getElementById(\"components\" + id).innerText;\n" +
                "	var duration=document.getElementById(\"duration\" + id).innerText;\n" +
                "	var classes=document.getElementById(\"classes\" + id).innerText;\n" +
                "	var source=document.getElementById(\"source\" + id).innerText;\n" +
                "	var description=document.getElementById(\"description\" + id).innerText;\n" +
                "	if (titl == \"add\")\n" +
                "	{\n" +
                "		document.getElementById(\"knapp\" + id).setAttribute(\"src\", \"http://spellserver.example/img/fjerns.jpg\");\n" +
                "		document.getElementById(\"knapp\" + id).setAttribute(\"title\", \"remove\");\n" +
                "	}\n" +
                "	else\n" +
                "	{\n" +
                "		document.getElementById(\"knapp\" + id).setAttribute(\"src\", \"http://spellserver.example/img/leggtils.jpg\");\n" +
                "		document.getElementById(\"knapp\" + id).setAttribute(\"title\", \"add\");\n" +
                "	}\n" +
                "	Android.lagreSpell(titl, id, name, level, casttime, range, components, duration, classes, source, description);\n" +
                "}\n" +
                "</script><table>";

        try {
            InputStream is = new ByteArrayInputStream(resultat.getBytes("UTF-8"));
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(is);
            // normalize merges adjacent text nodes, so the first child that getValue reads holds
            // an element's whole text.
            doc.getDocumentElement().normalize();

            String leggtilsrc = "http://spellserver.example/img/leggtils.jpg";

            String fjernsrc = "http://spellserver.example/img/fjerns.jpg";

            NodeList nList = doc.getElementsByTagName("spell");

            int lengde = nList.getLength();

            // Chooses the wording by count, e.g. 0 gives 'no results', 1 gives 'one result' and 7
            // gives '7 results'.
            if (lengde == 0) {
                html += "<tr><td>Your query returned no results.</td></tr><tr><td><br /></td></tr>";
            } else if (lengde == 1) {
                html += "<tr><td>Your query returned one result.</td></tr><tr><td><br /></td></tr>";
            } else {
                html += "<tr><td>Your query returned " + lengde + " results.</td></tr><tr><td><br /></td></tr>";
            }

            // With nothing selected, getSelectedItem returns null and toString throws, which lands
            // in the catch below and shows the fetch error.
            String valgtprofil = profilspinner.getSelectedItem().toString();

            //Hente alle spells fra Android-databasen
            MyDatabaseHelper.SpellbookDataSource ds = new MyDatabaseHelper(wView.getContext()).new SpellbookDataSource(wView.getContext());
            // Ids already saved for this profile. A match turns the button into remove, so
            // pressing it takes the spell out rather than adding it.
            String[] profilspells = ds.GetSpellIdsProfile(valgtprofil);

            for (int i = 0; i < lengde; i++) {
                Node nNode = nList.item(i);
                if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                    Element eElement = (Element) nNode;
                    String inputtitle = "add";
                    String bildeurl = leggtilsrc;
                    String idvar = getValue("id", eElement);

                    //Sjekker om det er en spell som allerede ligger i databasen
                    if (Arrays.asList(profilspells).contains(idvar)) {
                        inputtitle = "remove";
                        bildeurl = fjernsrc;
                    }

                    // idhtml goes into id attributes. idjs sits in a JavaScript string inside a
                    // single-quoted onclick attribute, so it is JS-escaped first and HTML-escaped
                    // second. For example, a"b becomes a\"b and then a\&quot;b; the browser
                    // decodes the attribute back to a\"b, which the script reads as a"b.
                    String idhtml = encode(idvar);
                    String idjs = encode(jsEncode(idvar));

                    String ritualtekst = "";
                    // The check is case-insensitive and matches anywhere in the text, e.g. 'Yes'
                    // or 'ja' both add the ritual marker.
                    if (getValue("ritual", eElement).toLowerCase().contains("ja") || getValue("ritual", eElement).toLowerCase().contains("yes")) {
                        ritualtekst = " (ritual)";
                    }

                    //Navn på spell (høyrejustert med knapp)
                    html += "<tr><td class='name' id='name" + idhtml + "'>" + encode(getValue("name", eElement)) + "<input id='knapp" + idhtml + "' title='" + inputtitle + "' type='image' src='" + bildeurl + "' style='border:none; outline:none; float:right' onclick='sendSpell(\"" + idjs + "\");' /></td></tr>";

                    //Level og type
                    html += "<tr><td id='level" + idhtml + "'>Level " + encode(getValue("level", eElement)) + " " + encode(getValue("school", eElement)) + "</td></tr>";

                    //Cast time og Ritual
                    html += "<tr><td id='casttime" + idhtml + "'><b>Cast time:</b> " + encode(getValue("casttime", eElement)) + ritualtekst + "</td></tr>";

                    //Range
                    html += "<tr><td id='range" + idhtml + "'><b>Range:</b> " + encode(getValue("range", eElement)) + "</td></tr>";

                    //Components
                    html += "<tr><td id='components" + idhtml + "'><b>Components:</b> " + encode(getValue("components", eElement)) + "</td></tr>";

                    //Duration
                    html += "<tr><td id='duration" + idhtml + "'><b>Duration:</b> " + encode(getValue("duration", eElement)) + "</td></tr>";

                    //Classes
                    html += "<tr><td id='classes" + idhtml + "'><b>Classes:</b> " + encode(getClassValues(getValue("classes", eElement))) + "</td></tr>";

                    //Spell source
                    html += "<tr><td id='source" + idhtml + "'><b>Source:</b> " + encode(getValue("source", eElement)) + "</td></tr>";

                    //Spacer
                    html += "<tr><td><br /></td></tr>";

                    //Spell description
                    //Erstatter CR  med <br /> og LR med <br />
                    html += "<tr><td id='description" + idhtml + "'>" + encode(getValue("description", eElement)).replace("\r\n", "<br />").replace("\r", "<br />").replace("\n", "<br />") + "</td></tr>";

                    //Horisontal linje
                    html += "<tr><td><hr /></td></tr>";
                }
            }
        } catch (Exception e) {
            // This is appended after any rows already built, so a failure partway through leaves
            // the earlier spells on the page above the message.
            html += "<span>Could not fetch spells. Do you have an active internet connection?</span>";
        }
        html += "</table></html>";
        // The page is handed over as Base64 of its UTF-8 bytes, and the 'base64' argument tells
        // the WebView to decode it before rendering.
        wView.loadData(Base64.encodeToString(html.getBytes(StandardCharsets.UTF_8), Base64.NO_PADDING), "text/html", "base64");
    }

    /**
     * String.valueOf turns null into the text 'null' before htmlEncode escapes characters such as
     * <, >, & and quotes.
     */
    private static String encode(String text) {
        return TextUtils.htmlEncode(String.valueOf(text));
    }

    /**
     * Backslashes are doubled first, so the backslashes added before quotes are not doubled again.
     */
    private static String jsEncode(String text) {
        return String.valueOf(text).replace("\\", "\\\\").replace("\"", "\\\"").replace("'", "\\'");
    }

    /**
     * Takes the first descendant element with the tag and returns its first child's value, or an
     * empty string when the element has no children. If the tag is absent, item(0) is null and the
     * call throws, which onPostExecute's catch turns into the error message.
     */
    private static String getValue(String tag, Element element) {
        NodeList nodes = element.getElementsByTagName(tag).item(0).getChildNodes();
        Node node = nodes.item(0);
        return node == null ? "" : node.getNodeValue();
    }

    //Parser klasseverdiene til komma-separert streng
    private static String getClassValues(String classes) {
        // Turns separators into commas and drops the last two characters, e.g. 'Wizard|Sorcerer|'
        // becomes 'Wizard, Sorcerer, ' and then 'Wizard, Sorcerer'. For input shorter than two
        // characters, substring throws and the swallowed exception returns the text unchanged.
        String form = classes.replace("|", ", ");
        try {
            form = form.substring(0, form.length()-2);
        } catch (Exception e) {

        }
        return form;
    }
}
