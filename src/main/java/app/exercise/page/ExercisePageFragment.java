/*
 * Shows one exercise as a page: its question text, image and sound, an answer widget chosen by the
 * exercise's question type, and after correction the first comment's text, image and sound.
 * Collaborators such as the exercise provider, package, speech, audio, settings, style and test
 * manager come from the host context in onAttach and are dropped again in onDetach. onCreate
 * validates the exercise and picks the layout; onViewCreated finds the views, builds the answer
 * widget, binds the question, applies the style and later shrinks the title text. onPageSelected
 * and onPageUnselected add the time spent on the page to the exercise extras and attach the page
 * to the QRunner listeners.
 */
package app.exercise.page;

import app.core.AudioSource;
import contracts.ColorablePropositionView;
import exercise.ExerciseStateListener;
import exercise.ExerciseView;
import promise.Promise;
import display.PropositionViewContract;
import contracts.SettingsAware;
import contracts.TestManagerProvider;

import app.dialog.AudioPlayerDialog;
import app.dialog.ImageViewDialog;

import app.io2.DeferredPromise;
import app.io2.ImportCallbacks;

import app.media.MediaControls;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.UtteranceProgressListener;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import com.android.quasatro.core.uis.views.BasePropositionView;
import com.android.quasatro.core.uis.views.EnumeratePropositionView;
import com.android.quasatro.core.uis.views.ExerciseAnswerView;
import com.android.quasatro.core.uis.views.MatchPropositionView;
import com.android.quasatro.core.uis.views.NullPropositionView;
import com.android.quasatro.core.uis.views.OpenPropositionView;
import com.android.quasatro.core.uis.views.OrderablePropositionView;
import com.android.quasatro.core.uis.views.StubExerciseRecycleView;
import com.android.quasatro.core.uis.views.StubExerciseView;
import com.android.quasatro.core.uis.views.ViewUtils;
import com.android.qmaker.exercise.activities.ExerciseActivity;
import com.quasatro.core.engines.QRunner;
import com.quasatro.core.engines.TestManager;
import com.quasatro.core.entities.Exercise;
import com.quasatro.core.entities.Qcm;
import com.quasatro.core.entities.Questionnaire;
import com.quasatro.core.entities.Test;
import com.quasatro.core.interfaces.ExerciseProvider;
import com.quasatro.core.io.QPackage;

import exercise.R;
import exercise.api.ExerciseStateProvider;
import exercise.api.NameValidator;
import exercise.api.PackageProvider;
import exercise.api.SettingsProvider;
import exercise.api.SpeechController;

import data.DataManager;

import com.quasatro.core.interfaces.Decoder;

import utils.Haptics;
import utils.ResourceUtils;
import utils.StringUtils;

import images.ImageLoader;
import links.LinkDialog;

import proposition.PropositionAdapter;

import base.BaseDialogFragment;

import java.io.IOException;
import java.lang.ref.WeakReference;
import org.commonmark.node.Node;
import org.commonmark.parser.Parser;
import org.commonmark.renderer.html.HtmlRenderer;

/**
 * Every exercise lookup goes through pageNumber, so the fragment works only while the host's
 * ExerciseProvider is attached. Calls from the host drive correction (showCorrection,
 * enableCorrectionMode, collectResult), scrolling (toggleScroll, getScrollState) and page
 * selection.
 */
public class ExercisePageFragment extends BaseDialogFragment implements ExerciseStateListener, View.OnClickListener, SettingsAware, PackageProvider, QRunner.StateListener {
    /**
     * Set in onAttach only when the context implements PageListener, and read with a null check.
     * It receives answer state changes and scroll positions.
     */
    ExercisePageFragment.PageListener listener;
    NestedScrollView scrollView;
    View progressView;
    View soundView;
    MediaControls questionSpeaker, propositionSpeaker;
    AudioSource audioPlayer;
    NameValidator linkHandler;
    WeakReference contextRef;
    SettingsProvider settingsProvider;
    ExerciseStateProvider styleProvider;
    ImageLoader imageLoader;
    ExerciseProvider exerciseProvider;
    ExerciseView answerView;
    PackageProvider packageProvider;
    SpeechController speechController;
    TestManagerProvider testManagerProvider;
    TextView titleView, commentView;
    ImageView imageView;
    ViewGroup answerContainer;
    /**
     * The bundle last passed to restoreState, which is either the saved instance state or the
     * creation arguments.
     */
    Bundle savedState;
    /**
     * Written to the saved state under the key "arrowDownEnable".
     */
    String arrowDownValue;
    /**
     * Comes from newInstance or restoreState. createAnswerWidget uses it as the default for the
     * qcm extra "quasatro_allow_smart_input".
     */
    boolean alwaysCheck = false;
    /**
     * Set by showCorrection and enableCorrectionMode, then saved and restored, so a recreated page
     * keeps its correction state.
     */
    boolean correctionMode = false;
    /**
     * pageNumber is the index passed to exerciseProvider and stays -1 until newInstance or
     * restoreState sets it. restoreCount is incremented on every restoreState call that gets a
     * bundle.
     */
    protected int restoreCount = 0, pageNumber = -1;
    View imageContainer;
    View answerPanel;
    /**
     * Computed in onCreate. It chooses between the normal and the invalid layout, and bindQuestion
     * and playQuestionSound do nothing while it is false.
     */
    protected boolean valid = false;
    /**
     * Main-looper handler used for the delayed layout pass, the spoken-question playback and
     * postDelayed. onDetach clears all of its pending posts.
     */
    Handler handler = new Handler(Looper.getMainLooper());
    /**
     * running is true from onPageSelected until onPageUnselected, and isPageSelected returns it.
     * started is only ever set to true.
     */
    boolean running = false, started = false;
    /**
     * A value of -1 means "not captured yet". adjustTextSize records the title's pixel size here
     * the first time it needs to shrink.
     */
    float baseTextSize = -1;
    /**
     * Both listeners are built once in the constructor and shared by every proposition widget that
     * createAnswerWidget creates.
     */
    PropositionAdapter.OnItemViewClickListener itemClickListener;
    PropositionAdapter.OnItemViewLongClickListener itemLongClickListener;

    public ExercisePageFragment() {
        this.itemClickListener = (view, holder, p, pos) -> ExercisePageFragment.this.onItemClick(view, holder, p, pos);
        // The long-click listener returns false, so long clicks on propositions are never consumed
        // here.
        this.itemLongClickListener = new PropositionAdapter.OnItemViewLongClickListener() {

            @Override
            public boolean onItemViewLongClick(View view, PropositionAdapter.PropositionViewHolder holder, Qcm.Proposition p, int pos) {
                return false;
            }
        };
    }

