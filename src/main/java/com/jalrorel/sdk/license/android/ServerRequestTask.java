/*
 * Runnable that sets up the ServerClient with the app key and secret unless ServerState marks it
 * as done, then reports to the callback.
 */
package com.jalrorel.sdk.license.android;

final class ServerRequestTask implements Runnable {

  /**
   * {@link ServerSession} that is notified when the request fails.
   */
  private ServerSession owner;

  private String appKey;

  private String appSecret;

  /**
   * Called once the request has finished, successfully or not.
   */
  private ResultCallback callback;

  ServerRequestTask(ServerSession parent, String applicationKey,
                    String applicationSecret, ResultCallback licenceCallback) {
    owner = parent;
    appKey = applicationKey;
    appSecret = applicationSecret;
    callback = licenceCallback;
  }

  public final void run() {
    // The flag is set only after both calls succeed, so a failed setup is tried again on the next
    // run; on failure the owning session is marked unavailable.
    if (!ServerState.initialized) {
      try {
        ServerClient.initialize(AppContext.activity, appKey);
        ServerClient.configure(appSecret);
        ServerState.initialized = true;
      } catch (Exception e) {
        owner.setAvailable(false);
        e.printStackTrace();
      }
    }
    // Called with null whether setup worked, failed or was skipped.
    callback.onResult(null);
  }
}
