/*
 * Shows the app's help as one scrollable page of HTML sections, and can also export all the help
 * to a single HTML file. Each row of helpSections names the string resources of one section;
 * buildHelpText resolves and joins those resources, in display mode for the on-screen views or
 * export mode for the saved file. onCreate builds one WebView per row, in row order, and the
 * options menu scrolls to a section by its row index. That index is why row order must stay
 * aligned with the switch in onOptionsItemSelected.
 */
package com.norritix.serge.espirremote;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;

import com.google.android.material.appbar.CollapsingToolbarLayout;

import app.dialogs.AppHelper;
import app.files.FileHelper;

public class HelpActivity extends AppCompatActivity {

    /**
     * Each row is one section, and each entry is a string resource name, looked up first with the
     * app suffix and then without it. Entries are appended in order, and a name may appear in
     * several rows, such as text_help_option13 or text_help_about2. It is then output once per
     * occurrence. Menu indexes 0 to 7 are fixed, while the last two rows are reached through
     * length-2 and length-1, so inserting a row shifts those mappings.
     */
    public static final String[][] helpSections =
            {
                    {"text_help_intro"},
                    {"text_help_features","text_help_about2"},
                    {
                            "text_help_quick_start0","text_help_option13","text_help_quick_start1","text_help_quick_start2",
                            "text_help_esp32_def0","text_help_esp32_def0_google",
                            "text_help_quick_start3","text_help_quick_start4"
                    },
                    {"text_help_event_action0","text_help_action_example"},
                    {
                            "text_help_main_tab","text_help_main_tab2",
                            "text_help_device_select","text_help_tab_configuration_","text_help_tab_configuration",
                            "text_help_edit_tab0","text_help_edit_tab1","text_help_edit_tab2","text_help_edit_tab3"
                    },
                    {"text_help_options","text_help_option0","text_help_option1","text_help_option2","text_help_option3","text_help_option4","text_help_option5","text_help_option7","text_help_option8","text_help_option9","text_help_option10","text_help_firmware_update","text_help_option13"},
                    {
                            "text_help_others","text_help_edit_mode1","text_help_edit_mode2","text_help_edit_element",
                            "text_help_event_monitor_","text_help_event_monitor","text_help_status_monitor_","text_help_status_monitor",
                            "text_help_all_devices_info_","text_help_all_devices_info","text_help_udp_monitor_","text_help_udp_monitor",
                            "text_help_full_screen","text_help_load_all_settings","text_help_save_all_settings"
                    },
                    {
                        "text_help_esp32_settings_0","text_help_esp32_settings0","text_help_esp32_settings1",
                        "text_help_esp32_settings2","text_help_esp32_settings3",
                        "text_help_esp32_configuration","text_help_esp32_configuration_edit",
                        "text_help_esp32_def","text_help_esp32_def0","text_help_esp32_def0_google",
                        "text_help_esp32_def1","text_help_esp32_def1_google",
                        "text_help_esp32_def2","text_help_esp32_def2_google",
                        "text_help_esp32_def3","text_help_esp32_def3_google",
                        "text_help_esp32_settings_1",
                        "text_help_esp32_global_name_str","text_help_esp32_seq_ir_str",
                        "text_help_esp32_ir_pini","text_help_esp32_ir_pino_str",
                        "text_help_esp32_seq_name_str","text_help_esp32_seq_cmd_str",
                        "text_help_esp32_seq_c_str",
                        "text_help_esp32_pn_name_str","text_help_esp32_pin_cmd_str",
                            "text_help_esp32_alexa_en","text_help_esp32_alexa_name_str",
                            "text_help_esp32_alexa_text_str","text_help_esp32_alexa_data_str",
                            "text_help_esp32_adafruit_en","text_help_esp32_seq_mqtt_str",
                            "text_help_esp32_adafruit_text_str","text_help_esp32_adafruit_data_str",
                            "text_help_esp32_adafruit_login_str","text_help_esp32_adafruit_key_str",
                            "text_help_esp32_adafruit_feed_str",

                        "text_help_esp32_telegram_en_str","text_help_esp32_seq_tg_str",
                        "text_help_esp32_telegram_text_str","text_help_esp32_telegram_data_str",
                        "text_help_esp32_telegram_token_str","text_help_esp32_telegram_chat_id_str",

                        "text_help_esp32_seq_udp_str",
                        "text_help_esp32_udp_text_str","text_help_esp32_udp_data_str",

                        "text_help_esp32_time_text_str","text_help_esp32_time_data_str",
                        "text_help_esp32_time_ntp_str","text_help_esp32_time_zone",
                        "text_help_esp32_time_dst","text_help_esp32_time_update",

                        "text_help_esp32_ind_text_str","text_help_esp32_ind_cmd_str",
                        "text_help_esp32_ind_mode","text_help_esp32_ind_led_pino_str",
                        "text_help_esp32_2812_en","text_help_esp32_2812_size",
                        "text_help_esp32_2812_br","text_help_esp32_ind_blink",

                        "text_help_esp32_button_text_str","text_help_esp32_button_data_str",
                        "text_help_esp32_button_pini_str",

                        "text_help_esp32_gest_en","text_help_esp32_gest_text_str",
                        "text_help_esp32_gest_data_str",
                        "text_help_esp32_gest_pat1_str","text_help_esp32_gest_pat2_str",
                        "text_help_esp32_i2c_scl_pino_str","text_help_esp32_i2c_sda_pino_str",

                        "text_help_esp32_voice_en",
                        "text_help_esp32_voice0_text_str","text_help_esp32_voice0_data_str",
                        "text_help_esp32_voice1_text_str","text_help_esp32_voice1_data_str",
                        "text_help_esp32_voice2_text_str","text_help_esp32_voice2_data_str",
                        "text_help_esp32_voice3_text_str","text_help_esp32_voice3_data_str",
                        "text_help_esp32_voice4_text_str","text_help_esp32_voice4_data_str",
                        "text_help_esp32_voice_tout","text_help_esp32_buzz_pino",
                            "text_help_esp32_uart_rx_pini","text_help_esp32_uart_tx_pino",

                        "text_help_esp32_wifi_pat_str","text_help_esp32_mode_debug"
                },
                    {
                        "text_help_wifi",
                        "text_help_mqtt_support0"},
                    {"text_help_about",
                            "text_help_about2"},
            };

