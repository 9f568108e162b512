/*
 * Binds a package's summary (title, description, dates, icon, level, subject, author,
 * configuration properties and rating policy) into views found under a root view, and turns taps
 * on those views into detail dialogs. bindPackage is the main entry: it stores the package, calls
 * one bind method per field, then tells the optional action listener that the card was refreshed.
 * Images load through the loader the presenter returns for the current package, and each caller
 * sets size and placeholders on it just before a load. The holder registers with the presenter
 * when it is constructed and stays registered until detachPresenter is called.
 */
package app.ui.summary;

import data.DataManager;
import data.SummaryPresenter;

import engine.LocalMarksPolicy;

import adapters.PropertyAdapter;

import app.dialog.ImageViewDialog;

import app.dialogs2.KnowledgeLevelInfoDialog;
import app.dialogs2.MessageDialog2;
import app.dialogs2.QcmDialogs;
import app.dialogs2.SubjectDetailsDialog;

import app.io2.AppUtils;
import app.io2.PictureLoader;
import app.io2.ScaledImageListener;

import app.io2.PolicyDescriber;

import app.resources3.DrawableIds;
import app.resources3.LayoutIds;
import app.resources3.StringIds;
import app.resources3.StringResources;

import app.res.DimenRes;

import decorations.SpacingDecoration;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.qmaker.core.entities.Property;
import com.android.quasatro.core.uis.views.ViewUtils;
import com.quasatro.core.engines.QSystem;
import com.quasatro.core.entities.Author;
import com.quasatro.core.entities.KnowledgeLevel;
import com.quasatro.core.entities.QSummary;
import com.quasatro.core.entities.RatingPolicyDefinition;
import com.quasatro.core.entities.Subject;
import com.quasatro.core.interfaces.MarksPolicyDefinition;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QcmFile;
import com.quasatro.core.utils.SimpleRatingPolicy;
import com.quasatro.core.utils.ToolKits;

import exercise.api.PackageProvider;

import utils.BitmapUtils;
import utils.ResourceUtils;
import utils.StringUtils;

import images.ImageLoader;
import toolkit.Navigator;

/**
 * Each listener role points back to this object: view taps go to onClick, property rows to
 * onPropertyClick, presenter events to onEvent, and getPackage serves the package provider role.
 */
public class PackageSummaryHolder extends FragmentHolder implements View.OnClickListener, SummaryPresenter.Listener, PropertyAdapter.PropertyClickListener, PackageProvider {


    public final ImageView iconView;
    public final TextView descriptionView;
    public final TextView nameView;
    public final TextView levelView;

    public final TextView authorView;
    public final TextView updatedView;
    public final TextView createdView;
    public final TextView difficultyView;
    public final ImageView subjectIconView;
    public final TextView subjectTextView;
    public final TextView subjectTitleView;
    public final TextView actionView;
    public final TextView moreView;
    public RecyclerView propertyList;
    protected PropertyAdapter propertyAdapter;
    public final TextView ratingView;
    public final ImageView ratingIconView;
    final SummaryPresenter presenter;
    final View iconContainer;
    final View subjectContainer;
    final View recommendedContainer;
    /**
     * The currently bound package; null means the placeholder state, and onClick, getSummary and
     * refreshPackage check it before use.
     */
    QPackage qPackage;
    /**
     * Optional callback set through bindPackageWithListener; it gets the first chance to handle
     * card and property clicks and is told of saves and refreshes.
     */
    PackageActionListener actionListener;

    public PackageSummaryHolder(FragmentActivity fragment, SummaryPresenter presenter) {
        // Uses the activity window's decor view as the root, so every findView lookup searches the
        // whole activity layout.
        this(fragment, fragment.getWindow().getDecorView(), presenter);

    }

