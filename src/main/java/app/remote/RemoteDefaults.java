/*
 * Holds preset remote layouts and turns one of them, or a layout saved in preferences, into
 * per-button preference entries. loadRemoteLayout picks a layout index from a one-shot DEFAULT
 * preference or the selected device's configHide, copies the rows and stores the header's row list
 * under ROW_POINTER_STRING. It then walks the button rows, writing NAME, WIDTH, COLOR, ACTION_ON
 * and parameter keys indexed by row and column, plus a NUM_COL count per row. It returns the row
 * list split on commas, or null when no index can be found.
 */
package app.remote;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import app.strings.TextHelper;
import app.dialogs.AppHelper;
import firmware.updater.FirmwareUpdater;

public class RemoteDefaults {
	
	public static Button learnButton;
	public Context context = null;
	public View view = null;
	
	/**
	 * Each row puts the key at index 0 and "1" at index 2; all other entries are empty strings.
	 */
	public final static String[][] settingKeys = { 
		new String[] {"learn","","1","","","","",},
		new String[] {"iSort","","1","","","","",},
		new String[] {"iListSize","","1","","","","",},
		new String[] {"time_pos","","1","","","","",},
		new String[] {"time_size","","1","","","","",},
		new String[] {"file_pos","","1","","","","",},
		new String[] {"file_size","","1","","","","",},
		new String[] {"volume","","1","","","","",},
		new String[] {"batt","","1","","","","",},
		new String[] {"button","","1","","","","",},
		new String[] {"freeHeap","","1","","","","",},
		new String[] {"info|BitRate","","1","","","","",},
		new String[] {"info|Channels","","1","","","","",},
		new String[] {"info|SampleRate","","1","","","","",},
		new String[] {"info|BitsPerSample","","1","","","","",},
		new String[] {"id3|Album","","1","","","","",},
		new String[] {"id3|Artist","","1","","","","",},
		new String[] {"id3|Band","","1","","","","",},
		new String[] {"id3|ContentType","","1","","","","",},
		new String[] {"id3|Title","","1","","","","",},
		new String[] {"id3|Track","","1","","","","",},
		new String[] {"id3|Year","","1","","","","",},
		new String[] {"info|Reading","","1","","","","",},
		new String[] {"eq","","1","","","","",},
		new String[] {"running","","1","","","","",},
		new String[] {"bal","","1","","","","",},
		new String[] {"res","","1","","","","",},
		new String[] {"last","","1","","","","",},
		new String[] {"int_p","","1","","","","",},
		new String[] {"debug3_in","","1","","","","",},
		new String[] {"vol_agc","","1","","","","",},
		new String[] {"vol_sum","","1","","","","",},
		new String[] {"agc_pattern","","1","","","","",},
		new String[] {"debug","","1","","","","",},
		new String[] {"cur_in_mask","","1","","","","",},
		new String[] {"pos_in_mask","","1","","","","",},
		new String[] {"running1","","1","","","","",},
		new String[] {"info|StreamTitle","","1","","","","",},
		new String[] {"info|icy-name","","1","","","","",},
		new String[] {"info|slow","","1","","","","",},
		new String[] {"sp_func_mask","","1","","","","",},
		new String[] {"toast","","1","","","","",},
		new String[] {"eq_pattern","","1","","","","",},
		new String[] {"date_time","","1","","","","",},
		new String[] {"gest","","1","","","","",},
		new String[] {"reserved1","","1","","","","",},
		new String[] {"reserved2","","1","","","","",},
		new String[] {"long_term","","1","","","","",},
		new String[] {"telegram","","1","","","","",},
    };
	
