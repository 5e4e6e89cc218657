/*
 * Receives the service-connected callback, stores the service in SeekSecureElement's shared static
 * field and wakes the thread waiting on the supplied lock.
 */
package com.calrolix.seeksecureelement;

import org.simalliance.openmobileapi.SEService;

/** @hide */
class ServiceCallback implements SEService.CallBack {

   private Object lock;

   ServiceCallback(Object lock) {
      this.lock = lock;
   }

   @Override
   public void serviceConnected(SEService service) {
      // notify
      synchronized (lock) {
         // Assigned under the same lock the waiter checks, so the waiter either skips its
         // two-second wait or is woken by the notify below.
         SeekSecureElement.seService = service;
         lock.notifyAll();
      }
   }
}
