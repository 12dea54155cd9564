/*
 * Provides one page of the main tab pager together with the app's options menu. onCreate takes the
 * page index, and onCreateView uses it to choose a stored tab code and type, inflating the remote
 * layout only for type 0. A static FirmwareUpdater is shared by all instances and
 * reference-counted through iCount. onResume creates the updater when it is null and counts up.
 * onPause counts down, and when the count reaches zero it persists the selected device and the
 * active devices to preferences, then tears the updater down. The static handleMenuItem dispatches
 * menu choices to dialogs, monitors and the shared updater.
 */
package app.remote;

import app.dialogs.AppHelper;
import app.dialogs.TimeoutTimer;
import app.files.FileHelper;
import app.strings.TextHelper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.norritix.serge.espirremote.HelpActivity;
import com.norritix.serge.espirremote.MainActivity;
import com.norritix.serge.espirremote.R;

import firmware.updater.FirmwareUpdater;

import java.util.Map;
import java.util.Set;

public class MainTabFragment extends Fragment {

    /**
     * Shared by every instance. It is non-null only from the first onResume until the pause that
     * brings iCount back to zero, so menu items that use it depend on a resumed page.
     */
    public static FirmwareUpdater mWiFiBT;
    /**
     * Counts the resumed pages that hold mWiFiBT, and is reset to 0 each time a new updater is
     * made.
     */
    public static int iCount;
    /**
     * Set in onCreateView from getActivity, so it is null until then. onPause and onResume read it
     * to reach preferences.
     */
    public Context iContext;
    /**
     * Stays -1 unless onCreate finds a section_number argument. onCreateView uses it as an array
     * index, so the page must be created with that argument.
     */
    public int mSectionNumber = -1;

    /**
     * Points at the most recently resumed remote tab. The event and status monitor menu items act
     * on it and do nothing while it is null.
     */
    public static TabsController mMonitorTab;
    /**
     * Built lazily by the configuration menu item. Every onPause drops it, so the next open builds
     * a fresh controller.
     */
    public static TabsController mConfigTab;
    public TabsController mRemoteTab = null;


