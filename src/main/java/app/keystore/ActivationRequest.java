/*
 * Reads one licence code record from the Firebase Realtime Database at
 * codeRegistry/<licenceKey>/<keyString>, validates and updates it, then settles the promise with a
 * PassCode or an ApiError. onExecute registers a single-value listener, and the fetched record
 * goes through continueActivation into processCode. processCode derives the raw key, checks
 * ownership, the usage limit and expiry, increments the usage count and writes the record back
 * with updateChildren. onRemoteResponse then saves the code, re-reads it through
 * waitForRemoteCode, or reports an error. One main-looper Handler holds the timeout for whichever
 * step is pending: each response clears it, and the next step posts a fresh one.
 */
package app.keystore;

import json.JsonConverter;

import app.io2.ParcelableValueHolder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.utils.TextScrambler;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.quasatro.core.security.SecurityManager;
import com.quasatro.qcm.keystore.core.PassCode;

import crypto.StringCipher;

import device.DeviceRegistry;

import java.net.SocketException;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeoutException;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import utils.StringUtils;
import device.DeviceChecks;

import events.EventBus;

import processing.Promise;

public class ActivationRequest extends Promise<PassCode> {

    /**
     * Posted callbacks run on the main thread. removeCallbacksAndMessages(null) clears everything
     * queued on this handler, which is how each stage cancels the previous stage's timeout.
     */
    Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Milliseconds, taken from argument 4. When it is null, no stage posts a timeout.
     */
    Long timeout;

    /**
     * Arguments are positional: 0 is the FirebaseDatabase, 1 the licence key, 2 the key string, 3
     * the requesting owner's info, 4 the timeout (a Long or null) and 5 a Context used only for
     * the network check.
     */
    @Override
    protected void onExecute(PromiseArgs args) throws SocketException {
        FirebaseDatabase database = (FirebaseDatabase) args.get(0);
        String licenceKey = args.getString(1);
        String keyString = args.getString(2);
        PassCode.OwnerInfo ownerInfo = (PassCode.OwnerInfo) args.get(3);
        timeout = (Long)args.get(4);
        // Without a network the method throws before any listener is registered, so no read and no
        // timeout are ever started.
        if(!DeviceChecks.isNetworkAvailable((Context)args.get(5)))
            throw new SocketException("The QcmKeyStore remote server is un reachable");

        final DatabaseReference reference = database.getReference("codeRegistry").child(licenceKey).child(keyString);

        reference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot aSnapshot) {
                // The record arrived, so the pending onRequestTimeout must not fire afterwards.
                handler.removeCallbacksAndMessages(null);
                // If the promise has already finished, for example because the timeout failed it,
                // the late result is ignored.
                if(isRunning()){
                    try {
                        // A value that is not a map makes the cast throw. The catch below reports
                        // that through notifyFailed, unlike domain problems, which go through
                        // notifyError as an ApiError.
                        Map<String,Object> map = (Map<String, Object>) aSnapshot.getValue();
                        JsonConverter converter = new JsonConverter();
                        PassCode passCode = (PassCode) converter.fromJson(converter.toJsonTree(map), PassCode.class);
                        if(passCode != null)
                            continueActivation(ActivationRequest.this, reference, passCode, ownerInfo);
                        else  notifyError(new ApiError(404, "Not found", "The retrieved PinCode instance is Null", keyString));
                    }

                    catch (Exception e){
                        notifyFailed(e);
                    }

                }

            }

