/*
 * Prints the loaded screen as text, reusing MainActivityTest's helpers: the mail and version, each
 * row, the visible buttons and the last toast.
 */
package site.cysano.mycongreapp;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start on this machine: MainActivity launched under Robolectric as the launcher would,
 * for an account with the given mail, loading from the portal stand-in in stubs/; it prints the
 * screen. mvn -q test -Dtest=Start [-Dmail=juan+congre@example.com]
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
    @Test
    public void start() throws Exception
    {
        // The mail comes from the system property mail, and ANA when that is unset; cargar needs
        // the progress dialog, so an account name that is not a mail throws here.
        MainActivity activity = MainActivityTest.cargar(System.getProperty("mail", MainActivityTest.ANA));
        System.out.println(((TextView) activity.findViewById(R.id.editTextEmail)).getText()
                + "  v" + ((TextView) activity.findViewById(R.id.version)).getText());
        for (String fila : MainActivityTest.filas(activity))
            System.out.println(fila.startsWith("*") ? fila.substring(1, fila.indexOf('|')) : "  " + fila.replace("|", "  "));
        for (int id : new int[]{R.id.botonSitio, R.id.botonInforme})
            if (MainActivityTest.visible(activity, id))
                System.out.println("[" + ((TextView) activity.findViewById(id)).getText() + "]");
        // Printed only when a toast was shown, such as the warning for an unknown mail.
        if (ShadowToast.getTextOfLatestToast() != null)
            System.out.println(ShadowToast.getTextOfLatestToast());
    }
}
