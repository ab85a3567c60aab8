/*
 * Sorts Renderable items newest first by comparing the second item's date against the first item's
 * date.
 */
package com.alvora.frontlinesync.comparator;

import com.alvora.frontlinesync.face.Renderable;

import java.util.Comparator;

public class RenderableComparator implements Comparator<Renderable> {
    @Override
    public int compare(Renderable first, Renderable second) {

        return second.getDate().compareTo(first.getDate());
    }
}
