/*
 * Builds preference keys and message strings by concatenation, and the key helpers hand the
 * finished key to AppHelper's getIntPref or setIntPref. The builder-taking methods append to the
 * caller's StringBuilder in place and then read its whole contents. Whatever the caller put there
 * first becomes part of the key or text, and a builder reused across calls keeps growing.
 */
package app.strings;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.xmlpull.v1.XmlPullParser;

import app.dialogs.AppHelper;

public class TextHelper {
    /**
     * The key is the prefix followed by the index in decimal, so prefix "slot_" with index 2 reads
     * key "slot_2".
     */
    public static int getIntPrefWithIndex(String prefix, int index, Context context) {
        return AppHelper.getIntPref(context, prefix + index);
    }

    /**
     * With a builder holding "level_" and id 4, the key read is "level_4", and the builder still
     * ends in 4 on return; a second call with id 5 would read "level_45".
     */
    public static int appendIdAndGetIntPref(StringBuilder builder, int id, Context context) {
        builder.append(id);
        return AppHelper.getIntPref(context, builder.toString());
    }

    /**
     * Appends the view's exception label (the text RecyclerView's package-private exceptionLabel()
     * gives), then gives back the whole builder contents, not just the appended part.
     */
    public static String appendViewDescription(RecyclerView view, StringBuilder builder) {
        // Each object is turned into text through its toString, and a null adapter or layout
        // manager appears as the word null.
        builder.append(" ").append(view).append(", adapter:").append(view.getAdapter()).append(", layout:").append(view.getLayoutManager()).append(", context:").append(view.getContext());
        return builder.toString();
    }

    public static String concatWithIndex(String prefix, int index) {
        return prefix + index;
    }

    public static String concatFragment(String prefix, Fragment fragment, String suffix) {
        return prefix + fragment + suffix;
    }

    public static String concatMixed(
            String firstPrefix,
            String secondPrefix,
            int firstIndex,
            String thirdPrefix,
            int secondIndex
    ) {
        // Parts join left to right as text, so ("a", "b", 1, "c", 2) gives "ab1c2"; the two ints
        // are never added because a String comes first.
        return firstPrefix + secondPrefix + firstIndex + thirdPrefix + secondIndex;
    }

    public static String concatFour(String first, String second, String third, String fourth) {
        return first + second + third + fourth;
    }

    public static String appendTwo(StringBuilder builder, String first, String second) {
        builder.append(first);
        builder.append(second);
        return builder.toString();
    }

    public static String appendParserPosition(XmlPullParser parser, StringBuilder builder, String suffix) {
        builder.append(parser.getPositionDescription());
        builder.append(suffix);
        return builder.toString();
    }

    public static StringBuilder newBuilder(String seed) {
        return new StringBuilder().append(seed);
    }

    public static StringBuilder newBuilderOf(String first, String second) {
        return new StringBuilder().append(first).append(second);
    }

    /**
     * Stores the value through AppHelper.setIntPref under the builder's full contents as the key.
     * The builder keeps the appended id afterwards.
     */
    public static void appendIdAndSetIntPref(StringBuilder builder, int id, Context context, int value) {
        builder.append(id);
        AppHelper.setIntPref(context, builder.toString(), value);
    }

    public static void appendAll(StringBuilder builder, String first, String second, int id, String suffix) {
        builder.append(first);
        builder.append(second);
        builder.append(id);
        builder.append(suffix);
    }

    public static void appendAndSetIntPref(StringBuilder builder, String prefix, String indexText, Context context, int value) {
        // indexText is appended exactly as given, so the key is the builder contents, then prefix,
        // then indexText, with no separator.
        builder.append(prefix);
        builder.append(indexText);
        AppHelper.setIntPref(context, builder.toString(), value);
    }

    public static int appendIdAndGetIntPref(StringBuilder builder, int id, Context context, int value) {
        builder.append(id);
        // Builds the key the same way as the three-argument overload, and passes value on as the
        // extra argument to AppHelper.getIntPref.
        return AppHelper.getIntPref(context, builder.toString(), value);
    }

    public static String concat(String prefix, String indexText) {
        return prefix + indexText;
    }

    public static int appendIdAndSetIntPrefChanged(StringBuilder builder, int id, Context context, int value) {
        builder.append(id);
        // Builds the key as appendIdAndSetIntPref does, but this variant also hands setIntPref's
        // result back to the caller.
        return AppHelper.setIntPref(context, builder.toString(), value);
    }
}
