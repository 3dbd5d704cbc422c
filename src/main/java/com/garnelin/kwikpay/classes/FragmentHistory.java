package com.garnelin.kwikpay.classes;

import java.util.ArrayList;

/**
 * The tabs the user selected, most recent last, so back at a tab's root can return to the tab
 * selected before it.
 */
public class FragmentHistory {

    private final ArrayList<Integer> stackArr = new ArrayList<>();

    public void push(int tabIndex) {
        stackArr.add(tabIndex);
    }

    /**
     * Drops the current tab and returns the one selected before it, which stays in the history.
     */
    public int popPrevious() {
        stackArr.remove(stackArr.size() - 1);
        return stackArr.get(stackArr.size() - 1);
    }

    public boolean isEmpty() {
        return stackArr.isEmpty();
    }

    public int getStackSize() {
        return stackArr.size();
    }

    public void emptyStack() {
        stackArr.clear();
    }
}
