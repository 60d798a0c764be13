/*
 * Runs in-app billing work against the Google Play Billing client as a queue of jobs executed one
 * at a time, and reports each outcome as a message through NotificationCenter. handleMessage turns
 * incoming app messages into JobRequest entries, putting a setup job ahead of them whenever the
 * client is not connected, and then calls manageNextRequest to start the head of the queue. Each
 * job either finishes at once or starts an async billing call whose callback (onIabSetupFinished,
 * onRestoreInventoryFinished, onQueryInventoryFinished, or onPurchaseFinished and
 * onConsumeFinished) ends with completeRequest, which starts the next job. The jobs share the
 * setup flags, the product details cached by the last query (needed by purchases) and the owned
 * purchases from the last restore or update (used to map tokens and SKUs). Transaction and SKU
 * status codes sent are 0 success, 1 error, 2 user canceled, 3 billing unavailable or not set up,
 * and 4 already owned.
 */
package com.ixmedex.doodlejumpandroid;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.ixmedex.doodlejumpandroid.Messages.MsgFlurryLogEventData;
import com.ixmedex.doodlejumpandroid.Messages.MsgIAPPurchaseItemData;
import com.ixmedex.doodlejumpandroid.Messages.MsgIAPTransactionData;
import com.ixmedex.doodlejumpandroid.Messages.MsgProductSkuStatusData;
import com.ixmedex.doodlejumpandroid.Messages.MsgQueryProductSkusData;
import com.ixmedex.doodlejumpandroid.Messages.MsgShowAlertDialogData;
import com.ixmedex.doodlejumpandroid.Messages.MsgWithBoolean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * Receives app messages through handleMessage and, as the client's purchases listener, receives
 * results of launched billing flows in onPurchasesUpdated.
 */
public class GooglePlayBillingManager implements MessageHandler, PurchasesUpdatedListener {

    static final String TAG = "DoodleJump";
    /**
     * Job id used only inside this class: only handleMessage queues it, as a setup step in front
     * of other jobs, and handleMessage has no case for it.
     */
    public static final int Msg_IAP_SetupIAB = -2000;

    /**
     * Built lazily by the first setup job; null until then and after destroy releases it.
     */
    private BillingClient						    mBillingClient;
	private Activity								mActivity;
	private Context								    mContext;

    /**
     * Set only by a successful product query and cleared at the start of every query job, so a
     * purchase queued behind a failed query finds no details and falls back to the load-then-retry
     * path.
     */
    private List<SkuProductDetails>                 mProductInventory;
	/**
	 * Purchases from the last successful restore or purchase update; replaced wholesale, never
	 * merged, and cleared when a restore job starts.
	 */
	private List<Purchase>						    mInventory;

	private List<String>                            nonConsumables = Arrays.asList( "sku.store.noads" );

	/**
	 * One unit of queued work; msgData is the payload of the original message and is cast
	 * according to msgId when the job runs.
	 */
	public class JobRequest {

		public int msgId;
		public Object msgData;
		/**
		 * A job moves from Pending to Active when started, so a repeated manageNextRequest call
		 * while it waits for its callback does not start it twice.
		 */
		public Status	status;
		/**
		 * Set on a purchase job re-queued after loading its SKU, so that a second miss fails
		 * instead of looping.
		 */
		public boolean	retried;


		public JobRequest(int id, Object m) {
			msgId = id;
			msgData = m;
			status = Status.Pending;
		}
	}

	/**
	 * FIFO of jobs waiting to run; the head moves to activeRequest only when nothing is active.
	 */
	LinkedList<JobRequest> requestQueue = new LinkedList<>();
	public enum Status
	{
		Pending,
		Active
	}
	/**
	 * The job currently in progress, or null when idle; callbacks pass their own job to
	 * completeRequest rather than reading this field.
	 */
	JobRequest activeRequest = null;

	/**
	 * True only after a successful connection; cleared by destroy and by handleMessage when the
	 * client is missing, which forces the next setup job to connect.
	 */
	private boolean isHelperSetup = false;
    private boolean isProductDetailsSupported = false;
	/**
	 * Controlled by the config message; when false, purchase jobs fail at once without opening the
	 * billing flow.
	 */
	private boolean isPurchaseOptionEnabled = true;

