/*
 * Drives MainActivity under Robolectric against the local HTTPS portal that Portal.start brings
 * up, with one device account per test. abrir registers the account and launches the activity,
 * cargar then waits until the progress dialog is dismissed, and filas rebuilds what the list shows
 * by binding each adapter position into a new view holder. Waiting works by repeatedly idling the
 * main looper, where Volley posts its responses, so results appear only while esperar runs. The
 * tests check the start-up text, the no-mail, unknown-mail and no-network warnings, the rows and
 * buttons after a load, pull-to-refresh, and the portal links the buttons open.
 */
package site.cysano.mycongreapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import portal.Portal;

/** Runs MainActivity as the launcher starts it, against the portal stand-in in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    /**
     * Both mails load fully in the tests below; JUAN carries a plus sign, which the portal's
     * URLDecoder reads as a space unless it arrives percent-encoded, so loading JUAN also checks
     * how the mail is put into the query.
     */
    static final String ANA = "ana.perez@example.com";
    static final String JUAN = "juan+congre@example.com";

    /** Puts an account with this name on the phone and starts MainActivity, without waiting. */
    static MainActivity abrir(String cuenta) throws Exception
    {
        // Portal.start returns at once when its server already exists, so every test can call it.
        Portal.start();
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account(cuenta, "com.google"));
        // setup() takes the activity through create, start and resume; nothing waits for the
        // network load, so callers that need its result go through esperar or cargar.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Runs the main looper, where Volley delivers, until listo holds (10 s at most). */
    static void esperar(BooleanSupplier listo) throws InterruptedException
    {
        // 500 rounds with a 20 ms sleep bound the wait at about 10 s; each round first runs
        // everything already posted to the main looper, then gives Volley's background threads
        // time to post more.
        for (int i = 0; i < 500 && !listo.getAsBoolean(); i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Checked once more after the loop, so a timeout fails the test instead of returning
        // quietly.
        assertTrue(listo.getAsBoolean());
    }

    static MainActivity cargar(String cuenta) throws Exception
    {
        MainActivity activity = abrir(cuenta);
        // Relies on a dialog having been shown: with none, getLatestDialog gives null and this
        // throws, so cargar suits only starts that begin a load, not the no-mail case.
        esperar(() -> !ShadowDialog.getLatestDialog().isShowing());
        return activity;
    }

    /** Each row as the adapter shows it: "fecha|titulo|descripcion", a header's fecha in navy. */
    static List<String> filas(MainActivity activity)
    {
        RecyclerView lista = activity.findViewById(R.id.recyclerView);
        ItemEventoAdapter adapter = (ItemEventoAdapter) lista.getAdapter();
        List<String> filas = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++)
        {
            // A fresh holder is created and bound for every position, all with view type 0, so the
            // text reflects onBindViewHolder alone and not any recycling by the RecyclerView.
            ItemEventoAdapter.EventoViewHolder fila = adapter.onCreateViewHolder(lista, 0);
            adapter.onBindViewHolder(fila, i);
            // Opaque navy, 0xff000080, is taken to mark a header row, which gets a leading star;
            // for example, a header with fecha Mis Eventos and empty fields gives *Mis Eventos||.
            filas.add((fila.fecha.getCurrentTextColor() == 0xff000080 ? "*" : "") + fila.fecha.getText()
                    + "|" + fila.titulo.getText() + "|" + fila.descripcion.getText());
        }
        return filas;
    }

    static boolean visible(MainActivity activity, int id)
    {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Volley's dispatcher threads now alive. */
    static long hilosVolley()
    {
        // Counted by thread class name, so every thread whose class is in com.android.volley
        // counts, whichever activity's queue started it.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getClass().getName().startsWith("com.android.volley.")).count();
    }

    @Test
    public void arranqueMuestraMailVersionYEspera() throws Exception
    {
        MainActivity activity = abrir(ANA);
        assertEquals(ANA, ((TextView) activity.findViewById(R.id.editTextEmail)).getText().toString());
        assertEquals("1.0", ((TextView) activity.findViewById(R.id.version)).getText().toString());
        // getLatestDialog is the last dialog shown; the load may have ended already
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }

    @Test
    public void arranqueSinMailAvisaYNoCarga() throws Exception
    {
        abrir("telefono-sin-mail");
        // An account name that is not a mail stops the start before any load: a toast asks for a
        // registered mail and no progress dialog ever appears.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.texto_ingreseMailRegistrado), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void cargaEventosYCalendarioConAmbosBotones() throws Exception
    {
        MainActivity activity = cargar(ANA);
        // The rows come in two sections, each opened by a navy header row with an empty title and
        // description.
        assertEquals(Arrays.asList("*Mis Eventos||",
                "20/12/2026|Limpieza del salón|Grupo 2, 9:00",
                "03/01/2027|Acomodador|Reunión del domingo",
                "*Calendario||",
                "24/12/2026|Reunión especial|19:30 en el salón"), filas(activity));
        assertTrue(visible(activity, R.id.botonSitio));
        assertTrue(visible(activity, R.id.botonInforme));
    }

    @Test
    public void sinInformePendienteSoloElSitio() throws Exception
    {
        MainActivity activity = cargar(JUAN);
        // JUAN's load succeeds but hides the report button, so that button's visibility depends on
        // what the portal returns for the person, not on the load succeeding.
        assertEquals(3, filas(activity).size());
        assertTrue(visible(activity, R.id.botonSitio));
        assertTrue(!visible(activity, R.id.botonInforme));
    }

    @Test
    public void mailDesconocidoAvisaYOcultaLosBotones() throws Exception
    {
        MainActivity activity = cargar("nadie@example.com");
        // A 404 for an unknown mail ends in the same toast as a start with no mail, and neither
        // button is shown.
        assertEquals(activity.getString(R.string.texto_ingreseMailRegistrado), ShadowToast.getTextOfLatestToast());
        assertTrue(!visible(activity, R.id.botonSitio) && !visible(activity, R.id.botonInforme));
    }

    @Test
    public void sinConexionAvisa() throws Exception
    {
        Context app = RuntimeEnvironment.getApplication();
        // A null active network makes the device look offline before the activity starts.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MainActivity activity = abrir(ANA);
        assertEquals(app.getString(R.string.texto_ConectarInternet), ShadowToast.getTextOfLatestToast());
        // The dialog was shown and is already dismissed by the time abrir returns, without any
        // looper idling.
        assertTrue(!ShadowDialog.getLatestDialog().isShowing() && !visible(activity, R.id.botonSitio));
    }

    @Test
    public void tirarParaActualizarCargaDeNuevo() throws Exception
    {
        MainActivity activity = cargar(ANA);
        long hilos = hilosVolley();
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipeContainer);
        // SwipeRefreshLayout keeps its listener in the private field mListener with no getter, so
        // reflection fetches it and onRefresh is called directly rather than through a simulated
        // pull gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // The listener itself turns the spinner on, and before any response arrives the list is
        // already empty and the site button hidden.
        assertTrue(swipe.isRefreshing() && filas(activity).isEmpty() && !visible(activity, R.id.botonSitio));
        esperar(() -> !swipe.isRefreshing());
        // Five rows again, the same count as the first load for ANA.
        assertEquals(5, filas(activity).size());
        assertTrue(visible(activity, R.id.botonSitio) && visible(activity, R.id.botonInforme));
        // neither a refresh nor a new activity leaves another queue's threads running
        assertTrue(hilosVolley() <= hilos);
        activity.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        // Right after recreate the count may still be above the mark, so esperar waits for the old
        // threads to end instead of checking once.
        esperar(() -> hilosVolley() <= hilos);
    }

    @Test
    public void botonesAbrenElPortal() throws Exception
    {
        MainActivity activity = cargar(ANA);
        activity.findViewById(R.id.botonSitio).performClick();
        Intent sitio = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sitio.getAction());
        // The exact URLs fix the host, the path and every query parameter together with its order.
        assertEquals("https://portal.example/sitio?id=12&token=ab12", sitio.getDataString());
        activity.findViewById(R.id.botonInforme).performClick();
        assertEquals("https://portal.example/informetemporal?id=12&ii=0&idp=7", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
