/*
 * Lists the image files that sit directly in the shared Pictures directory and shows each one as a
 * square, center-cropped tile in a three-column grid. The file array is read once in onCreate and
 * captured by the adapter, so files added later appear only when the activity is created again.
 * Each tile decodes its file's bitmap when the grid asks for that view.
 */
package com.caldalor.caldalor;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import java.io.File;
import java.io.FilenameFilter;

// The picture files of the device's shared Pictures folder, in a grid.
public class Cloud_Images extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        File[] found = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                // The pattern must match the whole lower-cased name, so "IMG.JPG" and "a.jpeg"
                // pass, while "photo.png.txt" and names without an extension are skipped.
                return name.toLowerCase().matches(".*\\.(jpe?g|png|gif|bmp|webp)");
            }
        });
        // listFiles returns null when the directory is missing or unreadable; the empty array then
        // gives an empty grid instead of a crash in getCount.
        final File[] pictures = found != null ? found : new File[0];
        // Each tile's side is a third of the screen width, in step with the three columns; a 1080
        // px wide screen gives 360 px squares, and integer division drops any remainder.
        final int size = getResources().getDisplayMetrics().widthPixels / 3;
        GridView grid = new GridView(this);
        grid.setNumColumns(3);
        grid.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return pictures.length;
            }

            @Override
            public Object getItem(int position) {
                return pictures[position];
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // This adapter only ever creates ImageViews, so a recycled view can be cast
                // directly; layout params are set on every call because a new ImageView has none.
                ImageView image = convertView != null ? (ImageView) convertView : new ImageView(Cloud_Images.this);
                image.setLayoutParams(new AbsListView.LayoutParams(size, size));
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // decodeFile returns null for a file it cannot decode, which leaves that tile
                // empty.
                image.setImageBitmap(BitmapFactory.decodeFile(pictures[position].getPath()));
                return image;
            }
        });
        setContentView(grid);
    }
}
