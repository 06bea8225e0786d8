/*
 * Collects the user's sex, name, age and height in a modal form, prefilled from the same
 * preference file the activity reads. Radio clicks and text watchers keep four fields in step with
 * the inputs. The positive button checks those fields in a fixed order and shows an alert for the
 * first invalid one. Valid input is written with commit and the dialog is dismissed, and the
 * dismissal then has the host activity stop its helper and reload the profile.
 */
package com.dornenia.balanzainteligente;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;

public class DialogOpcionesUsuario extends DialogFragment{

    /**
     * Form state read by the positive button; an empty sexo means none was chosen, and an unsaved
     * age or height stays 0.
     */
    String sexo = "";
    String nombre = "";
    int edad = 0;
    int estatura = 0;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_opciones_usuario,null);
        final SharedPreferences sharedPreferences = getActivity().getSharedPreferences("B-PART_BALANZA_INTELIGENTE", Context.MODE_PRIVATE);
        RadioButton radioButtonMasculino = view.findViewById(R.id.radioButtonMasculino);
        RadioButton radioButtonFemenino = view.findViewById(R.id.radioButtonFemenino);
        final EditText editTextNombre = view.findViewById(R.id.editTextNombre);
        final EditText editTextEdad = view.findViewById(R.id.editTextEdad);
        final EditText editTextEstatura = view.findViewById(R.id.editTextEstatura);

        // A saved value other than the two known ones leaves both buttons unchecked and sexo
        // empty.
        if(sharedPreferences.getString("sexo",null) != null){
            if(sharedPreferences.getString("sexo",null).equals("masculino")){
                radioButtonMasculino.setChecked(true);
                sexo = "masculino";
            }
            if(sharedPreferences.getString("sexo",null).equals("femenino")){
                radioButtonFemenino.setChecked(true);
                sexo = "femenino";
            }
        }

        // The fields are set straight from preferences because the text watchers are attached only
        // below, after these setText calls.
        nombre = sharedPreferences.getString("nombre",null);
        editTextNombre.setText(nombre);

        edad = sharedPreferences.getInt("edad",0);
        // With no saved age the box shows "0", which must be edited before the form will save.
        editTextEdad.setText(String.valueOf(edad));

        estatura = sharedPreferences.getInt("estatura",0);
        editTextEstatura.setText(String.valueOf(estatura));

        // Only clicks set sexo, so a button checked by the prefill keeps the value assigned above.
        radioButtonMasculino.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sexo = "masculino";
            }
        });
        radioButtonFemenino.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sexo = "femenino";
            }
        });
        editTextNombre.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Copies the name on each edit; clearing the box gives an empty name, which fails
                // the check on save.
                nombre = s.toString();
            }
        });
        editTextEdad.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Empty text, or a number too long for an int, counts as 0, which fails the 1 to 120
                // range check on save.
                if(s.toString().equals("")){
                    edad = 0;
                }else {
                    try {
                        // A negative number parses without error and then fails the range check.
                        edad = Integer.valueOf(s.toString());
                    } catch (NumberFormatException e) {
                        edad = 0;
                    }
                }
            }
        });
        editTextEstatura.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Empty text, or a number too long for an int, counts as 0, which fails the 1 to 250
                // range check on save.
                if(s.toString().equals("")){
                    estatura = 0;
                }else {
                    try {
                        estatura = Integer.valueOf(s.toString());
                    } catch (NumberFormatException e) {
                        estatura = 0;
                    }
                }
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Registro de datos elementales");
        builder.setView(view);
        builder.setPositiveButton("Listo",null);

        final AlertDialog alertDialog = builder.create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {

                // Se reemplaza el listener del botón para que el diálogo no se cierre si los datos no son válidos
                Button buttonListo = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                buttonListo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Checks run in this order and stop at the first failure; for example, age
                        // 0 with height 0 reports only the age.
                        if (sexo.equals("")) {
                            mostrarAlerta("Debe seleccionar un sexo dado.");

                        } else if (nombre == null || nombre.equals("")) {
                            mostrarAlerta("Debe colocar su nombre");
                            editTextNombre.requestFocus();
                        } else if (edad < 1 || edad > 120) {
                            mostrarAlerta("Debe colocar una edad válida");
                        } else if (estatura < 1 || estatura > 250) {
                            mostrarAlerta("Debe colocar una estatura válida");
                        } else {


                            // commit writes synchronously before dismiss, so the reload that
                            // onDismiss triggers reads the new values.
                            SharedPreferences p = getActivity().getSharedPreferences("B-PART_BALANZA_INTELIGENTE", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = p.edit();
                            editor.putString("sexo", sexo);
                            editor.putString("nombre", nombre);
                            editor.putInt("edad", edad);
                            editor.putInt("estatura", estatura);
                            editor.commit();
                            dismiss();

                    }

                    }
                });
            }

        });

        return alertDialog;
    }

    /**
     * Runs on every dismissal. The host must be a BalanzaActivity, or the cast fails. A dismissal
     * that comes after the screen is destroyed (a rotation, say) finds no activity and does nothing.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (getActivity() != null) {
            ((BalanzaActivity)getActivity()).reiniciarHelper();
        }
    }

    /**
     * Shows a separate alert on top; the form stays open and keeps its input.
     */
    private void mostrarAlerta(String mensaje) {
        AlertDialog.Builder b = new AlertDialog.Builder(getActivity())
                .setMessage(mensaje);
        b.setPositiveButton("Aceptar", null);
        b.show();
    }


}
