/*
 * Starts a background check for country updates as soon as the activity is created and shows the
 * returned countries as a multiple-choice list. When OK is pressed, the checked items go to a
 * second background task that downloads and stores their data. The fields availableUpdates and
 * strUpdates are kept parallel, so list row i always maps back to availableUpdates.get(i). After a
 * successful download, the list is rebuilt from the configuration's refreshed update list, and the
 * download button and both task callbacks all work on these shared fields.
 */
package radar.gps.free.gratis;

import android.app.ListActivity;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import renralio.de.radares.moviles.fijos.gratis.speed.cameras.R;

import java.util.ArrayList;

import radar.gps.free.gratis.model.UpdateItem;
import radar.gps.free.gratis.moreapps.BaseCustomLoaderTask;
import radar.gps.free.gratis.preferences.SystemConfiguration;
import radar.gps.free.gratis.remote.CountryDataLoaderTask;
import radar.gps.free.gratis.remote.UpdateDownloaderTask;
import radar.gps.free.gratis.utils.ui.HapticTouchListener;

/**
 * Muestra las actualizaciones de paises disponibles y descarga las que
 * seleccione el usuario
 */
public class DownloadUpdatesActivity extends ListActivity
{
    /**
     * Used only as the log tag when the update check reports an error.
     */
    private final String TAG = "DownloadUpdatesActivity";
    /**
     * Stays null until the update check reports success, and its order fixes the row positions in
     * the list.
     */
    private ArrayList<UpdateItem> availableUpdates;
    /**
     * Country names built from availableUpdates in the same order, so they are always rebuilt
     * together.
     */
    private String[] strUpdates;
    private SystemConfiguration conf;

    private UpdateDownloaderTask taskDownloadUpdates;
    private CountryDataLoaderTask taskCountryDataLoader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        conf = SystemConfiguration.getInstance(this);
        // Runs before setContentView, so the layout is inflated only after the language change.
        conf.changeApplicationLanguage();

        setContentView(R.layout.activity_update_list);

