package com.calrolix.seeksecureelement;

import android.content.Context;
import android.os.Looper;

import com.calrolix.secureelement.SeConnectionException;
import com.calrolix.secureelement.SecureElement;
import com.calrolix.utilities.ByteArray;

import java.io.IOException;
import java.util.Arrays;
import java.util.Hashtable;

import org.simalliance.openmobileapi.Channel;
import org.simalliance.openmobileapi.Reader;
import org.simalliance.openmobileapi.SEService;
import org.simalliance.openmobileapi.Session;

/**
 * Access to a secure element through the SIMalliance Open Mobile API (SEEK for Android).
 * 
 * @see SecureElement
 */
public final class SeekSecureElement implements SecureElement {

   private Context context;
   /**
    * reader and session are null until openSession succeeds, and again after closeAll.
    */
   private Reader reader;
   private Session session;
   private int type;
   /** @hide */
   private Hashtable<String, Channel> channels = new Hashtable<String, Channel>();
   /** @hide */
   static SEService seService;
   
   /**
    * @param type 0 for a UICC reader, 1 for an embedded SE reader
    */
   public SeekSecureElement(Context objContext, final int type) throws SeConnectionException {
      
      // Keeps the application context, which outlives any Activity passed in and is what the
      // SEService is built from.
      context = objContext.getApplicationContext();
      this.type = type;
      
      // Establish connection with the service in the background
      // connectService can block for up to 2 seconds, so it runs on its own thread. The
      // constructor returns before the service is connected, and exceptions from that thread
      // never reach the caller.
      Runnable r = new Runnable() {
         @Override
         public final void run() {
            connectService(context);
         }
      };
      new Thread(r).start();
   }

   // -------------------------------------------------------------------------

   private void closeAll() {
      // Channels are closed through the session before it is closed. The map is then cleared so
      // that later open() calls do not reject those AIDs as already open.
      if (session != null) {
         session.closeChannels();
         session.close();
         session = null;
      }
      if (reader != null) {
         reader.closeSessions();
         reader = null;
      }
      channels.clear();
   }

   // Picks the first reader matching the SE type and opens a session on it
   private void openSession() throws SeConnectionException {
      String name;
      try {
         if (seService == null || !seService.isConnected()) {
            connectService(context);
         }
         Reader[] readers = seService.getReaders();
         reader = null;
         // Reader names are compared in upper case. Type 0 takes the first name containing SIM or
         // UICC, and type 1 the first containing ESE. Any other type matches nothing and ends in
         // REASON_SE_NOT_PRESENT.
         for (Reader r : readers) {
            name = r.getName().toUpperCase();
            if (type == 0) {
               if (name.contains("SIM") || name.contains("UICC")) reader = r;
            }
            else if (type == 1) {
               if (name.contains("ESE")) reader = r;
            }
            if (reader != null) break;
         }
         if (reader == null) throw new SeConnectionException(null, "Can't detect reader", SeConnectionException.REASON_SE_NOT_PRESENT);
         if (!reader.isSecureElementPresent()) throw new SeConnectionException(null, "Card not present", SeConnectionException.REASON_SE_NOT_PRESENT);
         session = reader.openSession();
      } catch (IOException e) {
         e.printStackTrace();
         // An IOException from the service or reader is reported as REASON_CRITIAL with no command
         // APDU.
         throw new SeConnectionException(null, e.getMessage(), SeConnectionException.REASON_CRITIAL);
      } 
   } 

   // -------------------------------------------------------------------------

