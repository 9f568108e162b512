package editor;

/**
 * The premium-points side of the editor: what an action asks from the user's points balance.
 */
public final class PointsPanel {

    private PointsPanel() {
    }

    /**
     * A request to spend points on an editor action: the points it needs (0 or less: none).
     */
    public static class PointsRequest {
        private final int requiredPoints;

        public PointsRequest(int requiredPoints) {
            this.requiredPoints = requiredPoints;
        }

        public int getRequiredPoints() {
            return requiredPoints;
        }
    }
}
