/*
 * Tracks whether the in-app product with SKU "<package>.pro" has been bought, using the Play
 * Billing client, and announces results through broadcasts. The constructor starts a connection.
 * Once the service is ready, onBillingServiceConnected either queries owned purchases or, if
 * buyProVersion(Activity) stored an activity, resumes the purchase flow for it. Query results and
 * purchase updates both pass through onPurchasesUpdated, which checks signatures, acknowledges new
 * purchases and records the paid state with a timestamp in preferences. hasPayedFor returns that
 * cached state and starts a new query once the cache window has passed.
 */
package com.briravex.phoneusagemonitor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClient.SkuType;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.briravex.utilities.DateTimeUtilities;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.StringUtilities;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.List;

public class InAppPurchaseObserver implements PurchasesUpdatedListener, BillingClientStateListener, AcknowledgePurchaseResponseListener {
    /**
     * Carries the new paid state as a boolean in EXTRA_STATE; onProPackageBuyStateChanged is the
     * only sender.
     */
    public static final String ACTION_PRO_VERSION_STATE_CHANGED = InAppPurchaseObserver.class.getName() + ".PRO_VERSION_STATE_CHANGED";
    /**
     * Sent after billing setup; EXTRA_STATE is true for any response code except
     * BILLING_UNAVAILABLE.
     */
    public static final String ACTION_BILLING_AVAILABILITY_STATE_CHANGED = InAppPurchaseObserver.class.getName() + ".BILLING_AVAILABILITY_STATE_CHANGED";
    public static final String EXTRA_STATE = "state";

    /**
     * Validity window of a positive result before hasPayedFor re-queries: 12 * 60 * 60 * 1000 =
     * 43,200,000 ms.
     */
    private static final long HAS_PAYED_FOR_CACHE_TIME_IF_OK = 12 * 60 * 60 * 1000; // 12 hours
    /**
     * Shorter window used after a negative result, so it is re-checked after 3,600,000 ms.
     */
    private static final long HAS_PAYED_FOR_CACHE_TIME_IF_KO = 1 * 60 * 60 * 1000; // 1 hour
    private static final String PRO_PACKAGE_SUFFIX = ".pro";
    
    private final Context iContext;
    /**
     * SKU of the pro product; a package "a.b" gives "a.b.pro".
     */
    private final String iProPackageName;
    private final Object iSynchronizationObject = new Object();
    private final BillingClient iBillingClient;
    private boolean iBillingSupported = false;
    private boolean iHasPayedFor = false;
    /**
     * Activity waiting for a purchase flow; set by buyProVersion(Activity), taken once by
     * buyProVersion(SkuDetails), or cleared by cancelBuyProVersion.
     */
    private Activity iActivity = null;
    /**
     * True from startConnection until the disconnect or connected handler resets it, so a second
     * startConnection is not issued while one is pending.
     */
    private boolean iConnecting = false;

    InAppPurchaseObserver(Context context) {
        iContext = context;
        iProPackageName = context.getPackageName() + PRO_PACKAGE_SUFFIX;
		showLog("Trying to setup billing service");
        // The observer itself is registered as the listener, so purchases made through the billing
        // flow arrive in onPurchasesUpdated(BillingResult, List).
        iBillingClient = BillingClient.newBuilder(context).setListener(this).enablePendingPurchases().build();
		// Connecting at construction lets the first purchase query start as soon as the app does.
		connect();
    }
    
    private void showLog(Exception exception) {
    	LogUtilities.show(this, exception);
    }

    private void showLog(String text) {
    	LogUtilities.show(this, text);
    }

    private void showLog(BillingResult response, String description) {
    	String debugMessage = response.getDebugMessage();
    	// For code 0 and an empty debug message this logs "Billing setup completion result is 0";
    	// with message "x" it ends in "0 (x)".
    	showLog(String.format("%s completion result is %s", description, String.format(StringUtilities.isNullOrEmpty(debugMessage) ? "%d" : "%d (%s)", response.getResponseCode(), debugMessage)));
    }

    private void connect() {
		showLog("Trying to connect to billing service");
		// With a ready client the connected handler runs at once; otherwise a connection is
		// started only if none is pending, so repeated calls while connecting are dropped and the
		// pending setup callback serves them.
		synchronized (iSynchronizationObject) {
			if (iBillingClient.isReady()) onBillingServiceConnected();
			else if (! iConnecting) {
		        iConnecting = true;
				iBillingClient.startConnection(this);
			}
		}
    }

    private void queryPurchases() {
		// Querying and connecting are the same step: the connected handler queries purchases
		// whenever no activity is waiting.
		connect();
    }
    
