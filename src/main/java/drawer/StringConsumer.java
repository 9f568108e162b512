/*
 * Single-method callback that receives one String value and returns nothing.
 */
package drawer;

public interface StringConsumer {

    void accept(String value);

}
