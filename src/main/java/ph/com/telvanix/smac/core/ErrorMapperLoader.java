/*
 * Downloads error definitions once per call to load, inside a WorkManager one-time request that
 * waits for a network connection. doWork fetches the list through ErrorService, drops API-prefixed
 * codes, normalises punctuation and returns the code-to-message pairs as output Data. An observer
 * registered in load copies that output into the ErrorMapper when the work succeeds and detaches
 * on success or failure. Instances need an ErrorService, so they are built by AppController's
 * worker factory.
 */
package ph.com.telvanix.smac.core;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.IOException;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import ph.com.telvanix.smac.core.api.ErrorService;
import ph.com.telvanix.smac.core.api.model.ErrorList;

/**
 * Retrieves error definitions from API once and hands them to the {@link ErrorMapper}.
 */
public class ErrorMapperLoader extends Worker {

    private static final String TAG = "smac_ErrorMapperLoader";

    /**
     * Each call enqueues a new, non-unique request. It must run on the main thread, because
     * observeForever requires that. WorkManager raises the one-second backoff to its own minimum,
     * and retries double from there.
     */
    public static void load(Context context, ErrorMapper errorMapper) {
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(ErrorMapperLoader.class)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 1, TimeUnit.SECONDS)
                .setConstraints(constraints)
                .build();

        WorkManager manager = WorkManager.getInstance(context);
        // We only use this to get the error definitions at the start of the application so we enqueue it
        manager.enqueue(workRequest);
        // and we observe the work until it succeeds or fails
        LiveData<WorkInfo> workInfoLiveData = manager.getWorkInfoByIdLiveData(workRequest.getId());
        // Only a successful run hands data to the mapper, and setErrors replaces any earlier map
        // with the output key-value map.
        workInfoLiveData.observeForever(new Observer<WorkInfo>() {
            @Override
            public void onChanged(WorkInfo workInfo) {
                if (workInfo.getState() == WorkInfo.State.SUCCEEDED) {
                    //we won't need to observe no more
                    workInfoLiveData.removeObserver(this);
                    Data data = workInfo.getOutputData();
                    errorMapper.setErrors(data.getKeyValueMap());
                } else if (workInfo.getState() == WorkInfo.State.FAILED) {
                    workInfoLiveData.removeObserver(this);
                }
            }
        });
    }

    private final ErrorService mService;

    public ErrorMapperLoader(@NonNull Context context,
                             @NonNull WorkerParameters params,
                             @NonNull ErrorService errorService) {
        super(context, params);
        mService = errorService;
    }

    @NonNull
    @Override
    public Result doWork() {
        try {
            // Retrofit gives a null body for a non-2xx response, so requireNonNull throws
            // NullPointerException, and that ends in failure with no retry; an IOException from
            // the transport asks for a retry with backoff instead.
            ErrorList list = Objects.requireNonNull(mService.getErrors().execute()
                    .body());
            Data.Builder builder = new Data.Builder();

            for (ErrorList.Error error : list.getErrors()) {
                String code = error.getCode();
                // Codes with this prefix are never stored, so getMessage returns the caller's
                // default for them.
                if (code.startsWith("APODTABAPI-")) {
                    continue; // ignore error mapping for API errors
                }
                // For example, "Can't connect..." becomes "Can’t connect…"; when a code repeats,
                // putString keeps the last message.
                builder.putString(code, error.getMessage()
                        .replace('\'', '’')
                        .replace("...", "…"));
            }
            return Result.success(builder.build());
        } catch (IOException e) {
            return Result.retry();
        } catch (NullPointerException e) {
            Log.e(TAG, "Unable to retrieve errors", e);
            return Result.failure();
        } catch (IllegalStateException e) {
            Log.e(TAG, "Output data too large", e);
            return Result.failure();
        }
    }
}
