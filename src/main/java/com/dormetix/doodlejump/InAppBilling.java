/*
 * Wraps an IabHelper so that native game code can poll in-app billing instead of receiving
 * callbacks. The caller initializes once with a key and SKU list, then keeps calling
 * checkBillingInitState. That method restarts setup when disconnected, requests inventory once
 * setup is done, and pumps queued work through processRequests. Purchase and consume requests are
 * queued in fields guarded by m_lock, and at most one helper operation runs at a time, tracked by
 * m_asyncInProgress. Each helper listener ends by calling onAsyncOperationDone so the next request
 * can start. The game polls getPurchaseComplete, then reads getPurchaseResult, which also resets
 * the purchase state so another purchase can be queued.
 */
package com.dormetix.doodlejump;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.util.Log;

import com.ideaworks3d.marmalade.LoaderActivity;
import com.dormetix.billing.IabHelper;
import com.dormetix.billing.IabHelper.SetupState;
import com.dormetix.billing.IabResult;
import com.dormetix.billing.Inventory;
import com.dormetix.billing.Purchase;
import com.dormetix.billing.SkuDetails;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class InAppBilling
{
	/**
	 * Values returned by checkBillingInitState.
	 */
	public static final int BILLING_INIT_STATE_SUCCESS = 0;
	public static final int BILLING_INIT_STATE_INPROGRESS = 1;
	public static final int BILLING_INIT_STATE_ERROR = 2;
	
	private static final String TAG = "IAB";
	
	// Activity request code for purchase flow
	private static final int RC_REQUEST = 46827;
	
	// Application activity
    private Activity m_activity;

	// Indicates purchase asynch op is queued and ready to fire off
	enum PurchaseState { Idle, Pending, InProgress, Done };
	
	// State for the different SKU inventory states
	enum InventoryState { None, Requesting, HaveInventory, InventoryFailed };
		
	// Singleton instance.  TODO: explore native interface support for usitlites (i.e, sub-class Object)
	public static InAppBilling s_IAB = null;
	
	// Billing enabled items and sku prices
	private Inventory m_inventory;
	
	// Google Play
	// Google Play purchase helper class.
	// To add IAB functionality, instantiate an instance of the in app billing helper
	// include the library and create your IabHelper string public key.
    private IabHelper m_iabHelper = null;
    /**
     * Wall-clock milliseconds when the last setup attempt reported back, whether it succeeded or
     * failed; reinitializeIab measures its retry delay from here. It stays zero until the first
     * setup finishes, so the first retry is never held back.
     */
    private long m_iabSetupTime = 0;
    /**
     * Guards the billing state and the dialog reference; Java monitors are reentrant, so nested
     * calls such as tryConsumeSkuItem into checkBillingInitState into processRequests reacquire it
     * on the same thread.
     */
    private Object m_lock = new Object();
    /**
     * True while setup, a purchase flow or a consume is outstanding; processPurchase and
     * processConsumeList start nothing while it is set, and reinitializeIab treats it as setup
     * still pending.
     */
    private boolean m_asyncInProgress = false;
    /**
     * Moves from None to Requesting, then to HaveInventory or InventoryFailed;
     * checkBillingInitState issues a query only from None, and InventoryFailed leads to its error
     * return.
     */
    private InventoryState m_inventoryState = InventoryState.None;
    
	// Local Application Billing state.  
	// Protect the variables in this block using m_lock
	private List<String> m_consumeList = new ArrayList<String>();
	/**
	 * One purchase at a time: purchaseSkuItem sets Pending, processPurchase sets InProgress on
	 * launch, the listener or cancelPurchase sets Done, and getPurchaseResult returns to Idle.
	 */
	private PurchaseState m_purchaseState = PurchaseState.Idle;
	/**
	 * SKU of the queued purchase; also used to find the already-owned purchase in the inventory
	 * when the helper reports response 7 without one.
	 */
	private String m_purchaseSku = "";
	/**
	 * When true, a verified purchase is followed by consumeAsync instead of going straight to
	 * onAsyncOperationDone.
	 */
	private boolean m_consumePurchase = false;
	/**
	 * Outcome handed out by getPurchaseResult; it is reset to false whenever a purchase is queued,
	 * cancelled or fails, and it is set to true only after payload verification passes.
	 */
	private boolean m_purchaseResult = false;
	
	// Progress dialog shown while waiting for user feedback. 
	ProgressDialog m_progressDialog = null;

	// List of SKU item names. Read-only once initialized.
	private String[] m_skuIDs;
	
	// Constructor
	//
	public InAppBilling(Activity activity)
	{ 
		// Publishes the newest instance through s_IAB; shutBilling clears it again.
		s_IAB = this; 
		
		// Save the activity pointer
		m_activity = activity;
	}

	// Called from the activities onActivityResult method.
    // Pass on the activity result to the helper for handling
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
        // Pass on the activity result to the helper for handling
        if (m_iabHelper != null)
        {
        	// Returns whatever the helper reports for this result; with no helper, false tells the
        	// activity that billing did not handle it.
        	return m_iabHelper.handleActivityResult(requestCode, resultCode, data);
        }
        return false;
	}

	//
	// Public Interface
	//

	// Initialize application billing through SKU identifiers
	public boolean initBilling(String key, String[] skuIDs)
	{
		// Fail if we have already been initialized, call shutBilling first.
		synchronized(m_lock)
		{
			// A helper can be replaced only when there is none or it is still Uninitialized. Any
			// other state is refused before m_skuIDs is touched.
			if (m_iabHelper != null && m_iabHelper.getSetupState() != SetupState.Uninitialized) 
			{
	        	RamLogger.Get().Append("IAB - initBilling called from an initializd state??: " + m_iabHelper.getSetupState());
				return false;
			} 
		}

		// Save IDs for future reference
		m_skuIDs = new String[skuIDs.length];
		// Copied so that later changes to the caller's array cannot alter the SKU list used for
		// inventory queries.
		System.arraycopy(skuIDs, 0, m_skuIDs, 0, skuIDs.length);
		
    	// Always true once the helper exists; the setup outcome arrives later through the setup
    	// listener.
    	return initIabHelper(key, m_skuIDs);		
	}
	
	// Disconnect application billing.
	public void shutBilling() 
	{ 
		// Cleared before the helper is disposed; the setup and consume listeners see the null
		// helper afterwards and return early.
		s_IAB = null; 
		
		synchronized(m_lock)
		{
	        // very important:
	        if (m_iabHelper != null) 
	        {
	        	RamLogger.Get().Append("IAB -- Shutdown");
	        	m_iabHelper.dispose();
	        	// A purchase still Pending, InProgress or unread Done is dropped to Idle with a
	        	// false result, so getPurchaseComplete will not report it.
	        	if(m_purchaseState != PurchaseState.Idle)
	        	{        		
	        		RamLogger.Get().Append("IAB - shutBilling called while purchase is in progress.");
	        	}
	        	m_purchaseState = PurchaseState.Idle;
	        	m_purchaseResult = false;
	        }
			// Leaving the helper null lets initBilling accept a new key and SKU list later.
			m_iabHelper = null;
		}
	}
	
	// Return values:
	//   return 0: Ready to purchase
	//   return 1: Waiting for IAB to be intiialized
	//   return 2: Purchasing is unavailable
	public int checkBillingInitState(boolean doPopups)
	{
		// The decision rests on the helper's setup state, then on m_inventoryState, and only the
		// fully ready branch pumps queued work. Example: after setup succeeds but before the query
		// returns, the state is Requesting, so the caller gets 1 and, with doPopups, sees the wait
		// dialog.
		synchronized(m_lock)
		{
			// Check for unitialized helper first, setup if needed.
	        if (m_iabHelper.getSetupState() == SetupState.Disconnected || m_iabHelper.getSetupState() == SetupState.Uninitialized) 
	        {
	        	RamLogger.Get().Append("IAB - checkBillingInitState - billing disconnected.  restarting");
	        	// When the restart is held back, reinitializeIab fails the queued purchase and
	        	// returns false. The checks below then reach the error return, because the helper
	        	// is still Disconnected or Uninitialized.
	        	if (reinitializeIab(doPopups))
	            	return BILLING_INIT_STATE_INPROGRESS;
	        }

	        // Check if initializing, abort if we are
	        if (m_iabHelper.getSetupState() == SetupState.Initializing) 
	        {
	        	if (doPopups)
    				showPleaseWaitDialog();
	        	return BILLING_INIT_STATE_INPROGRESS;
	        }
	        
	        // Check if fully initialized and inventory available
	        if (m_iabHelper.getSetupState() == SetupState.Initialized)
	        {
	        	if (m_inventory != null && m_inventoryState == InventoryState.HaveInventory)
	        	{
	        		// Initialized.
		        	RamLogger.Get().Append("IAB - checkBillingInitState - billing fully initialized with inventory.");
	        		// A wait dialog left over from an earlier poll is dismissed once setup and
	        		// inventory are both ready.
	        		hidePleaseWaitDialog();
	        		
	        		// Queued purchases and consumes run from here on every successful poll, as
	        		// well as after each finished operation.
	        		processRequests();
	        		return BILLING_INIT_STATE_SUCCESS;
	        	}
	        	else if (m_inventoryState == InventoryState.Requesting)
	        	{
	        		// Wait for inventory to download
	        		if (doPopups)
	        			showPleaseWaitDialog();
	        		return BILLING_INIT_STATE_INPROGRESS;
	        	}
	        	else if (m_inventoryState == InventoryState.None)
	        	{
	        		// Request inventory for our SKUs
	        		RamLogger.Get().Append("IAB - checkBillingInitState - request the SKU invetory.");
	        		// Marking Requesting right after the call makes repeated polls wait instead of
	        		// issuing duplicate queries.
	        		m_iabHelper.queryInventoryAsync(true, Arrays.asList(m_skuIDs), m_gotInventoryListener);
	        		m_inventoryState = InventoryState.Requesting;
	        		if (doPopups)
	        			showPleaseWaitDialog();
	        		return BILLING_INIT_STATE_INPROGRESS;
	        	}
	        }

        	// Reached for InventoryFailed, for a restart that was held back, and for any setup
        	// state not handled above.
        	if (doPopups)
				showBillingUnavailableMessage();
	       	return BILLING_INIT_STATE_ERROR;
		}	
	}

	/**
	 * Checks whether the user owns the SKU item.
	 */
	public boolean hasPurchasedSkuItem(String sku)
	{
		// An owned purchase counts only if verifyDeveloperPayload accepts it. Without inventory
		// the answer is false, so callers should first see checkBillingInitState return 0.
		RamLogger.Get().Append("IAB - hasPurchasedSkuItem: " + sku);
		synchronized(m_lock)
		{
			if (m_inventory != null)
			{
				Purchase purchase = m_inventory.getPurchase(sku);
				if (purchase != null)
					return verifyDeveloperPayload(purchase);
			}
			return false;
		}
	}
	
	// Get the price for the SKU item
	public String getSkuItemPrice(String sku)
	{
		synchronized(m_lock)
		{
			if (m_inventory != null)
			{
				// The price text comes from the cached inventory's SKU details; an empty string
				// means there is no inventory yet or the SKU is unknown.
				SkuDetails skuDetails = m_inventory.getSkuDetails(sku);
				if (skuDetails != null)
					return skuDetails.getPrice();
			}

			return "";
		}
	}
		
	// Trigger the purchase flow for a SKU items
	public boolean purchaseSkuItem(String sku)
	{
		RamLogger.Get().Append("IAB - purchaseSkuItem: " + sku);
		// Queued with consume false, so no consumeAsync follows a successful purchase.
		return purchaseSkuItem(sku, false);
	}
	
	// Trigger the purchase flow for a SKU items that will be immediately consumed.
	// This flow is used for consumables that can be bought multiple times.
	public boolean purchaseAndConsumeSkuItem(String sku)
	{
		RamLogger.Get().Append("IAB - purchaseAndConsumeSkuItem: " + sku);
		// Queued with consume true, so the purchase listener starts consumeAsync after a verified
		// success.
		return purchaseSkuItem(sku, true);
	}
	
	// Consumes a SKU item.  Only consumes if the SKU was owned.
	// This flow allows a product to be bought back in App Billing.  
	public boolean tryConsumeSkuItem(String sku)
	{
		synchronized(m_lock)
		{
			// Without a helper nothing can consume, so the SKU is not queued.
			if (m_iabHelper == null)
				return false;

			// Queued without checking ownership; duplicates are queued again, and
			// processConsumeList later drops SKUs with no purchase in the inventory.
			m_consumeList.add(sku);

			// Do we have Item to consume?.  Process queue if we are able.
			checkBillingInitState(false);
			
			// True only means the request was queued; the consume itself happens later and
			// asynchronously.
			return true;
		}
	}
	
	// Query method for the purchase flow state
	public boolean getPurchaseComplete()
	{
		// Check for purchase response
		synchronized(m_lock)
		{
			// Done is set by the purchase listener, by cancelPurchase, or when launching the flow
			// throws; it stays set until getPurchaseResult reads it.
			if (m_purchaseState == PurchaseState.Done)
			{
				return true;
			}
		}
		
		return false;
	}

	// Finishes the current in Application Billing purchase.
	// - Returns true if the purchase was valid
	// - Returns false if the purchase was either invalid or in process
	public boolean getPurchaseResult()
	{
		// Check for purchase response
		synchronized(m_lock)
		{
			if (m_purchaseState == PurchaseState.Done)
			{
				// Reading the result resets the state to Idle, so the result can be fetched once
				// and a new purchase can be queued; a second call returns false.
				m_purchaseState = PurchaseState.Idle;
				return m_purchaseResult;
			}
		}
		
		return false;
	}

	/** Verifies the developer payload of a purchase. */
	// TODO: Verify the developer payload during the purchase flow or consumption
	// phase.  See onIabPurchaseFinished, onConsumeFinished, m_PurchaseFinishedListener and m_consumeFinishedListener.
    boolean verifyDeveloperPayload(Purchase p) 
    {
        String payload = p.getDeveloperPayload(); 

        // The payload is not checked yet; every purchase is accepted.
        return true;
    } 

    // Called when consumption is complete
	IabHelper.OnConsumeFinishedListener m_consumeFinishedListener = new IabHelper.OnConsumeFinishedListener()
	{
		// Handles both consumes started by processConsumeList and consumes chained after a
		// purchase.
		public void onConsumeFinished(Purchase purchase, IabResult result) 
		{
        	RamLogger.Get().Append("IAB - Consumption finished. Purchase: " + purchase + ", result: " + result);
        	
            // if we were disposed of in the meantime, quit.
            if (m_iabHelper == null) return;

            if (result.isSuccess()) {
            	RamLogger.Get().Append("IAB - Consumption successful.");
            }
            else
            {
                complain("Error while consuming: " + result);
            }
        	RamLogger.Get().Append("IAB - End consumption flow.");
        	synchronized(m_lock)
        	{
        		// Remove the consumed purchase from the local inventory
        		if (result.isSuccess())
        		{
        			// Erasing the SKU from the cached inventory stops hasPurchasedSkuItem and
        			// later consume requests from treating it as still owned.
        			if(m_inventory != null && purchase != null)
        				m_inventory.erasePurchase(purchase.getSku());
        		}
        		
        		// Pump next command
        		onAsyncOperationDone();
        	}
		}
	}; 
	
    // Listener that's called when purchase completes
	IabHelper.OnIabPurchaseFinishedListener m_PurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener()
	{
		// Turns the helper's result into Done plus m_purchaseResult. Every exit calls
		// onAsyncOperationDone, except when a consume is chained; in that case the consume
		// listener frees the busy flag instead.
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) 
		{
        	RamLogger.Get().Append("IAB - Purchase finished: " + result);
        	synchronized(m_lock)
        	{
	        	// A result with no launched purchase is discarded; for example, cancelPurchase or
	        	// shutBilling may already have moved the state away from InProgress.
	        	if(m_purchaseState != PurchaseState.InProgress)
	        	{        		
	        		RamLogger.Get().Append("IAB - Hmm.  purchase finished, but wasn't started.");
	        		m_purchaseState = PurchaseState.Idle;
	        		// Pump next command
	        		onAsyncOperationDone();
	        		return;
	        	}

	        	// Failure is the default, so every early return below leaves the game seeing Done
	        	// with false.
	        	m_purchaseResult = false;
        		m_purchaseState = PurchaseState.Done;
	
	            Purchase tempPurchase = purchase;
	            // Check if the item is already owned (response 7)
	            if (result.getResponse() == 7) 
	            {
	            	// An already-owned response may carry no Purchase. In that case the cached
	            	// inventory entry for the requested SKU is used, and the purchase then
	            	// completes as a success.
	            	if (tempPurchase == null)
	            	{
	            		if(m_inventory != null)
	            		{
		            		RamLogger.Get().Append("IAB - Retreive purchase: " + m_purchaseSku);
		                	tempPurchase = m_inventory.getPurchase(m_purchaseSku);
	            		}
	                	
	                	if (tempPurchase == null)
	                	{
	                        complain("Error purchase was null.");
	
	                		// Pump next command
	                		onAsyncOperationDone();
	                        return;
	                	}
	            	}
	            }
	            else if (result.isFailure()) 
	            {
	            	// Display a generic error message unless the user cancelled (-1005, 1)
	                if (result.getResponse() != -1005 &&
	            		result.getResponse() != 1)
	                {
		            	// Make sure the message is on the UI thread.
		            	LoaderActivity.m_Activity.runOnUiThread(new Runnable() 
		            	{
			            	public void run() 
			            	{
			                    AlertDialog.Builder bld = new AlertDialog.Builder(m_activity);
			                    bld.setTitle("In App Billing");
			                    bld.setMessage("Error encountered with Google Play.  Please try again later.");
			                    bld.setNeutralButton("OK", null);
			                    bld.create().show();
			            	}
		            	});
	                }
	                
	            	// Just report an error 
	                complain("Error purchasing: " + result);
	
	        		// Pump next command
	                onAsyncOperationDone();
	                // The state is already Done with a false result, so the next poll reports a
	                // failed purchase.
	                return;
	            }
	            
	            // Verify the developer payload
	            if (!verifyDeveloperPayload(tempPurchase)) {
	            	
	                complain("Error purchasing. Authenticity verification failed.");

	                // Pump next command
	        		onAsyncOperationDone();
	                return;
	            }
	
	            // Purchase completed. 
	            m_purchaseResult = true;
	            
	        	RamLogger.Get().Append("IAB - Consume Purchase: " + tempPurchase.toString());
	
	            // Start the consume process if necessary.
	            if (m_iabHelper != null)
	            {
		            // Consuming needs a concrete Purchase, and the flag is cleared before the
		            // asynchronous call.
		            if (m_consumePurchase && tempPurchase != null)
		            {
		            	// Reset condition
		            	m_consumePurchase = false;
		            	m_iabHelper.consumeAsync(tempPurchase, m_consumeFinishedListener);
		            }
		            else
		            {
		        		// Pump next command
		                onAsyncOperationDone();
		            }
	            }
        	}
		}
		
	};
 
    // Listener that's called when we finish querying the app inventory and owned sku items
	IabHelper.QueryInventoryFinishedListener m_gotInventoryListener = new IabHelper.QueryInventoryFinishedListener() 
    {
        // On success, the cached inventory is replaced and the busy flag is cleared, so the next
        // poll returns 0 and pumps queued work. On failure, checkBillingInitState reports billing
        // as unavailable from then on.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory)
        {
        	RamLogger.Get().Append("IAB - Query inventory finished.");

            // Is it a failure?
            if (result.isFailure()) 
            {
                complain("Failed to query inventory: " + result);
            	synchronized(m_lock)
            	{
            		m_inventoryState = InventoryState.InventoryFailed;
            	}
                return;
            }

        	RamLogger.Get().Append("IAB - Query inventory was successful.");
        	synchronized(m_lock)
        	{
        		m_inventory = inventory;            
        		m_asyncInProgress = false;
        		m_inventoryState = InventoryState.HaveInventory;
        	}
        }
    };    

    //
    // Internal methods
    //

    // Initialize the application billing through a known public key
    private boolean initIabHelper(String lookupKey, String[] skuIDs)
    {
    	RamLogger.Get().Append("IAB - Creating IAB helper.");
    	// initBilling has already refused if a live helper existed, so replacing it here drops
    	// only an uninitialized one.
    	m_iabHelper = new IabHelper(m_activity, lookupKey);
    	// No wait dialog at startup, but inventory is queried as soon as setup succeeds.
    	setupIab(false, true, skuIDs);
    	return true;
    }
    
	// Trigger the purchase flow for a SKU items
	private boolean purchaseSkuItem(String sku, boolean consume)
	{
        // verify helper exists before proceeding
		synchronized(m_lock)
		{
	        if (m_iabHelper == null)
	        {
	        	return false;
	        }

	        // Any state other than Idle rejects the request, including an unread Done result, so
	        // only one purchase can ever be queued.
	        if (m_purchaseState != PurchaseState.Idle)
	        {
	        	RamLogger.Get().Append("IAB - Error, Purchase already in progress");
	        	return false;
	        }
        	
        	RamLogger.Get().Append("IAB - Queueing purchase request");
        	m_purchaseState = PurchaseState.Pending;
        	m_purchaseSku = sku;
        	m_consumePurchase = consume;
        	m_purchaseResult = false;
        	
        	// Popups are allowed because the user just asked to buy. When billing is ready the
        	// purchase is pumped at once; otherwise it waits for setup success, a later successful
        	// poll or a finished operation.
        	checkBillingInitState(true);        	
        	return true;
		}
	}

	// Funnel the UIThread processing through the main activity thread.
	private void showBillingUnavailableMessage()
	{
        // AlertDialog must be built and shown on the UI thread, so the dialog is posted there.
        LoaderActivity.m_Activity.runOnUiThread(new Runnable() 
        {
        	public void run() 
        	{
	            AlertDialog.Builder bld = new AlertDialog.Builder(m_activity);
	            bld.setTitle("In App Billing");
	            bld.setMessage("In App Billing is unavailable.  Please try again later.\n" +
	            		"Check the following:\n" + 
	            		" - Please update to the latest Google Play App.\n" + 
	            		" - Ensure you have a Google Account configured.\n" +
	            		" - Check your network connection.");
	            bld.setNeutralButton("OK", null);
	            bld.create().show();
        	}
        });
	}
	
	// Show a progress dialog to the user.
	private void showPleaseWaitDialog() 
    {
		synchronized(m_lock)
		{
            // Checked twice: the outer check avoids posting when a dialog exists, and the inner
            // one stops two queued runnables from both creating a dialog.
            if (m_progressDialog == null) 
            {
            	// Make sure the message is on the UI thread.
            	LoaderActivity.m_Activity.runOnUiThread(new Runnable() 
            	{
	            	public void run() 
	            	{
	            		synchronized(m_lock)
	            		{
	    		            if (m_progressDialog == null) 
	    		            {
					        	RamLogger.Get().Append("IAB - showPleaseWaitDialog");
	    		                m_progressDialog = ProgressDialog.show(LoaderActivity.m_Activity, "In App Billing", "Contacting Google Play.  Please wait...");
	    		            }
	            		}
	            	}
            	});
            }
		}
    }
	
	// Hide progress dialog
	private void hidePleaseWaitDialog() 
    {
		synchronized(m_lock)
		{
            // As with showing, the dialog reference is checked again on the UI thread, because
            // another queued runnable may already have dismissed it.
            if (m_progressDialog != null) 
            {
            	LoaderActivity.m_Activity.runOnUiThread(new Runnable() 
            	{
            		public void run() 
            		{
            			if (m_progressDialog != null) 
            			{
	                        RamLogger.Get().Append("IAB - hidePleaseWaitDialog");
	
            				m_progressDialog.dismiss();
            				m_progressDialog = null;
            			}
            		}
            	});
            }
		}
	}
	
    // Log the details of a SKU item
    void printSkuDetails(Inventory inv, String sku)
    {
    	// inv must be non-null; the result is only logged.
    	SkuDetails details = inv.getSkuDetails(sku);
    	if (details != null)
    	{
    		RamLogger.Get().Append("IAB - " + sku + " Info: " + details.toString());
    	}
    	else
    	{
    		RamLogger.Get().Append("IAB - No Sku info for: " + sku);
    	}
    }
    
    /**
     * Errors go only to the in-memory RamLogger; nothing is shown to the user.
     */
    private void complain(String message) 
    {
        RamLogger.Get().Append("IAB - **** Error: " + message);
    }

    /**
     * Builds and shows the dialog directly, so it has to be called on the UI thread.
     */
    private void alert(String message) 
    {
        AlertDialog.Builder bld = new AlertDialog.Builder(m_activity);
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        Log.d(TAG, "Showing alert dialog: " + message);
        bld.create().show();
    }
    
    /**
     * Every finished helper operation funnels through here, so the busy flag is cleared before the
     * next queued purchase or consume is tried.
     */
    private void onAsyncOperationDone()
    {
    	// Reset IAB active flag
    	synchronized(m_lock)
    	{
        	m_asyncInProgress = false;
    	}
	
    	// Off to the next doughty adventure
		processRequests();
    }
    
    /**
     * Returns true when setup is already pending or has just been restarted. It returns false when
     * the last attempt was too recent, and then the queued purchase is failed.
     */
    private boolean reinitializeIab(boolean doPopups)
    {
		// Return if we are insetup and waiting for a callback
    	synchronized(m_lock)
    	{
    		if(m_asyncInProgress)
    			return true;
    	}
    	
    	RamLogger.Get().Append("IAB - Isn't setup try again.");
        long currTime = System.currentTimeMillis();
    	// The millisecond difference is divided as a long before conversion. For example, 10999 ms
    	// gives 10, so no retry, while 11000 ms gives 11, so a retry.
    	float deltaTime = (currTime - m_iabSetupTime)/1000; 
		// Restarts with showWait following doPopups and without its own inventory query;
		// checkBillingInitState requests inventory once setup is Initialized and the state is
		// still None.
		if (deltaTime > 10)
        {
			// Queue-up initialization tick.
    		setupIab(doPopups, false, null);
        }
		else
		{
        	RamLogger.Get().Append("IAB - Isn't setup, too soon to try again. Last Setup Time (s): " + (currTime - m_iabSetupTime)/1000);
	        
        	// Not able to initialize.  Drop the current request.
        	cancelPurchase();

        	// The queued or launched purchase is now Done with false, so the polling game stops
        	// waiting.
        	return false;
		}
		return true;
    }
    
    /**
     * Tries the purchase first, then at most one consume; each does nothing while another
     * operation is in flight.
     */
    private void processRequests()
    {
    	// Quick pre-check to see if helper is ready
    	synchronized(m_lock)
    	{
    		if (!m_iabHelper.isSetup())
    		{
    			if (hasPendingPurchase())
    			{
    		    	RamLogger.Get().Append("IAB - Isn't setup and we have pending requests");
    			}
    			return;
    		}
    	}

    	// Process purchase queue.
    	processPurchase();
    	
    	// Process consume queue
    	processConsumeList();
    }
    
    private boolean hasPendingPurchase()
	{
		synchronized(m_lock)
		{
			if (m_purchaseState == PurchaseState.Pending)
				return true;
			
			return false;
		}
	}
    
	/**
	 * Checked under the lock to avoid a needless post, then checked again on the UI thread,
	 * because the state may change between the post and the run.
	 */
	private void processPurchase()
    {
		// Lock releases after setting state to InProgress.  Subsequent purchase requests
		// are blocked with the private flag.  Be sure to reset the private flag when the 
		// purchase is complete or on a broken down system (shutdown.)
		synchronized(m_lock)
		{
			if ((m_asyncInProgress) || (!hasPendingPurchase()))
				return;
		}

		LoaderActivity.m_Activity.runOnUiThread(new Runnable() 
		{
			public void run() 
			{
		    	RamLogger.Get().Append("IAB - Starting purchase flow");
				synchronized(m_lock)
				{
					// Already running?
					if (m_asyncInProgress)
						return;

		    		// Has billing been initialized?
			        if (!m_iabHelper.isSetup())
			        {
			        	return;
			        }
			        
			        // Can only run one IAB futures at a time
			        m_asyncInProgress = true;		
			        // Set before launching, because the purchase listener accepts only results
			        // that arrive while the state is InProgress.
			        m_purchaseState = PurchaseState.InProgress;
					// If the helper throws IllegalStateException, the purchase ends at once as
					// Done with false and the busy flag is freed.
					try
					{
				        m_iabHelper.launchPurchaseFlow(m_activity, m_purchaseSku, 
				        		RC_REQUEST, m_PurchaseFinishedListener, "");					        
					}
					catch(IllegalStateException e)
					{
						// TODO: Change this into a synchronous flow
						// When the Google API is shut down, we end up here.
						m_purchaseState = PurchaseState.Done;
						m_purchaseResult = false;
						m_asyncInProgress = false;
					}
				}	
			}
		});
    }
    
    /**
     * Idle and Done are left alone, so an unread result is never overwritten.
     */
    private void cancelPurchase()
    {
		// If we have a purchase pending, set it to done so application responds.
		synchronized(m_lock)
		{
			if (m_purchaseState == PurchaseState.Pending ||
				m_purchaseState == PurchaseState.InProgress)
			{
				m_purchaseState = PurchaseState.Done;
				m_purchaseResult = false;
				m_asyncInProgress = false;
			}
		}
    	
    }
    /**
     * Consumes wait for inventory, because the purchase to consume is looked up there.
     */
    private boolean hasPendingConsume()
    {
    	synchronized(m_lock)
    	{
    		if (m_inventory != null && (m_consumeList.size() > 0))
    		{
    			return true;
    		}
    		return false;
    	}
    }

    // Do we have any SKU items owned by the user that we need to consume?
    private void processConsumeList()
    {
    	// Quick pre-check to see if helper is ready
    	synchronized(m_lock)
    	{
    		if (m_asyncInProgress || !hasPendingConsume())
    			return;		

    		// First in, first out: the oldest request is removed before lookup, so a SKU with no
    		// owned purchase is dropped and the next one waits for a later pump.
    		String sku = m_consumeList.get(0);
    		m_consumeList.remove(0);

    		Purchase purchase = m_inventory.getPurchase(sku);

    		if (purchase != null)
    		{
    			// The busy flag is set before the asynchronous call; the consume listener clears
    			// it through onAsyncOperationDone.
    			m_asyncInProgress = true;							
    			m_iabHelper.consumeAsync(purchase, m_consumeFinishedListener);
    		}
    	}
    }
    
    // Called on init to try and startup in-app-billing.
    private void setupIab(final boolean showWait, final boolean queryItems, final String[] skuIDs)
    {
		// Disable all items while we try to reinitialize
		synchronized(m_lock)
		{
			// Marking busy before posting stops processPurchase, processConsumeList and
			// reinitializeIab from acting while setup is queued or running.
			m_asyncInProgress = true;
		}
        
        // Make sure the message is on the UI thread.
    	LoaderActivity.m_Activity.runOnUiThread(new Runnable() 
    	{
    		public void run() 
    		{
            	RamLogger.Get().Append("IAB - Starting setup.  Show wait dialog: " + showWait);
            	if (showWait)
            		showPleaseWaitDialog();
            	
            	m_iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() 
            	{
            		// Records the time and frees the busy flag on every outcome. On success,
            		// processRequests runs under the lock; purchases may launch before inventory
            		// arrives, because processPurchase checks only setup and the busy flag.
            		public void onIabSetupFinished(IabResult result) 
            		{
            			synchronized(m_lock)
            			{
    		            	m_iabSetupTime = System.currentTimeMillis();
    		            	m_asyncInProgress = false;
    		            	hidePleaseWaitDialog();
    		            	
    		            	// Ignore the callback if billing was shut down in the meantime
    		            	if (m_iabHelper == null)
    		            	{
    		            		RamLogger.Get().Append("IAB - Setup called again..  ignoring second call. InitResult: " + result.getResponse());
    		            		return;
    		            	}
    		            	
    		            	RamLogger.Get().Append("IAB - Setup finished. InitResult: " + result.getResponse());
    		
    		                if (result.isFailure()) 
    		                {
    		                	// Oh noes, there was a problem.
    		                	complain("Problem setting up in-app billing: " + result);

    		            		// A failed setup fails any queued purchase, and inventory that was
    		            		// already downloaded is kept, so prices and ownership stay
    		            		// readable.
    		            		cancelPurchase();

    		            		if(m_inventoryState != InventoryState.HaveInventory)
    		            		{
    		            			m_inventoryState = InventoryState.InventoryFailed;
    		            		}
    		            		if (showWait)
    		            			showBillingUnavailableMessage();
    		                    return;
    		                }
    		
    		                // Issue any pending requests.  Take action if requested.
    		                processRequests();
            			}
            			
                        // Request inventory for our SKUs when desired.
                        if (queryItems)
                        {
	                        // Runs outside the lock, and only for the first setup from
	                        // initIabHelper, using the SKU array passed there.
	                        RamLogger.Get().Append("IAB - Setup successful. Querying inventory.");
	                		m_iabHelper.queryInventoryAsync(true, Arrays.asList(skuIDs), m_gotInventoryListener);
	                		m_inventoryState = InventoryState.Requesting;
                        }
            		}
            	});			
    		}
    	});
    }    
}
