/*
 * Lets the user pick a nearby Bluetooth device. Discovery starts when the screen opens, and each
 * ACTION_FOUND broadcast adds a row with the device's name and address. Tapping a row returns that
 * address to the caller as EXTRA_DEVICE_ADDRESS and finishes. The scan button is hidden while a
 * scan runs and shown again when ACTION_DISCOVERY_FINISHED arrives, which also warns when no
 * device was found. onDestroy cancels discovery and unregisters the receiver that onCreate
 * registered.
 */
package solveza.chess;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

public class BluePicker extends Activity {
    private static final String TAG = "chess";
    private static final boolean D = false;
    public static String EXTRA_DEVICE_ADDRESS = "device_address";
    private BluetoothAdapter mBtAdapter;
    /**
     * Each row is a map keyed "name" and "addr", the keys that the SimpleAdapter binds to the two
     * text views. The list is emptied at the start of each scan.
     */
    private ArrayList<HashMap<String,String>> mNewDevicesList = new ArrayList<HashMap<String,String>>();
    private SimpleAdapter mNewDevicesAdapter = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 标题栏显示进度指示
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        // Set up the window
        setContentView(R.layout.device_list);

        // The result is set before any choice is made, so leaving with back returns
        // RESULT_CANCELED to the caller.
        setResult(Activity.RESULT_CANCELED);
        Button scanButton = (Button) findViewById(R.id.button_scan);
        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doDiscovery();
            }
        });       
 
        
        mNewDevicesAdapter = new SimpleAdapter(this,mNewDevicesList, R.layout.blue_device,
        		new String[] {"name","addr"}, 
        		new int[] {R.id.blue_device_name,R.id.blue_device_addr});
        // Find and set up the ListView for newly discovered devices
        ListView newDevicesListView = (ListView) findViewById(R.id.blue_devices);
        newDevicesListView.setAdapter(mNewDevicesAdapter);
        newDevicesListView.setOnItemClickListener(mDeviceClickListener);

        // 注册监听发现的蓝牙设备的广播
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        registerReceiver(mReceiver, filter);

        // 注册广播，挖掘检测结束
        filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // One receiver takes both actions and tells them apart by the action string, so a single
        // unregister call covers both.
        registerReceiver(mReceiver, filter);

        // 蓝牙适配器
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
                
        // 开始搜索设备
        doDiscovery();
    }

    // 结束挖掘
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // 挖掘apater不为空，结束挖掘
        if (mBtAdapter != null) {
            // getDefaultAdapter returns null on devices without Bluetooth, hence this check.
            mBtAdapter.cancelDiscovery();
        }

        unregisterReceiver(mReceiver);
    }

    // 开始挖掘
    private void doDiscovery() {
        // 修改进度条和刷新按钮的状态
        setProgressBarIndeterminateVisibility(true);
        setTitle(R.string.scanning);
        findViewById(R.id.button_scan).setVisibility(View.GONE);
        
        // 挖掘正在进行，先停止
        if (mBtAdapter.isDiscovering()) {
            // A scan already in progress is cancelled before a new one starts.
            mBtAdapter.cancelDiscovery();
        }
        // The list is emptied and the adapter notified before the new scan, so it shows only
        // devices from this scan.
        mNewDevicesList.clear();
        mNewDevicesAdapter.notifyDataSetChanged();
        // Request discover from BluetoothAdapter
        mBtAdapter.startDiscovery();
    }
   
    // 设备列表点击监听器
    private AdapterView.OnItemClickListener mDeviceClickListener
            = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> av, View v, int position, long id) {
            // 取消蓝牙搜索
            mBtAdapter.cancelDiscovery();

            // 获取设备的MAC地址
            String address = ((HashMap<String,String>)av.getAdapter().getItem(position)).get("addr");

            // 返回MAC地址
            Intent intent = new Intent();
            // The caller reads the address under EXTRA_DEVICE_ADDRESS. finish returns it together
            // with RESULT_OK.
            intent.putExtra(EXTRA_DEVICE_ADDRESS, address);
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    };

    // 广播，搜索到设备和结束搜索
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // 搜索到设备
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Each broadcast adds a new row, so a device reported more than once during a scan
                // appears more than once.
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                HashMap<String,String> map = new HashMap<String,String>();
                Log.d(TAG, "blue " + device.getName());
                // Bonded devices get the blue_paired text added in parentheses after the name. A
                // null name is formatted as the text "null" here.
                if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                	map.put("name", String.format("%s(%s)", device.getName(), getString(R.string.blue_paired)));
                } else {
                	map.put("name", device.getName());
                }
                map.put("addr", device.getAddress());
                mNewDevicesList.add(map);
                mNewDevicesAdapter.notifyDataSetChanged();

            // 结束搜索时，判断是否找到设备
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // The progress spinner is hidden, the title switched and the scan button shown
                // again, so another scan can be started.
                setProgressBarIndeterminateVisibility(false);
                setTitle(R.string.select_device);
                View button = findViewById(R.id.button_scan);
                button.setVisibility(View.VISIBLE);
                // The none_found toast appears only when this scan added no row.
                if (mNewDevicesList.size()==0) {
                    Toast.makeText(BluePicker.this, R.string.none_found, Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

}
