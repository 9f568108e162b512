package fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.solrozo.qcm.maker.R;

/**
 * One slide of a walkthrough: an image, a title and a description, shown in a layout that holds
 * the views slide_image, slide_title and slide_description (welcome_slide by default). The values
 * are kept in the arguments, so a slide rebuilt by the pager shows them again.
 */
public class SlideFragment extends Fragment {
    static final String KEY_LAYOUT = "slide_layout";
    static final String KEY_IMAGE = "slide_image";
    static final String KEY_TITLE = "slide_title";
    static final String KEY_DESCRIPTION = "slide_description";

    private Bundle args() {
        if (getArguments() == null)
            setArguments(new Bundle());
        return getArguments();
    }

    /**
     * The layout the slide is shown in.
     */
    public void setLayout(int layoutRes) {
        args().putInt(KEY_LAYOUT, layoutRes);
    }

    /**
     * The image (a drawable resource) at the top of the slide.
     */
    public void setImage(int drawableRes) {
        args().putInt(KEY_IMAGE, drawableRes);
    }

    public void setTitle(String title) {
        args().putString(KEY_TITLE, title);
    }

    public void setDescription(String description) {
        args().putString(KEY_DESCRIPTION, description);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Bundle args = args();
        View view = inflater.inflate(args.getInt(KEY_LAYOUT, R.layout.welcome_slide), container, false);
        ImageView image = view.findViewById(R.id.slide_image);
        if (image != null && args.getInt(KEY_IMAGE) != 0)
            image.setImageResource(args.getInt(KEY_IMAGE));
        TextView title = view.findViewById(R.id.slide_title);
        if (title != null)
            title.setText(args.getString(KEY_TITLE));
        TextView description = view.findViewById(R.id.slide_description);
        if (description != null)
            description.setText(args.getString(KEY_DESCRIPTION));
        return view;
    }
}