    /**
     * Holds one view per helpSections row and is filled in onCreate; menu scrolling uses each
     * view's top position as the target.
     */
    public WebView[] helpViews;
    public NestedScrollView scrollView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_web);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        CollapsingToolbarLayout collapsingToolbar =
                (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);

        scrollView = (NestedScrollView) findViewById(R.id.scrollview);

        collapsingToolbar.setTitle(getString(R.string.menu_help));

        LinearLayout help_layout = (LinearLayout) findViewById(R.id.help_layout);

        String msg = "";

        // Sized to the row count so view index i always matches section index i.
        helpViews = new WebView[helpSections.length];

        for (int i = 0; i < helpViews.length; i++) {
            // Mode 0 builds the on-screen form of section i only. An empty result means a resource
            // could not be found. The loop then stops, so the remaining slots of helpViews are
            // never created.
            msg = buildHelpText(this, 0, i);
            if (msg.length() == 0) {
                AppHelper.showMessageDialog(this, "", "Help error!");
                break;
            }

            helpViews[i] = new WebView(this);
            // The app's drawable resource folder is the base, so relative image names inside the
            // help HTML resolve to bundled drawables.
            helpViews[i].loadDataWithBaseURL("file:///android_res/drawable/",
                    msg, "text/html", "utf-8", null);

            helpViews[i].getSettings().setBuiltInZoomControls(true);
            // Pinch zoom stays available while the on-screen zoom buttons are hidden.
            helpViews[i].getSettings().setDisplayZoomControls(false);

            help_layout.addView(helpViews[i]);
        }

        // The export button is shown only while this preference reads 0; otherwise it keeps its
        // layout visibility.
        if (AppHelper.getIntPref(this, "NO_SHOW_TRANSLATE_BUTTON") == 0) {
            Button translateButton = (Button) scrollView.findViewById(R.id.button0);
            translateButton.setVisibility(View.VISIBLE);
            translateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    saveHelp();
                }
            });
        }

        // Opens an external help page in whatever app handles ACTION_VIEW for that address.
        scrollView.findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://site.example/remote-help"));
                startActivity(intent);
            }
        });
    }

    /**
     * Exports every section at once in mode 1 and names the file after the app. An empty build,
     * caused by a missing resource, shows the same error dialog as onCreate instead of saving.
     */
    public void saveHelp()
    {
        int section = -1;
        String msg = buildHelpText(this, 1, section);
        if (msg.length() > 0) {
            String sFileName = AppHelper.getAppName(this) + " Help.html";
            FileHelper.saveText(this, msg, sFileName);
        }
        else {
            AppHelper.showMessageDialog(this, "", "Help error!");
        }
    }

    /**
     * In mode 1 the HTML is prepared for the saved file; any other mode gives the on-screen form.
     * An indexSection of -1 builds all rows, and any other value builds only that row. For
     * example, indexSection 3 sets i to 3, appends "text_help_event_action0" and
     * "text_help_action_example", then breaks. The call returns "" as soon as any entry has no
     * matching resource, even if earlier text was built, so callers treat an empty result as
     * failure.
     */
    public static String buildHelpText(Context context, int mode, int indexSection) {
        StringBuilder s = new StringBuilder("");
        int i, ii;

        for (i = 0; i < helpSections.length; i++) {
            // Jumps straight to the requested row; the break at the bottom then ends the loop
            // after that single pass.
            if(indexSection != -1)
                i = indexSection;
            for(ii = 0; ii < helpSections[i].length; ii++) {

                String msg;
                final Resources res = context.getResources();

                // This entry does not come from resources. Its text is produced by
                // AppHelper.shiftChars from the literal below, so the same result appears in every
                // section that lists it.
                if (helpSections[i][ii].equals("text_help_about2")) {
                    msg = AppHelper.shiftChars("\uff94\uff86\uff8b\u007f\uff87\uff9b\uff84\uff82{\uff80\uff809Q\uff8b\uff8a~*\uff89Auw\uff83\uff8do\uff964\uff8b\uff82\uff89\uff93.\uff97\uff8faGN\uff92Fm\uff8f~S^{4\uff8fX[Fh\uff93qX\uff8e;)CU\uff9eK\uff91\uff8cJ\uff96\uff921}\u007f\uff90`}\uff8f\uff80\uff8d{9n\uff85\uff8e\uff85y\uff87\uff90\uff83\uff80>\uff83o\uff88\uff84\uff99\uff80\uff87G.\uff8c\uff81\u007f\uff8e\u007f~FIon7s\uff82Dl{}|\uff83\uff8ds\uff87\uff97;kC}\uff86\uff86`\uff8f.\\\uff8d\uff84F\uff80~\uff8dHM.\uff8eL\uff89z\uff8c{\uff8dp\uff8c\uff86\uff83B\uff8a\uff94n\uff96C\uff97u\uff89\uff90\uff82Q\uff873\uff84E\uff90VB\uff91<xPGwK\uff87\uff86C\uff8e\uff8a?\uff83\uff83\uff80:Tu\\?]Y>\uff91\uff96\uff83~r=FG\uff80;`P98\uff91\uff93T?\uff87\uff86KO\uff86\uff8a9\uff84v\uff9en\uff92\uff97LB\uff8e\uff83\uff8d\u007f\uff91\uff8fw\uff8eq\uff8a2\uff80z\uff8f\uff816l\uff8e\uff94/t\uff87\uff80x\uff97\uff82Ez\uff93\uff94\uff81B\uff93\uff84{y\uff89\uff92\uff81\uff80q|2\uff8dx\uff8cF\uff80y\uff84\uff86w\uff83\uff83;{\uff89\uff86\uff8a-\uff89G\uff82B\uff85\uff808s\u007f`p?,Q\uff80UnZ|\uff8aoxN/\uff87\uff97\uff8d{\uff84u\uff91\uff81\uff8dG}\uff8f\uff85~\uff8b2\uff85\uff8fs\uff8c~Qs\uff86D\uff90{\uff85*\uff89OL|\uff8d\uff8dj\uff88\uff80\uff8cr\uff96\uff96t\uff95\uff85}\uff8by\uff85\uff8f\u007f\uff8cLU@\uff86{\uff90{8p\uff82Opv\uff8d\uff8dx\uff88\uff83\uff8ct\uff96\uff96{\uff95S}yy[\uff94\u007f\uff87LF@W{\uff8eVRp\uff82_pvZ}x\uff97\uff83\uff8at\uff98\uff9b{c\uff86\uff81\uff8buP\uff8c+hq\uff89\uff84:q\uff84V\uff8bxzA\uff81x\\Jx\uff92\uff82E{\uff99\uff96\uff82\uff9b\uff94\uff8180\uff8f\uff94+\uff92\uff80\uff8b\uff84\uff82}\uff81\uff88ynz\uff8a\uff82\uff82\uff83\uff8fw\uff8a~\uff86uD\uff8bw\uff90\uff92\uff80}0\uff90\uff8fy\uff8f\uff80\uff91\uff849(\uff8f\uff87\u007fk\uff83\uff90~z>|\uff80\uff98u\uff99-\uff87\uff96\uff82\uff86\uff931~x\uff86\uff93q\uff84,\uff86\uff869v\uff92~6yzMr\uff8c\uff81\uff80)l\uff84\uff86\uff80DG\uff83B@vz\uff82\uff82\uff93y\uff92,7s\uff8ew\uff8a\uff8dwo5\uff82/v\uff91\uff84y\uff95|\uff8a\uff81\uff89\uff8c}\uff89\uff94\uff818\uff83\uff86\uff8b+\uff80`zwzv\uff88\uff8a\u007f8{\uff8a/v\uff81\uff8b}\uff91}\uff9buD\uff99s\uff91\uff8dR80\uff83\uff9cy\uff91,{\uff80z{<\uff88\u007fy\uff84\uff98\uff81w\uff87\u007fr\uff95\uff86Es\uff89\uff8c}\uff83\uff841{\uff82\uff82Fz\uff80z7Wzz~\uff88HsH\uff82~f>;|\uff97d\uff89-\uff89\uff9ct\uff92\uff831\uff8b\uff82~\uff8a}\uff88,7W|v\uff89\uff82HoHA\uff84f\uff92\uff80m\uff84d\uff8a\uff86\uff97G}\uff84p\uff83T\uff80\u007fF\u007f]tE\uff81{wX\uff8c\uff8a*x\uff8d/}\uff90Yw\uff84y\uff8av\uff97\uff97\uff81\uff87\uff94\uff88V0\uff81Up\uff82,y\uff81;t\uff8b\uff8aRm5\uff8at\uff85\uff93\uff8dj\uff91xa\uff81F\uff89v\uff91\uff8fv{x\uff8b\uff98y?\uff80|2\uff8dF\uff85:\uff80sw\uff87\uff83\uff86\uff83\uff87)\uff9c\uff89\uff9a|\uff93G.B\uff8exy0\uff91\uff8bt\uff8ex7w\uff8dm\uff8a\uff8e\uff8fk\uff82A~\uff87\uff87\uff80v\uff844\uff99-\uff97\uff99\uff82\uff88\uff89z\uff80q?\uff93}\uff80J7~\uff8b6Y\u007fwlQ\uff8d|M\uff8b\uff81E\uff924\uff98R^\uff88;\uff96\uff83\uff83\uff8cu\uff86\uff93zMy}yYz}\uff81\uff85r\uff88\uff90\uff82|\uff8a\uff88}E\uff83\uff98rb\uff88<\uff8f\uff83\uff83\uff8cu\uff86dzMy}yYz}\uff81\uff85r\uff88\uff90\uff82|\uff8a\uff88}_\uff83\uff86rSc<\uff8fgwCAgwCYmfspx&AgwCAgwCAgwC", 1);

                } else {
                    // A suffixed variant such as name + suffix takes priority, so each app flavor
                    // can override individual help texts and fall back to the shared ones.
                    int string_id = res.getIdentifier(helpSections[i][ii] + AppHelper.getAppSuffix(context), "string", context.getPackageName());
                    if (string_id == 0) {
                        string_id = res.getIdentifier(helpSections[i][ii], "string", context.getPackageName());
                        if (string_id == 0) {
                            return "";
                        }
                    }
                    try {
                        // The three arguments fill format placeholders in the resource. If
                        // formatting throws, the unformatted string is used so the section still
                        // appears.
                        msg = context.getString(string_id, AppHelper.getAppName(context),
                                AppHelper.getVersionName(context), AppHelper.getAppNameSecondary(context));
                    } catch (Exception e) {
                        e.printStackTrace();
                        msg = context.getString(string_id);
                    }

                    // For export, width:120 and width:100 style values become width:0. In display
                    // mode, entries whose text contains "drive.google" are skipped entirely, so
                    // they appear only in the exported file.
                    if (mode == 1) {
                        msg = msg.replace("width:120", "width:0");
                        msg = msg.replace("width:100", "width:0");
                    } else if (msg.contains("drive.google"))
                        continue;
                }

                s.append(msg);
            }
            if(indexSection != -1)
                break;
        }
        return s.toString();
    }

    @Override
    public void onActivityResult(int reqCode, int res, Intent data) {
        // Any activity result is forwarded to FileHelper together with its request code. Non-OK
        // results are dropped before data is read.
        super.onActivityResult(reqCode, res, data);
        if (res != RESULT_OK) {
            return;
        }
        FileHelper.onDocumentChosen(getApplicationContext(), data.getData(), reqCode);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.help, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Final so that the posted Runnable below can capture it.
        final int sectionIndex;

        int id = item.getItemId();

        switch(id)
        {
            case R.id.menu_help_intro: sectionIndex = 0; break;
            case R.id.menu_help_features: sectionIndex = 1; break;
            case R.id.menu_help_quick_start: sectionIndex = 2; break;
            case R.id.menu_help_event_action: sectionIndex = 3; break;
            case R.id.menu_tab_configuration: sectionIndex = 4; break;
            case R.id.menu_options: sectionIndex = 5; break;
            case R.id.menu_others: sectionIndex = 6; break;
            case R.id.menu_esp32_settings: sectionIndex = 7; break;
            // Counted from the end, so the last two rows stay reachable even if rows are added
            // before them.
            case R.id.menu_esp32_wifi: sectionIndex = helpSections.length-2; break;
            case R.id.menu_about: sectionIndex = helpSections.length-1; break;
            // Exports the file and then scrolls back to the first section.
            case R.id.menu_save_help: saveHelp(); sectionIndex = 0; break;
            default: sectionIndex = 0; break;
        }

        // Posting defers the scroll until the queued layout work has run, so getTop reflects the
        // view's laid-out position.
        scrollView.post(new Runnable() {
            public void run() {
                scrollView.scrollTo(0, helpViews[sectionIndex].getTop());
            }
        });

        // The super call still handles items not matched here, such as the home/up button enabled
        // in onCreate.
        return super.onOptionsItemSelected(item);
    }
}
