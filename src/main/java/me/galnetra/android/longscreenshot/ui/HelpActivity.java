/*
 * Shows a two-page swipeable walkthrough with a dot indicator kept in step with the pager. The
 * last page's button finishes the activity. Every path out goes through onDestroy, which marks
 * help as seen and opens MainActivity, unless the walkthrough is only being recreated.
 * WalkthroughAdapter inflates each page on demand and returns the page view itself as the pager's
 * key object.
 */
package me.galnetra.android.longscreenshot.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.viewpagerindicator.CirclePageIndicator;

import me.galnetra.android.longscreenshot.helper.PrefUtils;
import me.galnetra.android.stitchcraft.free.R;

public class HelpActivity extends AppCompatActivity {

    private Context mContext;

    @Bind(R.id.pager)
    ViewPager mViewPager;

    @Bind(R.id.indicator)
    CirclePageIndicator mPageIndicator;

    /**
     * Starts the walkthrough from any context without extras.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, HelpActivity.class);
        context.startActivity(intent);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        mContext = this;
        ButterKnife.bind(this);
        // The indicator has to be linked after the adapter is set so it reads the page count from
        // the pager.
        mViewPager.setAdapter(new WalkthroughAdapter());
        mPageIndicator.setViewPager(mViewPager);
    }

    @Override
    protected void onDestroy() {
        // Runs however the activity closes, through the button's finish or back, so the help flag
        // is stored and MainActivity started in both cases; a rotation recreates the walkthrough
        // instead.
        super.onDestroy();
        if (!isChangingConfigurations()) {
            PrefUtils.setHelpShown(HelpActivity.this);
            MainActivity.start(HelpActivity.this);
        }
    }

    /**
     *  The adapter for main walkthrough view pager.
     */
    private class WalkthroughAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            // Only positions 0 and 1 are ever requested, matching the two cases in
            // instantiateItem.
            return 2;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // instantiateItem returns the inflated view as the key, so identity comparison is
            // enough.
            return view == o;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Log.e("walkthrough", "instantiateItem("+position+");");
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = null;

            switch (position) {
                case 0:
                    view = inflater.inflate(R.layout.help_step_1, container, false);
                    break;
                case 1:
                    view = inflater.inflate(R.layout.help_step_2, container, false);
                    // Only the second page has the button, and it ends the walkthrough through
                    // finish, which leads into onDestroy.
                    view.findViewById(R.id.btn_lets_go).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            finish();
                        }
                    });
                    break;
            }

            container.addView(view);
            // The pager gets the same view back as the key that destroyItem later removes.
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
