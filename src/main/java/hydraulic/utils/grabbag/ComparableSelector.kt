package hydraulic.utils.grabbag

/**
 * Selects the entry whose key equals [key]. If there is none, the entry with the smallest key greater than [key] is
 * returned, and if no key is greater, the entry with the greatest key. The map must not be empty.
 */
fun <K: Comparable<K>, V> Map<K, V>.selectNearestPreferringGreater(key: K): Pair<K, V> {
    check(isNotEmpty())

    var lastSorted: Pair<K, V>? = null
    for ((k, v) in this) {
        val candidate = k to v
        if (candidate.first == key) {
            lastSorted = candidate
            break
        }
        if (lastSorted == null) {
            lastSorted = candidate
            continue
        }
        if (lastSorted.first > key) {
            if (key < candidate.first && candidate.first < lastSorted.first) {
                lastSorted = candidate
            }
            continue
        }
        if (candidate.first > lastSorted.first) {
            lastSorted = candidate
        }
    }

    return checkNotNull(lastSorted)
}
