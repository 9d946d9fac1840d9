/*
 * Lets the user pick a Bluetooth device whose name starts with "LPS-", pair it if needed, and hand
 * its ID and MAC address to the next screen. A single BroadcastReceiver drives the search: found
 * devices fill two parallel lists that back the ListView, a finished search updates the status
 * line, and a completed pairing clears and restarts the search. onCreate and FindDevices start
 * discovery and register the receiver, and isBluetooth gates both. The item click handler either
 * starts pairing or, for an already paired device, writes the ID and MAC into GlobalData and opens
 * BlueTransmitter. onResume closes this screen once GlobalData reports a ready device.
 */
package de.dortedex.lpsmanager;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Method;
import java.util.ArrayList;

public class ListDevicesActivity extends AppCompatActivity {

    private static final String LOG_TAG = "ListDevice";
    /**
     * Only devices whose name begins with this prefix are listed, and the prefix is stripped from
     * the name to get the device ID.
     */
    private static final String DEVICETYPE = "LPS-";           // Name des Bluetooth Gerätes


    /**
     * Request codes that onActivityResult and onRequestPermissionsResult match against to tell
     * which system dialog answered.
     */
    private static final int REQUEST_ENABLE_BT = 1;
    private static final int REQUEST_COARSE_LOCATION=0;

    /**
     * Fades a pressed view from full opacity to 80 percent; FindDevices plays it on the tapped
     * view.
     */
    private AlphaAnimation buttonClick = new AlphaAnimation(1F, 0.8F);      //Button click
    private ImageButton   imageButton_listdevice;                           //ListView resfresh Button

    private String currentUserId;
    private String currentUserName;
    private String currentLpsId;

    private TextView        textView_devicelist;
    private TextView        textView_discoverDevice;
    private ListView        listView_devicelist;
    private ProgressBar     progressBar_discovery;

    private String    selectedDeviceId;
    private String    selectedDeviceAdr;

    // Liste Gefundener Geräte
    private ArrayList<String> mDeviceList = new ArrayList<String>();
    private ArrayAdapter      arrayAdapter;
    /**
     * Kept index-aligned with mDeviceList: a ListView position picks the BluetoothDevice at the
     * same index, so both lists must always be added to and cleared together.
     */
    private ArrayList<BluetoothDevice> arrayListBluetoothDevices = new ArrayList<BluetoothDevice>();
    private String devicedata;

    // Bluetooth Adapter
     private BluetoothAdapter       mBluetoothAdapter = null;

    /**
     * Tracks whether the search receiver is registered, so onDestroy unregisters only what was
     * registered and FindDevices does not register it again.
     */
    private boolean is_registered = false;
    /**
     * Set when FindDevices cancels a running search, so the DISCOVERY_FINISHED broadcast caused by
     * that cancel is ignored rather than reported as a result.
     */
    private boolean is_restart = false;

