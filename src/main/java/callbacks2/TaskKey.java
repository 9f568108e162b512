package callbacks2;

/**
 * What a task hands its callback once the key it works with is ready.
 */
public interface TaskKey {
}
