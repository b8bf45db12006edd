package de.tavendo.autobahn;

/**
 * A basic, dummy-like implementation on the connection handler.
 * In case you only want to override a certain subset of interface
 * methods, extends this class.
 */
public class WampConnectionHandler implements Wamp.ConnectionHandler {

   /**
    * @see de.tavendo.autobahn.Wamp.ConnectionHandler#onOpen()
    */
   @Override
   public void onOpen() {
   }

   /**
    * @see de.tavendo.autobahn.Wamp.ConnectionHandler#onClose(int, java.lang.String)
    */
   @Override
   public void onClose(int code, String reason) {
   }
}