    /**
     * Returns true for every id, known or not. The full-screen item requires the context to be a
     * MainActivity. The UDP monitor and devices info items require mWiFiBT to be non-null.
     */
    public static boolean handleMenuItem(Context iContext, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_main_options:
                Esp32SettingsDialog.showOptionsDialog(iContext);
                return true;

            case R.id.menu_load_param:
                AppHelper.showMessageDialog (iContext, "", "Restart this App after loading!!!");
                FileHelper.openDocument (iContext, 44);
                return true;
            case R.id.menu_save_param:
                // Export every preference as type, key and value records
                Map<String,?> keys = PreferenceManager.getDefaultSharedPreferences (iContext).getAll ();
                Set<String> ks = keys.keySet ();
                StringBuilder sb= new StringBuilder ();
                for(String key: ks){
                    sb.append (keys.get(key).getClass ().getSimpleName ());
                    sb.append ("&Bd3aW&");
                    sb.append (key);
                    sb.append ("&Bd3aW&");
                    sb.append (keys.get(key).toString ());
                    sb.append ("&8bF1s&");
                }
                FileHelper.saveText (iContext, sb.toString (), "");
                return true;
            case R.id.menu_esp32_settings:
                new Esp32SettingsDialog(iContext);
                return true;

            case R.id.menu_tab_configuration:
                if (mConfigTab == null)
                    mConfigTab = new TabsController(iContext, 1, 0);
                mConfigTab.showTabDialog(1);
                return true;

            case R.id.menu_event_monitor:
                if (mMonitorTab != null)
                    mMonitorTab.showEventMonitor();
                return true;

            case R.id.menu_status_monitor:
                if (mMonitorTab != null)
                    mMonitorTab.showStatusMonitor();
                return true;

            case R.id.menu_udp_monitor:
                mWiFiBT.showUdpMonitor();
                return true;

            case R.id.menu_devices_info:
                mWiFiBT.showAllDevicesInfo();
                return true;

            case R.id.menu_about:
                AppHelper.showAboutDialog(iContext, HelpActivity.helpSections[9], 0);
                return true;

            case R.id.menu_help:
                iContext.startActivity(new Intent(iContext, HelpActivity.class));
                return true;

            case R.id.menu_fullscreen:
                ((MainActivity) iContext).toggleFullScreen(2);
                return true;



            case R.id.menu_edit_mode:
                // Tells local receivers to enter edit mode by sending the edit extra with a value
                // of 1.
                LocalBroadcastManager.getInstance(iContext).sendBroadcast(new Intent("EDIT_MODE").putExtra("edit", 1));
                return true;

            case R.id.menu_exit:
                AppHelper.finishActivity(iContext);
                return true;
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppHelper.checkExpiration (getActivity ());
        Bundle arguments = getArguments();
        if (arguments != null) {
            // SectionsPagerAdapter puts the page position here.
            mSectionNumber = arguments.getInt("section_number");
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {

        Log.i("PLACEHOLDER_FRAGMENT", "onCreateView************************************************************");

        View view = null;
        iContext = getActivity ();

        // When QUICK_START is 0, starts a TimeoutTimer of 7000 and keeps no reference to it.
        if (AppHelper.getIntPref(iContext, "QUICK_START") == 0) {
            TimeoutTimer tmrSplash = new TimeoutTimer(7000);
            tmrSplash.start();
        }
        String TABBED_INTERFACE = TabsController.keyPrefixes[1];
        String ids[] = TabsController.loadElementRows (iContext, TABBED_INTERFACE);
        // The stored element row at this page's index gives the tab code, which then builds the
        // preference key that holds the tab type.
        int iCode = AppHelper.parseIntOrSentinel(ids[mSectionNumber]);
        int type = AppHelper.getIntPref (iContext, TextHelper.concatMixed(TABBED_INTERFACE, "TYPE", iCode, "NUM",  0));
        // A view is only inflated when the type is 0. For any other type the view stays null, and
        // the tab shows no view.
        if (type == 0) {
            view = layoutInflater.inflate(R.layout.main_tabs, viewGroup, false);
            // The controller receives type 0 and the page's code, and it is bound to the newly
            // inflated view.
            mRemoteTab = new TabsController(iContext, type, iCode);
            mRemoteTab.bindView(view);
        }



        final GestureDetector gdt = new GestureDetector (iContext, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // DOUBLE_CLICK defaults to 1, so a double tap toggles full screen unless the
                // preference is set to 0 or less.
                if (AppHelper.getIntPref (iContext, "DOUBLE_CLICK", 1) > 0)
                    ((MainActivity) iContext).toggleFullScreen (2);
                return true;
            }

        });

        if (view != null) view.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Returns false so the view's own touch handling still receives each event while
                // the gesture detector also sees it.
                gdt.onTouchEvent (event);
                return false;
            }

        });

        // Keep Screen On
        Activity activity = getActivity ();
        // Read on every onCreateView. The flag is cleared when the preference is off, so an
        // earlier setting does not carry over.
        boolean iAwake = AppHelper.getIntPref(iContext, "KEEP_AWAKE") > 0;
        Window w = activity.getWindow();
        if (iAwake)
            w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else
            w.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


        return view;
    }

    @Override
    public void onDestroy() {
        if (mRemoteTab != null) mRemoteTab = null;
        super.onDestroy();
    }


    @Override
    public void onPause() {
        super.onPause();
        Log.i("PLACEHOLDER_FRAGMENT", "onPause=" + mSectionNumber);

        if (mRemoteTab != null) {
            // Marks this tab hidden and stops its receivers before the shared updater may be
            // released below.
            mRemoteTab.bVisible = false;
            mRemoteTab.unregisterReceivers();
        }


        // The shared device list is saved and released when the last tab pauses
        if (mWiFiBT != null) {
            --iCount;

            if (iCount == 0) {
                Log.i("PLACEHOLDER_FRAGMENT", "iDevice=" + TabsController.selectedDevice);
                Log.i("PLACEHOLDER_FRAGMENT", "mWiFiBT.amDevice.size()=" + mWiFiBT.devices.size());
                // The MAC is saved only when selectedDevice is a valid index into the current
                // device list.
                if (mWiFiBT.devices.size() > 0 && TabsController.selectedDevice != -1 && TabsController.selectedDevice < mWiFiBT.devices.size())
                    AppHelper.setStringPref(iContext, "DEVICE_MAC", mWiFiBT.devices.get(TabsController.selectedDevice).mac);

                // Devices are persisted only while updateTimer is still set. If the timer is
                // already null, the previously saved device slots are left as they were.
                if (mWiFiBT.updateTimer != null) {
                    int ii = 0;
                    for (FirmwareUpdater.Device device : mWiFiBT.devices) {
                        // Only devices whose noActivityCounter is below MAX_SILENCE are saved. The ii index
                        // is compacted over these devices, so stored slots run from 0 to DEVICES-1
                        // with no gaps.
                        if (device.noActivityCounter < FirmwareUpdater.MAX_SILENCE) {
                            AppHelper.setStringPref(mWiFiBT.context, TextHelper.concatWithIndex("DEVICE_TYPE_", ii), device.deviceType);
                            AppHelper.setStringPref(mWiFiBT.context, TextHelper.concatWithIndex("DEVICE_FVERSION_", ii), device.firmwareVersion);
                            AppHelper.setStringPref(mWiFiBT.context, TextHelper.concatWithIndex("DEVICE_MAC_", ii), device.mac);
                            AppHelper.setStringPref(mWiFiBT.context, TextHelper.concatWithIndex("DEVICE_IP_", ii), device.ip);
                            AppHelper.setStringPref(mWiFiBT.context, TextHelper.concatWithIndex("DEVICE_NAME_", ii), device.name);
                            AppHelper.setIntPref(mWiFiBT.context, "DEVICE_NO_ACTIVE_TIMER_" + ii, device.noActivityCounter);
                            AppHelper.setIntPref(mWiFiBT.context, TextHelper.concatWithIndex("DEVICE_IN_USE_", ii), device.inUse);
                            AppHelper.setIntPref(mWiFiBT.context, TextHelper.concatWithIndex("DEVICE_PSRAM_", ii), device.psramMask);
                            AppHelper.setIntPref(mWiFiBT.context, TextHelper.concatWithIndex("DEVICE_FLASH_", ii), device.flashSize);
                            AppHelper.setIntPref(mWiFiBT.context, TextHelper.concatWithIndex("DEVICE_CHIP_REVISION_", ii), device.chipRevision);
                            AppHelper.setIntPref(mWiFiBT.context, TextHelper.concatWithIndex("DEVICE_CHIP_CORES_", ii), device.chipCores);
                            AppHelper.setIntPref(mWiFiBT.context, TextHelper.concatWithIndex("DEVICE_RSSI_", ii), device.rssi);
                            AppHelper.setStringPref(mWiFiBT.context, TextHelper.concatWithIndex("DEVICE_CHIP_MODEL_", ii), device.chipModel);
                            AppHelper.setIntPref(mWiFiBT.context, TextHelper.concatWithIndex("DEVICE_CPU_FREQ_", ii), device.cpuFreq);
                            AppHelper.setStringPref(mWiFiBT.context, TextHelper.concatWithIndex("DEVICE_SDK_VERSION_", ii), device.sdkVersion);
                            AppHelper.setIntPref(mWiFiBT.context, TextHelper.concatWithIndex("DEVICE_PSRAM_KB", ii), device.psramKb);
                            AppHelper.setIntPref(mWiFiBT.context, TextHelper.concatWithIndex("DEVICE_HIMEM_KB", ii), device.himemKb);
                            AppHelper.setStringPref(mWiFiBT.context, TextHelper.concatWithIndex("DEVICE_OTA", ii), device.otaType);
                            AppHelper.setStringPref(mWiFiBT.context, TextHelper.concatWithIndex("DEVICE_CONFIG_", ii), device.config);
                            ii++;
                        }
                    }
                    // DEVICES records how many slots were written. For example, three devices with
                    // the middle one silent are saved to slots 0 and 1, and DEVICES becomes 2.
                    AppHelper.setIntPref(mWiFiBT.context, "DEVICES", ii);
                    // The timer is cancelled and cleared after the save, so a second pass cannot
                    // persist again.
                    mWiFiBT.updateTimer.cancel();
                    mWiFiBT.updateTimer = null;
                }

                LocalBroadcastManager.getInstance(mWiFiBT.context).unregisterReceiver(mWiFiBT.receiver);
                mWiFiBT.scanCounter = 0;

                if (mWiFiBT.udpSocket != null) mWiFiBT.udpSocket.close();
                // Zeroes the first 32 version timers so that the updater starts clean if it is
                // reused.
                for (int i = 0; i < 32; i++)
                    mWiFiBT.versionTimers[i] = 0;
                // Dropping the reference makes the next onResume build a new updater.
                mWiFiBT = null;
            }
        }
        // Any page's pause drops the configuration controller, not only the last page's.
        if (mConfigTab != null)
            mConfigTab = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i("PLACEHOLDER_FRAGMENT", "onResume=" + mSectionNumber);


        // The first resume after a full release rebuilds the updater and restores selectedDevice
        // from the saved MAC.
        if (mWiFiBT == null) {
            iCount = 0;
            mWiFiBT = new FirmwareUpdater(iContext, "DevCode_Frta5Gfc_REMOTE");
            String macStr = AppHelper.getStringPref(iContext, "DEVICE_MAC");
            TabsController.selectedDevice = mWiFiBT.findDeviceIndex(macStr);
        }
        ++iCount;


        if (mRemoteTab != null) {
            mRemoteTab.bVisible = true;
            // iStart keeps the previously shown tab before lastTab is moved to this one. On the
            // very first resume it is -1.
            int iStart= TabsController.lastTab;
            TabsController.lastTab = mRemoteTab.tabIndex;
            mRemoteTab.registerReceivers();
            mMonitorTab = mRemoteTab;
            // Full reset when coming from another tab or when no devices are known yet
            if ((iStart != -1 && iStart != mMonitorTab.tabIndex) || mWiFiBT.deviceIndexes.size() ==0)
                mRemoteTab.resetAndRefresh();
            else
                mRemoteTab.refreshView();
            // Time information is sent on every resume of a remote tab, after the refresh.
            mRemoteTab.sendTimeInfo();
        }
    }

}
