/**
 * Map backed by a hash array: keys are ints, values are Objects.
 */
public final class IntKeyMap
{
    /**
     * Create empty map of given size
     *
     * @param size size of the map
     */
    public IntKeyMap(int size)
    {
        // Buckets start null and are only allocated by put. The size must be positive, since
        // hashInt takes the key modulo it.
        m_int_keys = new int[size][];
        m_int_values = new Object[size][];
    }

    /**
     * Get value for given int key, or null
     *
     * @param key  key to search for
     *
     * @return associated value or null
     */
    public final Object get(int key)
    {
        if ((m_int_keys == null) || (m_int_values == null)) {
            m_int_keys = new int[0][];
            m_int_values = new Object[0][];
        }

        // Determine index
        int index = hashInt(key), inner_index = -1;

        // Get index or quit
        if ((inner_index = getIndex(index, key)) < 0)
            return null;

        // return value
        return m_int_values[index][inner_index];
    }

    /**
     * Store object for given key
     *
     * @param key    key to find object for
     * @param value  object to store
     */
    public final void put(int key, Object value)
    {
        if ((m_int_keys == null) || (m_int_values == null)) {
            m_int_keys = new int[0][];
            m_int_values = new Object[0][];
        }

        // Determine index
        int index = hashInt(key), inner_index = -1;

        // An existing key is overwritten in place, so a key appears at most once per bucket.
        if ((inner_index = getIndex(index, key)) != -1) {
            m_int_values[index][inner_index] = value;
            return;
        } // end if

        // Get vars
        int[] keys = m_int_keys[index];
        Object[] values = m_int_values[index];

        // If none, create
        if (keys == null) {
            // Create
            m_int_keys[index] = new int[1];
            m_int_keys[index][0] = key;
            m_int_values[index] = new Object[1];
            m_int_values[index][0] = value;
        } else {
            boolean replaced = false;
            // Else check all indices
            for (int i = 0; i < keys.length; i++) {
                if (keys[i] == key) {
                    // Replace
                    m_int_values[index][i] = value;

                    // Break
                    replaced = true;
                    break;
                }
            } // end for

            // If not replaced, add
            if (!replaced) {
                // Create new
                int[] new_keys = new int[keys.length + 1];
                Object[] new_values = new Object[values.length + 1];

                // Copy previous
                for (int i = 0; i < keys.length; i++) {
                    new_keys[i] = keys[i];
                    new_values[i] = values[i];
                } // end for

                // Add key/value
                new_keys[new_keys.length - 1] = key;
                new_values[new_values.length - 1] = value;

                // Apply arrays
                m_int_keys[index] = new_keys;
                m_int_values[index] = new_values;
            }
        }
    }

    /**
     * Get index inside array given key
     *
     * @param index   index to search in
     * @param key     key to search index for
     *
     * @return int containing index or -1 if not found
     */
    private int getIndex(int index, int key)
    {
        int inner_index = -1;

        // Get array
        int[] keys = m_int_keys[index];

        // If none, not found
        if (keys == null)
            return inner_index;
        else {
            // Else check all indices
            for (int i = 0; i < keys.length; i++) {
                if (keys[i] == key) {
                    // Found
                    inner_index = i;
                    break;
                }
            } // end for
            return inner_index;
        }
    }

    /**
     * Hash key to index number
     *
     * @param key  key to hash
     *
     * @return index int corresponding to hashed value
     */
    private int hashInt(int key)
    {
        // The mixing uses only int arithmetic. Overflow wraps silently, which is part of the hash.
        final int multiplier = -1644122275;
        int r = 0;

        // Hashcode
        r = (((key - multiplier) * multiplier - multiplier) * multiplier - multiplier + key) * multiplier
                - multiplier;
        r ^= r >> 10;
        r = r * multiplier - multiplier;

        // Spread
        r >>>= 16;

        // Index
        r %= m_int_keys.length;
        return r;
    }

    /*****************************     MEMBERS      ***************************/
    private int[][] m_int_keys;
    private Object[][] m_int_values;
}
