/*
 * Queues templated email notifications as background work and sends them once the network is
 * available. Each public helper maps template placeholders to values and passes them, with a
 * receiver and a template name, to the shared enqueue routine. That routine packs everything into
 * one WorkManager input and schedules a one-time request. When the work runs, doWork fetches the
 * named template and substitutes the input values into its body. It then sends the result, and the
 * HTTP status decides whether WorkManager retries, fails or finishes the job.
 */
package ph.com.telvanix.smac.accounts;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import okhttp3.ResponseBody;

import org.apache.commons.lang3.time.DateFormatUtils;
import org.json.JSONException;
import org.json.JSONObject;

import ph.com.telvanix.smac.accounts.api.SmacAccountService;
import ph.com.telvanix.smac.core.AppController;
import ph.com.telvanix.smac.core.data.Card;
import ph.com.telvanix.smac.core.data.DataUtils;

public class EmailNotificationSender extends Worker {

    private static final String TAG = "smac_EmailNotificationS";

    /**
     * Built once in the static block and shared by every request, so work only starts while a
     * connected network is available.
     */
    private static final Constraints NETWORK_CONNECTED;
    /**
     * Reserved input keys. They sit in the same map as the placeholders, so doWork also tries to
     * replace them in the body text.
     */
    private static final String KEY_RECEIVER = "smac.key.RECEIVER";
    private static final String KEY_TEMPLATE = "smac.key.TEMPLATE";

    private static final String PLACEHOLDER_FIRST_NAME = "{firstname}";

    private final SmacAccountService mService;

    static {
        NETWORK_CONNECTED = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
    }

    public static void sendCardBlockedNotification(
            Context context,
            String receiver,
            String name,
            String digits
    ) {
        // Placeholder keys are the literal tokens that doWork searches for in the template body.
        Data data = new Data.Builder()
                .putString(PLACEHOLDER_FIRST_NAME, name)
                .putString("{card_number}", digits)
                .build();

        sendEmailNotification(context, receiver, "block_card", data);
    }

    public static void sendEmailChangedNotification(
            Context context,
            String name,
            String oldEmail,
            String newEmail
    ) {
        // One data set serves both messages, and both show the new address only after
        // DataUtils.maskEmailAddress.
        Data data = new Data.Builder()
                .putString(PLACEHOLDER_FIRST_NAME, name)
                .putString("{new_email}", DataUtils.maskEmailAddress(newEmail))
                .build();

        // These are two separate work requests, so one address can get its message while the
        // other's request fails or retries.
        sendEmailNotification(context, oldEmail, "change_email_old", data);
        sendEmailNotification(context, newEmail, "change_email", data);
    }

    public static void sendPasswordChangedNotification(
            Context context,
            String receiver,
            String name
    ) {
        sendEmailNotification(context, receiver, "change_password", name);
    }

    public static void sendPasswordResetNotification(
            Context context,
            String receiver,
            String name
    ) {
        sendEmailNotification(context, receiver, "reset_password", name);
    }

    public static void sendPointsTransferredEmail(
            Context context,
            Card card,
            String destinationName,
            String destinationDigits,
            @NonNull BigDecimal amount,
            String receiver
    ) {
        // Type 2 selects the first label, and every other type gets the second.
        String cardType = (card.getType() == 2)? "SM Prestige" : "SM Advantage";
        // The timestamp is taken at enqueue time with a fixed zone and US locale. A send that is
        // retried later still shows when the transfer was queued, not when the email went out.
        String dateAndTime = DateFormatUtils.format(
                System.currentTimeMillis(), "MMMM dd, yyyy hh:mm a",
                TimeZone.getTimeZone("Asia/Manila"), Locale.US);
        Data data = new Data.Builder()
                .putString(PLACEHOLDER_FIRST_NAME, card.getFirstName())
                .putString("{card_number}", card.getNumber())
                .putString("{card_type}", cardType)
                .putString("{destination_card_name}", destinationName)
                .putString("{destination_card_number}", destinationDigits)
                .putString("{amount}", amount.toPlainString())
                .putString("{date_and_time}", dateAndTime)
                .build();

        sendEmailNotification(context, receiver, "points_transfer", data);
    }

    public static void sendProfileUpdatedNotification(
            Context context,
            String receiver,
            String name
    ) {
        sendEmailNotification(context, receiver, "update_profile", name);
    }

    public static void sendRecoveryAttemptNotification(
            Context context,
            String receiver,
            String name
    ) {
        sendEmailNotification(context, receiver, "forgot_password", name);
    }

    public static void sendRegistrationNotification(
            Context context,
            String receiver,
            String name
    ) {
        sendEmailNotification(context, receiver, "registration", name);
    }

    public static void sendSecurityQuestionsChangedNotification(
            Context context,
            String receiver,
            String name
    ) {
        sendEmailNotification(context, receiver, "security_questions", name);
    }

    private static void sendEmailNotification(
            Context context,
            String receiver,
            String template,
            String firstName
    ) {
        // Overload for templates whose only placeholder is the first name.
        Data data = new Data.Builder().putString(PLACEHOLDER_FIRST_NAME, firstName).build();
        sendEmailNotification(context, receiver, template, data);
    }

    private static void sendEmailNotification(
            Context context,
            String receiver,
            String template,
            Data data
    ) {
        // putAll runs last, so a caller entry with the same key as the receiver or template key
        // would overwrite it.
        Data input = new Data.Builder()
                .putString(KEY_RECEIVER, receiver)
                .putString(KEY_TEMPLATE, template)
                .putAll(data)
                .build();
        // With exponential backoff from one second, the retries that doWork returns wait about 1
        // s, then 2 s, then 4 s, and so on, up to WorkManager's cap.
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(EmailNotificationSender.class)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 1, TimeUnit.SECONDS)
                .setConstraints(NETWORK_CONNECTED)
                .setInputData(input)
                .build();
        WorkManager.getInstance(context).enqueue(request);
    }

    public EmailNotificationSender(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
        mService = AppController.getApiService(SmacAccountService.class);
    }

    @NonNull
    @Override
    public Result doWork() {
        Data input = getInputData();
        String template = input.getString(KEY_TEMPLATE);
        try {
            // A missing response body makes requireNonNull throw NullPointerException, which the
            // catch below turns into a permanent failure instead of a retry.
            ResponseBody body = Objects.requireNonNull(mService.getEmailTemplate(template).execute().body());
            JSONObject email = new JSONObject(body.string()).getJSONObject("email");
            String receiver = input.getString(KEY_RECEIVER);
            String subject = email.getString("subject");
            String content = email.getString("body");
            // Each input key, placeholder or not, is replaced literally with String.replace in the
            // body only, and the subject is left as fetched.
            for (Map.Entry<String, Object> entry : input.getKeyValueMap().entrySet()) {
                String value = entry.getValue().toString();
                content = content.replace(entry.getKey(), value);
            }

            int code = mService.sendEmail(receiver, subject, content).execute().code();
            // Server errors and 429 are treated as temporary and retried, while any other status
            // outside 200 to 299 ends the work as a failure.
            if (code >= 500 || code == 429) {
                return Result.retry();
            }
            if (code < 200 || code >= 300) {
                Log.e(TAG, "Unable to send email, HTTP " + code);
                return Result.failure();
            }
            return Result.success();
        } catch (IOException e) {
            return Result.retry();
        } catch (NullPointerException | JSONException e) {
            Log.e(TAG, "Unable to send email", e);
            return Result.failure();
        }
    }
}
