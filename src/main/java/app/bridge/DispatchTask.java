/*
 * Runnable posted to a StatsBarView that performs one deferred layout step, chosen by kind.
 */
package app.bridge;

public final class DispatchTask implements Runnable {
    public final int kind;
    public final StatsBarView owner;

    public DispatchTask(StatsBarView owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void run() {
        StatsBarView statsBar = owner;
        // Kind 0 turns large mode off. Kinds 2, 4, 6 and 7 refit the free text sizes. Kinds 1, 3,
        // 5 and 8, and any other value such as the 9 posted by LayoutRelay, refit the stat text
        // sizes.
        switch (kind) {
            case 0 -> statsBar.setLarge(false);
            case 1 -> StatsBarView.fitStatTextSizes(statsBar);
            case 2 -> StatsBarView.fitFreeTextSizes(statsBar);
            case 3 -> StatsBarView.fitStatTextSizes(statsBar);
            case 4 -> StatsBarView.fitFreeTextSizes(statsBar);
            case 5 -> StatsBarView.fitStatTextSizes(statsBar);
            case 6 -> StatsBarView.fitFreeTextSizes(statsBar);
            case 7 -> StatsBarView.fitFreeTextSizes(statsBar);
            case 8 -> StatsBarView.fitStatTextSizes(statsBar);
            default -> StatsBarView.fitStatTextSizes(statsBar);
        }
    }
}
