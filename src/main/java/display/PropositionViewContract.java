package display;

/**
 * A view showing propositions whose text size follows the page's style.
 */
public interface PropositionViewContract {

    void setTextSize(float textSizeInSp);
}
