/**
 * Engine-wide hooks. memory is told after each large buffer is allocated; the counter is all it
 * keeps.
 */
public final class Engine {
    public static final Engine memory = new Engine();

    public int allocations;

    /**
     * Each call adds one; nothing in this class resets the count.
     */
    public final void onAllocate() {
        allocations++;
    }
}
