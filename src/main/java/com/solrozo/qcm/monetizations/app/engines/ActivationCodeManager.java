/*
 * Looks up a pass code in a Firebase Realtime Database under codeRegistry/codes/<ref>, checks it
 * against this device and app, writes the updated record back and settles a promise with the
 * licence. ActivationCodeManager is a process-wide singleton made by initialize and read by
 * getInstance; it owns a named FirebaseApp, its database and a hashed user id that becomes this
 * device's identity in DeviceInfo. activate runs an ActivationRequest through a shared
 * ProcessExecutor: onExecute reads the record once, validateAndActivate checks package, owner,
 * usage and expiry and calls updateChildren, and onRegistrationResult either replies with the
 * licence or reads the record again through registerListener. When a timeout is given, each stage
 * posts one on a main-thread Handler that the next database callback clears. ActivationCode holds
 * the record; its setters for a raw or encrypted licence clear the other licence forms when given
 * a non-null value.
 */
package com.solrozo.qcm.monetizations.app.engines;

import processing.MemoryStore;
import processing.ProcessExecutor;
import processing.Promise;
import crypto.Hasher;
import crypto.StringCipher;
import app.io2.DeferredPromise;
import app.io2.ParcelableValueHolder;
import events.EventBus;
import device.DeviceRegistry;
import json.JsonConverter;
import mapping.Mappable;
import tasks.Task;
import device.DeviceChecks;
import utils.MapConverter;
import utils.StringUtils;

import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.monetizations.core.Entitlement;
import com.solrozo.qcm.monetizations.core.SecureStore;
import com.solrozo.qcm.utils.TextScrambler;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.quasatro.core.interfaces.JSONable;
import com.quasatro.core.security.SecurityManager;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.net.HttpURLConnection;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton whose SecureStore storage, FirebaseApp and executor store are all keyed by
 * INSTANCE_NAME; it is created only through initialize, so the constructor runs at most once per
 * process.
 */
public class ActivationCodeManager extends com.solrozo.qcm.monetizations.core.SecureStore {
    /**
     * The same name is used as the SecureStore name, the FirebaseApp name and the MemoryStore key,
     * so changing it moves all three together.
     */
    static String INSTANCE_NAME = "acd_manager";
    /**
     * Null until initialize is called; getInstance and matchesHashedId throw IllegalStateException
     * while it is null.
     */
    static ActivationCodeManager instance;
    /**
     * Kept for the app package name in DeviceInfo and passed to each request for the network check
     * and the target package check.
     */
    final Context context2;
    FirebaseApp firebaseApp;
    /**
     * Identity of this user on this device: written as deviceIdHash in every DeviceInfo and
     * compared by matchesHashedId and by the single-owner check.
     */
    private String hashedId;

    FirebaseDatabase database;

    ActivationCodeManager(Context context, String userId) {
        super(context, INSTANCE_NAME);
        this.context2 = context;
        // Registered under INSTANCE_NAME rather than as the default app, so it can sit beside any
        // default FirebaseApp of the host; Firebase rejects a second app with the same name, which
        // the singleton guard avoids.
        firebaseApp = FirebaseApp.initializeApp(context2, new FirebaseOptions.Builder()
                .setApiKey(SecureStore.decodeObfuscated("6QUs0ZT1I0BBUEe5AEGWwGTjzaCSOeDkCiV6LB1rfDNO8jBhQMI9BV2z2yPP4B30iQc"))
                .setProjectId(SecureStore.decodeObfuscated("2cW3NtbFGljZW5BjZ8XN0b3Jl"))
                .setApplicationId(SecureStore.decodeObfuscated("8MTo4MjEw5OTk5NDzYxM9DA6YW5kcmH9pZDpjNTBQ29MjM1NzRhZETdiZT4JlN2IY1ZDMx"))
                .setDatabaseUrl(SecureStore.decodeObfuscated("3aHRA02cH2M6ILy9xY21saHWNlbmNlc83RvcmUuZ4mlyZDWJhcF2Vpby5Fjb20=")).build(), INSTANCE_NAME);
        database = FirebaseDatabase.getInstance(firebaseApp);

        // The one-argument initialize passes a null userId, so getBytes throws here and the catch
        // takes the scrambled form; any other hashing failure takes the same path.
        try {
            hashedId = Hasher.hash(userId.getBytes());
        } catch (Exception e) {
            hashedId = TextScrambler.encodeScrambled(userId);
        }
    }

    /**
     * Settles the caller's deferred promise by forwarding it to the registration of the raw
     * licence string, so activate succeeds only once Monetizer has taken the licence.
     */
    public static void completeWithLicence(DeferredPromise promise, ActivationCode licenceResponse) {
        promise.forwardTo(Monetizer.registerLicenceSimple(licenceResponse.getRawLicenceString()));
    }


    /**
     * Turns a cancelled ActivationRequest into a cancelled deferred promise; the argument is only
     * there to fit the callback shape.
     */
    public static void completeWithCancel(DeferredPromise promise, Void ignored) {
        promise.cancel();
    }

