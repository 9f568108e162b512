/*
 * Gathers the packages a delete removed and those it failed on. A builder collects each outcome in
 * call order, then builds a result whose lists cannot be changed. A build with no failures counts
 * as a success, even one with no packages at all.
 */
package app.ui;

import com.quasatro.core.io.QPackage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Outcome of deleting one or more files: the ones deleted and the ones that were not. Successful
 * only when nothing failed.
 */
public class DeleteResult {
    final List<QPackage> successList;
    final List<QPackage> failureList;

    DeleteResult(Builder builder) {
        // Copying before wrapping means later builder adds never reach an already built result.
        this.successList = Collections.unmodifiableList(new ArrayList<>(builder.successList));
        this.failureList = Collections.unmodifiableList(new ArrayList<>(builder.failureList));
    }

    public boolean isSuccess() {
        return failureList.isEmpty();
    }

    public int getSuccessCount() {
        return successList.size();
    }

    public int getFailureCount() {
        return failureList.size();
    }

    public List<QPackage> getSuccessList() {
        return successList;
    }

    public static class Builder {
        final List<QPackage> successList = new ArrayList<>();
        final List<QPackage> failureList = new ArrayList<>();

        /**
         * Returns the builder so adds can be chained before build.
         */
        public Builder addSuccess(QPackage file) {
            successList.add(file);
            return this;
        }

        public Builder addFailure(QPackage file, Exception cause) {
            failureList.add(file);
            return this;
        }

        public DeleteResult build() {
            return new DeleteResult(this);
        }
    }
}
