/*
 * Displays, through Glide, the image file whose path arrives in the starting intent's PATH_KEY
 * extra.
 */
package com.zenrenia.ai.faceanim;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

/**
 * Shows the GIF whose path PATH_KEY gives.
 */
public class PublishActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must hold an ImageView with id img_publish, since the load below casts the
        // view found there.
        setContentView(R.layout.activity_publish);
        // The GIF is always written to the same path, so Glide's caches are skipped.
        Glide.with(this).load(getIntent().getStringExtra("PATH_KEY")).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into((ImageView) findViewById(R.id.img_publish));
    }
}
