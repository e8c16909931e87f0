/*
 * Collects start pawns in insertion order, duplicates allowed, and exposes them as a read-only
 * view of the list.
 */
package net.sourceforge.solnoria.plugin.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class StartPawnSeries {

    /**
     * Package-private, so classes in this package can reach the mutable list directly.
     */
    final List<StartPawn> series = new ArrayList<StartPawn>();

    public void add(StartPawn startPawn) {

        this.series.add(startPawn);
    }

    public int size() {

        return this.series.size();
    }

    public List<StartPawn> getSeries() {

        return Collections.unmodifiableList(this.series);
    }

    public void clear() {

        this.series.clear();
    }

}
