/*
 * Stand-in for the spell server that SearchRequest calls, which can't be had here: a small server
 * on this machine that answers the SOAP 1.1 call readDataBase at /spellbookws/services/HentSpells
 * on 127.0.0.1:30800 from its own spell list, spells.xml beside it, filtered by the call's
 * parameters. stubs/hosts points spellserver.example at it.
 */
package spellserver;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SpellServer {
    private static final String NAMESPACE = "http://spellserver.example:30800/spellbookws";

    /** Starts the server; stop it with stop(0). */
    public static HttpServer start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 30800), 0);
        server.createContext("/spellbookws/services/HentSpells", SpellServer::answer);
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange) throws IOException {
        int code = 200;
        String body;
        try {
            Element call = (Element) parse(exchange.getRequestBody()).getElementsByTagNameNS("*", "readDataBase").item(0);
            Document spells = parse(SpellServer.class.getResourceAsStream("spells.xml"));
            NodeList list = spells.getElementsByTagName("spell");
            for (int i = list.getLength() - 1; i >= 0; i--) {
                Element spell = (Element) list.item(i);
                if (!matches(spell, call)) {
                    spell.getParentNode().removeChild(spell);
                }
            }
            StringWriter xml = new StringWriter();
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(spells), new StreamResult(xml));
            body = "<ns:readDataBaseResponse xmlns:ns='" + NAMESPACE + "'><return>" + escape(xml.toString())
                    + "</return></ns:readDataBaseResponse>";
        } catch (Exception e) {
            code = 500;
            body = "<soap:Fault><faultcode>soap:Server</faultcode><faultstring>" + escape(String.valueOf(e))
                    + "</faultstring></soap:Fault>";
        }
        byte[] reply = ("<soap:Envelope xmlns:soap='http://schemas.xmlsoap.org/soap/envelope/'><soap:Body>" + body
                + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(code, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    /** An empty parameter doesn't filter; classes keeps a spell of any class it names. */
    private static boolean matches(Element spell, Element call) {
        String navn = text(call, "navn");
        String level = text(call, "level");
        String ritual = text(call, "ritual");
        String source = text(call, "source");
        String classes = text(call, "classes");
        boolean classMatch = classes.isEmpty();
        for (String klasse : classes.split("\\|")) {
            classMatch |= !klasse.isEmpty() && ("|" + text(spell, "classes")).contains("|" + klasse + "|");
        }
        return text(spell, "name").toLowerCase().contains(navn.toLowerCase())
                && (level.isEmpty() || level.equals(text(spell, "level")))
                && (ritual.isEmpty() || ritual.equals(text(spell, "ritual")))
                && (source.isEmpty() || source.equals(text(spell, "source")))
                && classMatch;
    }

    private static String text(Element parent, String name) {
        return parent.getElementsByTagNameNS("*", name).item(0).getTextContent();
    }

    private static Document parse(InputStream in) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(in);
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
