package app.io2;

import com.quasatro.core.interfaces.Provider;
import com.quasatro.core.utils.PayLoad;

import java.util.concurrent.Callable;

import promise.Promise;

/**
 * Fábrica de promessas
 */
public interface PromiseFactory{

    /**
     * Cria uma fábrica que obtém a promessa a partir do {@link Callable}
     */
    static PromiseFactory fromCallable(Callable callable) {
        // The args are ignored. Checked exceptions from the callable are wrapped in
        // RuntimeException.
        return sn -> {
            try {
                return (Promise) callable.call();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        };
    }

    /**
     * Cria uma fábrica que obtém a promessa do {@link Provider}, recebendo os argumentos em um {@link PayLoad}
     */
    static PromiseFactory fromProvider(Provider provider) {
        // All args are wrapped together in a single PayLoad for the provider.
        return sn -> (Promise) provider.get(new PayLoad(sn));
    }

    /**
     * Cria ou obtém uma promessa
     *
     * @param args argumentos para a criação
     * @return a promessa
     */
    Promise create(Object... args);
}
