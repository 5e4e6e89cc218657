package com.calrolix.utilities.async;

/**
 * Single shared worker thread named "AsyncRequest"; getInstance creates and starts it on first use
 * and counts each caller in refCount.
 */
public final class AsyncRequestThread extends Thread
{
  private static AsyncRequestThread instance = null;
  private final Object lock = new Object();
  private volatile boolean running = false;
  private int refCount;

  private AsyncRequestThread()
  {
    super("AsyncRequest");
  }

  /**
   * Synchronized, so two threads calling this at once share one thread and both are counted.
   */
  public final static synchronized AsyncRequestThread getInstance() {
    if (instance == null) {
      instance = new AsyncRequestThread();
      instance.start();
    }
    instance.refCount ++;
    return instance;
  }
  
  @Override
  public final void run()
  {
    // No handler is ever assigned, so each wake-up ends in an exception that is only printed
    RequestHandler handler = null;
    while (true) {
      try {
        synchronized(lock) {
          // Blocks until some code calls notify on lock; a spurious wake-up also passes through to
          // the handler call.
          lock.wait();
        }
        handler.execute();
      }
      catch(Exception e) {
        e.printStackTrace();
      }
    }
  }
}
