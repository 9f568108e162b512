package items;

/**
 * What an ItemSource hands its items to.
 */
public interface ItemConsumer {
}
