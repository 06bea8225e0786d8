/*
 * Drives BalanzaActivity under Robolectric with a simulated Bluetooth adapter and checks what the
 * user sees: the starting screen, the location-permission flow, the profile dialog's checks and
 * saving, Bluetooth enabling, and readings that BalanzaSimulada pushes through the adapter's LE
 * scan callbacks. Each test first seeds shared preferences, permissions and the adapter state. It
 * then builds the activity and drains the main looper with esperar before asserting, because the
 * activity may queue its work there. Whether the activity is scanning is read from the adapter's
 * callback count, and expected health values are recomputed through HelloJni from the same inputs.
 */
package com.dornenia.balanzainteligente;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.example.hellojni.HelloJni;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;

import java.nio.ByteBuffer;

@RunWith(RobolectricTestRunner.class)
public class BalanzaActivityTest {

    /**
     * The single permission the activity asks for; its first element is compared with the
     * activity's request and reused when answering it.
     */
    private static final String[] UBICACION = {Manifest.permission.ACCESS_COARSE_LOCATION};

    private Context contexto;
    private BluetoothAdapter adaptador;

    @Before
    public void preparar() {
        contexto = RuntimeEnvironment.getApplication();
        adaptador = ((BluetoothManager) contexto.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // Bluetooth starts on in every test, so the activity can scan without asking to enable it;
        // the Bluetooth test turns it off again before opening the activity.
        shadowOf(adaptador).setEnabled(true);
    }

    /**
     * Saves a complete profile in the preferences file the activity reads, before the activity is
     * built; commit writes synchronously, so the values are present when the activity starts.
     * Tests that save a profile and then open with permission receive scale records at once,
     * without filling in the profile dialog.
     */
    private void guardarDatos(String sexo, String nombre, int edad, int estatura) {
        contexto.getSharedPreferences("B-PART_BALANZA_INTELIGENTE", Context.MODE_PRIVATE).edit()
                .putString("sexo", sexo).putString("nombre", nombre)
                .putInt("edad", edad).putInt("estatura", estatura).commit();
    }

    /**
     * When asked, grants location before building, so the activity finds the permission already
     * held; setup runs create, start and resume, and esperar then runs whatever the activity
     * queued.
     */
    private ActivityController<BalanzaActivity> controlar(boolean conPermiso) {
        if (conPermiso) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(UBICACION);
        }
        ActivityController<BalanzaActivity> controlador = Robolectric.buildActivity(BalanzaActivity.class).setup();
        esperar();
        return controlador;
    }

    private BalanzaActivity abrir(boolean conPermiso) {
        return controlar(conPermiso).get();
    }

    /**
     * Runs every task queued on the main looper; without it, work the activity queues there would
     * not be visible to the assertions that follow.
     */
    private static void esperar() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String texto(View vista, int id) {
        return ((TextView) vista.findViewById(id)).getText().toString();
    }

    private static String titulo(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString();
    }

