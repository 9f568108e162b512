/*
 * Declares a Component and EditorComponent that hands out QcmEditorFragment slots by position or
 * by an int view value, and offers reset2.
 */
package callbacks;

import common.Component;

import app.qcm.editor.QcmEditorFragment;

public interface ItemSource extends Component, com.android.quasatro.core.app.editor.EditorComponent {

    QcmEditorFragment getSlot(int position);

    void reset2();

    QcmEditorFragment getSlotOf(int view);


}