    /**
     * Adds a centred error message to answerContainer below any existing children. It does nothing
     * when the activity is gone or finishing, and any exception raised while building the message
     * is only printed. answerContainer must already be set, which createAnswerView does before it
     * can call this.
     */
    private void showError(Exception e) {
        try {
            if (e != null)
                e.printStackTrace();

            Activity activity = getActivity();

            if (activity == null || activity.isFinishing())
                return;

            TextView report = new TextView(activity);
            report.setVisibility(View.VISIBLE);
            report.setGravity(Gravity.CENTER);
            report.setTextSize(20);
            report.setTextColor(getResources().getColor(R.color.error_text));
            report.setText(R.string.exercise_load_error);
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            answerContainer.addView(report, layoutParams);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * When the host provides a NameValidator, link taps go through a LinkDialog; otherwise the
     * view gets a plain LinkMovementMethod.
     */
    private void setupLinks(TextView view) {
        if (linkHandler != null)
            view.setMovementMethod(new LinkDialog(new LinkDialog.LinkClickListener() {
                @Override
                public void onLinkClicked(String label, LinkDialog.LinkType type, String url) {
                    // A web link, or a link without a type, is not opened when the host's
                    // isValidName accepts its url. Every other link falls through to the VIEW
                    // intent below.
                    if ((type == LinkDialog.LinkType.WEB_URL || type == LinkDialog.LinkType.NONE) && linkHandler.isValidName(url))
                        return;

                    // Failures are printed instead of thrown, including a missing activity that
                    // can handle the url and a null getActivity().
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setData(Uri.parse(url));
                        getActivity().startActivity(intent);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                @Override
                public void onLongClick(String url) {

                }
            }, getActivity()));
        else view.setMovementMethod(new LinkMovementMethod());
    }

    /**
     * Whatever goes wrong while building, adding or starting the widget ends in showError, which
     * reports it inside the same container. createAnswerWidget returns null when there is no
     * exercise or qcm, and that also lands in the catch block.
     */
    private void createAnswerView() {
        answerContainer = (ViewGroup) findViewById(R.id.answer_container);
        try {
            answerView = createAnswerWidget();

            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            answerContainer.addView((View) answerView, layoutParams);
            answerView.start();
        } catch (Exception e) {
            showError(e);
        }
    }

    /**
     * Returns null and hides root when the entity has no sound uri or the build fails. The
     * missing-uri case is raised as an IllegalArgumentException only so that it reaches the same
     * catch block. The player loops when the settings hint flag is set, and its progress, controls
     * and loading views are looked up by id inside root.
     */
    private MediaControls createSpeaker(Qcm.QcmEntity entry, View root) {
        MediaControls toReturn = null;
        try {
            String resourceUri = entry != null ? entry.getSoundUri() : null;

            if (resourceUri == null)
                throw new IllegalArgumentException("Unable to found a resourceUri for the submitted qcmEntry.");

            ExerciseActivity.Settings2 settings = getSettings();
            MediaControls.Builder builder = new MediaControls.Builder()
                    .setLooping(settings.isHintFlagSet())
                    .setProgressBarId(R.id.media_progress)
                    .setControlsId(R.id.media_controls)
                    .setLoadingViewId(R.id.media_loading)
                    .setRootView(root);

            // "tts://" sources are spoken, any other source is played from a media player
            if (resourceUri.startsWith("tts://"))
                builder.setUri(Uri.parse(resourceUri));
            else
                builder.setCallable(() -> ExercisePageFragment.this.openSound(resourceUri));
            // Non-tts sources are opened lazily through openSound, so without an AudioSource the
            // callable yields null.
            toReturn = builder.build(getActivity());

        } catch (Exception e) {
            e.printStackTrace();
            if (root != null)
                root.setVisibility(View.GONE);
        }

        return toReturn;
    }

    private void createQuestionSpeaker(Qcm.Question q) {
        questionSpeaker = createSpeaker(q, soundView);
    }

    /**
     * Passing -1 as missingVisibility means an empty label leaves the view's visibility and
     * current text untouched.
     */
    private void setEntityText(TextView view, Qcm.QcmEntity q, String appendIt) {
        applyEntityText(view, q, appendIt, -1);
    }

    /**
     * The text engine is read from the entity's "quasatro_text_engine" extra and defaults to
     * "default", which falls into the plain-text branch. A null entity clears the text but keeps
     * the visibility.
     */
    private void applyEntityText(TextView view, Qcm.QcmEntity q, String appendIt, int missingVisibility) {

        if (view != null) {
            if (q != null)
                applyTextEngine(view, q.getLabel(), q.getExtras().getString("quasatro_text_engine", "default"), appendIt, missingVisibility);
            else
                view.setText(null);
        }
    }

    private void applyText(TextView view, String text, String engine, String appendIt) {
        applyTextEngine(view, text, engine, appendIt, -1);
    }

    /**
     * Empty or null text returns early. Only VISIBLE, GONE or INVISIBLE are applied together with
     * an empty text; any other value, such as the -1 used by the wrappers, changes nothing.
     */
    private void applyTextEngine(TextView view, String text, String engine, String appendIt, int missingVisibility) {

        if (TextUtils.isEmpty(text)) {
            if (missingVisibility == View.VISIBLE || missingVisibility == View.GONE || missingVisibility == View.INVISIBLE) {
                view.setVisibility(missingVisibility);
                view.setText("");
            }

            return;
        }

        // Any engine name other than the four listed is shown as plain text.
        switch (engine) {
            case "html":

                view.setText(Html.fromHtml(text));
                break;
            case "KaTex":
            case "LaTex":
                // KaTex and LaTex content is never rendered. The view shows a fixed notice
                // instead, in the warning colour at size 10.
                view.setText(Html.fromHtml("<b>The text engine</b> attached to this question is <b>not supported</b> by the current version of this app. " +
                        "Please look for an app update and come back to try again!"));

                view.setTextColor(getResources().getColor(R.color.warning_text));
                view.setTextSize(10);
                break;
            case "md":
                // Markdown is parsed, rendered to HTML, then displayed with clickable links
                Node document = Parser.builder().build().parse(text);
                // The commonmark parser and renderer are rebuilt on every call.
                view.setText(Html.fromHtml(HtmlRenderer.builder().build().render(document)));

                view.setLinksClickable(true);
                view.setAutoLinkMask(Linkify.WEB_URLS);


                // The link handling is installed after the rendered HTML is set, so the links that
                // Html.fromHtml produced become tappable.
                setupLinks(view);
                break;
            default:
                // bindQuestion passes "?" for the question and "." for the comment.
                if (appendIt != null)
                    text = ResourceUtils.ensureSuffix(text, appendIt);

                view.setText(text);

                // Only the plain branch reports the final text to onLabelBound, so html, md and
                // unsupported engines never reach it.
                onLabelBound(text);
                break;
        }
    }

    /**
     * h is a fixed 100 plus the heights of the title, image and sound views. Example: title 400,
     * image 600 and sound 100 give h = 1200; a 1600 px scroll view gives scH = 800; a 48 px base
     * size becomes 48 × 800 / 1200 = 32 px. Had the ratio been lower than one half, the size would
     * be held at 24 px.
     */
    private void adjustTextSize() {

        if (scrollView == null)
            return;

        float h = 100;

        if (titleView != null)
            h += titleView.getHeight();

        if (imageView != null)
            h += imageView.getHeight();

        if (soundView != null)
            h += soundView.getHeight();

        double scH = (float) scrollView.getHeight() / 2;

        // Shrink the question text when its content takes more than half of the page, down to half its base size
        if (h > scH) {

            // baseTextSize is captured only once. Because onViewCreated calls applyStyle before the delayed
            // onLayoutReady, it holds the styled size.
            if (baseTextSize < 0)
                baseTextSize = titleView.getTextSize();

            // The size is changed only while it still equals the captured base, so repeated calls
            // do not shrink the title again and again.
            if (titleView.getTextSize() == baseTextSize) {
                float nTextSize = (float) (baseTextSize * (scH / h));

                if (nTextSize < baseTextSize / 2)
                    nTextSize = baseTextSize / 2;

                titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, nTextSize);
            }
        }
    }

    /**
     * Returns false without an activity, a ready speech controller or a valid page. The question's
     * own sound plays only after the utterance "question[<exerciseId>]" finishes.
     */
    private boolean playQuestionSound() {

        if (getActivity() != null && isSpeechReady() && isValid()) {

            // The whole exercise is handed to the speech controller. The question's own sound
            // starts only after the utterance id shows that the question text has been read.
            speechController.speak(getExercise(), new UtteranceProgressListener() {

                @Override
                public void onStart(String utteranceId) {

                }

                @Override
                public void onDone(String utteranceId) {
                    if (utteranceId != null && utteranceId.equals("question[" + getExerciseId() + "]")) {
                        // Playback is posted to the main-looper handler, so it runs on the main
                        // thread whatever thread delivers onDone. It is skipped when the question
                        // has no sound uri or no speaker was built.
                        if (!TextUtils.isEmpty(getQuestion2().getSoundUri()) && questionSpeaker != null)
                            handler.post(() -> onQuestionSpoken());

                    }
                }

                private void onQuestionSpoken() {
                    ExercisePageFragment.this.questionSpeaker.startPlayback();
                }

                @Override
                public void onError(String utteranceId) {

                }
            });

            return true;
        }

        return false;
    }

    /**
     * Returns a DeferredPromise that is rejected at once when the entity has no image uri (root is
     * then hidden) or when starting the load throws, for example on a null entity. Otherwise root
     * is shown and the ImageLoader callbacks settle it: success binds the entity to the image view
     * and resolves with the bitmap, and failure rejects with the error. Each callback returns
     * false.
     */
    private Promise loadImage(Qcm.QcmEntity entity, View root, ImageView imageView, View loadingView) {
        DeferredPromise promise = new DeferredPromise();

        try {

            if (TextUtils.isEmpty(entity.getImageUri())) {

                root.setVisibility(View.GONE);
                promise.reject(new IllegalArgumentException("The submitted QcmEntity has a Null or empty imageUri"));

                return promise;
            }

            root.setVisibility(View.VISIBLE);

            ImageLoader.ImageLoadListener listener = new ImageLoader.ImageLoadListener() {
                @Override
                public void onLoadComplete(ImageLoader.ImageLoadRequest req, boolean memCache) {
                    if (loadingView != null)
                        loadingView.setVisibility(View.GONE);

                }

                @Override
                public boolean onLoadStart(ImageLoader.ImageLoadRequest req) {
                    req.imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

                    if (loadingView != null)
                        loadingView.setVisibility(View.VISIBLE);

                    return false;
                }

                @Override
                public boolean onLoadSuccess(ImageLoader.ImageLoadRequest req, Bitmap bitmap) {
                    Activity activity = getActivity();

                    // When the activity is gone or finishing, the bitmap is not bound and the
                    // promise is not resolved at this point.
                    if (activity == null || activity.isFinishing())
                        return false;

                    ViewUtils.bindEntity(req.imageView, entity);
                    promise.resolve(bitmap);

                    return false;
                }

                @Override
                public boolean onLoadFailed(ImageLoader.ImageLoadRequest req, Throwable e) {
                    if (req.imageView != null)
                        req.imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

                    promise.reject(e);

                    if (e != null)
                        e.printStackTrace();

                    return false;
                }
            };

            getImageLoader().load(entity.getImageUri(), imageView, listener);
        } catch (Exception e) {
            e.printStackTrace();
            promise.reject(e);
        }

        return promise;
    }

    /**
     * Only a resolved load reaches onImageLoaded, which sets the image background colour; a
     * rejection skips it.
     */
    private Promise loadQuestionImage(Qcm.Question q) {
        return loadImage(q, imageContainer, imageView, progressView).thenOn(result ->
                onImageLoaded((Bitmap) result)
        );
    }

    /**
     * Returns early unless the page is valid and has an exercise and a question. The comment gets
     * a "." suffix and the title gets a "?" suffix. An empty question title is made INVISIBLE at
     * size 10, so it keeps its place in the layout. The image and sound containers are hidden when
     * the question has no matching uri.
     */
    private void bindQuestion() {

        if (!valid)
            return;

        Exercise exercise = getExercise();

        if (exercise == null)
            return;

        Qcm.Question question = exercise.getQuestion();

        if (question == null)
            return;

        String qText = question.getLabel();
        // The default here is "plain" rather than "default"; both end in the same plain-text
        // branch of applyTextEngine.
        String textEngine = question.getExtras().getString("quasatro_text_engine", "plain");
        Qcm.Comment comment = exercise.getFirstComment();
        setEntityText(commentView, comment, ".");
        setupLinks(commentView);

        // The widget is bound to the exercise only when the exercise has propositions, and this
        // page then listens for its state changes.
        if (answerView != null && exercise.hasProposition()) {

            answerView.setExercise(getExercise());
            answerView.setExerciseStateChangeListener(this);
        }

        if (!TextUtils.isEmpty(qText)) {
            applyText(titleView, qText, textEngine, "?");
            titleView.setVisibility(View.VISIBLE);
        } else {
            titleView.setTextSize(10);
            titleView.setVisibility(View.INVISIBLE);
        }

        if (imageContainer != null) {
            if (!TextUtils.isEmpty(question.getImageUri())) {
                loadQuestionImage(question);
            } else
                imageContainer.setVisibility(View.GONE);
        }

        if (soundView != null) {

            if (!TextUtils.isEmpty(question.getSoundUri())) {
                createQuestionSpeaker(question);
            } else
                soundView.setVisibility(View.GONE);
        }
    }

    /**
     * Looks up the exercise again on every call instead of caching it. It returns null before
     * onAttach, after onDetach has cleared the provider, or when the provider has nothing at
     * pageNumber.
     */
    public Exercise getExercise() {
        return exerciseProvider != null ? exerciseProvider.getExercise(pageNumber) : null;
    }

    public String getExerciseId() {
        Exercise ex = getExercise();
        return ex != null ? ex.getId() : null;
    }

    /**
     * Dereferences getExercise() directly, so callers need an attached provider and an exercise at
     * pageNumber.
     */
    protected Qcm.Question getQuestion2() {
        return getExercise().getQuestion();
    }

    private boolean hasSavedState() {
        return savedState != null;
    }

    private boolean isSpeechReady() {
        return speechController != null && speechController.isReady();
    }

    private void onImageLoaded(Bitmap b) {
        imageView.setBackgroundColor(getResources().getColor(R.color.image_background));
    }

    /**
     * Returns true only for taps on a proposition's image or sound view, which open a full image
     * dialog or an audio dialog that plays at once. The audio dialog loops when the settings hint
     * flag is set.
     */
    private boolean onItemClick(View anchor, PropositionAdapter.PropositionViewHolder vh, Qcm.Proposition entry, int adapterPosition) {
        if (anchor.getId() == R.id.proposition_image) {
            ImageViewDialog.create(getActivity(), getImageLoader(), entry.getImageUri());
            return true;
        } else if (anchor.getId() == R.id.proposition_sound) {
            AudioPlayerDialog.showWithAutoplay(getActivity(), getAudioPlayer(), entry.getSoundUri(), getSettings().isHintFlagSet());
            return true;
        }

        return false;
    }

    /**
     * Used as the lazy source for non-tts speakers built by createSpeaker. Returns null when the
     * host is not an AudioSource.
     */
    private MediaPlayer openSound(String soundUri) throws IOException {
        return audioPlayer != null ? audioPlayer.createMediaPlayer(soundUri) : null;
    }

    private void openImage(String imageUri, View anchor) {
        ImageViewDialog.create(getActivity(), getImageLoader(), imageUri);
    }


    /**
     * The values are set both on the fields and in the arguments. onCreate passes the arguments to
     * restoreState, so they survive recreation by the default constructor. layoutId is used only
     * when the page turns out valid.
     */
    public static ExercisePageFragment newInstance(int number, boolean alwaysCheckBox, Integer layoutId) {

        ExercisePageFragment f = new ExercisePageFragment();
        f.alwaysCheck = alwaysCheckBox;
        f.pageNumber = number;

        Bundle args = new Bundle();
        args.putInt("pageNumber", number);
        args.putBoolean("alwaysCheckBox", alwaysCheckBox);

        if (layoutId != null)
            args.putInt("layout_id", layoutId);


        f.setArguments(args);
        return f;
    }

    /**
     * Picks a loader for the current package: the default loader when there is no package, a file
     * loader when the file loaders support it, a content loader for content-scheme uris, and a
     * resource loader otherwise. A null packageProvider throws here, which getImageLoader catches.
     */
    private ImageLoader createImageLoader() {

        QPackage pack = packageProvider.getPackage();

        if (pack == null)
            return DataManager.getDefaultImageLoader();

        ImageLoader loader;

        if (DataManager.fileLoaders().supports(pack))
            loader = DataManager.fileLoaders().loaderFor(pack);
        else {
            if (pack.getUriString().startsWith(ContentResolver.SCHEME_CONTENT))
                loader = DataManager.contentLoaders().loaderFor(pack);
            else
                loader = DataManager.resourceLoaders().loaderFor(pack);
        }

        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        wm.getDefaultDisplay().getSize(size);
        // The loader size is the screen width in dp. For example, a 1080 px wide screen at density
        // 3.0 gives 360.
        int widthDp = (int) (size.x / getResources().getDisplayMetrics().density);

        loader.setSize(widthDp);

        return loader;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Runs 200 ms after onViewCreated, by which time the views have been laid out and their
     * heights can be read.
     */
    protected void onLayoutReady() {
        adjustTextSize();
    }

    /**
     * Speakers are only paused here, not cancelled, so they can resume; onPageUnselected and
     * onDestroy cancel them.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (questionSpeaker != null)
            questionSpeaker.pausePlayback();

        if (propositionSpeaker != null) {
            propositionSpeaker.pausePlayback();
        }
    }

    /**
     * Posts on the main looper handler, whose pending posts are cleared in onDetach.
     */
    public void postDelayed(Runnable r, int delayed) {
        handler.postDelayed(r, delayed);
    }

    /**
     * Returns null without an answer widget or comment panel. Otherwise it returns the widget's
     * result and may reveal the qcm's first comment. Nothing is revealed when the test manager,
     * current test, questionnaire, qcm or first comment is missing, or when the correction mode
     * condition fails. level becomes 1 when any comment text, image or sound is shown, and
     * mediaLevel when an image or sound is shown. Example: a text-only comment gives level 1 and
     * mediaLevel 0, so the panel is shown and the expand view is hidden.
     */
    protected ExerciseView.ExerciseResult collectResult() {

        int level = 0;
        int mediaLevel = 0;

        if (answerView == null || answerPanel == null)
            return null;

        // This local soundView belongs to the comment panel and hides the field of the same name,
        // which holds the question's sound view.
        View soundView = answerPanel.findViewById(R.id.comment_sound);
        View expandView = answerPanel.findViewById(R.id.comment_expand);
        View containerImage = answerPanel.findViewById(R.id.comment_image_container);

        ExerciseView.ExerciseResult result = answerView.getResult();
        TestManager manager = getTestManager();

        if (manager == null)
            return result;

        if (manager.getCurrentTest() == null)
            return result;

        Questionnaire q = manager.getCurrentTest().getQuestionnaire();

        if (q == null)
            return result;

        Qcm qcm = getQcm();

        if (qcm == null)
            return result;

        Qcm.QcmEntity resource = null;

        if (qcm.hasComment())
            resource = qcm.getComment(0);

        if (resource == null)
            return result;

        // The mode here comes from the running test's questionnaire, while createAnswerWidget
        // reads it from the package summary. Modes other than 0 and 2 leave the panel untouched.
        int correctionMode = q.getConfig().getShowCorrectionMode();

        // The comment is shown in mode 0, or in mode 2 once every answer is correct outside a running test
        if (correctionMode == 0 || (result != null && correctionMode == 2 && result.getCorrect() == result.getTotal() && !isTestRunning2())) {

            if (commentView != null) {
                if (!TextUtils.isEmpty(resource.getLabel())) {
                    commentView.setVisibility(View.VISIBLE);
                    level = 1;
                } else
                    commentView.setVisibility(View.GONE);
            }

            String imageUri;

            if (containerImage != null) {
                imageUri = resource.getImageUri();
                if (!TextUtils.isEmpty(imageUri)) {
                    containerImage.setVisibility(View.VISIBLE);
                    level = 1;
                    mediaLevel = 1;

                    ImageView imageView = (ImageView) answerPanel.findViewById(R.id.comment_image);
                    View imageLoadingView = answerPanel.findViewById(R.id.comment_image_loading);

                    loadImage(resource, containerImage, imageView, imageLoadingView);

                    // Tapping the comment image opens it full size.
                    imageView.setOnClickListener(anchor -> openImage(imageUri, anchor));
                } else {
                    containerImage.setVisibility(View.GONE);
                }

            }

            if (soundView != null) {
                if (!TextUtils.isEmpty(resource.getSoundUri())) {
                    soundView.setVisibility(View.VISIBLE);
                    // Any earlier comment speaker is cancelled before being replaced, so repeated
                    // corrections do not leave an older one playing.
                    if (propositionSpeaker != null)
                        propositionSpeaker.cancel();
                    propositionSpeaker = createSpeaker(resource, soundView);
                    level = 1;
                    mediaLevel = 1;
                } else {
                    soundView.setVisibility(View.GONE);
                }
            }

            if (expandView != null)
                expandView.setVisibility(mediaLevel != 0 ? View.VISIBLE : View.GONE);


            answerPanel.setVisibility(level == 0 ? View.GONE : View.VISIBLE);
        }

        return result;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // restoreState reads these keys back, except isValid, which onCreate reads itself.
        outState.putBoolean("alwaysCheckBox", alwaysCheck);
        outState.putString("arrowDownEnable", arrowDownValue);
        outState.putBoolean("correctionMode", correctionMode);
        outState.putInt("restoreCount", restoreCount);
        outState.putInt("pageNumber", pageNumber);
        outState.putBoolean("isValid", valid);
        super.onSaveInstanceState(outState);
    }

    /**
     * Adds the time since the page was selected to "quasatro_elapsed_time". Example: selected at 10
     * 000 ms, left at 25 000 ms, with 40 000 already stored, gives 55 000. A missing start stamp
     * defaults to now and adds 0.
     */
    @Override
    public void onPageUnselected() {
        // Cleared first, so isPageSelected is already false while the time and speakers are
        // handled.
        running = false;
        Exercise current = getExercise();

        // Adds the time spent on this page to the exercise's elapsed time
        if (current != null && isTestRunning2()) {
            long now = System.currentTimeMillis();
            long lastTime = current.getExtras().getLong("quasatro_last_prospected_time", now);
            long elapsed = current.getExtras().getLong("quasatro_elapsed_time");
            current.putExtra("quasatro_elapsed_time", elapsed + (now - lastTime));

            // The runner listener is dropped here only while a test runs; onDestroy drops it in every
            // case.
            QRunner.getInstance().unregisterStateListener(this);
        }

        if (speechController != null) {
            speechController.isSpeaking();
        }

        // The speakers are cancelled, not paused, when the page loses selection.
        if (questionSpeaker != null)
            questionSpeaker.cancel();

        if (propositionSpeaker != null) {
            propositionSpeaker.cancel();
        }
    }

    /**
     * The answer widget is built only while answerView is null. bindQuestion runs before
     * applyStyle, so applyStyle's title size replaces the size 10 set for an empty question, and
     * the delayed onLayoutReady then sees the styled size.
     */
    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        titleView = (TextView) findViewById(R.id.question_label);
        commentView = (TextView) findViewById(R.id.comment_label);
        imageView = (ImageView) findViewById(R.id.question_image);
        scrollView = (NestedScrollView) findViewById(R.id.scroll_view);
        imageContainer = findViewById(R.id.question_image_container);
        progressView = findViewById(R.id.question_image_loading);
        soundView = findViewById(R.id.question_sound);
        answerPanel = findViewById(R.id.comment_panel);

        if (answerView == null)
            createAnswerView();

        // Web URLs in the comment are auto-linked and clickable.
        commentView.setLinksClickable(true);
        commentView.setAutoLinkMask(Linkify.WEB_URLS);
        // Tapping the question reads it aloud and then plays its sound, as handled by
        // playQuestionSound.
        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playQuestionSound();
            }
        });

