package com.dratalix.recorder.Overlay;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The overlays shown, at most one per view tag. Iteration works on a snapshot, so a view may be
 * removed while the list is being iterated.
 */
public class OverlayViewsList implements Iterable<OverlayViewModel> {
    private final List<OverlayViewModel> views = new CopyOnWriteArrayList<>();

    /**
     * Null when no view with this tag is in the list.
     */
    public OverlayViewModel get(String tag) {
        for (OverlayViewModel view : views) {
            if (view.getViewTag().equals(tag)) {
                return view;
            }
        }
        return null;
    }

    /**
     * A view whose tag is already in the list is not added, so get keeps returning the shown one.
     */
    public void add(OverlayViewModel view) {
        if (get(view.getViewTag()) == null) {
            views.add(view);
        }
    }

    public void remove(String tag) {
        OverlayViewModel view = get(tag);
        if (view != null) {
            views.remove(view);
        }
    }

    @Override
    public Iterator<OverlayViewModel> iterator() {
        return views.iterator();
    }
}
