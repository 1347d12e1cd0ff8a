/*
 * Streams location provider changes to Flutter: it registers a ProviderChangedReceiver while a
 * listener is attached and unregisters it on cancel. context must be set before onListen, and
 * onCancel uses the receiver stored by onListen.
 */
package app.plugin.bridge;

import android.content.Context;
import android.content.IntentFilter;

import io.flutter.plugin.common.EventChannel;

import com.baseflow.geolocator.location.ProviderChangedReceiver;

import androidx.core.content.ContextCompat;

public final class ServiceStatusStreamHandler implements EventChannel.StreamHandler {
   public Context context;
   public EventChannel channel;
   public ProviderChangedReceiver receiver;

   @Override
   public final void onListen(Object arguments, EventChannel.EventSink events) {
      // Without a context nothing is registered, and the stream sends no events.
      if (this.context == null) {
         return;
      }

      IntentFilter filter = new IntentFilter("android.location.PROVIDERS_CHANGED");
      filter.addAction("android.intent.action.PROVIDER_CHANGED");
      ProviderChangedReceiver newReceiver = this.receiver = new ProviderChangedReceiver(events);
      Context currentContext = this.context;
      // ContextCompat needs an explicit export flag. The exported flag lets the system's provider
      // broadcasts reach this receiver.
      ContextCompat.registerReceiver(currentContext, newReceiver, filter, ContextCompat.RECEIVER_EXPORTED);
   }

   @Override
   public final void onCancel(Object arguments) {
      Context currentContext = this.context;
      if (currentContext != null) {
         ProviderChangedReceiver currentReceiver = this.receiver;
         if (currentReceiver != null) {
            currentContext.unregisterReceiver(currentReceiver);
         }
      }
   }

}
