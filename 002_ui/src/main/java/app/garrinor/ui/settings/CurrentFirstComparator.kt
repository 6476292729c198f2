/*
 * Sorts remote devices by current in descending order, because b and a are swapped so larger
 * values come first.
 */
package app.garrinor.ui.settings

private class CurrentFirstComparator : Comparator<app.garrinor.shared.sync.RemoteDevice> {
    override fun compare(a: app.garrinor.shared.sync.RemoteDevice, b: app.garrinor.shared.sync.RemoteDevice): Int =
        compareValues(b.current, a.current)
}
