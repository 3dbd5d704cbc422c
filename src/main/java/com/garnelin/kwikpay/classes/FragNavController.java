package com.garnelin.kwikpay.classes;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.Stack;

/**
 * Keeps one fragment stack per bottom tab in a single container. A tab's root comes from the
 * RootFragmentListener the first time the tab is shown. Fragments that leave the screen are
 * detached, not hidden, so they rebuild their views and reload in onResume when they come back.
 * Every change is reported to the TransactionListener with the fragment now shown.
 */
public class FragNavController {
    private static final String EXTRA_TAG_COUNT = FragNavController.class.getName() + ":EXTRA_TAG_COUNT";
    private static final String EXTRA_SELECTED_TAB_INDEX = FragNavController.class.getName() + ":EXTRA_SELECTED_TAB_INDEX";
    private static final String EXTRA_FRAGMENT_STACK = FragNavController.class.getName() + ":EXTRA_FRAGMENT_STACK_";

    private final FragmentManager mFragmentManager;
    private final int mContainerId;
    private final ArrayList<Stack<Fragment>> mFragmentStacks = new ArrayList<>();
    private final TransactionListener mTransactionListener;
    private final RootFragmentListener mRootFragmentListener;

    private int mSelectedTabIndex = -1;
    private int mTagCount;
    private Fragment mCurrentFrag;

    private FragNavController(Builder builder) {
        mFragmentManager = builder.mFragmentManager;
        mContainerId = builder.mContainerId;
        mTransactionListener = builder.mTransactionListener;
        mRootFragmentListener = builder.mRootFragmentListener;

        for (int i = 0; i < builder.mNumberOfTabs; i++) {
            mFragmentStacks.add(new Stack<Fragment>());
        }

        if (builder.mSavedInstanceState != null) {
            restore(builder.mSavedInstanceState);
        }
    }

    public static Builder newBuilder(@Nullable Bundle savedInstanceState, FragmentManager fragmentManager, int containerId) {
        return new Builder(savedInstanceState, fragmentManager, containerId);
    }

    /**
     * Shows the top of the tab's stack, making its root first if the tab was never shown. Asking
     * for the tab already shown changes nothing but still reports it.
     */
    public void switchTab(int index) {
        if (index < 0 || index >= mFragmentStacks.size()) {
            throw new IndexOutOfBoundsException("No tab at index " + index);
        }

        Stack<Fragment> stack = mFragmentStacks.get(index);
        if (index != mSelectedTabIndex || mCurrentFrag == null) {
            FragmentTransaction ft = mFragmentManager.beginTransaction();
            detachCurrentFragment(ft);

            Fragment fragment;
            if (stack.isEmpty()) {
                fragment = mRootFragmentListener.getRootFragment(index);
                ft.add(mContainerId, fragment, generateTag(fragment));
                stack.push(fragment);
            } else {
                fragment = stack.peek();
                ft.attach(fragment);
            }
            commit(ft);

            mSelectedTabIndex = index;
            mCurrentFrag = fragment;
        }

        if (mTransactionListener != null) {
            mTransactionListener.onTabTransaction(mCurrentFrag, index);
        }
    }

    public void pushFragment(Fragment fragment) {
        if (fragment == null) {
            return;
        }

        FragmentTransaction ft = mFragmentManager.beginTransaction();
        detachCurrentFragment(ft);
        ft.add(mContainerId, fragment, generateTag(fragment));
        commit(ft);

        mFragmentStacks.get(mSelectedTabIndex).push(fragment);
        mCurrentFrag = fragment;

        if (mTransactionListener != null) {
            mTransactionListener.onFragmentTransaction(mCurrentFrag, TransactionType.PUSH);
        }
    }

    public void popFragment() {
        popFragments(1);
    }

    /**
     * Removes the top depth fragments of the current tab. The root is never removed: a depth that
     * reaches it clears the stack down to the root.
     */
    public void popFragments(int depth) {
        Stack<Fragment> stack = mFragmentStacks.get(mSelectedTabIndex);
        if (depth >= stack.size() - 1) {
            clearStack();
            return;
        }

        FragmentTransaction ft = mFragmentManager.beginTransaction();
        for (int i = 0; i < depth; i++) {
            ft.remove(stack.pop());
        }
        showTopAfterPop(ft, stack);
    }

