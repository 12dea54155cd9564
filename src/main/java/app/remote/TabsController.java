/*
 * Drives the remote-control screens: a grid of rows and columns of elements (keys, switches,
 * sensors, charts) whose settings live in app preferences under keys of the form keyPrefix +
 * setting + row + "NUM" + column. refreshView reads those preferences to inflate native controls,
 * and at the same time builds an HTML copy of the page in html and a serialized layout in
 * configData; populateElements renders the simpler tab-list and configuration-picker modes. Edit
 * dialogs write the preferences back, and element clicks send "/ctrl?..." requests to the selected
 * device through MainTabFragment.mWiFiBT. A local broadcast receiver handles edit-mode toggles,
 * device replies and loaded files, filling static strings that the status and event monitor
 * dialogs poll on timers. Row order is kept as a comma-separated list of row numbers in the
 * ROW_POINTER_STRING preference, which updateRowPointer and moveRow edit.
 */
package app.remote;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Space;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import app.dialogs.AppHelper;
import app.dialogs.ConfirmClickListener;
import app.dialogs.DismissListener;
import app.files.FileHelper;
import app.widgets.ColorPickerDialog;
import app.widgets.CountDownTimer;
import com.norritix.serge.espirremote.R;
import firmware.updater.FirmwareUpdater;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

public class TabsController {
    /**
     * Context used for every preference read and write, dialog, inflation and broadcast in this
     * controller.
     */
    public Context context;
    /**
     * Index into keyPrefixes and defaultNames; the code branches on 0 (remote tab with live
     * controls), 1 (tab configuration list) and 4 (configuration picker, with file loading).
     */
    public int screenMode;
    public int tabIndex = 0;
    public int backgroundIndex;
    /**
     * Prefix of every per-element preference key, set by the constructor; for example screen mode
     * 0 with tab 2 gives "BUTTON_2_", while screen mode 1 with tab 0 gives just "TAB_".
     */
    public String keyPrefix = "";
    /**
     * Indexed by screenMode; index 4 ("CONF1_") is also compared against in loadElementRows and
     * updateRowPointer to trigger the configuration-list handling.
     */
    public static final String[] keyPrefixes = {"BUTTON_", "TAB_", "RESERVED_", "RESERVED_", "CONF1_"};
    /**
     * Fallback labels per screenMode; populateElements and showEditTabDialog append row + 1, so
     * mode 1 row 2 shows "REMOTE 3".
     */
    public static final String[] defaultNames = {"Key", "REMOTE ", "Reserved", "Reserved", "Device"};
    /**
     * Indexed by elementType (0 to 3) to give the default title in the edit dialog, so elementType
     * must stay within that range there.
     */
    public static final String[] elementTypeNames = {"Key", "Switch", "Sensor", "Chart"};
    /**
     * Single shared timer for long-press repeat on the value buttons; each plain click cancels and
     * clears it before applying its own step.
     */
    public CountDownTimer repeatTimer = null;
    /**
     * Slots 0 and 1 hold background colours and slot 2 the info-text colour; bindView overwrites
     * all three from preferences and forces them opaque.
     */
    public final int[] backgroundColors = {0xFFE419, 0xFFE419, 0xFF000000};
    public boolean editMode = false;
    /**
     * Tab whose default configuration is replaced from the picker, and the tab saved as LAST_TAB
     * by restartApp; -1 means none is recorded.
     */
    public static int lastTab = -1;
    /**
     * elementRow and elementColumn name the element being edited or clicked; every key builder
     * reads them, so click handlers set them before opening a dialog or sending an action.
     */
    public int elementRow;
    public int elementColumn;
    /**
     * 0 key, 1 switch, 2 sensor, 3 chart, as used across the dialogs; refreshView overwrites it
     * for each element it renders, so showEditElementDialog reloads it from preferences before
     * use.
     */
    public int elementType = 0;
    /**
     * Start positions of each action group (IR, command, pin, UDP, MQTT, telegram, indicator)
     * inside the adapter built by buildActionAdapter; getActionIndex and buildControlUrl use them
     * to convert between spinner positions and per-group indices, so they are valid only for the
     * most recently built adapter.
     */
    public int iIROffset = 0;
    public int iCMDOffset = 0;
    public int iPINOffset = 0;
    public int iUDPOffset = 0;
    public int iMQTTOffset = 0;
    public int iTelegramOffset = 0;
    public int iINDOffset = 0;
    /**
     * Set to 1 when the colour picker is opened in the current edit dialog; apply-to-all copies
     * colours only in that case.
     */
    public static int colorPicked;
    /**
     * Set by the edit dialog's apply-to-all choice, consumed by applyToAll for every element
     * during the next refreshView, and cleared at the end of that pass.
     */
    public boolean applyToAllPending = false;
    /**
     * Index into MainTabFragment.mWiFiBT.devices for the device all requests go to; -1 means no
     * device, and most paths return early or show a waiting message in that case.
     */
    public static int selectedDevice = -1;
    /**
     * Device seen by the last log reset; a change clears the status and event logs so they never
     * mix two devices.
     */
    public static int previousDevice = -1;
    /**
     * Serialized layout rebuilt by each refreshView in mode 0: device name, the row positions,
     * then one record per element.
     */
    public static String configData = "";
    /**
     * Device chosen in the edit dialog's device spinner; sendUpdateRequest sends to it in
     * preference to selectedDevice while it is not -1.
     */
    public int pendingDevice = -1;
    /**
     * Holds the context and root view that the "info" reply handler needs; its view must be set
     * (by bindView) before status replies are processed.
     */
    public RemoteDefaults statusBridge = new RemoteDefaults();
    public View rootView;
    /**
     * Periodic timer that calls sendTimeInfo; created once by registerReceivers in mode 0 and
     * cancelled and cleared by unregisterReceivers.
     */
    public CountDownTimer infoTimer = null;
    public int iTimerInfo = 0;
    /**
     * Gate for network polling; sendTimeInfo and the monitor and startup timers send nothing while
     * it is false.
     */
    public boolean bVisible = false;
    /**
     * The tab or picker dialog built by showTabDialog; populateElements dismisses it after a
     * configuration is chosen.
     */
    public AlertDialog dialog = null;
    /**
     * Root of the current edit-element dialog; loadConfigSegments and setParamCheck look up views
     * in it, so they depend on that dialog having been built.
     */
    public FrameLayout dialogLayout;
    /**
     * HTML copy of the current page built by refreshView; the EDIT_MODE handler sends it to the
     * device when it is non-empty.
     */
    public String html = "";
    /**
     * Text of the last loaded configuration file; populateElements parses it into the first
     * unnamed row of the picker.
     */
    public String fileText = "";
    /**
     * Device selector bound in bindView; refreshDeviceList needs it to be set.
     */
    public Spinner spinnerDev = null;
    /**
     * Set when the tab configuration dialog is closed with OK; the dismiss listener then restarts
     * the app once and clears it.
     */
    public boolean restartOnDismiss = false;
    /**
     * Whether picking a configuration also replaces the buttons of the tab in lastTab; shown as a
     * checkbox in the picker.
     */
    public boolean replaceTabButtons = true;
    public Button updateBtn = null;
    /**
     * Shared across instances; refreshView sets it to 3 and resetAndRefresh to 0, and refreshView
     * branches on the values 1 and 2.
     */
    public static int uploadState;

    /**
     * Accumulated status table rows shown by the status monitor; in log style each new statusRow
     * is appended, otherwise it is replaced.
     */
    public static String statusRows = "";
    /**
     * Latest status row built from an "info" reply; the status monitor consumes it and resets it
     * to empty.
     */
    public static String statusRow = "";
    /**
     * Header row matching statusRow, including only the optional columns that the last reply
     * filled.
     */
    public static String statusHeader = "";
    /**
     * Event rows shown by the event monitor, grown from pendingEventRows on each monitor tick and
     * cleared by its clear button.
     */
    public static String eventLog = "";
    /**
     * Event rows parsed from replies but not yet shown; the event monitor moves them into eventLog
     * and empties this string.
     */
    public static String pendingEventRows = "";


    /**
     * Stores the action lists a device returns for an "upd" request under per-MAC preferences,
     * then refreshes the open edit dialog's spinners. Segments are split by SEP_AMP and taken by
     * position in the same order sendUpdateRequest asks for them: commands (or sensor names when
     * the element is a sensor), command pins, sequences, UDP, IR, MQTT, telegram, indicators. Each
     * segment is split by SEP_EQUALS and only its value part is stored; a segment that does not
     * split into exactly two parts stores an empty string, clearing that list.
     */
    public final void loadConfigSegments(String msg) {
        // While the settings dialog is showing, the reply is ignored entirely and no preference is
        // written.
        if (Esp32SettingsDialog.dialog != null && Esp32SettingsDialog.dialog.isShowing()) return;
        final String[] slaveData = msg.split(FirmwareUpdater.SEP_AMP);
        if (slaveData.length > 0) {
            String[] parts = slaveData[0].split(FirmwareUpdater.SEP_EQUALS);
            String sCmd = "";
            if (parts.length == 2) {
                sCmd = parts[1];
            }
            // A sensor request returns only sensor names in the first segment, so the element type
            // decides which list it is saved into; selectedDevice must be a valid device index
            // here.
            if (elementType == 2)
                AppHelper.setStringPref(context , "SENSOR_ARRAY_" + MainTabFragment.mWiFiBT.devices.get(selectedDevice).mac, sCmd);
            else
                AppHelper.setStringPref(context , "CMD_ARRAY_" + MainTabFragment.mWiFiBT.devices.get(selectedDevice).mac, sCmd);
        }
        if (slaveData.length > 1) {
            String[] parts = slaveData[1].split(FirmwareUpdater.SEP_EQUALS);
            String sCmdPin = "";
            if (parts.length == 2) {
                sCmdPin = parts[1];
            }
            AppHelper.setStringPref(context , "CMD_PIN_ARRAY_" + MainTabFragment.mWiFiBT.devices.get(selectedDevice).mac, sCmdPin);
        }
        if (slaveData.length > 2) {
            String[] parts = slaveData[2].split(FirmwareUpdater.SEP_EQUALS);
            String sSeq = "";
            if (parts.length == 2) {
                sSeq = parts[1];
            }
            AppHelper.setStringPref(context , "SEQ_ARRAY_" + MainTabFragment.mWiFiBT.devices.get(selectedDevice).mac, sSeq);
        }
        if (slaveData.length > 3) {
            String[] parts = slaveData[3].split(FirmwareUpdater.SEP_EQUALS);
            String sUDP = "";
            if (parts.length == 2) {
                sUDP = parts[1];
            }
            AppHelper.setStringPref(context , "UDP_ARRAY_" + MainTabFragment.mWiFiBT.devices.get(selectedDevice).mac, sUDP);
        }
        if (slaveData.length > 4) {
            String[] parts = slaveData[4].split(FirmwareUpdater.SEP_EQUALS);
            String sIR = "";
            if (parts.length == 2) {
                sIR = parts[1];
            }
            AppHelper.setStringPref(context , "IR_ARRAY_" + MainTabFragment.mWiFiBT.devices.get(selectedDevice).mac, sIR);
        }
        if (slaveData.length > 5) {
            String[] parts = slaveData[5].split(FirmwareUpdater.SEP_EQUALS);
            String sMQTT = "";
            if (parts.length == 2) {
                sMQTT = parts[1];
            }
            AppHelper.setStringPref(context , "MQTT_ARRAY_" + MainTabFragment.mWiFiBT.devices.get(selectedDevice).mac, sMQTT);
        }
        if (slaveData.length > 6) {
            String[] parts = slaveData[6].split(FirmwareUpdater.SEP_EQUALS);
            String sTelegram = "";
            if (parts.length == 2) {
                sTelegram = parts[1];
            }
            AppHelper.setStringPref(context , "TELEGRAM_ARRAY_" + MainTabFragment.mWiFiBT.devices.get(selectedDevice).mac, sTelegram);
        }
        if (slaveData.length > 7) {
            String[] parts = slaveData[7].split(FirmwareUpdater.SEP_EQUALS);
            String sInd = "";
            if (parts.length == 2) {
                sInd = parts[1];
            }
            AppHelper.setStringPref(context , "IND_ARRAY_" + MainTabFragment.mWiFiBT.devices.get(selectedDevice).mac, sInd);
        }
        // Only when an edit dialog has been built; its spinners are rebuilt so the freshly stored
        // lists appear at once.
        if (dialogLayout != null) {
            Spinner spinner0 = (Spinner) dialogLayout.findViewById(R.id.spinner00);
            int iPosition0 = 0;
            // buildActionAdapter must run before getActionIndex because it recomputes the group
            // offsets that getActionIndex adds to the stored index.
            ArrayAdapter<String> adp0 = buildActionAdapter();
            spinner0.setAdapter(adp0);
            if (elementType == 2) {
                iPosition0 = getActionIndex("ACTION_SENSOR", spinner0.getCount());
                spinner0.setSelection(iPosition0);
            } else {
                iPosition0 = getActionIndex("ACTION_ON", spinner0.getCount());
                spinner0.setSelection(iPosition0);
                Spinner spinner1 = (Spinner) dialogLayout.findViewById(R.id.spinner01);
                ArrayAdapter<String> adp1 = buildActionAdapter();
                spinner1.setAdapter(adp1);
                // The item count of the OFF spinner is its own bound, so a stored index beyond it
                // falls back to the first item.
                iPosition0 = spinner1.getCount();
                iPosition0 = getActionIndex("ACTION_OFF", iPosition0);
                spinner1.setSelection(iPosition0);
            }
        }
    }

    /**
     * Returns the spinner position of the action stored for the current element under rc, or 0
     * when nothing usable is stored. Sensor actions are stored as plain positions. Other actions
     * are stored as control URLs written by buildControlUrl: the text after REGEX_QUESTION is a
     * group letter and an index, and the group's offset is added back. For example, with
     * iCMDOffset 5, "c=2" gives position 7; an "s" sequence entry needs no offset because that
     * group starts at 0. Anything unparsable yields 0.
     */
    public final int getActionIndex(String rc, int iItems) {
        int iReturn = 0;
        // The sensor branch reads an int preference, whereas every other action is read as a
        // string, matching how the edit dialog's OK handler saves each kind.
        if (rc.equals("ACTION_SENSOR")) {
            iReturn = AppHelper.getIntPref(context, keyPrefix + rc + elementRow + "NUM" + elementColumn);
        } else {
            String actionSeq = AppHelper.getStringPref(context, keyPrefix + rc + elementRow + "NUM" + elementColumn);
            final String[] elements = actionSeq.split(FirmwareUpdater.REGEX_QUESTION);
            if (elements.length == 2) {
                String[] parts = elements[1].split(FirmwareUpdater.SEP_EQUALS);
                if (parts.length == 2) {
                    int i = AppHelper.parseIntOrSentinel(parts[1]);
                    if (i != AppHelper.NOT_A_NUMBER) {
                        if (parts[0].equals("ir")) i += iIROffset;
                        if (parts[0].equals("c")) i += iCMDOffset;
                        if (parts[0].equals("p")) i += iPINOffset;
                        if (parts[0].equals("u")) i += iUDPOffset;
                        if (parts[0].equals("m")) i += iMQTTOffset;
                        if (parts[0].equals("t")) i += iTelegramOffset;
                        if (parts[0].equals("i")) i += iINDOffset;
                        iReturn = i;
                    }
                }
            }
        }
        // Fall back to the first item when the stored index is out of range
        if (iReturn >= iItems) iReturn = 0;
        return iReturn;
    }

