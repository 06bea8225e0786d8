/*
 * Shows a body composition reading from a Bluetooth scale as a list of six rows plus a live
 * weight. At start it asks for coarse location where the platform requires a run-time grant, then
 * loads the saved user profile. With no saved sex it opens the profile dialog; otherwise it builds
 * and starts the scale helper with height, age and a sex code. The helper calls back into this
 * activity with live weight, stable readings and errors, and stable readings are written into the
 * ordered map and then copied into the adapter's list. Closing the profile dialog stops the helper
 * and reloads the profile, which starts a new helper.
 */
package com.dornenia.balanzainteligente;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import com.melvalio.api.btscale.MelvaLioBtScaleHelper;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class BalanzaActivity extends AppCompatActivity implements MelvaLioBtScaleHelper.OnYoWeightListener {

    AdapterItemsBalanza adapterItemsBalanza;
    SharedPreferences sharedPreferences;
    /**
     * Backing list shared with the adapter; it is rebuilt from mapBalanza on every update.
     */
    List<ItemBalanza> itemsBalanza = new ArrayList<>();
    /**
     * Maps each row label to its display text; being a linked map, it keeps rows in first
     * insertion order.
     */
    LinkedHashMap<String,String> mapBalanza = new LinkedHashMap<>();
    /**
     * Profile loaded by cargarPreferenciasUsuario; estatura is in centimetres, since calcularIMC
     * divides it by 100.
     */
    String sexo = "";
    String nombre = "";
    int edad = 0;
    int estatura = 0;
    TextView textViewPesoPersona;

    MelvaLioBtScaleHelper helper;

    String TAG = "MarioVega";

    private final static int PERMISSION_REQUEST_COARSE_LOCATION = 1;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_balanza);

        sharedPreferences = getSharedPreferences("B-PARTBALANZAINTELIGENTE", Context.MODE_PRIVATE);

        // Built before the first actualizarListViewBalanza call, which notifies this adapter.
        adapterItemsBalanza = new AdapterItemsBalanza(this,R.layout.celda_item_balanza,itemsBalanza);

        textViewPesoPersona = findViewById(R.id.textViewPesoPersona);

        // Insertion order fixes the row order, and the adapter formats rows 3, 4 and 5 by position.
        // Later puts on the same keys keep this order.
        mapBalanza.put("Grasa","0");
        mapBalanza.put("Agua","0");
        mapBalanza.put("Musculatura","0");
        mapBalanza.put("Huesos","0");
        mapBalanza.put("Índice de masa corporal","0");
        mapBalanza.put("Índice metabólico basal","0");

        actualizarListViewBalanza();

        ListView listViewItems = findViewById(R.id.listViewItemsBalanza);
        listViewItems.setAdapter(adapterItemsBalanza);

        // From Android 6 on, location permission is granted at run time; older versions grant it
        // at install, so the profile is loaded at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Esta app necesita autorización de permisos");
                builder.setMessage("Por favor conceda los permisos a esta app para poder recibir datos de la balanza");
                builder.setPositiveButton(android.R.string.ok, null);
                // The request starts only after the explanation dialog closes; a granted result
                // then loads the profile in onRequestPermissionsResult.
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        pedirPermisos();
                    }
                });
                builder.show();

            }else{
                cargarPreferenciasUsuario();
            }

        }else{
            cargarPreferenciasUsuario();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the scale helper, if one was started, when the screen goes away.
        detenerHelper();
    }

    private void pedirPermisos() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSION_REQUEST_COARSE_LOCATION);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_COARSE_LOCATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    cargarPreferenciasUsuario();


                } else {
                    // On denial only a notice is shown and no helper is started here, though
                    // saving the profile dialog later still reaches reiniciarHelper.
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("Funcionalidad Limitada");
                    builder.setMessage("El permiso solicitado es elemental para conectar con la balanza");
                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {

                        }
                    });
                    builder.show();


                }
                return;
            }

        }
    }


    @Override
    public void error(String s) {
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setMessage(s);
        b.setPositiveButton("Aceptar",null);
        b.show();
    }

    @Override
    public void getFactory(String s){

    }

    @Override
    public void realtimeData(int devicetype, float weight) {
        // Live weight while the user is on the scale; for example, 70.004 is shown as "70.01"
        // because redondear rounds up.
        textViewPesoPersona.setText(redondear(weight));
    }

    @Override
    public void stableData(int devicetype, int state, float weight, float bmi, float fatPercentage, float musclePercentage, float waterPercentage, float boneMass, float visceralFatPercentage, int bodyAge, int BMR) {
        // Every key already exists, so these puts replace values without changing the row order.
        // BMI is computed from the weight and the saved height rather than taken from the scale.
        mapBalanza.put("Grasa",redondear(fatPercentage));
        mapBalanza.put("Agua",redondear(waterPercentage));
        mapBalanza.put("Musculatura",redondear(musclePercentage));
        mapBalanza.put("Huesos",redondear(boneMass));
        mapBalanza.put("Índice de masa corporal",calcularIMC(weight,estatura));
        mapBalanza.put("Índice metabólico basal",redondear(BMR));
        actualizarListViewBalanza();

    }

    /**
     * Vuelve a arrancar el helper cuando la solicitud 10005 regresa con resultado OK
     * */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Restarts the helper created by iniciarHelper when the helper's own request comes back
        // with RESULT_OK.
        if(requestCode == MelvaLioBtScaleHelper.requestCode && resultCode == RESULT_OK) {
            if(helper.start()){

            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_balanza,menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Opens the profile dialog; saving it restarts the helper with the new values.
        if(item.getItemId() == R.id.action_settings){
            abrirDialogOpcionesUsuario();
        }

        return super.onOptionsItemSelected(item);
    }

    private void iniciarHelper() {

        // Sex code passed to the helper: 0 for "masculino" and 1 for any other saved value.
        int valorSexo = 1;
        if(sexo.equals("masculino")){
            valorSexo = 0;
        }

        iniciarHelper(estatura,edad,valorSexo);

    }

    private void iniciarHelper(int altura, int edad, int sexo) {
        // Replaces the helper field; on the reiniciarHelper path the previous helper has already
        // been stopped.
        helper = new MelvaLioBtScaleHelper(this,altura,edad,sexo);
        helper.setOnYoWeightListener(this);
        helper.init();
        helper.start();
    }


    private void detenerHelper(){
        // The null check lets this run when no helper was ever started, for example in onDestroy
        // before permission is granted.
        if(helper != null) {
            helper.stop();
            helper = null;
        }
    }

    public void reiniciarHelper(){
        detenerHelper();
        // Relee los datos guardados antes de volver a arrancar el helper
        cargarPreferenciasUsuario();
    }

    private void actualizarListViewBalanza() {
        // Rebuilds the shared list in map order; a key with no matching icon would keep resource
        // 0.
        itemsBalanza.clear();
        for (String item:mapBalanza.keySet()){
            int res = 0;
            if(item.equals("Grasa")){
                res = R.mipmap.ic_grasa;
            }
            if(item.equals("Agua")){
                res = R.mipmap.ic_agua;
            }
            if(item.equals("Musculatura")){
                res = R.mipmap.ic_musculo;
            }
            if(item.equals("Huesos")){
                res = R.mipmap.ic_huesos;
            }
            if(item.equals("Índice de masa corporal")){
                res = R.mipmap.ic_silueta;
            }
            if(item.equals("Índice metabólico basal")){
                res = R.mipmap.ic_velocidad;
            }
            itemsBalanza.add(new ItemBalanza(item,mapBalanza.get(item),res));
        }
        // The adapter holds this same list object, so notifying it is enough to redraw the rows.
        adapterItemsBalanza.notifyDataSetChanged();
    }

    private void cargarPreferenciasUsuario() {
        // Reads the profile that DialogOpcionesUsuario saves under this preference name; missing
        // ints read as 0.
        SharedPreferences sharedPreferences = getSharedPreferences("B-PART_BALANZA_INTELIGENTE", Context.MODE_PRIVATE);
        sexo = sharedPreferences.getString("sexo",null);
        nombre = sharedPreferences.getString("nombre",null);
        edad = sharedPreferences.getInt("edad",0);
        estatura = sharedPreferences.getInt("estatura",0);
        // A null sex means no profile was saved yet, so the dialog opens, and its dismissal comes
        // back here through reiniciarHelper.
        if(sexo == null){
            abrirDialogOpcionesUsuario();
        }else{
            iniciarHelper();
        }
    }

    private void abrirDialogOpcionesUsuario() {
        DialogOpcionesUsuario dialog = new DialogOpcionesUsuario();
        // Not cancelable, so it closes only through the validated "Listo" button.
        dialog.setCancelable(false);
        dialog.show(getSupportFragmentManager(), "dialog");
    }

    /**
     * Keeps at most two decimals and rounds toward positive infinity; for example, 12.341 gives
     * "12.35" and 12.0 gives "12". The float's shortest decimal is rounded, so 70.3 stays "70.3".
     * The decimal separator follows the default locale.
     */
    public String redondear(float numero) {
        DecimalFormat decimalFormat = new DecimalFormat("#.##");
        decimalFormat.setRoundingMode(RoundingMode.CEILING);
        return decimalFormat.format(Double.valueOf(String.valueOf(numero)));
    }

    /**
     * Weight in kg over the square of height in metres, with height given in cm: 70 kg and 175 cm
     * give 70 / 3.0625 = 22.857..., shown as "22.86".
     */
    public String calcularIMC(float peso, float altura) {
        float res = peso / (altura / 100 * altura / 100);
        return redondear(res);
    }
}
