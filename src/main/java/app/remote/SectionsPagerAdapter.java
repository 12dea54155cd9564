package app.remote;

import a.k.a.i;
import a.k.a.p;

import android.content.Context;

/**
 * Pager adapter built with behaviour flag 1.
 */
public class SectionsPagerAdapter extends p {
    public String[] titles;

    public SectionsPagerAdapter(Context context, i fm) {
        super (fm, 1);
    }

}
