/*
 * Polls until the caller cache has an entry for the overlay's phone number, then hands the overlay
 * a bind intent. Each run checks the cache once. A hit binds with cache_miss false. A miss raises
 * the owner's shared retryCount and reposts this runnable on the owner's main handler until the
 * limit is reached; after that it binds an error state, but only when the overlay still reports
 * loading.
 */
package in.co.calrano.calrano_erp_mobile;

import android.content.Intent;

public final class LookupPoller implements Runnable {
  public final CallerIdOverlay owner;

  public LookupPoller(CallerIdOverlay owner) {
    this.owner = owner;
  }

  // Polls the local cache every 500 ms, up to 24 times, before reporting a lookup error.
  @Override
  public void run() {
    // A closed overlay ends the chain without reposting.
    if (owner.closed) {
      return;
    }
    if (!CallerCacheHelper.factory.getInstance(owner.appContext).findByPhoneKey(owner.phoneNumber).isEmpty()) {
      Intent intent = new Intent()
          .putExtra("phone", owner.phoneNumber)
          .putExtra("cache_miss", false);
      owner.bindCall(intent);
      return;
    }
    owner.retryCount++;
    int limit = 24;
    // If retryCount starts at 0, the 24th miss leaves missing at 0 and falls through to the error
    // path.
    int missing = limit - owner.retryCount;
    boolean shouldWait = missing > 0;
    if (shouldWait) {
      int delayMs = 500;
      owner.mainHandler.postDelayed(this, delayMs);
      return;
    }
    // When the owner's call intent already carries a lookup_state, nothing more is done.
    String existingState = owner.callIntent.getStringExtra("lookup_state");
    boolean needsFallback = existingState == null;
    if (needsFallback) {
      String state = owner.lookupState(owner.callIntent, true);
      boolean isLoading = state.equals("loading");
      if (isLoading) {
        Intent intent = new Intent()
            .putExtra("phone", owner.phoneNumber)
            .putExtra("cache_miss", true)
            .putExtra("lookup_state", "error");
        owner.bindCall(intent);
      }
    }
  }
}
