package unnamed;

/**
 * One call waiting in the EventDispatcher queue.
 */
final class QueuedCall {
    final int code;
    final Object target;
    final Object value;

    QueuedCall(EventDispatcher dispatcher, int code, Object target, Object value) {
        this.code = code;
        this.target = target;
        this.value = value;
    }
}
