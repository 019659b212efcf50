// Stand-in for the SliderNine image viewer library: shows one image at a time with its title and
// description, and moves to the previous and next one.
package com.Renrivo.android.slidernine;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

public class SliderNineActivity extends Activity {
    static final String EXTRA_IMAGES = "images";
    static final String EXTRA_POSITION = "position";

    private ArrayList<Image> images;
    private int position;
    private TextView title;
    private ImageView image;
    private TextView description;

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        images = (ArrayList<Image>) getIntent().getSerializableExtra(EXTRA_IMAGES);
        if (images == null || images.isEmpty()) {
            finish();
            return;
        }
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        title = new TextView(this);
        image = new ImageView(this);
        description = new TextView(this);
        Button previous = new Button(this);
        previous.setText("<");
        previous.setOnClickListener(v -> show(position - 1));
        Button next = new Button(this);
        next.setText(">");
        next.setOnClickListener(v -> show(position + 1));
        layout.addView(title);
        layout.addView(image, new LinearLayout.LayoutParams(-1, 0, 1));
        layout.addView(description);
        layout.addView(previous);
        layout.addView(next);
        setContentView(layout);
        show(getIntent().getIntExtra(EXTRA_POSITION, 0));
    }

    private void show(int newPosition) {
        position = Math.max(0, Math.min(images.size() - 1, newPosition));
        final Image shown = images.get(position);
        title.setText(shown.title);
        description.setText(shown.description);
        image.setImageBitmap(null);
        if (shown.dataUrl != null && shown.dataUrl.startsWith("data:")) {
            byte[] bytes = Base64.decode(shown.dataUrl.substring(shown.dataUrl.indexOf(',') + 1), Base64.DEFAULT);
            image.setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
            return;
        }
        final String url = shown.url != null ? shown.url : shown.dataUrl;
        new Thread(() -> {
            try (InputStream in = new URL(url).openStream()) {
                final Bitmap bitmap = BitmapFactory.decodeStream(in);
                runOnUiThread(() -> {
                    if (images.get(position) == shown) {
                        image.setImageBitmap(bitmap);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }
}
