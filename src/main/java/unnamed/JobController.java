/*
 * send() turns each request into a command written into a Message, and while there is no service
 * Messenger the Message waits in pending. onServiceConnected sends REGISTER with replyTo, then the
 * held Messages in order. Replies come back through handleMessage to state. After unbind or a
 * disconnect, requests queue again until a connection returns.
 */
package unnamed;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

import org.openintents.executor.service.ExecutionService;

/**
 * The app's side of ExecutionService: binds it, sends requests as Messages (what = JobType
 * ordinal) and hands the service's events to the JobDialogState on the main thread. Requests made
 * before the service is connected are sent once it is.
 */
public final class JobController implements ServiceConnection, Handler.Callback {
    private static final Logger logger = AndroidLoggerFactory.getLogger(JobController.class);

    private final JobDialogState state;
    /**
     * Its Handler runs handleMessage on the main looper, so events reach state on the UI thread.
     */
    private final Messenger replyTo = new Messenger(new Handler(Looper.getMainLooper(), this));
    private final List<Message> pending = new ArrayList<Message>();
    private Messenger service;
    private boolean bound;

    public JobController(JobDialogState state) {
        this.state = state;
    }

    /** Binds the service; the activity calls this when it starts. */
    public void bind(Context context) {
        // bound records whether bindService succeeded, so repeated calls bind only once and unbind
        // knows whether to unbind.
        if (!bound) {
            bound = context.bindService(new Intent(context, ExecutionService.class), this,
                    Context.BIND_AUTO_CREATE);
        }
    }

    /** Unregisters and unbinds; a running job goes on in the service. */
    public void unbind(Context context) {
        if (service != null) {
            ClientUnregistration e = new ClientUnregistration();
            e.messenger = replyTo;
            send(JobType.UNREGISTER, e);
        }
        service = null;
        if (bound) {
            bound = false;
            context.unbindService(this);
        }
    }

    /** Queues the job as it is (its id set by the caller). */
    public void submit(ArchiveTaskBase job, Context context) {
        // Binding first lets a request made before a connection still arrive: it waits in pending
        // until onServiceConnected.
        bind(context);
        EnqueueJobEvent e = new EnqueueJobEvent();
        e.job = job;
        send(JobType.ENQUEUE, e);
    }

    /** Gives the job a new id and queues it. */
    public void start(ArchiveTaskBase job, Context context) {
        // The id is the current time in milliseconds cast to int, which keeps its low 32 bits.
        job.id = (int) System.currentTimeMillis();
        submit(job, context);
    }

    /** Cancels the job if it runs, else removes it from the queue. */
    public void discard(int id) {
        JobCancelEvent e = new JobCancelEvent();
        e.jobId = id;
        send(JobType.CANCEL, e);
    }

    /** Sends the job its message, which the job takes when it runs (e.g. a password). */
    public void setJobMessage(int id, String message) {
        JobMessageEvent e = new JobMessageEvent();
        e.jobId = id;
        e.message = message;
        send(JobType.SET_MESSAGE, e);
    }

    public void submitPassword(int id, String password) {
        setJobMessage(id, password);
    }

    private void send(JobType type, JobCommand command) {
        // what is the request's JobType ordinal, and the command then writes its fields into the
        // Message's data.
        Message message = Message.obtain(null, type.ordinal());
        command.execute(new JobMessage(true, message));
        // Without a connection the Message is held rather than dropped; a failed send is only
        // logged.
        if (service == null) {
            pending.add(message);
            return;
        }
        try {
            service.send(message);
        } catch (RemoteException e) {
            logger.error(e.getMessage(), e);
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        service = new Messenger(binder);
        ClientRegistration e = new ClientRegistration();
        e.messenger = replyTo;
        // REGISTER goes out ahead of the held requests; pending is copied and cleared before
        // sending so each held Message goes out once.
        send(JobType.REGISTER, e);
        List<Message> messages = new ArrayList<Message>(pending);
        pending.clear();
        for (Message message : messages) {
            try {
                service.send(message);
            } catch (RemoteException ex) {
                logger.error(ex.getMessage(), ex);
            }
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // bound stays true, so bind() won't bind again; new requests wait in pending.
        service = null;
    }

    @Override
    public boolean handleMessage(Message message) {
        ExecutionEvent e = MessageEncoder.decode(message);
        // Unknown what values return false, which leaves them to the Handler itself.
        if (e == null) {
            return false;
        }
        e.dispatch(state);
        return true;
    }
}
