/*
 * Builds and runs an Android dialog for editing an ESP32 device's configuration. Its rows come
 * from ConfigSchema.configTable, and their current values live in the static values and markers
 * arrays, one slot per table row. Opening the dialog registers settingsReceiver for "WEB_REQUEST"
 * broadcasts and fills the device spinner; choosing a device sends a "/upd?" query naming every
 * config key. Replies come back through the receiver, applyRemoteSettings parses them into values,
 * and refreshSettingsList rebuilds the editable rows. Sending or saving goes through
 * buildConfigString, which checks ranges and pin assignments before it returns a "clear...save"
 * string. showElementEditor edits comma-separated list values, and showOptionsDialog is a separate
 * static dialog for app options stored as preferences.
 */
package app.remote;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import app.dialogs.AppHelper;
import app.files.FileHelper;
import app.strings.TextHelper;
import app.widgets.ColorPickerDialog;
import firmware.updater.FirmwareUpdater;

import com.norritix.serge.espirremote.R;

public class Esp32SettingsDialog {
    public static final String[] resetReasons = {"UNKNOWN", "POWERON", "EXT", "SOFTWARE", "PANIC", "INT_WDT", "TASK_WDT", "WDT", "DEEPSLEEP", "BROWNOUT", "SDIO"};
    /**
     * GPIO numbers a pin setting may use; buildConfigString rejects any other number as
     * unassignable. inputOnlyFlags, pinOwners and the per-row sharedPinOwners are indexed by
     * position in this array, so all of them must keep the same 28-entry order.
     */
    public static final int[] gpioPins = {0, 1, 2, 3, 4, 5, 12, 13, 14, 15, 16, 17, 18, 19, 21, 22, 23, 25, 26, 27, 32, 33, 34, 35, 36, 37, 38, 39};
    /**
     * Parallel to gpioPins: a 1 marks a pin that a "pino" setting may not use. Here those are the
     * entries for GPIO 34 to 39.
     */
    public static final int[] inputOnlyFlags = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1};
    /**
     * Checked when the settings dialog is dismissed: if set, it is cleared and the app restarts.
     */
    public static boolean needsRefresh = false;
    /**
     * Pins that are refused for any pin setting while the selected device reports a nonzero
     * psramMask.
     */
    public static final int[] psramPins = {16, 17};
    /**
     * Pins that are accepted, but buildConfigString shows a warning dialog for them.
     */
    public static final int[] strappingPins = {0, 1, 3};

    /**
     * Static handle to the settings dialog built by the latest constructor call; the
     * positive-button handler dismisses it through this field.
     */
    public static AlertDialog dialog = null;
    /**
     * Filled with -1 at the start of each buildConfigString call, then set to the row index that
     * claims each pin, so a pin claimed by one row can be detected when a later row uses it.
     */
    public int[] pinOwners;
    public Context context;
    public FrameLayout settingsLayout;
    /**
     * Created on the first press of the Default button and reused on later presses.
     */
    public TabsController defaultConfigTab;
    /**
     * One value string per configTable row. A slot stays null until a reply or a default fills it.
     * refreshSettingsList shows no row for a null slot, and buildConfigString rejects a null slot.
     * The array is static, so every instance shares it.
     */
    public static String[] values = new String[ConfigSchema.configTable.length];
    /**
     * Parallel to values: holds "***" for a row whose device reply was the literal "null" and an
     * empty string otherwise. refreshSettingsList shows it beside the row.
     */
    public static String[] markers = new String[ConfigSchema.configTable.length];

    /**
     * Builds and shows the settings dialog, wires all its buttons, and then presses Update once so
     * the device list is filled on open. The receiver is registered here and unregistered only by
     * the dismiss listener.
     */
    public Esp32SettingsDialog(final Context context) {
        this.context = context;
        // There is one owner slot per entry of gpioPins. Each slot holds a table row
        // index, or -1 when free.
        this.pinOwners = new int[Esp32SettingsDialog.gpioPins.length];
        this.settingsLayout = null;

        this.defaultConfigTab = null;

        // Registered before any request can be sent, so replies to "/upd?" and to forwarded "file"
        // broadcasts reach settingsReceiver while the dialog is open.
        LocalBroadcastManager.getInstance(this.context).registerReceiver(this.settingsReceiver, new IntentFilter("WEB_REQUEST"));

        this.settingsLayout = new FrameLayout(this.context);

        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this.context, R.style.AlertDialogCustom5));

        builder.setView(this.settingsLayout);

        builder.setTitle("Remote ESP32 Settings:");
        // The null listener is replaced after show(), where a custom click handler is attached to
        // the button.
        builder.setPositiveButton(R.string.text_button_ok, null);
        Esp32SettingsDialog.dialog = builder.create();
        // The layout is inflated into settingsLayout, so every findViewById below searches the
        // dialog's own view tree.
        Esp32SettingsDialog.dialog.getLayoutInflater().inflate(R.layout.settings_esp32, this.settingsLayout);

        final Spinner deviceSpinner = (Spinner) this.settingsLayout.findViewById(R.id.spinnerDevices);
        deviceSpinner.setPrompt("Select Device:");

        final Button fromDeviceButton = (Button) this.settingsLayout.findViewById(R.id.buttonFromDevice);
        fromDeviceButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Builds one query that asks the device for every key. i counts the entries added
                // so far, so no "&" goes before the first one; keys a and b give "a=?&b=?".
                String query = "";
                int i = 0;
                for (int i3 = 0; i3 < ConfigSchema.configTable.length; i3++) {
                    if (i > 0) {
                        query = TextHelper.concat(query, "&");
                    }
                    query = TextHelper.appendTwo(TextHelper.newBuilder(query), ConfigSchema.configTable[i3][0], "=?");
                    i++;
                }
                // The reply arrives later as a "WEB_REQUEST" broadcast that settingsReceiver hands
                // to applyRemoteSettings.
                MainTabFragment.mWiFiBT.sendTcpRequest(TabsController.selectedDevice, "/upd?" + query);
                ((LinearLayout) Esp32SettingsDialog.this.settingsLayout.findViewById(R.id.layoutSetElement)).removeAllViews();
                ((TextView) Esp32SettingsDialog.this.settingsLayout.findViewById(R.id.textTitle)).setText("NO DATA YET!!!");
                Context context = Esp32SettingsDialog.this.context;
                // A single progress dialog is shared through AppHelper and created only when none
                // exists yet.
                if (AppHelper.progressDialog == null) {
                    AppHelper.progressDialog = new ProgressDialog(context);
                }
                // If showing the progress dialog fails, the error is only logged; the request has
                // already been sent.
                try {
                    AppHelper.progressDialog.setTitle("Request settings from the external device.\nWait for a few seconds...");
                    AppHelper.progressDialog.show();
                    AppHelper.progressDialog.setMessage("");
                } catch (Exception e1) {
                    e1.printStackTrace();
                    Log.i("GLOBAL", "ProgressShow error!!! ");
                }
            }
        });

        deviceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // selectedDevice is reset first, so an out-of-range spinner position leaves no
                // device selected rather than a stale one.
                int sn = deviceSpinner.getSelectedItemPosition();
                TabsController.selectedDevice = -1;
                // The spinner position maps through deviceIndexes to a device number. If no
                // mapping exists, selectedDevice is left at -1.
                if (MainTabFragment.mWiFiBT.deviceIndexes.size() > sn) {
                    TabsController.selectedDevice = MainTabFragment.mWiFiBT.deviceIndexes.get(sn).intValue();
                }
                // Settings are fetched automatically only when the index points to an existing
                // entry in devices.
                if (TabsController.selectedDevice != -1 && TabsController.selectedDevice < MainTabFragment.mWiFiBT.devices.size()) {
                    fromDeviceButton.performClick();
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        Button updateButton = (Button) this.settingsLayout.findViewById(R.id.buttonUpdate);
        updateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                // Rescans the device list before rebuilding the spinner adapter around the current
                // selection.
                MainTabFragment.mWiFiBT.updateDeviceList();
                ArrayAdapter<String> adapter = MainTabFragment.mWiFiBT.buildDeviceAdapter(TabsController.selectedDevice, 0);
                deviceSpinner.setAdapter(adapter);
                int position = MainTabFragment.mWiFiBT.selectedPosition;
                // A stored position past the end of the new list falls back to the first entry;
                // for example, position 3 with 2 entries becomes 0.
                if (position >= deviceSpinner.getCount()) {
                    position = 0;
                }
                deviceSpinner.setSelection(position);

                // A list holding only the "no devices" placeholder counts as zero devices
                // available to configure.
                int i2 = adapter.getCount();
                if (i2 == 1 && adapter.getItem(0).equals(FirmwareUpdater.NO_DEVICES_TEXT)) {
                    i2 = 0;
                }
                // The total counts every known device, while i2 counts only the spinner entries,
                // so the two numbers can differ.
                int i4 = MainTabFragment.mWiFiBT.devices.size();
                ((TextView) Esp32SettingsDialog.this.settingsLayout.findViewById(R.id.textFound)).setText(String.valueOf(i4) + " total device(s) found and " + i2 + " device(s) available to configure");
            }
        });

        ((Button) this.settingsLayout.findViewById(R.id.buttonToDevice)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // An empty result means validation failed; buildConfigString has already shown the
                // error, so nothing is sent.
                String configData = Esp32SettingsDialog.buildConfigString(Esp32SettingsDialog.this);
                if (configData.length() > 0) {
                    // This broadcast carries the config in "file" with no "data" extra, so
                    // settingsReceiver takes its else branch. Because the string ends with "save",
                    // it forwards the string to the selected device with sendData.
                    LocalBroadcastManager.getInstance(Esp32SettingsDialog.this.context).sendBroadcast(new Intent("WEB_REQUEST").putExtra("file", configData));
                }
            }
        });

        ((Button) this.settingsLayout.findViewById(R.id.buttonToFile)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Validation runs as for the send button, so an invalid config produces no file.
                String configData = Esp32SettingsDialog.buildConfigString(Esp32SettingsDialog.this);
                if (configData.length() > 0) {
                    if (TabsController.configData.length() > 0) {
                        // Any tab configuration is appended after the "&data_tab_config&" marker,
                        // so both parts travel in one file.
                        configData = TextHelper.newBuilderOf(configData, "&data_tab_config&").append(TabsController.configData).toString();
                    }
                    Esp32SettingsDialog.this.showConfigDescription(configData);
                }
            }
        });

        ((Button) this.settingsLayout.findViewById(R.id.buttonReset)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Sends the reset path to the selected device without asking for confirmation.
                MainTabFragment.mWiFiBT.sendTcpRequest(TabsController.selectedDevice, "/reset");
            }
        });

        ((Button) this.settingsLayout.findViewById(R.id.buttonDefault)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The tab controller is built once with the arguments 4 and 0 and kept for later
                // presses.
                if (Esp32SettingsDialog.this.defaultConfigTab == null) {
                    Esp32SettingsDialog.this.defaultConfigTab = new TabsController(Esp32SettingsDialog.this.context, 4, 0);
                }
                Esp32SettingsDialog.this.defaultConfigTab.showTabDialog(0);
            }
        });

        // Each radio stores one bit in RADIO_PRI (1, 2 or 4), and refreshSettingsList shows only
        // the rows whose priority column shares that bit.
        final RadioButton radio0 = (RadioButton) this.settingsLayout.findViewById(R.id.radio0);
        radio0.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AppHelper.setIntPref(Esp32SettingsDialog.this.context, "RADIO_PRI", 1);
                Esp32SettingsDialog.this.refreshSettingsList();
            }
        });

        final RadioButton radio1 = (RadioButton) this.settingsLayout.findViewById(R.id.radio1);
        radio1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AppHelper.setIntPref(Esp32SettingsDialog.this.context, "RADIO_PRI", 2);
                Esp32SettingsDialog.this.refreshSettingsList();
            }
        });

        final RadioButton radio2 = (RadioButton) this.settingsLayout.findViewById(R.id.radio2);
        radio2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AppHelper.setIntPref(Esp32SettingsDialog.this.context, "RADIO_PRI", 4);
                Esp32SettingsDialog.this.refreshSettingsList();
            }
        });

        // RADIO_PRI defaults to 1, so the first radio is checked when nothing is stored; a stored
        // value other than 1, 2 or 4 checks none.
        int radioPri = AppHelper.getIntPref(this.context, "RADIO_PRI", 1);
        if (radioPri == 1) {
            radio0.setChecked(true);
        }
        if (radioPri == 2) {
            radio1.setChecked(true);
        }
        if (radioPri == 4) {
            radio2.setChecked(true);
        }

        // show() must come before getButton below, as the existing comment explains.
        Esp32SettingsDialog.dialog.show();

        // The positive button is fetched after show(), because the dialog creates its buttons at
        // that point.
        Esp32SettingsDialog.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.i("SETTINGS_ESP32", "BUTTON_POSITIVE");
                Esp32SettingsDialog.dialog.dismiss();
            }
        });

        Esp32SettingsDialog.dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                // However the dialog closes (OK, back key, outside touch), it stops taking replies
                LocalBroadcastManager.getInstance(context).unregisterReceiver(Esp32SettingsDialog.this.settingsReceiver);
                // A pending restart is cleared first, so a later dismissal does not restart the
                // app again.
                if (needsRefresh) {
                    needsRefresh = false;
                    TabsController.restartApp(context);
                }
            }
        });

        AppHelper.setupHelpButtons(this.context, this.settingsLayout, "help_esp32_settings_button");
        // Pressing Update here fills the spinner and the device counts as soon as the dialog
        // opens.
        updateButton.performClick();
        AppHelper.checkExpiration(this.context);
    }

    /**
     * Handles every "WEB_REQUEST" broadcast while the dialog is open. It picks a case by
     * substrings of the "data" extra, checked in this order: "get_ir", then "upd", then "save".
     * With none of these in "data" (an absent extra reads as ""), it looks at the "file" and then
     * the "default" extras.
     */
    public final BroadcastReceiver settingsReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.i("SETTINGS_ESP32", "BroadcastReceiver");
            if (action != null && action.equals("WEB_REQUEST")) {
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    String data = bundle.getString("data", "");
                    // "get_ir" is tested first, so a reply that contains it is saved as IR codes
                    // even if it also contains "upd" or "save".
                    if (data.contains("get_ir")) {
                        AppHelper.showToast(Esp32SettingsDialog.this.context, "Successful operation!");
                        // The full reply text overwrites ir_codes.dat.
                        FileHelper.saveText(Esp32SettingsDialog.this.context, data, "ir_codes.dat");
                    } else if (data.contains("upd")) {
                        // Device replies to the "/upd?" query and to a save both reach the same
                        // parser, which updates values and redraws the rows.
                        Esp32SettingsDialog.applyRemoteSettings(Esp32SettingsDialog.this, data);
                    } else if (data.contains("save")) {
                        Esp32SettingsDialog.applyRemoteSettings(Esp32SettingsDialog.this, data);
                    } else {
                        String str = bundle.getString("file", "");
                        if (str.contains("save")) {
                            // Reached from the Send button's own broadcast: the validated config
                            // string goes to the selected device tagged "save".
                            MainTabFragment.mWiFiBT.sendData(TabsController.selectedDevice, "save", str);
                        } else {
                            // "default" selects a set of default values; -1 means the extra is
                            // absent and nothing happens.
                            int i = bundle.getInt("default", -1);
                            if (i != -1 && Esp32SettingsDialog.this.settingsLayout != null) {
                                int i2 = 0;
                                // Column i + 6 holds the chosen default set; "def" or a missing column falls back to column 5
                                while (i2 < ConfigSchema.configTable.length) {

                                    // For i = 1 the row's column 7 is used if the row has at least
                                    // 8 columns and that cell is not "def"; a row of 7 columns
                                    // falls back to column 5.
                                    Esp32SettingsDialog.values[i2] =
                                      i + 6 < ConfigSchema.configTable[i2].length ?
                                      ConfigSchema.configTable[i2][ i + 6 ].equals("def") ?
                                      ConfigSchema.configTable[i2][5] :
                                      ConfigSchema.configTable[i2][i + 6] :
                                      ConfigSchema.configTable[i2][5];

                                    i2++;
                                }
                                // Redraws the rows so the loaded defaults appear in the edit
                                // fields.
                                Esp32SettingsDialog.this.refreshSettingsList();
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * Asks for a free-text description, then saves a file named after values[0] with the extension
     * ".esp". The file holds the app name, the description and desc, each joined with
     * FirmwareUpdater.SEP_AMP, which is why the title warns against typing '&'.
     */
    public final void showConfigDescription(final String desc) {
        final FrameLayout layout = new FrameLayout(context);

        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.AlertDialogCustom3));

        builder.setView(layout);

        builder.setTitle("Description of current ESP32 configuration (do NOT use '&'):");

        builder.setPositiveButton(R.string.text_button_ok, null);

        final AlertDialog descDialog = builder.create();

        descDialog.getLayoutInflater().inflate(R.layout.element_text_edit2, layout);
        ((TextView) layout.findViewById(R.id.text0)).setText(
          TextHelper.newBuilder("Selected device: ").append(Esp32SettingsDialog.values[0]).toString());
        descDialog.show();

        descDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The app name and the typed text each end with SEP_AMP, so desc follows directly
                // as the third field.
                String str = AppHelper.getAppName(Esp32SettingsDialog.this.context) + FirmwareUpdater.SEP_AMP + ((EditText) layout.findViewById(R.id.edit0)).getText().toString() + FirmwareUpdater.SEP_AMP;
                FileHelper.saveText(Esp32SettingsDialog.this.context, TextHelper.newBuilder(str).append(desc).toString(), Esp32SettingsDialog.values[0] + ".esp");
                descDialog.dismiss();
            }
        });
    }

    /**
     * Opens a row-by-row editor for one comma-separated list in dataEdit, optionally paired entry
     * by entry with a second list in actionEdit. When the name is "IR Command", each entry also
     * gets record and test buttons and, when several IR pins exist, a pin dropdown. OK writes the
     * edited lists back into the given fields.
     */
    public final void showElementEditor(String name, final EditText dataEdit, final EditText actionEdit, final int configIndex) {

        final String[] pinSos;
        final String[] sharedData;
        String name2 = name;
        boolean isIrCommand = name.equals("IR Command");
        boolean needsPinDropdown = false;

        // For IR commands, the pin list is read from the "ir|pino_str" row and the per-entry hide
        // states from "seq|ir_hide_str"; the dropdown appears only when the pin list has more than
        // one entry.
        if (isIrCommand) {
            name2 = TextHelper.concat(name, " List (learning and testing)");
            String[] pinList = null;
            String[] hideStates = null;
            int i2 = 0;
            while (i2 < ConfigSchema.configTable.length) {
                if (ConfigSchema.configTable[i2][0].equals("ir|pino_str")) {
                    pinList = Esp32SettingsDialog.values[i2].split(FirmwareUpdater.SEP_COMMA);
                    needsPinDropdown = pinList.length > 1;
                }
                if (ConfigSchema.configTable[i2][0].equals("seq|ir_hide_str")) {
                    hideStates = Esp32SettingsDialog.values[i2].split(FirmwareUpdater.SEP_COMMA);
                }
                i2++;
            }
            // sharedData ends up holding the pin list and pinSos the hide states; both are null
            // outside IR mode.
            sharedData = pinList;
            pinSos = hideStates;
        } else {
            sharedData = null;
            pinSos = null;
        }

        FrameLayout layout = new FrameLayout(this.context);

        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this.context, R.style.AlertDialogCustom4));

        builder.setView(layout);

        String editTitle = TextHelper.concat("Edit: ", name2);

        builder.setTitle(editTitle);

        builder.setPositiveButton(R.string.text_button_ok, null);

        builder.setNegativeButton(R.string.help_info_sign, null);
        final AlertDialog editDialog = builder.create();
        editDialog.getLayoutInflater().inflate(R.layout.settings_esp32_default, layout);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        LinearLayout linearLayout = (LinearLayout) layout.findViewById(R.id.layoutSetElement);

        // Trailing blanks guarantee a few empty slots for new entries
        final String[] dataArray = (dataEdit.getText().toString() + ", , , , , , , , , ,").split(FirmwareUpdater.SEP_COMMA);
        // Holds the chosen pin index for each entry, starting at 0; the dropdown listener updates
        // it and OK reads it.
        final int[] spinner_sn = new int[dataArray.length];
        final String[] nameArray;

        if (actionEdit != null) {
            nameArray = (actionEdit.getText().toString() + ", , , , , , , , , ,").split(FirmwareUpdater.SEP_COMMA);
        } else {
            nameArray = null;
        }

        int length = dataArray.length;

        // With a paired list, only as many rows are built as the shorter list has entries, so
        // every row has both fields.
        if (actionEdit != null && length > nameArray.length) {
            length = nameArray.length;
        }

        for (int length0 = 0; length0 < length; length0++) {
            spinner_sn[length0] = 0;

            LinearLayout childLayout = (LinearLayout) View.inflate(this.context, R.layout.element_seq_text_edit, null);
            LinearLayout linearLayout2 = (LinearLayout) childLayout.findViewById(R.id.layout);
            if (actionEdit == null) {
                linearLayout2.setVisibility(View.GONE);
            }

            ((TextView) childLayout.findViewById(R.id.text0)).setText(String.valueOf(length0));
            EditText edit = (EditText) childLayout.findViewById(R.id.edit0);

            if (isIrCommand) {
                // An IR entry is stored as name, pipe, pin index; the index is split off to preset
                // the dropdown, and the bare name is kept for editing.
                String[] par = dataArray[length0].split(FirmwareUpdater.REGEX_PIPE);
                if (par.length > 1) {
                    spinner_sn[length0] = AppHelper.parseIntOrSentinel(par[1]);
                    dataArray[length0] = par[0];
                }
            }
            String to_append = dataArray[length0];

            edit.setText(to_append);
            // A blank slot holds " "; showing it as empty lets the hint appear. The record and
            // test buttons treat " " as an entry with no name.
            if (to_append.equals(" ")) {
                edit.setText("");
            }

            edit.setHint("enter new text here");

            final int index = length0;
            // Each edit is written straight back into dataArray at this row's index, which the OK
            // handler later joins.
            edit.addTextChangedListener(new TextWatcher() {
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void afterTextChanged(Editable s) {
                    dataArray[index] = s.toString();
                }
            });

            if (actionEdit != null) {
                EditText actionField = (EditText) childLayout.findViewById(R.id.edit1);

                // Guards against a second list shorter than the row count.
                String actionText = length0 < nameArray.length ? nameArray[length0] : "";

                actionField.setText(actionText);
                if (actionText.equals(" ")) {
                    actionField.setText("");
                }

                actionField.setHint("enter new data here");
                actionField.addTextChangedListener(new TextWatcher() {
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    public void afterTextChanged(Editable s) {
                        nameArray[index] = s.toString();
                    }
                });
            }

            if (isIrCommand) {
                Button recordButton = (Button) childLayout.findViewById(R.id.button0);
                final Button buttonImp = (Button) childLayout.findViewById(R.id.button1);
                recordButton.setVisibility(View.VISIBLE);
                recordButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Recording needs a named slot. It asks the device to record into this
                        // index and stores buttonImp in RemoteDefaults.learnButton.
                        if (!dataArray[index].equals(" ")) {
                            AppHelper.showToast(Esp32SettingsDialog.this.context, "Press the remote control button during 5 sec!!!");
                            MainTabFragment.mWiFiBT.sendTcpRequest(TabsController.selectedDevice, TextHelper.newBuilder("/ctrl?record=").append(index).toString());
                            RemoteDefaults.learnButton = buttonImp;
                        } else {
                            AppHelper.showToast(Esp32SettingsDialog.this.context, "ERROR: No Command Name!");
                        }
                    }
                });

                buttonImp.setVisibility(View.VISIBLE);
                // The test button is tinted red unless the hide state for this index is "1", which
                // turns it green.
                int hide_state_id = android.R.color.holo_red_light;
                if (pinSos != null && length0 < pinSos.length && pinSos[length0].equals("1")) {
                    hide_state_id = android.R.color.holo_green_light;
                }
                ViewCompat.setBackgroundTintList(buttonImp, ContextCompat.getColorStateList(this.context, hide_state_id));
                buttonImp.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (!dataArray[index].equals(" ")) {
                            // Asks the device to send the IR code stored at this index.
                            MainTabFragment.mWiFiBT.sendTcpRequest(TabsController.selectedDevice, TextHelper.newBuilder("/ctrl?ir=").append(index).toString());
                        } else {
                            AppHelper.showToast(Esp32SettingsDialog.this.context, "ERROR: No Command Name!");
                        }
                    }
                });
                if (needsPinDropdown) {
                    childLayout.findViewById(R.id.layout2).setVisibility(View.VISIBLE);
                    final Spinner spinner = (Spinner) childLayout.findViewById(R.id.spinner);
                    // Every entry's dropdown lists the same pins, taken from the "ir|pino_str"
                    // value.
                    spinner.setAdapter(new ArrayAdapter(this.context, android.R.layout.simple_list_item_1, sharedData));
                    spinner.setSelection(spinner_sn[length0]);
                    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            spinner_sn[index] = spinner.getSelectedItemPosition();
                        }

                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });
                }
            }
            linearLayout.addView(childLayout, params);
        }

        // The IR list section offers loading codes from a document (request code 45) and fetching
        // them from the device with "/get_ir"; settingsReceiver saves that reply to ir_codes.dat.
        if (isIrCommand) {
            layout.findViewById(R.id.layout).setVisibility(View.VISIBLE);
            layout.findViewById(R.id.buttonFromFile).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    FirmwareUpdater.errorRetries = 0;
                    FileHelper.openDocument(Esp32SettingsDialog.this.context, 45);
                }
            });
            layout.findViewById(R.id.buttonToFile).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    FirmwareUpdater.errorRetries = 0;
                    MainTabFragment.mWiFiBT.sendTcpRequest(TabsController.selectedDevice, "/get_ir");
                }
            });
            layout.findViewById(R.id.buttonHelp0).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    AppHelper.showHelpDialog(Esp32SettingsDialog.this.context, Esp32SettingsDialog.this.getHelpResourceIds(configIndex, false), R.string.help_quick_title);
                }
            });
        }

        // A final copy is needed because the OK handler below is an anonymous class.
        final boolean needsPinDropdownVar = needsPinDropdown;

        editDialog.show();

        editDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The dialog closes before the fields are written back; both arrays stay reachable
                // through the handler.
                editDialog.dismiss();
                if (needsPinDropdownVar) {
                    int i = 0;
                    while (i < dataArray.length) {
                        // The pin index is appended only when it is above 0 and the slot has a
                        // name, so index 0 leaves the bare name, which the parsing above reads
                        // back as index 0.
                        if (spinner_sn[i] > 0 && !dataArray[i].equals(" ")) {
                            dataArray[i] = dataArray[i] + FirmwareUpdater.SEP_PIPE + spinner_sn[i];
                        }
                        i++;
                    }
                }
                // When the editor was opened from refreshSettingsList, this field's watcher copies
                // the joined text into values.
                dataEdit.setText(AppHelper.joinNonBlank(dataArray, FirmwareUpdater.SEP_COMMA));
                if (actionEdit != null) {
                    actionEdit.setText(AppHelper.joinNonBlank(nameArray, FirmwareUpdater.SEP_COMMA));
                }
            }
        });
        // The negative button is used as a help button; with a paired list the help also includes
        // the text for the previous table row.
        editDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (actionEdit != null) {
                    AppHelper.showHelpDialog(Esp32SettingsDialog.this.context, Esp32SettingsDialog.this.getHelpResourceIds(configIndex, true), R.string.help_quick_title);
                } else {
                    AppHelper.showHelpDialog(Esp32SettingsDialog.this.context, Esp32SettingsDialog.this.getHelpResourceIds(configIndex, false), R.string.help_quick_title);
                }
            }
        });
    }

    /**
     * Shows the app-wide options dialog. It does not depend on any settings dialog instance, and
     * every value it shows and stores is a preference. OK saves the checkboxes and restarts the
     * app when a color button was pressed or when saving NO_SHOW_DEVICES_LIST or KEEP_AWAKE
     * returned nonzero.
     */
    public static void showOptionsDialog(final Context context) {
        final FrameLayout layout = new FrameLayout(context);

        // A one-element array lets the anonymous listeners increment a shared change counter.
        final int[] optionsChanged = {0};

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(layout);
        builder.setTitle("Options");

        builder.setPositiveButton(R.string.text_button_ok, null);

        final AlertDialog dialog = builder.create();

        dialog.getLayoutInflater().inflate(R.layout.menu_options, layout);

        ((CheckBox) layout.findViewById(R.id.checkDoubleClick)).setChecked(AppHelper.getIntPref(context, "DOUBLE_CLICK", 1) > 0);
        ((CheckBox) layout.findViewById(R.id.check1)).setChecked(AppHelper.getIntPref(context, "DISABLE_NO_CONNECTION") > 0);
        ((CheckBox) layout.findViewById(R.id.check2)).setChecked(AppHelper.getIntPref(context, "KEEP_AWAKE", 0) > 0);
        ((CheckBox) layout.findViewById(R.id.checkDevicesList)).setChecked(AppHelper.getIntPref(context, "NO_SHOW_DEVICES_LIST", 0) > 0);
        ((CheckBox) layout.findViewById(R.id.checkTranslate)).setChecked(AppHelper.getIntPref(context, "NO_SHOW_TRANSLATE_BUTTON") > 0);

        final Button buttonColor0 = (Button) layout.findViewById(R.id.buttonColor0_);
        // The stored color keeps only its RGB bits, and the alpha byte is forced to 0xff so the
        // preview is opaque; a stored 0x00336699 shows as 0xff336699.
        buttonColor0.setBackgroundColor(AppHelper.getIntPref(context, "BACKGROUND_COLOR0", 16770073) & 0xffffff | 0xff000000);

        layout.findViewById(R.id.buttonColor0).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                new ColorPickerDialog(context, buttonColor0, "BACKGROUND_COLOR0");
                // Opening the picker counts as a change even if no color is chosen, so OK will
                // restart the app.
                optionsChanged[0] = optionsChanged[0] + 1;
            }
        });

        final Button buttonColor2 = (Button) layout.findViewById(R.id.buttonColor2_);
        buttonColor2.setBackgroundColor(AppHelper.getIntPref(context, "FOREGROUND_COLOR0", -16777216) & 0xffffff | 0xff000000);

        layout.findViewById(R.id.buttonColor2).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                new ColorPickerDialog(context, buttonColor2, "FOREGROUND_COLOR0");
                optionsChanged[0] = optionsChanged[0] + 1;
            }
        });

        layout.findViewById(R.id.buttonDefaultConfig).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.AlertDialogCustom));

                String title = context.getString(R.string.text_warning);

                builder.setTitle(title);

                builder.setMessage("Device configurations will be set by default!");
                builder.setIcon(android.R.drawable.ic_dialog_alert);

                builder.setPositiveButton(R.string.text_button_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface di, int which) {
                        // Only the ROW_POINTER_STRING key under tab prefix 4 is removed.
                        String prefix = TabsController.keyPrefixes[4];
                        AppHelper.removePref(context, prefix + "ROW_POINTER_STRING");
                        // This dismisses the options dialog, not the confirmation, which closes on
                        // its own after a button press.
                        dialog.dismiss();
                    }
                });

                builder.setNegativeButton(R.string.text_button_no, null);
                builder.show();
            }
        });

        layout.findViewById(R.id.buttonDefault).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.AlertDialogCustom));
                String title = context.getString(R.string.text_warning);

                builder.setTitle(title);
                String message = context.getString(R.string.text_default_dialog_title);

                builder.setMessage(message);

                builder.setIcon(android.R.drawable.ic_dialog_alert);

                builder.setPositiveButton(R.string.text_button_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface di, int which) {
                        // All preferences are reset and the app restarts; the options dialog
                        // closes before the restart.
                        AppHelper.resetPreferences(context);
                        dialog.dismiss();
                        TabsController.restartApp(context);
                    }
                });
                builder.setNegativeButton(R.string.text_button_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface di, int which) {
                        // Answering "no" three times toggles debug mode
                        AppHelper.noAnswerCount++;
                        if (AppHelper.noAnswerCount >= 3) {
                            AppHelper.noAnswerCount = 0;
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                            SharedPreferences.Editor editor = prefs.edit();
                            String message2 = "Debug mode is ON";
                            int intPref = prefs.getInt("DEBUG_MODE", 0);
                            int debug_on = 0;
                            // Only bit 128 is tested, and the write stores either 0 or 128, so
                            // toggling clears every other bit of DEBUG_MODE.
                            if ((intPref & 128) > 0) {
                                message2 = "Debug mode is OFF";
                            } else {
                                debug_on = 128;
                            }
                            editor.putInt("DEBUG_MODE", debug_on);
                            editor.apply();
                            AppHelper.showToast(context, message2);
                        }

                    }
                });
                builder.show();
            }
        });

        Button resetBlockedUpdateButton = (Button)layout.findViewById(R.id.buttonResetBlockedUpdate);
        resetBlockedUpdateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Removes both blocked-update flags so firmware updates can be offered again.
                AppHelper.removePref(context, "BLOCKED_UPDATE_4MB");
                AppHelper.removePref(context, "BLOCKED_UPDATE_8MB");
                AppHelper.showMessageDialog(context, "", "Ready to update firmware");
            }
        });
        layout.findViewById(R.id.buttonResetUpdateAll).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                // The options dialog is closed before updateAll(1) starts.
                MainTabFragment.mWiFiBT.updateAll(1);
            }
        });
        layout.findViewById(R.id.layoutLoader_ir).setVisibility(View.VISIBLE);
        // The AP, IR and SS loader buttons all save the same asset, named by getAppNameTertiary,
        // with request code 46.
        layout.findViewById(R.id.buttonLoader_ap).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                FileHelper.saveAsset(context, AppHelper.getAppNameTertiary(context), 46);
            }
        });
        layout.findViewById(R.id.buttonLoader_ir).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                FileHelper.saveAsset(context, AppHelper.getAppNameTertiary(context), 46);
            }
        });
        layout.findViewById(R.id.buttonLoader_ss).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                FileHelper.saveAsset(context, AppHelper.getAppNameTertiary(context), 46);
            }
        });
        layout.findViewById(R.id.buttonFormatter).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Saves the Formatter.zip asset with request code 47.
                FileHelper.saveAsset(context, "Formatter.zip", 47);
            }
        });
        dialog.show();

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Each checkbox is saved as 1 or 0. Only the NO_SHOW_DEVICES_LIST and KEEP_AWAKE
                // saves add to the restart counter, and only when setIntPref returns nonzero.
                int doubleClick = 0;
                if (((CheckBox) layout.findViewById(R.id.checkDoubleClick)).isChecked()) {
                    doubleClick = 1;
                }
                AppHelper.setIntPref(context, "DOUBLE_CLICK", doubleClick);
                int disableNoConnection = 0;
                if (((CheckBox) layout.findViewById(R.id.check1)).isChecked()) {
                    disableNoConnection = 1;
                }
                AppHelper.setIntPref(context, "DISABLE_NO_CONNECTION", disableNoConnection);
                int noShowTranslateButton = 0;
                if (((CheckBox) layout.findViewById(R.id.checkTranslate)).isChecked()) {
                    noShowTranslateButton = 1;
                }
                AppHelper.setIntPref(context, "NO_SHOW_TRANSLATE_BUTTON", noShowTranslateButton);
                int noShowDevicesList = 0;
                if (((CheckBox) layout.findViewById(R.id.checkDevicesList)).isChecked()) {
                    noShowDevicesList = 1;
                }
                if (AppHelper.setIntPref(context, "NO_SHOW_DEVICES_LIST", noShowDevicesList) != 0) {
                    optionsChanged[0] = optionsChanged[0] + 1;
                }
                int keepAwake = 0;
                if (((CheckBox) layout.findViewById(R.id.check2)).isChecked()) {
                    keepAwake = 1;
                }
                if (AppHelper.setIntPref(context, "KEEP_AWAKE", keepAwake) != 0) {
                    optionsChanged[0] = optionsChanged[0] + 1;
                }
                // Any counted change, including a color button press, restarts the app before the
                // dialog is dismissed.
                if (optionsChanged[0] > 0) {
                    TabsController.restartApp(context);
                }
                dialog.dismiss();
            }
        });

        AppHelper.setupHelpButtons(context, layout, "help_option_button");
    }

    /**
     * Parses a reply of key, SEP_EQUALS, value items joined by SEP_AMP into values and markers,
     * then redraws the rows. Nothing happens when the settings layout is missing.
     */
    public static void applyRemoteSettings(Esp32SettingsDialog settingsDialog, String data) {
        if (settingsDialog.settingsLayout != null) {
            String[] itemList = data.split(FirmwareUpdater.SEP_AMP);

            // The whole reply is ignored unless its first item splits into exactly a key and a
            // value.
            if (itemList.length !=0 && itemList[0].split(FirmwareUpdater.SEP_EQUALS).length == 2) {
                int len = ConfigSchema.configTable.length;

                for (String item : itemList) {
                    String[] pars = item.split(FirmwareUpdater.SEP_EQUALS);
                    if (pars.length > 0) {
                        int i = 0;

                        // Linear search for the table row with this key; i ends at len for an
                        // unknown key, which is then skipped.
                        while (i < len && !pars[0].equals(ConfigSchema.configTable[i][0])) {
                            i ++;
                        }

                        if (i != len) {
                            // A matched key clears any earlier "***" marker before its new value
                            // is stored.
                            Esp32SettingsDialog.markers[i] = "";
                            if (pars.length > 1) {
                                // The literal "null" from the device is replaced with the row's
                                // default from column 5, and the row is marked "***".
                                if (pars[1].equals("null")) {
                                    Esp32SettingsDialog.markers[i] = "***";
                                    Esp32SettingsDialog.values[i] = ConfigSchema.configTable[i][5];
                                } else {
                                    Esp32SettingsDialog.values[i] = pars[1];
                                }
                            } else {
                                // An item like "key=" splits to just the key, because String.split
                                // drops trailing empty strings, so the value becomes "".
                                Esp32SettingsDialog.values[i] = "";
                            }
                        }
                    }
                }
                settingsDialog.refreshSettingsList();
            }
        }
    }

    /**
     * Validates every row in table order and builds the config string, or returns "" after showing
     * an error dialog. On success the result is "clear", SEP_AMP, each row as key, SEP_EQUALS,
     * value, SEP_AMP, and finally "save".
     */
    public static String buildConfigString(Esp32SettingsDialog settingsDialog) {
        int i = 0;
        // Pin ownership is rebuilt on every call, so claims from an earlier failed attempt do not
        // cause false conflicts.
        while (i < settingsDialog.pinOwners.length) {
            settingsDialog.pinOwners[i] = -1;
            i++;
        }
        String errorMsg = "";
        String configString = "";
        int length2 = 0;
        // The loop ends either by the return below, once every row has passed, or by a break that
        // leads to the error dialog.
        while (true) {
            if (length2 >= ConfigSchema.configTable.length) {
                return configString.length() > 0
                        ? TextHelper.newBuilder("clear").append(FirmwareUpdater.SEP_AMP).append(configString).append("save").toString()
                        : configString;
            }
            // A config_hide value that is empty or "-1" is normalized to "0" and also copied into
            // the selected device's configHide. This happens even if a later row fails validation.
            if (ConfigSchema.configTable[length2][0].contains("config_hide") && Esp32SettingsDialog.values[length2] != null) {
                if (Esp32SettingsDialog.values[length2].equals("") || Esp32SettingsDialog.values[length2].equals("-1")) {
                    Esp32SettingsDialog.values[length2] = "0";
                }
                if (TabsController.selectedDevice != -1) {
                    MainTabFragment.mWiFiBT.devices.get(TabsController.selectedDevice).configHide = AppHelper.parseIntSafe(Esp32SettingsDialog.values[length2], 0);
                }
            }
            // The name row is copied into the selected device record right away, before the
            // remaining rows are checked.
            if (ConfigSchema.configTable[length2][0].equals("global|name_str") && TabsController.selectedDevice != -1) {
                MainTabFragment.mWiFiBT.devices.get(TabsController.selectedDevice).name = Esp32SettingsDialog.values[length2];
            }
            // A row never filled (null) or left as the literal "null" stops the build.
            if (Esp32SettingsDialog.values[length2] == null || Esp32SettingsDialog.values[length2].equals("null")) {
                errorMsg = "Name: " + ConfigSchema.configTable[length2][1] + "\nWrong value: " + Esp32SettingsDialog.values[length2];
                break;
            }
            String minv = ConfigSchema.configTable[length2][3];
            String maxv = ConfigSchema.configTable[length2][4];
            // The range check runs only when both bounds and the value are non-empty; with min "0"
            // and max "100", "150" fails, and so does a value that parses to NOT_A_NUMBER.
            if (minv.length() > 0 && maxv.length() > 0 && Esp32SettingsDialog.values[length2].length() > 0) {
                float val = AppHelper.parseFloatSafe(Esp32SettingsDialog.values[length2]);
                if (val == AppHelper.NOT_A_NUMBER || val < AppHelper.parseFloatSafe(minv) || val > AppHelper.parseFloatSafe(maxv)) {
                    errorMsg = "Name: " + ConfigSchema.configTable[length2][1] + "\nWrong value settings: " + Esp32SettingsDialog.values[length2] + "\nmin=" + minv + "\nmax=" + maxv;
                    break;
                }
            }
            // This reads the selected device's PSRAM flag before any pin is checked, so the PSRAM
            // pin rule below depends on the device chosen in the spinner (none chosen: no PSRAM).
            boolean is_psram_on = TabsController.selectedDevice != -1 && MainTabFragment.mWiFiBT.devices.get(TabsController.selectedDevice).psramMask > 0;
            // Clears a WARNING left from the previous row, which did not stop the loop, so that
            // warning is not shown again for this row.
            errorMsg = "";
            // Every listed pin must be a known GPIO that no other setting already uses
            if (ConfigSchema.configTable[length2][0].contains("pin") && !Esp32SettingsDialog.values[length2].contains("LCD")) {
                boolean is_pino = ConfigSchema.configTable[length2][0].contains("pino");
                String wrongValue = "Name: " + ConfigSchema.configTable[length2][1] + "\nWrong value: " + Esp32SettingsDialog.values[length2];
                String[] pinArray = Esp32SettingsDialog.values[length2].split(FirmwareUpdater.SEP_COMMA);
                // Tracks which pins this row has already listed, so a cmd_str row may repeat its
                // own pin while pins owned by other rows still conflict.
                int[] sharedPinOwners = new int[Esp32SettingsDialog.gpioPins.length];
                int k = 0;
                while (k < sharedPinOwners.length) {
                    sharedPinOwners[k] = -1;
                    k++;
                }
                for (int i3 = 0; i3 < pinArray.length; i3++) {
                    String pin = pinArray[i3];
                    // An entry may carry a suffix after a pipe or an at sign; only the part before
                    // it is read as the pin number, so "4|2" gives 4.
                    String[] tmpArray = pin.split(FirmwareUpdater.REGEX_PIPE);
                    if (tmpArray.length > 1) {
                        pin = tmpArray[0];
                    } else {
                        String[] tmpArray2 = pin.split(FirmwareUpdater.SEP_AT);
                        if (tmpArray2.length > 1) {
                            pin = tmpArray2[0];
                        }
                    }
                    int pin_num = AppHelper.parseIntOrSentinel(pin);
                    // Empty entries become -1 and are skipped, the same as negative pins such as
                    // "-1".
                    if (pin.length() == 0) {
                        pin_num = -1;
                    }
                    if (pin_num == AppHelper.NOT_A_NUMBER) {
                        errorMsg = wrongValue;
                        break;
                    }
                    if (pin_num < 0) {
                        continue;
                    }
                    int pg_error = 1;
                    int l = 0;
                    // The pin must be one of the numbers in gpioPins. The index l found
                    // here is reused after the loop to index pinOwners and sharedPinOwners.
                    // Rejection codes 2 and 3 continue the scan, so l ends at the array length,
                    // and they must break before l is used.
                    for (; l < Esp32SettingsDialog.gpioPins.length; l++) {
                        if (pin_num != Esp32SettingsDialog.gpioPins[l]) {
                            continue;
                        }
                        if (is_pino && Esp32SettingsDialog.inputOnlyFlags[l] > 0) {
                            pg_error = 2;
                            continue;
                        }
                        if (is_psram_on && (pin_num == Esp32SettingsDialog.psramPins[0] || pin_num == Esp32SettingsDialog.psramPins[1])) {
                            pg_error = 3;
                            continue;
                        }
                        if (pin_num == Esp32SettingsDialog.strappingPins[0] || pin_num == Esp32SettingsDialog.strappingPins[1] || pin_num == Esp32SettingsDialog.strappingPins[2]) {
                            pg_error = 4;
                        } else {
                            pg_error = 0;
                        }
                        break;
                    }
                    // pg_error stays 1 only when the number is not in gpioPins.
                    if (pg_error == 1) {
                        errorMsg = wrongValue + "\nThis pin number cannot be assigned. Try another pin number!";
                        break;
                    } else if (pg_error == 2) {
                        errorMsg = wrongValue + "\nThis pin number cannot be assigned as output (only input). Try another pin number!";
                        break;
                    } else if (pg_error == 3) {
                        errorMsg = wrongValue + "\nThis pin number is used by PSRAM and cannot be assigned. Try another pin number!";
                        break;
                    } else if (settingsDialog.pinOwners[l] != -1 && (!ConfigSchema.configTable[length2][0].contains("pin|cmd_str") || sharedPinOwners[l] == -1)) {
                        errorMsg = (wrongValue + "\nThis pin number is already used as ") + ConfigSchema.configTable[settingsDialog.pinOwners[l]][1] + ". Try another pin number! ";
                        break;
                    }
                    // The pin is recorded both globally and for this row before the strapping
                    // warning is raised.
                    settingsDialog.pinOwners[l] = length2;
                    sharedPinOwners[l] = length2;
                    if (pg_error == 4) {
                        errorMsg = "WARNING!\n\n" + wrongValue + "\n\nYou can use this pin number, but it could be some problem in certain cases. See ESP32 documentation for more information.";
                        break;
                    }
                }
            }
            // Warnings are shown and the row is still appended; any other message ends the loop
            // and leads to the error dialog.
            if (errorMsg.length() > 0) {
                if (!errorMsg.contains("WARNING")) {
                    break;
                }
                AppHelper.showMessageDialog(settingsDialog.context, "", errorMsg);
            }
            configString += ConfigSchema.configTable[length2][0] + FirmwareUpdater.SEP_EQUALS + Esp32SettingsDialog.values[length2] + FirmwareUpdater.SEP_AMP;
            length2++;
        }
        // Reached only through a break, with errorMsg describing the failing row.
        AppHelper.showMessageDialog(settingsDialog.context, "ERROR!", errorMsg);
        return "";
    }

    /**
     * Static entry point that forwards to showElementEditor on the given instance.
     */
    public static void openElementEditor(Esp32SettingsDialog settingsDialog, String name, EditText dataEdit, EditText actionEdit, int configIndex) {
        settingsDialog.showElementEditor(name, dataEdit, actionEdit, configIndex);
    }

    /**
     * Rebuilds every row from values. Rows whose value is null are skipped, and the others are
     * hidden or shown according to RADIO_PRI and the selected device's PSRAM. Editing a field
     * writes straight back into values.
     */
    public final void refreshSettingsList() {
        if (this.settingsLayout != null) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            LinearLayout settingsList = (LinearLayout) this.settingsLayout.findViewById(R.id.layoutSetElement);
            settingsList.removeAllViews();
            int radioPri = AppHelper.getIntPref(this.context, "RADIO_PRI", 1);
            int i = 0;
            EditText lastDataEdit = null;
            for (String str : values) {
                if (str != null) {
                    LinearLayout layout = (LinearLayout) View.inflate(this.context, R.layout.element_text_edit, null);
                    ((TextView) layout.findViewById(R.id.text0)).setText(ConfigSchema.configTable[i][1]);
                    final EditText edit = (EditText) layout.findViewById(R.id.edit0);
                    // Keys containing "_str" get plain text input; the others keep the input type
                    // set in the layout.
                    if (ConfigSchema.configTable[i][0].contains("_str")) {
                        edit.setInputType(InputType.TYPE_CLASS_TEXT);
                    }
                    edit.setText(str);
                    ((TextView) layout.findViewById(R.id.textMarked)).setText(Esp32SettingsDialog.markers[i]);

                    final int index = i;
                    edit.addTextChangedListener(new TextWatcher() {
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                        }

                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        public void afterTextChanged(Editable s) {
                            Esp32SettingsDialog.values[index] = s.toString();
                        }
                    });
                    Button editButton = (Button) layout.findViewById(R.id.button0);
                    int mode = 0;
                    // The button mode depends on the value: with no comma it opens help (mode 0);
                    // a comma list opens the list editor (mode 1); data, cmd, url and id lists are
                    // edited paired with the previous row (mode 2).
                    if (str.contains(FirmwareUpdater.SEP_COMMA)) {
                        if (ConfigSchema.configTable[i][0].contains("data_str") || ConfigSchema.configTable[i][0].contains("cmd_str") || ConfigSchema.configTable[i][0].contains("url_str") || ConfigSchema.configTable[i][0].contains("id_str")) {
                            mode = 2;
                        } else {
                            mode = 1;
                        }
                    }
                    if (mode == 1) {
                        editButton.setText("..");
                    }
                    if (mode == 2) {
                        editButton.setText("...");
                    }

                    final int buttonMode = mode;
                    // Holds the field of the last row added before this one, which mode 2 edits as
                    // the paired first list.
                    final EditText previousEdit = lastDataEdit;
                    editButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            String title;
                            if (buttonMode > 0) {
                                // Mode 2 edits this entry together with the previous one
                                if (buttonMode == 2) {

                                    title = ConfigSchema.configTable[index - 1][1] + " >> " + ConfigSchema.configTable[index][1];

                                    Esp32SettingsDialog.this.showElementEditor(title, previousEdit, edit, index);
                                    return;
                                }
                                Esp32SettingsDialog.this.showElementEditor(ConfigSchema.configTable[index][1], edit, null, index);
                                return;
                            }
                            String minValue = ConfigSchema.configTable[index][3];

                            String maxValue = ConfigSchema.configTable[index][4];
                            String rangeText = "";
                            if (minValue.length() > 0 && maxValue.length() > 0) {
                                rangeText = TextHelper.concatFour("Value Min: ", minValue, "; Value Max: ", maxValue);
                            }
                            // Mode 0 shows help for the row, with the min and max range when both
                            // are set.
                            AppHelper.showWebDialog(Esp32SettingsDialog.this.context, Esp32SettingsDialog.this.getHelpResourceIds(index, false), Esp32SettingsDialog.this.context.getString(R.string.help_quick_title), new String[]{rangeText}, 0);
                        }
                    });
                    // A row is shown only when its priority shares a bit with RADIO_PRI and, if it
                    // has bit 8, the selected device has PSRAM; priority 9 with RADIO_PRI 1 and no
                    // device selected is hidden.
                    int priority = AppHelper.parseIntOrSentinel(ConfigSchema.configTable[i][2]);
                    if (!((priority & radioPri) > 0 && ((priority & 8) <= 0 || TabsController.selectedDevice != -1 && MainTabFragment.mWiFiBT.devices.get(TabsController.selectedDevice).psramMask != 0))) {
                        layout.setVisibility(View.GONE);
                    }
                    settingsList.addView(layout, params);
                    lastDataEdit = edit;
                }
                // The counter advances for every value, null or not, so each row reads its own
                // table entry.
                i++;
            }
            // The title changes only if at least one row was added, visible or hidden.
            if (settingsList.getChildCount() > 0) {
                ((TextView) this.settingsLayout.findViewById(R.id.textTitle)).setText("NEW DATA IS READY! SCROLL TO SEE THEM ALL!");
            }
        }
    }

    /**
     * Looks up help string resources named "text_help_esp32_" plus the row key with '|' turned
     * into '_'; "ir|pino_str" gives "text_help_esp32_ir_pino_str". getIdentifier returns 0 for a
     * missing name, which triggers the fallback lookups.
     */
    public final int[] getHelpResourceIds(int configIndex, boolean hasSecondaryAction) {
        int nameRes = -1;
        // With a paired list, the previous row's help is looked up first, trying the plain name
        // before the suffixed one.
        if (hasSecondaryAction) {
            String str = ConfigSchema.configTable[configIndex - 1][0].replace('|', '_');
            nameRes = this.context.getResources().getIdentifier(TextHelper.concat("text_help_esp32_", str), "string", this.context.getPackageName());
            if (nameRes == 0) {
                nameRes = this.context.getResources().getIdentifier(TextHelper.newBuilderOf("text_help_esp32_", str).append(AppHelper.getAppSuffix(this.context)).toString(), "string", this.context.getPackageName());
            }
        }
        String str2 = ConfigSchema.configTable[configIndex][0].replace('|', '_');
        // The row's own help tries the app-suffixed name first, the reverse of the order used for
        // the previous row.
        int titleRes = this.context.getResources().getIdentifier(TextHelper.newBuilderOf("text_help_esp32_", str2).append(AppHelper.getAppSuffix(this.context)).toString(), "string", this.context.getPackageName());
        if (titleRes == 0) {
            titleRes = this.context.getResources().getIdentifier(TextHelper.concat("text_help_esp32_", str2), "string", this.context.getPackageName());
        }
        // The action example is looked up only for data_str keys; other keys keep -1, so the
        // suffixed retry is skipped for them.
        int exampleRes = str2.contains("data_str") ? this.context.getResources().getIdentifier("text_help_action_example", "string", this.context.getPackageName()) : -1;
        if (exampleRes == 0) {
            exampleRes = this.context.getResources().getIdentifier(TextHelper.newBuilder("text_help_action_example").append(AppHelper.getAppSuffix(this.context)).toString(), "string", this.context.getPackageName());
        }
        // Returns three ids for a paired list (previous row, row, example) and two ids otherwise.
        if (nameRes != -1) {
            return new int[]{nameRes, titleRes, exampleRes};
        }
        return new int[]{titleRes, exampleRes};
    }
}
