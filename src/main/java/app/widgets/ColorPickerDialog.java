/*
 * Shows a dialog of color buttons and stores the chosen color, and optionally a text color, as int
 * preferences. It also paints a preview button with the choice. Each constructor sizes the color
 * arrays and calls setup, which builds and shows the dialog at once through showDialog. Every cell
 * button and the OK button lead to onColorSelected, which writes the preferences, updates the
 * preview and dismisses. The grid has 64 rows of five light hues, then four rows of grays, 340
 * cells in all.
 */
package app.widgets;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import app.dialogs.AppHelper;
import app.strings.TextHelper;

import com.norritix.serge.espirremote.R;

public class ColorPickerDialog {
    public int columns = 64;
    public int cellsPerRow = 5;
    public int cellWidth;
    public HsvColor hsv = new HsvColor();
    public RgbColor currentColor;
    /**
     * Fields initialise in order, so this uses columns and cellsPerRow: 360 / 64 / 5 = 1.125
     * degrees per cell, which covers the full hue circle over 320 cells.
     */
    public double hueStep = 360.0 / columns / cellsPerRow;
    public int margin;

    public int[] colors;
    public int[] textColors;
    /**
     * Opaque alpha bits are ORed onto the stored 24-bit colors only when painting; the stored
     * colors carry no alpha.
     */
    public int alphaMask;
    public int grayRows = 4;
    /**
     * 256 / (4 * 5 - 1) = 256 / 19, about 13.47, so the 20 gray cells step up from 0 by that
     * amount.
     */
    public double grayStep = 256.0 / (grayRows * cellsPerRow - 1);
    public String colorKey, textColorKey;
    public String colorText, textColorText;
    public AlertDialog dialog;
    public FrameLayout frameLayout;

    public Button previewButton;

    public class HsvColor {
        public double hue;
        public double saturation;
        public double value;
    }

    public class RgbColor {
        public double red;
        public double green;
        public double blue;
    }