	/**
	 * The client is not created here; the first queued setup job builds it from the activity.
	 */
	public GooglePlayBillingManager( Activity context ) {

		mActivity = context;
		mContext = mActivity;
		mBillingClient = null;
	}

	/**
	 * Drops queued and active jobs without sending them any result message; callbacks still
	 * arriving for them are ignored by completeRequest because activeRequest is null.
	 */
	public void destroy() {
		Log.d( TAG, "Destroying helper.");

		requestQueue.clear();
		activeRequest = null;

		isHelperSetup = false;
		if (mBillingClient != null && mBillingClient.isReady()) {
			mBillingClient.endConnection();
			mBillingClient = null;
		}

		mInventory = null;
        mProductInventory = null;
	}

    /**
     * Ignores stale calls: a callback for a job that already finished, such as several consume
     * results sharing one restore job, does not finish or skip the job now running. Completing a
     * job starts the next one, so this can recurse back into manageNextRequest.
     */
    private void completeRequest( JobRequest request ) {
		if (request != activeRequest) return;
		activeRequest = null;
		manageNextRequest();
    }

	/**
	 * Does nothing when the queue is empty and no job is active. Each case must either call
	 * completeRequest itself or hand the job to an async callback that does; otherwise the queue
	 * stalls.
	 */
	private void manageNextRequest() {

		if (activeRequest != null || requestQueue.isEmpty() == false) {
			if (activeRequest == null) {
				activeRequest = requestQueue.removeFirst();
			}

			if (activeRequest.status == Status.Pending) {

				activeRequest.status = Status.Active;
				final JobRequest request = activeRequest;
				switch (activeRequest.msgId) {

					case Msg_IAP_SetupIAB:
						if (mBillingClient == null) {
                            // Pending purchases are enabled for one-time products, and the client
                            // reconnects to the service on its own after a disconnect.
                            PendingPurchasesParams params = PendingPurchasesParams.newBuilder().enableOneTimeProducts().build();
                            mBillingClient = BillingClient.newBuilder(mActivity).enablePendingPurchases(params).setListener(this)
                                    .enableAutoServiceReconnection().build();
						}
						// Starts a connection only when not set up; the job then stays active
						// until onBillingSetupFinished reports back.
						if (!isHelperSetup) {
                            // Connect to the billing service; the setup result completes this request.
                            BillingClientStateListener bcsl = new BillingClientStateListener() {

                                @Override
                                public void onBillingSetupFinished(BillingResult billingResult) {
                                    onIabSetupFinished(billingResult, request);
                                }
                                @Override
                                public void onBillingServiceDisconnected() {
                                }
                            };

                            mBillingClient.startConnection( bcsl );
						}
						// If setup was already done, for example by an earlier setup job queued in
						// front of this one, the job finishes at once.
						if (isHelperSetup) {
							// iab setup is complete
							completeRequest(activeRequest);
						} else if (mBillingClient == null) {
							completeRequest(activeRequest);
						}
						break;

					case Messages.Msg_IAP_RestorePurchases:	// restore transactions
						// Cleared before querying so that no SKU lookup uses purchases that may be
						// out of date while the query is in flight.
						mInventory = null;
						if (isHelperSetup) {
                            // Both branches query owned in-app purchases and send the result to
                            // onRestoreInventoryFinished, which completes this job.
                            if (isProductDetailsSupported) {
                                mBillingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                                        new PurchasesResponseListener() {
                                            @Override
                                            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purList) {
                                                onRestoreInventoryFinished(billingResult, purList, request);
                                            }
                                        });
                            } else {
                                mBillingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.SkuType.INAPP).build(),
                                        new PurchasesResponseListener() {
                                            @Override
                                            public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> purList) {
                                                onRestoreInventoryFinished(billingResult, purList, request);
                                            }
                                        });
                            }
						} else {
                            // Without setup, the restore ends silently with no message sent.
                            completeRequest( activeRequest );
						}
						break;

					case Messages.Msg_IAP_QueryProductSkus:	// load product SKUs
						// Cleared first, so a failed query leaves no cached details behind.
						mProductInventory = null;
						if (isHelperSetup) {
							MsgQueryProductSkusData msgdata = (MsgQueryProductSkusData)activeRequest.msgData;
                            if (isProductDetailsSupported) {

                                // One in-app product entry per requested id, sent in a single
                                // details query.
                                ArrayList<QueryProductDetailsParams.Product> req = new ArrayList<>();
                                for (String sk: msgdata.skus) {
                                    QueryProductDetailsParams.Product p = QueryProductDetailsParams.Product.newBuilder()
                                            .setProductId(sk).setProductType(BillingClient.ProductType.INAPP).build();
                                    req.add(p);
                                }
                                QueryProductDetailsParams.Builder params = QueryProductDetailsParams.newBuilder().setProductList(req);
                                mBillingClient.queryProductDetailsAsync(params.build(), new ProductDetailsResponseListener() {
                                    @Override
                                    public void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult result) {

                                        int response = billingResult.getResponseCode();
                                        List<SkuProductDetails>  inventory = new ArrayList<>();
                                        // A non-OK result still reaches onQueryInventoryFinished,
                                        // with an empty inventory, so the failure is reported and
                                        // the job is completed.
                                        if (response == BillingClient.BillingResponseCode.OK) {
                                            for (ProductDetails pd: result.getProductDetailsList()) {
                                                SkuProductDetails skd = new SkuProductDetails(true);
                                                skd.productDetails = pd;
                                                inventory.add( skd );
                                            }
                                        }
                                        onQueryInventoryFinished( billingResult, inventory, request );
                                    }
                                });
                            } else {
                                List<QueryProductDetailsParams.Product> req = new ArrayList<>();
                                for (String sk: msgdata.skus) {
                                    QueryProductDetailsParams.Product p = QueryProductDetailsParams.Product.newBuilder()
                                            .setProductId(sk).setProductType(BillingClient.ProductType.INAPP).build();
                                    req.add(p);
                                }
                                QueryProductDetailsParams.Builder params = QueryProductDetailsParams.newBuilder().setProductList(req);
                                mBillingClient.queryProductDetailsAsync(params.build(), new ProductDetailsResponseListener() {
                                    @Override
                                    public void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult result) {

                                        int response = billingResult.getResponseCode();
                                        List<SkuProductDetails>  inventory = new ArrayList<>();
                                        if (response == BillingClient.BillingResponseCode.OK) {
                                            for (ProductDetails pd: result.getProductDetailsList()) {
                                                SkuProductDetails skd = new SkuProductDetails(true);
                                                skd.productDetails = pd;
                                                inventory.add( skd );
                                            }
                                        }
                                        onQueryInventoryFinished( billingResult, inventory, request );
                                    }
                                });
                            }
						} else {
							MsgProductSkuStatusData msg = new MsgProductSkuStatusData();
							// This branch runs only when isHelperSetup is false, so the status
							// sent is always 3.
							msg.status = isHelperSetup ? 1 : 3;
							NotificationCenter.sendMessageThreadSafe( Messages.Msg_IAP_ProductSkuStatus, msg,0, 0 );
                            completeRequest(activeRequest);
						}
						break;

					case Messages.Msg_IAP_PurchaseItem:	// purchase item
						MsgIAPPurchaseItemData msgdata = (MsgIAPPurchaseItemData)activeRequest.msgData;
						// Both a disabled purchase option and a missing setup fail here, with
						// status 1 and 3 respectively.
						if (isHelperSetup && isPurchaseOptionEnabled) {

                            String sku_data = msgdata.sku;

                            SkuProductDetails skud = null;
                            // Linear search of the cached details by SKU id; a null cache counts
                            // as a miss.
                            if ( mProductInventory != null ) {
                                for (int i = 0; i < mProductInventory.size(); i++) {
                                    SkuProductDetails s = mProductInventory.get(i);
                                    if (s.getSkuID().equals(sku_data)) {
                                        skud = s;
                                        break;
                                    }
                                }
                            }

                            if (skud != null) {

                                // isProductDetailsSupported, set during setup, chooses which kind
                                // of details is passed to the billing flow.
                                if (isProductDetailsSupported) {
                                    if (skud.productDetails != null) {

                                        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = Arrays.asList(
                                                BillingFlowParams.ProductDetailsParams.newBuilder()
                                                        .setProductDetails(skud.productDetails)
                                                        .build()
                                        );
                                        BillingFlowParams flowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsParamsList).build();
                                        mBillingClient.launchBillingFlow(mActivity, flowParams);
                                        // Leaves the job active; the purchase result comes back
                                        // through onPurchasesUpdated, which completes it.
                                        break;	// the purchase result completes this request
                                    }
                                } else if (skud.skuDetails != null) {
                                    BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(skud.skuDetails).build();
                                    mBillingClient.launchBillingFlow(mActivity, flowParams);
                                    break;	// the purchase result completes this request
                                }
                                completeRequest(activeRequest);
                            } else if (!activeRequest.retried) {
                                // Details not loaded yet: load the SKU first, then retry the purchase once.
                                MsgQueryProductSkusData queryData = new MsgQueryProductSkusData();
                                queryData.skus = new String[1];
                                queryData.skus[0] = sku_data;
                                requestQueue.addLast(new JobRequest(Messages.Msg_IAP_QueryProductSkus, queryData));
                                JobRequest retry = new JobRequest(Messages.Msg_IAP_PurchaseItem, activeRequest.msgData);
                                retry.retried = true;
                                requestQueue.addLast(retry);
                                completeRequest(activeRequest);
                            } else {
                                // Still no details after loading the SKU: the purchase fails.
                                MsgIAPTransactionData msg = new MsgIAPTransactionData();
                                msg.sku = sku_data;
                                msg.status = 1;
                                NotificationCenter.sendMessageThreadSafe( Messages.Msg_IAP_Transaction, msg,0, 0 );
                                completeRequest(activeRequest);
                            }
						} else {
							// Status 1 means purchases are disabled by config; status 3 means
							// billing was not set up.
							MsgIAPTransactionData msg = new MsgIAPTransactionData();
                            msg.sku = msgdata.sku;
							msg.status = isHelperSetup ? 1 : 3;
							NotificationCenter.sendMessageThreadSafe( Messages.Msg_IAP_Transaction, msg,0, 0 );
                            completeRequest(activeRequest);
						}
						break;

					default:
						// Unknown job ids are logged and completed so the queue keeps moving.
						Log.e( "ERROR", "No billing handler for msgId: " + activeRequest.msgId);
						completeRequest(activeRequest);
				}
			}
		}
	}

    /**
     * A SKU counts as consumable unless it appears in GoogleConstants.NonConsumableSkus, so any
     * unlisted id, including an empty one, returns true.
     */
    public boolean isSkuConsumableItem( String sku ) {

        for (String nc: GoogleConstants.NonConsumableSkus) {
            if (nc.equals(sku))
                return false;
        }
        return true;
    }

    /**
     * Reports a consume result as a transaction message: status 0 when the response is OK,
     * otherwise 1. The SKU comes from the inventory purchase whose token matches, else from the
     * job's purchase payload, else "undefined".
     */
    public void onConsumeFinished( BillingResult result, String purchaseToken, final JobRequest request ) {

        Log.d( TAG, "Consumed purchase finished: " + result.getDebugMessage());

        Purchase p = null;
        if (mInventory != null) {
            for ( Purchase mp: mInventory ) {
                if (purchaseToken != null && purchaseToken.equals(mp.getPurchaseToken())) {
                    p = mp;
                    break;
                }
            }
        }

        // getPurchaseSku returns an empty string rather than null, so the payload fallback applies
        // only when no inventory purchase matches the token.
        String sku = p != null ? getPurchaseSku( p ) : null;
        if (sku == null) {
            sku = ((MsgIAPPurchaseItemData)request.msgData).sku;
        }
        if (sku == null) {
            Log.d( TAG, "Attempt to consume product failed. SKU could not be retrieved." );

            sku = "undefined";
        }

        MsgIAPTransactionData msg_data = new MsgIAPTransactionData();
        msg_data.sku = sku;
        msg_data.status = result.getResponseCode() == BillingClient.BillingResponseCode.OK ? 0 : 1;
        NotificationCenter.sendMessageThreadSafe( Messages.Msg_IAP_Transaction, msg_data, 0, 0 );

        // Consumes started during a restore share the restore job, which has already completed by
        // then, so these calls are ignored by completeRequest.
        completeRequest( request );
    }

    /**
     * Called once the connection attempt ends. It records whether setup succeeded, records whether
     * the feature check passed, and then completes the setup job so that queued jobs can run.
     */
    public void onIabSetupFinished( BillingResult billingResult, final JobRequest request ) {

    {
        isHelperSetup = billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
    }
    {

        // The feature check can only turn isProductDetailsSupported on; nothing in the class turns
        // it back off.
        if ( mBillingClient.isFeatureSupported("fff").getResponseCode() == BillingClient.BillingResponseCode.OK) {
            isProductDetailsSupported = true;
        }
    }

    {
            completeRequest( request );
    }
    }


	/**
	 * Handles one purchase result. On OK, a consumable is consumed, and onConsumeFinished reports
	 * and completes the job; an unacknowledged non-consumable is acknowledged, and that callback
	 * reports and completes it. ITEM_ALREADY_OWNED is resolved where possible, and every other
	 * outcome falls through to the failure report at the end.
	 */
	public void onPurchaseFinished( BillingResult billingResult, Purchase info, final JobRequest request ) {

		Log.d( TAG, "Purchase finished: " + billingResult.getDebugMessage() + ", purchase: " + info);

		boolean purchaseSuccessful = false;
		if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
			purchaseSuccessful = true;
		}
        // getPurchaseSku tolerates a null purchase and returns an empty string, so this line is
        // also reached on error results where info is null.
        String iap_sku_data = getPurchaseSku( info );

		if ( purchaseSuccessful ) {
            Log.d(TAG, "Purchase was successful.");

            // Consuming a consumable item lets the user buy it again; the transaction is only
            // reported once the consume finishes.
            if (isSkuConsumableItem( iap_sku_data )) {

                ConsumeParams.Builder p = ConsumeParams.newBuilder().setPurchaseToken(info.getPurchaseToken());
                ConsumeResponseListener l = new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(BillingResult result, String s) {
                        onConsumeFinished(result, s, request);
                    }
                };
                mBillingClient.consumeAsync(p.build(), l);
            } else {

                // A purchase that is not yet PURCHASED, such as a pending one, is neither
                // acknowledged nor reported here.
                if ( info.getPurchaseState() == Purchase.PurchaseState.PURCHASED ) {

                    if ( info.isAcknowledged() == false ) {
                        AcknowledgePurchaseParams.Builder apr = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(info.getPurchaseToken());
                        AcknowledgePurchaseResponseListener apl = new AcknowledgePurchaseResponseListener() {
                            @Override
                            public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
                                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                    MsgIAPTransactionData transactionData = new MsgIAPTransactionData();
                                    transactionData.sku = iap_sku_data;
                                    transactionData.status = 0;
                                    NotificationCenter.sendMessageThreadSafe(Messages.Msg_IAP_Transaction, transactionData, 0, 0);
                                }
                                // The job completes whatever the acknowledge result, but success
                                // status 0 is sent only when the acknowledge response is OK.
                                completeRequest(request);
                            }
                        };
                        mBillingClient.acknowledgePurchase( apr.build(), apl );
                    }
                }
            }
        } else if ( billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED ) {

            Log.d( TAG, "Purchase failed. Product is already owned.");

            // The SKU comes from the purchase when one was delivered, otherwise from the queued
            // purchase payload.
            String iapSKU = null;
            if ( info != null ) {
                iapSKU = getPurchaseSku( info );
            } else if ( request != null ) {
                iapSKU = ((MsgIAPPurchaseItemData)request.msgData).sku;
            }
            purchaseSuccessful = iapSKU != null;
            if (purchaseSuccessful) {

                // Must retrieve the the purchase receipt
                if (info == null && mInventory != null) {
                    // Query if it is not specified
                    Log.d( TAG, "Product found in inventory." );

                    for (Purchase purchase : mInventory) {
                        String purchaseSKU = getPurchaseSku( purchase );
                        if ( purchaseSKU.equals( iapSKU ) ) {
                            info = purchase;
                            break;
                        }
                    }
                }

                // Re-consuming needs both a purchase token and a consumable SKU. For example, a
                // consumable that is not found in the inventory falls through to the failure
                // report with status 4.
                purchaseSuccessful = info != null && isSkuConsumableItem( iapSKU );
                if ( purchaseSuccessful ) {
                    // Consume the item and then buy again.
                    Log.d( TAG, "Attempting to re-consume product: " + iapSKU );

                    ConsumeParams.Builder p = ConsumeParams.newBuilder().setPurchaseToken(info.getPurchaseToken());
                    mBillingClient.consumeAsync(p.build(), new ConsumeResponseListener() {
                        @Override
                        public void onConsumeResponse(BillingResult result, String s) {
                            onConsumeFinished(result, s, request);
                        }
                    });
                }

                if ( purchaseSuccessful == false ) {

                    // An already-owned non-consumable counts as a successful purchase: the user is
                    // told and status 0 is sent.
                    purchaseSuccessful = iapSKU != null && isSkuConsumableItem( iapSKU ) == false;
                    if ( purchaseSuccessful ) {
                        showErrorMsg("You have previously purchased this item.  You will not be charged.");

                        MsgIAPTransactionData msgd = new MsgIAPTransactionData();
                        msgd.sku = iapSKU;
                        msgd.status = 0;
                        NotificationCenter.sendMessageThreadSafe( Messages.Msg_IAP_Transaction, msgd, 0, 0 );

                        completeRequest( request );
                    }
                }
            }
        }

        // Reached for every result that was not handled above, and reports it using the SKU from
        // the purchase, the job payload, or an empty string.
        if (!purchaseSuccessful) {

            MsgIAPTransactionData msgd = new MsgIAPTransactionData();

            if (info != null)
                msgd.sku = getPurchaseSku( info );
            else if (request != null)
                msgd.sku = ((MsgIAPPurchaseItemData)request.msgData).sku;
            else
                msgd.sku = "";

            // Maps the billing response to the status codes the game expects; any code not listed
            // here becomes the generic error 1.
            switch (billingResult.getResponseCode()) {

                case BillingClient.BillingResponseCode.USER_CANCELED:		// The user cancelled the purchase.
                    Log.d( TAG, "BILLING: PURCHASE CANCELLED" );

                    msgd.status = 2;
                    break;

                case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                    Log.d( TAG, "BILLING: BILLING UNAVAILABLE" );

                    msgd.status = 3;
                    break;

                case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:		// Item Already Owned
                    Log.d( TAG, "BILLING: BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED" );

                    msgd.status = 4;
                    break;

                default:
                    Log.d( TAG, "BILLING: UNKNOWN PURCHASE ERROR" );

                    msgd.status = 1;
            }

            NotificationCenter.sendMessageThreadSafe( Messages.Msg_IAP_Transaction, msgd, 0, 0 );

            completeRequest( request );
        }
	}

    /**
     * Result of a billing flow launched by a purchase job. Every purchase in the list is handled
     * against the currently active job; after the first one completes it, later completeRequest
     * calls for that job are ignored.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> list) {

        if ( billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {

           // The delivered list replaces the restored inventory, so a later SKU lookup sees only
           // these purchases.
           mInventory = list;
           for (Purchase purchase : list) {

               onPurchaseFinished( billingResult, purchase, activeRequest );
           }
        } else if ( billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED ) {

            // Handle an error caused by a user cancelling the purchase flow.
            onPurchaseFinished( billingResult, null, activeRequest );
        } else {

            // Handle any other error codes.
            onPurchaseFinished( billingResult, null, activeRequest );
        }
    }

    /**
     * Uses the first product id of the purchase; returns an empty string for a null purchase or an
     * empty product list, never null.
     */
    public final String getPurchaseSku( Purchase info ) {

        if (info != null) {
            ArrayList<String> sk = info.getSkus();
            if (sk.size() > 0) {
                return sk.get(0);
            }
        }
        return "";
    }

	/**
	 * Handles restored purchases. On OK, PURCHASED consumables are consumed, unacknowledged
	 * non-consumables are acknowledged and reported with status 0 once that succeeds, and already
	 * acknowledged ones are reported at once. A non-OK result sends nothing.
	 */
	public void onRestoreInventoryFinished( BillingResult result, @NonNull List<Purchase> list, final JobRequest request )
	{
		if ( result.getResponseCode() == BillingClient.BillingResponseCode.OK )
		{
			// Store the result object
			mInventory = list;

            // Purchases in any other state, such as pending, are skipped and sent no message.
            for (Purchase p : list) {
                if (p.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    String iap_sku = getPurchaseSku(p);
                    boolean is_consumable = isSkuConsumableItem(iap_sku);
                    if (is_consumable) {
                        ConsumeParams.Builder cp = ConsumeParams.newBuilder().setPurchaseToken(p.getPurchaseToken());
                        ConsumeResponseListener crl = new ConsumeResponseListener() {
                            @Override
                            public void onConsumeResponse(BillingResult result, String s) {
                                onConsumeFinished(result, s, request);
                            }
                        };
                        mBillingClient.consumeAsync(cp.build(), crl);
                    }
                    else {
                        if ( p.isAcknowledged() == false ) {
                            AcknowledgePurchaseParams.Builder apr = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(p.getPurchaseToken());
                            mBillingClient.acknowledgePurchase(apr.build(), new AcknowledgePurchaseResponseListener() {
                                @Override
                                public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
                                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                        MsgIAPTransactionData transactionData = new MsgIAPTransactionData();
                                        transactionData.sku = iap_sku;
                                        transactionData.status = 0;
                                        NotificationCenter.sendMessageThreadSafe(Messages.Msg_IAP_Transaction, transactionData, 0, 0);
                                    }
                                }
                            });
                        } else {
                            MsgIAPTransactionData transactionData = new MsgIAPTransactionData();
                            transactionData.sku = iap_sku;
                            transactionData.status = 0;
                            NotificationCenter.sendMessageThreadSafe(Messages.Msg_IAP_Transaction, transactionData, 0, 0);
                        }
                    }
                }
            }
		}

        // Completes the job right away without waiting for the consume or acknowledge calls
        // started above; their results arrive later while other jobs may already be running.
        completeRequest( request );
	}

	/**
	 * Reports product details to the game in the order the job requested them. A single missing
	 * SKU fails the whole response, but the received details are still cached for purchases. For
	 * example, a request for [a, b] that returns only a gives skus null and status 1, yet a can
	 * still be bought.
	 */
	public void onQueryInventoryFinished( BillingResult result, List<SkuProductDetails> inventory, final JobRequest request )
	{
		boolean success = result.getResponseCode() == BillingClient.BillingResponseCode.OK;
		Log.d( TAG, "Query finished: " + result.getDebugMessage());

		MsgProductSkuStatusData msgData = new MsgProductSkuStatusData();
		if (success) {
			mProductInventory = inventory;

			MsgQueryProductSkusData msgdata = (MsgQueryProductSkusData)request.msgData;
			// A null or empty list of requested SKUs counts as a failure even when the query
			// itself returned OK.
			success = msgdata.skus != null && msgdata.skus.length > 0;

			if (success) {
				String[] orderedSKUs = msgdata.skus;

				// Build data object with the raw data needed.
				msgData.skus = new SkuData[orderedSKUs.length];
                // The loop stops at the first SKU missing from the results, leaving later array
                // slots empty; they are discarded below.
                for( int i = 0;   i < orderedSKUs.length && success; i++ ) {

                    msgData.skus[i] = new SkuData();

                    SkuProductDetails skd = null;
                    String sk = orderedSKUs[i];
                    for (int j = 0; j < inventory.size(); j++) {
                        SkuProductDetails candidate = inventory.get(j);
                        if (candidate.getSkuID().equals(sk)) {
                            skd = candidate;
                            break;
                        }
                    }

                    success = skd != null;
                    if (success) {
                        msgData.skus[i].sku = skd.getSkuID();
                        msgData.skus[i].title = skd.getSkuName();
                        msgData.skus[i].description = skd.getDescription();
                        msgData.skus[i].price = skd.getPrice();
                    } else {
                        Log.e(TAG, "Inventory missing details for SKU: " + orderedSKUs[i]);
                    }
                }
			}
		}

		if ( success == false ) {
			msgData.skus = null;
			// On failure no partial list is sent, and the status tells apart a query error (1)
			// from billing not being set up (3).
			msgData.status = isHelperSetup ? 1 : 3;
		}
		else {
			msgData.status = 0;		// success
		}

		NotificationCenter.sendMessageThreadSafe( Messages.Msg_IAP_ProductSkuStatus, msgData, 0, 0 );

        completeRequest( request );
	}

	/**
	 * Routes app messages into queued jobs and always returns 0. Several messages arriving before
	 * setup each queue their own setup job; the later ones find isHelperSetup true and complete at
	 * once.
	 */
	@Override
	public int handleMessage(int Msg, Object msgData, int source) {

		switch (Msg) {

            case Messages.Msg_On_Destroy:
                destroy();
                break;

            case Messages.Msg_IAP_Config_Received:
                // Read only when a purchase job starts, so it also affects purchases that are
                // already queued.
                isPurchaseOptionEnabled = ((MsgWithBoolean)msgData).value;
                break;

            case Messages.Msg_Native_Environment_Ready:
				// queued as a restore-transactions request
				if (!isHelperSetup || mBillingClient == null) {
					// Cleared so that the setup job connects even if the flag was left set after
					// the client was released.
					isHelperSetup = false;
					requestQueue.addLast( new JobRequest( Msg_IAP_SetupIAB, null) );
				}
				requestQueue.addLast( new JobRequest( Messages.Msg_IAP_RestorePurchases, msgData) );
				// If a job is already active, the new jobs wait in the queue until completeRequest
				// reaches them.
				manageNextRequest();
				break;

            case Messages.Msg_IAP_QueryProductSkus:
            case Messages.Msg_IAP_PurchaseItem:
            case Messages.Msg_IAP_RestorePurchases:

				// Same setup guard as for environment-ready: a setup job goes in front of the
				// requested job whenever billing is not ready.
				if (!isHelperSetup || mBillingClient == null) {
					isHelperSetup = false;
					requestQueue.addLast( new JobRequest( Msg_IAP_SetupIAB, null) );
				}
				requestQueue.addLast( new JobRequest( Msg, msgData) );
				manageNextRequest();
				break;
		}
        return 0;
	}

	/**
	 * Shows a single-button alert with a fixed title through the message system; id -1 and user
	 * data 0 are passed unchanged.
	 */
	private void showErrorMsg(String message) {

		MsgShowAlertDialogData msgdata = new MsgShowAlertDialogData();
		msgdata.alert_dialog_id = -1;
		msgdata.message = message;
		msgdata.positive_button_text = "OK";
		msgdata.negative_button_text = null;
		msgdata.neutral_button_text = null;
		msgdata.title = "Attention";
		msgdata.user_data = 0;
		NotificationCenter.sendMessageThreadSafe( Messages.Msg_Show_Alert_Dialog, msgdata, 0, 0 );
	}

    /**
     * Logs the message and posts it as an analytics event together with the app's version code.
     */
    public void sendFlurryExceptionMessage( String message ) {

		Log.d( TAG, "BillingManager Exception: " + message );

        try {
            // If the package info lookup throws, the catch below swallows the exception and no
            // event is sent.
            int buildCode = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0).versionCode;

            String[] params = {"info", message, "buildCode", String.valueOf(buildCode)};

            MsgFlurryLogEventData msg = new MsgFlurryLogEventData();
            msg.event = "BillingManager Exception";
            msg.params = params;
            NotificationCenter.sendMessageThreadSafe(Messages.Msg_Flurry_Log_Event, msg, 0, 0);

        }catch (Exception e) {
        }
	}

}