    /**
     * Removes everything above the current tab's root and shows the root.
     */
    public void clearStack() {
        Stack<Fragment> stack = mFragmentStacks.get(mSelectedTabIndex);
        if (stack.size() > 1) {
            FragmentTransaction ft = mFragmentManager.beginTransaction();
            while (stack.size() > 1) {
                ft.remove(stack.pop());
            }
            showTopAfterPop(ft, stack);
        } else if (mTransactionListener != null) {
            mTransactionListener.onFragmentTransaction(mCurrentFrag, TransactionType.POP);
        }
    }

    public boolean isRootFragment() {
        return mFragmentStacks.get(mSelectedTabIndex).size() <= 1;
    }

    @Nullable
    public Fragment getCurrentFrag() {
        return mCurrentFrag;
    }

    /**
     * Writes the selected tab and each tab's stack as fragment tags; the fragments themselves are
     * saved by the FragmentManager.
     */
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(EXTRA_TAG_COUNT, mTagCount);
        outState.putInt(EXTRA_SELECTED_TAB_INDEX, mSelectedTabIndex);
        for (int i = 0; i < mFragmentStacks.size(); i++) {
            ArrayList<String> tags = new ArrayList<>();
            for (Fragment fragment : mFragmentStacks.get(i)) {
                tags.add(fragment.getTag());
            }
            outState.putStringArrayList(EXTRA_FRAGMENT_STACK + i, tags);
        }
    }

    /**
     * Finds the fragments the FragmentManager brought back by their saved tags, so none is added
     * twice.
     */
    private void restore(Bundle savedInstanceState) {
        mTagCount = savedInstanceState.getInt(EXTRA_TAG_COUNT, 0);
        for (int i = 0; i < mFragmentStacks.size(); i++) {
            ArrayList<String> tags = savedInstanceState.getStringArrayList(EXTRA_FRAGMENT_STACK + i);
            if (tags == null) {
                continue;
            }
            for (String tag : tags) {
                Fragment fragment = mFragmentManager.findFragmentByTag(tag);
                if (fragment != null) {
                    mFragmentStacks.get(i).push(fragment);
                }
            }
        }

        int selected = savedInstanceState.getInt(EXTRA_SELECTED_TAB_INDEX, -1);
        if (selected >= 0 && selected < mFragmentStacks.size() && !mFragmentStacks.get(selected).isEmpty()) {
            mSelectedTabIndex = selected;
            mCurrentFrag = mFragmentStacks.get(selected).peek();
        }
    }

    private void showTopAfterPop(FragmentTransaction ft, Stack<Fragment> stack) {
        Fragment fragment = stack.peek();
        ft.attach(fragment);
        commit(ft);
        mCurrentFrag = fragment;

        if (mTransactionListener != null) {
            mTransactionListener.onFragmentTransaction(mCurrentFrag, TransactionType.POP);
        }
    }

    private void detachCurrentFragment(FragmentTransaction ft) {
        if (mCurrentFrag != null) {
            ft.detach(mCurrentFrag);
        }
    }

    private String generateTag(Fragment fragment) {
        return fragment.getClass().getName() + ++mTagCount;
    }

    /**
     * Pushes and pops also come from network callbacks, which can arrive after the activity saved
     * its state; commit() would throw then.
     */
    private void commit(FragmentTransaction ft) {
        ft.commitAllowingStateLoss();
    }

    public enum TransactionType {
        PUSH,
        POP
    }

    public interface TransactionListener {
        void onTabTransaction(Fragment fragment, int index);

        void onFragmentTransaction(Fragment fragment, TransactionType transactionType);
    }

    public interface RootFragmentListener {
        Fragment getRootFragment(int index);
    }

    public static final class Builder {
        private final Bundle mSavedInstanceState;
        private final FragmentManager mFragmentManager;
        private final int mContainerId;
        private TransactionListener mTransactionListener;
        private RootFragmentListener mRootFragmentListener;
        private int mNumberOfTabs;

        private Builder(@Nullable Bundle savedInstanceState, FragmentManager fragmentManager, int containerId) {
            mSavedInstanceState = savedInstanceState;
            mFragmentManager = fragmentManager;
            mContainerId = containerId;
        }

        public Builder transactionListener(TransactionListener transactionListener) {
            mTransactionListener = transactionListener;
            return this;
        }

        public Builder rootFragmentListener(RootFragmentListener rootFragmentListener, int numberOfTabs) {
            mRootFragmentListener = rootFragmentListener;
            mNumberOfTabs = numberOfTabs;
            return this;
        }

        public FragNavController build() {
            return new FragNavController(this);
        }
    }
}
