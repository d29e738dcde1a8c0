/*
 * Stand-in for ksoap2's SoapSerializationEnvelope (see org.ksoap2.SoapEnvelope): writes the request
 * object as the SOAP 1.1 Body and gives the first child of the answer's response element.
 */
package org.ksoap2.serialization;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.ksoap2.SoapEnvelope;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SoapSerializationEnvelope extends SoapEnvelope {
    /** With dotNet the properties are written in the method's namespace, else in none. */
    public boolean dotNet;
    private SoapObject request;
    private Element response;

    /** Only SOAP 1.1 (VER11) is spoken. */
    public SoapSerializationEnvelope(int version) {
    }

    public void setOutputSoapObject(SoapObject request) {
        this.request = request;
    }

    /**
     * This stub always wraps the text of the first element inside the response element as a
     * SoapPrimitive; ksoap2 gives a SoapObject when that element has child elements.
     */
    public Object getResponse() {
        return new SoapPrimitive(firstElement(response).getTextContent());
    }

    @Override
    public void write(OutputStream out) throws IOException {
        try {
            Document doc = newBuilder().newDocument();
            Element envelope = (Element) doc.appendChild(doc.createElementNS(ENV, "soap:Envelope"));
            Element body = (Element) envelope.appendChild(doc.createElementNS(ENV, "soap:Body"));
            Element method = (Element) body.appendChild(doc.createElementNS(request.namespace, "n0:" + request.name));
            for (Map.Entry<String, Object> property : request.properties.entrySet()) {
                Node child = method.appendChild(doc.createElementNS(dotNet ? request.namespace : null, property.getKey()));
                child.setTextContent(String.valueOf(property.getValue()));
            }
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    @Override
    public void parse(InputStream in) throws IOException {
        Document doc;
        try {
            doc = newBuilder().parse(in);
        } catch (Exception e) {
            throw new IOException(e);
        }
        response = firstElement(doc.getElementsByTagNameNS(ENV, "Body").item(0));
        if (ENV.equals(response.getNamespaceURI()) && "Fault".equals(response.getLocalName())) {
            throw new IOException("SOAP Fault: " + response.getElementsByTagName("faultstring").item(0).getTextContent());
        }
    }

    private static DocumentBuilder newBuilder() throws ParserConfigurationException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder();
    }

    private static Element firstElement(Node parent) {
        Node node = parent.getFirstChild();
        while (node.getNodeType() != Node.ELEMENT_NODE) {
            node = node.getNextSibling();
        }
        return (Element) node;
    }
}
