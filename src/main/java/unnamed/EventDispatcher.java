/*
 * Moves changes to AppManager and Messenger onto a background thread. Each static post method
 * queues a code with a target and value, and run polls the shared Vector, taking calls oldest
 * first and switching on the code. The dispatcher is created lazily by the first post. A queued
 * stop clears the instance, which ends the loop after that call. A later post then starts a fresh
 * dispatcher, which processes whatever is still queued. Callers see their actions happen later,
 * not on their own thread.
 */
package unnamed;

import java.util.Vector;

public final class EventDispatcher implements Runnable
{
	private static final Vector queue;
    private static volatile EventDispatcher instance;
    
    /**
     * The constructor publishes itself as the instance before starting the thread, so run's loop
     * condition already holds on its first check.
     */
    EventDispatcher() {
        super();
        instance = this;
        new Thread(this).start();
    }

    /**
     * Synchronised lazy start, so concurrent first calls create one dispatcher thread.
     */
    private static synchronized EventDispatcher getInstance() {
        if (EventDispatcher.instance == null) {
            new EventDispatcher();
        }
        return EventDispatcher.instance;
    }

    /**
     * The Vector lock is held across the add, so producers and the dispatcher thread never
     * interleave inside the queue.
     */
    private void enqueue(final int code, final Object target, final Object value) {
        final QueuedCall queuedCall = new QueuedCall(this, code, target, value);
        synchronized (EventDispatcher.queue) {
            EventDispatcher.queue.addElement(queuedCall);
        }
    }

    private static boolean hasPending() {
        synchronized (EventDispatcher.queue) {
            return EventDispatcher.queue.size() > 0;
        }
    }

    /**
     * firstElement throws on an empty Vector, so run calls this only after hasPending has reported
     * an element.
     */
    private static QueuedCall dequeue() {
        synchronized (EventDispatcher.queue) {
            final Object firstElement = EventDispatcher.queue.firstElement();
            EventDispatcher.queue.removeElement(firstElement);
            return (QueuedCall)firstElement;
        }
    }

    /**
     * Pending calls are handled back to back, and the thread sleeps 50 ms only when the queue is
     * empty, so a burst drains without delay.
     */
    public final void run() {
        while (EventDispatcher.instance != null) {
            if (hasPending()) {
                final QueuedCall call;
                // Codes match the post methods: 1 enable, 2 add notification, 3 flag, 4 add, 5
                // remove, 6 refresh, 7 stop, 8 message; any other code is dropped. Each cast
                // assumes the value type that the matching post method stores.
                switch ((call = dequeue()).code) {
                    case 1: {
                        AppManager.getInstance().setEnabled((Observer)call.target, ((Boolean)call.value).booleanValue());
                        continue;
                    }
                    case 2: {
                        AppManager.getInstance().addNotification((Observer)call.target, (Notification)call.value);
                        continue;
                    }
                    case 3: {
                        AppManager.getInstance().setFlag((Observer)call.target, ((Boolean)call.value).booleanValue());
                        continue;
                    }
                    case 4: {
                        AppManager.getInstance().add((Observer)call.target);
                        continue;
                    }
                    case 5: {
                        AppManager.getInstance().remove((Observer)call.target);
                        continue;
                    }
                    case 6: {
                        AppManager.getInstance().refresh();
                        continue;
                    }
                    case 7: {
                        // Clearing the instance makes the while test fail, ending this thread.
                        // Calls still queued wait until the next getInstance starts a new
                        // dispatcher.
                        EventDispatcher.instance = null;
                        continue;
                    }
                    case 8: {
                        Messenger.send(((Integer)call.value).intValue(), (Observer)call.target);
                        continue;
                    }
                    default: {
                        continue;
                    }
                }
            }
            else {
                try {
                    Thread.sleep(50L);
                }
                catch (Exception ex) {}
            }
        }
    }

    /**
     * The flag is wrapped in a Boolean because the queue holds objects; run unwraps it for code 1.
     */
    public static void postEnable(final Observer observer, final boolean enabled) {
        getInstance().enqueue(1, observer, new Boolean(enabled));
    }

    public static void postFlag(final Observer observer, final boolean flag) {
        getInstance().enqueue(3, observer, new Boolean(flag));
    }

    public static void postItem(final Observer observer, final Notification notification) {
        getInstance().enqueue(2, observer, notification);
    }

    public static void postAdd(final Observer observer) {
        getInstance().enqueue(4, observer, null);
    }

    public static void postRemove(final Observer observer) {
        getInstance().enqueue(5, observer, null);
    }

    public static void postMessage(final int message, final Observer observer) {
        getInstance().enqueue(8, observer, new Integer(message));
    }

    public static void postRefresh() {
        getInstance().enqueue(6, null, null);
    }

    public static void postStop() {
        getInstance().enqueue(7, null, null);
    }
    
    static {
    	queue = new Vector();
    }
}
