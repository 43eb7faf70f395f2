/*
 * Commands and events call field() once per member, in the same order for both directions, so the
 * keys one side writes are exactly the keys the other reads. All values go into the Message's data
 * Bundle except replyTo, which uses the Message's own field.
 */
package unnamed;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;

import org.json.JSONException;

/**
 * One Message seen by a command or event: when writing, each field call stores the given value in
 * the Message; when reading, it returns the value the Message holds. So one method both encodes and
 * decodes the fields of a command.
 */
public final class JobMessage {
    public final boolean writing;
    public final Message message;

    public JobMessage(boolean writing, Message message) {
        this.writing = writing;
        this.message = message;
    }

    public int field(String key, int value) {
        Bundle data = message.getData();
        if (writing) {
            data.putInt(key, value);
            return value;
        }
        // Reading a missing key yields the Bundle's default: 0 here, and null for the String
        // overload.
        return data.getInt(key);
    }

    public String field(String key, String value) {
        Bundle data = message.getData();
        if (writing) {
            data.putString(key, value);
            return value;
        }
        return data.getString(key);
    }

    public Messenger replyTo(Messenger messenger) {
        if (writing) {
            message.replyTo = messenger;
            return messenger;
        }
        return message.replyTo;
    }

    /** A job travels as its JSON form, so the service works on its own instance. */
    public ArchiveTaskBase field(String key, ArchiveTaskBase job) {
        if (writing) {
            field(key, JobQueueCodec.toJson(job));
            return job;
        }
        try {
            // The (String) null cast picks the String overload; malformed or unknown-typed job
            // JSON surfaces as IllegalArgumentException rather than a checked exception.
            return JobQueueCodec.jobFromJson(field(key, (String) null));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