    public PackageSummaryHolder(final FragmentActivity fragment, View view, final SummaryPresenter presenter) {
        super(fragment, view);
        this.presenter = presenter;

        // Each lookup is cast without a null check, so the root must contain all of these ids or
        // the listener wiring below fails with a NullPointerException.
        authorView = (TextView) findView(StringIds.author);
        descriptionView = (TextView) findView(StringIds.description);
        nameView = (TextView) findView(StringIds.name);
        updatedView = (TextView) findView(StringIds.updated_at);
        createdView = (TextView) findView(StringIds.created_at);
        propertyList = (RecyclerView) findView(StringIds.properties);
        iconView = (ImageView) findView(StringIds.icon);
        levelView = (TextView) findView(StringIds.level);
        difficultyView = (TextView) findView(StringIds.difficulty);
        ratingView = (TextView) findView(StringIds.rating);
        moreView = (TextView) findView(StringIds.more);
        actionView = (TextView) findView(StringIds.action);
        subjectTextView = (TextView) findView(StringIds.subject_text);
        subjectTitleView = (TextView) findView(StringIds.subject_title);
        subjectIconView = (ImageView) findView(StringIds.subject_icon);
        ratingIconView = (ImageView) findView(StringIds.rating_icon);
        subjectContainer = findView(StringIds.subject_container);
        iconContainer = findView(StringIds.icon_container);
        recommendedContainer = findView(StringIds.recommended_container);

        // The adapter reports row taps back here, where onPropertyClick turns them into an
        // explanatory dialog.
        propertyAdapter = new PropertyAdapter();
        propertyAdapter.setPropertyClickListener(this);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());

        propertyList.setLayoutManager(linearLayoutManager);
        propertyList.addItemDecoration(new SpacingDecoration(1, 1, false));
        propertyList.setItemAnimator(new DefaultItemAnimator());
        propertyList.setAdapter(propertyAdapter);