    public final void showDialog(final Context context, String id) {
        frameLayout = new FrameLayout (context);
        // The positive button gets a null listener here only so that it exists; its real listener
        // is attached after show.
        AlertDialog.Builder builder = new AlertDialog.Builder (new ContextThemeWrapper (context, R.style.AlertDialogCustom));
        builder.setView(frameLayout);
        builder.setTitle("Color Picker");
        builder.setPositiveButton(R.string.text_button_ok, null);

        dialog = builder.create();
        dialog.getLayoutInflater().inflate(R.layout.color_picker, frameLayout);

        LinearLayout layout = (LinearLayout)frameLayout.findViewById (R.id.layoutColorPicker);

        // Every call restarts at hue 0 with saturation 0.4 and value 1, which gives light,
        // low-saturation colors.
        hsv.hue = 0;
        hsv.saturation = 0.4;
        hsv.value = 1;

        int count = 0;

// basic colors
        for(int indexX = 0; indexX < columns; indexX++) {
            final LinearLayout rowLayout = new LinearLayout(context);
            for(int indexY = 0; indexY < cellsPerRow; indexY++){
                Button button = new Button(context);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams (ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.setMargins(margin, margin, margin, margin);
                params.width = AppHelper.dpToPx (cellWidth);
                button.setLayoutParams (params);

                // Hue is advanced before use, so the first cell gets 1.125 and the last reaches
                // 360, which the wrap below turns into 0 (red).
                hsv.hue += hueStep;

                RgbColor rgb = new RgbColor ();

                if (hsv.saturation <= 0)
                    rgb.red = rgb.green = rgb.blue = hsv.value;
                else {
                    double hh = hsv.hue;
                    if (hh >= 360)
                        hh = 0;
                    hh /= 60;
                    // This is the usual HSV-to-RGB conversion: the integer sector 0 to 5 picks
                    // which channel is full, which gets p (the lowest) and which ramps by ff.
                    // Example: hue 1.125 gives sector 0, ff 0.01875, p 0.6 and t about 0.6075, so
                    // red is 1, green 0.6075 and blue 0.6.
                    long i = (long)hh;
                    double ff = hh - i;
                    double p = hsv.value * (1 - hsv.saturation);
                    double q = hsv.value * (1 - (hsv.saturation * ff));
                    double t = hsv.value * (1 - (hsv.saturation * (1 - ff)));

                    switch((int)i) {
                        case 0:
                            rgb.red = hsv.value;
                            rgb.green = t;
                            rgb.blue = p;
                            break;
                        case 1:
                            rgb.red = q;
                            rgb.green = hsv.value;
                            rgb.blue = p;
                            break;
                         case 2:
                             rgb.red = p;
                             rgb.green = hsv.value;
                             rgb.blue = t;
                             break;
                         case 3:
                             rgb.red = p;
                             rgb.green = q;
                             rgb.blue = hsv.value;
                             break;
                         case 4:
                             rgb.red = t;
                             rgb.green = p;
                             rgb.blue = hsv.value;
                             break;
                         default:
                             rgb.red = hsv.value;
                             rgb.green = p;
                             rgb.blue = q;
                             break;
                    }
                }

                currentColor = rgb;
                // Each channel is scaled to 0..255 and truncated, so the example above packs to
                // 0xFF9A99.
                colors[count] = ((int)(currentColor.red * 255) << 16) | ((int)(currentColor.green * 255) << 8) | (int)(currentColor.blue * 255);
                textColors[count] = Color.BLACK;
                // currentBox keeps this cell's 0-based index for the click handler. count, now
                // incremented, gives the 1-based label, which is followed by the id suffix and the
                // hex value.
                final int currentBox = count++;
                button.setText(String.valueOf (count) + id + "\n" + Integer.toString (colors[currentBox], 16));
                button.setBackgroundColor(colors[currentBox] | alphaMask);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onColorSelected (ColorPickerDialog.this, context, currentBox);
                    }
                });
                rowLayout.addView(button);
            }
            layout.addView(rowLayout);
        }

