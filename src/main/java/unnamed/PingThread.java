/*
 * Runs a background loop that periodically sends a request to a server script through
 * ServerRequest and waits for it, until stop is called. The constructor picks the script and query
 * suffix by mode and starts a thread on this instance at once. Each pass sleeps, checks the
 * running flag again, then sends; any exception is reported and the loop carries on.
 */
package unnamed;

public final class PingThread implements Runnable {
    /**
     * Volatile so that a stop call from another thread is seen by the loop.
     */
    private volatile boolean running;
    private final String scriptName;
    private final String suffix;
    private final int mode;
    private final GameScreen client;

    public PingThread(final GameScreen client, final int mode) {
        this.client = client;
        this.mode = mode;
        switch (this.mode) {
            case 2: {
                this.scriptName = "battleping.pl";
                this.suffix = "";
                break;
            }
            default: {
                this.scriptName = "ping.pl";
                this.suffix = "\u00a6onlinestatus=";
                break;
            }
        }
        this.running = false;
        if (!this.running) {
            this.running = true;
            new Thread(this).start();
        }
    }
    
    public final void run() {
        while (this.running) {
            try {
                int interval = 10000;
                // Screen 41 takes priority over mode 2, so that screen pings every 5 seconds even
                // in mode 2.
                if (this.client.screenId == 41) {
                    interval = 5000;
                } else if (this.mode == 2) {
                    interval = 3000;
                }
                Thread.sleep(interval);
                // A stop during the sleep skips the pending request.
                if (this.running) {
                	// Mode 2 passes 1 as the second argument and all other modes pass 0; only mode
                	// 1 appends the client's onlineStatus to the suffix.
                	final ServerRequest request = new ServerRequest(this.client, (this.mode == 2) ? 1 : 0, new StringBuffer(this.client.serverRoot).append(this.scriptName).toString(), (this.mode == 1) ? new StringBuffer().append(this.suffix).append(this.client.onlineStatus).toString() : this.suffix);
                    // Waiting for the request keeps requests from overlapping.
                    request.join();
                }
            }
            catch (Exception exception) {
                this.client.reportError("ping", exception, false);
            }
        }
    }
    
    public final void stop() {
        this.running = false;
    }
}
