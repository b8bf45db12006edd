package de.tavendo.autobahn;

/**
 * CRA authentication extension for WAMP.
 */
public interface WampCra extends Wamp {

  /**
   * Callbacks from authentication.
   */
  public interface AuthHandler {

    /**
     * When there was an authentication error before it started.
     * 
     * @param error
     *          Error URI identifying the error.
     * @param description
     *          Error description (for debugging).
     */
    public void onAuthError(String error, String description);

    /**
     * Authentication succeeded.
     * 
     * @param data
     *          Data returned from authentication.
     */
    public void onAuthSuccess(Object data);

  }

  /**
   * Request authentication for a previously obtained authentication key. The
   * authentication will be digitally signed using the application key. The
   * WebSocket session will get established only upon successful authentication.
   * 
   * @param handler
   *          Authentication event handler.
   * @param authKey
   *          The authentication key.
   * @param authSecret
   *          Password or secret for authentication. Will not be used here, but
   *          to derive the authentication signature.
   */
  public void authenticate(AuthHandler handler, String authKey,
      String authSecret);

  /**
   * Request authentication for a previously obtained authentication key. The
   * authentication will be digitally signed using the application key. The
   * WebSocket session will get established only upon successful authentication.
   * 
   * @param handler
   *          Authentication event handler.
   * @param authKey
   *          The authentication key.
   * @param authSecret
   *          Password or secret for authentication. Will not be used here, but
   *          to derive the authentication signature.
   * @param authExtra
   *          Extra authentication data to be passed to the auth provider. Can
   *          be null.
   */
  public void authenticate(AuthHandler handler, String authKey,
      String authSecret, Object authExtra);

}