// gray boxes
        double dColor = 0;
        for(int indexX = 0; indexX < grayRows; indexX++) {
            final LinearLayout rowLayout = new LinearLayout(context);
            for(int indexY = 0; indexY < cellsPerRow; indexY++){
                Button button = new Button(context);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.setMargins(margin, margin, margin, margin);
                params.width = AppHelper.dpToPx (cellWidth);
                button.setLayoutParams(params);

                // Truncation gives gray levels 0, 13, 26 and so on. The same value in all three
                // channels makes a neutral gray, and text on these cells is white.
                int j = (int)dColor;

                colors[count] = (j << 16) | (j << 8) | j;
                textColors[count] = Color.WHITE;

                dColor += grayStep;

                final int currentBox = count++;
                button.setText(String.valueOf (count) + id + "\n" + Integer.toString (colors[currentBox], 16));
                button.setTextColor(textColors[currentBox]);
                button.setBackgroundColor(colors[currentBox] | alphaMask);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onColorSelected (ColorPickerDialog.this, context, currentBox);
                    }
                });
                rowLayout.addView(button);
            }
            layout.addView(rowLayout);
        }

        dialog.show();
        // AlertDialog buttons exist only after show, so the listener is replaced here. This View
        // listener replaces the automatic dismiss, and onColorSelected with -1 closes the dialog
        // instead.
        dialog.getButton(Dialog.BUTTON_POSITIVE).setOnClickListener (new View.OnClickListener () {
            @Override
            public void onClick (View v) {
                onColorSelected (ColorPickerDialog.this, context, -1);
            }
        });

        // Both fields are filled with the strings setup stored, -1 for each. onColorSelected later
        // compares against these to detect edits.
        EditText et = (EditText)frameLayout.findViewById (R.id.edit0);
        et.setText (colorText);

        EditText et1 = (EditText)frameLayout.findViewById (R.id.edit1);
        et1.setText (textColorText);
    }

    /**
     * A cell index writes that cell's stored color to preferences, plus its text color when
     * textColorKey is non-empty. -1 stands for the OK button, which reads both hex fields instead.
     * Both paths update the preview button and close the dialog.
     */
    public static void onColorSelected (ColorPickerDialog picker, Context context, int currentBox) {
        if (currentBox != -1) {
            AppHelper.setIntPref (context, picker.colorKey, picker.colors [currentBox]);
            // The single-key constructor passes an empty textColorKey, which turns off the text
            // color preference.
            if (picker.textColorKey.length () > 0)
                AppHelper.setIntPref (context, picker.textColorKey, picker.textColors [currentBox]);

            Log.d ("COLOR_PICKER", TextHelper.newBuilder ("color=").append (picker.colors [currentBox]).append (" dStep_gray=").append (picker.grayStep).toString ());

            int rgbColor = picker.alphaMask | (picker.colors [currentBox] & 0xFFFFFF);
            picker.previewButton.setBackgroundColor (rgbColor);
            picker.previewButton.setTextColor (picker.textColors [currentBox]);
        }
        else {
            EditText et = (EditText)picker.frameLayout.findViewById (R.id.edit0);
            String s = et.getText().toString();
            // A field is saved only when its text differs from what it was filled with, but the
            // preview uses the parsed value either way.
            int val = AppHelper.parseHexSafe (s);
            if (!s.equals (picker.colorText))
                AppHelper.setIntPref (context, picker.colorKey, val);

            et = (EditText)picker.frameLayout.findViewById (R.id.edit1);
            s = et.getText().toString();
            int val1 = AppHelper.parseHexSafe (s);
            if (!s.equals (picker.textColorText) && picker.textColorKey.length () > 0)
                AppHelper.setIntPref (context, picker.textColorKey, val1);

            int rgbColor = picker.alphaMask | (val & 0xFFFFFF);
            picker.previewButton.setBackgroundColor (rgbColor);
            // The text color is forced opaque with its own mask rather than alphaMask.
            picker.previewButton.setTextColor (0xFF000000 | (val1 & 0xFFFFFF));
        }
        picker.dialog.dismiss ();
    }


    public ColorPickerDialog (final Context context, Button previewButton, String colorKey) {
        // The arrays must exist before setup, because setup shows the dialog at once and
        // showDialog fills every entry. 68 rows of 5 give 340 entries.
        colors = new int [(columns + grayRows) * cellsPerRow];
        textColors = new int [(columns + grayRows) * cellsPerRow];

        // margin goes to setMargins as pixels, while cellWidth is converted from dp when it is
        // used.
        margin = 7;
        cellWidth = 60;
        setup (context, previewButton, colorKey, "", 0);
    }

    public ColorPickerDialog (final Context context, Button previewButton, String colorKey, String textColorKey) {
        colors = new int [(columns + grayRows) * cellsPerRow];
        textColors = new int [(columns + grayRows) * cellsPerRow];

        margin = 7;
        cellWidth = 60;
        setup (context, previewButton, colorKey, textColorKey, 0);
    }

    public final void setup (final Context context, Button previewButton, String colorKey, String textColorKey, int type) {
        this.colorKey = colorKey;
        // Integer.toString(-1, 16) is -1, so each edit field starts as -1.
        this.colorText = Integer.toString (-1, 16).toUpperCase ();
        this.textColorKey = textColorKey;
        this.textColorText = Integer.toString (-1, 16).toUpperCase ();
        this.previewButton = previewButton;

        // Only types 0 and 1 show anything, and they differ only in the id suffix added to each
        // button label.
        if (type == 0) {
            alphaMask = 0xFF << 24;
            showDialog (context, "");
        }
        if (type == 1) {
            alphaMask = 0xFF << 24;
            showDialog (context, ". Text");
        }
    }
}
