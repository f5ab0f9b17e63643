package com.ralvavan.dp.kioskwidgets.account;

import static com.ralvavan.dp.connection.Connections.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralvavan.dp.connection.Connections;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskwidgets.utils.TouchLocker;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The account panel's controller against the publishing-server stand-in: an account screen that
 * notes what it is told, and dialogs answered yes.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountControllerTest {

    /**
     * A copy-on-write list lets callbacks add entries while the test thread polls its size and
     * later compares it.
     */
    private final List<String> _events = new CopyOnWriteArrayList<>();
    private AccountController _controller;

    @Before
    public void showTheAccountPanel() throws Exception {
        Connections.server();
        Connections.helper().resetUserData();
        _controller = new AccountController(RuntimeEnvironment.getApplication());
        _controller.initialize(new AccountControllerListener() {
            @Override
            public void addAccountActionListener(AccountActionListener accountActionListener) {
            }

            @Override
            public void onAccountLinked(String name, ConnectionError error) {
                _events.add("linked " + name + " " + error.getType());
            }

            @Override
            public void onAccountUnlinked(ConnectionError error) {
                _events.add("unlinked " + error.getType());
            }
        }, (icon, title, message, listener) -> {
            _events.add("asked " + title);
            // Every dialog is answered yes at once, so a flow that asks for confirmation runs on
            // without a user.
            listener.dialogResponse(true, null);
        });
    }

    private void awaitEvents(int count) {
        await(() -> _events.size() >= count);
        // Once the expected events have arrived, touch input must no longer be locked by the
        // controller's work.
        assertFalse(TouchLocker.getInstance().isLocked());
    }

    @Test
    public void createsTheAccountAskedForAndLinksIt() {
        // an account that the lookup doesn't find: its creation is asked for
        _controller.linkOrCreateAccount("new.reader@example.com", "secret", false);
        awaitEvents(2);

        // The order matters: the creation dialog comes before the link, and the link succeeds with
        // NoError.
        assertEquals(Arrays.asList("asked New account", "linked new.reader@example.com NoError"), _events);
        assertTrue(_controller.isAccountLinked());
        // Metadata may arrive after the linked callback, so they are waited for separately.
        await(() -> _controller.getAccountMetadatas() != null);
    }
}