	// preset layouts: header {title, row pointer list}, then one entry per button:
	// {row, name, width, color, action on, options...}
	public final static String[][][] remoteLayouts = { 
		new String[][] {
			new String[] {"Set Default: IR Remote Simple Start","0,1"},
			new String[] {"0", "pin: 5 ON" , "0" , "" , "/ctrl?p=1"},
			new String[] {"0", "pin: 5 OFF" , "0", "" , "/ctrl?p=0"},
			new String[] {"1", "pin: 5 toggle" , "0", "" , "/ctrl?p=2"},
    },
		new String[][] {
			new String[] {"Set Default: IR Remote Rx/Tx","0,1,2,3,4,5,6,7"},
			new String[] {"0", "TV ON/OFF" , "0", "FF2419" , "/ctrl?ir=10"},
			new String[] {"0", "TV INPUT" , "0", "BAFF19" , "/ctrl?ir=11"},
			new String[] {"1", "TV 1" , "0" , "" , "/ctrl?ir=1"},
			new String[] {"1", "TV 2" , "0" , "" , "/ctrl?ir=2"},
			new String[] {"1", "TV 3" , "0" , "" , "/ctrl?ir=3"},
			new String[] {"2", "TV 4" , "0" , "" , "/ctrl?ir=4"},
			new String[] {"2", "TV 5" , "0" , "" , "/ctrl?ir=5"},
			new String[] {"2", "TV 6" , "0" , "" , "/ctrl?ir=6"},
			new String[] {"3", "TV 7" , "0" , "" , "/ctrl?ir=7"},
			new String[] {"3", "TV 8" , "0" , "" , "/ctrl?ir=8"},
			new String[] {"3", "TV 9" , "0" , "" , "/ctrl?ir=9"},
			new String[] {"4", "TV CH" , "0","", "/ctrl?c=5", "_p_", "0", "5", "1", "99", "1"},
			new String[] {"4", "TV 0" , "0" , "" , "/ctrl?ir=0"},
			new String[] {"5", "UP" , "0", "BAFF19" , "/ctrl?ir=12"},
			new String[] {"6", "OK" , "0" , "BAFF19", "/ctrl?ir=14"},
			new String[] {"7", "DOWN" , "0" , "BAFF19", "/ctrl?ir=13"},	
		},
		
		new String[][] {
			new String[] {"Set Default: IR Remote Rx/Tx + Gesture","0,1,2,3,4,5,6,7,8"},
			new String[] {"0", "TV ON/OFF" , "0", "FF2419" , "/ctrl?ir=10"},
			new String[] {"0", "TV INPUT" , "0", "BAFF19" , "/ctrl?ir=11"},
			new String[] {"1", "TV 1" , "0" , "" , "/ctrl?ir=1"},
			new String[] {"1", "TV 2" , "0" , "" , "/ctrl?ir=2"},
			new String[] {"1", "TV 3" , "0" , "" , "/ctrl?ir=3"},
			new String[] {"2", "TV 4" , "0" , "" , "/ctrl?ir=4"},
			new String[] {"2", "TV 5" , "0" , "" , "/ctrl?ir=5"},
			new String[] {"2", "TV 6" , "0" , "" , "/ctrl?ir=6"},
			new String[] {"3", "TV 7" , "0" , "" , "/ctrl?ir=7"},
			new String[] {"3", "TV 8" , "0" , "" , "/ctrl?ir=8"},
			new String[] {"3", "TV 9" , "0" , "" , "/ctrl?ir=9"},
			new String[] {"4", "TV CH" , "0","", "/ctrl?c=5", "_p_", "0", "5", "1", "99", "1"},
			new String[] {"4", "TV 0" , "0" , "" , "/ctrl?ir=0"},
			new String[] {"5", "UP" , "0", "BAFF19" , "/ctrl?ir=12"},
			new String[] {"6", "OK" , "0", "BAFF19", "/ctrl?ir=14"},
			new String[] {"7", "DOWN" , "0" , "BAFF19" , "/ctrl?ir=13"},
			new String[] {"8", "RELAY ON pin 5" , "0" , "" , "/ctrl?p=1"},
			new String[] {"8", "RELAY OFF pin 5" , "0" , "" , "/ctrl?p=0"},
		},

		new String[][] {
			new String[] {"Set Default: IR Remote LED Strip","0,1,2,3,4"},
			new String[] {"0", "Strip: OFF" , "0", "BAFF19" , "/ctrl?c=0", "0"},
			new String[] {"0", "Strip: ON 1" , "0", "BAFF19" , "/ctrl?c=0", "1"},
			new String[] {"1", "Strip: ON 2" , "0", "BAFF19" , "/ctrl?c=0", "2"},
			new String[] {"1", "Strip: ON 3" , "0", "BAFF19" , "/ctrl?c=0", "3"},
			new String[] {"2", "Brightness" , "0", "", "/ctrl?c=1", "_p_", "0", "3", "0", "100", "1"},
			new String[] {"3", "Color" , "0", "", "/ctrl?c=2", "_p_", "0", "50", "0", "100", "1"},
			new String[] {"4", "Speed" , "0", "", "/ctrl?c=3", "_p_", "0", "500", "50", "1000", "50"},
		},
		
    };
	
	
	public void setUp() {
		
	}
	
	
	// creates default pref config tabs
	public static String[] loadRemoteLayout (Context context, String remoteId) {
		// group is the current button's row number; line is reused for whichever field is being
		// read.
		int group, counter, prefValue, value;
		String line = "", rowPointer, btn_action_on = "", btn_action_off = "";
		String[] lines = null;
		
		String[][] dataRows = null;
		// old_group and num_col track the row being filled and how many buttons it has so far.
		int index, old_group, num_col;
		String[] tab_element;
		
		// Ensure NAME for NUM0 is set for each REMOTE
		if (remoteId.equals(TabsController.keyPrefixes[1])) { // new remote
			// A new remote gets one named button in row 0 and a row list of just "0". That list is
			// returned unless the layout block below replaces it.
			rowPointer = "0";
			// it is configured with a default name.
			AppHelper.setStringPref(context, TextHelper.concatMixed(remoteId,"NAME",0,"NUM",0), "REMOTE 1");
			
			// first column has 1 button
			AppHelper.setIntPref(context, remoteId + "NUM_COL0", 1);
			
			AppHelper.setStringPref(context, remoteId + "ROW_POINTER_STRING", "0");
		} else {
			rowPointer = "";
		}
		
		// setup default if needed
		// if we are on the remote tabs setup the settings
		if (remoteId.contains(TabsController.keyPrefixes[0])) {
			// A DEFAULT preference chooses the layout; -1 means none is stored.
			index = AppHelper.getIntPref(context, remoteId+"DEFAULT", -1);
			if (index == -1) {
				// Without a stored choice the selected device's configHide is used. With no device
				// selected, or a configHide of -1, nothing is loaded and null is returned, so
				// callers must handle null.
				if (TabsController.selectedDevice == -1) return null;
				index = MainTabFragment.mWiFiBT.devices.get(TabsController.selectedDevice).configHide;
				if (index == -1) return null;
				} else {
					// The stored choice is consumed here, so the next call falls back to the
					// device's configHide.
					AppHelper.removePref(context, remoteId+"DEFAULT");
				}
			
			// Indexes at or past ConfigSchema.modes.length refer to layouts saved under
			// keyPrefixes[4]+"DATA_TAB"+index; lower indexes are presets.
			if (index >= ConfigSchema.modes.length) {
				// load remote from saved prefs
				line = AppHelper.getStringPref(context, TabsController.keyPrefixes[4]+"DATA_TAB"+index);
				if (line.length() > 0) {
					// The saved string is split into records and each record into fields. Record 0
					// is the header, like the first row of a preset.
					lines = line.split(FirmwareUpdater.SEP_RECORD);
					dataRows = new String[lines.length][];
					try {
						// for ea element split to make array columns
						for (counter = 0; counter < dataRows.length; counter++) {
							// The negative limit keeps trailing empty fields, so blank trailing
							// values still count toward the row length checks below.
							tab_element = lines[counter].split(FirmwareUpdater.SEP_FIELD, -1);
							dataRows[counter] = new String[tab_element.length];
							System.arraycopy(tab_element, 0, dataRows[counter], 0, dataRows[counter].length);
						}
					} catch (Exception e) { // error in element splitting
						// Falling back to 0 sends the next block to preset 0, which replaces any
						// partly built dataRows.
						index = 0;
					}
				} else {
					// An empty saved string also falls back to preset 0.
					index = 0;
				}
			}	
			
			// if default remote or no data load default
			if (index < ConfigSchema.modes.length) {
				// Each preset row is copied into a new array, so dataRows never aliases the static
				// remoteLayouts rows. This needs remoteLayouts to have an entry for every index
				// below ConfigSchema.modes.length.
				dataRows = new String[RemoteDefaults.remoteLayouts[index].length][];
				for (counter = 0; counter < dataRows.length; counter++) {
					dataRows[counter] = new String[RemoteDefaults.remoteLayouts[index][counter].length];
					System.arraycopy(RemoteDefaults.remoteLayouts[index][counter], 0, dataRows[counter], 0, dataRows[counter].length);
				}
			}
			
			// pre-select setting indicator row (first row contains list)
			rowPointer = dataRows[0][1];
			// The header's second field, for example "0,1" in preset 0, is the comma list of row
			// numbers that is saved here and returned at the end.
			AppHelper.setStringPref(context, remoteId + "ROW_POINTER_STRING", rowPointer);
			
			// extract button data to prefs
			old_group = 0;
			// old_group starts at 0, so if the first button is in another row, NUM_COL0 is written
			// as 0 when the row changes.
			num_col = 0;
			// Buttons must appear grouped by row: the count is flushed only when the row number
			// changes, so a row that reappears later restarts at column 0 and overwrites its
			// earlier buttons. Example with preset 0, whose rows are 0, 0, 1: the second button
			// leaves num_col at 2, the third flushes NUM_COL0 = 2 and resets, and the final write
			// gives NUM_COL1 = 1.
			for (counter = 1; counter < dataRows.length; counter++) {
				group = AppHelper.parseIntOrSentinel(dataRows[counter][0]);
				if (old_group != group) {
					// store column count of previous row
					AppHelper.setIntPref(context, remoteId+"NUM_COL"+old_group, num_col);
					num_col = 0;
				}
				// remove any already present value
				AppHelper.removePref(context, TextHelper.concatMixed(remoteId,"WIDTH",group,"NUM",num_col));
				// Every optional key for this slot is cleared first, so values left by an earlier
				// layout do not survive when the new button lacks that field.
				AppHelper.removePref(context, remoteId+"HEIGHT"+group+"NUM"+num_col);
				AppHelper.removePref(context, remoteId+"SIZE"+group+"NUM"+num_col);
				AppHelper.removePref(context, remoteId+"COLOR"+group+"NUM"+num_col);
				AppHelper.removePref(context, remoteId+"COLOR_TEXT"+group+"NUM"+num_col);
				AppHelper.removePref(context, remoteId+"TYPE_BUTTON_SWITCH"+group+"NUM"+num_col);
				AppHelper.removePref(context, remoteId+"ACTION_OFF"+group+"NUM"+num_col);
				AppHelper.removePref(context, remoteId+"PARAM_CHECK"+group+"NUM"+num_col);
				AppHelper.removePref(context, remoteId+"PARAM_RADIO"+group+"NUM"+num_col);
				AppHelper.removePref(context, remoteId+"PARAM_VALUE"+group+"NUM"+num_col);
				AppHelper.removePref(context, remoteId+"PARAM"+group+"NUM"+num_col);
				AppHelper.removePref(context, remoteId+"PARAM_VALUE_ACTION_OFF"+group+"NUM"+num_col);
				// setup button ids (name)
				line = dataRows[counter][1];
				// Fields 0 to 4 are read without a length check, so each button row needs at least
				// five fields.
				AppHelper.setStringPref(context,TextHelper.concatMixed(remoteId,"NAME",group,"NUM",num_col), line);
				// setup width for each col
				String[] tokens = dataRows[counter][2].split(FirmwareUpdater.SEP_COLON);
				// Field 2 holds the width alone, or width, height and size separated by SEP_COLON;
				// any token count other than three stores only the width. The presets use "0",
				// giving WIDTH 0 and no HEIGHT or SIZE.
				if (tokens.length > 0) {
					prefValue = AppHelper.parseIntOrSentinel(tokens[0]);
					AppHelper.setIntPref(context,TextHelper.concatMixed(remoteId,"WIDTH",group,"NUM",num_col), prefValue);
					
					if (tokens.length == 3) { // with height and size
						prefValue = AppHelper.parseIntOrSentinel(tokens[1]);
						AppHelper.setIntPref(context,TextHelper.concatMixed(remoteId,"HEIGHT",group,"NUM",num_col), prefValue);
						prefValue = AppHelper.parseIntOrSentinel(tokens[2]);
						AppHelper.setIntPref(context,TextHelper.concatMixed(remoteId,"SIZE",group,"NUM",num_col), prefValue);
					}
				}
				
				// colors...
				line = dataRows[counter][3];
				// An empty color field leaves COLOR and COLOR_TEXT removed. Otherwise the first
				// token is parsed as hex for the button color, and a second token, if present, for
				// the text color.
				if (line.length() > 0) {
					tokens = line.split(FirmwareUpdater.SEP_COLON);
					if (tokens.length > 0) {
						prefValue = AppHelper.parseHexSafe(tokens[0]);
						AppHelper.setIntPref(context,TextHelper.concatMixed(remoteId,"COLOR",group,"NUM",num_col), prefValue);
						if (tokens.length == 2) { // text color also
							prefValue = AppHelper.parseHexSafe(tokens[1]);
							AppHelper.setIntPref(context,TextHelper.concatMixed(remoteId,"COLOR_TEXT",group,"NUM",num_col), prefValue);
						}
					}
				}
				
				// action on...
				btn_action_on = dataRows[counter][4];
				// The on action, such as "/ctrl?ir=10", is stored as given.
				AppHelper.setStringPref(context, TextHelper.concatMixed(remoteId,"ACTION_ON",group,"NUM",num_col), btn_action_on);
				
				// action off & param...
				if (dataRows[counter].length > 5) {
					// Rows with exactly five fields stop here, keeping only name, size, color and
					// on action; otherwise field 5 selects one of three branches.
					line = dataRows[counter][5];
				// "_sw_" takes fields 6 to 8: off action, then on-value and off-value if it has them.
				if (line.equals("_sw_")) {
					// button switch
					AppHelper.setIntPref(context,TextHelper.concatMixed(remoteId,"TYPE_BUTTON_SWITCH",group,"NUM",num_col), 1);
					// Field 6 is read without a check, so a switch row needs at least seven
					// fields.
					btn_action_off = dataRows[counter][6];
					AppHelper.setStringPref(context,TextHelper.concatMixed(remoteId,"ACTION_OFF",group,"NUM",num_col), btn_action_off);

					// button params radio type and value
					line = dataRows[counter].length > 7 ? dataRows[counter][7] : "";
					if (line.length() > 0) {
						// button have at least one param...
						AppHelper.setIntPref(context,TextHelper.concatMixed(remoteId,"PARAM_CHECK",group,"NUM",num_col), 1);
						// A switch with an on-value is marked as radio type 3, the same type that
						// plain param-value buttons get below.
						AppHelper.setIntPref(context, remoteId+"PARAM_RADIO"+group+"NUM"+num_col, 3);
						AppHelper.setStringPref(context, remoteId+"PARAM_VALUE"+group+"NUM"+num_col, line);
						// A missing field 8 stores an empty off-value instead of leaving the key
						// removed.
						line = dataRows[counter].length > 8 ? dataRows[counter][8] : "";
						AppHelper.setStringPref(context,TextHelper.concatMixed(remoteId,"PARAM_VALUE_ACTION_OFF",group,"NUM",num_col), line);
					}
					
				} else if (line.equals("_p_")) { 
					// buttons with check or radio and param
					AppHelper.setIntPref(context,TextHelper.concatMixed(remoteId,"PARAM_CHECK",group,"NUM",num_col), 1);
					// check/radio
					line = dataRows[counter][6];
					// For "_p_", field 6 is the radio type, field 7 the parameter and fields 8 to
					// 10 the min, max and step, which default to 0, 0 and 1 when absent. Example
					// "TV CH": radio 0, PARAM "5", min 1, max 99, step 1.
					value = AppHelper.parseIntOrSentinel(line);
					AppHelper.setIntPref(context, TextHelper.concatMixed(remoteId,"PARAM_RADIO",group,"NUM",num_col), value);
					// Without field 7, only PARAM_CHECK and PARAM_RADIO are set for this button.
					if (dataRows[counter].length > 7) { 
						String param = dataRows[counter][7];
						String paramPrefKey = TextHelper.concatMixed(remoteId,"PARAM",group,"NUM",num_col);
						AppHelper.setStringPref(context, paramPrefKey, param);

						int minValue = AppHelper.parseIntOrSentinel(dataRows[counter].length > 8 ? dataRows[counter][8] : "0");
						String minPrefKey = TextHelper.concatMixed(remoteId,"PARAM_MIN",group,"NUM",num_col);
						AppHelper.setIntPref(context, minPrefKey, minValue);

						int maxValue = AppHelper.parseIntOrSentinel(dataRows[counter].length > 9 ? dataRows[counter][9] : "0");
						String maxPrefKey = TextHelper.concatMixed(remoteId,"PARAM_MAX",group,"NUM",num_col);
						AppHelper.setIntPref(context, maxPrefKey, maxValue);

						int stepValue = AppHelper.parseIntOrSentinel(dataRows[counter].length > 10 ? dataRows[counter][10] : "1");
						String stepPrefKey = TextHelper.concatMixed(remoteId,"PARAM_STEP",group,"NUM",num_col);
						AppHelper.setIntPref(context, stepPrefKey, stepValue);
					}
				} else { // button with a param value
					// Any other field 5 is itself the parameter value, with radio type 3. The LED
					// strip presets put "0" to "3" there, so "Strip: ON 2" stores PARAM_VALUE "2".
					AppHelper.setIntPref(context,TextHelper.concatMixed(remoteId,"PARAM_CHECK",group,"NUM",num_col), 1);
					AppHelper.setIntPref(context, remoteId+"PARAM_RADIO"+group+"NUM"+num_col, 3);
					String paramKey = remoteId+"PARAM_VALUE"+group+"NUM"+num_col;
					AppHelper.setStringPref(context, paramKey, line);
				  }
				}
				// The column index advances for every button, whichever branch ran.
				num_col ++; // next column
				old_group = group; // remember current row
			}
			// The last row never sees a row change, so its count is written after the loop. With
			// only a header row, this writes NUM_COL0 = 0.
			AppHelper.setIntPref(context, remoteId+"NUM_COL"+old_group, num_col); // column count of last row
		}
		
		// Preset 1 returns "0" through "7"; callers receive the row numbers as strings.
		return rowPointer.split(",");
	}
	
		
}
