package contracts;

import androidx.annotation.ColorInt;

/**
 * A view showing propositions whose text colour follows the page's style.
 */
public interface ColorablePropositionView {

    void setPropositionTextDefaultColor(@ColorInt int color);
}