		// Boton de descarga de actualizaciones
        Button btnOk = (Button) findViewById(R.id.btn_download_ok);
        btnOk.setHapticFeedbackEnabled(true);
        btnOk.setOnTouchListener(new HapticTouchListener(3));
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // Returns an empty list before any adapter is set, so pressing OK then shows the
                // no-update-selected toast instead of starting a download.
                ArrayList<UpdateItem> selectedUpdates = getSelectedItems();
                if (selectedUpdates.size() > 0) {
                    ///
                    ///  crear tarea asincronica
                    ///- se descargan los datos del pais
                    ///- se guardan los datos
                    taskCountryDataLoader = new CountryDataLoaderTask(DownloadUpdatesActivity.this);
                    taskCountryDataLoader.setDialogMessage(R.string.async_downloading_updates);
                    // Al terminar la descarga se notifica al usuario
                    // y se recarga la lista de actualizaciones
                    taskCountryDataLoader.setOnOperationPerformedListener(
                            new BaseCustomLoaderTask.OnOperationPerformedListener<Void>() {
                                @Override
                                public void onOperationPerformed(Void value) {
                                    // Notificar al usuario
                                    Toast.makeText(DownloadUpdatesActivity.this,
                                                   R.string.txt_data_updated_successfully,
                                                   Toast.LENGTH_SHORT).show();

                                    // The current list is handed to the configuration, which
                                    // returns the refreshed one. The names are rebuilt from it
                                    // before the adapter is replaced, so row positions match the
                                    // new items.
                                    availableUpdates = conf.getAvailableUpdates(availableUpdates);
                                    strUpdates = getAvailableCountriesUpdates();
                                    loadUpdatesList();
                                }
                            });
                    // Mostrar mensaje de error
                    taskCountryDataLoader.setOnLoaderErrorListener(new BaseCustomLoaderTask.OnLoaderErrorListener() {
                        @Override
                        public void onLoaderError(String message) {
                            Toast.makeText(DownloadUpdatesActivity.this, message, Toast.LENGTH_SHORT).show();
                        }
                    });

                    // The task's execute takes UpdateItem varargs, so the selection is copied into
                    // an array of the same size and order.
                    UpdateItem[] arrUpdates = new UpdateItem[selectedUpdates.size()];
                    for (int i = 0; i < selectedUpdates.size(); i++)
                        arrUpdates[i] = selectedUpdates.get(i);

                    // Iniciar la tarea descargar datos remotos pais
                    taskCountryDataLoader.execute(arrUpdates);
                }
                else
                {
                    Toast.makeText(DownloadUpdatesActivity.this,
                            R.string.error_no_update_selected,
                            Toast.LENGTH_SHORT).show();
                }
			}
		});

        Button btnCancel = (Button) findViewById(R.id.btn_download_cancel);
        btnCancel.setHapticFeedbackEnabled(true);
        btnCancel.setOnTouchListener(new HapticTouchListener(3));
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Regresar a la vista anterior
                DownloadUpdatesActivity.this.onBackPressed();
            }
        });


        // Crear y ejecutar tarea
        taskDownloadUpdates = new UpdateDownloaderTask(this);
        taskDownloadUpdates.setDialogMessage(R.string.async_checking_updates);
        taskDownloadUpdates.setOnOperationPerformedListener(new BaseCustomLoaderTask.OnOperationPerformedListener<ArrayList<UpdateItem>>() {
            @Override
            public void onOperationPerformed(ArrayList<UpdateItem> value) {
                // Guardar y mostrar los nuevos datos
                availableUpdates = value;
                // An empty result sets no adapter, so the list stays empty and getSelectedItems
                // returns nothing.
                if (availableUpdates.size() > 0) {
                    strUpdates = getAvailableCountriesUpdates();
                    loadUpdatesList();
                }
            }
        });
        taskDownloadUpdates.setOnLoaderErrorListener(new BaseCustomLoaderTask.OnLoaderErrorListener() {
            @Override
            public void onLoaderError(String message) {
                // Mensaje de error
                Log.e(TAG, message);
                // The raw message goes only to the log, and the user sees a fixed error text.
                Toast.makeText(DownloadUpdatesActivity.this, R.string.error_update_check, Toast.LENGTH_SHORT).show();
            }
        });

        // Iniciar la tarea de comprobacion de actualizaciones
        taskDownloadUpdates.execute((Void) null);
	}

    /**
     * Builds a new adapter from strUpdates on each call, replacing any earlier one.
     */
    private void loadUpdatesList()
    {
        ArrayAdapter<String> adaptador = new ArrayAdapter<>(this,
                                                android.R.layout.simple_list_item_multiple_choice,
                                                strUpdates);
        setListAdapter(adaptador);
        // Multiple-choice mode is what makes getCheckedItemPositions track checked rows for
        // getSelectedItems.
        getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        getListView().setItemsCanFocus(false);
    }

    /**
     * Example: with updates for three countries, this returns their three country names in the
     * same order as availableUpdates.
     */
    private String[] getAvailableCountriesUpdates() {
        String[] countries = new String[availableUpdates.size()];
        for (int i = 0; i < availableUpdates.size(); i++) {
            countries[i] = availableUpdates.get(i).getCountry();
        }
        return countries;
    }

    /**
     * Walks every adapter row and keeps the items whose position is checked. For example, with
     * rows 0 and 2 checked out of 3, it returns availableUpdates items 0 and 2.
     */
    private ArrayList<UpdateItem> getSelectedItems() {
        ArrayList<UpdateItem> selectedItems = new ArrayList<UpdateItem>();

        final SparseBooleanArray selectedItemsPositions = getListView().getCheckedItemPositions();
        final ListAdapter adapter = getListView().getAdapter();
        // Sin lista cargada no hay elementos seleccionados
        if (adapter == null || selectedItemsPositions == null) {
            return selectedItems;
        }
        for(int i = 0; i< adapter.getCount(); i++){
            // SparseBooleanArray.get returns false for positions never recorded, so rows the user
            // never touched are skipped.
            if(selectedItemsPositions.get(i)){
                selectedItems.add(availableUpdates.get(i));
            }
        }

        return selectedItems;
    }
}
