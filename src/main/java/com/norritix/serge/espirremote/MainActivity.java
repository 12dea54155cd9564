/*
 * Hosts the main tabbed screen. Tab count and titles come from rows stored through TabsController
 * and preferences, and the tab strip is hidden whenever there are fewer than two tabs. Menu items
 * are handed to MainTabFragment, and the toolbar and tabs can be hidden together for full screen.
 * The selected tab is saved in onStop and restored in onCreate.
 */
package com.norritix.serge.espirremote;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import app.remote.MainTabFragment;
import app.remote.SectionsPagerAdapter;
import app.remote.TabsController;
import app.dialogs.AppHelper;
import app.files.FileHelper;

public class MainActivity extends AppCompatActivity {

    public ViewPager viewPager;
    public boolean fullScreen = false;
    public Toolbar toolbar;
    public TabLayout tabLayout;
    /**
     * Set in onCreate from the stored rows; toggleFullScreen reads it to decide whether the tab
     * strip comes back.
     */
    public int tabCount = 0;

    /**
     * An argument of 2 flips the current state, 0 turns full screen off, and any other value turns
     * it on. The new state is returned. For example, a call with 2 while fullScreen is false hides
     * the toolbar and tabs and returns true.
     */
    public boolean toggleFullScreen(int set_full_screen)
    {
        if(set_full_screen == 2) {
            if (fullScreen) {
                fullScreen = false;
            } else {
                fullScreen = true;
            }
        }else
            fullScreen = set_full_screen != 0;

        if(fullScreen){
            toolbar.setVisibility(View.GONE);
            tabLayout.setVisibility(View.GONE);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        }else {
            toolbar.setVisibility(View.VISIBLE);
            // Leaving full screen applies the same rule as onCreate, so a single tab never shows a
            // lone tab strip.
            if(tabCount < 2) {
                tabLayout.setVisibility(View.GONE);
            }
            else {
                tabLayout.setVisibility(View.VISIBLE);
            }
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        }
        return fullScreen;
    }

    @Override
    public void onActivityResult(int reqCode, int res, Intent data) {
        super.onActivityResult(reqCode, res, data);
        if (res != RESULT_OK) {
            return;
        }
        FileHelper.onDocumentChosen(getApplicationContext(), data.getData(), reqCode);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        SectionsPagerAdapter sectionsPagerAdapter = new SectionsPagerAdapter(this, getSupportFragmentManager());

        int i, numInt;
        // A null result means no stored rows and gives zero tabs.
        String[] nums =
                TabsController.loadElementRows(this, TabsController.keyPrefixes[1]);

        tabCount = 0;
        if(nums != null)
            tabCount = nums.length;

        // Titles are filled in before the adapter is attached to the pager and the tab layout.
        sectionsPagerAdapter.titles = new String[tabCount];

        for(i=0; i < tabCount; i++)
        {
            // Each stored row value becomes the number inside the preference key for that tab's
            // name. For example, a row "5" reads keyPrefixes[1] + "NAME5NUM0" and defaults to
            // defaultNames[1] + " 1" for the first tab.
            numInt = AppHelper.parseIntOrSentinel(nums[i]);
            sectionsPagerAdapter.titles[i] = AppHelper.getStringPref(this,
                    TabsController.keyPrefixes[1] + "NAME" + numInt + "NUM" + 0,
                    TabsController.defaultNames[1]+" "+String.valueOf(i+1));
        }

        viewPager = (ViewPager) findViewById(R.id.view_pager);
        viewPager.setAdapter(sectionsPagerAdapter);

        tabLayout = (TabLayout) findViewById(R.id.tabs);

        tabLayout.setupWithViewPager(viewPager);
        if(tabCount < 2)
            tabLayout.setVisibility(View.GONE);

        // Restores the tab that onStop saved last time.
        viewPager.setCurrentItem(AppHelper.getIntPref(this, "LAST_TAB"));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Every item goes to the shared handler, and the method always reports it as handled.
        MainTabFragment.handleMenuItem(this, item);

        return true;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saved on every stop so the next onCreate reopens the same tab.
        AppHelper.setIntPref(this, "LAST_TAB", viewPager.getCurrentItem());
    }
}
