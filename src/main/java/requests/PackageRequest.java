package requests;

import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QcmFile;

import java.util.List;

import function.Supplier;
import process.ProcessTask;
import promise.Promise;

/**
 * A request on a package: its encrypted content is opened with the password first when it is
 * protected (a wrong password fails the request), then the request succeeds with what the supplier
 * gives, or with the result of the promise it gives. When the supplier throws and a second one is
 * given, that one answers instead. The listeners hear the outcome.
 * Inputs: package, key, password, encOut, supplier, listeners, second supplier.
 */
public class PackageRequest extends ProcessTask<Object> {

    @Override
    protected void onExecute(PromiseArgs args) throws Exception {
        QPackage pkg = args.get(0);
        List listeners = args.get(5);
        if (listeners != null) {
            for (Object listener : listeners)
                onFinally((Promise.PromiseListener<PromiseResult>) listener);
        }
        if (!openProtection(pkg, args.getString(2)))
            throw new IllegalAccessException("The given password does not open this package.");
        Supplier supplier = args.get(4), fallback = args.get(6);
        Object value;
        try {
            value = supplier != null ? supplier.get() : pkg;
        } catch (RuntimeException e) {
            if (fallback == null) throw e;
            value = fallback.get();
        }
        answer(this, value);
    }

    static boolean openProtection(QPackage pkg, String password) {
        if (!(pkg instanceof QcmFile)) return true;
        QcmFile file = (QcmFile) pkg;
        return file.isEncryptionProtectionOpened() || file.openEncryptionProtection(password);
    }

    /**
     * Ends the process with the value, or with the outcome of the promise the value is.
     */
    static void answer(processing.Promise process, Object value) {
        if (value instanceof Promise) {
            ((Promise) value).onFinally(r -> {
                PromiseResult result = r;
                if (result.isFailed()) process.notifyError(result.getError());
                else process.notifySucceed(result.getResult());
            });
        } else {
            process.notifySucceed(value);
        }
    }
}
