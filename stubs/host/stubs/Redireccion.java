/*
 * URL handler that the runs and tests install: https://servidor.example and https://tienda.example
 * go to the local replacement (Servidor) on 127.0.0.1; any other https host has no network here.
 * The app's constants stay as they are.
 */
package stubs;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

final class Redireccion extends URLStreamHandler {

    static final String PUERTO = "listotv.puerto";

    static synchronized void instalar() {
        if (System.getProperty("listotv.redireccion") != null) return;
        URL.setURLStreamHandlerFactory(p -> p.equals("https") ? new Redireccion() : null);
        System.setProperty("listotv.redireccion", "1");
    }

    @Override
    protected URLConnection openConnection(URL u) throws IOException {
        String host = u.getHost();
        if (!host.equals("servidor.example") && !host.equals("tienda.example")) {
            throw new IOException("sin red para " + host);
        }
        return new URL("http", "127.0.0.1", Integer.parseInt(System.getProperty(PUERTO)), u.getFile())
                .openConnection();
    }
}
