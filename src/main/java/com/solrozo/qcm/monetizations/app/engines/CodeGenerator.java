/*
 * Generates batches of activation codes and records them in the Firebase "codeRegistry" node.
 * create submits a CodeGenerationTask to the executor of ActivationCodeManager's MemoryStore, and
 * onExecute reads the arguments back by position. Unless codes are supplied, the task first raises
 * the shared counter at codeRegistry/info/codeCount and derives one code from each newly reserved
 * number. It then builds one ActivationCode per code, carrying a seed, raw or encrypted licence,
 * and writes them all in a single updateChildren call. It succeeds with the built codes, or fails
 * on the first error.
 */
package com.solrozo.qcm.monetizations.app.engines;

import app.core.ResultCallback;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import com.solrozo.qcm.monetizations.core.Entitlement;
import com.solrozo.qcm.utils.TextScrambler;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import licensing.LicenceEncryptor;

import processing.MemoryStore;
import tasks.Task;

public abstract class CodeGenerator {
    /**
     * The argument order here must match the indexes read in onExecute: 0 database, 1 entitlement,
     * 2 endDate, 3 codeSize, 4 count, 5 registryCodes, 6 builder.
     */
    private static CodeGenerationTask newCodeTask(int count, Entitlement entitlement, Long endDate, Integer codeSize, List<String> registryCodes, ActivationCodeManager.ActivationCodeBuilder builder) {
        CodeGenerationTask task = new CodeGenerationTask();
        return (CodeGenerationTask) MemoryStore.getInstance(ActivationCodeManager.INSTANCE_NAME).getExecutor()
                .execute(task, ActivationCodeManager.getInstance().database, entitlement, endDate, codeSize, count, registryCodes, builder);
    }

    /**
     * Always passes null registry codes, so codes from create are derived from the registry
     * counter.
     */
    public static CodeGenerationTask create(int count, Entitlement entitlement, Long endDate, Integer codeSize, ActivationCodeManager.ActivationCodeBuilder builder) {
        return newCodeTask(count, entitlement, endDate, codeSize, null, builder);
    }

    public static class CodeGenerationTask extends Task {
        /**
         * One SecureRandom is shared by every task; pickRandom draws an index in [0,
         * values.length), so the array must not be empty.
         */
        private static final SecureRandom CODE_RANDOM = new SecureRandom();

        private static String pickRandom(String[] values) {
            return values[CODE_RANDOM.nextInt(values.length)];
        }

        /**
         * Completion of the batch write: a database error fails the task, otherwise it succeeds
         * with the list of built codes.
         */
        private void onRegistryWritten(List<ActivationCodeManager.ActivationCode> codeList, DatabaseError databaseError, DatabaseReference databaseReference) {
            if (databaseError != null) {
                notifyFailed(new ActivationCodeManager.ActivationException(databaseError));
            } else {
                notifySucceed(codeList);
            }
        }

        /**
         * "" + obj would give "null" for null, but the signature stream filters out nulls before
         * this is used.
         */
        private static String stringOf(Object obj) {
            return "" + obj;
        }

        private static String concat(String a, String b) {
            return a + b;
        }

        /**
         * The same builder is mutated and rebuilt for every code. Usage count and expiry are set
         * once for the whole batch, while value, creation time and licence fields are reset on
         * each pass.
         */
        private void generateAndStore(ActivationCodeManager.ActivationCodeBuilder builder, Long endDate, Entitlement entitlement, boolean unlimitedAccess, FirebaseDatabase database, List<String> codeList) {
            // Decided once from the builder's state before the loop, so the raw-licence choice
            // applies to every code in the batch.
            boolean withRawLicence = builder.rawLicenceString != null;
            builder.setUsageCount(0);
            // With a null endDate, the builder keeps whatever expiry it already had.
            if (endDate != null)
                builder.setExpiresAt(endDate);

            Map<String, Object> map = new HashMap<>();
            List<ActivationCodeManager.ActivationCode> mapCodeList = new ArrayList<>();

            LicenceEncryptor encryptor = new LicenceEncryptor();
            encryptor.setStoreName("qcm_licence_store");

            for (String code : codeList) {
                    try {
                        Entitlement.EntitlementBuilder entitlementBuilder =
                                entitlement.builder().put("passCode", code);
                        // When the entitlement has no orderId, each code gets its own, for example
                        // "A-CODE:" followed by the code.
                        if (!entitlement.getParams().containsKey("orderId"))
                            entitlementBuilder.put("orderId", "A-CODE:" + code);
                        // Newlines are removed so the entitlement text becomes one line before it
                        // is scrambled.
                        final String rawLicenceString = entitlementBuilder
                                .build().toString().replaceAll("\n", "");
                        final String content = TextScrambler.encodeScrambled(rawLicenceString);
                        builder.setValue(code);
                        builder.setCreatedAt(System.currentTimeMillis());
                        // Cleared on every pass so the previous code's seed is not carried into
                        // this code's build or signature.
                        builder.setSeedLicence(null);
                        if (unlimitedAccess) { //Activation code the unlimited licence
                            Map<String, Object> subMap = builder.build().toMap();
                            // A flags value equal to Integer 0 is dropped so it adds nothing to
                            // the signature; any other value, including a Long 0, stays.
                            if (Objects.equals(subMap.get("flags"), 0))
                                subMap.remove("flags");
                            // The signature is every non-null value as a string, sorted and
                            // joined, so it does not depend on map order; values "b", 10 and "a"
                            // give "10ab".
                            final String signature = subMap.values().stream()
                                    .filter(Objects::nonNull).map(CodeGenerationTask::stringOf)
                                    .sorted()
                                    .reduce("", CodeGenerationTask::concat);
                            builder.setSeedLicence(encryptor.encrypt(content, signature));
                        } else {
                            // With a raw licence, the scrambled content is stored as is; otherwise
                            // it is encrypted with the signature of the builder's current state.
                            if (withRawLicence)
                                builder.setRawLicence(content);
                            else
                                builder.setEncryptedLicence(
                                        encryptor.encrypt(content, builder.build().computeSignature())
                                );
                        }
                        ActivationCodeManager.ActivationCode item = builder.build();
                        mapCodeList.add(item);
                        map.put(item.value, item.toMap());
                    } catch (Exception e) {
                        e.printStackTrace();
                        notifyFailed(e);
                        return;
                    }
                }

            // All codes go to codes/<value> in one update. If two codes share a value, the later
            // map entry replaces the earlier one, while mapCodeList keeps both.
            database.getReference("codeRegistry").child("codes").updateChildren(map, (databaseError, databaseReference) -> onRegistryWritten(mapCodeList, databaseError, databaseReference));
        }

