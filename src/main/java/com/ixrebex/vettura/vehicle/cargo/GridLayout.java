/*
 * Describes one trunk grid as 1 to 32 rectangular sections, each checked on construction to be
 * 1..16 cells wide and 1..32 high, which GridStorage reads by index when it tests fits and
 * searches for free cells.
 */
package com.ixrebex.vettura.vehicle.cargo;

import java.util.List;

/**
 * The shape of one trunk's grid: a list of sections. Each section is a w×h rectangle of
 * cells, and items can never span two sections.
 *
 * @param sections the sections, 1..32 of them.
 */
public record GridLayout(List<Section> sections) {

    /** One section of cells, 1..16 wide and 1..32 high. */
    public record Section(int w, int h) {
        public Section {
            if (w < 1 || h < 1 || w > 16 || h > 32) {
                throw new IllegalArgumentException("section " + w + "x" + h);
            }
        }
    }

    public GridLayout(List<Section> sections) {
        // List.copyOf takes an unmodifiable snapshot, so later changes to the caller's list never
        // reach the layout, and the size check runs on that snapshot.
        this.sections = List.copyOf(sections);
        if (this.sections.isEmpty() || this.sections.size() > 32) {
            throw new IllegalArgumentException("sections: " + this.sections.size());
        }
    }

    /** Builds a layout from flat {@code w0, h0, w1, h1, ...} pairs. */
    public static GridLayout of(int... wh) {
        if (wh.length % 2 != 0) throw new IllegalArgumentException("width / height pairs");
        Section[] out = new Section[wh.length / 2];
        // Pairs are read in order, so of(4, 3, 2, 2) yields a 4×3 section 0 and a 2×2 section 1.
        for (int i = 0; i < out.length; i++) out[i] = new Section(wh[2 * i], wh[2 * i + 1]);
        return new GridLayout(List.of(out));
    }

    public Section section(int index) { return sections.get(index); }

    public int size() { return sections.size(); }
}
