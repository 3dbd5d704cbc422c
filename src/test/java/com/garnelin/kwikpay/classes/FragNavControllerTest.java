package com.garnelin.kwikpay.classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The tab stacks MainActivity navigates with: pushes survive the activity being recreated without
 * duplicate fragments, pops never remove a tab's root, and the listener always hears of the
 * fragment shown.
 */
@RunWith(RobolectricTestRunner.class)
public class FragNavControllerTest {

    public static class Host extends FragmentActivity
            implements FragNavController.TransactionListener, FragNavController.RootFragmentListener {
        FragNavController nav;
        Fragment shown;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            FrameLayout frame = new FrameLayout(this);
            frame.setId(1);
            setContentView(frame);
            nav = FragNavController.newBuilder(savedInstanceState, getSupportFragmentManager(), 1)
                    .transactionListener(this).rootFragmentListener(this, 2).build();
            nav.switchTab(0);
        }

        @Override
        protected void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            nav.onSaveInstanceState(outState);
        }

        @Override
        public Fragment getRootFragment(int index) {
            return new Fragment();
        }

        @Override
        public void onTabTransaction(Fragment fragment, int index) {
            shown = fragment;
        }

        @Override
        public void onFragmentTransaction(Fragment fragment, FragNavController.TransactionType transactionType) {
            shown = fragment;
        }
    }

    @Test
    public void stacksSurviveRecreateAndPopsStopAtTheRoot() {
        ActivityController<Host> controller = Robolectric.buildActivity(Host.class).setup();
        Host host = controller.get();
        String rootTag = host.shown.getTag();
        assertTrue(host.nav.isRootFragment());

        host.nav.pushFragment(new Fragment());
        host.nav.pushFragment(new Fragment());
        String topTag = host.shown.getTag();

        // Only the shown fragment is attached; a root added again would make two.
        host = controller.recreate().get();
        assertEquals(1, host.getSupportFragmentManager().getFragments().size());
        assertEquals(topTag, host.getSupportFragmentManager().getFragments().get(0).getTag());
        assertEquals(topTag, host.shown.getTag());

        host.nav.popFragment();
        assertFalse(host.nav.isRootFragment());
        host.nav.popFragments(5);
        assertTrue(host.nav.isRootFragment());
        assertEquals(rootTag, host.shown.getTag());
        assertSame(host.shown, host.nav.getCurrentFrag());

        Fragment tab0Root = host.shown;
        host.nav.switchTab(1);
        host.getSupportFragmentManager().executePendingTransactions();
        assertTrue(tab0Root.isDetached());
        assertTrue(host.shown.isAdded() && !host.shown.isDetached());
        assertEquals(1, host.getSupportFragmentManager().getFragments().size());
    }
}
