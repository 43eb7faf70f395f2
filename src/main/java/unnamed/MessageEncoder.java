/*
 * encode sets what from the event's kind() and lets the event write its fields. decode maps what
 * 0, 1 and 2 back to the three event classes and lets them read their fields.
 */
package unnamed;

import android.os.Message;

/** Turns service events into Messages for the clients' Messengers and back. */
public final class MessageEncoder {
    private MessageEncoder() {
    }

    public static Message encode(ExecutionEvent e) {
        Message message = Message.obtain(null, e.kind());
        e.execute(new JobMessage(true, message));
        return message;
    }

    /** Returns null for an unknown Message.what. */
    public static ExecutionEvent decode(Message message) {
        ExecutionEvent e;
        // These numbers must match each event's kind(), or events arrive as the wrong type or are
        // dropped.
        switch (message.what) {
            case 0:
                e = new BroadcastStateEvent();
                break;
            case 1:
                e = new JobResetEvent();
                break;
            case 2:
                e = new JobProgressEvent();
                break;
            default:
                return null;
        }
        e.execute(new JobMessage(false, message));
        return e;
    }
}
