/*
 * Pairs an item with its section name; toString shows the item's own text and throws if the item
 * is null.
 */
package com.telsavia.components;

/**
 * One row of a sectioned list: the item shown and the section header it falls under.
 */
public class SectionListItem {

    public Object item;
    public String section;

    public SectionListItem(Object item, String section) {
        this.item = item;
        this.section = section;
    }

    @Override
    public String toString() {
        return item.toString();
    }
}
