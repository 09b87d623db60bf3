import java.util.Vector;

/**
 * Shared animation players by resource id, over ResourceText's sprite slots, and a queue of ids
 * requested for loading one step at a time.
 */
public final class Resources {
    private static Resources instance;

    private final Vector requested = new Vector();

    public static Resources getInstance() {
        if (instance == null) {
            instance = new Resources();
        }
        return instance;
    }

    /** The player shared by every caller of this id; -1 gives the empty frame set. */
    public final AnimationPlayer getAnimation(int id) {
        return ResourceText.getSpriteSlotAt(ResourceText.registerSpriteSlot(id, false));
    }

    /** Queues ids for load; -1 and ids already queued are skipped. */
    public final void request(int[] ids) {
        for (int i = 0; i < ids.length; i++) {
            // contains compares by equals, so the same id in a new Integer is still found.
            Integer id = new Integer(ids[i]);
            if (ids[i] != -1 && !requested.contains(id)) {
                requested.addElement(id);
            }
        }
    }

    /** Loads the slot-th queued id, if there is one, with the images it needs. */
    public final void load(int slot) {
        // A slot past the end of the queue does nothing.
        if (slot < requested.size()) {
            getAnimation(((Integer) requested.elementAt(slot)).intValue());
            // The whole pending queue is drained, so each step ends with its images loaded.
            while (ResourceText.getPendingCount() > 0) {
                ResourceText.loadNextPending();
            }
        }
    }
}