    private static String mensaje(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Builds a fresh row view from the list's adapter with nothing to recycle, so the text is the
     * adapter's current value at that position, even if the ListView has laid out no children.
     */
    private static String fila(BalanzaActivity activity, int posicion) {
        ListView lista = activity.findViewById(R.id.listViewItemsBalanza);
        return texto(lista.getAdapter().getView(posicion, null, lista), R.id.textViewValorItem);
    }

    /**
     * The profile dialog lives in a DialogFragment tagged "dialog"; null means that fragment was
     * never added, as after a refused permission.
     */
    private static AlertDialog dialogDatos(BalanzaActivity activity) {
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        return fragment == null ? null : (AlertDialog) fragment.getDialog();
    }

    /**
     * Presses the positive button, then drains the looper so that the validation alert or the
     * dismissal has already happened when the test checks it.
     */
    private static void pulsarListo(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        esperar();
    }

    private static void escribir(AlertDialog dialog, int id, String valor) {
        ((EditText) dialog.findViewById(id)).setText(valor);
    }

    /**
     * Counts the LE scan callbacks registered on the adapter: 0 means the activity is not
     * scanning, 1 means exactly one scan is running.
     */
    private int escuchas() {
        return shadowOf(adaptador).getLeScanCallbacks().size();
    }

    /**
     * Counts broadcast receivers registered on the application; used with escuchas to check that a
     * restart keeps one and destroying the activity leaves none.
     */
    private static int receptores() {
        return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size();
    }

    @Test
    public void abreConPesoYSeisFilas() {
        // Opened without permission, the screen still shows its placeholders: weight 0 and six
        // rows in a fixed order, each with a zero value and its unit.
        BalanzaActivity activity = abrir(false);
        assertEquals("0", texto(activity.getWindow().getDecorView(), R.id.textViewPesoPersona));
        String[] nombres = {"Grasa", "Agua", "Musculatura", "Huesos", "Índice de masa corporal", "Índice metabólico basal"};
        String[] valores = {"0%", "0%", "0%", "0 kg", "0", "0 Kcal/Día"};
        int[] iconos = {R.mipmap.ic_grasa, R.mipmap.ic_agua, R.mipmap.ic_musculo, R.mipmap.ic_huesos, R.mipmap.ic_silueta, R.mipmap.ic_velocidad};
        ListView lista = activity.findViewById(R.id.listViewItemsBalanza);
        assertEquals(6, lista.getAdapter().getCount());
        for (int i = 0; i < 6; i++) {
            View celda = lista.getAdapter().getView(i, null, lista);
            assertEquals(nombres[i], texto(celda, R.id.textViewDescripcionItem));
            assertEquals(valores[i], texto(celda, R.id.textViewValorItem));
            ImageView icono = celda.findViewById(R.id.imageViewIconoItem);
            // Icons are compared by the resource id that Robolectric records on the drawable.
            assertEquals(iconos[i], shadowOf(icono.getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void permisoDeUbicacionRechazadoYConcedido() {
        BalanzaActivity activity = abrir(false);
        Dialog explicacion = ShadowDialog.getLatestDialog();
        assertEquals("Esta app necesita autorización de permisos", titulo(explicacion));
        // The permission request follows the dismissal of the explanation, not a button press, so
        // dismissing it is enough to trigger the request.
        explicacion.dismiss();
        esperar();
        ShadowActivity.PermissionsRequest pedido = shadowOf(activity).getLastRequestedPermission();
        assertEquals(UBICACION[0], pedido.requestedPermissions[0]);

        // Results are delivered by hand with the activity's own request code; a denial shows the
        // limited-functionality dialog and neither starts scanning nor opens the profile dialog.
        activity.onRequestPermissionsResult(pedido.requestCode, UBICACION, new int[]{PackageManager.PERMISSION_DENIED});
        esperar();
        assertEquals("Funcionalidad Limitada", titulo(ShadowDialog.getLatestDialog()));
        assertEquals(0, escuchas());
        assertEquals(null, dialogDatos(activity));

        // A later grant on the same code opens the profile dialog; no profile was saved in this
        // test.
        activity.onRequestPermissionsResult(pedido.requestCode, UBICACION, new int[]{PackageManager.PERMISSION_GRANTED});
        esperar();
        assertTrue(dialogDatos(activity).isShowing());
    }

    @Test
    public void dialogDatosValidaEnOrdenYGuarda() {
        BalanzaActivity activity = abrir(true);
        AlertDialog dialog = dialogDatos(activity);
        assertEquals("Registro de datos elementales", titulo(dialog));
        // The fragment is not cancelable, so Back or a tap outside does not close the dialog.
        assertFalse(((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog")).isCancelable());

        // Validation checks the fields in a fixed order and stops at the first failure: sex, then
        // name, then age, then height; each failure shows one alert with its own message.
        pulsarListo(dialog);
        assertEquals("Debe seleccionar un sexo dado.", mensaje(ShadowDialog.getLatestDialog()));
        ((RadioButton) dialog.findViewById(R.id.radioButtonMasculino)).performClick();
        pulsarListo(dialog);
        assertEquals("Debe colocar su nombre", mensaje(ShadowDialog.getLatestDialog()));
        // A missing name also moves focus to the name field.
        assertTrue(dialog.findViewById(R.id.editTextNombre).hasFocus());
        escribir(dialog, R.id.editTextNombre, "Mario");
        // 121 is rejected as an age and later 251 as a height, while 30 and 175 pass; the dialog
        // stays open and no scan starts until every field is valid.
        escribir(dialog, R.id.editTextEdad, "121");
        pulsarListo(dialog);
        assertEquals("Debe colocar una edad válida", mensaje(ShadowDialog.getLatestDialog()));
        escribir(dialog, R.id.editTextEdad, "30");
        escribir(dialog, R.id.editTextEstatura, "251");
        pulsarListo(dialog);
        assertEquals("Debe colocar una estatura válida", mensaje(ShadowDialog.getLatestDialog()));
        assertTrue(dialog.isShowing());
        assertEquals(0, escuchas());

        escribir(dialog, R.id.editTextEstatura, "175");
        pulsarListo(dialog);
        // A valid profile closes the dialog, stores sex as the lowercase word and age and height
        // as ints, and starts exactly one scan.
        assertFalse(dialog.isShowing());
        SharedPreferences guardadas = contexto.getSharedPreferences("B-PART_BALANZA_INTELIGENTE", Context.MODE_PRIVATE);
        assertEquals("masculino", guardadas.getString("sexo", null));
        assertEquals("Mario", guardadas.getString("nombre", null));
        assertEquals(30, guardadas.getInt("edad", 0));
        assertEquals(175, guardadas.getInt("estatura", 0));
        assertEquals(1, escuchas());
    }

    @Test
    public void ajustesMuestranDatosYReinicianHelper() {
        // The stored profile is female, so the value recomputed below uses sex 1.
        guardarDatos("femenino", "Ana", 40, 160);
        ActivityController<BalanzaActivity> controlador = controlar(true);
        Toolbar barra = controlador.get().findViewById(android.support.v7.appcompat.R.id.action_bar);
        // Opens the profile dialog from the toolbar's settings item.
        barra.getMenu().performIdentifierAction(R.id.action_settings, 0);
        esperar();
        // Turning the phone with the dialog open stops the old screen's helper and shows the
        // dialog again on the new screen.
        controlador.recreate();
        esperar();
        BalanzaActivity activity = controlador.get();
        // The callback of the helper that runs after recreation; the next save must replace it.
        BluetoothAdapter.LeScanCallback anterior = shadowOf(adaptador).getSingleLeScanCallback();
        AlertDialog dialog = dialogDatos(activity);
        // The dialog is filled in from the stored profile.
        assertTrue(((RadioButton) dialog.findViewById(R.id.radioButtonFemenino)).isChecked());
        assertEquals("Ana", ((EditText) dialog.findViewById(R.id.editTextNombre)).getText().toString());
        assertEquals("40", ((EditText) dialog.findViewById(R.id.editTextEdad)).getText().toString());
        assertEquals("160", ((EditText) dialog.findViewById(R.id.editTextEstatura)).getText().toString());

        escribir(dialog, R.id.editTextEstatura, "170");
        pulsarListo(dialog);
        assertEquals(170, contexto.getSharedPreferences("B-PART_BALANZA_INTELIGENTE", Context.MODE_PRIVATE).getInt("estatura", 0));
        // Saving stops the old helper and starts a new one: the old callback is gone, and exactly
        // one scan and one receiver remain.
        assertFalse(shadowOf(adaptador).getLeScanCallbacks().contains(anterior));
        assertEquals(1, escuchas());
        assertEquals(1, receptores());

        // The new helper computes with the new height: basal metabolism depends on it.
        BalanzaSimulada.enviar(BalanzaSimulada.anuncio(70f, 550, BalanzaSimulada.BLOQUEADO, 0));
        esperar();
        // Expected BMR is field 7 of getHealth for sex 1, age 40, height 170, weight 70 and
        // impedance 550: 700 + 1062.5 - 200 - 161 = 1401.5, rounded to 1402.
        String bmr = new HelloJni().getHealth(1, 40, 170, 70f, 550).split(",")[7];
        assertEquals(bmr + " Kcal/Día", fila(activity, 5));

        // Destroying the activity unregisters both the scan callback and the receiver.
        controlador.pause().stop().destroy();
        assertEquals(0, escuchas());
        assertEquals(0, receptores());
    }

    @Test
    public void bluetoothApagadoSePideYEscaneaAlVolver() {
        guardarDatos("masculino", "Mario", 30, 175);
        // With Bluetooth off at start, the activity asks the system to enable it through
        // startActivityForResult and does not scan in the meantime.
        shadowOf(adaptador).setEnabled(false);
        BalanzaActivity activity = abrir(true);
        ShadowActivity.IntentForResult pedido = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, pedido.intent.getAction());
        assertEquals(10005, pedido.requestCode);
        assertEquals(0, escuchas());

        // The adapter is switched on and the state broadcast is sent before the OK result arrives,
        // as the system would do; after the result is delivered, exactly one scan is registered.
        shadowOf(adaptador).setEnabled(true);
        contexto.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        esperar();
        shadowOf(activity).receiveResult(pedido.intent, Activity.RESULT_OK, null);
        assertEquals(1, escuchas());
    }

    @Test
    public void pesoEnVivoSoloDeLaBalanza() {
        guardarDatos("masculino", "Mario", 30, 175);
        // Live weight is shown from an unlocked record (estado 0), not only from locked ones.
        BalanzaActivity activity = abrir(true);
        // A connection interval structure (0x0010..0x0020) ahead of the data reads "02" across a
        // byte boundary.
        byte[] anuncio = BalanzaSimulada.anuncio(70.3f, 550, 0, 0);
        BalanzaSimulada.enviar(ByteBuffer.allocate(6 + anuncio.length)
                .put(new byte[]{0x05, 0x12, 0x10, 0x00, 0x20, 0x00}).put(anuncio).array());
        esperar();
        assertEquals("70.3", activity.textViewPesoPersona.getText().toString());

        byte[] otro = BalanzaSimulada.anuncio(80f, 550, 0, 0);
        // Index 2 is the first letter of the local name, so this record no longer names the scale
        // and its 80 kg must be ignored.
        otro[2] = 'X';
        BalanzaSimulada.enviar(otro);
        esperar();
        assertEquals("70.3", activity.textViewPesoPersona.getText().toString());
    }

    @Test
    public void lecturaEstableLlenaFilasUnaVezPorBloqueo() {
        guardarDatos("masculino", "Mario", 30, 175);
        BalanzaActivity activity = abrir(true);
        BalanzaSimulada.enviar(BalanzaSimulada.anuncio(70f, 550, BalanzaSimulada.BLOQUEADO, 0));
        esperar();
        String[] salud = new HelloJni().getHealth(0, 30, 175, 70f, 550).split(",");
        // Percentage rows are the fractions times 100, and bone is tenths of a kilogram divided by
        // 10; each goes through the activity's own redondear, so the formatting matches.
        assertEquals(activity.redondear(Float.valueOf(salud[1]) * 100) + "%", fila(activity, 0));
        assertEquals(activity.redondear(Float.valueOf(salud[2]) * 100) + "%", fila(activity, 1));
        assertEquals(activity.redondear(Float.valueOf(salud[3]) * 100) + "%", fila(activity, 2));
        assertEquals(activity.redondear(Float.valueOf(salud[4]) / 10) + " kg", fila(activity, 3));
        // BMI is 70 / 1.75² ≈ 22.857, shown as 22.86.
        assertEquals("22.86", fila(activity, 4));
        assertEquals(salud[7] + " Kcal/Día", fila(activity, 5));

        // Another locked record arriving while the scale is still locked is ignored, so the BMI
        // keeps the 70 kg value.
        BalanzaSimulada.enviar(BalanzaSimulada.anuncio(80f, 550, BalanzaSimulada.BLOQUEADO, 0));
        esperar();
        assertEquals("22.86", fila(activity, 4));

        // Once unlocked, a new lock counts; bare-feet impedance out of 500..700 zeroes the composition.
        BalanzaSimulada.enviar(BalanzaSimulada.anuncio(80f, 550, 0, 0));
        BalanzaSimulada.enviar(BalanzaSimulada.anuncio(80f, 450, BalanzaSimulada.BLOQUEADO, 0));
        esperar();
        for (int i = 0; i < 3; i++) {
            assertEquals("0%", fila(activity, i));
        }
        assertEquals("0 kg", fila(activity, 3));
        assertEquals("26.13", fila(activity, 4));
        // BMR is still filled in when impedance is out of range, recomputed here from 80 kg and
        // 450 ohms.
        assertEquals(new HelloJni().getHealth(0, 30, 175, 80f, 450).split(",")[7] + " Kcal/Día", fila(activity, 5));
    }

    @Test
    public void errorDelHelperSeMuestra() {
        guardarDatos("masculino", "Mario", 30, 175);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(UBICACION);
        ActivityController<BalanzaActivity> controlador = Robolectric.buildActivity(BalanzaActivity.class);
        ((ShadowContextImpl) Shadow.extract(controlador.get().getBaseContext())).removeSystemService(Context.BLUETOOTH_SERVICE);
        controlador.setup();
        esperar();
        // The failure is reported in an alert that reads Initial exception and has an Aceptar
        // button.
        AlertDialog alerta = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Initial exception", mensaje(alerta));
        assertEquals("Aceptar", alerta.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    }
}
