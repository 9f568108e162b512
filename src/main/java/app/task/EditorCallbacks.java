package app.task;

/**
 * A page of the editor, told when it comes to the front to be edited and when it leaves it.
 */
public interface EditorCallbacks {

    /**
     * Between onEditingStarted and onEditingStopped.
     */
    boolean isEditing();

    void onEditingStarted();

    void onEditingStopped();

    /**
     * Starts the page again from empty.
     */
    void reset();

    /**
     * What saves the work of an editing screen; a screen without one answers null.
     */
    interface SaveDelegate {
    }
}
