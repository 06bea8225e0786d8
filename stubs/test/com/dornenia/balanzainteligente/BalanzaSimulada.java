/*
 * Stand-in for the Bluetooth LE body-composition scale, a device that can't be had here: it builds
 * the advertisement record that the scale sends and hands it to the LE scan callbacks that the
 * phone's Bluetooth adapter holds.
 */
package com.dornenia.balanzainteligente;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class BalanzaSimulada {

    public static final int BLOQUEADO = 2;

    /** estado: bit 1 locked (BLOQUEADO), bit 0 overweight. */
    public static byte[] anuncio(float peso, int dz, int estado, int modelo) {
        byte[] nombre = "MelvaLio".getBytes(StandardCharsets.US_ASCII);
        int decimas = Math.round(peso * 10);
        byte[] datos = new byte[14];
        datos[0] = 0x02;
        datos[4] = (byte) (decimas >> 8);
        datos[5] = (byte) decimas;
        datos[6] = (byte) (dz >> 8);
        datos[7] = (byte) dz;
        datos[8] = (byte) estado;
        datos[11] = (byte) modelo;
        // Two advertising structures: the complete local name (type 0x09), then the scale's data
        // as manufacturer-specific data (type 0xFF).
        return ByteBuffer.allocate(4 + nombre.length + datos.length)
                .put((byte) (nombre.length + 1)).put((byte) 0x09).put(nombre)
                .put((byte) (datos.length + 1)).put((byte) 0xFF).put(datos)
                .array();
    }

    public static void enviar(byte[] registro) {
        BluetoothManager manager = (BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE);
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(manager.getAdapter()).getLeScanCallbacks()) {
            callback.onLeScan(null, -60, registro);
        }
    }
}