	@Override
	public void onBillingSetupFinished(BillingResult response) {
		showLog(response, "Billing setup");
		// Nothing is queried or broadcast when setup left the client not ready.
		if (iBillingClient.isReady()) {
			onBillingServiceConnected();
	        iBillingSupported = response.getResponseCode() != BillingResponseCode.BILLING_UNAVAILABLE;
	        iContext.sendBroadcast(new Intent(ACTION_BILLING_AVAILABILITY_STATE_CHANGED).putExtra(EXTRA_STATE, iBillingSupported));
		}
	}
    
    private void onBillingServiceConnected() {
    	synchronized (iSynchronizationObject) {
    		showLog("Billing service connected");
            iConnecting = false;
            Activity activity = iActivity;
            // Query results are passed on with queried = true, which only changes the log label.
            if (activity == null) iBillingClient.queryPurchasesAsync(SkuType.INAPP, new PurchasesResponseListener() {
            	@Override
            	public void onQueryPurchasesResponse(BillingResult response, List<Purchase> purchases) {
            		onPurchasesUpdated(response, purchases, true);
            	}
            });
            else buyProVersion(activity);
    	}
    }

    @Override
    public void onBillingServiceDisconnected() {
    	synchronized (iSynchronizationObject) {
    		showLog("Billing service disconnected");
            // Only the flag is reset, so the next connect call opens a new connection; no
            // reconnection is attempted here.
            iConnecting = false;
    	}
    }
	
    private void onProPackageBuyStateChanged(boolean state) {
    	synchronized (iSynchronizationObject) {
    		showLog(String.format("PRO package %s been bought", state ? "has" : "hasn't"));
    		// hasPayedFor measures its cache window from this timestamp.
    		ApplicationPreferences.putTimestamp("last-license-verification-time", System.currentTimeMillis());
    		iHasPayedFor = state;
    		iContext.sendBroadcast(new Intent(ACTION_PRO_VERSION_STATE_CHANGED).putExtra(EXTRA_STATE, state));
    	}
    }
    
    @Override
	public void onAcknowledgePurchaseResponse(BillingResult response) {
		showLog(response, "Buy acknowledge");
		// Only a successful acknowledgement marks the product bought; failures change nothing and
		// broadcast nothing.
		if (response.getResponseCode() == BillingResponseCode.OK) onProPackageBuyStateChanged(true);
	}
    
    private boolean isProVersionSku(Purchase purchase) {
    	List<String> skus = purchase.getSkus();
    	// A null SKU list gives false.
    	if (skus != null) for (String sku : skus) if (iProPackageName.equals(sku)) return true;
    	return false;
    }
    
