/*
 * Fills an Android Menu with one item per subject from a SubjectCatalog.Listing and maps clicks
 * back to those subjects. populate adds the items, records each subject under its item id in
 * subjectsById, and starts an icon load for each one. onItemSelected and getSubject look the id up
 * again, and onItemSelected forwards a match, together with the listing last passed to populate,
 * to the listener if one is set.
 */
package com.solrozo.qcm.utils;

import data.DataManager;
import data.SubjectCatalog;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;

import com.quasatro.core.entities.Subject;

import app.resources3.DrawableIds;

import java.util.ArrayList;
import java.util.List;

import utils.BitmapUtils;
import utils.ResourceUtils;
import utils.StringUtils;

import images.ImageLoader;

public class SubjectMenu {

    /**
     * Keys are the menu item ids that populate assigns, starting at 1.
     */
    SparseArray subjectsById = new SparseArray();
    public final List items = new ArrayList();
    OnSubjectSelectedListener listener;
    /**
     * The listing from the most recent populate call, passed to the listener on each selection.
     */
    SubjectCatalog.Listing source;
    Menu menu;
    Context context;
    ImageLoader imageLoader;

    public SubjectMenu(Context context, Menu menu) {
        this.menu = menu;
        this.context = context;
        this.imageLoader = DataManager.getDefaultImageLoader();
    }

    private void loadIcon(final MenuItem item, Subject subject) {
        final String iconUri = subject.getIconUri();
        // Icons load only when an image loader is present and the subject has an icon URI;
        // otherwise the item shows no action view.
        if (null != imageLoader && !StringUtils.isEmpty(iconUri)) {
            ImageView menuIcon = new ImageView(context);
            imageLoader.load(iconUri, menuIcon, new ImageLoader.ImageLoadListener() {
                @Override
                public void onLoadComplete(ImageLoader.ImageLoadRequest request, boolean fromCache) {

                }

                @Override
                public boolean onLoadStart(ImageLoader.ImageLoadRequest request) {

                    return false;
                }

                @Override
                public boolean onLoadFailed(ImageLoader.ImageLoadRequest request, Throwable error) {

                    return false;
                }

                @Override
                public boolean onLoadSuccess(ImageLoader.ImageLoadRequest request, Bitmap bitmap) {

                    // The bitmap is scaled to the subjectIconSize dimension in pixels before
                    // display.
                    int iconSize = context.getResources().getDimensionPixelSize(DrawableIds.subjectIconSize);
                    try {
                        Bitmap smallBitmap = BitmapUtils.scale(bitmap, iconSize);
                        request.imageView.setImageBitmap(smallBitmap);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        // If scaling fails, the item keeps no action view and the load reports
                        // false.
                        return false;
                    }

                    // The loaded ImageView becomes the item's action view, which is how the icon
                    // appears beside the title.
                    item.setActionView(request.imageView);
                    return true;
                }
            });
        }
    }

    public boolean onItemSelected(MenuItem item) {
        Subject s = (Subject) subjectsById.get(item.getItemId());
        if (listener != null && s != null)
            listener.onSubjectSelected(item, s, source);
        // Returns true only for ids that populate registered, whether or not a listener is set.
        return s != null;
    }

    public Subject getSubject(MenuItem item) {
        return (Subject) subjectsById.get(item.getItemId());
    }

    public SparseArray populate(int baseGroup, SubjectCatalog.Listing subjects, String selectedSubject) {
        this.source = subjects;
        MenuItem item;
        // Ids and order both start at 1 and rise together, so items keep the listing's order. A
        // second call restarts at 1 and replaces earlier subjectsById entries with the same ids,
        // while items keeps every MenuItem added.
        int itemid = 1;
        for (Subject s : subjects.getSubjects()) {
            // The title is the formatted subject title followed by its count in parentheses; for
            // example, a count of 12 adds " (12)".
            item = menu.add(baseGroup, itemid, itemid, ResourceUtils.formatTitle(s.getTitle()) + " (" + subjects.countFor(s) + ")");
            // Only the subject whose id equals selectedSubject is checked; an empty or null
            // selection checks nothing.
            if (!StringUtils.isEmpty(selectedSubject) && selectedSubject.equals(s.getId())) {
                item.setChecked(true);
            }

            loadIcon(item, s);
            items.add(item);
            subjectsById.put(itemid, s);
            itemid++;
        }

        return subjectsById;
    }

    public void setImageLoader(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }

    public interface OnSubjectSelectedListener {
        void onSubjectSelected(MenuItem item, Subject subject, SubjectCatalog.Listing city);
    }

    public void setListener(OnSubjectSelectedListener listener) {
        this.listener = listener;
    }
}
