package app.licence;

/**
 * Where a licence stands in its count of quiz builds: how many it allows, how many were used,
 * whether it is still active and whether it is a premium one.
 */
public final class LicenceStatus {

    private LicenceStatus() {
    }

    /**
     * A snapshot of a licence's counts, as shown after an upload or a backup.
     */
    public static class Summary {
        final int used;
        final int limit;
        final boolean active;
        final boolean premium;

        public Summary(int used, int limit, boolean active, boolean premium) {
            this.used = used;
            this.limit = limit;
            this.active = active;
            this.premium = premium;
        }

        /**
         * Quizzes built with this licence so far.
         */
        public int getUsed() {
            return used;
        }

        /**
         * Quizzes the licence allows in all.
         */
        public int getLimit() {
            return limit;
        }

        /**
         * Quizzes that can still be built; never below 0.
         */
        public int getRemaining() {
            return Math.max(0, limit - used);
        }

        public boolean isActive() {
            return active;
        }

        public boolean isPremium() {
            return premium;
        }
    }
}