            @Override
            public void onCancelled(DatabaseError error) {
                handler.removeCallbacksAndMessages(null);
                // A cancelled database read, such as one denied by rules, settles the promise as
                // cancelled rather than as an error.
                notifyCancelled();
            }
        });

        // With the default 30000 ms, onRequestTimeout runs 30 s later unless onDataChange or
        // onCancelled has cleared the handler first.
        if (timeout != null)
            handler.postDelayed(this::onRequestTimeout, timeout);
    }

    /**
     * The message carries the start time, the current time and the timeout, so the elapsed time
     * can be worked out from the log.
     */
    private void onRequestTimeout() {
        notifyFailed(new TimeoutException("The request has made too many time. started-at"+getStartedAt()+", ended at:"+ System.currentTimeMillis()+", timeout="+timeout));
    }

    /**
     * This is the same map-to-JSON-to-PassCode conversion as in onExecute's listener, reused when
     * the record is read a second time.
     */
    static PassCode parseSnapshot(DataSnapshot aSnapshot) {
        Map<String, Object> map = (Map<String, Object>) aSnapshot.getValue();
        JsonConverter c = new JsonConverter();
        return (PassCode) c.fromJson(c.toJsonTree(map), PassCode.class);
    }

    /**
     * The three flags are captured before any setter runs, so later branches see the record as it
     * was fetched and not after setOwnerInfo or setEncryptedKeyString changed it.
     */
    private void processCode(final DatabaseReference reference, final PassCode passCode, PassCode.OwnerInfo ownerInfo) {
        try {

            String seed = passCode.getSeedKeyString();
            String encryptedKey = passCode.getEncryptedKeyString();
            boolean hasOwner = passCode.hasOwner();
            boolean hasSeedString = !StringUtils.isEmpty(seed);
            boolean hasEncryptedKeyString = passCode.hasEncryptedKeyString();

            // The same cipher decrypts the seed here and encrypts the raw key in the reply written
            // further down.
            StringCipher xsecure = new StringCipher(TextScrambler.decodeScrambled("HcWNtX2tl4eV9zDdG9y8ZQ=="));
            if (hasSeedString) {

                // the seed is decrypted with the other values of the code, sorted and joined
                String signature = passCode.toMap().values().stream()
                        .filter((value) -> value != null && !Objects.equals(seed, value))
                        .map((value) -> value + "")
                        .sorted()
                        .reduce("", (reduction, string) -> reduction + string);

                // The joined string acts as the decryption key. For example, values {"b", 3, null,
                // seed} filter to ["b", "3"], sort to ["3", "b"] and join to "3b". If the result
                // is empty, a 504 Invalid response is reported.
                signature = xsecure.decrypt(seed, signature);
                if(StringUtils.isEmpty(signature)){
                    notifyError(new ApiError(
                            504,
                            "Invalid response",
                            "The retrieved activationCode information is invalid. unable to retrieve an uncorrupted licenceString",
                            passCode
                            )
                    );
                }


                // The decrypted text is unscrambled and dispatched on the event bus under
                // "stc_ecd". The raw key is then read back from the same holder after the
                // dispatch.
                ParcelableValueHolder decryptedKey = new ParcelableValueHolder(TextScrambler.decodeScrambled(signature));
                EventBus.getInstance().dispatch("stc_ecd", decryptedKey);
                passCode.setRawKeyString((String) decryptedKey.getValue());
            }

            // An unowned record with an encrypted key is decrypted using the code's own signature
            // as the key.
            if (passCode.hasEncryptedKeyString() && !hasOwner) {
                passCode.setRawKeyString(xsecure.decrypt(encryptedKey, passCode.getSignature()));
            }


            // Single-owner codes compare device-id hashes. A mismatch reports 409 and returns
            // before anything is written. A record with no owner is claimed by the requester.
            if (!passCode.isMultipleOwnerSupported()) {

                if (hasOwner && !Objects.equals(passCode.getOwnerInfo().getDeviceIdHash(), ownerInfo.getDeviceIdHash())) {
                    notifyError(new ApiError(
                            409,
                            "Conflict",
                            "This pin code is already owned by someone else",
                            passCode.getOwnerInfo()
                            )
                    );
                    return;
                }

                if (passCode.getOwnerInfo() == null) //new owner
                    passCode.setOwnerInfo(ownerInfo);

            }

            // A single-owner code that has only a raw key gets an encrypted key bound to this
            // device and app (see encryptKey). That value is then part of the map written back.
            if (!passCode.hasEncryptedKeyString() && passCode.hasRawKeyString()) {
                if ( !passCode.isMultipleOwnerSupported()) {
                    passCode.setEncryptedKeyString(encryptKey(passCode.getRawKeyString()));
                }

            }

            // qrr holds the error to report once the write completes. The limit is checked first.
            // For example, with limit 5, a count of 5 gives 6 > 5 and yields 429, while a count of
            // 4 passes. Expiry is checked second, so an expired code reports 410 even when the
            // limit was also reached. Both cases erase the key.
            ApiError qrr = null;
            if (passCode.getUsageLimit() != null) {
                if ((passCode.getUsageCount() + 1) > passCode.getUsageLimit().intValue()) {
                    qrr = new ApiError(
                            429,
                            "Too Many Requests",
                            "The amount of request for this pin code is reached",
                            passCode
                    );
                    passCode.eraseKey();
                }
            }

            if (passCode.isExpired()) {
                qrr = new ApiError(
                        410,
                        "Gone",
                        "The pin code you have reached is now expired",
                        passCode
                        );
                passCode.eraseKey();
            }
            // The count is incremented for rejected attempts too, and that value is written back.
            passCode.incrementUsageCount();

            Map<String, Object> map = null;
            // A seed-based code writes a copy whose encrypted key is the raw key encrypted with
            // the signature, so the local passCode keeps its raw key. A multi-owner code with an
            // encrypted key writes a copy with the key erased. Any other code writes its full map.
            if (hasSeedString && passCode.hasRawKeyString()) { //the raw key is sent back encrypted
                map = passCode.copy().setEncryptedKeyString(xsecure.encrypt(passCode.getRawKeyString(), passCode.getSignature())).toMap();
            } else if (hasEncryptedKeyString && passCode.isMultipleOwnerSupported())
                map = passCode.copy().eraseKey().toMap(true);
            else map = passCode.toMap();

            final ApiError finalQrr = qrr;
            // updateChildren merges only the keys in map under reference. Its completion decides
            // the outcome in onRemoteResponse.
            reference.updateChildren(map, (aError, updatedRef) ->
                    onRemoteResponse(finalQrr, passCode, reference, aError, updatedRef)
            );

            // A new timeout covers the write. onRemoteResponse clears it when the completion
            // arrives.
            if (timeout != null)
                handler.postDelayed(this::onActivationTimeout, timeout);

        } catch (Exception e) {
            notifyFailed(e);
        }
    }

    private void onActivationTimeout(){
        notifyFailed(new TimeoutException("The request has made too many time. started-at"+getStartedAt()+", ended at:"+ System.currentTimeMillis()+", timeout="+timeout));
    }

    /**
     * The password interleaves the base identifier, the app's package name and the device id.
     * decryptKey uses the same three inputs, so a key stored here decrypts only where all three
     * match. new String uses the platform default charset.
     */
    private String encryptKey(String rawKeyString) {
        final byte[] decodeImpl = SecurityManager.encrypt("quasatro-aes-1", TextScrambler.joinInterleaved(QcmMaker.getBaseIdentifier(), QcmMaker.getInstance().getPackageName(), DeviceRegistry.getInstance().getDeviceId()), rawKeyString);
        return new String(decodeImpl);
    }



    /**
     * The checks are ordered: a write error first, then the rejection recorded before the write
     * (429 or 410), then a code carrying a key string, which is saved. Next comes a code with an
     * attached key, which is re-read. Anything else is a 504. A rejection is therefore reported
     * only after the updated count has been written successfully.
     */
    private void onRemoteResponse(
            ApiError finalQrr,
            PassCode passCode,
            DatabaseReference reference,
            DatabaseError aError,
            DatabaseReference sRef
    ) {
        handler.removeCallbacksAndMessages(null);
        if (aError != null) {
            ApiError error = new ApiError(aError);
            notifyError(error);
        } else if (finalQrr != null) {
            notifyError(finalQrr);
        } else if (passCode.hasKeyString()) {
            saveCode(passCode);
        } else if (passCode.getAttachedKey() != null) {
            // listen for the code to be updated on the remote reference
            waitForRemoteCode(reference);
        } else {
            notifyError(new ApiError(
                            504,
                            "Invalid response",
                            "The retrieved activationCode information is invalid. " +
                                    "There is neither licenceString nor licenceDuration found for the submitted code",
                            passCode
                    )
            );
        }
    }

    /**
     * addListenerForSingleValueEvent delivers the node's current value once. A record that is null
     * after conversion fails the promise with a RuntimeException.
     */
    private void waitForRemoteCode(final DatabaseReference reference) {
        reference
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot aSnapshot) {
                        handler.removeCallbacksAndMessages(null);
                        if (isRunning()) {
                            try {
                                PassCode fetched = parseSnapshot(aSnapshot);
                                if (fetched != null) {
                                    saveCode(fetched);
                                } else notifyFailed(new RuntimeException("The retrieved PassCode instance is Null"));
                            } catch (Exception e) {
                                notifyFailed(e);
                            }
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                        handler.removeCallbacksAndMessages(null);
                        notifyCancelled();

                    }
                });

        // The same timeout length applies again, this time to the re-read.
        if (timeout != null)
            handler.postDelayed(this::onRegistrationTimeout, timeout);
    }

    private void onRegistrationTimeout() {
        notifyFailed(new TimeoutException("The request has made too many time. started-at"+getStartedAt()+", ended at:"+ System.currentTimeMillis()+", timeout="+timeout));
    }

    /**
     * With an encrypted key, the promise resolves with a new PassCode that carries the
     * device-bound decrypted raw key. Without one, it resolves with the record as is. A decryption
     * failure maps to 409 with the owner info as details, and any other exception fails the
     * promise.
     */
    private void saveCode(final PassCode passCode) {
        try {
            String key = passCode.getEncryptedKeyString();
            if(!StringUtils.isEmpty(key)){
                String rawKey = decryptKey(key);
                notifySucceed(new PassCode(
                        passCode.getValue(),
                        passCode.getSeedKeyString(),
                        rawKey,
                        key,
                        passCode.getCreatedAt(),
                        passCode.getExpiresAt(),
                        passCode.getLastModified(),
                        passCode.getFirstUseAt(),
                        passCode.getUsageLimit(),
                        passCode.getUsageCount(),
                        passCode.getOwnerInfo(),
                        passCode.isMultipleOwnerSupported(),
                        passCode.getGenerationKey()
                ));
            }
            else notifySucceed(passCode);
        } catch (SecurityManager.EncryptionException e) {
            notifyError(new ApiError(
                    409,
                    "Failed to decrypt the pin encrypted password",
                    e.getMessage(),
                    passCode.getOwnerInfo()
            ));
        }
        catch (Exception e){
            notifyFailed(e);
        }
    }

    /**
     * This is the inverse of encryptKey, with the same algorithm name and the same interleaved
     * password.
     */
    private String decryptKey(String encryptedKeyString) {
        final byte[] decodeImpl = SecurityManager.decrypt("quasatro-aes-1", TextScrambler.joinInterleaved(QcmMaker.getBaseIdentifier(), QcmMaker.getInstance().getPackageName(), DeviceRegistry.getInstance().getDeviceId()), encryptedKeyString);
        return new String(decodeImpl);
    }

    /**
     * Static bridge that lets the anonymous listener in onExecute call the private processCode of
     * the request it belongs to.
     */
    static void continueActivation(ActivationRequest request, DatabaseReference reference, PassCode code, PassCode.OwnerInfo owner) {
        request.processCode(reference,code, owner);

    }

    /**
     * The Exception message is the short title, such as "Conflict". reason holds the longer
     * explanation, statusCode an HTTP-style number, and details any object relevant to the
     * failure.
     */
    public static class ApiError extends Exception{

        Object details;
        private final String reason;
        private final int statusCode;

        /**
         * Wraps a database error: its code, message and details become the three fields, and the
         * DatabaseError itself becomes details.
         */
        ApiError(DatabaseError aError) {
            this(aError.getCode(), aError.getMessage(), aError.getDetails(), aError);
        }

        ApiError(int statusCode, String message, String reason, Object details) {
            super(message);
            this.statusCode = statusCode;
            this.reason = reason;
            this.details = details;
        }

        public int getStatusCode() {
            return statusCode;
        }

        /**
         * Returns null when details is absent or not assignable to type, and swallows any
         * exception, so callers only need to check for null.
         */
        public <D> D getDetailsAs(Class<D> type){
            try {
                if (details == null)
                    return null;
                if(type.isAssignableFrom(details.getClass()))
                    return type.cast(details);
            }
            catch (Exception e){

            }
            return null;
        }
    }
}
