package com.pelvafen.ui.wheelview;

/**
 * Wheel adapter interface.
 */
public interface WheelAdapter {
	/**
	 * Maximum item length, separate from getItemsCount(), which gives the number of items.
	 */
	int getMaximumLength();
	
	/**
     * Gets items count
     * @return the count of wheel items
     */
    int getItemsCount();
    
    /**
     * Gets a wheel item by index.
     * 
     * @param index the item index
     * @return the wheel item text or null
     */
    String getItem(int index);
}