   private static synchronized void connectService(Context context) {
      
      // An existing connected service is reused. The service field is static, so all instances
      // share it, and the class lock guards it.
      if (seService != null && seService.isConnected()) return;
      
      // Connection to the service
      final Object lock = new Object();
      
      // On UI_Thread?
      try {
         if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            throw new SeConnectionException(null, "Can't retrieve the SeService on the UI thread.", SeConnectionException.REASON_CRITIAL);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
      
      // Cleared so the wait below can tell that a new callback has arrived. ServiceCallback sets
      // the field under the same lock.
      seService = null;
      
      // CONNECT_TO_SERVICE
      new SEService(context, new ServiceCallback(lock));
      
      // Wait for the service to connect
      synchronized (lock) {
         try {
            // Waits only if the callback has not already run. It may fire before this block is
            // entered, and its notifyAll would then be missed.
            if (seService == null) lock.wait(2000);
         } catch (InterruptedException e) {
            throw new SeConnectionException(null, "Failed to retrieve SeService.", SeConnectionException.REASON_CRITIAL);
         } finally {
            // The service did not connect in time
            if (seService == null) throw new SeConnectionException(null, "Failed to retrieve SeService.", SeConnectionException.REASON_CRITIAL);
         }
      }
      return;
   }

   // -------------------------------------------------------------------------

   @Override
   public final void close(String aid) throws SeConnectionException {
	   
      // A null AID is ignored. Keys are upper case, matching what open() stores.
      if (aid == null) return;
      aid = aid.toUpperCase();
      try {
         if (channels.containsKey(aid)) {

            Channel ch = channels.get(aid);
            if (ch != null) {
               ch.close();
            }
         }
      } catch (Exception e) {
         // If closing one channel fails, the whole session and the shared service are torn down.
         closeAll();
         seService.shutdown();
         seService = null;
      } finally {
         // The entry is removed even when closing failed, so the AID can be opened again.
         channels.remove(aid);
      }
   }

   // -------------------------------------------------------------------------

   @Override
   public final void enableContactlessInterface(boolean state) throws SeConnectionException {
      // Not supported by this implementation
   }

   // -------------------------------------------------------------------------

   @Override
   synchronized public final byte[] exchange(String aid, byte[] command) throws SeConnectionException {
	   
      // The AID must not be null.
      aid = aid.toUpperCase();
      
      // system broke?
      if (seService == null || session == null || (seService != null && !seService.isConnected()) || (session != null && session.isClosed())) {
         // drop the old channels
         channels.clear();
      }
      // Channels are opened on first use. The map is cleared above when the service or session is
      // gone, so a stale Channel is never reused.
      if (!channels.containsKey(aid)) open(aid);

      // open channel?
      Channel ch = channels.get(aid);
      if (ch == null) throw new SeConnectionException(command, "Failed to open channel to the card", SeConnectionException.REASON_UNEXPECTED);
      
      byte[] resp = null;  
      int sw = 0;
      try {  
    	  
    	  // Send the command
    	  resp = ch.transmit(command);

          // Per ISO 7816-4, SW1 0x61 means more data waits and SW2 gives its length. SW1 0x6C
          // means wrong Le, and SW2 gives the exact length.
          final int RESP_SW1 = 0x61;
          final int WRONG_LC = 0x6C;
          
          // SW1 of the response
          sw = resp[resp.length-2] & 0xff;
          if (0x6D == sw) {
             // INS not supported: reopen the channel and retry
             close(aid);
             open(aid);
             ch = channels.get(aid);
             resp = ch.transmit(command);
             sw = resp[resp.length-2] & 0xff;
          }
          
          if (WRONG_LC == sw) {
             // SW2 indicates the actual number of response bytes
             command[4] = resp[resp.length-1];
             resp = ch.transmit(command);
          }
          else if (RESP_SW1 == sw) {
             // Collect the data with GET RESPONSE
             byte[] getResponseCmd = new byte[] { 0x00, (byte) 0xC0, 0, 0, resp[resp.length-1] };
             int bigSize = 1024;
             byte[] buffer = new byte[bigSize];
             int pos = 0;
             while (RESP_SW1 == sw) {
                resp = ch.transmit(getResponseCmd);
                // Each chunk's data, without its status word, is appended to the buffer, which grows
                // to take it.
                buffer = Arrays.copyOf(buffer, Math.max(buffer.length, pos + resp.length));
                System.arraycopy(resp, 0, buffer, pos, resp.length - 2);
                pos += resp.length - 2;
                sw = resp[resp.length-2] & 0xff;
                if (RESP_SW1 == sw) {
                   getResponseCmd[4] = resp[resp.length-1];
                }
                else if (0x62 == sw || 0x3F == sw) {
                   // On SW1 0x62 or 0x3F only the last response is returned, not the data gathered
                   // so far.
                   return resp;
                }
                else if (0x90 == sw) {
                   // The final 90 xx is appended so the result reads as one response. For example,
                   // two chunks of 0x20 bytes give 66 bytes.
                   System.arraycopy(resp, resp.length - 2, buffer, pos, 2);
                   pos += 2;
                   return ByteArray.trimBuffer(buffer, pos);
                }
                else if (sw < 0x90) {
                   // Any other SW1 below 0x90 returns only the last response.
                   return resp;
                }
                else {
                   // Retry GET RESPONSE with Le = 0
                   getResponseCmd[4] = 0x00;
                   sw = RESP_SW1;
                }
             }
          }
          else if (0x68 == sw) {
             // CLA function not supported: reopen the channel and retry
             close(aid);
             open(aid);
             ch = channels.get(aid);
             resp = ch.transmit(command);
          }
    	  
      } catch (Exception e) {
         e.printStackTrace();
         // Every failure becomes REASON_UNEXPECTED carrying the command. The original exception is
         // not attached.
         throw new SeConnectionException(command, "Failed to exchange APDU with the card", SeConnectionException.REASON_UNEXPECTED);
      }

      return resp;
   }

   // -------------------------------------------------------------------------

   @Override
   public final byte[] getSelectResponse(String aid) {
      try {
         // Keys are upper case, matching what open() stores.
         aid = aid.toUpperCase();
         if (channels.containsKey(aid)) {
            return channels.get(aid).getSelectResponse();
         } 
         else return null;
      } catch (Error e) {
         // Only Errors are turned into null. Exceptions propagate to the caller.
         return null;
      }
   }

   // -------------------------------------------------------------------------

   /* (non-Javadoc)
    * @see com.calrolix.secureelement.SecureElement#getType()
    */
   @Override
   public final int getType() {
      return type;
   }

   // -------------------------------------------------------------------------

   @Override
   public final void open(String aid) throws SeConnectionException
   {
      if (aid == null) throw new SeConnectionException(null, "Must specify an AID for the logical channel.", SeConnectionException.REASON_UNEXPECTED);
      // Compared before upper-casing, so only this exact spelling is rejected.
      if (aid.equals("RAM_SESSION")) throw new SeConnectionException(null, "RAM Session AID not valid for this SE Type.", SeConnectionException.REASON_UNEXPECTED);
      aid = aid.toUpperCase();
      
      // Already Opened?
      if (channels.containsKey(aid)) throw new SeConnectionException(null, "Channel already open", SeConnectionException.REASON_UNEXPECTED);
      
      // Up to 9 attempts, 250 ms apart, which is 2 seconds of sleeping in all. The thrown reason
      // comes from the last failed attempt.
      int nTrials = 0;
      int iErrorType = 0;
      while (true) {
         // System broke?
         if (seService == null || session == null || (seService != null && !seService.isConnected()) || (session != null && session.isClosed())) {
            // Failures of openSession propagate at once and are not retried.
            openSession();
         }
         try {
            // Non-hex characters in the AID become zero nibbles.
            Channel ch  = session.openLogicalChannel(ByteArray.hexStrToBytes(aid));
            if (ch != null) {
               channels.put(aid, ch);
               return;
            }
            iErrorType = SeConnectionException.REASON_APPLET_BUSY;
         } catch (SecurityException se) {
            // A SecurityException ends the loop at once, without retrying.
            throw new SeConnectionException(null, se.getMessage(), SeConnectionException.SECURITY_EXCEPTION);
         } catch (Exception e) {
            e.printStackTrace();
            iErrorType = SeConnectionException.REASON_APPLET_NOT_PRESENT;
         } catch (Error e) {
            throw new SeConnectionException(null, e.getMessage(), SeConnectionException.REASON_CRITIAL);
         }
         if (nTrials >= 8) {
            throw new SeConnectionException(null, "In field timeout", (byte) iErrorType);
         }
         // After the 5th failed attempt reset the session, after the 6th also the service
         if (++nTrials == 5) {
            // closeAll drops the channels of every AID, not just this one. The next pass then
            // opens a new session.
            closeAll();
         } 
         else if (nTrials == 6) {
            closeAll();
            seService.shutdown();
            seService = null;
         }
         try {
            // An interrupt is ignored and the loop continues.
            Thread.sleep(250);
         } catch (InterruptedException e) {}
      }
   }

   // -------------------------------------------------------------------------

   @Override
   public final synchronized void release() {
      // Closes this instance's session and channels. The shared service stays connected.
      closeAll();
   }

   // -------------------------------------------------------------------------

   @Override
   public final String toString() {
      try {
         if (reader == null) {
            // May connect the service and open a session, blocking the caller. Any failure yields
            // "UNKNOWN".
            openSession();
            return "SEEK for Android (" + reader + ")";
         }
         return "SEEK for Android (" + reader + ")";
      }
      catch (Exception e) {
         e.printStackTrace();
         return "UNKNOWN";
      }
   }
}