    /**
     * Opens the tab configuration dialog (mode 1) or the configuration picker (mode 4); bEdit
     * greater than 0 opens it in edit mode, where rows can be added, removed and moved.
     */
    public void showTabDialog(int bEdit) {
        FrameLayout mainLayout = new FrameLayout(context);
        editMode = bEdit > 0;
        String s = "";
        if (screenMode == 1) s = "Tabs Configuration";
        if (screenMode == 4) {
            s = "Select ESP32 Configuration";
            if (editMode) s = "Edit ESP32 Configurations";
            // The picker needs the FILE_REQUEST receiver so that a loaded file can add a row while
            // the dialog is open.
            registerReceivers();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(mainLayout);
        builder.setTitle(s);
        int id = R.string.text_button_ok;
        if (screenMode == 4) {
            id = R.string.text_button_close;
            s = "Edit";
            if (editMode) s = "Exit Edit Mode";
            builder.setNegativeButton(s, null);
        }
        // Buttons are created with null listeners and given real listeners after show, so a click
        // does not dismiss the dialog automatically and each handler decides itself.
        builder.setPositiveButton(id, null);
        if (screenMode == 1 || screenMode == 4) {
            builder.setNeutralButton(R.string.help_info_sign, null);
        }
        dialog = builder.create();
        dialog.getLayoutInflater().inflate(R.layout.main_tabs, mainLayout);
        bindView(mainLayout);
        dialog.show();

        // getButton returns the buttons only once the dialog has been shown, which is why
        // listeners are attached after dialog.show().
        Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing the tab configuration with OK marks the app for a restart, done by the
                // dismiss listener below.
                if (screenMode == 1) restartOnDismiss = true;
                if (screenMode == 4) {
                    unregisterReceivers();
                }
                dialog.dismiss();
            }
        });

        button = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles edit mode by closing the dialog and opening a new one with the opposite
                // flag; receivers are unregistered first because the new dialog registers them
                // again.
                if (screenMode == 4) {
                    unregisterReceivers();
                    dialog.dismiss();
                    int bOn = editMode ? 0:1;
                    showTabDialog(bOn);
                }
            }
        });

        button = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Help text key depends on the screen and on edit mode.
                String help = "text_help_tab_configuration";
                if(screenMode == 4) {
                    help = "text_help_esp32_configuration";
                    if (editMode) help = "text_help_esp32_configuration_edit";
                }
                AppHelper.showLocalizedDialog(context,  new String[] {help} ,
                        0 , R.string.help_quick_title );
            }
        });

        // Runs for every way the dialog closes, but restarts only once, since the flag is cleared
        // before the restart.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (restartOnDismiss) {
                    restartOnDismiss = false;
                    TabsController.restartApp(context);
                }
            }
        });

        // The warning text and the replace-buttons checkbox appear only in the picker's normal
        // (non-edit) view.
        if (screenMode == 4 && !editMode) {
            TextView t = (TextView) dialog.findViewById(R.id.textInfo);
            if (t != null) {
                t.setTextColor(0xFFFF0000);
                t.setTextSize(20);
                t.setText("Turn power OFF and ON (or make a hard reset) in your ESP32 board if something does NOT work as expected after changing configuration!");
            }
            mainLayout.findViewById(R.id.layoutTabChange).setVisibility(View.VISIBLE);
            final CheckBox c = (CheckBox) mainLayout.findViewById(R.id.checkReplaceAllButtons);
            c.setChecked(replaceTabButtons);
            c.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // The field is read later when a configuration row is clicked in
                    // populateElements.
                    replaceTabButtons = c.isChecked();
                }
            });
        }
    }

    /**
     * Builds the dialog that edits one element (elementRow, elementColumn): device, type,
     * action(s), title, colours, sizes and parameter options. Changing the type stores it and
     * reopens the dialog, so the layout always matches the stored type. OK validates and writes
     * everything back, optionally queues apply-to-all, then dismisses and calls refreshView.
     */
    public final void showEditElementDialog() {
        // A new layout each time; loadConfigSegments and setParamCheck later find views through
        // this field.
        dialogLayout = new FrameLayout(context);
        String title = "Edit Element";
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(dialogLayout);
        builder.setTitle(title);
        builder.setNegativeButton(R.string.help_info_sign, null);
        builder.setPositiveButton(R.string.text_button_ok, null);
        final AlertDialog dialog = builder.create();

        dialog.getLayoutInflater().inflate(R.layout.edit_button, dialogLayout);
        final Spinner spinner = (Spinner) dialogLayout.findViewById(R.id.spinnerDev);
        // The element remembers its own device by MAC; findDeviceIndex returns -1 when that MAC is
        // not among the known devices.
        String mac = AppHelper.getStringPref(context, keyPrefix + "MAC" + elementRow + "NUM" + elementColumn);
        int i = MainTabFragment.mWiFiBT.findDeviceIndex(mac);
        ArrayAdapter<String> adp = MainTabFragment.mWiFiBT.buildDeviceAdapter(i, 1);
        spinner.setAdapter(adp);
        // With no matching device the last spinner entry is selected, otherwise the position the
        // device adapter reports.
        i = (i == -1) ? spinner.getCount() - 1 : MainTabFragment.mWiFiBT.selectedPosition;
        spinner.setSelection(i);

        // Android also fires this after the initial setSelection, so opening the dialog already
        // stores the MAC and requests the device's action lists.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Called when another device is selected
            @Override
            public void onItemSelected(AdapterView<?> adapter,
                                       View v, int position, long id) {
                int pos = spinner.getSelectedItemPosition();
                int items = MainTabFragment.mWiFiBT.deviceIndexes.size();
                String mac = "";
                // Cleared first so that a position past the device list leaves pendingDevice at -1
                // and stores an empty MAC, detaching the element from any device.
                pendingDevice = -1;
                if (items > 0) {
                    if (pos < items) {
                        pendingDevice = MainTabFragment.mWiFiBT.deviceIndexes.get(pos);
                        mac = MainTabFragment.mWiFiBT.devices.get(pendingDevice).mac;
                    }
                    // Asks the chosen device for its lists; the reply reaches loadConfigSegments,
                    // which refills this dialog's spinners.
                    sendUpdateRequest();
                    Log.i("MAIN_TABS", "************************* mac:" + mac);
                    AppHelper.setStringPref(context, keyPrefix + "MAC" + elementRow + "NUM" + elementColumn, mac);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
        final RadioButton radioBtn = (RadioButton) dialogLayout.findViewById(R.id.radioButton);
        radioBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each type radio stores the new type and reopens the dialog so that the
                // type-specific controls are rebuilt from scratch.
                AppHelper.setIntPref(context, keyPrefix + "TYPE_BUTTON_SWITCH" + elementRow + "NUM" + elementColumn, 0);
                dialog.dismiss();
                showEditElementDialog();
            }
        });
        final RadioButton radioSwitch = (RadioButton) dialogLayout.findViewById(R.id.radioSwitch);
        radioSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppHelper.setIntPref(context, keyPrefix + "TYPE_BUTTON_SWITCH" + elementRow + "NUM" + elementColumn, 1);
                dialog.dismiss();
                showEditElementDialog();
            }
        });
        final RadioButton radioSensor = (RadioButton) dialogLayout.findViewById(R.id.radioSensor);
        radioSensor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppHelper.setIntPref(context, keyPrefix + "TYPE_BUTTON_SWITCH" + elementRow + "NUM" + elementColumn, 2);
                dialog.dismiss();
                showEditElementDialog();
                // Runs after the reopened dialog has reloaded elementType as 2, so it sends the
                // sensor-name request.
                sendUpdateRequest();
            }
        });

        // Reloaded from preferences because refreshView overwrote the field with the type of the
        // last element it rendered.
        elementType = AppHelper.getIntPref(context, keyPrefix + "TYPE_BUTTON_SWITCH" + elementRow + "NUM" + elementColumn);
        Spinner spinner0 = (Spinner) dialogLayout.findViewById(R.id.spinner00);
        // Type 3 (chart) matches no case, so its action spinner keeps no adapter here.
        switch(elementType) {
            case 0:
                radioBtn.setChecked(true);
                ((TextView) dialogLayout.findViewById(R.id.textSwitchOn)).setText("Select Button Action:");
                dialogLayout.findViewById(R.id.layoutSwitchOff).setVisibility(View.GONE);
                spinner0.setAdapter(buildActionAdapter());
                spinner0.setSelection(getActionIndex("ACTION_ON", spinner0.getCount()));
                break;
            case 1:
                radioSwitch.setChecked(true);
                ((TextView) dialogLayout.findViewById(R.id.textSwitchOn)).setText("Select Switch ON Action:");
                dialogLayout.findViewById(R.id.layoutSwitchOff).setVisibility(View.VISIBLE);
                spinner0.setAdapter(buildActionAdapter());
                spinner0.setSelection(getActionIndex("ACTION_ON", spinner0.getCount()));
                Spinner spinner1 = (Spinner) dialogLayout.findViewById(R.id.spinner01);
                spinner1.setAdapter(buildActionAdapter());
                spinner1.setSelection(getActionIndex("ACTION_OFF", spinner1.getCount()));
                break;
            case 2:
                ((TextView) dialogLayout.findViewById(R.id.textSwitchOn)).setText("Select Sensor:");
                radioSensor.setChecked(true);
                spinner0.setAdapter(buildActionAdapter());
                spinner0.setSelection(getActionIndex("ACTION_SENSOR", spinner0.getCount()));
                spinner0.setPrompt("Select sensor:");
                break;
        }
        EditText editText = (EditText) dialogLayout.findViewById(R.id.editTitle);
        String name = elementTypeNames[elementType];
        // The stored title wins; the type name is used only when the element has no title yet.
        name = AppHelper.getStringPref(context, keyPrefix + "NAME" + elementRow + "NUM" + elementColumn, name);
        editText.setText(name);
        final Button button3 = (Button) dialogLayout.findViewById(R.id.buttonColor0);
        final String colorKey = keyPrefix + "COLOR" + elementRow + "NUM" + elementColumn;
        final String textColorKey = keyPrefix + "COLOR_TEXT" + elementRow + "NUM" + elementColumn;
        int color = AppHelper.getIntPref(context, colorKey, 0xff00ff00);
        // Keeps the RGB part and forces full alpha, e.g. a stored 0x0000FF00 becomes 0xFF00FF00,
        // so a colour stored without alpha still draws visibly.
        color = color & 0x00ffffff | 0xff000000;
        int textColor = AppHelper.getIntPref(context, textColorKey, 0xff000000);
        textColor = textColor & 0x00ffffff | 0xff000000;
        button3.setBackgroundColor(color);
        button3.setTextColor(textColor);
        button3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view2) {
                // The picker receives both preference keys and the button to repaint; colorPicked
                // tells apply-to-all that colours changed in this session.
                new ColorPickerDialog(context, button3, colorKey, textColorKey);
                colorPicked = 1;
            }
        });

        // Re-requests the action lists from the device on demand.
        dialogLayout.findViewById(R.id.buttonUpdate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view2) {
                sendUpdateRequest();
            }
        });
        // Fills the title from the selected action: an item with three SEP_AT fields contributes
        // its third field, any other item is used whole.
        dialogLayout.findViewById(R.id.buttonAutoTitle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view2) {
                Spinner sp = (Spinner) dialogLayout.findViewById(R.id.spinner00);
                String item = sp.getSelectedItem().toString();
                String title = item;
                String [] split = item.split(FirmwareUpdater.SEP_AT);
                if (split.length == 3) title = split[2];
                EditText editText = (EditText) dialogLayout.findViewById(R.id.editTitle);
                editText.setText(title);
            }
        });
        // The history section appears only for sensors and only when the ARCHIVE preference is on.
        int iView = (elementType == 2 && AppHelper.getIntPref(context, "ARCHIVE") > 0) ? View.VISIBLE:View.GONE;
        dialogLayout.findViewById(R.id.layoutHistory).setVisibility(iView);
        if (elementType == 2) {
            dialogLayout.findViewById(R.id.checkParam).setVisibility(View.GONE);
            dialogLayout.findViewById(R.id.buttonColor1).setVisibility(View.GONE);
            dialogLayout.findViewById(R.id.layoutSensor).setVisibility(View.VISIBLE);
            // Sensor text size defaults to index 14 and the min/max size to index 3; clampIndex
            // keeps stored indices within the text_size array before they select spinner items.
            i = AppHelper.getIntPref(context, keyPrefix + "SENSOR_SIZE" + elementRow + "NUM" + elementColumn, 14);
            i = AppHelper.clampIndex(context, i, R.array.text_size);
            Spinner spinner1 = (Spinner) dialogLayout.findViewById(R.id.spinnerSensorSize0);
            spinner1.setSelection(i);
            i = AppHelper.getIntPref(context, keyPrefix + "SENSOR_MIN_MAX_SIZE" + elementRow + "NUM" + elementColumn, 3);
            i = AppHelper.clampIndex(context, i, R.array.text_size);
            spinner1 = (Spinner) dialogLayout.findViewById(R.id.spinnerSensorMinMaxSize0);
            spinner1.setSelection(i);
            // Min/max and trend display default to on (1), raw display to off.
            i = AppHelper.getIntPref(context, keyPrefix + "SENSOR_MIN_MAX" + elementRow + "NUM" + elementColumn, 1);
            ((CheckBox)dialogLayout.findViewById(R.id.checkSensorMinMax)).setChecked(i>0);
            i = AppHelper.getIntPref(context, keyPrefix + "SENSOR_UP_DOWN_TREND" + elementRow + "NUM" + elementColumn, 1);
            ((CheckBox)dialogLayout.findViewById(R.id.checkSensorUpDownTrend)).setChecked(i>0);
            i = AppHelper.getIntPref(context, keyPrefix + "SENSOR_RAW" + elementRow + "NUM" + elementColumn);
            ((CheckBox)dialogLayout.findViewById(R.id.checkSensorRaw)).setChecked(i>0);
            final String colorSensorKey = keyPrefix + "SENSOR_COLOR" + elementRow + "NUM" + elementColumn;
            final String textColorSensorKey = keyPrefix + "SENSOR_COLOR_TEXT" + elementRow + "NUM" + elementColumn;
            // Sensor colours are forced opaque in the same way as the main colour.
            int colorSensor = AppHelper.getIntPref(context, colorSensorKey, 0x99EAFF);
            colorSensor = colorSensor & 0x00ffffff | 0xff000000;
            int textSensorColor = AppHelper.getIntPref(context, textColorSensorKey, 0xff000000);
            textSensorColor = textSensorColor & 0x00ffffff | 0xff000000;
            final Button buttonColor = (Button) dialogLayout.findViewById(R.id.buttonColor1);
            buttonColor.setBackgroundColor(colorSensor);
            buttonColor.setTextColor(textSensorColor);
            buttonColor.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view2) {
                    new ColorPickerDialog(context, buttonColor, colorSensorKey, textColorSensorKey);
                }
            });
        } else {
            dialogLayout.findViewById(R.id.layoutSensor).setVisibility(View.GONE);
            dialogLayout.findViewById(R.id.radioGroupButtonSwitch).setVisibility(View.VISIBLE);
            dialogLayout.findViewById(R.id.checkParam).setVisibility(View.VISIBLE);
            dialogLayout.findViewById(R.id.buttonColor1).setVisibility(View.GONE);
            // Stored radio values 0, 1, 3 and 4 map to radio0, radio1, radio3 and radio4;
            // setParamCheck uses the value to show edit1 (below 2) or edit2 (exactly 3).
            final int paramRadio = AppHelper.getIntPref(context, keyPrefix + "PARAM_RADIO" + elementRow + "NUM" + elementColumn);
            final CheckBox paramCheck = (CheckBox) dialogLayout.findViewById(R.id.checkParam);
            i = AppHelper.getIntPref(context, keyPrefix + "PARAM_CHECK" + elementRow + "NUM" + elementColumn);
            // Applies the stored check state to both the checkbox and the parameter layout.
            setParamCheck(context, i > 0, paramCheck, paramRadio);

            paramCheck.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // Passes the radio value captured when the dialog opened; the radio group
                    // listener below passes the current one.
                    setParamCheck(context, paramCheck.isChecked(), null, paramRadio);
                }
            });

            ((RadioButton) dialogLayout.findViewById(R.id.radio0)).setChecked(paramRadio == 0);
            ((RadioButton) dialogLayout.findViewById(R.id.radio1)).setChecked(paramRadio == 1);
            ((RadioButton) dialogLayout.findViewById(R.id.radio3)).setChecked(paramRadio == 3);
            ((RadioButton) dialogLayout.findViewById(R.id.radio4)).setChecked(paramRadio == 4);
            i = AppHelper.getIntPref(context, keyPrefix + "PARAM_MIN" + elementRow + "NUM" + elementColumn, 0);
            ((EditText) dialogLayout.findViewById(R.id.edit0)).setText(String.valueOf(i));
            i = AppHelper.getIntPref(context, keyPrefix + "PARAM_MAX" + elementRow + "NUM" + elementColumn, 100);
            ((EditText) dialogLayout.findViewById(R.id.edit1)).setText(String.valueOf(i));
            i = AppHelper.getIntPref(context, keyPrefix + "PARAM_STEP" + elementRow + "NUM" + elementColumn, 1);
            ((EditText) dialogLayout.findViewById(R.id.edit2)).setText(String.valueOf(i));
            String s = AppHelper.getStringPref(context, keyPrefix + "PARAM_VALUE" + elementRow + "NUM" + elementColumn, "0");
            ((EditText) dialogLayout.findViewById(R.id.edit3)).setText(s);
            s = AppHelper.getStringPref(context, keyPrefix + "PARAM_VALUE_ACTION_OFF" + elementRow + "NUM" + elementColumn, "0");
            ((EditText) dialogLayout.findViewById(R.id.edit4)).setText(s);

            ((RadioGroup) dialogLayout.findViewById(R.id.radioGroupParam)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup rGroup, int checkedId) {
                    // Recomputed from the buttons rather than checkedId, defaulting to 0 when
                    // radio0 is chosen.
                    int paramRadioUpdate = 0;
                    if (((RadioButton) dialogLayout.findViewById(R.id.radio1)).isChecked())
                        paramRadioUpdate = 1;
                    if (((RadioButton) dialogLayout.findViewById(R.id.radio3)).isChecked())
                        paramRadioUpdate = 3;
                    if (((RadioButton) dialogLayout.findViewById(R.id.radio4)).isChecked())
                        paramRadioUpdate = 4;

                    setParamCheck(context, paramCheck.isChecked(), null, paramRadioUpdate);
                }
            });
        }
        // Only switches show the field for the OFF-action value, and their ON-value label is
        // reworded to match.
        if (elementType == 1)
            dialogLayout.findViewById(R.id.layoutParamEdit4).setVisibility(View.VISIBLE);
        if (elementType == 1) {
            TextView textView = (TextView) dialogLayout.findViewById(R.id.text3);
            textView.setText("Add value for switch ON action");
        }
        // Text size defaults to index 4; height and width default to index 0, all clamped to their
        // arrays.
        i = AppHelper.getIntPref(context, keyPrefix + "SIZE" + elementRow + "NUM" + elementColumn, 4);
        i = AppHelper.clampIndex(context, i, R.array.text_size);
        Spinner spinner1 = (Spinner) dialogLayout.findViewById(R.id.spinner0);
        spinner1.setSelection(i);
        i = AppHelper.getIntPref(context, keyPrefix + "HEIGHT" + elementRow + "NUM" + elementColumn);
        i = AppHelper.clampIndex(context, i, R.array.height);
        spinner1 = (Spinner) dialogLayout.findViewById(R.id.spinner1);
        spinner1.setSelection(i);
        i = AppHelper.getIntPref(context, keyPrefix + "WIDTH" + elementRow + "NUM" + elementColumn);
        i = AppHelper.clampIndex(context, i, R.array.width);
        spinner1 = (Spinner) dialogLayout.findViewById(R.id.spinner2);
        spinner1.setSelection(i);

        // Reset before showing, so only colours picked in this dialog session count for
        // apply-to-all.
        colorPicked = 0;
        dialog.show();
        Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Handles OK: sensors and charts store the raw spinner position, keys and switches
                // store control URLs built from the spinner position and the group offsets of the
                // last buildActionAdapter call.
                boolean bDismiss = true;
                boolean bUpdateSensorApply = false;
                Spinner spinner = (Spinner) dialogLayout.findViewById(R.id.spinner00);
                int i = spinner.getSelectedItemPosition();
                if (elementType == 2 || elementType == 3) {
                    AppHelper.setIntPref(context, keyPrefix + "ACTION_SENSOR" + elementRow + "NUM" + elementColumn, i);
                    bUpdateSensorApply = true;
                }
                if (elementType == 0 || elementType == 1) buildControlUrl(i, "ACTION_ON");

                if (elementType == 1) {
                    spinner = (Spinner) dialogLayout.findViewById(R.id.spinner01);
                    i = spinner.getSelectedItemPosition();
                    buildControlUrl(i, "ACTION_OFF");
                }
                // Charts store their title, a count from spinner0, a Y-axis mode from the radios
                // and top/bottom limits; later radio checks override earlier ones, so radio1 gives
                // 1, radio2 and radio4 give 2, radio0 and radio3 give 0.
                if (elementType == 3) {
                    EditText editText = (EditText) dialogLayout.findViewById(R.id.editTitle);
                    String s = editText.getText().toString();
                    AppHelper.setStringPref(context, keyPrefix + "NAME" + elementRow + "NUM" + elementColumn, s);
                    spinner = (Spinner) dialogLayout.findViewById(R.id.spinner0);
                    i = spinner.getSelectedItemPosition();
                    AppHelper.setIntPref(context, keyPrefix + "N" + elementRow + "NUM" + elementColumn, i);
                    i = 0;
                    if (((RadioButton) dialogLayout.findViewById(R.id.radio1)).isChecked())
                        i = 1;
                    if (((RadioButton) dialogLayout.findViewById(R.id.radio2)).isChecked())
                        i = 2;
                    if (((RadioButton) dialogLayout.findViewById(R.id.radio3)).isChecked())
                        i = 0;
                    if (((RadioButton) dialogLayout.findViewById(R.id.radio4)).isChecked())
                        i = 2;
                    AppHelper.setIntPref(context, keyPrefix + "AXIS_Y" + elementRow + "NUM" + elementColumn, i);
                    EditText editTextTop = (EditText) dialogLayout.findViewById(R.id.edit0);
                    String sTop = editTextTop.getText().toString();
                    EditText editTextBottom = (EditText) dialogLayout.findViewById(R.id.edit1);
                    String sBottom = editTextBottom.getText().toString();
                    // parseFloatSafe turns unreadable text into a number so the float preferences
                    // are always written.
                    float fTop = AppHelper.parseFloatSafe(sTop);
                    float fBottom = AppHelper.parseFloatSafe(sBottom);
                    AppHelper.setFloatPref(context, keyPrefix + "TOP" + elementRow + "NUM" + elementColumn, fTop);
                    AppHelper.setFloatPref(context, keyPrefix + "BOTTOM" + elementRow + "NUM" + elementColumn, fBottom);
                } else {
                    EditText editText = (EditText) dialogLayout.findViewById(R.id.editTitle);
                    String s = editText.getText().toString();
                    AppHelper.setStringPref(context, keyPrefix + "NAME" + elementRow + "NUM" + elementColumn, s);
                    int iSensorMinMax = 0;
                    int iSensorMinMaxResult = 0;
                    int iSensorUpDown = 0;
                    int iSensorUpDownResult = 0;
                    int iSensorSize = 0;
                    int iSensorSizeResult = 0;
                    int iSensorMinMaxSize = 0;
                    int iSensorMinMaxSizeResult = 0;
                    // Sensor display options are saved only for sensors; for other types the
                    // result variables stay 0, so those options are not copied by apply-to-all.
                    if (bUpdateSensorApply) {
                        iSensorMinMax = ((CheckBox) dialogLayout.findViewById(R.id.checkSensorMinMax)).isChecked() ? 1 : 0;
                        iSensorMinMaxResult = AppHelper.setIntPref(context, keyPrefix + "SENSOR_MIN_MAX" + elementRow + "NUM" + elementColumn, iSensorMinMax);
                        iSensorUpDown = ((CheckBox) dialogLayout.findViewById(R.id.checkSensorUpDownTrend)).isChecked() ? 1 : 0;
                        iSensorUpDownResult = AppHelper.setIntPref(context, keyPrefix + "SENSOR_UP_DOWN_TREND" + elementRow + "NUM" + elementColumn, iSensorUpDown);
                        int iSensorRaw = ((CheckBox) dialogLayout.findViewById(R.id.checkSensorRaw)).isChecked() ? 1 : 0;
                        AppHelper.setIntPref(context, keyPrefix + "SENSOR_RAW" + elementRow + "NUM" + elementColumn, iSensorRaw);
                        Spinner spinner1 = (Spinner) dialogLayout.findViewById(R.id.spinnerSensorSize0);
                        iSensorSize = spinner1.getSelectedItemPosition();
                        iSensorSizeResult = AppHelper.setIntPref(context, keyPrefix + "SENSOR_SIZE" + elementRow + "NUM" + elementColumn, iSensorSize);
                        spinner1 = (Spinner) dialogLayout.findViewById(R.id.spinnerSensorMinMaxSize0);
                        iSensorMinMaxSize = spinner1.getSelectedItemPosition();
                        iSensorMinMaxSizeResult = AppHelper.setIntPref(context, keyPrefix + "SENSOR_MIN_MAX_SIZE" + elementRow + "NUM" + elementColumn, iSensorMinMaxSize);
                    }
                    spinner = (Spinner) dialogLayout.findViewById(R.id.spinner0);
                    i = spinner.getSelectedItemPosition();
                    int iSizeResult = AppHelper.setIntPref(context, keyPrefix + "SIZE" + elementRow + "NUM" + elementColumn, i);
                    spinner = (Spinner) dialogLayout.findViewById(R.id.spinner1);
                    int iHeight = spinner.getSelectedItemPosition();
                    int iHeightResult = AppHelper.setIntPref(context, keyPrefix + "HEIGHT" + elementRow + "NUM" + elementColumn, iHeight);
                    spinner = (Spinner) dialogLayout.findViewById(R.id.spinner2);
                    int iWidth = spinner.getSelectedItemPosition();
                    int iWidthResult = AppHelper.setIntPref(context, keyPrefix + "WIDTH" + elementRow + "NUM" + elementColumn, iWidth);
                    int iParamRadio = 0;
                    if (((RadioButton) dialogLayout.findViewById(R.id.radio1)).isChecked())
                        iParamRadio = 1;
                    if (((RadioButton) dialogLayout.findViewById(R.id.radio3)).isChecked())
                        iParamRadio = 3;
                    if (((RadioButton) dialogLayout.findViewById(R.id.radio4)).isChecked())
                        iParamRadio = 4;
                    // Sensors never use the adjustable parameter, so its check is cleared and the
                    // radio saved as 0.
                    if (bUpdateSensorApply) {
                        AppHelper.setIntPref(context, keyPrefix + "PARAM_CHECK" + elementRow + "NUM" + elementColumn, 0);
                        iParamRadio = 0;
                    }
                    AppHelper.setIntPref(context, keyPrefix + "PARAM_RADIO" + elementRow + "NUM" + elementColumn, iParamRadio);

                    // Parameter range checks run only for keys and switches; when min is greater
                    // than max an error is shown and the dialog stays open, while the preferences
                    // written above remain saved.
                    if (!bUpdateSensorApply) {
                        int iMin = AppHelper.parseIntOrSentinel(((EditText) dialogLayout.findViewById(R.id.edit0)).getText().toString());
                        int iMax = AppHelper.parseIntOrSentinel(((EditText) dialogLayout.findViewById(R.id.edit1)).getText().toString());
                        if (iMin > iMax) {
                            AppHelper.showMessageDialog(context, "" , "'min OR max' value error, 'min' must be less than 'max'");
                            bDismiss = false;
                            return;
                        }
                        // The current parameter value is pulled back into the new range, e.g. with
                        // min 10 and max 20 a stored "5" becomes "10"; a missing value counts as
                        // 1.
                        int iParam = AppHelper.parseIntSafe(AppHelper.getStringPref(context, (keyPrefix + "PARAM" + elementRow + "NUM" + elementColumn), String.valueOf(1)) , 1);
                        if (iParam < iMin || iParam > iMax)
                            AppHelper.setStringPref(context, (keyPrefix + "PARAM" + elementRow + "NUM" + elementColumn), String.valueOf(iMin));

                        int iStep = AppHelper.parseIntOrSentinel(((EditText) dialogLayout.findViewById(R.id.edit2)).getText().toString());
                        AppHelper.setIntPref(context, keyPrefix + "PARAM_MIN" + elementRow + "NUM" + elementColumn, iMin);
                        AppHelper.setIntPref(context, keyPrefix + "PARAM_MAX" + elementRow + "NUM" + elementColumn, iMax);
                        AppHelper.setIntPref(context, keyPrefix + "PARAM_STEP" + elementRow + "NUM" + elementColumn, iStep);

                        String sParamValue = ((EditText) dialogLayout.findViewById(R.id.edit3)).getText().toString();
                        AppHelper.setStringPref(context, keyPrefix + "PARAM_VALUE" + elementRow + "NUM" + elementColumn, sParamValue);
                        String sParamValueOff = ((EditText) dialogLayout.findViewById(R.id.edit4)).getText().toString();
                        AppHelper.setStringPref(context, keyPrefix + "PARAM_VALUE_ACTION_OFF" + elementRow + "NUM" + elementColumn, sParamValueOff);
                    }
                    CheckBox checkBox = (CheckBox) dialogLayout.findViewById(R.id.checkApplyToAll);
                    boolean bApplyToAll = checkBox.isChecked();
                    // Apply-to-all stores each setting in a matching *_ALL preference, using -1
                    // for anything not to be copied; applyToAll writes them into every element
                    // during the next refreshView.
                    if (bApplyToAll) {
                        // -1 marks a setting that is not copied to the other elements
                        int iSensorColorAll = -1;
                        int iSizeAll = iSizeResult == 0 ? -1 : i;
                        int iHeightAll = iHeightResult == 0 ? -1 : iHeight;
                        int iWidthAll = iWidthResult == 0 ? -1 : iWidth;
                        int iSensorSizeAll = iSensorSizeResult == 0 ? -1 : iSensorSize;
                        int iSensorMinMaxSizeAll = iSensorMinMaxSizeResult == 0 ? -1 : iSensorMinMaxSize;
                        int iSensorMinMaxAll = iSensorMinMaxResult == 0 ? -1 : iSensorMinMax;
                        int iSensorUpDownAll = iSensorUpDownResult == 0 ? -1 : iSensorUpDown;
                        int iColorAll;
                        // Colours are copied only when the picker was opened in this session;
                        // otherwise both colour slots stay -1.
                        if (colorPicked == 0) {
                            iColorAll = -1;
                        } else {
                            iColorAll = AppHelper.getIntPref(context, keyPrefix + "COLOR" + elementRow + "NUM" + elementColumn, 0xff00ff00);
                        }
                        if (colorPicked != 0) {
                            iSensorColorAll = AppHelper.getIntPref(context, keyPrefix + "SENSOR_COLOR" + elementRow + "NUM" + elementColumn, 0xff00ff00);
                        }
                        AppHelper.setIntPref(context, keyPrefix + "SIZE_ALL", iSizeAll);
                        AppHelper.setIntPref(context, keyPrefix + "HEIGHT_ALL", iHeightAll);
                        AppHelper.setIntPref(context, keyPrefix + "WIDTH_ALL", iWidthAll);
                        AppHelper.setIntPref(context, keyPrefix + "SENSOR_SIZE_ALL", iSensorSizeAll);
                        AppHelper.setIntPref(context, keyPrefix + "SENSOR_MIN_MAX_SIZE_ALL", iSensorMinMaxSizeAll);
                        AppHelper.setIntPref(context, keyPrefix + "SENSOR_MIN_MAX_ALL", iSensorMinMaxAll);
                        AppHelper.setIntPref(context, keyPrefix + "SENSOR_UP_DOWN_TREND_ALL", iSensorUpDownAll);
                        AppHelper.setIntPref(context, keyPrefix + "COLOR_ALL", iColorAll);
                        AppHelper.setIntPref(context, keyPrefix + "SENSOR_COLOR_ALL", iSensorColorAll);
                        applyToAllPending = true;
                    }
                }
                // Only dismisses when validation passed; refreshView then redraws and runs any
                // pending apply-to-all.
                if (bDismiss) {
                    dialog.dismiss();
                    refreshView();
                }
            }
        });

        button = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppHelper.showLocalizedDialog(
                        context,  new String[] {"text_help_edit_element"} , 0 , R.string.help_quick_title );
            }
        });
    }

    /**
     * Copies each *_ALL value greater than -1 into the element at (iRow, iColumn); refreshView
     * calls it for every element and it does nothing unless applyToAllPending is set. For example
     * SIZE_ALL 3 turns each element's SIZE into 3, while SIZE_ALL -1 leaves them alone.
     */
    public final void applyToAll(int iRow, int iColumn) {
        if (!applyToAllPending) return;
        int i;
        String sColorAll;
        i = AppHelper.getIntPref(context, keyPrefix + "SIZE_ALL");
        if (i > -1) AppHelper.setIntPref(context, keyPrefix + "SIZE" + iRow + "NUM" + iColumn, i);
        i = AppHelper.getIntPref(context, keyPrefix + "HEIGHT_ALL");
        if (i > -1) AppHelper.setIntPref(context, keyPrefix + "HEIGHT" + iRow + "NUM" + iColumn, i);
        i = AppHelper.getIntPref(context, keyPrefix + "WIDTH_ALL");
        if (i > -1) AppHelper.setIntPref(context, keyPrefix + "WIDTH" + iRow + "NUM" + iColumn, i);

        i = AppHelper.getIntPref(context, keyPrefix + "SENSOR_SIZE_ALL");
        if (i > -1) AppHelper.setIntPref(context, keyPrefix + "SENSOR_SIZE" + iRow + "NUM" + iColumn, i);
        i = AppHelper.getIntPref(context, keyPrefix + "SENSOR_MIN_MAX_SIZE_ALL");
        if (i > -1) AppHelper.setIntPref(context, keyPrefix + "SENSOR_MIN_MAX_SIZE" + iRow + "NUM" + iColumn, i);
        i = AppHelper.getIntPref(context, keyPrefix + "SENSOR_MIN_MAX_ALL");
        if (i > -1) AppHelper.setIntPref(context, keyPrefix + "SENSOR_MIN_MAX" + iRow + "NUM" + iColumn, i);
        i = AppHelper.getIntPref(context, keyPrefix + "SENSOR_UP_DOWN_TREND_ALL");
        if (i > -1) AppHelper.setIntPref(context, keyPrefix + "SENSOR_UP_DOWN_TREND" + iRow + "NUM" + iColumn, i);

        // showEditElementDialog writes none of the MQTT connection or rounding *_ALL keys; they
        // are copied only when stored elsewhere.
        i = AppHelper.getIntPref(context, keyPrefix + "SENSOR_MQTT_CONNECTION_ALL");
        if (i > -1) AppHelper.setIntPref(context, keyPrefix + "SENSOR_MQTT_CONNECTION" + iRow + "NUM" + iColumn, i);

        i = AppHelper.getIntPref(context, keyPrefix + "ROUND_DECIMAL_ALL");
        if (i > -1) AppHelper.setIntPref(context, keyPrefix + "ROUND_DECIMAL" + iRow + "NUM" + iColumn, i);
        i = AppHelper.getIntPref(context, keyPrefix + "ROUND_SIGNIFICANT_ALL");
        if (i > -1) AppHelper.setIntPref(context, keyPrefix + "ROUND_SIGNIFICANT" + iRow + "NUM" + iColumn, i);
        i = AppHelper.getIntPref(context, keyPrefix + "ROUND_TYPE_ALL");
        if (i > -1) AppHelper.setIntPref(context, keyPrefix + "ROUND_TYPE" + iRow + "NUM" + iColumn, i);
        sColorAll = keyPrefix + "COLOR_ALL";
        i = AppHelper.getIntPref(context, sColorAll);
        if (i > -1) AppHelper.setIntPref(context, keyPrefix + "COLOR" + iRow + "NUM" + iColumn, i);
        sColorAll = keyPrefix + "SENSOR_COLOR_ALL";
        i = AppHelper.getIntPref(context, sColorAll);
        if (i > -1) AppHelper.setIntPref(context, keyPrefix + "SENSOR_COLOR" + iRow + "NUM" + iColumn, i);
    }

    /** Stores the control URL that belongs to the selected action spinner position */
    public final void buildControlUrl(int iPosition, String action) {
        // Checks the groups from the last to the first, so the largest start offset not above the
        // position wins; empty groups share their offset with the next group and are skipped.
        // Example with 3 sequences, 2 IR and 1 pin entry (IR 3, CMD 5, PIN 5, others 6): position
        // 5 gives "/ctrl?p=0", position 4 gives "/ctrl?ir=1", and position 1 gives "/ctrl?s=1".
        String url;
        if (iPosition >= iIROffset) {
            if (iPosition >= iINDOffset) {
                iPosition -= iINDOffset;
                url = "/ctrl?i=";
            } else if (iPosition >= iTelegramOffset) {
                iPosition -= iTelegramOffset;
                url = "/ctrl?t=";
            } else if (iPosition >= iMQTTOffset) {
                iPosition -= iMQTTOffset;
                url = "/ctrl?m=";
            } else if (iPosition >= iUDPOffset) {
                iPosition -= iUDPOffset;
                url = "/ctrl?u=";
            } else if (iPosition >= iPINOffset) {
                iPosition -= iPINOffset;
                url = "/ctrl?p=";
            } else if (iPosition >= iCMDOffset) {
                iPosition -= iCMDOffset;
                url = "/ctrl?c=";
            } else {
                iPosition -= iIROffset;
                url = "/ctrl?ir=";
            }
        } else {
            // Sequences start at position 0, so their index is the spinner position itself.
            url = "/ctrl?s=";
        }
        AppHelper.setStringPref(context, keyPrefix + action + elementRow + "NUM" + elementColumn, url + iPosition);
    }

    /**
     * Builds the action list for the current element from the per-MAC lists stored by
     * loadConfigSegments, splitting each on SEP_COMMA and skipping empty and "null" entries.
     * Sensors get their sensor names only; other types get the groups in a fixed order with the
     * prefixes "s:", "ir:", "c:", "p:", "u:", "m:", "t:", "i:", and the start position of each
     * group is saved in the offset fields. With no entries at all it shows "NO DATA" and requests
     * the lists from the device.
     */
    public final ArrayAdapter<String> buildActionAdapter(){
        ArrayAdapter<String> arrayAdapterSpinner = new ArrayAdapter<String>
                (context, android.R.layout.simple_list_item_1);
        int count = 0;
        // An invalid selectedDevice leaves count at 0, giving the "NO DATA" placeholder.
        if (selectedDevice > -1 && selectedDevice < MainTabFragment.mWiFiBT.devices.size()) {
            int i;
            String sSeq = "";
            String sIR = "";
            String sCmd = "";
            String sCmdPin = "";
            String sUDP = "";
            String sMQTT = "";
            String sTelegram = "";
            String sInd = "";
            String sMac = MainTabFragment.mWiFiBT.devices.get(selectedDevice).mac;
            // The sensor branch leaves the offset fields from the previous build untouched;
            // sensors store positions, so they do not need them.
            if (elementType == 2) {
                sSeq = AppHelper.getStringPref(context, "SENSOR_ARRAY_" + sMac);
                final String[] sensorArray = sSeq.split(FirmwareUpdater.SEP_COMMA);
                for (i = 0; i < sensorArray.length; i++) {
                    if (sensorArray[i].length() > 0 && !sensorArray[i].equals("null")) {
                        arrayAdapterSpinner.add("" + sensorArray[i]);
                        count++;
                    }
                }
            } else {
                sSeq = AppHelper.getStringPref(context, "SEQ_ARRAY_" + sMac);
                sIR = AppHelper.getStringPref(context, "IR_ARRAY_" + sMac);
                sCmd = AppHelper.getStringPref(context, "CMD_ARRAY_" + sMac);
                sCmdPin = AppHelper.getStringPref(context, "CMD_PIN_ARRAY_" + sMac);
                sUDP = AppHelper.getStringPref(context, "UDP_ARRAY_" + sMac);
                sMQTT = AppHelper.getStringPref(context, "MQTT_ARRAY_" + sMac);
                sTelegram = AppHelper.getStringPref(context, "TELEGRAM_ARRAY_" + sMac);
                sInd = AppHelper.getStringPref(context, "IND_ARRAY_" + sMac);
                final String[] seqArray = sSeq.split(FirmwareUpdater.SEP_COMMA);
                final String[] irArray = sIR.split(FirmwareUpdater.SEP_COMMA);
                final String[] cmdArray = sCmd.split(FirmwareUpdater.SEP_COMMA);
                final String[] cmdPinArray = sCmdPin.split(FirmwareUpdater.SEP_COMMA);
                final String[] udpArray = sUDP.split(FirmwareUpdater.SEP_COMMA);
                final String[] mqttArray = sMQTT.split(FirmwareUpdater.SEP_COMMA);
                final String[] telegramArray = sTelegram.split(FirmwareUpdater.SEP_COMMA);
                final String[] indArray = sInd.split(FirmwareUpdater.SEP_COMMA);
                count = 0;
                for (i = 0; i < seqArray.length; i++) {
                    if (seqArray[i].length() > 0 && !seqArray[i].equals("null")) {
                        arrayAdapterSpinner.add("s: " + seqArray[i]);
                        count++;
                    }
                }
                // Each offset is the item count before its group is added; for example 3 sequences
                // and 2 IR codes give iIROffset 3 and iCMDOffset 5.
                iIROffset = count;
                for (i = 0; i < irArray.length; i++) {
                    if (irArray[i].length() > 0 && !irArray[i].equals("null")) {
                        arrayAdapterSpinner.add("ir: " + irArray[i]);
                        count++;
                    }
                }
                iCMDOffset = count;
                for (i = 0; i < cmdArray.length; i++) {
                    if (cmdArray[i].length() > 0 && !cmdArray[i].equals("null")) {
                        arrayAdapterSpinner.add("c: " + cmdArray[i]);
                        count++;
                    }
                }
                iPINOffset = count;
                for (i = 0; i < cmdPinArray.length; i++) {
                    if (cmdPinArray[i].length() > 0 && !cmdPinArray[i].equals("null")) {
                        arrayAdapterSpinner.add("p: " + cmdPinArray[i]);
                        count++;
                    }
                }
                iUDPOffset = count;
                for (i = 0; i < udpArray.length; i++) {
                    if (udpArray[i].length() > 0 && !udpArray[i].equals("null")) {
                        arrayAdapterSpinner.add("u: " + udpArray[i]);
                        count++;
                    }
                }
                iMQTTOffset = count;
                for (i = 0; i < mqttArray.length; i++) {
                    if (mqttArray[i].length() > 0 && !mqttArray[i].equals("null")) {
                        arrayAdapterSpinner.add("m: " + mqttArray[i]);
                        count++;
                    }
                }
                iTelegramOffset = count;
                for (i = 0; i < telegramArray.length; i++) {
                    if (telegramArray[i].length() > 0 && !telegramArray[i].equals("null")) {
                        arrayAdapterSpinner.add("t: " + telegramArray[i]);
                        count++;
                    }
                }
                iINDOffset = count;
                for (i = 0; i < indArray.length; i++) {
                    if (indArray[i].length() > 0 && !indArray[i].equals("null")) {
                        arrayAdapterSpinner.add("i: " + indArray[i]);
                        count++;
                    }
                }
            }
        }
        // The placeholder keeps the spinner non-empty, and the request's reply refills the lists
        // through loadConfigSegments.
        if (count == 0) {
            arrayAdapterSpinner.add("NO DATA");
            sendUpdateRequest();
        }
        return arrayAdapterSpinner;
    }

    /**
     * Restores the tab's device from its saved MAC and refills the device spinner; an unknown MAC
     * keeps the current selectedDevice. Needs spinnerDev to have been bound by bindView.
     */
    public final void refreshDeviceList() {
        if (MainTabFragment.mWiFiBT != null) {
            String  mac = AppHelper.getStringPref(context, keyPrefix + "MAC");
            int i = MainTabFragment.mWiFiBT.findDeviceIndex(mac);
            if (i != -1) selectedDevice = i;
            ArrayAdapter<String> adp = MainTabFragment.mWiFiBT.buildDeviceAdapter(selectedDevice, 0);
            spinnerDev.setAdapter(adp);
            spinnerDev.setSelection(MainTabFragment.mWiFiBT.selectedPosition);
        }
    }

    /**
     * Returns the row numbers, in display order, for the given prefix. A stored ROW_POINTER_STRING
     * wins. For the configuration list prefix an empty list is seeded with one named,
     * single-column row per ConfigSchema.modes entry, e.g. three modes give "0,1,2". Any other
     * prefix falls back to RemoteDefaults.loadRemoteLayout.
     */
    public static String[] loadElementRows(Context context, String keyPrefix) {
        String rowPointers = AppHelper.getStringPref(context, keyPrefix + "ROW_POINTER_STRING");
        if (rowPointers.length() > 0)
            return rowPointers.split(",");
        if (keyPrefix.equals(keyPrefixes[4])) {
            int i;
            String data = rowPointers;
            // Seeding writes the name, column count 1 and an empty help text for each row, and
            // stores the resulting list so seeding happens only while the list is empty.
            for (i = 0; i < ConfigSchema.modes.length; i++) {
                AppHelper.setStringPref(context, keyPrefix + "NAME" + i + "NUM" + 0, ConfigSchema.modes[i][0]);
                AppHelper.setIntPref(context, keyPrefix + "NUM_COL" + i, 1);
                AppHelper.setStringPref(context, keyPrefix + "HELP" + i + "NUM0", "");
                if (i > 0) data = data + ",";
                data = data + i;
            }
            AppHelper.setStringPref(context, keyPrefix + "ROW_POINTER_STRING", data);
            return data.split(",");
        }
        return RemoteDefaults.loadRemoteLayout(context, keyPrefix);
    }

    /**
     * Appends the smallest non-negative row number not yet in the list. For example "0,2,1" gives
     * 3, making "0,2,1,3"; "0,2" gives 1, making "0,2,1"; an empty list gives "0". For the
     * configuration list prefix the new row's name is removed so populateElements treats it as
     * unnamed and fills it from the loaded file.
     */
    public static void updateRowPointer(TabsController tC) {
        int newRow;
        String rowPointerString = AppHelper.getStringPref(tC.context, tC.keyPrefix + "ROW_POINTER_STRING");
        if (rowPointerString.length() > 0) {
            int i;
            newRow = 0;
            String[] elements = rowPointerString.split(",");
            // find the smallest row number that is not used yet
            int indx;
            boolean bNotUniq = true;
            // Rescans the whole list after each increment until no entry equals newRow.
            while (bNotUniq) {
                bNotUniq = false;
                for (i=0; i<elements.length; i++) {
                    indx = AppHelper.parseIntOrSentinel(elements[i]);
                    if (newRow == indx) bNotUniq = true;
                }
                if (bNotUniq) newRow++;
            }
            rowPointerString = rowPointerString + ",";
        } else {
            newRow = 0;
        }
        rowPointerString = rowPointerString + String.valueOf(newRow);
        AppHelper.setStringPref(tC.context, tC.keyPrefix + "ROW_POINTER_STRING", rowPointerString);
        if (tC.keyPrefix.equals(keyPrefixes[4])) {
            AppHelper.removePref(tC.context, tC.keyPrefix + "NAME" + newRow + "NUM" + 0);
        }
    }

    /**
     * Example: nScreenMode 0 and tabNumber 0 give "BUTTON_0_", because mode 0 always appends the
     * tab number; other modes append it only for tabs above 0.
     */
    public TabsController(Context context, int nScreenMode, int tabNumber) {
        this.context = context;
        this.tabIndex = tabNumber;
        this.screenMode = nScreenMode;
        keyPrefix = keyPrefixes[nScreenMode];
        if (tabNumber > 0 || nScreenMode == 0) keyPrefix = keyPrefix + tabNumber + "_";
    }

    /**
     * Routes local broadcasts: EDIT_MODE switches edit mode, WEB_REQUEST carries device replies,
     * FILE_REQUEST carries a loaded file, YES_MESSAGE_BOX sends a confirmed request. Only the
     * actions registered for the current screenMode arrive.
     */
    public final BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        @SuppressLint("RestrictedApi")
        public void onReceive(Context context, Intent intent) {
            String s = intent.getAction();
            if (s != null) {
                if (s.equals("EDIT_MODE")) {
                    Bundle e = intent.getExtras();
                    if (e != null) {
                        // edit 1 turns edit mode on, 0 turns it off, and 2 also leaves it off but
                        // then sends the page to the device.
                        int i = e.getInt("edit", 0);
                        editMode = i == 1;
                        refreshView();
                        if (i == 2 && html.length() > 0) {
                            // Completes the stored page with a script defining Ctrl, which the
                            // page's buttons call: it optionally asks for confirmation, sends a
                            // GET request, and polls '/audio' every 5 seconds into the element
                            // with id 'audio'.
                            s = html +"<script>setTimeout(function(){timer0()},500)\nfunction Ctrl(s,cond){\nif(cond==1 && !confirm('Are you sure?')) return\nxhr=new XMLHttpRequest()\nif(cond==2){\nxhr.onreadystatechange = function() {\nif (xhr.readyState == XMLHttpRequest.DONE) document.getElementById('audio').innerHTML=xhr.responseText}}\nconsole.log('Ctrl:',s)\nxhr.open('GET',s,false)\nxhr.send()}\nfunction timer0(){\nCtrl('/audio',2)\nsetTimeout(function(){timer0()},5000)}\n</script></body>";
                            MainTabFragment.mWiFiBT.sendPostRequest(selectedDevice, "browser", s);
                        }
                    }
                    return;
                }
                if (s.equals("WEB_REQUEST")) {
                    Bundle e = intent.getExtras();
                    if (e != null) {
                        s = e.getString("data", "");
                        // Replies are recognised by substrings in a fixed order, so an "upd" reply
                        // goes only to loadConfigSegments.
                        if (s.contains("upd")) {
                            loadConfigSegments(s);
                            return;
                        }
                        if (s.contains("event")) {
                            // Each comma-separated event becomes a four-cell table row from up to
                            // six SEP_AT fields: source; input with optional setting; result with
                            // optional setting; command or name. Missing cells show "---" and
                            // every field is HTML-encoded. For example a row with fields src, in,
                            // lvl adds "<td>src</td><td>input: in<br>setting:
                            // lvl</td><td>---</td><td>---</td>".
                            String[] rows = s.split(FirmwareUpdater.SEP_COMMA);
                            String[] tds = new String[4];
                            for (String row : rows) {
                                // Rows containing "event@ctrl" are left out of the log.
                                if (row.contains("event@ctrl")) continue;
                                for (int i = 0; i < tds.length; i++) {
                                    tds[i] = "---";
                                }
                                String [] rcs = row.split(FirmwareUpdater.SEP_AT);
                                int fieldCount = rcs.length;
                                if (fieldCount > 0) tds[0] = TextUtils.htmlEncode(rcs[0]);
                                if (fieldCount > 1) {
                                    if (fieldCount > 2 && rcs[2].length() > 0)
                                        tds[1] = "input: " + TextUtils.htmlEncode(rcs[1]) + "<br>setting: " + TextUtils.htmlEncode(rcs[2]);
                                    else
                                        tds[1] = TextUtils.htmlEncode(rcs[1]);
                                }
                                if (fieldCount > 3) {
                                    if (fieldCount > 4 && rcs[4].length() > 0)
                                        tds[2] = "result: " + TextUtils.htmlEncode(rcs[3]) + "<br>setting: " + TextUtils.htmlEncode(rcs[4]);
                                    else
                                        tds[2] = TextUtils.htmlEncode(rcs[3]);
                                }
                                if (fieldCount > 5) tds[3] = TextUtils.htmlEncode(rcs[5]);
                                pendingEventRows = pendingEventRows + "<tr>";
                                for (String td : tds) {
                                    pendingEventRows = pendingEventRows + "<td>" + td + "</td>";
                                }
                                pendingEventRows = pendingEventRows + "</tr>";
                            }
                        }
                        if (s.contains("info")) {
                            // Status replies are ignored with no device, with a device that still
                            // needs its configuration, or before bindView set the bridge view.
                            if (selectedDevice == -1 || MainTabFragment.mWiFiBT.devices.get(selectedDevice).configState == -1) return;
                            if (statusBridge.view == null || s.length() == 0) return;
                            Log.i("IR_REMOTE", "Update=" + s);
                            String [] rcs = s.split(FirmwareUpdater.SEP_AMP);
                            // Every setting value is reset to "---" first, so a setting missing
                            // from this reply shows as empty in the table.
                            if (rcs.length > 3 && rcs[0].equals("info")) {
                                int i;
                                for (i = 0; i < RemoteDefaults.settingKeys.length; i++) {
                                    RemoteDefaults.settingKeys[i][3] = "---";
                                }
                                for (String rc : rcs) {
                                    // Each segment is a name and a value split at SEP_DOUBLE_GT;
                                    // only settings whose third column parses to a positive number
                                    // are matched against it.
                                    String[] sts = rc.split(FirmwareUpdater.SEP_DOUBLE_GT);
                                    if (sts.length > 1) {
                                        for (i = 0; i < RemoteDefaults.settingKeys.length; i++) {
                                            if (AppHelper.parseIntOrSentinel(RemoteDefaults.settingKeys[i][2]) <= 0) continue;
                                            String [] d = RemoteDefaults.settingKeys[i][0].split(FirmwareUpdater.REGEX_PIPE);
                                            if (sts[0].equals(d[0])) {
                                                // A setting named with a REGEX_PIPE sub-key picks
                                                // the SEP_AT item containing that sub-key and takes
                                                // the text after its first SEP_COLON (rejoining any
                                                // later parts with it), else the text after
                                                // SEP_EQUALS, else the whole item.
                                                if (d.length == 2) {
                                                    String [] es = sts[1].split(FirmwareUpdater.SEP_AT);
                                                    for (String e2 : es) {
                                                        if (e2.contains(d[1])) {
                                                            String[] ecs = e2.split(FirmwareUpdater.SEP_COLON);
                                                            if (ecs.length > 1) {
                                                                RemoteDefaults.settingKeys[i][3] = ecs[1];
                                                                for (int e3 = 2; e3 < ecs.length; e3++)
                                                                    RemoteDefaults.settingKeys[i][3] = RemoteDefaults.settingKeys[i][3] + FirmwareUpdater.SEP_COLON + ecs[e3];
                                                            } else {
                                                                ecs = e2.split(FirmwareUpdater.SEP_EQUALS);
                                                                if (ecs.length > 1)
                                                                    RemoteDefaults.settingKeys[i][3] = ecs[1];
                                                                else
                                                                    RemoteDefaults.settingKeys[i][3] = e2;
                                                            }
                                                        }
                                                    }
                                                } else {
                                                    RemoteDefaults.settingKeys[i][3] = sts[1];
                                                }
                                            }
                                        }
                                    }
                                }
                                // Setting 0 carries a receive code: 3 marks learning failed (learn
                                // button tinted red), 4 and 5 test failures, and 100 or more a
                                // successful learn whose code length is the value minus 100, e.g.
                                // 164 means 64.
                                int iReceiveCode = AppHelper.parseIntOrSentinel(RemoteDefaults.settingKeys[0][3]);
                                if (iReceiveCode != AppHelper.NOT_A_NUMBER) {
                                    final int IR_REMOTE_IR_RECEIVED = 3;
                                    final int IR_REMOTE_IR_TEST_FAIL = 4;
                                    final int IR_REMOTE_PIN_TEST_FAIL = 5;
                                    final int IR_REMOTE_IR_RECEIVED_OK = 100;
                                    if (iReceiveCode == IR_REMOTE_IR_RECEIVED) {
                                        Button learnButton = RemoteDefaults.learnButton;
                                        if (learnButton != null) {
                                            ViewCompat.setBackgroundTintList(learnButton, ContextCompat.getColorStateList(statusBridge.context, android.R.color.holo_red_light));
                                            AppHelper.showToast(statusBridge.context, "Learning: ERROR");
                                        }
                                    }
                                    if (iReceiveCode == IR_REMOTE_IR_TEST_FAIL) {
                                        AppHelper.showToast(statusBridge.context, "Test: ERROR (no IR code)");
                                    }
                                    if (iReceiveCode == IR_REMOTE_PIN_TEST_FAIL) {
                                        AppHelper.showToast(statusBridge.context, "Test: ERROR (no PIN)");
                                    }
                                    if (iReceiveCode >= IR_REMOTE_IR_RECEIVED_OK) {
                                        Button learnButton = RemoteDefaults.learnButton;
                                        if (learnButton != null) {
                                            iReceiveCode = iReceiveCode - IR_REMOTE_IR_RECEIVED_OK;
                                            ViewCompat.setBackgroundTintList(learnButton, ContextCompat.getColorStateList(statusBridge.context, android.R.color.holo_green_light));
                                            AppHelper.showToast(statusBridge.context, "Learning: OK\nCode length: " + iReceiveCode);
                                        }
                                    }
                                }
                                // Setting 27 is a reset-reason index mapped to text; an index
                                // outside resetReasons shows entry 0, and a non-number is shown as
                                // received.
                                i = AppHelper.parseIntSafe(RemoteDefaults.settingKeys[27][3], -1);
                                String sResetReason = RemoteDefaults.settingKeys[27][3];
                                if (i != -1) {
                                    if (i >= Esp32SettingsDialog.resetReasons.length || i < 0)
                                        i = 0;
                                    sResetReason = Esp32SettingsDialog.resetReasons[i];
                                }
                                // Free heap, reset counter and reset reason are always shown; the
                                // battery, date-time, timers, buttons, gesture and telegram
                                // columns are added only when their setting is not "---".
                                String st = "<style>table,th,td{border: 1px solid blue;text-align: center;border-collapse: collapse;}</style><table><tr><th>Free Heap (bytes)</th><th>Reset Counter</th><th>Last Reset Reason</th>";
                                String sr = "<tr><td>" + TextUtils.htmlEncode(RemoteDefaults.settingKeys[10][3]) + "</td><td>"
                                        + TextUtils.htmlEncode(RemoteDefaults.settingKeys[26][3]) + "</td><td>" + TextUtils.htmlEncode(sResetReason) + "</td>";
                                String sb = RemoteDefaults.settingKeys[8][3];
                                if (!sb.equals("---")) {
                                    st = st + "<th>Batt</th>";
                                    sr = sr + "<td>" + TextUtils.htmlEncode(sb) + "</td>";
                                }
                                sb = RemoteDefaults.settingKeys[43][3];
                                if (!sb.equals("---")) {
                                    st = st + "<th>Date-Time</th>";
                                    sr = sr + "<td>" + TextUtils.htmlEncode(sb) + "</td>";
                                }
                                sb = RemoteDefaults.settingKeys[47][3];
                                if (!sb.equals("---")) {
                                    st = st + "<th>Long-Term Timer(s)</th>";
                                    sr = sr + "<td>" + TextUtils.htmlEncode(sb) + "</td>";
                                }
                                sb = RemoteDefaults.settingKeys[9][3];
                                if (!sb.equals("---")) {
                                    st = st + "<th>Button(s)</th>";
                                    sr = sr + "<td>" + TextUtils.htmlEncode(sb) + "</td>";
                                }
                                sb = RemoteDefaults.settingKeys[44][3];
                                if (!sb.equals("---")) {
                                    st = st + "<th>Gesture</th>";
                                    sr = sr + "<td>" + TextUtils.htmlEncode(sb) + "</td>";
                                }
                                sb = RemoteDefaults.settingKeys[48][3];
                                if (!sb.equals("---")) {
                                    st = st + "<th>Telegram: ready to</th>";
                                    sr = sr + "<td>" + TextUtils.htmlEncode(sb) + "</td>";
                                }
                                // Published for the status monitor, which consumes statusRow on
                                // its next tick.
                                statusRow = sr + "</tr>";
                                statusHeader = st + "</tr>";
                                // A non-empty message in setting 41 is shown to the user as a
                                // toast.
                                sb = RemoteDefaults.settingKeys[41][3];
                                if (sb.length() > 0 && !sb.equals("---")) {
                                    AppHelper.showToast(statusBridge.context, sb);
                                }
                            }
                            return;
                        }
                        if (s.contains("ssm3582")) {
                            return;
                        }
                        if (s.contains("save")) {
                            AppHelper.showToast(TabsController.this.context, "Save operation was successful!");
                            return;
                        }
                    }
                }
                if (s.equals("FILE_REQUEST")) {
                    Bundle e = intent.getExtras();
                    if (e != null) {
                        s = e.getString("data", "");
                        if (s.contains("save")) {
                            String[] rcs = s.split(FirmwareUpdater.SEP_AMP);
                            // A file is accepted only when its first SEP_AMP field equals the app
                            // name and it has more than three fields; the new row added here is
                            // filled from fileText by populateElements during refreshView.
                            if (rcs.length > 3  && rcs[0].equals(AppHelper.getAppName(TabsController.this.context))) {
                                fileText = s;
                                AppHelper.showToast(TabsController.this.context, "File operation was successful!");
                                updateRowPointer(TabsController.this);
                                refreshView();
                            } else {
                                AppHelper.showMessageDialog(TabsController.this.context, "", "Wrong file!");
                            }
                            return;
                        }
                    }
                }
                if (s.equals("YES_MESSAGE_BOX")) {
                    Bundle e = intent.getExtras();
                    if (e != null) {
                        int i0 = e.getInt("iParam");
                        String sParam = e.getString("sParam");
                        // Sends the request carried by the broadcast to the device index it names.
                        MainTabFragment.mWiFiBT.sendTcpRequest(i0, sParam);
                    }
                }
            }
        }
    };

    /**
     * Mode 0 listens for edit, device and confirmation broadcasts and starts the info timer once;
     * mode 4 listens only for loaded files. Registering twice without unregistering would deliver
     * each broadcast twice, which is why showTabDialog unregisters before reopening.
     */
    public void registerReceivers() {
        if (screenMode == 0) {
            LocalBroadcastManager.getInstance(context).registerReceiver(messageReceiver, new IntentFilter("EDIT_MODE"));
            LocalBroadcastManager.getInstance(context).registerReceiver(messageReceiver, new IntentFilter("UDP_DEVICE"));
            LocalBroadcastManager.getInstance(context).registerReceiver(messageReceiver, new IntentFilter("WEB_REQUEST"));
            LocalBroadcastManager.getInstance(context).registerReceiver(messageReceiver, new IntentFilter("YES_MESSAGE_BOX"));
            // INFO_TIMER defaults to 5 and is multiplied by 1000 for the timer; 0 or less turns
            // periodic status requests off.
            int iTimer = AppHelper.getIntPref(context, "INFO_TIMER", 5);
            if (iTimer > 0 && infoTimer == null) {
                infoTimer = new CountDownTimer(iTimer * 1000) {
                    @Override
                    public void onTick() {
                        sendTimeInfo();
                    }
                    @Override
                    public void onFinish() {
                    }
                };
                infoTimer.start();
            }
        }
        if (screenMode == 4) {
            LocalBroadcastManager.getInstance(context).registerReceiver(messageReceiver, new IntentFilter("FILE_REQUEST"));
        }
    }

    /**
     * Removes the receiver from every action at once, so a later registerReceivers starts clean;
     * clearing infoTimer lets it be recreated.
     */
    public void unregisterReceivers() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(messageReceiver);
        statusBridge.setUp();
        if (infoTimer != null) {
            infoTimer.cancel();
            infoTimer = null;
            iTimerInfo = 0;
        }
    }

    /**
     * Asks the selected device for its status by sending the local time zone and clock; the
     * device's "info" reply is what messageReceiver parses into statusRow. Does nothing while
     * hidden or before the device manager exists.
     */
    public void sendTimeInfo() {
        if (!bVisible || MainTabFragment.mWiFiBT == null) return;
        // Same log reset as resetLogsIfDeviceChanged, so a device switch empties both monitors
        // before new data arrives.
        if (previousDevice != selectedDevice) {
            previousDevice = selectedDevice;
            statusRow = "";
            statusRows = "";
            pendingEventRows = "";
            eventLog = "";
        }
        TimeZone tz = TimeZone.getDefault();
        int offset = tz.getOffset(GregorianCalendar.getInstance(tz).getTimeInMillis());
        // Whole hours of UTC offset, truncated toward zero by integer division: +5:30 (19800000
        // ms) gives 5 and -3:30 gives -3.
        int timeZone = offset / (60 * 60 * 1000);
        // Integer division before widening to double, so unixTime holds whole seconds.
        double unixTime = System.currentTimeMillis() / 1000L;
        double unixTime_D = unixTime / 1000.0;
        Log.i("MAIN_TABS", "iTimerInfo=" + iTimerInfo + " timeZone=" + timeZone + " unixtime=" + unixTime_D);
        iTimerInfo++;
        String info = "/ctrl?info=" + timeZone + FirmwareUpdater.SEP_PIPE + unixTime_D;
        MainTabFragment.mWiFiBT.sendTcpRequest(selectedDevice, info);
        Log.i("MAIN_TABS", "iDevice=" + selectedDevice + " mWiFiBT.aiArrayAdapterDevice.size()=" + MainTabFragment.mWiFiBT.deviceIndexes.size());
    }

    /**
     * Shows the live event log for the selected device. A timer polls "/ctrl?event=0" while the
     * dialog is showing and the screen is visible, moves pendingEventRows into eventLog, and
     * reloads the table unless paused. It stops on the first tick after the dialog is dismissed.
     */
    public void showEventMonitor() {
        if (selectedDevice == -1 || selectedDevice >= MainTabFragment.mWiFiBT.devices.size()) {
            AppHelper.showMessageDialog(context, "" , "NO DEVICE...");
            return;
        }
        // Flags shared with the listeners: [0] log style, [1] pause, [2] keep horizontal scroll.
        final boolean[] bMonitor = new boolean[] {false, false, false,};
        final FrameLayout mainLayout = new FrameLayout(context);
        String title = "Event Monitor. Device Name:\n" + MainTabFragment.mWiFiBT.devices.get(selectedDevice).name;
        AlertDialog.Builder builder = new AlertDialog.Builder(
                new ContextThemeWrapper(context, R.style.AlertDialogCustom3));
        builder.setView(mainLayout);
        builder.setTitle(title);
        builder.setNegativeButton(R.string.text_button_clear_log, null);
        builder.setNeutralButton(R.string.help_info_sign, null);
        builder.setPositiveButton(R.string.text_button_ok, null);
        final AlertDialog monitor = builder.create();
        monitor.getLayoutInflater().inflate(R.layout.web_view, mainLayout);
        CheckBox checkStyle = (CheckBox) mainLayout.findViewById(R.id.check0);
        checkStyle.setText("Log Style");
        checkStyle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                bMonitor[0] = b;
            }
        });
        CheckBox checkPause = (CheckBox) mainLayout.findViewById(R.id.check1);
        checkPause.setText("Pause");
        checkPause.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                bMonitor[1] = b;
            }
        });
        CheckBox checkScroll = (CheckBox) mainLayout.findViewById(R.id.check2);
        checkScroll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                bMonitor[2] = b;
            }
        });
        mainLayout.findViewById(R.id.layout).setVisibility(View.VISIBLE);
        // The log-style option is hidden here because the event table always appends.
        mainLayout.findViewById(R.id.check0).setVisibility(View.GONE);
        final int[] iScrollX0 = {0};
        final WebView view = (WebView) mainLayout.findViewById(R.id.webview1);
        view.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view2, String url) {
                // Restores the horizontal scroll saved before the reload, since loadData resets
                // the page position.
                if (bMonitor[2]) view2.scrollTo(iScrollX0[0], view2.getScrollY());
            }
        });
        CountDownTimer timer0 = new CountDownTimer(2000, 20) {
            @Override
            public void onTick() {
                Log.i("MAIN_TABS", "onTick() ShowEventMonitor");
                if (!monitor.isShowing()) {
                    this.cancel();
                } else {
                    if (bVisible) {
                        if (MainTabFragment.mWiFiBT != null) MainTabFragment.mWiFiBT.sendTcpRequest(selectedDevice, "/ctrl?event=0");
                    }
                    if (pendingEventRows.length() > 0) {
                        eventLog = eventLog + pendingEventRows;
                        // While paused, rows still pile up in eventLog and appear on the next
                        // unpaused reload.
                        if (!bMonitor[1]) {
                            iScrollX0[0] = view.getScrollX();
                            view.loadData("<style>table,th,td{border: 1px solid blue;text-align: center;border-collapse: collapse;}</style><table><tr><th>Source</th><th>Event</th><th>Action</th><th>Command or Name</th></tr>"
                                            + eventLog + "</table>"
                                            , "text/html; charset=UTF-8", null);
                        }
                        pendingEventRows = "";
                    }
                }
            }

            @Override
            public void onFinish() { }
        };
        timer0.start();
        monitor.show();
        Button button = monitor.getButton(DialogInterface.BUTTON_POSITIVE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                monitor.dismiss();
            }
        });
        button = monitor.getButton(DialogInterface.BUTTON_NEGATIVE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears the stored log as well as the view, so old rows do not return on the next
                // reload.
                eventLog = "";
                WebView webView = (WebView) mainLayout.findViewById(R.id.webview1);
                webView.loadData("", "text/html; charset=UTF-8", null);
            }
        });
        button = monitor.getButton(DialogInterface.BUTTON_NEUTRAL);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppHelper.showLocalizedDialog(context,  new String[] {"text_help_event_monitor"} ,
                        0 , R.string.help_quick_title );
            }
        });
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void showStatusMonitor() {
        if (selectedDevice == -1 || selectedDevice >= MainTabFragment.mWiFiBT.devices.size()) {
            AppHelper.showMessageDialog(context, "", "NO DEVICE...");
            return;
        }
        // Counts consecutive ticks without a new status row; any new row resets it to 0.
        final int[] count = {0};
        final boolean[] bMonitor = new boolean[] {false, false, false,};
        final FrameLayout mainLayout = new FrameLayout(context);
        String title = "Status Monitor. Device Name:\n" + MainTabFragment.mWiFiBT.devices.get(selectedDevice).name;
        AlertDialog.Builder builder = new AlertDialog.Builder(
                new ContextThemeWrapper(context, R.style.AlertDialogCustom3));
        builder.setView(mainLayout);
        builder.setTitle(title);
        builder.setNegativeButton(R.string.text_button_clear_log, null);
        builder.setNeutralButton(R.string.help_info_sign, null);
        builder.setPositiveButton(R.string.text_button_ok, null);
        final AlertDialog monitor = builder.create();
        monitor.getLayoutInflater().inflate(R.layout.web_view, mainLayout);
        WebView devicesView = (WebView) mainLayout.findViewById(R.id.webview0);
        devicesView.loadData(MainTabFragment.mWiFiBT.buildDevicesHtml(selectedDevice), "text/html; charset=UTF-8", null);
        CheckBox checkStyle = (CheckBox) mainLayout.findViewById(R.id.check0);
        checkStyle.setText("Log Style");
        checkStyle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                bMonitor[0] = b;
            }
        });
        CheckBox checkPause = (CheckBox) mainLayout.findViewById(R.id.check1);
        checkPause.setText("Pause");
        checkPause.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                bMonitor[1] = b;
            }
        });
        CheckBox checkScroll = (CheckBox) mainLayout.findViewById(R.id.check2);
        checkScroll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                bMonitor[2] = b;
            }
        });
        mainLayout.findViewById(R.id.layout).setVisibility(View.VISIBLE);
        final int[] iScrollX0 = {0};
        final WebView view = (WebView) mainLayout.findViewById(R.id.webview1);
        view.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                if (bMonitor[2]) view.scrollTo(iScrollX0[0], view.getScrollY());
            }
        });
        view.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
            }
        });

        CountDownTimer timer0 = new CountDownTimer(5000, 100) {
            @Override
            public void onTick() {
                Log.i("MAIN_TABS", "onTick() ShowStatusMonitor");
                if (!monitor.isShowing()) this.cancel();
                if (statusRow.length() > 0) {
                    count[0] = 0;
                    // Log style appends each new row to the table; otherwise only the newest row
                    // is shown.
                    statusRows = bMonitor[0] ? statusRows + statusRow : statusRow;
                    if (!bMonitor[1]) {
                        iScrollX0[0] = view.getScrollX();
                        view.loadData(statusHeader + statusRows + "</table>"
                                      , "text/html; charset=UTF-8", null);
                    }
                    statusRow = "";
                } else {
                    count[0]++;
                    if (count[0] > 3) {
                        view.loadData("NO CONNECTION!!!", "text/html; charset=UTF-8", null);
                    }
                }
            }

            @Override
            public void onFinish() { }
        };
        timer0.start();

        monitor.show();
        Button button = monitor.getButton(DialogInterface.BUTTON_POSITIVE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                monitor.dismiss();
            }
        });
        button = monitor.getButton(DialogInterface.BUTTON_NEGATIVE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                statusRows = "";
                WebView webView = (WebView) mainLayout.findViewById(R.id.webview1);
                webView.loadData("", "text/html; charset=UTF-8", null);
            }
        });
        button = monitor.getButton(DialogInterface.BUTTON_NEUTRAL);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppHelper.showLocalizedDialog(context,  new String[] {"text_help_status_monitor"} ,
                        0 , R.string.help_quick_title );
            }
        });
    }

    /**
     * Binds the main layout: loads colours, wires the toolbar buttons and device spinner, starts a
     * timer that waits for a device, and hands the view to statusBridge. Modes 1 and 4 render at
     * once, while mode 0 renders once a device is selected.
     */
    public void bindView(View view) {
        rootView = view;
        // Each colour is forced opaque after loading, as in the edit dialogs.
        backgroundColors[0] = AppHelper.getIntPref(context, "BACKGROUND_COLOR0", 0xFFE419);
        backgroundColors[0] = backgroundColors[0] & 0x00ffffff | 0xff000000;
        backgroundColors[1] = AppHelper.getIntPref(context, "BACKGROUND_COLOR1", 0xFFE419);
        backgroundColors[1] = backgroundColors[1] & 0x00ffffff | 0xff000000;
        backgroundColors[2] = AppHelper.getIntPref(context, "FOREGROUND_COLOR0", 0xFF000000);
        backgroundColors[2] = backgroundColors[2] & 0x00ffffff | 0xff000000;
        backgroundIndex = 0;
        rootView.setBackgroundColor(backgroundColors[backgroundIndex]);

        rootView.findViewById(R.id.buttonPlus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In the picker, plus opens a document chooser instead of adding an empty row;
                // fileText is cleared so a stale file is not parsed into the new row.
                if (screenMode == 4) {
                    fileText = "";
                    FileHelper.openDocument(context, 41);
                    return;
                }
                updateRowPointer(TabsController.this);
                refreshView();
            }
        });

        rootView.findViewById(R.id.buttonMinus).setOnClickListener(new View
                .OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.AlertDialogCustom));
                String title = context.getString(R.string.text_warning);
                builder.setTitle(title);
                title = context.getString(R.string.text_delete_row);
                builder.setMessage(title);
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Position -1 with mode 0 tells moveRow to delete the last row; the view
                        // is redrawn only when the list changed.
                        if (moveRow(TabsController.this,-1, 0)) refreshView();
                    }
                };
                builder.setPositiveButton(R.string.text_button_yes, l);
                builder.setNegativeButton(R.string.text_button_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });
                builder.show();
            }
        });
        rootView.findViewById(R.id.buttonUpdate).setOnClickListener(new View
                .OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        rootView.findViewById(R.id.button0).setOnClickListener(new View
                .OnClickListener() {
            @Override
            public void onClick(View view) {
                sendTimeInfo();
            }
        });
        rootView.findViewById(R.id.button1).setOnClickListener(new View
                .OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        rootView.findViewById(R.id.buttonEdit).setOnClickListener(new View
                .OnClickListener() {
            @Override
            public void onClick(View view) {
                // Broadcast rather than a direct call so every registered mode-0 controller
                // switches to edit mode.
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("EDIT_MODE").putExtra("edit", 1));
            }
        });

        rootView.findViewById(R.id.buttonSettings).setOnClickListener(new View
                .OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        spinnerDev = (Spinner) rootView.findViewById(R.id.spinnerDev);
        updateBtn = (Button) rootView.findViewById(R.id.buttonUPD);
        updateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                MainTabFragment.mWiFiBT.checkFirmwareUpdates(0);
                resetAndRefresh();
                // Refreshes once now and once more on the timer's first tick, giving the firmware
                // check time to change the device list.
                CountDownTimer timeUpdate = new CountDownTimer(2000) {
                    @Override
                    public void onTick() {
                        this.cancel();
                        resetAndRefresh();
                    }

                    @Override
                    public void onFinish() {}
                };
                timeUpdate.start();
            }
        });
        // Retries the device list while visible until a device is selected, then stops itself and
        // draws the screen.
        CountDownTimer timeUpdate = new CountDownTimer(2000, 500) {
            @Override
            public void onTick() {
                if (bVisible) {
                    Log.i("MAIN_TABS", "!!!!!!!!!!!!!!!!!!!!!!! " + keyPrefix);
                    if (MainTabFragment.mWiFiBT != null) {
                        refreshDeviceList();
                        if (selectedDevice != -1) {
                            this.cancel();
                            refreshView();
                        }
                    }
                }
            }
            @Override
            public void onFinish() {}
        };
        timeUpdate.start();
        spinnerDev.setPrompt("Select Device:");
        spinnerDev.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Called when another device is selected
            @Override
            public void onItemSelected(AdapterView<?> adapter,
                                       View v, int position, long id) {
                // Spinner positions map to device indexes through deviceIndexes; an empty list
                // leaves selectedDevice at -1.
                int pos = spinnerDev.getSelectedItemPosition();
                selectedDevice = -1;
                if (MainTabFragment.mWiFiBT.deviceIndexes.size() > 0) {
                    selectedDevice = MainTabFragment.mWiFiBT.deviceIndexes.get(pos);
                    // The tab stores its device by MAC so refreshDeviceList can restore it after a
                    // restart.
                    AppHelper.setStringPref(context, keyPrefix + "MAC", MainTabFragment.mWiFiBT.devices.get(selectedDevice).mac);
                    resetLogsIfDeviceChanged();
                    refreshView();
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {}
        });
        // The receiver's "info" branch needs these; until this runs, status replies are dropped.
        statusBridge.context = context;
        statusBridge.view = rootView;
        if (screenMode == 1 || screenMode == 4) {
            refreshView();
        }
        AppHelper.setupHelpButtons(context, rootView, "help_main_tabs_button");
        AppHelper.checkExpiration(context);
    }

    /**
     * Redraws the screen. Modes 1 and 4 delegate to populateElements. Mode 0 builds one row of
     * native controls per row number, with editing tools in edit mode, and in the same pass
     * rebuilds the html page and the configData string and applies any pending apply-to-all.
     * Without a device, or with an unconfigured device, only an info text is shown.
     */
    public void refreshView() {
        // Only the RGB part goes into the CSS hex colour, e.g. 0xFF12AB34 gives "#12AB34".
        final String bgColor = String.format("#%06X", backgroundColors[0] & 0x00FFFFFF);
        String name = "";
        if (selectedDevice == -1) {
            name = "";
        } else {
            name = MainTabFragment.mWiFiBT.devices.get(selectedDevice).name;
        }
        html = "<body style='background-color:" + bgColor + "'>";
        // Styles for the toggle switches in the HTML page: a rounded slider that moves right and
        // shows the 'on' label when the checkbox is checked.
        html = html + "<style>\n" +
                ".switch {\n" +
                "position: relative;\n" +
                "display: inline-block;\n" +
                "width: 82px;\n" +
                "height: 26px;}\n" +
                ".switch input {display:none;}\n" +
                ".slider {\n" +
                "position: absolute;\n" +
                "cursor: pointer;\n" +
                "top: 0;\n" +
                "left: 0;\n" +
                "right: 0;\n" +
                "bottom: 0;\n" +
                "background-color: #ca2222;\n" +
                "-webkit-transition: .4s;\n" +
                "transition: .4s;}\n" +
                ".slider:before {\n" +
                "position: absolute;\n" +
                "content: '';\n" +
                "height: 18px;\n" +
                "width: 18px;\n" +
                "left: 4px;\n" +
                "bottom: 4px;\n" +
                "background-color: white;\n" +
                "-webkit-transition: .4s;\n" +
                "transition: .4s;}\n" +
                "input:checked + .slider {\n" +
                "background-color: #2ab934;}\n" +
                "input:focus + .slider {\n" +
                "box-shadow: 0 0 1px #2196F3;}\n" +
                "input:checked + .slider:before {\n" +
                "-webkit-transform: translateX(55px);\n" +
                "-ms-transform: translateX(55px);\n" +
                "transform: translateX(55px);}\n" +
                ".on{\n" +
                "display: none;}\n" +
                ".on, .off{\n" +
                "color: white;\n" +
                "position: absolute;\n" +
                "transform: translate(-50%,-50%);\n" +
                "top: 50%;\n" +
                "left: 50%;\n" +
                "font-size: 10px;\n" +
                "font-family: Verdana, sans-serif;}\n" +
                "input:checked+ .slider .on\n{display: block;}\n" +
                "input:checked + .slider .off\n{display: none;}\n" +
                ".slider.round {\n" +
                "border-radius: 26px;}\n" +
                ".slider.round:before {\n" +
                "border-radius: 50%;}\n" +
                "</style>\n" +
                "<h1>" + AppHelper.getAppName(context) + "</h1>Device: " + name + "<br><p id='audio'></p>";
        uploadState = 3;

        // Edit mode shows the editing bar and hides the player buttons; normal mode shows the
        // device bar unless NO_SHOW_DEVICES_LIST is set, and never in mode 4.
        if (editMode) {
            rootView.findViewById(R.id.layoutEditBelow).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.layoutButtonsBelow).setVisibility(View.GONE);
            rootView.findViewById(R.id.layoutButtonsUpperPlayer).setVisibility(View.GONE);
        } else {
            rootView.findViewById(R.id.layoutEditBelow).setVisibility(View.GONE);
            if (screenMode != 4) {
                if (AppHelper.getIntPref(context, "NO_SHOW_DEVICES_LIST") == 0) {
                    rootView.findViewById(R.id.layoutButtonsUpperPlayer).setVisibility(View.VISIBLE);
                    rootView.findViewById(R.id.layoutDev).setVisibility(View.VISIBLE);
                }
            }
        }
        if (screenMode == 1 || screenMode == 4) {
            populateElements();
            return;
        }

        Button button = (Button) rootView.findViewById(R.id.buttonUpper0);
        if (editMode) {
            rootView.findViewById(R.id.layoutUpper0).setVisibility(View.VISIBLE);
            button.setText("Exit Edit Mode");
            button.setOnClickListener(new View
                    .OnClickListener() {
                @Override
                public void onClick(View view) {
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("EDIT_MODE").putExtra("edit", 0));
                }
            });
            rootView.findViewById(R.id.buttonUpper1).setOnClickListener(new View
                    .OnClickListener() {
                @Override
                public void onClick(View view) {
                    // edit 2 makes the receiver leave edit mode, redraw and send the freshly built
                    // page to the device.
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("EDIT_MODE").putExtra("edit", 2));
                }
            });
        } else {
            rootView.findViewById(R.id.layoutUpper0).setVisibility(View.GONE);
        }
        Log.i("MAIN_TABS", "SetInflate " + "bEdit=" + editMode);
        final String[] elements = loadElementRows(context, keyPrefix);
        int iElements = (elements == null) ? 0 : elements.length;
        // The delete-row button is shown only when there is at least one row.
        if (editMode) {
            View buttonMinus = rootView.findViewById(R.id.buttonMinus);
            if (iElements > 0) {
                buttonMinus.setVisibility(View.VISIBLE);
            } else {
                buttonMinus.setVisibility(View.GONE);
            }
        }

        LinearLayout.LayoutParams layoutParamsMain = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParamsMain.gravity = Gravity.CENTER;
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        LinearLayout.LayoutParams layoutButtonParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutButtonParams.gravity = Gravity.CENTER;
        LinearLayout mainLayout = (LinearLayout) rootView.findViewById(R.id.layoutSetElement);
        // Every redraw starts from an empty container, so all listeners below are recreated each
        // time.
        mainLayout.removeAllViews();
        if (selectedDevice == -1) {
            showInfoText("Waiting for connection..");
            return;
        }
        if (MainTabFragment.mWiFiBT.devices.get(selectedDevice).configState == -1) {
            showInfoText("Connection is OK, but upload configuration is needed.\nGo to 'Main Menu' -> 'ESP32 Settings' -> \u2018GET CONFIG\u2019");
            return;
        }
        // With uploadState 1 outside edit mode nothing is drawn and a status request is sent
        // instead.
        if (!editMode && uploadState == 1) {
            showInfoText("Waiting for connection...");
            sendTimeInfo();
            return;
        }
        showInfoText("");
        // The arrays below are indexed by row number, not position, so they are sized by the
        // largest row number; e.g. rows "0,5,2" give a size of 6. The scan stops at the first
        // empty entry, like the drawing loop.
        int iMaxRow = 0;
        for (int iEl = 0; iEl < iElements && elements[iEl].length() != 0; iEl++) {
            int iRNumber = AppHelper.parseIntOrSentinel(elements[iEl]);
            if (iMaxRow < iRNumber) iMaxRow = iRNumber;
        }
        final int[][] confirmFlags = new int[iMaxRow + 1][];
        final int[][] paramValues = new int[iMaxRow + 1][];
        // configData begins with the device name, a SEP_FIELD, the positions 0 to n-1 joined by
        // SEP_COMMA, and a SEP_RECORD; one record per element follows.
        configData = name + FirmwareUpdater.SEP_FIELD;
        for (int iEl = 0; iEl < iElements; iEl++) {
            if (iEl > 0) configData = configData + FirmwareUpdater.SEP_COMMA;
            configData = configData + iEl;
        }
        configData = configData + FirmwareUpdater.SEP_RECORD;
        for (int iEl = 0; iEl < iElements && elements[iEl].length() != 0; iEl++) {
            final int iRNumber = AppHelper.parseIntOrSentinel(elements[iEl]);
            final int iRc = iEl;
            LinearLayout linearLayoutCol = new LinearLayout(context);
            int columns = AppHelper.getIntPref(context, keyPrefix + "NUM_COL" + iRNumber);
            // A row with no stored column count is raised through incrementCounter before the
            // columns are drawn.
            if (columns == 0) columns = AppHelper.incrementCounter(context, keyPrefix + "NUM_COL" + iRNumber);
            if (editMode) {
                // Each row gets an edit toolbar: column count, plus to add a column, minus to
                // delete the row after confirmation, and UP/DOWN to move it one position.
                LinearLayout editLayout = (LinearLayout) View.inflate(context, R.layout.element_control_edit, null);
                ((TextView) editLayout.findViewById(R.id.text0)).setText(String.valueOf(columns));
                editLayout.findViewById(R.id.buttonPlus).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AppHelper.incrementCounter(context, keyPrefix + "NUM_COL" + iRNumber);
                        refreshView();
                    }
                });
                editLayout.findViewById(R.id.buttonMinus).setOnClickListener(new DeleteConfirmClickListener(this, iRNumber, iEl));
                ((Button) editLayout.findViewById(R.id.buttonUP)).setOnClickListener(new View
                        .OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // moveRow with 1 swaps the row with the one above it, and with -1 with the
                        // one below.
                        if (moveRow(TabsController.this, iRc, 1)) refreshView();
                    }
                });
                ((Button) editLayout.findViewById(R.id.buttonDOWN)).setOnClickListener(new View
                        .OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (moveRow(TabsController.this, iRc, -1)) refreshView();
                    }
                });
                mainLayout.addView(editLayout);
            }
            linearLayoutCol.addView(new Space(context), layoutParams);
            confirmFlags[iRNumber] = new int[columns];
            paramValues[iRNumber] = new int[columns];
            for (int iColumn = 0; iColumn < columns; iColumn++) {
                final int iCol = iColumn;
                // Suffix shared by every preference of this element, e.g. row 2 column 1 gives
                // "2NUM1".
                String elementKey = iRNumber + "NUM" + iColumn;
                String text = AppHelper.getStringPref(context, keyPrefix + "NAME" + elementKey, defaultNames[0]);
                int iWidthIndex = AppHelper.getIntPref(context, keyPrefix + "WIDTH" + elementKey);
                // getArrayValue turns the stored index into the array's value, which is used as dp
                // for width and height and as sp for text size.
                int iWidth = AppHelper.getArrayValue(context, keyPrefix + "WIDTH" + elementKey, R.array.width, 0);
                int iSizeIndex = AppHelper.getIntPref(context, keyPrefix + "SIZE" + elementKey);
                int iSize = AppHelper.getArrayValue(context, keyPrefix + "SIZE" + elementKey, R.array.text_size, 4);
                int iHeightIndex = AppHelper.getIntPref(context, keyPrefix + "HEIGHT" + elementKey);
                int iHeight = AppHelper.getArrayValue(context, keyPrefix + "HEIGHT" + elementKey, R.array.height, 0);
                elementType = AppHelper.getIntPref(context, keyPrefix + "TYPE_BUTTON_SWITCH" + elementKey);
                int iDefaultColor = 0xff00ff00;
                // Sensors default to a light blue without alpha, other elements to opaque green;
                // the same default is compared against below.
                if (elementType == 2) iDefaultColor = 0x99EAFF;
                int iColorStored = AppHelper.getIntPref(context, keyPrefix + "COLOR" + elementKey, iDefaultColor);
                final int iColor = 0xffffff & iColorStored | 0xff000000;
                // Colours equal to the default, or negative because their alpha bit is set, are
                // left out of configData; e.g. a stored 0x00FF0000 is written as "ff0000".
                if (iColorStored == iDefaultColor) iColorStored = 0;
                String sColors;
                if (iColorStored > 0) {
                    sColors = Integer.toString(iColorStored, 16);
                } else {
                    sColors = "";
                }
                int iTextColorStored = AppHelper.getIntPref(context, keyPrefix + "COLOR_TEXT" + elementKey, 0xff000000);
                int iTextColor = 0xffffff & iTextColorStored | 0xff000000;
                // The text colour is added after SEP_COLON only when it is not the default opaque
                // black and is positive.
                if (iTextColorStored == 0xff000000) iTextColorStored = 0;
                if (iTextColorStored > 0) {
                    sColors = sColors + FirmwareUpdater.SEP_COLON + Integer.toString(iTextColorStored, 16);
                }
                String sActionOn = AppHelper.getStringPref(context, keyPrefix + "ACTION_ON" + elementKey);
                String sActionOff = AppHelper.getStringPref(context, keyPrefix + "ACTION_OFF" + elementKey);
                int iParamCheck = AppHelper.getIntPref(context, keyPrefix + "PARAM_CHECK" + elementKey);
                final int iParamRadio = AppHelper.getIntPref(context, keyPrefix + "PARAM_RADIO" + elementKey);
                String sParamValue = AppHelper.getStringPref(context, keyPrefix + "PARAM_VALUE" + elementKey);
                String sParamValueOff = AppHelper.getStringPref(context, keyPrefix + "PARAM_VALUE_ACTION_OFF" + elementKey);
                final int iMin = AppHelper.getIntPref(context, keyPrefix + "PARAM_MIN" + elementKey, 0);
                final int iMax = AppHelper.getIntPref(context, keyPrefix + "PARAM_MAX" + elementKey, 0);
                final int iStep = AppHelper.getIntPref(context, keyPrefix + "PARAM_STEP" + elementKey, 1);
                String sParam = AppHelper.getStringPref(context, keyPrefix + "PARAM" + elementKey);
                // Width index alone when height and size are both 0, otherwise width, height and
                // size joined by SEP_COLON, e.g. "2" or "2:0:3".
                String sSizes = String.valueOf(iWidthIndex);
                if (iSizeIndex > 0 || iHeightIndex > 0) {
                    sSizes = sSizes + FirmwareUpdater.SEP_COLON + iHeightIndex + FirmwareUpdater.SEP_COLON + iSizeIndex;
                }
                configData = configData + iEl + FirmwareUpdater.SEP_FIELD + text + FirmwareUpdater.SEP_FIELD + sSizes
                        + FirmwareUpdater.SEP_FIELD + sColors + FirmwareUpdater.SEP_FIELD;
                // Sensor record: sensor position, the "_sen_" marker, min/max flag, min/max size
                // index and raw flag, separated by SEP_FIELD.
                if (elementType == 2) {
                    int iSensor = AppHelper.getIntPref(context, keyPrefix + "ACTION_SENSOR" + elementKey);
                    int iSensorMinMax = AppHelper.getIntPref(context, keyPrefix + "SENSOR_MIN_MAX" + elementKey, 1);
                    int iSensorMinMaxSize = AppHelper.getIntPref(context, keyPrefix + "SENSOR_MIN_MAX_SIZE" + elementKey, 3);
                    int iSensorRaw = AppHelper.getIntPref(context, keyPrefix + "SENSOR_RAW" + elementKey);
                    configData = configData + iSensor + FirmwareUpdater.SEP_FIELD + "_sen_" + FirmwareUpdater.SEP_FIELD + iSensorMinMax
                            + FirmwareUpdater.SEP_FIELD + iSensorMinMaxSize + FirmwareUpdater.SEP_FIELD + iSensorRaw;
                } else {
                    // Key records start with the ON URL; with a parameter, radio 3 appends its
                    // fixed value, while other radios append "_p_", the radio, and (when a current
                    // value exists) the value, min, max and step.
                    configData = configData + sActionOn;
                    if (elementType != 1) {
                        if (iParamCheck > 0) {
                            if (iParamRadio == 3) {
                                configData = configData + FirmwareUpdater.SEP_FIELD + sParamValue;
                            } else {
                                configData = configData + FirmwareUpdater.SEP_FIELD + "_p_" + FirmwareUpdater.SEP_FIELD + iParamRadio;
                                if (sParam.length() > 0) {
                                    configData = configData + FirmwareUpdater.SEP_FIELD + sParam + FirmwareUpdater.SEP_FIELD + iMin
                                            + FirmwareUpdater.SEP_FIELD + iMax + FirmwareUpdater.SEP_FIELD + iStep;
                                }
                            }
                        }
                    } else {
                        // Switch records add "_sw_" and the OFF URL, plus the ON and OFF values
                        // when the parameter is enabled.
                        configData = configData + FirmwareUpdater.SEP_FIELD + "_sw_" + FirmwareUpdater.SEP_FIELD + sActionOff;
                        if (iParamCheck > 0) {
                            configData = configData + FirmwareUpdater.SEP_FIELD + sParamValue + FirmwareUpdater.SEP_FIELD + sParamValueOff;
                        }
                    }
                }
                configData = configData + FirmwareUpdater.SEP_RECORD;
                final LinearLayout elementLayout = (LinearLayout) View.inflate(context, R.layout.element_control, null);
                final Button mainButton = (Button) elementLayout.findViewById(R.id.buttonMain);
                final Switch switch0 = (Switch) elementLayout.findViewById(R.id.switch0);
                Button buttonPlus = (Button) elementLayout.findViewById(R.id.buttonPlus);
                Button buttonMinus = (Button) elementLayout.findViewById(R.id.buttonMinus);
                // Writes any pending apply-to-all values into this element's preferences; the
                // values drawn here were read before this call.
                applyToAll(iRNumber, iColumn);
                LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                // An array value of 0 keeps wrap-content; positive values are converted from dp to
                // pixels.
                if (iHeight > 0) buttonParams.height = AppHelper.dpToPx(iHeight);
                if (iWidth > 0) buttonParams.width = AppHelper.dpToPx(iWidth);
                if (elementType == 1) {
                    elementLayout.findViewById(R.id.layoutButton).setVisibility(View.GONE);
                    switch0.setVisibility(View.VISIBLE);
                    switch0.setText(text);
                    switch0.setBackgroundColor(iColor);
                    switch0.setTextColor(iTextColor);
                    switch0.setLayoutParams(buttonParams);
                    switch0.setTextSize(iSize);
                    // With uploadState 2 and a value other than -1000, that value sets the switch
                    // and is saved; otherwise the saved state "1" means checked.
                    if (uploadState == 2 && paramValues[iRNumber][iColumn] != -1000) {
                        switch0.setChecked(paramValues[iRNumber][iColumn] > 0);
                        AppHelper.setStringPref(context, keyPrefix + "PARAM" + elementKey, switch0.isChecked() ? "1" : "0");
                    } else {
                        switch0.setChecked(AppHelper.getStringPref(context, keyPrefix + "PARAM" + elementKey).equals("1"));
                    }
                } else {
                    elementLayout.findViewById(R.id.layoutButton).setVisibility(View.VISIBLE);
                    switch0.setVisibility(View.GONE);
                    mainButton.setText(text);
                    mainButton.setBackgroundColor(iColor);
                    mainButton.setTextColor(iTextColor);
                    mainButton.setLayoutParams(buttonParams);
                    mainButton.setTextSize(iSize);
                }
                int iConfirm = confirmFlags[iRNumber][iColumn];
                String sAction = AppHelper.getStringPref(context, keyPrefix + "ACTION_ON" + elementKey);
                String sValue = AppHelper.getStringPref(context, keyPrefix + "PARAM_VALUE" + elementKey);
                String sCtrl = "";
                boolean bCtrl = true;
                // Elements with an adjustable parameter (any radio except 3) get no HTML control;
                // radio 3 appends its fixed value to the action, e.g. "/ctrl?c=1" and "50" give
                // "'/ctrl?c=1|50'".
                if (AppHelper.getIntPref(context, keyPrefix + "PARAM_CHECK" + elementKey) > 0) {
                    if (AppHelper.getIntPref(context, keyPrefix + "PARAM_RADIO" + elementKey) != 3) bCtrl = false;
                } else {
                    sValue = "";
                }
                if (bCtrl) {
                    if (sValue.length() > 0) sAction = sAction + "|" + sValue;
                    // A trailing ",1" makes the page's Ctrl ask "Are you sure?" before sending.
                    if (iConfirm == 1) {
                        sCtrl = "'" + sAction + "',1";
                    } else {
                        sCtrl = "'" + sAction + "'";
                    }
                }
                if (sCtrl.length() > 0) {
                    if (elementType == 1) {
                        html = html + "<label class='switch'><input type='checkbox' onClick=\"this.checked?Ctrl(" + sCtrl
                                + "):Ctrl('" + sActionOff + "')\"><div class='slider round'><b><span class='on'>" + text
                                + "</span><span class='off'>" + text + "</span></b></div></label>";
                    } else {
                        String sButtonColor = String.format("#%06X", 0xffffff & iColor);
                        html = html + "<button style='background-color:" + sButtonColor + ";font-size:24px' onClick=\"Ctrl(" + sCtrl
                                + ")\">" + text + "</button>";
                    }
                }
                // Shows the value editor: radio 0 is horizontal with the buttons labelled "-" then
                // "+", radio 1 is vertical with "+" then "-", radio 2 uses edit0, and radio 4 uses
                // edit1 for free text; the click handlers below swap their direction for radio 0
                // to match the labels.
                if (iParamCheck > 0 && iParamRadio != 3) {
                    LinearLayout layoutElement = (LinearLayout) elementLayout.findViewById(R.id.layoutElement);
                    layoutElement.setVisibility(View.VISIBLE);
                    TextView textValue = (TextView) elementLayout.findViewById(R.id.text0);
                    // Radios 0 and 1 show the numeric value, either the value supplied with
                    // uploadState 2 or the saved one (default "1").
                    if (iParamRadio < 2) {
                        if (uploadState == 2 && paramValues[iRNumber][iColumn] != -1000) {
                            textValue.setText(String.valueOf(paramValues[iRNumber][iColumn]));
                            AppHelper.setStringPref(context, keyPrefix + "PARAM" + elementKey, String.valueOf(paramValues[iRNumber][iColumn]));
                        } else {
                            textValue.setText(AppHelper.getStringPref(context, keyPrefix + "PARAM" + elementKey, String.valueOf(1)));
                        }
                        textValue.setVisibility(View.VISIBLE);
                    }
                    if (iParamRadio == 0) {
                        layoutElement.setOrientation(LinearLayout.HORIZONTAL);
                        buttonPlus.setText("-");
                        buttonMinus.setText("+");
                    } else if (iParamRadio == 1) {
                        layoutElement.setOrientation(LinearLayout.VERTICAL);
                        buttonPlus.setText("+");
                        buttonMinus.setText("-");
                    } else if (iParamRadio == 2) {
                        layoutElement.setOrientation(LinearLayout.HORIZONTAL);
                        EditText editValue = (EditText) elementLayout.findViewById(R.id.edit0);
                        editValue.setText(AppHelper.getStringPref(context, keyPrefix + "PARAM" + elementKey, String.valueOf(1)));
                        editValue.setVisibility(View.VISIBLE);
                        buttonPlus.setVisibility(View.GONE);
                        buttonMinus.setVisibility(View.GONE);
                    } else if (iParamRadio == 4) {
                        layoutElement.setOrientation(LinearLayout.HORIZONTAL);
                        EditText editValue = (EditText) elementLayout.findViewById(R.id.edit1);
                        editValue.setText(AppHelper.getStringPref(context, keyPrefix + "PARAM" + elementKey));
                        editValue.setVisibility(View.VISIBLE);
                        buttonPlus.setVisibility(View.GONE);
                        buttonMinus.setVisibility(View.GONE);
                    }
                } else {
                    elementLayout.findViewById(R.id.layoutElement).setVisibility(View.GONE);
                }
                // Highlight the button while it is pressed
                mainButton.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        int color;
                        // Paints the button white (-1) while it is pressed and restores its colour
                        // on release or cancel; returning false lets the normal click still run.
                        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                            color = iColor;
                        } else {
                            if (event.getAction() != MotionEvent.ACTION_DOWN) {
                                return false;
                            }
                            color = -1;
                        }
                        mainButton.setBackgroundColor(color);
                        return false;
                    }
                });
                mainButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Sets the shared element position first because the edit dialog and
                        // applyElementAction both build their keys from it.
                        elementRow = iRNumber;
                        elementColumn = iCol;
                        if (editMode) {
                            showEditElementDialog();
                        } else {
                            applyElementAction(TabsController.this, elementLayout, iMin, iMax, true, confirmFlags[elementRow][elementColumn]);
                        }
                    }
                });
                switch0.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        elementRow = iRNumber;
                        elementColumn = iCol;
                        if (editMode) {
                            // In edit mode a tap opens the editor and leaves the switch unchecked
                            // instead of toggling it.
                            switch0.setChecked(false);
                            showEditElementDialog();
                        } else {
                            // The new state is saved before sending, and the ON or OFF action is
                            // chosen by the state after the tap.
                            AppHelper.setStringPref(context, keyPrefix + "PARAM" + iRNumber + "NUM" + iCol, switch0.isChecked() ? "1" : "0");
                            applyElementAction(TabsController.this, elementLayout, iMin, iMax, switch0.isChecked(), confirmFlags[iRNumber][iCol]);
                        }
                    }
                });
                buttonPlus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.i("MAIN_TABS", "OnClickListener");
                        // A click also arrives when a long press is released, so cancelling here
                        // ends any repeat before the final step.
                        CountDownTimer timer = repeatTimer;
                        if (timer != null) {
                            timer.cancel();
                            repeatTimer = null;
                        }
                        if (editMode) {
                            AppHelper.showMessageDialog(context, "", "Not available in the Edit Mode");
                        } else if (iParamRadio == 0) {
                            decrementValue(elementLayout, iMin, iMax, iStep);
                        } else {
                            incrementValue(elementLayout, iMin, iMax, iStep);
                        }
                    }
                });
                // Long-press repeat uses the same direction rules as the click handlers.
                buttonPlus.setOnLongClickListener(new LongPressRepeatListener(this, iParamRadio, elementLayout, iMin, iMax, iStep));
                buttonMinus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CountDownTimer timer = repeatTimer;
                        if (timer != null) {
                            timer.cancel();
                            repeatTimer = null;
                        }
                        if (editMode) {
                            AppHelper.showMessageDialog(context, "", "Not available in the Edit Mode");
                        } else if (iParamRadio == 0) {
                            incrementValue(elementLayout, iMin, iMax, iStep);
                        } else {
                            decrementValue(elementLayout, iMin, iMax, iStep);
                        }
                    }
                });
                buttonMinus.setOnLongClickListener(new RepeatInvertedListener(this, iParamRadio, elementLayout, iMin, iMax, iStep));
                linearLayoutCol.addView(elementLayout, layoutButtonParams);
            }
            linearLayoutCol.addView(new Space(context), layoutParams);
            mainLayout.addView(linearLayoutCol, layoutParamsMain);
            html = html + "<br><br>";
            Log.i("MAIN_TABS", "linearLayout0.isShown()=" + linearLayoutCol.isShown());
        }
        // Cleared only after every element has had applyToAll, so the copy reaches all elements in
        // this pass.
        applyToAllPending = false;
    }

    /**
     * Draws the tab list (mode 1) or configuration list (mode 4) as one button per column, with
     * up/down tools in edit mode. In mode 4 an unnamed row is filled from the loaded file, and
     * clicking a row applies that configuration to the device.
     */
    public final void populateElements() {
        final String[] elements = loadElementRows(context, keyPrefix);
        int iElements = (elements == null) ? 0 : elements.length;
        Button button = (Button) rootView.findViewById(R.id.buttonUpper0);
        button.setVisibility(View.GONE);
        if (editMode) {
            View buttonMinus = rootView.findViewById(R.id.buttonMinus);
            if (iElements == 0) {
                buttonMinus.setVisibility(View.GONE);
            } else {
                buttonMinus.setVisibility(View.VISIBLE);
            }
        }
        LinearLayout.LayoutParams layoutParamsMain = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParamsMain.gravity = Gravity.CENTER;
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        LinearLayout.LayoutParams layoutButtonParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutButtonParams.gravity = Gravity.CENTER;
        LinearLayout mainLayout = (LinearLayout) rootView.findViewById(R.id.layoutSetElement);
        mainLayout.removeAllViews();
        // Stops at the first empty entry, which is what splitting an empty list yields.
        for (int iEl = 0; iEl < iElements; iEl++) {
            if (elements[iEl].length() == 0) {
                break;
            }
            final int iRNumber = AppHelper.parseIntOrSentinel(elements[iEl]);
            LinearLayout linearLayoutCol = new LinearLayout(context);
            String key = keyPrefix + "NUM_COL" + iRNumber;
            int columns = AppHelper.getIntPref(context, key);
            Log.i("MAIN_TABS", "^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^SetInflate: " + iElements + " " + iEl + " " + iRNumber + " " + columns);
            if (columns == 0) columns = AppHelper.incrementCounter(context, keyPrefix + "NUM_COL" + iRNumber);
            if (editMode) {
                // The edit toolbar reuses the element layout with the main button hidden; only the
                // column count and the up/down buttons stay visible.
                LinearLayout controlLayout = (LinearLayout) View.inflate(context, R.layout.element_control, null);
                controlLayout.findViewById(R.id.buttonMain).setVisibility(View.GONE);
                controlLayout.findViewById(R.id.layoutElement).setVisibility(View.VISIBLE);
                TextView textView = (TextView) controlLayout.findViewById(R.id.text0);
                String s = String.valueOf(columns);
                textView.setText(s);
                final int iRc = iEl;
                controlLayout.findViewById(R.id.buttonMinus).setOnClickListener(new RemoveItemClickListener(this, iRNumber, iRc));
                controlLayout.findViewById(R.id.buttonPlus).setVisibility(View.GONE);
                controlLayout.findViewById(R.id.buttonMinus).setVisibility(View.GONE);
                Button buttonUP = (Button) controlLayout.findViewById(R.id.buttonUP);
                buttonUP.setVisibility(View.VISIBLE);
                buttonUP.setOnClickListener(new View
                        .OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (moveRow(TabsController.this, iRc, 1)) refreshView();
                    }
                });
                Button buttonDOWN = (Button) controlLayout.findViewById(R.id.buttonDOWN);
                buttonDOWN.setVisibility(View.VISIBLE);
                buttonDOWN.setOnClickListener(new View
                        .OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (moveRow(TabsController.this, iRc, -1)) refreshView();
                    }
                });
                linearLayoutCol.addView(controlLayout);
            }
            linearLayoutCol.addView(new Space(context), layoutParams);
            for (int iColumn = 0; iColumn < columns; iColumn++) {
                LinearLayout controlLayout = (LinearLayout) View.inflate(context, R.layout.element_control, null);
                button = (Button) controlLayout.findViewById(R.id.buttonMain);
                int color = AppHelper.getIntPref(context, keyPrefix + "COLOR" + iRNumber + "NUM" + iColumn, 0xff00ff00);
                color = color & 0x00ffffff | 0xff000000;
                button.setBackgroundColor(color);
                String name = AppHelper.getStringPref(context, keyPrefix + "NAME" + iRNumber + "NUM" + iColumn);
                // In the picker an unnamed row takes its name from the file's fourth SEP_AMP field
                // (the part after SEP_EQUALS) and its help text from the second.
                if (screenMode == 4) {
                    if (name.length() == 0) {
                        boolean bWrongFormat = true;
                        if (fileText.length() > 0) {
                            String[] parts = fileText.split(FirmwareUpdater.SEP_AMP);
                            if (parts.length > 3) {
                                String[] p3 = parts[3].split(FirmwareUpdater.SEP_EQUALS);
                                if (p3.length == 2 && fileText.contains("global|name_str")) {
                                    name = p3[1];
                                    AppHelper.setStringPref(context, keyPrefix + "NAME" + iRNumber + "NUM" + iColumn, name);
                                    AppHelper.setStringPref(context, keyPrefix + "HELP" + iRNumber + "NUM" + iColumn, parts[1]);
                                    // The device data runs from "global|name_str" up to
                                    // "&data_tab_config&", and tab data follows that marker; 17 is
                                    // the marker's length, so the substring starts just after it.
                                    int i0 = fileText.indexOf("global|name_str");
                                    int i1 = fileText.indexOf("&data_tab_config&");
                                    if (i1 == -1) {
                                        AppHelper.setStringPref(context, keyPrefix + "DATA_ESP32" + iRNumber, fileText.substring(i0));
                                    } else {
                                        AppHelper.setStringPref(context, keyPrefix + "DATA_ESP32" + iRNumber, fileText.substring(i0, i1));
                                        AppHelper.setStringPref(context, keyPrefix + "DATA_TAB" + iRNumber, fileText.substring(i1 + 17));
                                    }
                                    bWrongFormat = false;
                                }
                            }
                        }
                        // Also shown when no file text is held, since the row stays unnamed.
                        if (bWrongFormat) AppHelper.showMessageDialog(context, "", "Wrong file data!");
                    }
                    // Rows beyond the built-in layouts are user-defined and get a translucent blue
                    // tint.
                    if (iRNumber >= RemoteDefaults.remoteLayouts.length) button.setBackgroundColor(0x400000FF);
                    if (!editMode) {
                        final Button buttonHelp = (Button) controlLayout.findViewById(R.id.buttonHelp);
                        buttonHelp.setVisibility(View.VISIBLE);
                        final int iCNumber = iColumn;
                        // Show help info and short description of the ESP32 configuration
                        buttonHelp.setOnClickListener(new View
                                .OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Help comes from the row's stored text, else from the mode's
                                // description, else from a localized text keyed by the row number.
                                String s = AppHelper.getStringPref(context,keyPrefix + "HELP" + iRNumber + "NUM" + iCNumber);
                                if (s.length() == 0) {
                                    String s0;
                                    if (ConfigSchema.modes.length > iRNumber) {
                                        s0 = ConfigSchema.modes[iRNumber][1];
                                    } else {
                                        s0 = "No discription for this user-defined configuration!";
                                        AppHelper.showMessageDialog(context, "", "No discription for this user-defined configuration!");
                                    }
                                    if (s0.length() == 0) {
                                        s = "text_help_esp32_def" + iRNumber;
                                        AppHelper.showLocalizedDialog(context,  new String[] {s} ,
                                                0 , R.string.help_quick_title );
                                    } else {
                                        AppHelper.showMessageDialog(context, "", s0);
                                    }
                                } else {
                                    AppHelper.showMessageDialog(context, "This is description of the user-defined configuration:", s);
                                }
                            }
                        });
                    }
                }
                if (name.length() == 0) {
                    // Example: mode 4 row 0 gets "Device1".
                    name = defaultNames[screenMode] + (iRNumber + 1);
                }
                button.setText(name);
                final int iIndx = iColumn;
                final int iNum = iRNumber;
                button.setOnClickListener(new View
                        .OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        elementRow = iNum;
                        elementColumn = iIndx;
                        // In mode 1 a click edits the tab; in mode 4 it applies a configuration
                        // unless edit mode is on.
                        if (screenMode == 1) {
                            showEditTabDialog();
                            return;
                        }
                        if (screenMode == 4) {
                            if (editMode) {
                                AppHelper.showMessageDialog(context, "", "No operation in the Edit Mode!");
                                return;
                            }
                            String data = AppHelper.getStringPref(context, keyPrefix + "DATA_ESP32" + elementRow);
                            // When the choice differs from the tab's last default and replacing is
                            // enabled, the tab's row list is cleared so loadElementRows rebuilds
                            // it from the new default; "BUTTON_" + lastTab + "_" is the prefix a
                            // mode-0 controller uses for that tab.
                            if (AppHelper.getIntPref(context, "LAST_DEFAULT_ESP32_CONFIGURATION_" + lastTab, -1) != elementRow) {
                                if (replaceTabButtons) {
                                    AppHelper.setIntPref(context, "LAST_DEFAULT_ESP32_CONFIGURATION_" + lastTab, elementRow);
                                    Esp32SettingsDialog.needsRefresh = true;
                                    AppHelper.setStringPref(context, keyPrefixes[0] + lastTab + "_ROW_POINTER_STRING", "");
                                    AppHelper.setIntPref(context, keyPrefixes[0] + lastTab + "_DEFAULT", elementRow);
                                }
                            }
                            // Built-in configurations are sent by index; user-defined ones send
                            // their stored data, and only if any is stored.
                            if (ConfigSchema.modes.length > elementRow) {
                                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("WEB_REQUEST").putExtra("default", elementRow));
                            } else {
                                if (data.length() > 0)
                                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("WEB_REQUEST").putExtra("data", data));
                            }
                            if (dialog != null) dialog.dismiss();
                        }
                    }
                });
                linearLayoutCol.addView(controlLayout, layoutButtonParams);
            }
            linearLayoutCol.addView(new Space(context), layoutParams);
            mainLayout.addView(linearLayoutCol, layoutParamsMain);
        }
    }

    /**
     * Static entry points the repeat listeners call for one step.
     */
    public static void adjustValueUp(TabsController tC, LinearLayout linearLayout, int iValueStart, int iValueEnd, int iStep) {
        tC.incrementValue(linearLayout, iValueStart, iValueEnd, iStep);
    }

    public static void adjustValueDown(TabsController tC, LinearLayout linearLayout, int iValueStart, int iValueEnd, int iStep) {
        tC.decrementValue(linearLayout, iValueStart, iValueEnd, iStep);
    }

    /**
     * Edits the row order list by position: 0 deletes the row at iRow (-1 meaning the last), 1
     * swaps it with the one above, and -1 with the one below. It returns whether anything changed
     * so callers redraw only then. For example "3,0,2" with position 2 and 1 becomes "3,2,0". The
     * deleted row's element preferences stay stored; deleting the only row stores an empty list,
     * which loadElementRows then refills from defaults.
     */
    public static boolean moveRow(TabsController tC, int iRow, int iPlusMinusZero) {
        boolean bHaveItems = false;
        int i, iR, iPos;
        final String rowPointerString = AppHelper.getStringPref(tC.context, tC.keyPrefix + "ROW_POINTER_STRING");
        if (rowPointerString.length() > 0) {
            final String[] elements = rowPointerString.split(",");
            final List<String> stringList = new ArrayList<String>();
            for (i=0; i<elements.length; i++) {
                stringList.add(elements[i]);
            }

            // iRow must be a valid position (or -1) for a delete, because List.remove throws
            // otherwise.
            if (iPlusMinusZero == 0) {
                if (iRow == -1) iRow = elements.length - 1;
                stringList.remove(iRow);
                bHaveItems = true;
            }
            // Swaps are skipped at the ends of the list, so the first row cannot move up and the
            // last cannot move down.
            if (iPlusMinusZero == 1 && iRow > 0) {
                iPos = iRow;
                iR = iPos - 1;
                String sStr = stringList.get(iPos);
                stringList.set(iPos, stringList.get(iR));
                stringList.set(iR, sStr);
                bHaveItems = true;
            }
            if (iPlusMinusZero == -1 && iRow < elements.length - 1) {
                iPos = iRow;
                iR = iPos + 1;
                String sStr = stringList.get(iPos);
                stringList.set(iPos, stringList.get(iR));
                stringList.set(iR, sStr);
                bHaveItems = true;
            }
            if (bHaveItems) {
                String rowPointerString_Str = TextUtils.join(",", stringList);
                AppHelper.setStringPref(tC.context, tC.keyPrefix + "ROW_POINTER_STRING", rowPointerString_Str);
                Log.i("MAIN_TABS", "!!!!!!!!!!!!!!!!!!!!!!!" + rowPointerString_Str);
            }
        }
        return bHaveItems;
    }

    /**
     * Shows a notice, remembers the last tab so the app can return to it, and relaunches on the
     * timer's first tick.
     */
    public static void restartApp(final Context context) {
        AppHelper.showMessageDialog(context, "", "Restarting the App. Wait for a sec...");
        int iTab = lastTab;
        if (iTab != -1) {
            AppHelper.setIntPref(context, "LAST_TAB", iTab);
        }
        new CountDownTimer(2000) {
            @Override
            public void onTick() {
                this.cancel();
                AppHelper.relaunchApp(context);
            }

            @Override
            public void onFinish() {}
        }.start();
    }

    /**
     * Clears all status and event logs when the selected device has changed since the last check.
     */
    public void resetLogsIfDeviceChanged() {
        int oldDevice = previousDevice;
        int newDevice = selectedDevice;
        if (oldDevice != newDevice) {
            previousDevice = newDevice;
            statusRow = "";
            statusRows = "";
            pendingEventRows = "";
            eventLog = "";
        }
    }

    public final void sendUpdateRequest() {
        // Asks for every action list in the order loadConfigSegments stores them; a sensor element
        // asks only for sensor names, which arrive in the first segment.
        String request = "/upd?seq|c_str=?&pn|name_str=?&seq|name_str=?&seq|udp_str=?&seq|ir_str=?&seq|mqtt_str=?&seq|tg_str=?&ind|text_str=?";
        if (elementType == 2)
            request = "/upd?sensor|name_str=?";
        int iD = selectedDevice;
        if (pendingDevice != -1) iD = pendingDevice;
        MainTabFragment.mWiFiBT.sendTcpRequest(iD, request);
    }

    /**
     * Lowers the displayed value by iStep; a result outside the range snaps to iValueStart, e.g.
     * with range 0 to 10 and step 3, 1 becomes 0.
     */
    public final void decrementValue(LinearLayout linearLayout, int iValueStart, int iValueEnd, int iStep) {
        TextView textView = (TextView) linearLayout.findViewById(R.id.text0);
        String sVal = textView.getText().toString();
        int i = AppHelper.parseIntOrSentinel(sVal) - iStep;
        if (i < iValueStart || i > iValueEnd) i = iValueStart;
        sVal = String.valueOf(i);
        textView.setText(sVal);
    }

    /**
     * Raises the displayed value by iStep; a result outside the range snaps to iValueEnd, e.g.
     * with range 0 to 10 and step 3, 9 becomes 10.
     */
    public final void incrementValue(LinearLayout linearLayout, int iValueStart, int iValueEnd, int iStep) {
        TextView textView = (TextView) linearLayout.findViewById(R.id.text0);
        String sVal = textView.getText().toString();
        int i = iStep + AppHelper.parseIntOrSentinel(sVal);
        if (i < iValueStart || i > iValueEnd) i = iValueEnd;
        sVal = String.valueOf(i);
        textView.setText(sVal);
    }

    /**
     * Sends the current element's action (ON when bStart, otherwise OFF) to the selected device,
     * with the parameter appended after SEP_PIPE. Radio 4 sends the free text, radio 3 the fixed
     * value, and other radios the displayed number followed by the stored value, which must lie in
     * the range. iFlag 1 asks for confirmation first; otherwise the request is sent and a
     * RefreshTask follows.
     */
    public static void applyElementAction(TabsController tC, LinearLayout view, int iValueStart, int iValueEnd, boolean bStart, int iFlag) {
        String s = AppHelper.getStringPref(tC.context, tC.keyPrefix + (bStart?"PARAM_VALUE":"PARAM_VALUE_ACTION_OFF") + tC.elementRow + "NUM" + tC.elementColumn);
        int paramCheck = AppHelper.getIntPref(tC.context, tC.keyPrefix + "PARAM_CHECK" + tC.elementRow + "NUM" + tC.elementColumn);
        if (paramCheck > 0) {
            int paramRadio = AppHelper.getIntPref(tC.context, tC.keyPrefix + "PARAM_RADIO" + tC.elementRow + "NUM" + tC.elementColumn);
            if (paramRadio != 3) {
                if (paramRadio == 4) {
                    s = ((EditText) view.findViewById(R.id.edit1)).getText().toString();
                    AppHelper.setStringPref(tC.context, tC.keyPrefix + "PARAM" + tC.elementRow + "NUM" + tC.elementColumn, s);
                } else {
                    // The number is checked against the range before anything is saved or sent; on
                    // failure only an error is shown.
                    int i = AppHelper.parseIntOrSentinel(((TextView) view.findViewById(R.id.text0)).getText().toString());
                    if (i < iValueStart || i > iValueEnd) {
                        AppHelper.showMessageDialog(tC.context, "", "Parameter value error, must be as defined in the Edit Mode");
                        return;
                    }
                    AppHelper.setStringPref(tC.context, tC.keyPrefix + "PARAM" + tC.elementRow + "NUM" + tC.elementColumn, String.valueOf(i));
                    // A stored value of "0" counts as no suffix, so number 5 gives "5", while
                    // "abc" gives "5abc".
                    s = (s.equals("0")) ? "" : s;
                    s = i + s;
                }
            }
        } else {
            s = "";
        }
        String sRc = AppHelper.getStringPref(tC.context, tC.keyPrefix + (bStart?"ACTION_ON":"ACTION_OFF") + tC.elementRow + "NUM" + tC.elementColumn);
        if (s.length() > 0) {
            sRc = sRc + FirmwareUpdater.SEP_PIPE + s;
        }
        Log.i("MAIN_TABS", "************************* dev=-1 s=" + sRc);
        int iDevice = selectedDevice;
        // Nothing is sent when the element has no action URL or no device is selected.
        if (sRc.length() > 0 && iDevice != -1) {
            if (iFlag == 1) {
                final Context context1 = tC.context;
                AlertDialog.Builder builder = new AlertDialog.Builder(context1);
                builder.setTitle("");
                builder.setMessage("Are you sure?");
                ConfirmClickListener listener = new ConfirmClickListener(context1, iDevice, sRc);
                builder.setPositiveButton("YES", listener);
                builder.setNegativeButton("NO", new DismissListener());
                builder.create().show();
            } else {
                MainTabFragment.mWiFiBT.sendTcpRequest(iDevice, sRc);
                new RefreshTask(tC, 200).start();
            }
        }
    }

    /**
     * Saves the parameter flag at once and shows the editor parts matching the radio: the min/max
     * part for radios 0 and 1, the fixed-value part for radio 3. A null checkbox means the caller
     * already holds the checked state.
     */
    public final void setParamCheck(Context context, boolean bParamChecked, CheckBox paramCheck, int paramRadio) {
        AppHelper.setIntPref(context, keyPrefix + "PARAM_CHECK" + elementRow + "NUM" + elementColumn, bParamChecked?1:0);
        View layoutParam = dialogLayout.findViewById(R.id.layoutParam);
        layoutParam.setVisibility(bParamChecked ? View.VISIBLE : View.GONE);
        if (paramCheck != null) paramCheck.setChecked(bParamChecked);
        dialogLayout.findViewById(R.id.layoutParamEdit1).setVisibility((paramRadio < 2) ? View.VISIBLE : View.GONE);
        dialogLayout.findViewById(R.id.layoutParamEdit2).setVisibility((paramRadio == 3) ? View.VISIBLE : View.GONE);
    }

    /**
     * Edits a tab's title and lets the user choose a built-in layout; choosing one clears the
     * tab's row list and records the choice as its default, so the tab is rebuilt from that
     * layout.
     */
    public final void showEditTabDialog() {
        final FrameLayout mainLayout = new FrameLayout(context);
        AlertDialog.Builder builder = new AlertDialog.Builder(
                new ContextThemeWrapper(context, R.style.AlertDialogCustom));
        builder.setView(mainLayout);
        String title = "Edit Tab";
        builder.setTitle(title);
        builder.setPositiveButton(R.string.text_button_ok, null);
        final AlertDialog dialog2 = builder.create();
        dialog2.getLayoutInflater().inflate(R.layout.set_tab2, mainLayout);
        EditText editText = (EditText) mainLayout.findViewById(R.id.editTitle);
        String s = defaultNames[screenMode] + (elementRow + 1);
        s = AppHelper.getStringPref(context, keyPrefix + "NAME" + elementRow + "NUM" + elementColumn, s);
        editText.setText(s);

        final RadioGroup radio = (RadioGroup) mainLayout.findViewById(R.id.radio);

        // The layout must contain radio0 and buttonHelp0 onward for every built-in layout;
        // setId(i) makes getCheckedRadioButtonId return the layout index directly.
        for (int i = 0; i < RemoteDefaults.remoteLayouts.length; i++){
            RadioButton btn = (RadioButton) mainLayout.findViewById(context.getResources().
                    getIdentifier("radio" + i, "id", context.getPackageName()));
            btn.setText(RemoteDefaults.remoteLayouts[i][0][0]);
            btn.setVisibility(View.VISIBLE);
            btn.setId(i);
            Button btnHelp = (Button) mainLayout.findViewById(context.getResources().
                    getIdentifier("buttonHelp" + i, "id", context.getPackageName()));
            btnHelp.setVisibility(View.VISIBLE);
        }
        AppHelper.setupHelpButtons(context,  mainLayout , "help_edit_tab_button");

        dialog2.show();
        Button button = dialog2.getButton(DialogInterface.BUTTON_POSITIVE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditText editText = (EditText) mainLayout.findViewById(R.id.editTitle);
                String s = editText.getText().toString();
                AppHelper.setStringPref(context, keyPrefix + "NAME" + elementRow + "NUM" + elementColumn, s);
                int i = 0;
                AppHelper.setIntPref(context, keyPrefix + "TYPE" + elementRow + "NUM" + elementColumn, i);
                int iChecked = radio.getCheckedRadioButtonId();
                // With no choice the row list is kept, but DEFAULT is still written, as -1.
                if (iChecked != -1) AppHelper.setStringPref(context, keyPrefixes[0] + elementRow + "_ROW_POINTER_STRING", "");
                AppHelper.setIntPref(context, keyPrefixes[0] + elementRow + "_DEFAULT", iChecked);
                dialog2.dismiss();
                refreshView();
            }
        });

    }

    /** Removes a row on click */
    private class RemoveItemClickListener implements View.OnClickListener {
        /**
         * Removes the row at a position without asking; used by the picker's edit toolbar.
         */
        private int iRow, iPos;
        TabsController mParent;
        public RemoveItemClickListener(TabsController tabs, int row, int pos) {
            mParent = tabs;
            iRow = row;
            iPos = pos;
        }

        @Override
        public void onClick(View arg0) {
            if(moveRow(mParent, iPos, 0)) {
                mParent.refreshView();
            }
        }
    }

    /** Asks for confirmation and removes a row */
    private static class DeleteConfirmClickListener implements View.OnClickListener {
        /**
         * Removes the row at a position only after the user confirms the warning.
         */
        int iRow;
        int iPosition;
        TabsController mParent;
        public DeleteConfirmClickListener(TabsController tabs, int rowNumber, int position) {
            mParent = tabs;
            this.iRow = rowNumber;
            iPosition = position;
        }

        @Override
        public void onClick(View arg0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mParent.context);
            String title = mParent.context.getString(R.string.text_warning);
            builder.setTitle(title);
            title = mParent.context.getString(R.string.text_delete_row);
            builder.setMessage(title);
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            DialogInterface.OnClickListener onclick = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    if (moveRow(mParent, iPosition, 0)) {
                        mParent.refreshView();
                    }
                }
            };
            builder.setPositiveButton(R.string.text_button_yes, onclick);
            builder.setNegativeButton(R.string.text_button_no, new DismissListener());
            builder.show();
        }
    }

    /** Repeats the step of the first value button while it is held */
    private class LongPressRepeatListener implements View.OnLongClickListener {
        /**
         * Starts a repeat timer on long press; for radio 0 this button lowers the value, matching
         * its "-" label, and for other radios it raises it. Returning false lets the click on
         * release cancel the repeat and apply one last step.
         */
        int valueStart, valueEnd, step, type;
        LinearLayout view;
        public LongPressRepeatListener(TabsController tabs, int type, LinearLayout view, int iValueStart, int iValueEnd, int iStep) {
            this.view = view;
            this.type = type;
            valueStart = iValueStart;
            valueEnd = iValueEnd;
            step = iStep;
        }

        @Override
        public boolean onLongClick(View v) {
            repeatTimer = new CountDownTimer(3000, 100) {
                @Override
                public void onTick() {
                    // Runs through the shared repeatTimer, which the click handlers cancel.
                    if (type == 0) adjustValueDown(TabsController.this, view, valueStart, valueEnd, step);
                    else adjustValueUp(TabsController.this, view, valueStart, valueEnd, step);
                }
                @Override
                public void onFinish() {
                }
            };
            repeatTimer.start();
            return false;
        }
    }

    /** Repeats the step of the second value button while it is held */
    private class RepeatInvertedListener implements View.OnLongClickListener {
        /**
         * Same as LongPressRepeatListener with the directions swapped, for the second value
         * button.
         */
        int valueStart, valueEnd, step, type;
        LinearLayout view;
        public RepeatInvertedListener(TabsController tabs, int type, LinearLayout view, int iValueStart, int iValueEnd, int iStep) {
            this.view = view;
            this.type = type;
            valueStart = iValueStart;
            valueEnd = iValueEnd;
            step = iStep;
        }

        @Override
        public boolean onLongClick(View v) {
            repeatTimer = new CountDownTimer(3000, 100) {
                @Override
                public void onTick() {
                    if (type == 0) adjustValueUp(TabsController.this, view, valueStart, valueEnd, step);
                    else adjustValueDown(TabsController.this, view, valueStart, valueEnd, step);
                }
                @Override
                public void onFinish() {
                }
            };
            repeatTimer.start();
            return false;
        }
    }

    /**
     * Uses the foreground colour from bindView so the text stays readable on the chosen
     * background.
     */
    public final void showInfoText(String text) {
        TextView textView = (TextView) rootView.findViewById(R.id.textInfo);
        textView.setTextColor(backgroundColors[2]);
        textView.setText(text);
    }

    /**
     * Clears uploadState before the redraw so refreshView draws the elements rather than waiting.
     */
    public void resetAndRefresh() {
        refreshDeviceList();
        uploadState = 0;
        refreshView();
    }
}
