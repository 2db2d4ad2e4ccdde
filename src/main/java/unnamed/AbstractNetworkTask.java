/*
 * Base for network tasks that send requests through the owner's message handler and consume
 * replies. setOwner caches that handler, and dispatch forwards non-null messages through it,
 * dropping them while no handler is set. getProgress is derived from the subclass's isDataReady
 * and isTimedOut, while onCommand, isReady and getTitle default to doing nothing, false and null.
 */
package unnamed;

public abstract class AbstractNetworkTask 
{
    protected Settings owner;
    MessageHandler handler;

    
    protected AbstractNetworkTask() {
    }

    public void onCommand(final int command) {
    }
    
    public abstract void run();
    
    public abstract boolean handleMessage(final Message message);

    public abstract boolean isDataReady();

    public abstract boolean isTimedOut();

    /**
     * Progress is all-or-nothing: 100 once data is ready or the task has timed out, otherwise 0.
     */
    public int getProgress() {
        if (this.isDataReady() || this.isTimedOut()) {
            return 100;
        }
        return 0;
    }
    
    public boolean isReady() {
        return false;
    }
    
    public String getTitle() {
        return null;
    }

    /**
     * Must run before dispatch can send anything; passing null also clears the cached handler.
     */
    public final void setOwner(final Settings owner) {
        this.owner = owner;
        if (this.owner != null) {
            this.handler = owner.getMessageHandler();
            return;
        }
        this.handler = null;
    }

    protected final MessageHandler getHandler() {
        return this.handler;
    }

    protected final void dispatch(final Message message) {
        final MessageHandler messageHandler;
        if (message != null && (messageHandler = this.handler) != null) {
            messageHandler.dispatch(message);
        }
    }
}
