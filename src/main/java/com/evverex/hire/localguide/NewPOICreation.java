/*
 * Collects a title, description, type and position for a new place and sends it to the server as a
 * suggestion. The position starts from StatusVariables.locationGPS and can be replaced through the
 * place picker; each change geocodes it to fill the address field and rechecks whether the create
 * button may be enabled. Submitting geocodes the position again, fills a JSON template with form
 * and address values, and posts it through Rapi on a worker thread, closing the screen once a
 * response comes back.
 */
package com.evverex.hire.localguide;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.arlib.floatingsearchview.util.adapter.TextWatcherAdapter;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.google.android.gms.maps.model.LatLng;
import com.evverex.hire.localguide.library.Library;
import com.evverex.hire.localguide.library.StatusVariables;
import com.evverex.hire.localguide.rapi.Rapi;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * Questa classe si occupa della creazione di un nuovo place
 */
public class NewPOICreation extends BaseActivity {
    /**
     * Request code that routes the picker's result back to onActivityResult.
     */
    final int PLACE_PICKER_REQUEST = 701;

    /**
     * Holds the raw type name from the resource array, not its translated label; only the raw name
     * is sent.
     */
    private String selectedPlaceType = null;
    /**
     * Null until a position is known; while null, the create button stays disabled.
     */
    private LatLng placePosition = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_poicreation);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        coordinatorLayout = findViewById(R.id.coordinatorLayout);

        final String[] types = getResources().getStringArray(R.array.placeTypes);
        // A separate array whose entries are overwritten with translated labels below, each raw
        // name looked up as a string resource of the same name, while types keeps the raw names.
        final String[] locTypes = getResources().getStringArray(R.array.placeTypes);
        // Defaults to the first type so every submission carries a type.
        selectedPlaceType = types[0];
        for (int i = 0; i < locTypes.length; i++) {
            locTypes[i] = getString(Library.getIdByName(locTypes[i], "string"));
        }

        // Onclick sul tasto crea place
        findViewById(R.id.create_poi_button).setOnClickListener(v -> submitForApproval());

        // Onclick sulla checkbox accetta le condizioni
        CheckBox term_checkbox = findViewById(R.id.accept_term_checkbox);
        term_checkbox.setChecked(true);
        // Pre-checked and disabled, so checkSubmitButton always sees the terms as accepted.
        term_checkbox.setEnabled(false);
        term_checkbox.setOnClickListener(v -> {
            Intent myIntent = new Intent(NewPOICreation.this, TermsAndConditions.class);
            NewPOICreation.this.startActivityForResult(myIntent, 123);
        });
        // Listener per la modifica del titolo
        EditText et = findViewById(R.id.place_title);
        et.addTextChangedListener(new TextWatcherAdapter() {
            @Override
            public void afterTextChanged(Editable editable) {
                // Controlla se abilitare il tasto submit
                checkSubmitButton();
            }
        });
        findViewById(R.id.place_type).setOnClickListener(v -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(NewPOICreation.this);
            // Index i points to the same position in both arrays, so the label shown and the raw
            // value stored stay in step.
            builder.setItems(locTypes, (dialogInterface, i) -> {
                dialogInterface.dismiss();
                selectedPlaceType = types[i];
                ((TextView) v).setText(locTypes[i]);
            });
            builder.setCancelable(true).show();
        });
        ((TextView) findViewById(R.id.place_type)).setText(locTypes[0]);
        // Starts disabled; setPlacePosition below calls checkSubmitButton, which enables it only
        // once a title is typed.
        findViewById(R.id.create_poi_button).setEnabled(false);
        // Seeds the position from the stored GPS value; when that is null, the address field stays
        // empty.
        setPlacePosition(StatusVariables.locationGPS, null);
        findViewById(R.id.place_picker).setOnClickListener(v -> {
            // Start an intent to launch the place picker.
            startAnimation(null);
            PlacePicker.IntentBuilder builder = new PlacePicker.IntentBuilder();
            // Progress started above is stopped in onActivityResult, or here when the picker
            // cannot be launched.
            try {
                startActivityForResult(builder.build(NewPOICreation.this), PLACE_PICKER_REQUEST);
            } catch (GooglePlayServicesRepairableException e) {
                e.printStackTrace();
                stopAnimation();
            } catch (GooglePlayServicesNotAvailableException e) {
                e.printStackTrace();
                stopAnimation();
            }
        });
    }

    /**
     * Evaluated when the title text or the position changes.
     */
    private void checkSubmitButton() {

        // A position, the accepted terms and a non-empty title are all needed; a title of only
        // spaces still counts as non-empty.
        findViewById(R.id.create_poi_button).setEnabled(
                placePosition != null &&
                        ((CheckBox) findViewById(R.id.accept_term_checkbox)).isChecked() &&
                        !getEditText(R.id.place_title).isEmpty());
    }

    private String getEditText(int viewId) {
        return ((EditText) findViewById(viewId)).getText().toString();
    }

    // Questa funzione si occupa di prelevare i dati dell'indirizzo da un punto passato come latitudine e longitudine
    private Address getAddress(LatLng position) {
        // Uses the device locale, so address lines come back in the user's language.
        Geocoder geocoder = new Geocoder(this, Locale.getDefault());
        try {
            // Asks for at most one result; an I/O failure is logged and treated as no match,
            // returning null.
            List<Address> addresses = geocoder.getFromLocation(position.latitude, position.longitude, 1);
            if (addresses != null && !addresses.isEmpty()) {
                return addresses.get(0);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Invio del nuovo place per l'approvazione
     */
    private void submitForApproval() {
        startAnimation(null);
        // Resolved before the worker thread starts; with no address, progress stops and an error
        // alert is shown.
        final Address address = getAddress(placePosition);
        if (address == null) {
            stopAnimation();
            Library.securedAlert(this, "Errore nel caricamento", getString(R.string.close), "Errore", false, null);
            return;
        }

        // Lower-cased whatever the device's language, e.g. "IT" becomes "it"; with no code the
        // field is left out.
        final String country = address.getCountryCode() == null ? null : address.getCountryCode().toLowerCase(Locale.ROOT);

        new Thread(() -> {
            JSONObject category;
            try {
                // The template holds every field with an empty or zero default, so fields not
                // filled in below are sent with those defaults.
                category = new JSONObject("{\"guid\":\"\",\"title\":\"\",\"description\":\"\",\"gps\":{\"lat\":0,\"lon\":0},\"icon\":{\"url\":\"\",\"md5\":\"\",\"name\":\"\"},\"photo\":{\"url\":\"\",\"md5\":\"\",\"name\":\"\"},\"url\":\"\",\"approved\":0,\"type\":\"\",\"sponsor\":0,\"venue\":{\"email\":\"\",\"phone\":\"\",\"address\":\"\",\"city\":\"\",\"region\":\"\",\"area\":\"\",\"company\":\"\",\"box\":\"\",\"fax\":\"\",\"vat\":\"\"},\"crawler\":[]}");

                // Each submission gets a freshly generated guid.
                category.put("guid", UUID.randomUUID().toString());
                category.put("country", country);
                category.put("title", getEditText(R.id.place_title));
                category.put("description", getEditText(R.id.place_description));
                category.put("type", selectedPlaceType);
                // Coordinates come from the geocoded address, not from placePosition itself.
                category.getJSONObject("gps").put("lat", address.getLatitude());
                category.getJSONObject("gps").put("lon", address.getLongitude());
                // A null address part, such as a missing phone or postal code, removes that key
                // from venue instead of keeping the template's empty string.
                category.getJSONObject("venue").put("phone", address.getPhone());
                category.getJSONObject("venue").put("address", address.getAddressLine(0));
                category.getJSONObject("venue").put("city", address.getLocality());
                category.getJSONObject("venue").put("box", address.getPostalCode());

            } catch (final JSONException e1) {
                e1.printStackTrace();
                stopAnimation();
                Library.securedAlert(this, "Errore nel caricamento", getString(R.string.close), "Errore", false, null);
                return;
            }

            // A null reply from Rapi.suggestCategory is treated as failure.
            final JsonNode resp = Rapi.suggestCategory(category);
            // On success the screen closes; otherwise it stays open with the form as entered and
            // shows an error alert.
            final Runnable handleDataInUI = () -> {
                stopAnimation();
                if (resp != null) {
                    finish();
                } else {
                    stopAnimation();
                    Library.securedAlert(this, "Errore nel caricamento", getString(R.string.close), "Errore", false, null);
                }
            };
            runOnUiThread(handleDataInUI);
        }).start();
    }

    /**
     * Takes a new position and an optional label; with no label, the position is geocoded and its
     * first address line is shown, or else locality plus coordinates, e.g. Milano(45.46, 9.19).
     */
    private void setPlacePosition(LatLng latLng, String name) {
        placePosition = latLng;
        if (name != null) {
            ((EditText) findViewById(R.id.place_picker)).setText(name);
        } else
            if (placePosition != null) {
            Address address = getAddress(placePosition);
            if (address != null) {
                name = address.getAddressLine(0);
                if (name == null) {
                    name = address.getLocality() + "(" + address.getLatitude() + ", " + address.getLongitude() + ")";
                }
                ((EditText) findViewById(R.id.place_picker)).setText(name);
            }
        }
        // Runs in every case so the button's state follows the new position.
        checkSubmitButton();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Progress from opening the picker is stopped whatever the result; a cancelled pick keeps
        // the previous position.
        if (requestCode == PLACE_PICKER_REQUEST) {
            stopAnimation();
            if (resultCode == RESULT_OK) {
                Place place = PlacePicker.getPlace(this, data);
                // A picked place replaces the position and shows the picker's address text, or
                // the geocoded one when the place has no address.
                setPlacePosition(place.getLatLng(), place.getAddress() == null ? null : place.getAddress().toString());
            }
        }
    }
}
