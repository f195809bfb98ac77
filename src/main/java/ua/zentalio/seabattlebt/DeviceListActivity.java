/*
 * Builds one list from the bonded devices at start and adds the devices that discovery finds,
 * through a broadcast receiver registered for the activity's lifetime. Each row is the name, a
 * newline and the address, and the click listener cuts the address back out of that text to return
 * it.
 */
package ua.zentalio.seabattlebt;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Lists the paired devices and, after a scan, the devices found. Picking one finishes with
 * RESULT_OK and the device's address under EXTRA_DEVICE_ADDRESS; Back finishes with
 * RESULT_CANCELED.
 */
public class DeviceListActivity extends Activity {

    public static final String EXTRA_DEVICE_ADDRESS = "device_address";

    private BluetoothAdapter mBtAdapter;
    private ArrayAdapter<String> mDevicesArrayAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_list);
        // Set first so that leaving by Back, or in any way other than a pick, returns
        // RESULT_CANCELED.
        setResult(Activity.RESULT_CANCELED);

        findViewById(R.id.button_scan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doDiscovery();
                // The button hides after one press, so it starts at most one scan.
                v.setVisibility(View.GONE);
            }
        });

        mDevicesArrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView devices = findViewById(R.id.devices);
        devices.setAdapter(mDevicesArrayAdapter);
        devices.setOnItemClickListener(mDeviceClickListener);

        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // Registered here and unregistered in onDestroy, so found devices can arrive until the
        // activity is destroyed.
        registerReceiver(mReceiver, filter);

        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        for (BluetoothDevice device : mBtAdapter.getBondedDevices()) {
            // Rows take the form name, newline, address; the click listener depends on this form,
            // and the receiver builds rows the same way.
            mDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mBtAdapter != null) {
            // Discovery would go on after this activity unless cancelled here.
            mBtAdapter.cancelDiscovery();
        }
        unregisterReceiver(mReceiver);
    }

    private void doDiscovery() {
        setTitle(R.string.scanning);
        // A scan already under way is cancelled so that startDiscovery begins a fresh one.
        if (mBtAdapter.isDiscovering()) {
            mBtAdapter.cancelDiscovery();
        }
        mBtAdapter.startDiscovery();
    }

    private final AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            // Discovery is costly and slows the connection down.
            mBtAdapter.cancelDiscovery();
            // The address is the last 17 characters of the line.
            String info = mDevicesArrayAdapter.getItem(position);
            // This relies on the address text after the newline having exactly 17 characters, as
            // Bluetooth addresses in the colon-separated form do.
            String address = info.substring(info.length() - 17);
            Intent intent = new Intent();
            intent.putExtra(EXTRA_DEVICE_ADDRESS, address);
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    };

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Paired devices are listed already.
                if (device != null && device.getBondState() != BluetoothDevice.BOND_BONDED) {
                    mDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) {
                // The title set by doDiscovery is replaced once the scan ends.
                setTitle(R.string.select_device);
            }
        }
    };
}
