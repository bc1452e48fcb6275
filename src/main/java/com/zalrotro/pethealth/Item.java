package com.zalrotro.pethealth;

/**
 * Lets one list hold both section header items and regular items.
 */
public interface Item {
     public boolean isSection();	// whether an item is a section header
}
