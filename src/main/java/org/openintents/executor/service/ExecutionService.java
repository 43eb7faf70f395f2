/*
 * Gives bound clients a Messenger whose Handler sends each incoming Message to handleMessage.
 * There, the message's what value picks a JobType by ordinal, and codes outside that range return
 * false. The chosen command first receives the wrapped message and then runs against the
 * ExecutionManager built in onCreate.
 */
package org.openintents.executor.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;

import unnamed.ExecutionHost;
import unnamed.ExecutionManager;
import unnamed.JobCommand;
import unnamed.JobMessage;
import unnamed.JobType;
import unnamed.ServiceNotifier;

public class ExecutionService extends Service implements Handler.Callback {
    private ExecutionManager manager;

    @Override
    public void onCreate() {
        this.manager = new ExecutionManager(new ExecutionHost(new ServiceNotifier(this)), this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new Messenger(new Handler(this)).getBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    @Override
    public boolean handleMessage(Message message) {
        JobType[] types = JobType.values();
        if (message.what < 0 || message.what >= types.length) {
            return false;
        }
        JobCommand command = types[message.what].command();
        command.execute(new JobMessage(false, message));
        command.execute(manager);
        return true;
    }
}
