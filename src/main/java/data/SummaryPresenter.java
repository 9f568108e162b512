package data;

import app.io2.PictureLoader;

import com.quasatro.core.io.QPackage;

import images.ImageLoader;
import model.SummaryCallback;

/**
 * What shows a package summary: it hands out the image loaders of the package and tells its
 * listeners of the events on the package.
 */
public interface SummaryPresenter {

    void addListener(Listener listener);

    void removeListener(Listener listener);

    ImageLoader getImageLoader(QPackage qPackage);

    PictureLoader getPictureLoader();

    interface Listener extends SummaryCallback {
    }
}
