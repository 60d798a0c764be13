/*
 * Runs GooglePlayBillingManager through native codes. 38 queries products and is answered by 39.
 * 40 buys and 42 restores, and each is answered by one 41 per item with a status. start launches
 * the game against local game servers, whose iap value sets the -10001 and -10002 flags, and waits
 * for -10002 so billing is ready before the first request. PlayStore holds what is owned, paid and
 * available, and tearDown resets it along with the servers and the hub.
 */
package com.ixmedex.doodlejumpandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.PlayStore;
import com.ixmedex.doodlejumpandroid.Messages.MsgIAPPurchaseItemData;
import com.ixmedex.doodlejumpandroid.Messages.MsgIAPTransactionData;
import com.ixmedex.doodlejumpandroid.Messages.MsgProductSkuStatusData;
import com.ixmedex.doodlejumpandroid.Messages.MsgQueryProductSkusData;
import com.ixmedex.doodlejumpandroid.Messages.MsgShowAlertDialogData;
import com.ixmedex.doodlejumpandroid.Messages.MsgWithBoolean;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import stubs.GameServers;

/** Billing (GooglePlayBillingManager) against the Play Billing client stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    /**
     * Ids the catalogue knows: COINS is consumed after purchase, while NOADS is kept and
     * acknowledged.
     */
    private static final String NOADS = "sku.store.noads";
    private static final String COINS = "sku.store.coins.small";

    private GameServers servers;
    private Hub hub;

    @After
    public void tearDown() {
        if (servers != null)
            servers.stop();
        PlayStore.reset();
        Hub.reset();
    }

    /** As MainActivity starts billing: the manager registered in onCreate, the IAP config fetched in onResume. */
    private void start(String iap) throws Exception {
        servers = GameServers.start();
        servers.values.setProperty("iap", iap);
        // Listening starts before the launch, so -10001 and -10002 sent during it are recorded.
        hub = Hub.listen();
        Hub.startGame(null);
        hub.waitFor(-10002);
    }

    private static MsgQueryProductSkusData query(String... skus) {
        MsgQueryProductSkusData d = new MsgQueryProductSkusData();
        d.skus = skus;
        return d;
    }

    private static MsgIAPPurchaseItemData buy(String sku) {
        MsgIAPPurchaseItemData d = new MsgIAPPurchaseItemData();
        d.sku = sku;
        return d;
    }

    /** Every 41 sent so far, as "sku status". */
    private List<String> transactions() {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < hub.codes.size(); i++)
            if (hub.codes.get(i) == 41) {
                MsgIAPTransactionData t = (MsgIAPTransactionData) hub.payloads.get(i);
                out.add(t.sku + " " + t.status);
            }
        return out;
    }

    private int status39() {
        return ((MsgProductSkuStatusData) hub.last(39)).status;
    }

    @Test
    public void queryAnswersTheCatalogueAndFailsOnAnUnknownId() throws Exception {
        // Status 0 returns details in request order; a single unknown id fails the whole query
        // with status 1.
        start("0`0");
        Hub.fromNative(38, query(COINS, NOADS));
        MsgProductSkuStatusData d = hub.last(39);
        assertEquals(0, d.status);
        assertEquals("Coin Pouch", d.skus[0].title);
        assertEquals("$0.99", d.skus[0].price);
        assertEquals(NOADS, d.skus[1].sku);

        Hub.fromNative(38, query(COINS, "sku.store.unknown"));
        assertEquals(1, status39());
    }

    @Test
    public void purchaseIsCancelledUnlessPaidAndAConsumableIsConsumed() throws Exception {
        start("0`0");
        Hub.fromNative(40, buy(COINS));
        // Without payNextPurchase the flow ends unpaid and 41 reports status 2.
        assertEquals(List.of(COINS + " 2"), transactions());

        PlayStore.payNextPurchase();
        Hub.fromNative(40, buy(COINS));
        assertEquals(List.of(COINS + " 2", COINS + " 0"), transactions());
        // find returns null once the coins are consumed, so nothing is left owned.
        assertNull(PlayStore.find(COINS));
    }

    @Test
    public void noAdsIsKeptAtPurchaseAndAtRestore() throws Exception {
        start("0`0");
        PlayStore.payNextPurchase();
        Hub.fromNative(40, buy(NOADS));
        // 42 reports NOADS again with status 0, because it is still owned.
        Hub.fromNative(42, null);
        assertEquals(List.of(NOADS + " 0", NOADS + " 0"), transactions());
        assertTrue(PlayStore.find(NOADS).isAcknowledged());
    }

    @Test
    public void restoreAnswersPerOwnedItemWhileAQueryAndAPurchaseWait() throws Exception {
        start("0`0");
        PlayStore.own(COINS);
        PlayStore.own(NOADS);
        // Posted without idling, so restore, query and purchase queue up and run in one Hub.idle.
        // Restore consumes the owned coins, so the later coin purchase is a new, unpaid one and
        // ends with 2.
        NotificationCenter.receiveMessageFromNative(-3, null, 0, 0);
        NotificationCenter.receiveMessageFromNative(38, query(COINS, NOADS), 0, 0);
        NotificationCenter.receiveMessageFromNative(40, buy(COINS), 0, 0);
        Hub.idle();
        assertEquals(0, status39());
        assertEquals(List.of(COINS + " 0", NOADS + " 0", COINS + " 2"), transactions());
        assertNull(PlayStore.find(COINS));
        assertTrue(PlayStore.find(NOADS).isAcknowledged());
    }

    @Test
    public void iapConfigTurnsPurchasesOffAndCoinsOn() throws Exception {
        start("1`1");
        // With 1`1, -10001 carries false and -10002 true, and a coin purchase is answered with
        // status 1.
        assertFalse(((MsgWithBoolean) hub.last(-10001)).value);
        assertTrue(((MsgWithBoolean) hub.last(-10002)).value);
        Hub.fromNative(40, buy(COINS));
        assertEquals(List.of(COINS + " 1"), transactions());
    }

    @Test
    public void failedSetupAnswersNotSetUpAndIsTriedAgain() throws Exception {
        start("0`0");
        // While the store is unavailable, both query and purchase answer 3. Once it is available
        // again, the next query sets billing up again and answers 0.
        PlayStore.available = false;
        Hub.fromNative(38, query(COINS));
        assertEquals(3, status39());
        Hub.fromNative(40, buy(COINS));
        assertEquals(List.of(COINS + " 3"), transactions());

        PlayStore.available = true;
        Hub.fromNative(38, query(COINS));
        assertEquals(0, status39());
    }

    @Test
    public void purchaseOfAnIdTheCatalogueLacksFails() throws Exception {
        start("0`0");
        NotificationCenter.receiveMessageFromNative(40, buy("sku.store.unknown"), 0, 0);
        // Posted instead of sent through fromNative, then stepped one main-looper task at a time,
        // up to 100 tasks, until 41 arrives.
        for (int i = 0; i < 100 && !hub.got(41); i++)
            shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals(List.of("sku.store.unknown 1"), transactions());
    }

    @Test
    public void purchaseOfAnOwnedItem() throws Exception {
        start("0`0");
        PlayStore.own(COINS);
        PlayStore.own(NOADS);
        Hub.fromNative(40, buy(COINS));
        Hub.fromNative(40, buy(NOADS));
        // Buying coins already owned answers 4 and sends an alert titled Attention, while owned
        // NOADS answers 0.
        assertEquals(List.of(COINS + " 4", NOADS + " 0"), transactions());
        assertEquals("Attention", ((MsgShowAlertDialogData) hub.last(25)).title);
    }
}
