/*
 * A stand-in of the congregation portal, which can't be had here. It serves the one endpoint that
 * the app calls, GET /admin/get_micongreapp?mail=..., over HTTPS on 127.0.0.1:443 (stubs/hosts
 * points portal.example there; stubs/portal.p12 holds its self-signed certificate). It answers
 * the person that stubs/personas.json holds under the decoded mail, or 404 for an unknown mail.
 */
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public final class Portal
{
    private static HttpsServer server;

    /** Starts serving once; later calls find it serving. */
    public static synchronized void start() throws Exception
    {
        if (server != null)
            return;
        char[] clave = "portal".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/portal.p12"))
        {
            keyStore.load(in, clave);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(keyStore, clave);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/admin/get_micongreapp", Portal::persona);
        server.start();
    }

    private static void persona(HttpExchange exchange) throws IOException
    {
        String mail = "";
        String query = exchange.getRequestURI().getRawQuery();
        for (String par : query == null ? new String[0] : query.split("&"))
            if (par.startsWith("mail="))
                mail = URLDecoder.decode(par.substring(5), StandardCharsets.UTF_8);
        JSONObject persona;
        try
        {
            persona = new JSONObject(Files.readString(Path.of("stubs/personas.json"))).optJSONObject(mail);
        }
        catch (JSONException e)
        {
            throw new IOException(e);
        }
        byte[] bytes = (persona == null ? "{}" : persona.toString()).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(persona == null ? 404 : 200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
