/*
 * Walks through a first launch once, from start to finish, and prints the weight, every row and
 * any dialog still showing, so the results are left for a reader to check.
 */
package com.dornenia.balanzainteligente;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app as Android's launcher does, on a phone with Bluetooth on, allows the location
 * permission as its user would and prints what the screen shows. Not part of the test run:
 * mvn -q -B test -Dtest=Lanzador
 */
@RunWith(RobolectricTestRunner.class)
public class Lanzador {

    @Test
    public void lanzar() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        // The launch intent comes from the package manager, so the activity starts from the same
        // intent a launcher would use.
        BalanzaActivity activity = Robolectric.buildActivity(BalanzaActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest pedido = shadowOf(activity).getLastRequestedPermission();
        // The permission is granted on the application before the result is delivered, so the
        // activity's later permission checks pass as well.
        shadowOf(app).grantPermissions(pedido.requestedPermissions);
        activity.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Peso: " + activity.textViewPesoPersona.getText());
        ListView lista = activity.findViewById(R.id.listViewItemsBalanza);
        for (int i = 0; i < lista.getAdapter().getCount(); i++) {
            View celda = lista.getAdapter().getView(i, null, lista);
            System.out.println(((TextView) celda.findViewById(R.id.textViewDescripcionItem)).getText() + ": "
                    + ((TextView) celda.findViewById(R.id.textViewValorItem)).getText());
        }
        // No profile is saved here, so a dialog may still be open; only its title is printed.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            TextView titulo = dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle);
            System.out.println("Diálogo: " + titulo.getText());
        }
    }
}
