// Stand-in for the app integrity service (a verdict from the store on whether this install is
// the genuine app), which is outside this build. The service is there, but a verdict needs the
// network: fetch fails as on a device without a network.
package feedback;

import app.io2.PromiseFactory2;
import promise.Promise;

public class IntegrityService {
    static final IntegrityService instance = new IntegrityService();

    public static boolean isAvailable() {
        return true;
    }

    public static IntegrityService getInstance() {
        return instance;
    }

    public Promise fetch() {
        return PromiseFactory2.reject(new java.io.IOException("The integrity service can't be reached"));
    }

    /** The verdict on this install. */
    public static class Result {
        final boolean valid;

        public Result(boolean valid) {
            this.valid = valid;
        }

        public boolean isValid() {
            return valid;
        }
    }
}