    private boolean isSignatureValid(Purchase purchase) {
    	try {
    		// Verifies the purchase JSON against its Base64 signature using SHA1withRSA and the
    		// X.509 public key from Main; any exception, such as a malformed key or signature, is
    		// logged and counts as invalid.
    		PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(Main.BASE64_PUBLIC_KEY, Base64.DEFAULT)));
    		Signature verifier = Signature.getInstance("SHA1withRSA");
    		verifier.initVerify(key);
    		verifier.update(purchase.getOriginalJson().getBytes(StandardCharsets.UTF_8));
    		return verifier.verify(Base64.decode(purchase.getSignature(), Base64.DEFAULT));
    	} catch (Exception exception) {
    		showLog(exception);
    	}
    	return false;
    }
    
    private boolean checkIfPurchaseRefunded(Purchase purchase) {
    	// Refund checking is not implemented; purchases are never treated as refunded
    	return false;
    }
    
    private boolean acknowledgePurchase(Purchase purchase) {
    	showLog(String.format("Trying to acknowledge order identified by '%s' and related to SKUs identified by '%s' (purchased on %s)", purchase.getOrderId(), StringUtilities.join(purchase.getSkus(), ", ", " and "), DateTimeUtilities.getStringDateTime(iContext, 0, purchase.getPurchaseTime(), true)));
    	boolean res = isProVersionSku(purchase);
    	// Every unacknowledged purchase gets acknowledged, but this observer listens for the
    	// response only for the pro SKU, so only that acknowledgement can change the paid state.
    	iBillingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(), res ? this : null);
    	// Tells the caller an acknowledgement that will decide the paid state is outstanding.
    	return res;
    }
    
    public void onPurchasesUpdated(BillingResult response, List<Purchase> purchases, boolean queried) {
    	showLog(response, queried ? "Purchases requested by the app" : "Purchases updated");
        boolean hasPayedFor = false, ack_required = false, dont_notify = false;
        // Only a PURCHASED, correctly signed, already acknowledged, non-refunded pro purchase sets
        // hasPayedFor. A fresh pro purchase sets ack_required instead, and the paid state is then
        // left to onAcknowledgePurchaseResponse. A null or empty list records false.
        if (purchases != null && ! purchases.isEmpty()) for (Purchase purchase : purchases) {
        	showLog(String.format("State of order identified by '%s' related to SKUs identified by '%s' is '%s' (purchased on %s)", purchase.getOrderId(), StringUtilities.join(purchase.getSkus(), ", ", " and "), StringUtilities.getStringByIndex(new String[] { "unespecified", "purchased", "pending" }, purchase.getPurchaseState(), "unknown"), DateTimeUtilities.getStringDateTime(iContext, 0, purchase.getPurchaseTime(), true)));
            switch (purchase.getPurchaseState()) {
	            case Purchase.PurchaseState.PURCHASED:
	            	if (! isSignatureValid(purchase)) showLog(String.format("Signature of order identified by '%s' doesn't match", purchase.getOrderId()));
	            	else if (! purchase.isAcknowledged()) ack_required |= acknowledgePurchase(purchase);
	            	else if (checkIfPurchaseRefunded(purchase)) { if (isProVersionSku(purchase)) dont_notify = true; }
	            	else if (isProVersionSku(purchase)) hasPayedFor = true;
	            	break;
	            // Pending and unknown states count as not paid and are not acknowledged.
	            case Purchase.PurchaseState.PENDING:
	            default:
	            	break;
            }
        }
        // Examples: only a pending purchase leads to broadcasting false; a new pro purchase skips
        // the broadcast until its acknowledgement succeeds; an acknowledged pro purchase
        // broadcasts true.
        if (hasPayedFor || (! ack_required && ! dont_notify)) onProPackageBuyStateChanged(hasPayedFor);
    }

    @Override
    public void onPurchasesUpdated(BillingResult response, List<Purchase> purchases) {
    	// Flow results and other purchase changes arrive here, marked as not queried.
    	onPurchasesUpdated(response, purchases, false);
    }
    
	public void cancelBuyProVersion() {
		synchronized (iSynchronizationObject) {
			// A later connection or SKU response then launches no flow.
			iActivity = null;
		}
	}
	
	public boolean isBillingSupported() {
    	return iBillingSupported;
    }
    
    public boolean hasPayedFor() {
		// Returns the cached value at once; a triggered query is asynchronous and reaches callers
		// only through the broadcast. Example: true verified at time T expires at T+12h, so a call
		// at T+13h queries. With no stored timestamp, expiry is one hour after the epoch, so the
		// first call queries.
		boolean state = iHasPayedFor;
		long now = System.currentTimeMillis(), expiry = ApplicationPreferences.getTimestamp("last-license-verification-time", 0) + (state ? HAS_PAYED_FOR_CACHE_TIME_IF_OK : HAS_PAYED_FOR_CACHE_TIME_IF_KO);
		// An expiry more than a day ahead means the stored timestamp is not trustworthy
		if ((expiry < now) || (expiry > now + 86400000L)) queryPurchases();
		return state;
    }
    
    private void buyProVersion(final SkuDetails details) {
    	Activity activity;
    	// The activity is taken and cleared together, so each request launches at most one flow.
    	synchronized(iSynchronizationObject) {
    		activity = iActivity;
            iActivity = null;
        }
    	if (activity != null) {
	    	// A finishing or destroyed activity is dropped without launching anything.
	    	if (! activity.isFinishing() && ! activity.isDestroyed()) {
	    		showLog("Launching purchase flow activity");
				BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(details).build();
				iBillingClient.launchBillingFlow(activity, flowParams);
	    	}
    	}
    }
    
    private void buyProVersion() {
    	try {
			iBillingClient.querySkuDetailsAsync(SkuDetailsParams.newBuilder().setType(SkuType.INAPP).setSkusList(Arrays.asList(iProPackageName)).build(), new SkuDetailsResponseListener() {
				@Override
				public void onSkuDetailsResponse(BillingResult response, List<SkuDetails> skuDetails) {
			        showLog(response, "Querying PRO InApp SKU");
			        // A flow starts only with an OK response and exactly one SKU detail.
			        if ((response.getResponseCode() == BillingResponseCode.OK) && (skuDetails != null) && (skuDetails.size() == 1)) buyProVersion(skuDetails.get(0));
			    }
			});
    	} catch (Exception exception) {
    		showLog(exception);
    		// A failing query clears the waiting activity so no flow starts later.
    		cancelBuyProVersion();
    	}
    }
    
    public boolean buyProVersion(Activity activity) {
    	boolean res = false;
    	// Without a supported billing setup nothing happens and false is returned; true means a
    	// flow was requested, not that it launched.
    	if (iBillingSupported) {
    		res = true;
    		synchronized(iSynchronizationObject) {
    			iActivity = activity;
    			// When the client is not ready, connect() ends in onBillingServiceConnected, which
    			// resumes the flow with the stored activity.
    			if (iBillingClient.isReady()) buyProVersion();
    			else if (iBillingSupported) connect();
    		}
    	}
    	return res;
    }

}
