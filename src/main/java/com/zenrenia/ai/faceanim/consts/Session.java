/*
 * Process-wide mutable flags; nothing here resets them, so they last until the process ends.
 */
package com.zenrenia.ai.faceanim.consts;

public class Session {
    /**
     * The category whose GIFs the swipes step through; -1 takes a random GIF of any category.
     */
    public static int CATEGORY_ID = -1;
    public static boolean SUB_MONTH_ACTIVE = false;
}
