package com.lanvoza.transport.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.lanvoza.transport.TaskResult;
import com.lanvoza.transport.cipher.RegistrationController;
import com.lanvoza.transport.data.ResourceController;
import com.lanvoza.transport.data.TransportDBHelper;
import com.lanvoza.transport.enums.TaskExecutionState;
import com.lanvoza.transport.exceptions.CipherException;
import com.lanvoza.transport.managers.LogManager;
import com.lanvoza.transport.util.User;

import org.joda.time.DateTime;

/**
 * Task to register the client and synchronize data
 *
 * */
public abstract class UpdateTask extends AsyncTask<Void, Void, TaskResult<Void>> {

    //region Fields
    private Context context;
    //endregion

    //region Constructor

    /**
     * Instantiates a new {@link UpdateTask}
     *
     * @param context
     *            The Context
     */
    protected UpdateTask(Context context) {
        this.context = context;
    }

    //endregion

    //region Methods

    /**
     * Registers the client if needed (up to 3 attempts), syncs resources and deletes old schedules
     *
     * @param voids
     *            Array of parameters
     * @return The result of type {@link TaskResult}
     */
    @Override
    protected TaskResult<Void> doInBackground(Void... voids) {
        TaskResult<Void> result = null;
        try {
            if (!isCancelled()) {
                RegistrationController controller = RegistrationController.getInstance();
                int numAttempts = 0;
                // At most 3 registration attempts; if all fail, the loop ends and sync still runs
                // unregistered.
                while (!RegistrationController.isClientRegistered(context)) {
                    if (numAttempts >= 3) {
                        break;
                    }
                    try {
                        controller.register(context);
                    } catch (CipherException e) {
                        LogManager.logError(e, this.getClass().getSimpleName() + "::doInBackground",
                                 context);
                    }
                    numAttempts++;
                }

                // Sync and schedule cleanup run only after the registration loop and outside its
                // catch, so their exceptions produce a failed TaskResult.
                ResourceController.getInstance().sync(context);

                TransportDBHelper.getInstance(context).deleteOldSchedules();
            }
            // A task cancelled before it starts still returns a plain TaskResult; onPostExecute
            // checks cancellation again before saving the date.
            result = new TaskResult<>();
        } catch (Exception e) {
            LogManager.logError(e, this.getClass().getSimpleName() + "::doInBackground", context);
            result = new TaskResult<>(e);
        }
        return result;
    }

    /**
     * Stores the current date as the user's last data date if successful
     *
     * @param result
     *            The result of this task
     */
    @Override
    protected void onPostExecute(TaskResult<Void> result) {
        // The last data date is saved only on DONE, so failed runs are retried on the next update.
        if (result.state_ == TaskExecutionState.DONE) {
            if (!isCancelled()) {
                User currentUser = User.getCurrentUser();
                currentUser.setLastDateData(context, DateTime.now());
            }
        }
    }

    //endregion
}
