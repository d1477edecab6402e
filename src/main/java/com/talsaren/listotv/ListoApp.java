package com.talsaren.listotv;

import android.app.Application;
import android.os.Looper;

/**
 * Clase Application de Listo TV: instala un manejador de excepciones no atrapadas.
 *
 *  - Si la reproductora (PlayerActivity) está activa, en vez de dejar caer el proceso
 *    marca un fallo reciente y pide a la reproductora que se cierre. MainActivity lee
 *    esa marca al volver y muestra un mensaje ("ese canal cerró el reproductor, pero
 *    Listo TV sigue bien").
 *  - En cualquier otro caso, la excepción pasa al manejador anterior.
 */
public class ListoApp extends Application {

    /** Timestamp (millis) del último fallo ocurrido con PlayerActivity activa. */
    public static volatile long ultimoFalloReproductor = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        // Captured before replacing it, so crashes outside the player still get the default
        // handling.
        final Thread.UncaughtExceptionHandler previo = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread hilo, Throwable error) {
                // Cualquier excepción mientras PlayerActivity vive se redirige a un
                // cierre de la reproductora en vez de pasar al manejador anterior.
                if (PlayerActivity.activa) {
                    // Set before cerrarPorFallo, so MainActivity.onResume finds it inside its 15 s
                    // window and shows the notice once.
                    ultimoFalloReproductor = System.currentTimeMillis();
                    PlayerActivity.cerrarPorFallo();
                    // Desde un hilo de fondo se espera un momento antes de volver.
                    if (Looper.myLooper() != Looper.getMainLooper()) {
                        try { Thread.sleep(300); } catch (InterruptedException e) { }
                    } else {
                        // The exception ended the main thread's message loop: it runs again, so the
                        // close request and the rest of the app are still handled. A later
                        // exception comes back through this handler.
                        try { Looper.loop(); } catch (Throwable otro) { uncaughtException(hilo, otro); }
                    }
                    // Returning without calling previo keeps the process alive, but a background
                    // thread that threw still terminates.
                    return;
                }
                // With no earlier handler the exception is dropped silently.
                if (previo != null) previo.uncaughtException(hilo, error);
            }
        });
    }
}
