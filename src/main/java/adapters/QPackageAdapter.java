/*
 * Binds QPackage items to rows built from a configurable layout, with selection, pluggable row
 * filters and two picture loaders. For each row, bindPackage first offers the holder to the
 * registered PackageFilter list. It then sets the selection background, fills text and images
 * through PackageViewHolder.bind, and wires every action view to one listener that reports the
 * clicked view to the PackageClickListener. Icons go through the primary loader and subject icons
 * through the secondary loader, each using the other when only one was set. The play-mode icon is
 * resolved on a background task from a PlaySettings configurator and is applied only if the holder
 * still shows the same package.
 */
package adapters;

import promise.Promise.PromiseResult;

import app.io2.AppUtils;
import app.io2.PictureLoader;
import app.io2.ProcessPromise;
import app.io2.ScaledImageListener;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.quasatro.core.uis.views.ViewUtils;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.utils.AppLinkUtils;
import com.quasatro.core.entities.QSummary;
import com.quasatro.core.entities.Subject;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.utils.ToolKits;

import app.resources3.DimenIds;
import app.resources3.LayoutIds;
import app.resources3.StringIds;
import app.resources3.StringResources;
import app.resources3.StyleIds;

import storage.PlaySettings;

import data.SubjectCatalog;

import utils.BitmapUtils;
import utils.StringUtils;

import images.ImageLoader;

import tasks.BackgroundTask;

