/*
 * Turns an asynchronous service bind into a blocking wait. The connection callback stores the
 * binder and opens a one-shot latch, and getBinder blocks the caller until then or until the
 * timeout runs out. The callback arrives on the main thread, so getBinder must be called from
 * another thread, or the wait can only time out.
 */
package com.netease.mobsec.grow;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class BinderConnection implements ServiceConnection {
    // milliseconds that getBinder() waits for the connection
    public final long timeout;

    /**
     * The latch is one-shot: after the first connection, getBinder returns at once and gives the
     * last binder stored.
     */
    public final CountDownLatch connected = new CountDownLatch(1);

    /**
     * The field is volatile because the callback thread writes it and the waiting thread reads it.
     */
    public volatile IBinder binder;

    public BinderConnection() {
        this(3000L);
    }

    public BinderConnection(long timeout) {
        this.timeout = timeout;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        binder = service;
        connected.countDown();
    }

    /**
     * A disconnect does not clear binder, so getBinder can still return the dead binder.
     */
    @Override
    public void onServiceDisconnected(ComponentName name) {
    }

    public IBinder getBinder() throws InterruptedException, TimeoutException {
        // A false result from await means the wait ran out, which becomes a checked
        // TimeoutException rather than a null binder.
        if (!connected.await(timeout, TimeUnit.MILLISECONDS)) {
            throw new TimeoutException();
        }
        return binder;
    }
}