        titleView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Copies the exercise id and vibrates. Returning true consumes the long press, so
                // no tap follows it.
                ExercisePageFragment.this.copyToClipboard(getExerciseId());
                Haptics.vibrate(getActivity(), 90L);
                return true;
            }
        });

        // Forwards every scroll position to the host. toggleScroll later replaces this listener
        // with one that forwards the same values.
        scrollView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
            @Override
            public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                if (ExercisePageFragment.this.listener != null)
                    ExercisePageFragment.this.listener.onPageScrolled2(scrollView, scrollX, scrollY, oldScrollX, oldScrollY);
            }
        });
        imageView.setOnClickListener(this);

        bindQuestion();

        // Deferred by 200 ms so that adjustTextSize reads measured heights instead of zeros.
        handler.postDelayed(this::onLayoutReady, 200);

        applyStyle(getStyle());
    }

    /**
     * Does the same as enableCorrectionMode and also collects the result, which can reveal the
     * comment panel.
     */
    public ExerciseView.ExerciseResult showCorrection() {
        correctionMode = true;

        if (answerView != null)
            answerView.setInputEnable(false);

        return collectResult();
    }

    /**
     * Returns null when there is no exercise or qcm. Otherwise it builds the widget for the qcm
     * type: open, match, order, fill-in, enumerate, jumbled stubs, a null view for speech
     * recognition with at most one proposition, and a base proposition list for everything else.
     * The correct answer is shown on correction when the package's correction mode is 0, or when
     * reading that mode throws.
     */
    protected ExerciseView createAnswerWidget() {
        Exercise exercise = getExercise();

        if (exercise == null)
            return null;

        Qcm qcm = exercise.getQcm();

        if (qcm == null)
            return null;

        ExerciseActivity.Settings2 settings = getSettings();
        ExerciseActivity.ThemeStyle style = getStyle();

        ExerciseView view;
        boolean displayGoodAnswerOnCorrection = false,
                allowSmartInput = qcm.getExtras().getBoolean("quasatro_allow_smart_input", alwaysCheck);


        try {
            int correctionMode = getPackage().getSummary().getConfig().getShowCorrectionMode();
            displayGoodAnswerOnCorrection = correctionMode == 0;
        } catch (Exception e) {
            e.printStackTrace();
            displayGoodAnswerOnCorrection = true;
        }

        // The shared hint is the answer_hint string. A case-sensitive qcm adds a "(Ps: …)" line on
        // a new line.
        String clue = getString(R.string.answer_hint);

        boolean isCaseSensitive = qcm.isCaseSensitive();

        if (isCaseSensitive)
            clue += "\n(Ps: " + getContext().getString(core.R.string.case_sensitive) + ")";

        if (qcm.isTypeOpen()) {
            OpenPropositionView openPropositionView = new OpenPropositionView(getActivity());
            view = openPropositionView;

            // With exactly one proposition, its "quasatro_clue_text" extra replaces the shared
            // hint and keeps the case-sensitive note.
            if (qcm.getPropositionCount() == 1) {
                Qcm.Proposition proposition = qcm.getProposition(0);
                String clueByProposition = proposition.getExtras().getString("quasatro_clue_text");

                if (!TextUtils.isEmpty(clueByProposition)) {
                    if (isCaseSensitive)
                        clue = clueByProposition + "\n(Ps: " + getContext().getString(core.R.string.case_sensitive) + ")";
                    else
                        clue = clueByProposition;
                }
            }

            openPropositionView.getEditText().setHint(clue);
            openPropositionView.getEditText().setSingleLineInput(true);
            openPropositionView.getEditText().setAllowInputTextAutoTrimming(true);
            openPropositionView.setFeedbackVibrationDuration(settings.getRequestedValue(25));

            if (qcm.hasProposition()) {
                boolean hasChallengeText = false;
                boolean hasSpaces = false;

                // The embedded keyboard is only offered for short, single-word, plainly compared answers
                for (Qcm.Proposition p : qcm.getPropositions()) {
                    hasChallengeText |= p.isCaseSensitive();

                    // A proposition counts as "hasSpaces" when its label is null, consists only of
                    // characters from the listed Unicode ranges, contains whitespace or line
                    // breaks, has a run of 30 or more word characters, or uses an eval type other
                    // than null, "equals", "label_equals" or "math_label_equals". Example: "Paris"
                    // with a null eval type does not count, while "New York" does.
                    hasSpaces |= !(p.getLabel() != null && !p.getLabel().matches("[\u4E00-\u9FA0]+|[\u3041-\u3094]+|[\u30a1-\u30f4\u30fc]+" + "|[\u3005\u3006\u3024\u30f6]+|[\u0900-\u097f]+") && !p.getLabel().matches(("(.*(\\s+|\\n+|(\\n\\r)+).*)|" + "\\w{30,}"))
                            && (p.getEvalType() == null || "equals".equals(p.getEvalType()) || "label_equals".equals(p.getEvalType()) || "math_label_equals".equals(p.getEvalType())));
                }

                // A single case-sensitive proposition or a single one flagged above turns smart
                // input off for the whole question.
                allowSmartInput &= !hasChallengeText && !hasSpaces;
            }

            openPropositionView.setEmbeddedKeyboardEnable(allowSmartInput);

        } else if ("match_each_column".equals(qcm.getType()) || "match_all_column".equals(qcm.getType())) {
            MatchPropositionView matchPropositionView = new MatchPropositionView(getActivity());
            view = matchPropositionView;

            matchPropositionView.setImageLoader(getImageLoader());
            matchPropositionView.setOnItemViewClickListener(itemClickListener);
            matchPropositionView.setOnItemViewLongClickListener(itemLongClickListener);

        } else if ("put_in_order".equals(qcm.getType())) {
            OrderablePropositionView orderablePropositionView = new OrderablePropositionView(getActivity());
            view = orderablePropositionView;

            orderablePropositionView.setImageLoader(getImageLoader());

            orderablePropositionView.setOnItemViewClickListener(itemClickListener);
            orderablePropositionView.setOnItemViewLongClickListener(itemLongClickListener);

        } else if ("fill_in_each_blank".equals(qcm.getType()) || "fill_in_all_blank".equals(qcm.getType())) {
            ExerciseAnswerView answerView = new ExerciseAnswerView(getActivity());
            view = answerView;
            answerView.setAllowInputTextAutoTrimming(true);

            answerView.setOnItemViewClickListener(itemClickListener);
            answerView.setImageLoader(getImageLoader());
            if (isCaseSensitive) {
                // In a case-sensitive fill-in, each blank gets its own hint. decode receives the
                // blank's index and returns that proposition's clue followed by the note, or just
                // the note. Example: blank 1 with the clue "capital" gives "capital", a line
                // break, then "(Ps: …)".
                answerView.setInputHint(new Decoder() {

                    final String hintSuffix = "(Ps: " + getContext().getString(core.R.string.case_sensitive) + ")";

                    public String clueFor(Integer argument) {

                        Qcm.QcmEntity entry = qcm.getProposition(argument);
                        String text = null;

                        if (entry != null)
                            text = entry.getExtras().getString("quasatro_clue_text", null);

                        return TextUtils.isEmpty(text) ? hintSuffix : text + "\n" + hintSuffix;
                    }

                    @Override
                    public Object decode(Object o) {
                        return clueFor(((Integer) o));
                    }
                });
            } else
                answerView.setClueAsTextHint(clue);
        } else if ("enumerate_all".equals(qcm.getType()) || "enumerate_each".equals(qcm.getType())) {
            EnumeratePropositionView enumeratePropositionView = new EnumeratePropositionView(getActivity());
            view = enumeratePropositionView;
            enumeratePropositionView.setAllowInputTextAutoTrimming(true);
            enumeratePropositionView.setAllowDynamicInputField(!allowSmartInput);
            enumeratePropositionView.setTextHint(clue);
            enumeratePropositionView.setAppendButtonTextLabel(getString(R.string.add_answer));
        } else if ("jumbled_word".equals(qcm.getType())) {
            view = new StubExerciseRecycleView(getActivity());
        } else if ("jumbled_sentence".equals(qcm.getType())) {
            view = new StubExerciseView(getActivity());
        } else {
            if (qcm.getPropositionCount() <= 1 && "speech_recognition".equals(qcm.getType())) {
                view = new NullPropositionView(getContext());
            } else {
                // Multiple choices are allowed when smart input is off or the qcm type is
                // multiple.
                BasePropositionView basePropositionView = new BasePropositionView(getActivity()).setAllowMultiple(!allowSmartInput || qcm.isTypeMultiple());
                view = basePropositionView;
                basePropositionView.setInputMode(2);
                basePropositionView.setImageLoader(getImageLoader());
                basePropositionView.setOnItemViewClickListener(itemClickListener);
                basePropositionView.setOnItemViewLongClickListener(itemLongClickListener);
            }
        }

        view.setDisplayGoodAnswerOnCorrection(displayGoodAnswerOnCorrection);

        // applyStyle applies the same font scale again later for widgets that implement
        // PropositionViewContract.
        if (style != null && view instanceof PropositionViewContract) {
            Float ts = style.getFontScale();
            if (ts != null)
                ((PropositionViewContract) view).setTextSize(ts);
        }

        return view;
    }

    public AudioSource getAudioPlayer() {
        return audioPlayer;
    }

    public Qcm getQcm() {
        Exercise exercise = getExercise();
        return exercise != null ? exercise.getQcm() : null;
    }

    /**
     * Forwards the widget's state changes to the host as onExerciseSelected.
     */
    @Override
    public void onExerciseStateChanged(Exercise singleProposition) {

        if (listener != null)
            listener.onExerciseSelected(singleProposition);

    }

    /**
     * Each collaborator is taken from the context only when the context implements that interface;
     * any other field stays null. The getters fall back to default settings and a default theme
     * style when the matching provider is absent.
     */
    @Override
    public void onAttach(Context context) {

        super.onAttach(context);

        this.contextRef = new WeakReference<>(context);

        if (context instanceof PageListener)
            listener = (PageListener) context;

        if (context instanceof ExerciseProvider)
            exerciseProvider = (ExerciseProvider) context;

        if (context instanceof PackageProvider)
            packageProvider = (PackageProvider) context;

        if (context instanceof AudioSource)
            audioPlayer = (AudioSource) context;

        if (context instanceof SpeechController)
            speechController = (SpeechController) context;

        if (context instanceof TestManagerProvider)
            testManagerProvider = (TestManagerProvider) context;

        if (context instanceof NameValidator)
            linkHandler = (NameValidator) context;

        if (context instanceof SettingsProvider)
            settingsProvider = (SettingsProvider) context;

        if (context instanceof ExerciseStateProvider)
            styleProvider = (ExerciseStateProvider) context;
    }

    /**
     * Built once and cached. Any exception while building it, such as a missing package provider,
     * falls back to a plain ImageLoader for the activity.
     */
    protected ImageLoader getImageLoader() {
        if (imageLoader != null)
            return imageLoader;

        try {
            imageLoader = createImageLoader();
        } catch (Exception ignored) {
            imageLoader = new ImageLoader(getActivity());
        }

        return imageLoader;
    }

    @Override
    public boolean isPageSelected() {
        return this.running;
    }

    /**
     * Returns {canScroll, endOfPage}, or {false, false} when the views are missing. canScroll
     * needs the content to exceed the viewport by more than a tenth: with a 1000 px viewport, 1150
     * px of content is more than 1100 and counts. endOfPage needs scrollY to reach a quarter of
     * getMaxScrollAmount(): with a maximum of 500, that is 125.
     */
    public boolean[] getScrollState() {
        LinearLayout container = (LinearLayout) findViewById(R.id.page_content);
        NestedScrollView scrollView = (NestedScrollView) findViewById(R.id.scroll_view);

        if (container == null || scrollView == null)
            return new boolean[]{false, false};

        boolean canScroll = container.getHeight() > scrollView.getHeight() + scrollView.getHeight() / 10;
        boolean endOfPage = scrollView.getScrollY() >= scrollView.getMaxScrollAmount() / 4;

        return new boolean[]{canScroll, endOfPage};
    }

    protected ExerciseActivity.Settings2 getSettings() {
        return settingsProvider != null ? settingsProvider.getSettings() : ExerciseActivity.Settings2.defaultSettings();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On a first creation, newInstance has already set pageNumber, so the exercise can be
        // validated. On recreation the default constructor leaves pageNumber at -1 until
        // restoreState, so the saved flag is used instead.
        if (savedInstanceState == null) {
            Exercise exercise = getExercise();

            if (exercise != null)
                valid = ImportCallbacks.validate(exercise.getQcm());
        } else {
            valid = savedInstanceState.getBoolean("isValid", false);
        }

        Bundle args = getArguments();
        // An invalid page always uses exercise_page_invalid. A valid page uses the "layout_id"
        // argument when present and exercise_page otherwise.
        int viewId = valid ? (args != null && args.containsKey("layout_id") ? args.getInt("layout_id", R.layout.exercise_page) : R.layout.exercise_page) : R.layout.exercise_page_invalid;

        setLayoutResource(viewId);

        // Because the arguments are passed when there is no saved state, restoreCount is already 1
        // after a first creation and 2 after one recreation.
        restoreState(savedInstanceState != null ? savedInstanceState : args);
    }

    public TestManager getTestManager() {
        return testManagerProvider != null ? testManagerProvider.getTestManager() : null;
    }

    protected ExerciseActivity.ThemeStyle getStyle() {
        return styleProvider != null ? styleProvider.getState() : ExerciseActivity.ThemeStyle.defaultThemeStyle();
    }

    public boolean isCorrectionMode() {
        return correctionMode;
    }

    /**
     * Only the question image reacts. It opens the image full size when the question has an image
     * uri, and dialog failures are printed.
     */
    @Override
    public void onClick(View anchor) {
        if (anchor == imageView) {
            String imageUri = getQuestion2().getImageUri();
            if (!StringUtils.isEmpty(imageUri)) {
                try {
                    ImageViewDialog.create(getActivity(), getImageLoader(), imageUri);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Requires an attached PackageProvider. Without one this throws, which createAnswerWidget and
     * getImageLoader each catch.
     */
    @Override
    public QPackage getPackage() {
        return packageProvider.getPackage();
    }

    /**
     * Each style value is applied only when the style sets it and its view exists. The exception
     * is the title size, which is always set, either from the style's maximum or from the
     * question_text_size dimension.
     */
    public void applyStyle(ExerciseActivity.ThemeStyle args) {

        if (titleView != null) {
            if (args.getQuestionLabelColor() != null)
                titleView.setTextColor(args.getQuestionLabelColor());

            titleView.setTextSize(args.getFontSizeMaximumOrDefault(ViewUtils.resolveDimension(getActivity(), R.dimen.question_text_size)));
        }

        if (args.getAnswerColor() != null && answerView instanceof ColorablePropositionView)
            ((ColorablePropositionView) answerView).setPropositionTextDefaultColor(args.getAnswerColor());

        if (args.getAnswerSectionBackground() != null && answerContainer != null)
            answerContainer.setBackgroundColor(args.getAnswerSectionBackground());

        if (args.getPageBackground() != null && scrollView != null)
            scrollView.setBackgroundColor(args.getPageBackground());

        if (commentView != null) {
            if (args.getCommentLabelColor() != null)
                commentView.setTextColor(args.getCommentLabelColor());

            if (args.getCommentBackground() != null)
                commentView.setBackgroundColor(args.getCommentBackground());

            Float size = args.getCommentsTextSize();

            if (size != null)
                commentView.setTextSize(size);
        }

        if (args.getSubmitButtonVisibility() != null) {

            View submit = this.findViewById(R.id.submit_button);

            if (submit != null) {
                // When the style gives no visibility, the default passed here is true, which shows
                // the submit button.
                int visibility = args.isSubmitButtonVisible(true) ? View.VISIBLE : View.GONE;
                submit.setVisibility(visibility);
            }
        }

        if (answerView instanceof PropositionViewContract) {
            Float ts = args.getFontScale();
            if (ts != null)
                ((PropositionViewContract) answerView).setTextSize(ts);
        }
    }

    /**
     * Does nothing for a null bundle. pageNumber falls back to 0 when the key is missing.
     */
    protected void restoreState(Bundle savedInstanceState) {
        this.savedState = savedInstanceState;

        if (hasSavedState()) {
            Bundle args = savedInstanceState;

            this.pageNumber = args.getInt("pageNumber", 0);
            this.alwaysCheck = args.getBoolean("alwaysCheckBox");
            this.correctionMode = args.getBoolean("correctionMode");
            this.restoreCount = args.getInt("restoreCount", 0) + 1;
        }
    }

    /**
     * Replaces the scroll listener set in onViewCreated with one that forwards the same values. Returns true
     * when scrollY ends below the 100 px threshold, which is always so after scrollTo(0, 0).
     */
    public boolean toggleScroll() {

        boolean scrollDownEnabled;
        scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {

                if (ExercisePageFragment.this.listener != null)

                    ExercisePageFragment.this.listener.onPageScrolled2(v, scrollX, scrollY, oldScrollX, oldScrollY);
            }
        });

        System.out.println("scrollY=" + scrollView.getScrollY() + ", h=" + getView().getHeight() + ", scH=" + getView().getHeight() + ", maxScroll" + scrollView.getMaxScrollAmount() + ", limit=" + 100);

        // Jumps back to the top when scrolled down, otherwise scrolls to the bottom
        if (scrollView.getScrollY() > 100) {

            scrollView.scrollTo(0, 0);
        } else {

            scrollView.fullScroll(View.FOCUS_DOWN);

        }

        // The threshold is checked right after the jump, so it reflects the position the scroll
        // call left.
        scrollDownEnabled = scrollView.getScrollY() < 100;
        return scrollDownEnabled;
    }

    public boolean isValid() {
        return valid;
    }

    /**
     * Sets the flag and blocks input without collecting a result or revealing the comment panel.
     */
    public void enableCorrectionMode() {
        correctionMode = true;

        if (answerView != null)
            answerView.setInputEnable(false);
    }

    /**
     * Starts the widget. When the content overflows the viewport by more than a tenth, it adds 100
     * px of bottom padding with clipping off, so the last content can scroll clear of the bottom
     * edge.
     */
    public void startAnswerView() {
        if (answerView != null) {
            answerView.start();

            boolean[] states = getScrollState();

            if (states != null && states.length > 0 && states[0]) {

                if (scrollView != null) {
                    scrollView.setPadding(0, 0, 0, 100);
                    scrollView.setClipToPadding(false);
                }
            }
        }
    }

    /**
     * Unregisters from QRunner in every case, which also covers pages left while no test was
     * running.
     */
    @Override
    public void onDestroy() {
        if (questionSpeaker != null)
            questionSpeaker.cancel();

        if (propositionSpeaker != null)
            propositionSpeaker.cancel();

        QRunner.getInstance().unregisterStateListener(this);
        super.onDestroy();
    }

    public boolean isPaused2() {
        return testManagerProvider != null && testManagerProvider.getTestManager() != null && testManagerProvider.getTestManager().isPaused();
    }

    public void reset() {
        if (answerView != null)
            answerView.reset();
    }

    public boolean isTestRunning2() {
        return testManagerProvider != null && testManagerProvider.getTestManager() != null && testManagerProvider.getTestManager().isTestRunning();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Clears every pending post, including the delayed onLayoutReady and queued question playback.
     * A collaborator reference is dropped only when it is the very same object as the current
     * activity.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        Activity activity;
        handler.removeCallbacksAndMessages(null);
        if ((activity = getActivity()) != null) {
            if (activity == listener)
                listener = null;

            if (activity == exerciseProvider)
                exerciseProvider = null;

            if (activity == packageProvider)
                packageProvider = null;

            if (activity == audioPlayer)
                audioPlayer = null;

            if (activity == speechController)
                speechController = null;

            if (activity == testManagerProvider)
                testManagerProvider = null;

            if (activity == linkHandler)
                linkHandler = null;

            if (activity == settingsProvider)
                settingsProvider = null;

            if (activity == styleProvider)
                styleProvider = null;
        }
    }

    /**
     * Every runner callback returns false, and onRunnerPaused is the only one that acts.
     */
    @Override
    public boolean onRunnerPrepare(String name) {
        return false;
    }

    @Override
    public boolean onRunnerTimeTick(QPackage qPackage, Test test) {
        return false;
    }

    @Override
    public boolean onRunnerResume(QPackage qPackage, Test test) {
        return false;
    }

    @Override
    public boolean onRunnerPaused(QPackage qPackage, Test test) {

        // Pauses only the question speaker; the comment speaker keeps playing.
        if (questionSpeaker != null)
            questionSpeaker.pausePlayback();
        return false;
    }

    @Override
    public boolean onRunnerPrepared(QRunner.PrepareResult result) {
        return false;
    }

    @Override
    public boolean onStartRunning(QPackage qPackage, Test test) {
        return false;
    }

    @Override
    public boolean onResetRunner(QPackage qPackage, Test test) {
        return false;
    }

    @Override
    public boolean onFinishRunning(QPackage qPackage, Test test) {
        return false;
    }

    @Override
    public boolean onRunningExerciseChanged(QPackage qPackage, Test test, Exercise exercise, int index) {
        return false;
    }

    @Override
    public boolean onRunCanceled(QPackage qPackage, Test test) {
        return false;
    }

    @Override
    public boolean onRunningTimeOut(QPackage qPackage, Test test) {
        return false;
    }

    /**
     * Together with onPageUnselected, this brackets the time spent on the page. The start stamp is
     * written only while a test runs. The page joins the runner's listeners only when the runner
     * is already running.
     */
    @Override
    public void onPageSelected() {
        running = true;
        started = true;

        Exercise current = getExercise();

        if (current == null)
            return;

        if (testManagerProvider != null && isTestRunning2()) {
            // Marks the exercise as seen and stamps the start time that onPageUnselected
            // subtracts.
            current.setProspected(true);
            current.putExtra("quasatro_last_prospected_time", System.currentTimeMillis());
        }

        QRunner runner = QRunner.getInstance();

        if (runner.isRunning()) {
            runner.registerStateListener(this);
        }
    }

    /**
     * Implemented by the host context and picked up in onAttach.
     */
    public interface PageListener {

        /**
         * Called from onExerciseStateChanged whenever the answer widget reports a change.
         */
        public void onExerciseSelected(Exercise entry);

        /**
         * Called by both the listener set in onViewCreated and the one that toggleScroll installs,
         * with the same position values.
         */
        public void onPageScrolled2(NestedScrollView scrollView, int x, int y, int ox, int oy);
    }
}
