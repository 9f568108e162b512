package codec;

import com.quasatro.core.interfaces.Decoder;

/**
 * A decoder that cannot fail: gives the value of type T for an input of type I.
 */
public interface ValueDecoder<I, T> extends Decoder<T, I> {

    @Override
    T decode(I input);
}
