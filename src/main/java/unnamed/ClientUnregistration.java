/*
 * Takes the reply messenger from the job message, then unregisters this command with the execution
 * events.
 */
package unnamed;

import android.os.Messenger;

public final class ClientUnregistration extends JobCommand {
    public Messenger messenger;

    @Override
    public void execute(JobMessage message) {
        messenger = message.replyTo(messenger);
    }

    @Override
    public void execute(ExecutionEvents events) {
        events.unregisterMessenger(this);
    }
}
