package com.garnelin.kwikpay;

import static org.junit.Assert.assertEquals;

import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;

/** Logging in opens the main screen: its four tabs, and Home with the customer's accounts from the server. */
public class MainActivityTest extends AppTestBase {

    @Test
    public void logInOpensTheFourTabsAndHomeWithTheBalances() {
        MainActivity main = logIn("ann01", "ann-pass", "1234");

        TabLayout tabs = main.findViewById(R.id.bottom_tab_layout);
        assertEquals(4, tabs.getTabCount());
        Spinner accounts = waitFor(() -> main.findViewById(R.id.spinner1));
        waitFor(() -> accounts.getCount() == 2);
        // Ann's personal account after the seed's history, as the server reports it
        assertEquals("$", ((TextView) main.findViewById(R.id.txt_symbol)).getText().toString());
        assertEquals("1,539.75", ((TextView) main.findViewById(R.id.txt_balance)).getText().toString());
    }
}