    // Create a BroadcastReceiver
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // When discovery finds a device
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                Log.d(LOG_TAG, "Gerät: " + device.getName() + " MAC: " + device.getAddress() + " Bound = " + device.getBondState());
                // Add Filter to device Name
                if (device.getName() != null && device.getName().indexOf(DEVICETYPE) == 0) {
                    arrayListBluetoothDevices.add(device);
                    textView_devicelist.setVisibility(View.VISIBLE);
                    if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
                        // Unpaired devices get " *" plus a localized marker before the newline,
                        // for example "LPS-1234 *<marker>\nAA:BB:CC:DD:EE:FF"; the '*' later
                        // selects both the red colour and the pairing path on click.
                        mDeviceList.add(device.getName() + " *" + getResources().getString(R.string.listitem_devicenew) + "\n"+device.getAddress());
                    } else {
                        mDeviceList.add(device.getName() + "\n" + device.getAddress());
                    }
                    Log.d(LOG_TAG,"hinzugefügt");
                }
                // Change list text color bu '*' in list item
                arrayAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, mDeviceList) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        View view = super.getView(position, convertView, parent);
                        TextView tv = view.findViewById(android.R.id.text1);
                        // Index > 0 rather than >= 0, because names start with "LPS-" and the '*'
                        // can never be the first character; marked rows show red, paired rows
                        // blue.
                        if (tv.getText().toString().indexOf("*") > 0) {
                            tv.setTextColor(Color.RED);
                        } else {
                            tv.setTextColor(Color.BLUE);
                        }
                        return view;
                    }
                };
                listView_devicelist.setAdapter(arrayAdapter);
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                final BluetoothDevice bondDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                final int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
                final int prevState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR);
                // Only a BONDING to BONDED transition counts, so failed or cancelled pairings
                // leave the list untouched.
                if (state == BluetoothDevice.BOND_BONDED && prevState == BluetoothDevice.BOND_BONDING) {
                    if (mBluetoothAdapter.isDiscovering()) mBluetoothAdapter.cancelDiscovery();
                    // Clears both lists together to keep them index-aligned; the non-empty check
                    // also guarantees arrayAdapter exists, since entries are only ever added in
                    // the ACTION_FOUND branch, which creates the adapter.
                    if (!mDeviceList.isEmpty() && !arrayListBluetoothDevices.isEmpty()) {
                        mDeviceList.clear();
                        arrayListBluetoothDevices.clear();
                        arrayAdapter.notifyDataSetChanged();
                    }
                    // The receiver is still registered for ACTION_FOUND from the search that
                    // found the device; registering it again would list every device twice.
                    mBluetoothAdapter.startDiscovery();
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                if (is_restart) {
                    is_restart = false;
                } else {
                    progressBar_discovery.setVisibility(View.INVISIBLE);
                    // For example, 3 listed devices give "3 " followed by the localized found
                    // text, in dark green (0, 90, 0).
                    int items = arrayListBluetoothDevices.size();
                    if (items > 0) {
                        textView_discoverDevice.setText(Integer.toString(items) + " " + getResources().getString(R.string.textView_discover_found));
                        textView_discoverDevice.setTextColor(Color.rgb( 0, 90, 0 ));
                    } else {
                        textView_discoverDevice.setText(getResources().getString(R.string.textView_discover_notfound));
                        textView_discoverDevice.setTextColor(Color.RED);
                    }
               }
                Log.d(LOG_TAG,"Gerätesuche fertig");
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_listdevice);

        // Definition fuer das ListenView
        listView_devicelist = (ListView) findViewById(R.id.listView_devicelist);
        textView_devicelist = findViewById(R.id.textView_devicelist);
        // Stays hidden until the first matching device is found, unless isBluetooth replaces it
        // with an error message.
        textView_devicelist.setVisibility(View.INVISIBLE);

        // Statuszeile
        textView_discoverDevice = findViewById(R.id.textView_discoverDevice);
        progressBar_discovery   = findViewById(R.id.progressBar_discovery);
        progressBar_discovery.setVisibility(View.INVISIBLE);

        // Bluetooth Adapter abholen
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        is_registered = false;
        // Asks for coarse location because, on newer Android versions, discovery reports no
        // ACTION_FOUND results without a location permission. The request runs asynchronously, so
        // the search below starts whatever the answer.
        checkLocationPermission();

        // Is Bluetooth Adapter or not (and is not enabled)
        if (isBluetooth()) {
            // Suche starten
            mBluetoothAdapter.startDiscovery();

            // Register the BroadcastReceiver
            IntentFilter intentfilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
            intentfilter.addAction(BluetoothDevice.ACTION_NAME_CHANGED);
            intentfilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            registerReceiver(mReceiver, intentfilter);
            is_registered = true;

            progressBar_discovery.setVisibility(View.VISIBLE);
            textView_discoverDevice.setText(getResources().getString(R.string.textView_discoverDevice));
            textView_discoverDevice.setTextColor(Color.BLACK);
        }
        // Attaches the click handler whether or not Bluetooth is usable; with no devices listed it
        // never fires.
        SelectDevice();
    }

    protected void onResume(){
        super.onResume();
        GlobalData globalData = ((GlobalData)getApplicationContext());
        // After BlueTransmitter has marked the device as ready, coming back here closes this
        // screen instead of showing the device list again.
        if ( globalData.getState() == GlobalData.GLOBALSTATE_DEVICE_READY) {
           finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only the search registration is checked here; the bond-state registration made in the
        // click handler shares the same receiver object.
        if (is_registered) {
            unregisterReceiver(mReceiver);
        }
    }

    // Bluetooth Adapter Enable
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is not checked: isBluetooth only refreshes the label for the new adapter
        // state, and no search is started here; the user starts one through FindDevices.
        if (requestCode == REQUEST_ENABLE_BT) {
            isBluetooth();
        }
    }

    private boolean GetGlobalData(){
        GlobalData globalData = ((GlobalData)getApplicationContext());
        boolean result = false;
        // A user ID of 0 or less counts as no logged-in user; the current user fields are then
        // left unchanged and false is returned.
        if ( globalData.getUserId() > 0){
            currentUserId = Integer.toString(globalData.getUserId());
            currentUserName = globalData.getUserName();
            result = true;
        }
        return result;
    }

    public void SelectDevice(){
        listView_devicelist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                GlobalData globalData = ((GlobalData)getApplicationContext());
                // Name and MAC des Ausgewaehlten Geraetes
                String [] parts = parent.getItemAtPosition(pos).toString().split ("\n");
                if (parts.length > 1) {
                    if (parts[0].indexOf("*") > 0) {
                        // The position indexes arrayListBluetoothDevices directly, which relies on
                        // both lists being filled in the same order.
                        if (pos > -1 && pos < arrayListBluetoothDevices.size()) {
                            BluetoothDevice device = arrayListBluetoothDevices.get(pos);
                            if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
                                pairDevice(device);
                                // Discovery is stopped while pairing. Registering for bond-state
                                // changes lets the receiver restart the search once pairing
                                // succeeds, so the device is listed again without the '*'.
                                if (mBluetoothAdapter.isDiscovering()) mBluetoothAdapter.cancelDiscovery();
                                IntentFilter intentfilter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
                                registerReceiver(mReceiver, intentfilter);
                            }
                        }
                    } else {
                        // For example, "LPS-1234" gives the ID "1234", which CheckNumber must
                        // accept before Integer.parseInt turns it into 1234.
                        selectedDeviceId = parts[0].replace(DEVICETYPE, "");
                        selectedDeviceAdr = parts[1];
                        Log.d ("#TEST","DevID = " + selectedDeviceId);
                        Log.d ("#TEST","DevAdr = " + selectedDeviceAdr);
                        if (!CheckNumber.checkDevIdNumber(selectedDeviceId)) {
                            Log.e(LOG_TAG, "Serien-Nr. ungültig! " +selectedDeviceId);
                            Toast.makeText(ListDevicesActivity.this,
                                    "Kein gültiges LPS-Gerät \n" +selectedDeviceId, Toast.LENGTH_SHORT).show();
                        } else {
                            globalData.setDeviceId(Integer.parseInt(selectedDeviceId));
                            globalData.setDeviceMac(selectedDeviceAdr);
                            // Discovery is stopped before the transmitter screen opens, so the
                            // search is not still running during the connection.
                            if (mBluetoothAdapter.isDiscovering()) mBluetoothAdapter.cancelDiscovery();
                            Intent writedeviceIntent = new Intent(ListDevicesActivity.this, BlueTransmitter.class);
                            startActivity(writedeviceIntent);
                        }
                    }
                }
            }
        });
    }

    /**
     * Restarts the search from the view that was tapped, showing a short fade on that view.
     */
    public void FindDevices(View v){
        v.startAnimation(buttonClick);
        progressBar_discovery.setVisibility(View.INVISIBLE);

        if (isBluetooth()) {
            if (mBluetoothAdapter.isDiscovering()) {
                // Flags the coming DISCOVERY_FINISHED from this cancel so the receiver leaves the
                // status line alone; the new search then reports normally.
                is_restart = true;
                mBluetoothAdapter.cancelDiscovery();
            }
            if (!mDeviceList.isEmpty() && !arrayListBluetoothDevices.isEmpty()) {
                mDeviceList.clear();
                arrayListBluetoothDevices.clear();
                // Updates arrayAdapter
                arrayAdapter.notifyDataSetChanged();
            }
            mBluetoothAdapter.startDiscovery();
            IntentFilter intentfilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
            intentfilter.addAction(BluetoothDevice.ACTION_NAME_CHANGED);
            intentfilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            // The receiver is registered only once per activity, but the search itself restarts on
            // every call.
            if (!is_registered) registerReceiver(mReceiver, intentfilter);
            is_registered = true;
            progressBar_discovery.setVisibility(View.VISIBLE);
            textView_devicelist.setVisibility(View.INVISIBLE);
            textView_discoverDevice.setText(getResources().getString(R.string.textView_discoverDevice));
            textView_discoverDevice.setTextColor(Color.BLACK);
            Log.d(LOG_TAG, "Suche neu gestartet");
        }
    }

    /**
     * Returns true only when an adapter exists and is enabled, and shows the matching status or
     * error text in every case. If Bluetooth is off, it also opens the system dialog to enable it
     * and returns false at once, without waiting for the answer.
     */
    public boolean isBluetooth() {
        boolean result = false;
        if (mBluetoothAdapter == null) {
                textView_devicelist.setText(getResources().getString(R.string.textView_devicelist_notsupport));
                textView_devicelist.setVisibility(View.VISIBLE);
                textView_devicelist.setTextColor(Color.RED);
            Log.e(LOG_TAG, "Bluetooth ist nicht verfügbar!");
        } else {
            if (!mBluetoothAdapter.isEnabled()) {
                textView_devicelist.setText(getResources().getString(R.string.textView_devicelist_notenabled));
                textView_devicelist.setVisibility(View.VISIBLE);
                textView_devicelist.setTextColor(Color.RED);
                Log.e(LOG_TAG, "Bluetooth ist Deaktiviert!");
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            } else {
                textView_devicelist.setText(getResources().getString(R.string.textView_devicelist));
                textView_devicelist.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                result = true;
            }
        }
        return result;
    }

    protected void checkLocationPermission() {
        if ( ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_COARSE_LOCATION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_COARSE_LOCATION: {

                // The result is only logged: a denial does not stop the search, it just means no
                // results come back.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    Log.d(LOG_TAG,"ACCESS_COARSE_LOCATION Ok");

                } else {

                    Log.e(LOG_TAG, "ACCESS_COARSE_LOCATION ist Deaktiviert!");

                }
                return;
            }
        }
    }

    /**
     * Calls BluetoothDevice.createBond through reflection with no arguments. True means only that
     * the call did not throw; the pairing outcome arrives later as ACTION_BOND_STATE_CHANGED. Any
     * exception is printed and gives false, and the caller ignores the return value.
     */
    private boolean pairDevice(BluetoothDevice device) {
        try {
            Method method = device.getClass().getMethod("createBond", (Class[]) null);
            method.invoke(device, (Object[]) null);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