        /**
         * Scrambles the code number and pads it with random characters up to the given length.
         */
        static String encodeCode(long code, int length) {
            // The 36 symbols are the digits and the uppercase letters A–Z.
            String[] randoms = new String[]{
                    "0", "1", "2", "3", "4", "5", "6", "7", "8", "9",
                    "A", "B", "C", "D", "E", "F", "G", "H",
                    "I", "J", "K", "L", "M", "N", "O", "P",
                    "Q", "R", "S", "T", "U","V", "W", "X",
                    "Y", "Z"
            };

            final String s = TextScrambler.encodeScrambled("" + code);
            // pickRandom is called once here, so every "=" in the scrambled text is replaced by
            // the same random symbol.
            StringBuilder builder = new StringBuilder(s.replaceAll("=", pickRandom(randoms)));

            // Pads with random symbols up to length; a scrambled string that is already longer is
            // not shortened.
            while (builder.length() < length) {
                builder.append(pickRandom(randoms));
            }
            return builder.toString();
        }

        @Override
        protected void onExecute(Task.PromiseArgs args) {
            final FirebaseDatabase database = args.get(0);
            Entitlement entitlement = args.get(1);
            Long endDate = args.get(2, Long.class);
            // Missing arguments default to a code size of 4 and a count of 5.
            int codeSize = args.has(3) ? args.getInt(3) : 4;
            int count = args.has(4) ? args.getInt(4) : 5;
            List<String> registryCodes = (List<String>) (args.has(5) ? args.get(5) : null);
            ActivationCodeManager.ActivationCodeBuilder builder = args.has(6) ? args.getOrDefault(6, ActivationCodeManager.ActivationCodeBuilder.class, new ActivationCodeManager.ActivationCodeBuilder())
                    : new ActivationCodeManager.ActivationCodeBuilder();
            // A negative entitlement expiry marks unlimited access, which selects the seed-licence
            // path for every code.
            boolean unlimitedAccess = entitlement.expiresAt < 0;
            // Only zero is rejected; a negative count passes, lowers the stored counter and yields
            // an empty code list.
            if (count == 0)
                throw new IllegalArgumentException("The requestedCode count should be upper than 0");
            ResultCallback<List<String>> callback = codeList -> generateAndStore(builder, endDate, entitlement, unlimitedAccess, database, codeList);
            // Supplied registry codes skip the counter entirely; a null or empty list falls back
            // to fetching the counter.
            if (registryCodes != null && !registryCodes.isEmpty())
                callback.onResult(registryCodes);
            else
                fetchCodeCount(count, database, codeSize, callback);
        }

        private void fetchCodeCount(int requestedCount, FirebaseDatabase database, int codeSize, ResultCallback<List<String>> callback) {
            // Reads the counter once, writes back the increased value, and only then generates
            // codes from the new total.
            database.getReference("codeRegistry").child("info").child("codeCount").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    Object v = dataSnapshot.getValue();
                    // the ternary promotes both branches to long, so the count is always a Long
                    Object newCount = v instanceof Number
                            ? ((Long) v) + requestedCount
                            : requestedCount;
                    Map<String, Object> map = new HashMap<>();
                    map.put("codeCount", newCount);
                    database.getReference("codeRegistry").child("info")
                            .updateChildren(map, (databaseError, databaseReference) ->
                                    generateCodes(requestedCount, newCount, codeSize, callback, databaseError, databaseReference));
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    // A cancelled read fails the task before any counter update or code
                    // generation.
                    notifyFailed(new ActivationCodeManager.ActivationException(databaseError));
                }

                // Codes count down from the new total: with 10 stored and 3 requested, newCount is
                // 13 and codes are encoded from 13, 12 and 11.
                private void generateCodes(int requestedCount, Object newCount, int codeSize, ResultCallback<List<String>> callback, DatabaseError databaseError, DatabaseReference databaseReference2) {
                    List<String> codes = new ArrayList<>();
                    for (int i = 0; i < requestedCount; i++) {
                        final String code = encodeCode((Long) newCount - i, codeSize);
                        codes.add(code);
                    }
                    if (callback != null)
                        callback.onResult(codes);
                }
            });
        }
    }
}
