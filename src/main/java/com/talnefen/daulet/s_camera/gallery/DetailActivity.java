/*
 * Full-screen pager over the list of ImageModel items passed in its intent, opening at the given
 * position. The adapter builds one ImageView per page on demand and removes it again when the
 * pager lets go of that page. The title is the name of the opening item.
 */
package com.talnefen.daulet.s_camera.gallery;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.talnefen.daulet.s_camera.R;

import java.util.ArrayList;

/**
 * Pages through the gallery's photos and videos, opening at the tapped one (extras "mImageModels"
 * and "pos"); each page shows the picture of its file, a video's first frame, with Glide.
 */
public class DetailActivity extends AppCompatActivity {

    ArrayList<ImageModel> mImageModels;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);

        // The list must be present and non-empty and pos within range, because getCount and the
        // title line read them directly; a missing pos falls back to 0.
        mImageModels = getIntent().getParcelableArrayListExtra("mImageModels");
        int pos = getIntent().getIntExtra("pos", 0);

        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return mImageModels.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Each page's key object is its own view, so identity comparison is enough.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // Each time a page is created it gets a new view; Glide loads the file path
                // asynchronously, so the page is empty until the load finishes.
                ImageView image = new ImageView(DetailActivity.this);
                Glide.with(DetailActivity.this).load(mImageModels.get(position).getPath()).into(image);
                container.addView(image);
                return image;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // Undoes the addView in instantiateItem when the pager drops a page beyond its
                // offscreen limit.
                container.removeView((View) object);
            }
        });
        // Set after the adapter, so the position falls within the list the adapter reports.
        pager.setCurrentItem(pos);
        setTitle(mImageModels.get(pos).getName());
    }
}
