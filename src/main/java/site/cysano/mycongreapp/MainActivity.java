/*
 * Loads the phone owner's events and calendar from a web service, shows them in a list, and offers
 * two buttons that open related web pages. onCreate picks the first device account whose name is
 * an e-mail, and buscarJson fetches JSON for that mail through a Volley queue. The response fills
 * the list and sets the shared fields _idPersona, _idCongregacion, _token and
 * _tieneInformePendiente. Those fields decide which buttons appear and are put into the URLs that
 * onClick opens in a browser. Pull-to-refresh runs buscarJson again with the same mail.
 */
package site.cysano.mycongreapp;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    Button buttonSitio, buttonInforme;
    TextView textoEmail, textoVersion;
    private RequestQueue mQueue;

    private String _urlSitio = "https://portal.example/sitio?id=@id&token=@token";
    private String _urlInforme = "https://portal.example/informetemporal?id=@idc&ii=0&idp=@idp";
    /**
     * buscarJson appends the URL-encoded mail to this prefix.
     */
    private String _urlGetMail = "https://portal.example/admin/get_micongreapp?mail=";

    /**
     * These fields are set from the last response. The values 0, "" and false mean nothing is
     * loaded, and they keep both buttons hidden.
     */
    private Integer _idPersona = 0;
    private Integer _idCongregacion = 0;
    private String _token = "";
    private Boolean _tieneInformePendiente = false;

    private RecyclerView recyclerView;
    private RecyclerView.Adapter adapter;
    private RecyclerView.LayoutManager layoutManager;

    /**
     * The dialog is only created when an account e-mail was found, so each dismiss first checks it
     * for null.
     */
    private ProgressDialog dialog;
    private SwipeRefreshLayout swipeContainer;
    /**
     * The same mail is used for the first load and for every refresh. It is empty when no account
     * matched.
     */
    String mailUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        buttonSitio = findViewById(R.id.botonSitio);
        buttonInforme = findViewById(R.id.botonInforme);
        textoEmail = findViewById(R.id.editTextEmail);
        textoVersion = findViewById(R.id.version);

        // Lookup the swipe container view
        setupSwipeContainer();

        layoutManager = new LinearLayoutManager(this);
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);

        // This value is shown if the package lookup below fails.
        String version = "0.0.0";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        textoVersion.setText(version);

        mailUser = getEmailUsuarioCelular();

        // Without an account e-mail, no request or dialog starts and the user is only prompted. A
        // later swipe refresh would still send a request with an empty mail.
        if (mailUser.isEmpty())
            Toast.makeText(getApplicationContext(), getString(R.string.texto_ingreseMailRegistrado), Toast.LENGTH_LONG).show();
        else
        {
            textoEmail.setText(mailUser);

            dialog = new ProgressDialog(this);
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog.setTitle(getString(R.string.texto_cargando));
            dialog.setMessage(getString(R.string.texto_espere));
            dialog.setIndeterminate(true);
            dialog.setCanceledOnTouchOutside(false);
            // The dialog stays up until the success, error or offline branch of buscarJson
            // dismisses it.
            dialog.show();

            buscarJson(mailUser);
        }

        buttonSitio.setOnClickListener(this);
        buttonInforme.setOnClickListener(this);
    }



    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // buscarJson creates the queue lazily, so it can still be null here if no load ever ran.
        if (mQueue != null)
            mQueue.stop();
    }

    private void setupSwipeContainer()
    {
        swipeContainer = findViewById(R.id.swipeContainer);
        // Setup refresh listener which triggers new data loading
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                swipeContainer.setRefreshing(true);

                buscarJson(mailUser);
            }
        });
        // Configure the refreshing colors
        swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
    }

    /**
     * Returns the first account name that matches Android's e-mail pattern, in the order
     * getAccounts lists them, or "" when none matches.
     */
    private String getEmailUsuarioCelular()
    {
        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        Account[] accounts = AccountManager.get(MainActivity.this).getAccounts();
        for (Account account : accounts)
        {
            if (emailPattern.matcher(account.name).matches())
                return account.name;
        }
        return "";
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.botonSitio:
                // The _idCongregacion and _token from the last successful response go into the
                // site URL. Before any load they are 0 and "".
                IntentNavegar(_urlSitio.replace("@id", _idCongregacion.toString()).replace("@token", _token));
                break;

            case R.id.botonInforme:
                IntentNavegar(_urlInforme.replace("@idc", _idCongregacion.toString()).replace("@idp", _idPersona.toString()));
                break;

            default:
                break;
        }
    }


    private void IntentNavegar(String url)
    {
        // ACTION_VIEW on an https URI passes the page to whichever app handles web links.
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(i);
    }

    private void buscarJson(String mail)
    {
        // State is cleared first, so a failed or offline reload leaves the buttons hidden and
        // onClick sees no stale ids.
        _idPersona = 0;
        _idCongregacion = 0;
        _token = "";
        _tieneInformePendiente = false;

        if (mQueue == null)
            mQueue = Volley.newRequestQueue(this);

        // A one-element array lets the anonymous listener swap in the parsed list even though the
        // local variable must be final.
        final ArrayList<ItemEvento> eventoList[] = new ArrayList[]{new ArrayList<>()};

        // An empty list is shown while loading, so old rows disappear even if the request then
        // fails.
        recyclerView.setAdapter(new ItemEventoAdapter(eventoList[0]));
        // The buttons reappear only after a successful response supplies the ids they need.
        buttonSitio.setVisibility(View.INVISIBLE);
        buttonInforme.setVisibility(View.INVISIBLE);

        // Uri.encode escapes characters such as @ and + so the whole mail stays one query value.
        String url = _urlGetMail + Uri.encode(mail);

        // The security setup runs before every request, including refreshes.
        instalarSeguridad();

        // Offline: the spinner and refresh indicator are stopped and no request is queued.
        if (isOnline() == false)
        {
            // the dialog only exists when an account e-mail was found
            if (dialog != null)
                dialog.dismiss();
            swipeContainer.setRefreshing(false);

            Toast.makeText(getApplicationContext(), getString(R.string.texto_ConectarInternet), Toast.LENGTH_LONG).show();
        }
        else
        {
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>()
                {
                    @Override
                    public void onResponse(JSONObject response)
                    {
                        try
                        {
                            // getEventoList throws a RuntimeException when a section or field is
                            // missing. The catch below turns that into the not-found message, and
                            // the buttons stay hidden.
                            eventoList[0] = getEventoList(response);

                            // These readers do not throw. Each one falls back to 0, "" or false
                            // when its key is absent.
                            _idPersona = getIdPersona(response);
                            _idCongregacion = getIdCongregacion(response);
                            _token = getToken(response);
                            _tieneInformePendiente = getTieneInformePendiente(response);

                            // A new adapter over the parsed list replaces the empty one set before
                            // the request.
                            adapter = new ItemEventoAdapter(eventoList[0]);
                            recyclerView.setAdapter(adapter);

                            if (dialog != null)
                                dialog.dismiss();
                            swipeContainer.setRefreshing(false);

                            // For example, idc 5, idp 0 and a pending report show only the site
                            // button, because the report button needs both ids above 0 and the
                            // flag set.
                            if (_idCongregacion > 0 && _idPersona > 0 && _tieneInformePendiente)
                                buttonInforme.setVisibility(View.VISIBLE);

                            if (_idCongregacion > 0)
                                buttonSitio.setVisibility(View.VISIBLE);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                            if (dialog != null)
                                dialog.dismiss();
                            swipeContainer.setRefreshing(false);

                            Toast.makeText(getApplicationContext(), getString(R.string.texto_noEncontrado), Toast.LENGTH_LONG).show();
                        }
                    }
                }
                ,
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        // Any Volley failure, such as a network or HTTP error, ends here and asks
                        // the user for a registered mail.
                        if (dialog != null)
                            dialog.dismiss();
                        swipeContainer.setRefreshing(false);

                        Toast.makeText(getApplicationContext(), getString(R.string.texto_ingreseMailRegistrado), Toast.LENGTH_LONG).show();
                        error.printStackTrace();
                    }
                }
            );

            mQueue.add(request);
        }
    }

    // Configurar la seguridad
    private void instalarSeguridad()
    {
        try
        {
            // Asks Google Play services to install or update the security provider. Any failure is
            // only logged, and the request still proceeds.
            ProviderInstaller.installIfNeeded(getApplicationContext());
            SSLContext sslContext;
            sslContext = SSLContext.getInstance("TLSv1.2");
            sslContext.init(null, null, null);
            sslContext.createSSLEngine();
        }
        catch (GooglePlayServicesRepairableException
                | GooglePlayServicesNotAvailableException
                | NoSuchAlgorithmException
                | KeyManagementException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Builds the rows in display order: a "Mis Eventos" heading, every entry of the "eventos"
     * object, a "Calendario" heading, then every entry of "calendario". Entries within each
     * section follow the order that keys() yields.
     */
    private ArrayList<ItemEvento> getEventoList(JSONObject jsonObjectR)
    {
        JSONObject jsonObjectRespuesta = null;
        ArrayList<ItemEvento> lista = new ArrayList<>();

        try
        {
            // A heading row puts the section name in the fecha slot and the HEADER marker in
            // titulo, with an empty description. The adapter relies on this layout.
            lista.add(new ItemEvento(getString(R.string.texto_misEventos), "HEADER", "")); // agrega el titulo "Mis Eventos"

            jsonObjectRespuesta = jsonObjectR.getJSONObject("eventos");
            Iterator<String> keysEventos = jsonObjectRespuesta.keys();

            while (keysEventos.hasNext())
            {
                String currentDynamicKey = keysEventos.next();
                JSONObject currentDynamicValue = jsonObjectRespuesta.getJSONObject(currentDynamicKey);
                // Each entry must be an object with fecha, titulo and descripcion. Any missing
                // field aborts the whole list.
                lista.add(new ItemEvento(currentDynamicValue.getString("fecha"), currentDynamicValue.getString("titulo"), currentDynamicValue.getString("descripcion")));
            }
            lista.add(new ItemEvento(getString(R.string.texto_calendario), "HEADER", "")); // agrega el titulo "Calendario"

            // A "calendario" object is required as well, even when "eventos" parsed.
            jsonObjectRespuesta = jsonObjectR.getJSONObject("calendario");
            Iterator<String> keysCalendario = jsonObjectRespuesta.keys();
            while (keysCalendario.hasNext())
            {
                String currentDynamicKey = keysCalendario.next();
                JSONObject currentDynamicValue = jsonObjectRespuesta.getJSONObject(currentDynamicKey);
                lista.add(new ItemEvento(currentDynamicValue.getString("fecha"), currentDynamicValue.getString("titulo"), currentDynamicValue.getString("descripcion")));
            }
        }
        catch (JSONException e)
        {
            // onResponse reports it as not found
            throw new RuntimeException(e);
        }

        return lista;
    }

    /**
     * Returns 0 when "idp" is absent or cannot be read as an int.
     */
    private Integer getIdPersona(JSONObject jsonObjectRespuesta)
    {
        Integer id = 0;
        try
        {
            id = jsonObjectRespuesta.getInt("idp");
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return id;
    }

    /**
     * Returns 0 when "idc" is absent or unreadable, which keeps both buttons hidden.
     */
    private Integer getIdCongregacion(JSONObject jsonObjectRespuesta)
    {
        Integer id = 0;
        try
        {
            id = jsonObjectRespuesta.getInt("idc");
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return id;
    }

    /**
     * Returns "" when "token" is absent.
     */
    private String getToken(JSONObject jsonObjectRespuesta)
    {
        String token = "";
        try
        {
            token = jsonObjectRespuesta.getString("token");
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return token;
    }

    /**
     * Returns false when "tieneInformePendiente" is absent or not a boolean.
     */
    private Boolean getTieneInformePendiente(JSONObject jsonObjectRespuesta)
    {
        Boolean tieneInforme = false;
        try
        {
            tieneInforme = jsonObjectRespuesta.getBoolean("tieneInformePendiente");
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return tieneInforme;
    }

    /**
     * Reports offline when there is no active network. A network that is still connecting counts
     * as online.
     */
    private boolean isOnline()
    {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

}
