/*
 * Stand-in for the ksoap2 SOAP client, which no registry here serves: a small working replacement
 * with only the members SearchRequest calls. An envelope writes its SOAP 1.1 request and reads the
 * answer; HttpTransportSE carries both over HTTP.
 */
package org.ksoap2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class SoapEnvelope {
    public static final int VER11 = 110;
    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    public abstract void write(OutputStream out) throws IOException;

    /** Reads the answer; a SOAP Fault throws. */
    public abstract void parse(InputStream in) throws IOException;
}
