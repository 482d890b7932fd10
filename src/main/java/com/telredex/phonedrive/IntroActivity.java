/*
 * Shows a swipeable intro: a ViewPager filled by ViewPagerAdapter, with dot indicators and a
 * button that appears only while the page at index 3 is shown. Pressing that button or the Up
 * arrow sets RESULT_OK for the caller and closes the screen. Back sends the user to the home
 * screen instead.
 */
package com.telredex.phonedrive;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

public class IntroActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);
        ViewPager mViewPager = findViewById(R.id.view_pager);
        mViewPager.setAdapter(new ViewPagerAdapter(getSupportFragmentManager()));

        // add dots
        TabLayout tabDot = findViewById(R.id.tabDots);
        // Passing true makes the dots refresh when the adapter's pages change, keeping one dot per
        // page.
        tabDot.setupWithViewPager(mViewPager, true);

        final Button nextButton = findViewById(R.id.nextButton);
        nextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setIntentReply();
                finish();
            }
        });

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int currentPosition, float positionOffset, int positionOffsetPixels) {

                // onPageScrolled fires throughout a swipe with the leftmost visible page index, so
                // the button shows only while page index 3 (the fourth page) is that page.
                if(currentPosition==3){
                    nextButton.setVisibility(View.VISIBLE);
                }else {
                    nextButton.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });




    }

    private void setIntentReply() {
        Intent replyIntent = new Intent();
        // The reply intent carries no extras; only the OK result code reaches the caller.
        setResult(RESULT_OK, replyIntent);
    }

    // Allow Up button
    @Override
    public boolean onSupportNavigateUp() {
        setIntentReply();
        finish();
        return true;
    }

    // user press back go to home screen
    @Override
    public void onBackPressed() {
        // Back does not finish this activity or set a result; it opens the home screen in a new
        // task, leaving the intro in place.
        Intent i = new Intent(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_HOME);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);

    }
}