import promise.Promise.PromiseArgs;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class QPackageAdapter extends base.SelectableItemAdapter<QPackage> {

    /**
     * Placeholder drawable for packages with no icon URI; 0 or below means the icon is cleared.
     */
    private int placeholderRes;

    /**
     * Set together through setLoaders; getPrimaryLoader and getSecondaryLoader choose between
     * them.
     */
    PictureLoader fallbackLoader, primaryLoader;
    PackageClickListener clickListener;
    int itemLayoutId = StyleIds.itemQPackage;

    public QPackageAdapter() {
        placeholderRes = LayoutIds.placeholderIcon;

    }

    /**
     * Runs the default constructor first so the placeholder is set, then replaces the row layout;
     * a null list skips setItems.
     */
    public QPackageAdapter(int itemLayout, List<QPackage> items) {
        this();
        itemLayoutId = itemLayout;
        if (items != null) {
            setItems(items, false);
        }
    }

    public void setPlaceholder(int placeholder) {
        this.placeholderRes = placeholder;
    }

    /**
     * When true, or when selection mode is on, bindPackage hides the menu, edit and share views
     * and disables the select view; setActionsVisible rebinds the rows so the change shows at
     * once.
     */
    boolean actionsVisible = false;

    public void setActionsVisible(boolean actionsVisible) {
        this.actionsVisible = actionsVisible;
        notifyDataSetChanged();
    }

    /**
     * Configurator that gives each package's play mode; ensureEngine fills it lazily and setEngine
     * replaces it.
     */
    PlaySettings.Configurator engine;

    /**
     * Background for selected rows; null turns off the highlight, so selected rows get no
     * background, the same as the others.
     */
    Integer backgroundColor = 1717876214;

    /**
     * Only a call made while no engine is set fetches the configurator for the fixed storage name;
     * later calls reuse it, and an engine set earlier by setEngine is kept. It is called from
     * bind's background task, so it can run on a worker thread.
     */
    private PlaySettings.Configurator ensureEngine() {
        if (engine == null)
            engine = QcmMaker.getPlaySettings("play_settings_configurator_storage_latest");
        return engine;
    }

    public void setEngine(String engineName) {
        engine = QcmMaker.getPlaySettings(engineName);
    }

    /**
     * The third argument is the plain ImageLoader used for placeholder and default subject
     * resources; any of the three may be null, and the getters and bind handle that.
     */
    public void setLoaders(PictureLoader mainLoader, PictureLoader secondaryLoader, ImageLoader imageLoader) {
        this.primaryLoader = mainLoader;
        this.fallbackLoader = secondaryLoader;
        this.imageLoader = imageLoader;
    }

    public void setClickListener(PackageClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Ignored when no listener is set; the position is the holder's adapter position at click
     * time, which can be RecyclerView.NO_POSITION during an update.
     */
    private void onItemAction(final QPackage qpackage, final PackageViewHolder holder, View view) {
        if (clickListener != null) {
            clickListener.onPackageClick(view, qpackage, holder.getAdapterPosition());
        }
    }

    /**
     * Binds one row: filters first, then the selection background, the content, action visibility
     * and click wiring. The same listener is set on every action view, so the PackageClickListener
     * tells them apart only by the View argument.
     */
    public void bindPackage(final PackageViewHolder holder, int position) {
        final QPackage qpackage = this.getItem(position);

        // Un filtre peut prendre en charge l'affichage de l'élément à la place de l'adaptateur
        for (PackageFilter packageFilter : extraItems) {
            // Filters are asked in list order, and the first one that returns true takes over the
            // row; everything below, including the click wiring, is skipped.
            if (packageFilter.accept(holder, position, qpackage))
                return;
        }

        // The background view is optional in the layout; selected rows get backgroundColor and all
        // other rows have their background removed, which also clears a highlight left from the
        // holder's earlier item.
        if (holder.backgroundView != null) {
            if (isSelected(position) && backgroundColor != null)
                holder.backgroundView.setBackgroundColor(backgroundColor);
            else
                holder.backgroundView.setBackground(null);
        }
        holder.bind(qpackage);

        // On vérifie l'état de l'affichage !
        boolean actionsVisible = this.isSelectionModeEnabled() || this.actionsVisible;
        // The menu and edit views are used without null checks, so every item layout must contain
        // them; both become GONE while selection mode or the actionsVisible flag is on.
        holder.menuView.setVisibility(actionsVisible ? View.GONE : View.VISIBLE);
        holder.editView.setVisibility(actionsVisible ? View.GONE : View.VISIBLE);
        View.OnClickListener actionListener = v -> onItemAction(qpackage, holder, v);
        holder.editView.setOnClickListener(actionListener);
        holder.menuView.setOnClickListener(actionListener);
        if (holder.shareView != null) {
            holder.shareView.setVisibility(actionsVisible ? View.GONE : View.VISIBLE);
            holder.shareView.setOnClickListener(actionListener);
        }

        // Disabled while selection mode or the flag is on, so a tap on the select view then does
        // not reach its listener.
        if (holder.selectView != null) {
            holder.selectView.setClickable(!actionsVisible);
            holder.selectView.setEnabled(!actionsVisible);
            if (!actionsVisible) {
                holder.selectView.setOnClickListener(actionListener);
            }
        }

        if (holder.deleteView != null) {
            holder.deleteView.setOnClickListener(actionListener);
        }

        if (holder.playModeView != null) {
            holder.playModeView.setOnClickListener(actionListener);
        }
        if (holder.authorView != null) {
            holder.authorView.setOnClickListener(actionListener);
        }
        if (holder.subjectView != null) {
            holder.subjectView.setOnClickListener(actionListener);
        }

        // The date view keeps its listener in every mode but is clickable only when neither
        // selection mode nor the flag is on.
        if (holder.dateView != null) {
            holder.dateView.setOnClickListener(actionListener);
            holder.dateView.setClickable(!actionsVisible);
        }

    }

    @Override
    public PackageViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(itemLayoutId, parent, false);
        return new PackageViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        PackageViewHolder packageViewHolder = (PackageViewHolder) holder;
        bindPackage(packageViewHolder, position);
    }

    /**
     * Returns the first item whose URI string equals uri, or null; uri must not be null.
     */
    public QPackage findByUri(String uri) {
        for (QPackage qp : getItems()) {
            if (uri.equals(qp.getUriString()))
                return qp;
        }
        return null;
    }

    /**
     * Matches by URI rather than by identity, so a different instance with the same URI finds the
     * same row.
     */
    public int indexOfPackage(QPackage qPackage) {
        String uri = qPackage.getUriString();
        return indexOfUri(uri);
    }

    /**
     * Returns -1 when the URI is absent; with rows for URIs a, b and c, indexOfUri("c") gives 2.
     */
    public int indexOfUri(String uri) {
        for (int i = 0; i < getItems().size(); i++) {
            QPackage qp = getItems().get(i);
            if (uri.equals(qp.getUriString()))
                return i;
        }
        return -1;
    }

    /**
     * Removes the row of the package with this URI, if one is shown.
     */
    public void removeUri(String uri) {
        int index = indexOfUri(uri);
        if (index >= 0)
            remove(index);
    }

    public QPackage findPackage(String uri) {
        return findAndSelect(uri, true);
    }

    /**
     * The package is returned even when select is false; setSelected is called only for a found
     * package, so an unknown URI changes no selection.
     */
    public QPackage findAndSelect(String uri, boolean select) {
        final QPackage qPackage = findByUri(uri);
        if (qPackage != null) {
            this.setSelected(qPackage, select);
        }
        return qPackage;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

    }

    /**
     * Uses the secondary loader when no primary one was set; returns null only when neither was
     * set.
     */
    public PictureLoader getPrimaryLoader() {
        return primaryLoader != null ? primaryLoader : fallbackLoader;
    }

    /**
     * Mirror of getPrimaryLoader: prefers the fallback loader and uses the primary one when there
     * is no fallback.
     */
    public PictureLoader getSecondaryLoader() {
        return fallbackLoader != null ? fallbackLoader : primaryLoader;
    }

    /**
     * Looks up every row view once; views that a layout lacks stay null. bind checks most of them,
     * but subjectView and playModeView are also used unguarded, so layouts must provide them.
     */
    public class PackageViewHolder extends RecyclerView.ViewHolder {

        public TextView descriptionView;
        public TextView titleView;
        public TextView subjectView;
        public TextView dateView;
        public TextView menuView;
        public TextView authorView;
        public TextView countView;
        public ImageView iconView;
        public ImageView playModeView;
        public View editView;
        public ImageView subjectIconView;
        public View progressView;
        public View rootView;
        public View deleteView;
        public View shareView;
        public View selectView;
        public View backgroundView;
        /** The button opening the other versions of the package, with their count. */
        public View versionsButton;
        public TextView versionsCount;
        /** The same versions button, as the files page names it. */
        public View badgeView;
        /** The package last given to bind. */
        QPackage boundPackage;
        /**
         * Given to the ScaledImageListener built for each subject icon load. When a load completes
         * and the subject text is not visible, an image served from memory shows the icon and
         * hides the text; any other image keeps the text and hides the icon.
         */
        ImageLoader.ImageLoadListener coverListener = new ImageLoader.ImageLoadListener() {
            @Override
            public boolean onLoadStart(ImageLoader.ImageLoadRequest request) {

                return false;
            }

            @Override
            public void onLoadComplete(ImageLoader.ImageLoadRequest request, boolean fromMemory) {
                if (subjectView.getVisibility() != View.VISIBLE) {
                    subjectView.setVisibility(fromMemory ? View.GONE : View.VISIBLE);
                    subjectIconView.setVisibility(fromMemory ? View.VISIBLE : View.GONE);
                }
            }

            @Override
            public boolean onLoadFailed(ImageLoader.ImageLoadRequest request, Throwable t) {
                // Failures are only printed here; bind's subject listener handles the visibility
                // change on failure.
                if (t != null) {
                    t.printStackTrace();
                }
                return false;
            }

            @Override
            public boolean onLoadSuccess(ImageLoader.ImageLoadRequest request, Bitmap bitmap) {
                return false;
            }
        };

        public PackageViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            descriptionView = (TextView) itemView.findViewById(StringIds.textViewDescription);
            titleView = (TextView) itemView.findViewById(StringIds.textViewTitle);
            subjectView = (TextView) itemView.findViewById(StringIds.textViewSubject);
            menuView = (TextView) itemView.findViewById(StringIds.textViewMenu);
            dateView = (TextView) itemView.findViewById(StringIds.textViewDate);
            iconView = itemView.findViewById(StringIds.imageViewIcon);
            playModeView = itemView.findViewById(StringIds.imageViewPlayMode);
            subjectIconView = (ImageView) itemView.findViewById(StringIds.imageViewSubject);
            selectView = itemView.findViewById(StringIds.layoutSelect);
            editView = itemView.findViewById(StringIds.layoutEdit);
            deleteView = itemView.findViewById(StringIds.layoutDelete);
            shareView = itemView.findViewById(StringIds.layoutShare);
            progressView = itemView.findViewById(StringIds.layoutProgress);
            countView = itemView.findViewById(StringIds.textViewCount);
            authorView = itemView.findViewById(StringIds.textViewAuthor);
            backgroundView = itemView.findViewById(StringIds.layoutBackground);
            versionsButton = itemView.findViewById(StringIds.layoutVersions);
            versionsCount = itemView.findViewById(StringIds.textViewVersionsCount);
            // badgeView is an alias of versionsButton, so both fields refer to the same view or
            // are both null.
            badgeView = versionsButton;
        }

        /**
         * Called when the task completes, with its PromiseResult; a null result counts as mode 0,
         * and only mode 1 selects the secondary icon. The decoded bitmap is stored in the primary
         * loader's memory cache under the resource id written as a decimal string, so later rows
         * skip decoding. Views tagged "imageViewRoundPlayMode" get a copy rounded by BitmapUtils
         * with argument 50.
         */
        private void applyPlayMode(Context context, PromiseResult r) {
            Integer pmode = r.getResult() != null ? (Integer) r.getResult() : 0;

            if (playModeView != null) {
                int modeIcon = pmode == 1 ? LayoutIds.icPlayModeSecondary : LayoutIds.icPlayModeDefault;
                PictureLoader iconLoader = getPrimaryLoader();

                Bitmap bitmap = iconLoader != null ? iconLoader.getImageLoader().getMemoryCache().get(modeIcon + "") : null;
                if (bitmap == null) {
                    bitmap = AppUtils.getDrawableBitmap(context, modeIcon);
                    if (bitmap != null) {
                        if ("imageViewRoundPlayMode".equals(playModeView.getTag())) {
                            bitmap = BitmapUtils.toRounded(bitmap, 50);
                        }
                        if (iconLoader != null) {
                            iconLoader.getImageLoader().getMemoryCache().put(modeIcon + "", bitmap);
                        }
                    }
                }
                playModeView.setImageBitmap(bitmap);
                playModeView.setVisibility(View.VISIBLE);
            }
        }


        /**
         * Fills the row from the package summary. An empty description or title clears its view.
         */
        public boolean bind(final QPackage qpackage) {

            // Recorded first so the play-mode callback below can tell whether this holder was
            // rebound to another package before the task finished.
            boundPackage = qpackage;
            final QSummary qpack = qpackage.getSummary();

            if (descriptionView != null) {
                if (!StringUtils.isEmpty(qpack.getDescription())) {
                    descriptionView.setText(ToolKits.toSentence(qpack.getDescription().replaceAll("\n", ""), "."));
                } else
                    descriptionView.setText("");
            }

            if (titleView != null && !StringUtils.isEmpty(qpack.getTitle())) {
                String title = qpack.getTitle();
                // A single-line title view gets the title flattened through toSingleLine first.
                if (titleView.getMaxLines() == 1) {
                    title = StringUtils.toSingleLine(title);
                }
                titleView.setText(ToolKits.beginByUpperCase(title));
            } else if (titleView != null)
                titleView.setText("");

            // A package with no subject uses the catalog's default subject, both for the label and
            // for the subject icon below.
            final Subject subject = qpack.getSubject() != null ? qpack.getSubject() : SubjectCatalog.Defaults.DEFAULT_SUBJECT;
            String subjectLabel = subject.getTitle();
            if (subjectView != null) {
                subjectView.setText(ToolKits.beginByUpperCase(subjectLabel));
            }

            // Date fallbacks: first reformatDateOrDefault with a null default, then the locale's
            // default date format applied to updatedAt as epoch milliseconds, and "- - -" if that
            // throws.
            String dateText = AppUtils.reformatDateOrDefault(qpack.getUpdatedAt(), null);
            if (dateText == null) {
                dateText = "- - -";
                try {
                    dateText = DateFormat.getDateInstance().format(new Date(qpack.getUpdatedAt()));
                } catch (Exception e) {
                }
            }
            if (dateView != null) {
                dateView.setText(dateText);
            }

            // Needs an icon view and a loader in either slot; otherwise the icon is left
            // untouched.
            if (iconView != null && getPrimaryLoader() != null) {
                String iconUri = qpack.getIconUri();
                if (iconView != null) {
                    if (!StringUtils.isEmpty(iconUri)) {
                        // The adapter-wide imageListener sets CENTER_INSIDE while loading or on
                        // failure and CENTER_CROP on success.
                        getPrimaryLoader().load(qpackage, iconUri, iconView, imageListener);
                    } else {
                        // With no icon URI, the placeholder is shown centered, through imageLoader
                        // when one was set, and the view gets a background color that ViewUtils
                        // derives from the package id; a placeholder of 0 or below clears the
                        // image but still gets that color.
                        if (getPlaceholder(QPackageAdapter.this) <= 0) {
                            iconView.setImageDrawable(null);
                        } else {
                            iconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                            if (imageLoader != null) {
                                imageLoader.loadResource(getPlaceholder(QPackageAdapter.this), iconView, null);
                            } else {
                                iconView.setImageResource(getPlaceholder(QPackageAdapter.this));
                            }
                        }
                        iconView.setBackgroundColor(ViewUtils.getColorFor(iconView.getContext(), qpack.getId()));
                    }
                }
            }

            // Subject icons go through the secondary loader; the label and the icon view are
            // toggled so that, when the URI is empty or the load fails, the label shows and the
            // icon hides, but only if the label is not already visible.
            if (getSecondaryLoader() != null) {
                String subjectIconUri = subject.getIconUri();
                if (subjectIconView != null) {
                    if (!StringUtils.isEmpty(subjectIconUri)) {
                        final int iconSize = subjectIconView.getResources().getDimensionPixelSize(DimenIds.subjectIconSize);
                        ImageLoader.ImageLoadListener listener = new ScaledImageListener(iconSize, coverListener) {

                            @Override
                            public boolean onLoadFailed(ImageLoader.ImageLoadRequest request, Throwable t) {
                                if (subjectView.getVisibility() != View.VISIBLE) {
                                    subjectView.setVisibility(View.VISIBLE);
                                    subjectIconView.setVisibility(View.GONE);
                                }
                                return super.onLoadFailed(request, t);
                            }
                        };

                        getSecondaryLoader().load(qpackage, subjectIconUri, subjectIconView, listener);
                    } else {
                        if (imageLoader != null) {
                            imageLoader.loadResource(LayoutIds.icSubjectDefault, subjectIconView, null);
                        } else {
                            subjectIconView.setImageResource(LayoutIds.icSubjectDefault);
                        }

                        if (subjectView.getVisibility() != View.VISIBLE) {
                            subjectView.setVisibility(View.VISIBLE);
                            subjectIconView.setVisibility(View.GONE);
                        }
                    }
                }
            }

            Context context = rootView.getContext();
            if (menuView != null) {
                menuView.setText(context.getString(StringResources.labelMenu).toUpperCase());
            }

            // INVISIBLE rather than GONE keeps the icon's space while the mode loads, and it hides
            // a mode icon left from the holder's previous package.
            playModeView.setVisibility(View.INVISIBLE);
            // The configurator lookup runs as a background task; on completion, boundPackage is
            // compared by identity, so a result for a package this holder no longer shows is
            // dropped.
            ProcessPromise.executeDefault(new BackgroundTask() {

                @Override
                protected Integer doInBackground(PromiseArgs args) {
                    return QPackageAdapter.this.ensureEngine().getConfig(qpackage).getPlayMode();
                }
            }).whenComplete(value -> {
                if (boundPackage == qpackage)
                    applyPlayMode(context, (PromiseResult) value);
            });

            if (authorView != null) {
                authorView.setText(AppLinkUtils.getPackageDisplayPath(context, qpackage));
            }
            return false;
        }
    }

    ImageLoader imageLoader;
    /**
     * Shared by every icon load of this adapter; each callback checks the request's image view for
     * null before it changes the scale type.
     */
    ImageLoader.ImageLoadListener imageListener = new ImageLoader.ImageLoadListener() {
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
            if (t != null)
                t.printStackTrace();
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
    };

    public interface PackageClickListener {
        void onPackageClick(View view, QPackage qpackage, int pos);
    }

    /**
     * Row filters that bindPackage asks in list order; they are managed through addItem and
     * insertItem.
     */
    final List<PackageFilter> extraItems = new ArrayList<>();

    /**
     * Appends the filter, or returns false with no change if it is already listed, because -1 is
     * never a valid position to move it to.
     */
    public boolean addItem(PackageFilter item) {
        return insertItem(-1, item);
    }

    /**
     * An in-range position inserts there; any other position appends. For a filter already listed,
     * an in-range position other than its current index moves it there. An out-of-range or
     * identical position returns false.
     */
    public boolean insertItem(int position, PackageFilter item) {
        // Examples with [A, B, C]: inserting D at 1 gives [A, D, B, C]; C at 0 gives [C, A, B] and
        // true; C at 2 or at 5 gives false and no change; D at 5 is appended.
        synchronized (item) {
            if (extraItems.contains(item)) {
                if (position < 0 || position >= extraItems.size() || extraItems.indexOf(item) == position)
                    return false;
                extraItems.remove(item);
                extraItems.add(position, item);
                return true;
            } else {
                if (position >= 0 && position < extraItems.size()) {
                    extraItems.add(position, item);
                } else
                    extraItems.add(item);
            }
        }
        return true;
    }

    /**
     * A true result from accept means the filter handled the row, and bindPackage stops there.
     */
    public static interface PackageFilter {

        boolean accept(PackageViewHolder holder, int position, QPackage item);
    }

    /**
     * Read on each bind, so setPlaceholder affects rows bound after the call.
     */
    private static int getPlaceholder(QPackageAdapter adapter) {
        return adapter.placeholderRes;
    }

}
