package suppliers;

import function.Supplier;

/**
 * Gives, when asked, the promise (or value) of a queued task.
 */
public interface PromiseSupplier extends Supplier {
}
