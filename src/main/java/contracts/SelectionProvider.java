package contracts;

/**
 * A page whose content is narrowed to a selection of subjects.
 */
public interface SelectionProvider<S> {
    S getSubjectSelection();
}
