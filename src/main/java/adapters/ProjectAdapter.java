/*
 * Lists QProject items as rows with a description, title, icon and date, and sends clicks on two
 * row buttons to a ProjectClickListener. onBindViewHolder casts the holder and calls bindProject,
 * which fills the row through ProjectViewHolder.bind and attaches one listener to both buttons.
 * The holder is also the image load listener and switches the icon's scale type as a load starts,
 * fails or succeeds; icons load only when a PictureLoader has been set. Lookup helpers find items
 * by URI string, and findAndSelect marks a found project through the base adapter's setSelected.
 */
package adapters;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quasatro.core.entities.QSummary;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QProject;
import com.quasatro.core.utils.ToolKits;

import app.resources3.LayoutIds;
import app.resources3.StringIds;
import app.resources3.StyleIds;

import java.util.List;

import utils.StringUtils;

import images.ImageLoader;

import app.io2.PictureLoader;
import app.io2.AppUtils;

public class ProjectAdapter extends base.ItemAdapter {

    /**
     * Drawable used when a package has no icon URI; a value of zero or below clears the icon
     * instead.
     */
    private int placeholderRes;

    PictureLoader imageLoader;
    ProjectClickListener listener;

    /**
     * Uses the default placeholder icon until setPlaceholder changes it.
     */
    public ProjectAdapter() {
        placeholderRes = LayoutIds.placeholderIcon;
    }

    public void setPlaceholder(int placeholder) {
        this.placeholderRes = placeholder;
    }

    public void setImageLoader(PictureLoader imageLoader) {
        this.imageLoader = imageLoader;
    }

    public void bindProject(final ProjectViewHolder holder, int position) {
        // Every item is cast to QProject here, so the list must hold only QProject instances.
        final QProject qpackage = (QProject) this.getItem(position);
        holder.bind(qpackage);
        // One listener serves both buttons and tells them apart by identity: the layoutDelete view
        // calls onItemClick and the layoutEdit view calls onMenuClick, each with the position read
        // at click time.
        View.OnClickListener actionListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    if (v == holder.actionView) {
                        listener.onItemClick(v, qpackage, holder.getAdapterPosition());
                    } else if (v == holder.menuView) {
                        listener.onMenuClick(v, qpackage, holder.getAdapterPosition());
                    }
                }
            }
        };

        holder.menuView.setOnClickListener(actionListener);
        holder.actionView.setOnClickListener(actionListener);
    }

    @Override
    public ProjectViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(StyleIds.itemProject, parent, false);
        return new ProjectViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        bindProject((ProjectViewHolder) holder, position);
    }

    /**
     * Linear scan that returns the first item whose URI string equals uri, or null when none does;
     * uri must not be null.
     */
    public QPackage findByUri(String uri) {
        for (QPackage qp : (List<QPackage>) getItems()) {
            if (uri.equals(qp.getUriString()))
                return qp;
        }
        return null;
    }

    /**
     * Same scan as findByUri, but it yields the index, or -1 when nothing matches; a match on the
     * third item gives 2.
     */
    public int indexOfUri(String uri) {
        for (int i = 0; i < getItems().size(); i++) {
            QPackage qp = (QPackage) getItems().get(i);
            if (uri.equals(qp.getUriString()))
                return i;
        }
        return -1;
    }

    public QPackage find(String uri) {
        return findAndSelect(uri, true);
    }

    /**
     * The found item is returned whether or not it was selected; only QProject instances reach
     * setSelected, because that call takes a QProject here.
     */
    public QPackage findAndSelect(String uri, boolean select) {
        final QPackage qPackage = findByUri(uri);
        if (qPackage != null && qPackage instanceof QProject) {
            this.setSelected((QProject) qPackage, select);
        }
        return qPackage;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }


    public void setListener(ProjectClickListener listener) {
        this.listener = listener;
    }

    public interface ProjectClickListener {
        void onItemClick(View view, QProject qproject, int pos);

        void onMenuClick(View view, QProject qproject, int pos);
    }

    /**
     * Holds the row views and also listens to the load of its own icon. titleView is found by the
     * description id and subtitleView by the title id, and bind fills them in that way.
     */
    public class ProjectViewHolder extends RecyclerView.ViewHolder implements ImageLoader.ImageLoadListener {
        TextView titleView;
        TextView subtitleView;
        TextView dateView;
        View menuView;
        View actionView;
        ImageView iconView;

        public View rootView;


        public ProjectViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            titleView = (TextView) itemView.findViewById(StringIds.textViewDescription);
            subtitleView = (TextView) itemView.findViewById(StringIds.textViewTitle);
            dateView = (TextView) itemView.findViewById(StringIds.textViewDate);
            iconView = itemView.findViewById(StringIds.imageViewIcon);
            menuView = itemView.findViewById(StringIds.layoutEdit);
            actionView = itemView.findViewById(StringIds.layoutDelete);
        }


        public boolean bind(final QPackage qpackage) {
            final QSummary qpack = qpackage.getSummary();

            // An empty description or title clears the text on a recycled row.
            if (!StringUtils.isEmpty(qpack.getDescription())) {
                titleView.setText(ToolKits.toSentence(qpack.getDescription().replaceAll("\n", ""), "."));
            } else {
                titleView.setText("");
            }
            if (!StringUtils.isEmpty(qpack.getTitle())) {
                subtitleView.setText(ToolKits.beginByUpperCase(qpack.getTitle()));
            } else {
                subtitleView.setText("");
            }

            // With no loader or no icon view, the icon step is skipped entirely.
            if (imageLoader != null && iconView != null) {
                if (!StringUtils.isEmpty(qpack.getIconUri())) {
                    String iconUri = qpack.getIconUri();
                    // CENTER_CROP is set before the load; the callbacks below switch to
                    // CENTER_INSIDE while loading or on failure and back to CENTER_CROP on
                    // success.
                    iconView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    imageLoader.load(qpackage, iconUri, iconView, this);
                } else {
                    // A placeholder of 0 or less means no image at all rather than a resource.
                    if (getPlaceholder(ProjectAdapter.this) <= 0) {
                        iconView.setImageDrawable(null);
                    } else {
                        iconView.setImageResource(getPlaceholder(ProjectAdapter.this));
                    }
                }
            }

            dateView.setText(AppUtils.reformatDateTime(qpack.getUpdatedAt()));


            return false;
        }

        @Override
        public boolean onLoadStart(ImageLoader.ImageLoadRequest request) {
            ImageView imageView = request.imageView;
            if (imageView != null) {
                imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            }
            return false;
        }

        @Override
        public void onLoadComplete(ImageLoader.ImageLoadRequest request, boolean fromMemory) {

        }

        @Override
        public boolean onLoadFailed(ImageLoader.ImageLoadRequest request, Throwable t) {
            ImageView imageView = request.imageView;
            if (imageView != null) {
                imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            }
            return false;
        }

        @Override
        public boolean onLoadSuccess(ImageLoader.ImageLoadRequest request, Bitmap bitmap) {
            ImageView imageView = request.imageView;
            if (imageView != null) {
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
            return false;
        }
    }

    /**
     * Static accessor for the placeholder resource, read on each bind, so a setPlaceholder call
     * applies to rows bound afterwards.
     */
    private static int getPlaceholder(ProjectAdapter adapter) {
        return adapter.placeholderRes;
    }
}