    /**
     * Uppercases the first letter after each whitespace run and leaves every other character as
     * is. Example: "1st place" gives "1St Place", because the digit does not use up the pending
     * capital, so 's' gets it. Null or empty input is returned unchanged.
     */
    static String capitalizeWords(String name) {
        if (StringUtils.isEmpty(name)) {
            return name;
        }
        // Upper case the first letter of each word
        boolean nextUpperCase = true;
        String result = "";
        for (char c : name.toCharArray()) {
            if (nextUpperCase && Character.isLetter(c)) {
                result += "" + Character.toUpperCase(c);
                nextUpperCase = false;
            } else {
                if (Character.isWhitespace(c)) {
                    nextUpperCase = true;
                }
                result += c;
            }
        }
        return result;
    }

    /**
     * Builds a display name from the build constants. Example: manufacturer "Google", model "Pixel
     * 7" gives "Google Pixel 7"; model "Google Pixel" starts with the manufacturer and gives
     * "Google Pixel". The prefix check is case-sensitive, and the model is not capitalized in the
     * second form.
     */
    static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalizeWords(model);
        } else {
            return capitalizeWords(manufacturer) + " " + model;
        }
    }

    public static ActivationCodeManager getInstance() {
        if(instance == null){
            throw new IllegalStateException("No instance of "+ActivationCodeManager.class.getSimpleName()+" were found.");
        }
        return instance;
    }

    @NonNull
    public static ActivationCodeManager initialize(Application context) {
        return initialize(context,null);
    }

    @NonNull
    public static ActivationCodeManager initialize(Application context, String uniqueIdRequestor) {
        if(instance==null) {
            instance = new ActivationCodeManager(context,uniqueIdRequestor);
        }
        return instance;
    }

    /**
     * Compares a stored owner hash with this device's hash; Objects.equals makes two nulls a
     * match.
     */
    public static boolean matchesHashedId(String hash) {
        return Objects.equals(hash,getInstance().hashedId);
    }

    public static boolean isInitialized() {
        return null != instance;
    }

    private DeviceInfo createDeviceInfo() {
        // ownedAt in the result is stamped now, when the request is prepared.
        return new DeviceInfo(hashedId,getDeviceName(), Build.BRAND, Build.MODEL,Build.MANUFACTURER,context2.getPackageName());
    }

    private ActivationRequest requestWithDefaultTimeout(String ref, DeviceInfo deviceInfo) {
        // 30000 ms, that is 30 seconds, for each stage of the request, not for the whole
        // activation.
        return requestActivation(ref, deviceInfo, 30000L);
    }


    public @NonNull ActivationRequest requestActivation(String ref) {
        DeviceInfo deviceInfo = createDeviceInfo();
        return requestWithDefaultTimeout(ref, deviceInfo);
    }

    /**
     * The trailing arguments must stay in the order database, ref, deviceInfo, timeoutMs, context,
     * because onExecute reads them by position 0 to 4. A null timeoutMs disables every stage
     * timeout.
     */
    public @NonNull ActivationRequest requestActivation(
        @NonNull String ref,
        @NonNull DeviceInfo deviceInfo,
        @Nullable Long timeoutMs) {
        ActivationRequest request = new ActivationRequest();
        final ProcessExecutor executor = MemoryStore.getInstance(INSTANCE_NAME).getExecutor();
        try {
            // Run the request under this key; if that fails, reuse an already stored request for it
            executor.executeNamed(ref, request, database,ref,deviceInfo,timeoutMs, context2);
        } catch (ProcessExecutor.ExecutorException aborted) {
            // A request already running for the same ref is returned, so two callers for one code
            // share a single lookup and write.
            final ActivationRequest stored = (ActivationRequest) executor.getProcessAs(ref, ActivationRequest.class);
            if(stored == null){
                // With nothing stored under the ref, the request is run unnamed and the executor's
                // return value replaces the local one.
                request = (ActivationRequest) executor.execute(request, database,ref,deviceInfo,timeoutMs, context2);
            }else {
                return stored;
            }
        }
        return request;
    }


    /**
     * Returns at once; success, error and cancel of the ActivationRequest are mapped onto the
     * deferred promise, and success goes on through completeWithLicence.
     */
    public @NonNull promise.Promise activate(String ref) {
        DeferredPromise deffered = new DeferredPromise();
        ActivationRequest promise = requestActivation(ref);
        promise.thenOn(licenceResponse -> completeWithLicence(deffered,(ActivationCode) licenceResponse))
                .onError(error -> deffered.reject((Throwable) error))
            .onCancel(activationCode -> completeWithCancel(deffered,(Void) activationCode));
        return deffered;

    }


    /**
     * Owner record of a pass code; it is written into the code's ownerInfo and compared by
     * deviceIdHash and appPackageName during validation.
     */
    public static class DeviceInfo implements Mappable {
        DeviceInfo() {
        }

        public DeviceInfo(String deviceIdHash,String deviceName, String deviceBrand, String deviceModel, String deviceManufacturer, String appPackageName) {
            this.deviceIdHash = deviceIdHash;
            this.deviceName = deviceName;
            this.deviceBrand = deviceBrand;
            this.deviceModel = deviceModel;
            this.deviceManufacturer = deviceManufacturer;
            this.appPackageName = appPackageName;
        }

        String deviceName;
        String deviceBrand;
        String deviceModel;
        String deviceManufacturer;
        String appPackageName;
        String deviceIdHash;
        /**
         * Set when the object is created, so createDeviceInfo records the time the request was
         * prepared.
         */
        long ownedAt = System.currentTimeMillis();

        public String getAppPackageName() {
            return appPackageName;
        }

        public String getDeviceIdHash() {
            return deviceIdHash;
        }

        public String getDeviceNameValue() {
            return deviceName;
        }

        public long getOwnedAt() {
            return ownedAt;
        }

        @Override
        public Map toMap() {
            try {
                return MapConverter.toMap(this);
            }catch (Exception e){
                return new HashMap();
            }
        }

        @Override
        public String toString() {
            return new JsonConverter().serialize(this);
        }
    }

    /**
     * One activation attempt as a Promise; its database callbacks, Handler timeouts and notify
     * calls drive it to success, error, failure or cancel.
     */
    public static class ActivationRequest extends Promise {
        /**
         * Set by onExecute from the fourth argument; the same value is used for the lookup,
         * validation and licence-read timeouts.
         */
        Long timeoutMs;
        ActivationRequest(){
            // Ensure a request call register callback to the main thread looper
            handler = new Handler(Looper.getMainLooper());
        }
        /**
         * Main-looper handler shared by all stages; each database callback calls
         * removeCallbacksAndMessages(null) first, so the timeout of the stage that just answered
         * cannot fire afterwards.
         */
        Handler handler;
        static void onCodeFound(ActivationRequest request, Context context, DatabaseReference reference, ActivationCode activationCode, DeviceInfo deviceInfo) {
            request.validateAndActivate(context,reference,activationCode,deviceInfo);
        }

        static void onLicenceRetrieved(ActivationRequest request, ActivationCode activationCode) {
            request.handleResponse(activationCode);
        }

        /**
         * A record read after registration must carry a raw or encrypted licence; without one the
         * request ends with a 502 error carrying the code.
         */
        private void handleResponse(ActivationCode activationCode) {
            if(!activationCode.hasLicence()){
                notifyError(new ActivationException(HttpURLConnection.HTTP_BAD_GATEWAY, "Invalid response",
                    "Unable to retrieve a licence data from the submitted passCode",activationCode));
            }else {
                handleCodeResult(activationCode);
            }
        }


        /**
         * An encrypted licence is decrypted with the device-bound key and returned in a rebuilt
         * code that holds both the decrypted text as raw licence and the encrypted text. The
         * rebuilt code comes from the ten-argument constructor, so it has multipleOwnerSupported
         * false and no target package, generation key or flags. A decryption error becomes a 409
         * error carrying the owner info; any other exception fails the request.
         */
        private void handleCodeResult(ActivationCode activationCode) {

            try {
                final String encryptedLicence = activationCode.getEncryptedLicenceString();
                if (!StringUtils.isEmpty(encryptedLicence)) {
                    final String decryptedLicence = decryptPassword(encryptedLicence);
                    final ActivationCode activatedCode = new ActivationCode(
                            activationCode.getValue(),
                            null,
                            decryptedLicence,
                            encryptedLicence,
                            activationCode.getCreatedAt(),
                            activationCode.getExpiresAt(),
                            activationCode.getLastModified(),
                            activationCode.getUsageLimit(),
                            activationCode.getUsageCount(),
                            activationCode.getOwnerInfo());

                    notifySucceed(activatedCode);
                } else {
                    notifySucceed(activationCode);
                }
            } catch (SecurityManager.EncryptionException e) {
                notifyError(new ActivationException(HttpURLConnection.HTTP_CONFLICT, "Failed to decrypt the pin encrypted password", e.getMessage(), activationCode.getOwnerInfo()));
            } catch (Exception e) {
                notifyFailed(e);
            }
        }

        /**
         * Reads the record once more after registration, for a code that has a licence duration
         * but no licence yet; the isRunning check makes a late answer after a timeout or cancel do
         * nothing. The timeout is posted after the listener is added.
         */
        private void registerListener(DatabaseReference reference) {
            reference.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    handler.removeCallbacksAndMessages(null);
                    if (isRunning()) {
                        try {
                            ActivationCode licence = ActivationCode.fromSnapshot(snapshot);
                            if (licence != null) {

                                onLicenceRetrieved(ActivationRequest.this, licence);
                            } else {
                                notifyFailed(new RuntimeException("The retrieved ActivationCode instance is Null"));
                            }

                        } catch (Exception e) {
                            notifyFailed(e);
                        }
                    }
                }

                @Override
                public void onCancelled(DatabaseError error) {
                    // A cancelled database read cancels the request, which activate passes on as a
                    // cancel of the deferred promise.
                    handler.removeCallbacksAndMessages(null);
                    cancel();
                }
            });
            if(timeoutMs !=null)
            handler.postDelayed(ActivationRequest.this::timeoutRegistration,timeoutMs);
        }
        
        
        /**
         * The key material interleaves the base identifier, the app package name and the device
         * id, so the result depends on all three; the encrypted licence written by encryptPassword
         * is decrypted here.
         */
        private String decryptPassword(String password) {
            byte[] enPass = SecurityManager.decrypt("quasatro-aes-1", TextScrambler.joinInterleaved(com.solrozo.qcm.engines.QcmMaker.getBaseIdentifier() , com.solrozo.qcm.engines.QcmMaker.getInstance().getPackageName() , DeviceRegistry.getInstance().getDeviceId()), password);
            return new String(enPass);
        }

        /**
         * Encrypts with the same device-bound key material as decryptPassword; validateAndActivate
         * uses it to store the licence of a single-owner code.
         */
        private String encryptPassword(String password) {
            byte[] decrypted = SecurityManager.encrypt("quasatro-aes-1", TextScrambler.joinInterleaved(com.solrozo.qcm.engines.QcmMaker.getBaseIdentifier(), com.solrozo.qcm.engines.QcmMaker.getInstance().getPackageName(), DeviceRegistry.getInstance().getDeviceId()), password);
            return new String(decrypted);
        }

        /**
         * Posted by registerListener; fires when the second read has not answered within
         * timeoutMs.
         */
        private void timeoutRegistration() {
            notifyFailed(new TimeoutException("The request has made too many time. started-at" + getStartedAt()+", ended at:"+System.currentTimeMillis()+", timeout="+timeoutMs));
        }
        
        /**
         * Checks the code against this app and device, works out the licence to keep, applies
         * usage and expiry rules and writes the record back. Usage and expiry errors are not
         * reported at once: the record is still written, and the error is raised from
         * onRegistrationResult after the write. Any exception thrown along the way fails the
         * request.
         */
        private void validateAndActivate(Context context, DatabaseReference reference, ActivationCode activationCode, DeviceInfo deviceInfo) {
            try {
                // Check that the code targets this app
                if (context != null && activationCode.targetAppPackageName != null && !Objects.equals(activationCode.targetAppPackageName, context.getPackageName()))
                    notifyError(new ActivationException(HttpURLConnection.HTTP_FORBIDDEN, "Forbidden", "The target app package for this code miss match. expected=" + activationCode.targetAppPackageName + ", found was: " + context.getPackageName(), activationCode));
                else {

                    // Seed and encrypted licence are read before any change, because
                    // applyRawLicence below clears both fields on the object.
                    String seedPassword = activationCode.getSeedLicenceString();
                    String encryptedPassword = activationCode.getEncryptedLicenceString();
                    // Taken before withOwner can set an owner, so it reflects the stored record.
                    boolean isOwnPin = activationCode.isOwned();

                    boolean arePinCodeComplete = !StringUtils.isEmpty(seedPassword);
                    // Like the owner flag, this keeps the stored state; after the seed branch
                    // applies a raw licence, isEncrypted would read false.
                    boolean isPinCodeMultipleOwner = activationCode.isEncrypted();
                    // One cipher with a fixed key serves both the reading of seed and
                    // signature-encrypted licences and the write-back of the signature-encrypted
                    // copy.
                    StringCipher hasher = new StringCipher(decodeObfuscated("GcWNtX2x5pY2VuDY2VfAc23R2vc1m6U="));
                    if (arePinCodeComplete) {
                        Map<String, Object> initial = activationCode.toMap();
                        // A zero flags value is left out of the key, matching getSignature, which
                        // also skips a zero flags value.
                        if (Objects.equals(initial.get("flags"), 0)) {
                            initial.remove("flags");
                        }

                        // The seed is read with the sorted values of the other fields joined together
                        String candidate = hasher.decrypt(seedPassword, initial.values()
                                .stream()
                                .filter(val -> val != null && !Objects.equals(seedPassword, val))
                                .map(val -> "" + val)
                                .sorted()
                                .reduce("", (a, b) -> a + b));
                        // Joined values are sorted as strings, so the field order does not matter.
                        // Example: other values "X9", 1000 and 3 become "1000", "3", "X9" and join
                        // to "10003X9".
                        if (StringUtils.isEmpty(candidate)) {
                            notifyError(new ActivationException(HttpURLConnection.HTTP_BAD_GATEWAY, "Invalid response",
                                    "The retrieved activationCode information is invalid. unable to retrieve an uncorrupted licenceString",
                                    activationCode));
                        }

                        // The decrypted seed, after decodeScrambled, is the JSON of an
                        // Entitlement.
                        Entitlement entitlement = Entitlement.fromJson(TextScrambler.decodeScrambled(candidate));

                        // The entitlement is rebuilt with the database server time as its creation
                        // time and the same duration in milliseconds, so its period starts at this
                        // activation and not when the code was made.
                        final long now = reference.getRepo().getServerTime();
                        Entitlement entitlement2 = entitlement.toBuilder().withCreatedTime(now).setDuration(entitlement.getDuration(TimeUnit.MILLISECONDS)).build();
                        // Newlines are stripped, and the holder is read back after the "stc_ecd"
                        // dispatch, so the value it holds at that point becomes the raw licence.
                        ParcelableValueHolder holder = new ParcelableValueHolder(entitlement2.toString().replaceAll("\n",""));
                        EventBus.getInstance().dispatch("stc_ecd", new Object[]{holder});
                        // Applying a non-null raw licence clears the seed and encrypted forms, so
                        // the encrypted branch below is then skipped.
                        ActivationCode.applyRawLicence(activationCode, (String) holder.getValue());
                    }

                    // Only for unowned codes: an owned code's encrypted licence was written with
                    // the device-bound key and is decrypted later by handleCodeResult.
                    if (activationCode.isEncrypted() && !isOwnPin) {
                        // This pin code is encrypted, decrypt it with the code signature
                        ActivationCode.applyRawLicence(activationCode, hasher.decrypt(encryptedPassword, activationCode.getSignature()));
                    }
                    ActivationException exception = null;
                    // For single-owner codes: a different device hash is a 409 conflict that
                    // returns before any write. With no owner, or an owner from the same package,
                    // this device becomes the owner. An owner from another package is kept as it
                    // is.
                    if (!activationCode.isMultipleOwnerSupported()) {
                        if (isOwnPin && !Objects.equals(activationCode.getOwnerInfo().getDeviceIdHash(), deviceInfo.getDeviceIdHash())) {
                            // This is someone else pin Code
                            notifyError(new ActivationException(HttpURLConnection.HTTP_CONFLICT, "Conflict", "This pin code is already owned by someone else", activationCode.getOwnerInfo()));
                            return;
                        } else if (activationCode.ownerInfo == null || Objects.equals(activationCode.ownerInfo.appPackageName, deviceInfo.appPackageName)) {
                            activationCode.withOwner(deviceInfo);
                        }
                    }

                    // A single-owner code's raw licence is stored encrypted with the device-bound
                    // key; a non-null result also clears the raw licence, so the first update
                    // branch below is not taken.
                    if (!activationCode.isEncrypted() && activationCode.hasRawLicence() && !activationCode.isMultipleOwnerSupported()) {
                        activationCode.withEncryptedLicence(encryptPassword(activationCode.getRawLicenceString()));
                    }

                    // Example: limit 3 and count 2 gives 3 > 3, which is allowed; count 3 gives 4
                    // > 3, a 429 error, and the licences are cleared. A null limit means no limit.
                    if (activationCode.getUsageLimit() != null && activationCode.getUsageCount() + 1 > activationCode.getUsageLimit()) {
                        exception = new ActivationException(429, "Too Many Requests", "The amount of request for this pin code is reached", activationCode);
                        activationCode.clearLicences();
                    }
                    // Compared with the device clock; when both checks fail, the expiry error
                    // replaces the usage error because it is assigned last.
                    if (activationCode.isExpired()) {
                        exception = new ActivationException(HttpURLConnection.HTTP_GONE, "Gone", "The pin code you have reached is now expired", activationCode);
                        activationCode.clearLicences();
                    }
                    // The count goes up even when an error was recorded above, and the higher
                    // count is written back.
                    activationCode.incrementUsage();
                    Map<String, Object> updates;
                    // With a raw licence from a seed, a copy is written whose licence is encrypted
                    // with the signature key, while this object keeps the raw licence for the
                    // reply.
                    if (arePinCodeComplete && activationCode.hasRawLicence()) {
                        ActivationCode copy = activationCode.copy();
                        copy.withEncryptedLicence(hasher.encrypt(activationCode.getRawLicenceString(), activationCode.getSignature()));
                        updates = copy.toMap();
                    } else if (isPinCodeMultipleOwner && activationCode.isMultipleOwnerSupported()) {
                        // A stored encrypted licence of a multi-owner code is written back through
                        // a copy with its licences cleared and the filtered map form, leaving this
                        // object's licence for the reply.
                        updates = activationCode.copy().clearLicences().toMapFiltered(true);
                    } else {
                        updates = activationCode.toMap();
                    }

                    // Copied into an effectively final local so the completion lambda can use it.
                    ActivationException finalException = exception;
                    reference.updateChildren(updates, (error, ref) -> {
                        onRegistrationResult(finalException, activationCode, reference, error, ref);
                    });
                    // Covers the wait for updateChildren to complete; onRegistrationResult clears
                    // it.
                    if(timeoutMs != null){
                        handler.postDelayed(ActivationRequest.this::timeoutValidation,timeoutMs);
                    }
                }
            } catch (Exception exception) {
                notifyFailed(exception);
            }
        }

        /**
         * Decides the outcome in this order: database error, then the usage or expiry error, then
         * a licence held by the code, then a licence duration, which triggers a second read.
         * Example: a code with no licence and a duration of 86400000 ms is read again through
         * registerListener.
         */
        private void onRegistrationResult(
                ActivationException exception,
                ActivationCode activationCode, DatabaseReference reference, DatabaseError databaseError, DatabaseReference ref) {
            handler.removeCallbacksAndMessages(null);
            if (databaseError != null) {
                notifyError(new ActivationException(databaseError));
            }else if(exception!=null){
                notifyError(exception);
            }else if (activationCode.hasLicence() ) {
                handleCodeResult(activationCode);
            }else {
                if(activationCode.getLicenceDuration()!=null) {
                    // Listen for the licence data of this code
                    registerListener(reference);
                }else{
                    notifyError(new ActivationException(HttpURLConnection.HTTP_BAD_GATEWAY, "Invalid response",
                            "The retrieved activationCode information is invalid. There is neither licenceString nor licenceDuration found for the submitted code",
                            activationCode));
                }
            }
        }

        /**
         * Posted by validateAndActivate; fires when the write has not completed within timeoutMs.
         */
        private void timeoutValidation() {
            notifyFailed(new TimeoutException("The request has made too many time. started-at" + getStartedAt()+", ended at:"+System.currentTimeMillis()+", timeout="+timeoutMs));
        }

        /**
         * Posted by onExecute; fires when the first read has not answered within timeoutMs.
         */
        private void timeoutLookup() {
            notifyFailed(new TimeoutException("The request has made too many time. started-at" + getStartedAt()+", ended at:"+System.currentTimeMillis()+", timeout="+timeoutMs));
        }

        @Override
        protected void onExecute(PromiseArgs args) throws SocketException {
            FirebaseDatabase database = (FirebaseDatabase) args.get(0);
            String ref = args.getString(1);
            DeviceInfo deviceInfo = (DeviceInfo) args.get(2);
            timeoutMs = (Long) args.get(3);
            Context context = (Context) args.get(4);
            if (!DeviceChecks.isNetworkAvailable(context)) {
                throw new SocketException("The remote licence server is un reachable");
            }
            // Each code lives at codeRegistry/codes/<ref>, and the same reference is later used
            // for the write and the second read.
            DatabaseReference reference = database.getReference("codeRegistry").child("codes").child(ref);
            reference.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    handler.removeCallbacksAndMessages(null);
                    if (isRunning()) {
                        try {
                            if (snapshot.exists()) {
                                ActivationCode activationCode = ActivationCode.fromSnapshot(snapshot);
                                if (activationCode != null) {
                                    onCodeFound(ActivationRequest.this, context, reference, activationCode, deviceInfo);
                                } else {
                                    notifyFailed(new RuntimeException("The retrieved ActivationCode instance is Null"));
                                }
                            } else {
                                // A missing record is a 404 error whose payload is the requested
                                // ref.
                                notifyError(new ActivationException(HttpURLConnection.HTTP_NOT_FOUND, "Not found", "The given pin code doesn't exists", ref));
                            }
                        } catch (Exception e) {
                            notifyFailed(e);
                        }
                    }
                }

                @Override
                public void onCancelled(DatabaseError error) {
                    handler.removeCallbacksAndMessages(null);
                    cancel();
                }
            });
            if (timeoutMs != null) {
                handler.postDelayed(ActivationRequest.this::timeoutLookup, timeoutMs);
            }
        }
    }

    /**
     * Builds an ActivationCode through its full constructor; fields without a setter stay null, 0
     * or false. createdAt is a long, so it is never null and is stored as given: 0 unless
     * setCreatedAt is called, never the current time.
     */
    public static class ActivationCodeBuilder{
        String value;
        String seedLicenceString;
        String rawLicenceString;
        String encryptedLicenceString;
        long createdAt;
        Long expiresAt;
        Long lastModified;
        Integer usageLimit;
        int usageCount;
        DeviceInfo ownerInfo;
        /**
         * Defaults to false here, while the ActivationCode field defaults to true.
         */
        boolean multipleOwnerSupported = false;
        String targetAppPackageName;
        String generationKey;
        Integer flags;

        public ActivationCode build(){
            return new ActivationCode(value,seedLicenceString,rawLicenceString,encryptedLicenceString,createdAt,expiresAt,lastModified,usageLimit,usageCount,ownerInfo,multipleOwnerSupported,targetAppPackageName,generationKey,flags);
        }

        public ActivationCodeBuilder setCreatedAt(long createdAt) {
            this.createdAt = createdAt;
            return this;
        }

        public ActivationCodeBuilder setEncryptedLicence(String encryptedLicenceString) {
            this.encryptedLicenceString = encryptedLicenceString;
            return this;
        }

        public ActivationCodeBuilder setExpiresAt(Long expiredAt) {
            this.expiresAt = expiredAt;
            return this;
        }

        public ActivationCodeBuilder setGenerationKey(String generationKey) {
            this.generationKey = generationKey;
            return this;
        }

        public ActivationCodeBuilder setRawLicence(String rawLicenceString) {
            this.rawLicenceString = rawLicenceString;
            return this;
        }

        public ActivationCodeBuilder setSeedLicence(String seedLicenceString) {
            this.seedLicenceString = seedLicenceString;
            return this;
        }

        public ActivationCodeBuilder setUsageCount(int usageCount) {
            this.usageCount = usageCount;
            return this;
        }

        public ActivationCodeBuilder setValue(String value) {
            this.value = value;
            return this;
        }
    }

    /**
     * One pass code record as stored in the registry and as passed between request stages; the
     * licence can be held raw, as a seed, or encrypted with either the signature key or the
     * device-bound key.
     */
    public static class ActivationCode implements JSONable, Mappable{
        public static final int FLAG_MULTIPLE_OWNER_SUPPORTED = 1;
        public static final int FLAG_SHOULD_NOTIFY_USAGE_LEFT = 2;
        String value;
        String seedLicenceString;
        String rawLicenceString;
        String encryptedLicenceString;
        long createdAt;
        Long expiresAt;
        Long lastModified;
        Integer usageLimit;
        int usageCount;
        /**
         * A value of 0 is treated as absent both by getSignature and by the seed key in
         * validateAndActivate.
         */
        Integer flags = 0;
        DeviceInfo ownerInfo;
        /**
         * True only for an instance made by the no-argument constructor; the other constructors
         * take it as an argument, and the ten-argument one passes false.
         */
        boolean multipleOwnerSupported = true;
        String targetAppPackageName;
        String generationKey;
        /**
         * Both are caches computed on first use and dropped by resetState, so any change made
         * through the licence or owner setters forces a new computation.
         */
        volatile Long licenceDuration;
        volatile String signature;
        // How long the registry asks to wait before the code is tried again (a used-up code), as it writes it.
        String retryDelay;


        ActivationCode(){}
        public ActivationCode(
                String value,
                String seedLicenceString,
                String rawLicenceString,
                String encryptedLicenceString,
                Long createdAt,
                Long expiredAt,
                Long lastModified,
                Integer usageLimit,
                int usageCount,
                DeviceInfo ownerInfo) {
            // Each shorter constructor fills the remaining arguments with false or null down to
            // the full constructor.
            this(value,seedLicenceString,rawLicenceString,encryptedLicenceString,createdAt,expiredAt,lastModified,usageLimit,usageCount,ownerInfo,false);
        }

        public ActivationCode(
                String value,
                String seedLicenceString,
                String rawLicenceString,
                String encryptedLicenceString,
                Long createdAt,
                Long expiredAt,
                Long lastModified,
                Integer usageLimit,
                int usageCount,
                DeviceInfo ownerInfo,
                boolean multipleOwnerSupported) {
            this(value,seedLicenceString,rawLicenceString,encryptedLicenceString,createdAt,expiredAt,lastModified,usageLimit,usageCount,ownerInfo,multipleOwnerSupported,null);
        }

        public ActivationCode(
                String value,
                String seedLicenceString,
                String rawLicenceString,
                String encryptedLicenceString,
                Long createdAt,
                Long expiredAt,
                Long lastModified,
                Integer usageLimit,
                int usageCount,
                DeviceInfo ownerInfo,
                boolean multipleOwnerSupported,
                String targetAppPackageName) {
            this(value,seedLicenceString,rawLicenceString,encryptedLicenceString,createdAt,expiredAt,lastModified,usageLimit,usageCount,ownerInfo,multipleOwnerSupported,targetAppPackageName,null);
        }
        public ActivationCode(
                String value,
                String seedLicenceString,
                String rawLicenceString,
                String encryptedLicenceString,
                Long createdAt,
                Long expiredAt,
                Long lastModified,
                Integer usageLimit,
                int usageCount,
                DeviceInfo ownerInfo,
                boolean multipleOwnerSupported,
                String targetAppPackageName,
                String generationKey) {
            this(value,seedLicenceString,rawLicenceString,encryptedLicenceString,createdAt,expiredAt,lastModified,usageLimit,usageCount,ownerInfo,multipleOwnerSupported,targetAppPackageName,generationKey,null);
        }
        public ActivationCode(
                String value,
                String seedLicenceString,
                String rawLicenceString,
                String encryptedLicenceString,
                Long createdAt,
                Long expiredAt,
                Long lastModified,
                Integer usageLimit,
                int usageCount,
                DeviceInfo ownerInfo,
                boolean multipleOwnerSupported,
                String targetAppPackageName,
                String generationKey,Integer flags) {
            this.value = value;
            this.seedLicenceString = seedLicenceString;
            this.rawLicenceString = rawLicenceString;
            this.encryptedLicenceString = encryptedLicenceString;
            // A null creation time is replaced with the current device time.
            this.createdAt = ((createdAt == null) ? System.currentTimeMillis() : createdAt);
            this.expiresAt = expiredAt;
            this.lastModified = lastModified;
            this.usageLimit = usageLimit;
            this.usageCount = usageCount;
            this.ownerInfo = ownerInfo;
            this.multipleOwnerSupported = multipleOwnerSupported;
            this.targetAppPackageName = targetAppPackageName;
            this.generationKey = generationKey;
            this.flags = flags;

        }

        /**
         * Called by each setter so the cached duration and signature are recomputed and
         * lastModified shows the local change.
         */
        private void resetState() {
            this.licenceDuration = null;
            this.signature = null;
            this.lastModified = System.currentTimeMillis();
        }
        /**
         * A null raw licence leaves the seed and encrypted forms in place.
         */
        private ActivationCode updateRawLicence(String rawLicenceString) {
            this.rawLicenceString = rawLicenceString;
            if (rawLicenceString!=null) {
                this.encryptedLicenceString = null;
                this.seedLicenceString = null;
            }
            resetState();
            return this;
        }

        static ActivationCode applyRawLicence(ActivationCode activationCode, String rawLicence) {
            return activationCode.updateRawLicence(rawLicence);
        }

        /**
         * Converts the snapshot's map to JSON and back, so field names in the database must match
         * the field names here.
         */
        static ActivationCode fromSnapshot(DataSnapshot snapshot) {
            Map map = (Map)snapshot.getValue();
            JsonConverter converter = new JsonConverter();
            return converter.deserialize(converter.serialize(map), ActivationCode.class);
        }

        public int incrementUsage() {
            return ++usageCount;
        }

        /**
         * Strictly after expiresAt by the device clock; a null expiry never expires.
         */
        public boolean isExpired() {
            return (expiresAt != null) && (System.currentTimeMillis() > expiresAt);
        }

        public boolean isMultipleOwnerSupported() {
            return multipleOwnerSupported;
        }

        public ActivationCode withEncryptedLicence(String encryptedLicence) {
            this.encryptedLicenceString = encryptedLicence;
            if (encryptedLicence!=null) {
                this.rawLicenceString = null;
                this.seedLicenceString = null;
            }
            resetState();
            return this;
        }

        public ActivationCode withOwner(DeviceInfo deviceInfo) {
            this.ownerInfo = deviceInfo;
            resetState();
            return this;
        }


        public Map<String, Object> toMapFiltered(boolean filter) {

            try {
                // The last argument is the negation of filter, so toMapFiltered(true) passes
                // false.
                return MapConverter.toMap(this, true, null, !filter);
            }catch (Exception e){
                return new HashMap<>();
            }
        }
        /**
         * Cached duration and signature are not copied; the copy computes them again when asked.
         */
        public ActivationCode copy(){
            return new ActivationCode(
             value
            ,seedLicenceString
            , rawLicenceString
            , encryptedLicenceString
            , createdAt
            ,expiresAt
            ,lastModified
            , usageLimit
            , usageCount
            ,ownerInfo
            ,multipleOwnerSupported
            ,targetAppPackageName
            ,generationKey);
        }

        /**
         * Returns this so the call can be chained, as in the multi-owner update.
         */
        public ActivationCode clearLicences() {
            this.seedLicenceString = null;
            this.rawLicenceString = null;
            this.encryptedLicenceString = null;
            resetState();
            return this;
        }

        public Entitlement parseLicence() {
            if(StringUtils.isEmpty(rawLicenceString)){
                return null;
            }
            String entitlementString = decodeObfuscated(rawLicenceString);
            if(StringUtils.isEmpty(entitlementString)){
                return null;
            }else {
                return Entitlement.fromJson(entitlementString);
            }
        }

        public String getRetryDelay() {
            return retryDelay;
        }

        public long getCreatedAt() {
            return createdAt;
        }

        public String getEncryptedLicenceString() {
            return encryptedLicenceString;
        }

        public Date getExpiryDate() {
            return expiresAt == null ? null : new Date(expiresAt);
        }

        public Long getExpiresAt() {
            return expiresAt;
        }

        public Long getLastModified() {
            return lastModified;
        }

        /**
         * Returns null while the code holds no raw licence; onRegistrationResult uses that null to
         * report a 502 instead of reading again.
         */
        public Long getLicenceDuration() {
            if(licenceDuration == null) {
                Entitlement licence = parseLicence();
                if(licence != null){
                    licenceDuration = licence.getDurationMillis();
                }
            }
            return licenceDuration;
        }

        public DeviceInfo getOwnerInfo() {
            return ownerInfo;
        }

        public String getRawLicenceString() {
            return rawLicenceString;
        }

        public String getSeedLicenceString() {
            return seedLicenceString;
        }

        /**
         * Joins the non-null identifying fields, sorts the single characters by char value and
         * caches the result until resetState. Example: value "AB", createdAt 12,
         * multipleOwnerSupported false and the rest null give "AB12false", then "12ABaefls", since
         * digits sort before capitals and capitals before lower case.
         */
        public String getSignature() {
            if(signature != null){
                return signature;
            }
            // The signature is the sorted characters of the code's identifying fields
            char[] chars = Arrays.asList(value,
                    createdAt,
                    expiresAt,
                    usageLimit,
                    multipleOwnerSupported,
                    targetAppPackageName,
                    generationKey,
                    flags != null && flags !=0 ? flags : null)
                    .stream()
                    .filter(Objects::nonNull)
                    .map((item) -> "" + item)
                    .reduce("", (a, b) -> a + b).toCharArray();
            ArrayList<String> list = new ArrayList<>();

            for (char aChar : chars) {
                list.add("" + aChar);
            }
            return signature = list.stream().sorted().reduce("", (a, b) -> a + b);
        }
        
        public String getTargetAppPackageName() {
            return targetAppPackageName;
        }

        public int getUsageCount() {
            return usageCount;
        }

        @Override
        public JSONObject toJson() throws JSONException {
            // Builds the JSON object from the serialized text of toString.
            return new JSONObject(toString());
        }

        @Override
        public Map toMap() {
            try {
                return MapConverter.toMap(this);
            }catch (Exception e){
                return new HashMap();
            }

        }

        @Override
        public String toString() {
            return new JsonConverter().serialize(this);
        }

        public Integer getUsageLimit() {
            return usageLimit;
        }

        public String getValue() {
            return value;
        }

        public boolean isEncrypted() {
            // An empty string counts as no encrypted licence, as it does in hasRawLicence.
            return !StringUtils.isEmpty(encryptedLicenceString);
        }
        public boolean hasLicence() {
            return isEncrypted() || hasRawLicence();
        }

        public boolean isOwned() {
            return ownerInfo != null;
        }

        public boolean hasRawLicence() {
            return !StringUtils.isEmpty(rawLicenceString);
        }
    }

    /**
     * Error of an activation stage. Its code is an HTTP-style status, or the Firebase error code
     * when built from a DatabaseError. The payload may be an ActivationCode, a DeviceInfo, the
     * requested ref String or the DatabaseError.
     */
    public static class ActivationException extends Exception{
        private final int code;
        private final String title;
        Object payload;
        ActivationException(DatabaseError databaseError){
            // The database message becomes getMessage, and the details fill the second text
            // argument.
            this(databaseError.getCode(), databaseError.getMessage(), databaseError.getDetails(), databaseError);
        }
        ActivationException(int code, String title,String message,Object payload){
            // getMessage returns the title argument, while the message argument is kept in the
            // title field.
            super(title);
            this.code = code;
            this.title = message;
            this.payload = payload;
        }

        public int getCode() {
            return code;
        }

        /**
         * Returns the payload when it is an instance of the requested type and null in every other
         * case, including a null payload.
         */
        public <T> T getPayloadAs(Class<T> tClass){
            try{
                if(payload == null){
                    return null;
                }else if(tClass.isAssignableFrom(payload.getClass())){
                    return (T) payload;
                }
            }catch (Exception ignored) {}
            return null;
        }
    }
}