        subjectContainer.setOnClickListener(this);
        recommendedContainer.setOnClickListener(this);
        authorView.setOnClickListener(this);
        actionView.setOnClickListener(this);
        nameView.setOnClickListener(this);
        authorView.setOnClickListener(this);
        descriptionView.setOnClickListener(this);
        moreView.setOnClickListener(this);
        iconView.setOnClickListener(this);
        iconContainer.setOnClickListener(this);
        // Registering last means presenter events can reach onEvent only after every view field is
        // assigned.
        presenter.addListener(this);
    }

    /**
     * With no summary both date views show an ellipsis; otherwise each gets its localized prefix,
     * a space and the reformatted timestamp.
     */
    private void bindDates(QSummary summary) {
        if (summary == null) {
            createdView.setText("...");
            updatedView.setText("...");
            return;
        }

        createdView.setText(getContext().getString(StringResources.created_on) + " " + AppUtils.reformatDateTime(summary.getCreatedAt()));
        updatedView.setText(getContext().getString(StringResources.updated_on) + " " + AppUtils.reformatDateTime(summary.getUpdatedAt()));

    }

    /**
     * A null author shows the no_author text and starts no image load.
     */
    private void bindAuthor(Author author) {
        if (author == null) {
            authorView.setText(getContext().getString(StringResources.no_author));
            return;
        }

        authorView.setText(getContext().getString(StringResources.author) + ": " + author.getDisplayName());

        final String photoUri = author.photoUri;
        // Divides the dimension's pixel size by the display density, e.g. 96 px at density 3.0
        // gives 32, the same conversion configureIconWidth applies to the screen width.
        int iconSize = (int) (getResources2().getDimensionPixelSize(DrawableIds.author_icon_size) / getResources2()
                .getDisplayMetrics().density);

        ImageLoader imageLoader = getImageLoader();
        imageLoader.setFadeEnabled(false);
        imageLoader.setResizeEnabled(false);
        imageLoader.setSize(iconSize);
        // Without a photo URI no load starts and the author view keeps only its text.
        if (!StringUtils.isEmpty(photoUri))
            imageLoader.load(photoUri, new ScaledImageListener() {

                @Override
                public boolean onLoadSuccess(ImageLoader.ImageLoadRequest holder, Bitmap image) {
                    // The photo is rounded and set as the start drawable, with author_end_icon at
                    // the end; the author, date and name paddings are then changed to line up with
                    // it. Any exception here is only logged.
                    try {
                        Bitmap circle = BitmapUtils.toRounded(image, 95);

                        Drawable d = new BitmapDrawable(circle);

                        Drawable ar = getContext().getResources().getDrawable(LayoutIds.author_end_icon);

                        authorView.setCompoundDrawablesRelativeWithIntrinsicBounds(d, null, ar, null);
                        authorView.setCompoundDrawablePadding(10);
                        authorView.setPadding(17, 8, authorView.getPaddingRight(), 8);

                        createdView.setPadding(8, 0, 0, 0);
                        updatedView.setPadding(8, 0, updatedView.getPaddingRight(), 0);
                        nameView.setPadding(2, 0, 0, 0);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return false;
                }

            });

    }

    /**
     * A null config leaves the adapter's current rows untouched.
     */
    private void bindConfig(QSummary.Config config) {
        if (config == null)
            return;
        propertyAdapter.setProperties(AppUtils.buildConfigProperties(getContext(), config));

    }

    /**
     * An empty URI shows the placeholder resource; otherwise the loader is sized to the screen
     * width first, and noCache evicts the memory and disk copies so the image is fetched again.
     */
    private void bindIcon(String uri, boolean noCache) {

        if (StringUtils.isEmpty(uri)) {
            int res = placeholderIconRes;
            // A placeholder id of zero or less, which setPlaceholderIconRes accepts, leaves the
            // current image in place.
            if (res > 0) {
                iconView.setImageResource(res);
                iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }
        } else {
            ImageLoader imageLoader = configureIconWidth();

            if (noCache) {
                imageLoader.getMemoryCache().remove(uri);
                imageLoader.getDiskCache().remove(uri);
            }
            imageLoader.load(uri, iconView, createScaleListener());
        }
    }

    /**
     * The difficulty label is wrapped in parentheses, e.g. "Hard" becomes "(Hard)", and the
     * difficulty view is hidden when no label comes back; exceptions are only logged.
     */
    private void bindLevel(KnowledgeLevel level) {
        try {
            if (level != null) {
                levelView.setText(ResourceUtils.format(level.getTitle()));
                String df = AppUtils.getDifficultyLabel(getContext(), level.getDifficulty());
                if (!StringUtils.isEmpty(df)) {
                    difficultyView.setText("(" + df + ")");
                    difficultyView.setVisibility(View.VISIBLE);
                } else
                    difficultyView.setVisibility(View.GONE);
            } else
                levelView.setText(StringResources.not_defined);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * A null definition changes nothing. Otherwise the text is picked through a chain of fallbacks
     * and the policy icon is loaded.
     */
    private void bindRatingPolicy(RatingPolicyDefinition ratingPolicyDef) {
        if (ratingPolicyDef == null)
            return;

        try {
            int resId = LayoutIds.rating_policy_icon;
            String t = "" + resId;

            String icon = ratingPolicyDef.getIconUri();
            String text = null;

            // For the simple policy type, definitions with a type version below 2 or an empty
            // description get a generated description from PolicyDescriber; newer ones with a
            // description use it as stored.
            if (SimpleRatingPolicy.TYPE_NAME.equals(ratingPolicyDef.getType())) {
                SimpleRatingPolicy impl = new SimpleRatingPolicy(ratingPolicyDef);

                if (impl.getTypeVersionNumber() < 2 || StringUtils.isEmpty(impl.getDescription())) {
                    text = PolicyDescriber.describe(getContext(), impl);
                } else {
                    text = ratingPolicyDef.getDescription();
                }
            }

            // The compatibility type looks up a registered marks policy by the definition's title,
            // uses its description if one is found, and falls back to the title if not.
            if ("marks_policy_compat".equals(ratingPolicyDef.getType())) {
                MarksPolicyDefinition policy = (LocalMarksPolicy) DataManager.getInstance().getMarksPolicyRegistry().get(ratingPolicyDef.getTitle());
                if (policy != null) {
                    text = policy.getDescription();
                } else {
                    text = ratingPolicyDef.getTitle();
                }
            }

            // If every earlier step gives empty text, the title is used, and then the default
            // rating description string.
            if (StringUtils.isEmpty(text)) {
                text = ratingPolicyDef.getTitle();
            }

            if (StringUtils.isEmpty(text)) {
                text = getContext().getString(StringResources.default_rating_description);
            }

            if (!StringUtils.isEmpty(text))
                ratingView.setText(text);

            // The rating_policy_icon drawable serves as both placeholder and error image, and
            // iconCallback swaps the background as the load starts and ends.
            ImageLoader imageLoader = getImageLoader();
            imageLoader.setPlaceholder(LayoutIds.rating_policy_icon);
            imageLoader.setErrorImage(LayoutIds.rating_policy_icon);
            int dpSize = getResources2().getDimensionPixelSize(DimenRes.icon_size);
            imageLoader.load(icon, ratingIconView, new ScaledImageListener(dpSize, this.iconCallback));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    // With a description, the text view shows the description; without one it shows the title, centered.
    private void bindSubject(Subject subject) {

        if (subject != null) {
            String description = StringUtils.normalize(subject.getDescription());
            boolean hasDescription = !StringUtils.isEmpty(description);
            boolean hasTitle = !StringUtils.isEmpty(subject.getTitle());

            // The title view always gets text: the title with its first letter upper-cased, or the
            // untitled_subject string.
            subjectTitleView.setText(hasTitle ? ToolKits.beginByUpperCase(subject.getTitle()) : getContext().getString(StringResources.untitled_subject));

            if (hasDescription) {
                // The title view is made visible only when both title and description exist, and
                // the description is then aligned to the start.
                if (hasTitle) {
                    subjectTitleView.setVisibility(View.VISIBLE);
                    subjectTextView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                    recommendedContainer.setPadding(0, 0, 0, 0);

                }
                ViewUtils.setTextSize(subjectTextView, DrawableIds.subject_description_text_size);


                // Splits on whitespace: "Basic algebra" gives 2 parts, so "." is passed as the
                // suffix to ensureSuffix, while a one-word description gets an empty suffix.
                String[] parts = description.split("\\s");
                String withPoint = parts.length > 1 ? "." : "";
                subjectTextView.setText(ResourceUtils.ensureSuffix(description, withPoint));
            } else {
                subjectTitleView.setVisibility(View.GONE);
                subjectTextView.setGravity(Gravity.CENTER);
                recommendedContainer.setPadding(0, 6, 0, 6);

                ViewUtils.setTextSize(subjectTextView, DrawableIds.subject_title_text_size);

                if (hasTitle)
                    subjectTextView.setText(subject.getTitle());
                else
                    subjectTextView.setText(getContext().getString(StringResources.untitled_subject));
            }

            // The subject icon uses subject_icon as placeholder and error image, and the same
            // background callback as the rating icon.
            ImageLoader imageLoader = getImageLoader();
            imageLoader.setPlaceholder(LayoutIds.subject_icon);
            imageLoader.setErrorImage(LayoutIds.subject_icon);
            String icon = subject.getIconUri();
            int dpSize = getResources2().getDimensionPixelSize(DimenRes.icon_size);
            imageLoader.load(icon, subjectIconView, new ScaledImageListener(dpSize, this.iconCallback));

        } else {
            // With no subject both views show placeholder text and the text is centered.
            subjectTitleView.setText("...");
            subjectTextView.setText(StringResources.not_defined);
            subjectTextView.setGravity(Gravity.CENTER);
        }


    }

    /**
     * Background switcher shared by the subject and rating icons: a start resets to the plain
     * background, and a completed load that actually loaded gets the loaded background, unless its
     * URL is made only of digits.
     */
    ImageLoader.ImageLoadListener iconCallback = new ImageLoader.ImageLoadListener() {
        @Override
        public void onLoadComplete(ImageLoader.ImageLoadRequest holder, boolean loaded) {
            holder.imageView.setBackgroundResource(loaded && !TextUtils.isDigitsOnly(holder.url) ? LayoutIds.icon_background_loaded : LayoutIds.icon_background);
        }

        @Override
        public boolean onLoadStart(ImageLoader.ImageLoadRequest holder) {
            holder.imageView.setBackgroundResource(LayoutIds.icon_background);
            return false;
        }

        @Override
        public boolean onLoadSuccess(ImageLoader.ImageLoadRequest holder, Bitmap bitmap) {
            return false;
        }

        @Override
        public boolean onLoadFailed(ImageLoader.ImageLoadRequest holder, Throwable e) {
            return false;
        }
    };

    /**
     * Creates a fresh listener for the package icon: CENTER_INSIDE while loading or after a
     * failure, CENTER_CROP once a bitmap arrives.
     */
    private ImageLoader.ImageLoadListener createScaleListener() {
        return new ImageLoader.ImageLoadListener() {

            @Override
            public void onLoadComplete(ImageLoader.ImageLoadRequest holder, boolean loaded) {

            }

            @Override
            public boolean onLoadStart(ImageLoader.ImageLoadRequest holder) {
                holder.imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                return false;
            }

            @Override
            public boolean onLoadSuccess(ImageLoader.ImageLoadRequest holder, Bitmap image) {
                holder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                return false;
            }

            @Override
            public boolean onLoadFailed(ImageLoader.ImageLoadRequest holder, Throwable error) {
                if (holder.imageView != null) {
                    holder.imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                }
                if (error != null) {
                    error.printStackTrace();
                }
                return false;
            }

        };

    }

    /**
     * Measures after trimming, so 299 characters padded with spaces is still short, and a null
     * description is never long.
     */
    private boolean isLongDescription(String description) {
        return description != null && description.trim().length() >= 300;
    }

    /**
     * The force flag is passed through unchanged; refreshPackage supplies its sync argument here.
     */
    private void notifyListenerSaved(boolean force) {
        if (actionListener != null)
            actionListener.onPackageSaved(getView(), presenter, getPackage(), force);

    }

    private void notifyListenerUpdated() {
        if (actionListener != null)
            actionListener.onPackageRefresh(getView(), presenter, getPackage());

    }

    public void reloadIconNoCache() {
        reloadIcon(true);
    }

    /**
     * Requires a bound package, since getSummary returns null otherwise.
     */
    public void reloadIcon(boolean noCache) {

        bindIcon(getSummary().getIconUri(), noCache);
    }

    /**
     * refreshPackage(false) runs first, rebinding a QcmFile and reporting a non-forced save. The
     * cached copies of the icon are then evicted and the image view is emptied.
     */
    public void clearIcon() {
        refreshPackage(false);
        String icon = getSummary().getIconUri();


        ImageLoader imageLoader = configureIconWidth();
        if (!StringUtils.isEmpty(icon)) {
            imageLoader.getMemoryCache().remove(icon);
            imageLoader.getDiskCache().remove(icon);
        }
        iconView.setImageDrawable(null);
    }

    /**
     * Resource shown by bindIcon when the summary has no icon URI.
     */
    private int placeholderIconRes = LayoutIds.placeholder_icon;

    public void setPlaceholderIconRes(int placeholderIconRes) {
        this.placeholderIconRes = placeholderIconRes;
    }

    /**
     * Main-thread handler; bindPackage drops every callback and message queued on it before
     * rebinding.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Both branches end by notifying the action listener, and the method returns false in every
     * case.
     */
    public boolean bindPackage(QPackage qPackage) {
        handler.removeCallbacksAndMessages(null);
        this.qPackage = qPackage;

        if (qPackage != null) {

            QSummary summary = qPackage.getSummary();

            // toSentence is given an empty string as its second argument.
            nameView.setText(ToolKits.toSentence(summary.getTitle(), ""));
            String descriptionText = null;

            if (!StringUtils.isEmpty(summary.getDescription())) {
                descriptionText = ResourceUtils.format(summary.getDescription());
            }

            if (!StringUtils.isEmpty(descriptionText)) {
                // A trimmed description of 300 characters or more is truncated to 300 and the
                // "more" link is shown, so the full text can be opened from onClick.
                if (isLongDescription(descriptionText)) {
                    descriptionText = ResourceUtils.truncate(descriptionText.trim(), 300);
                    moreView.setVisibility(View.VISIBLE);
                } else
                    moreView.setVisibility(View.GONE);
                descriptionView.setText(descriptionText);
            } else {
                moreView.setVisibility(View.GONE);
            }

            bindDates(summary);

            bindIcon(summary.getIconUri(), false);

            bindLevel(summary.getLevel());

            bindSubject(summary.getSubject());

            bindAuthor(summary.getAuthor());

            bindConfig(summary.getConfig());

            bindRatingPolicy(summary.getConfig().getRatingPolicyDefinition());
        } else {
            nameView.setText("...");
            descriptionView.setText("...");

            bindDates(null);

            // A null URI takes the placeholder path in bindIcon, so the noCache flag has no effect
            // here.
            bindIcon(null, true);

            bindLevel(null);

            bindSubject(null);

            bindAuthor(null);

            bindConfig(null);

            bindRatingPolicy(null);
        }

        notifyListenerUpdated();


        return false;
    }


    /**
     * The listener is stored before binding so that the refresh notice at the end of bindPackage
     * already reaches it.
     */
    public boolean bindPackageWithListener(QPackage file, PackageActionListener listener) {
        this.actionListener = listener;
        return bindPackage(file);
    }

    @Override
    public QPackage getPackage() {
        return qPackage;
    }


    @Override
    public void onPropertyClick(final View itemView, final Property property, final int position) {
        if (actionListener != null) {
            if (actionListener.onPropertyClick(itemView, property, position))
                return;
        }
        String title = "";
        String summary = "My hello description";

        // An extra key not listed below leaves the empty title and the initial summary text in the
        // dialog.
        switch (property.getExtra()) {
            case "smartChoiceEnable":
                title = fragment.getString(StringResources.smart_choice_title) + " : " + property.value;
                summary = fragment.getString(StringResources.smart_choice_description);

                break;

            case "showCorrectionEnable":
                title = fragment.getString(StringResources.show_correction_title) + " : " + property.value;
                summary = fragment.getString(StringResources.show_correction_description);

                break;

            case "buildToolsVersion":
                title = fragment.getString(StringResources.build_tools_version_title) + " : " + property.value;
                summary = fragment.getString(StringResources.build_tools_version_description);

                break;

            case "codeVersion":
                title = fragment.getString(StringResources.code_version_title) + " : " + property.value;
                summary = fragment.getString(StringResources.code_version_description);
                break;

            case "duration":
                title = fragment.getString(StringResources.duration_title) + " : " + property.value;
                summary = fragment.getString(StringResources.duration_description);
                break;

            case "language":
                title = fragment.getString(StringResources.language_title) + " : " + property.value;
                summary = fragment.getString(StringResources.language_description);
                break;

            case "maxRandom":
                title = fragment.getString(StringResources.max_random_title) + " : " + property.value;
                summary = fragment.getString(StringResources.max_random_description);
                break;

            case "randomEnable":
                title = fragment.getString(StringResources.random_title) + " : " + property.value;
                summary = fragment.getString(StringResources.random_description);
                break;

            case "totalQuestionCount":
                title = fragment.getString(StringResources.total_question_count_title) + " : " + property.value;
                summary = fragment.getString(StringResources.total_question_count_description);
                break;


        }
        // The dialog shows the info icon and one localized OK button, and null is passed as its
        // final argument.
        MessageDialog2.showDialog(fragment, LayoutIds.info_icon,
                title,
                summary,
                new String[]{
                        fragment.getString(StringResources.ok)
                },
                null);
    }

    /**
     * Reacts only to events whose URI equals the bound package's URI; it then rebinds the dates
     * and notifies the listener.
     */
    @Override
    public void onEvent(QSystem system, int todo, String uri, Navigator navigator) {
        if (qPackage != null && uri.equals(qPackage.getUriString())) {
            bindDates(getSummary());
            notifyListenerUpdated();
        }
    }

    /**
     * Each update method writes the new value into the bound summary, rebinds only that section
     * and notifies the listener, so a package must be bound beforehand.
     */
    public void updateKnowledgeLevel(KnowledgeLevel level) {
        getSummary().setKnowledgeLevel(level);
        bindLevel(level);

        notifyListenerUpdated();
    }

    public void updateRatingPolicy(RatingPolicyDefinition rpd) {
        getSummary().getConfig().setRatingPolicyDefinition(rpd);
        bindRatingPolicy(rpd);
        notifyListenerUpdated();

    }

    public void updateSubject(Subject subject) {
        getSummary().setSubject(subject);
        bindSubject(subject);

        notifyListenerUpdated();
    }

    /**
     * Returns false on every path, including after a successful reload; a missing summary skips
     * the reload.
     */
    public boolean refreshImages() {
        try {

            if (getSummary() == null)
                return false;

            configureIconWidth().reload();
            getImageLoader().reload();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * The boolean callbacks return true to tell the holder that the listener handled the click and
     * that the built-in handling should be skipped.
     */
    public interface PackageActionListener {


        boolean onPropertyClick(View itemView, Property property, int position);

        boolean onCardClick(View itemView, SummaryPresenter presenter, QPackage qPackage);

        void onPackageSaved(View view, SummaryPresenter presenter, QPackage qPackage, boolean forced);

        void onPackageRefresh(View view, SummaryPresenter presenter, QPackage qPackage);
    }

    /**
     * Undoes the registration made in the constructor, so onEvent stops receiving presenter
     * events.
     */
    public void detachPresenter() {
        presenter.removeListener(this);
    }

    protected View findView(int id) {
        return getView().findViewById(id);
    }

    public View getView() {
        return view;
    }

    /**
     * The activity is preferred and the root view's context is the fallback, so the
     * FragmentActivity casts in onClick depend on the activity being present.
     */
    public Context getContext() {
        return fragment != null ? fragment : view.getContext();
    }

    public QSummary.Config getConfig2() {
        QSummary qs = getSummary();
        return qs == null ? null : qs.getConfig();
    }

    public PropertyAdapter getAdapter() {
        return this.propertyAdapter;
    }

    public QSummary getSummary() {
        return qPackage == null ? null : qPackage.getSummary();
    }

    public String getUriString2() {
        return getPackage() != null ? getPackage().getUriString() : null;
    }

    /**
     * Nothing happens while no package is bound. The action listener sees each tap first, then the
     * view id selects a dialog. The name and icon container have no branch of their own, so only
     * the listener sees taps on them.
     */
    @Override
    public void onClick(View v) {

        if (qPackage == null)
            return;

        QSummary summary = qPackage.getSummary();

        if (actionListener != null) {
            if (actionListener.onCardClick(v, presenter, qPackage))
                return;
        }

        if (v.getId() == StringIds.author) {
            QcmDialogs.showAuthorOrContributor(fragment, getImageLoader(), qPackage);

        } else if (v.getId() == StringIds.more
                || (v.getId() == StringIds.description && isLongDescription(summary.getDescription()))) {
            MessageDialog2.showSimple((FragmentActivity) getContext(), getContext().getString(StringResources.description), summary.getDescription());
        } else if (v.getId() == StringIds.subject_container) {
            if (summary.getSubject() != null) {
                SubjectDetailsDialog.newInstance((FragmentActivity) getContext(),
                        getImageLoader(),
                        summary.getSubject());
            }
        } else if (v.getId() == StringIds.icon) {
            String icon = summary.getIconUri();
            if (!StringUtils.isEmpty(icon)) {


                // The loader is sized to the screen height for the full-size image dialog.
                ImageViewDialog.create(getContext(), configureIconHeight(), icon);
            }
        } else if (v.getId() == StringIds.recommended_container) {
            if (summary.getRecommendedLevel() != null)
                KnowledgeLevelInfoDialog.createLevelDialog((FragmentActivity) getContext(),
                        getImageLoader(),
                        summary.getRecommendedLevel());

        }
    }

    public Resources getResources2() {
        return getContext().getResources();
    }

    public boolean hasIcon() {
        QSummary summary = getSummary();
        return summary != null && !StringUtils.isEmpty(summary.getIconUri());
    }

    /**
     * Sizes the loader to the screen height divided by density, e.g. 1920 px at density 2.75 gives
     * 698.
     */
    public ImageLoader configureIconHeight() {
        ImageLoader imageLoader = getImageLoader();
        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        windowManager.getDefaultDisplay().getSize(size);
        int dpSize = (int) (size.y / getResources2().getDisplayMetrics().density);
        imageLoader.setSize(dpSize);
        return imageLoader;
    }

    /**
     * Sizes the loader to the screen width divided by density, e.g. 1080 px at density 2.75 gives
     * 392, because the cast truncates 392.7.
     */
    public ImageLoader configureIconWidth() {
        ImageLoader imageLoader = getImageLoader();
        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        windowManager.getDefaultDisplay().getSize(size);
        int dpSize = (int) (size.x / getResources2().getDisplayMetrics().density);
        imageLoader.setSize(dpSize);
        return imageLoader;
    }


    /**
     * The loader of the package's images, whose copies of a path can be dropped.
     */
    public ImageLoader getCache() {
        return getImageLoader();
    }

    /**
     * Returns the same loader as getImageLoader, as do getCache and getSubjects.
     */
    public ImageLoader getPathCache() {
        return getImageLoader();
    }

    /**
     * The cached copies of the package's entries.
     */
    public PictureLoader getEntryCache() {
        return getPresenterData();
    }

    /**
     * The loader of the subjects' icons, for the subject chooser.
     */
    public ImageLoader getSubjects() {
        return getImageLoader();
    }

    /**
     * Picture loader taken from the presenter; unlike getImageLoader it does not depend on the
     * bound package.
     */
    public PictureLoader getPresenterData() {
        return presenter.getPictureLoader();
    }

    /**
     * The presenter chooses the loader for the current package, which may be null before any bind.
     */
    public ImageLoader getImageLoader() {
        return presenter.getImageLoader(qPackage);
    }

    public void refreshSynced() {
        refreshPackage(true);

    }

    /**
     * Only a QcmFile is handled. A sync comes first, then the save notice with force equal to
     * sync, then a full rebind that sends the refresh notice as well.
     */
    public void refreshPackage(boolean sync) {
        if (qPackage != null && qPackage instanceof QcmFile) {
            if (sync) {
                ((QcmFile) qPackage).sync();
            }

            notifyListenerSaved(sync);
            bindPackage(qPackage);
        }
    }


}
