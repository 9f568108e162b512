/*
 * Process-wide singleton that initialises a named FirebaseApp and database for licence activation
 * and starts ActivationRequests against them. The first getInstance(Application, …) call creates
 * the instance, and later calls ignore their arguments; getInstance() returns null until then.
 * activate fills in owner info from the device's Build fields. activateWithOwner adds a 30-second
 * timeout. activateWithTimeout submits the request to the alias's executor under the key string,
 * so a second call for a key already being activated gets the running request back.
 */
package app.keystore;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

import android.app.Application;
import android.content.Context;
import android.os.Build;

import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.utils.TextScrambler;
import com.google.firebase.database.FirebaseDatabase;
import com.quasatro.qcm.keystore.core.PassCode;

import crypto.Hasher;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

import utils.StringUtils;

import processing.MemoryStore;
import processing.ProcessExecutor;

public class KeyStoreManager  {

    static KeyStoreManager instance;
    Context context;
    private String keyString;

    /**
     * Returns null or empty input unchanged. A letter is uppercased only when it is the first
     * letter after whitespace or at the start. Non-letters do not reset the flag, so "9abc def"
     * becomes "9Abc Def".
     */
    static String capitalizeWords(String str){
        if (StringUtils.isEmpty(str))
            return str;
        char[] arr = str.toCharArray();
        boolean capitalizeNext = true;

        String phrase = "";
        for (char c : arr) {
            if (capitalizeNext && Character.isLetter(c)) {
                phrase += Character.toUpperCase(c);
                capitalizeNext = false;
                continue;
            } else if (Character.isWhitespace(c)) {
                capitalizeNext = true;
            }
            phrase += c;
        }

        return phrase;
    }

    /**
     * The prefix test is case-sensitive. For manufacturer "Google" and model "Pixel 7", the result
     * is "Google Pixel 7": only the manufacturer part is capitalised here.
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

    FirebaseApp client;
    FirebaseDatabase database;

    /**
     * This name identifies both the FirebaseApp and the MemoryStore executor, which keeps them
     * apart from the default app and from other stores.
     */
    static String keyStoreAlias = "QcmKeyStore";


    public static KeyStoreManager getInstance(){
        return instance;
    }

    public static KeyStoreManager getInstance(Application application){
        return getInstance(application, QcmMaker.getBaseIdentifier());
    }

    /**
     * Only the first call's keyString is used, since later calls return the existing instance.
     */
    public static KeyStoreManager getInstance(Application application, String keyString){
        if(instance == null)
            instance = new KeyStoreManager(application, keyString);
        return instance;
    }

    private KeyStoreManager(Context context, String keyString) {
        this.context = context;

        // Firebase rejects a second initializeApp call with an already-used app name, so this
        // constructor must run at most once per process; the singleton check guarantees that.
        client = FirebaseApp.initializeApp(
                context,
                new FirebaseOptions.Builder()
                        .setApiKey(TextScrambler.decodeScrambled("BQU7k73GLE2CVFE3EELkkECXugNsbHNAI2TNAZId48YQvYXu68yNU6q00W0HBKE"))
                        .setProjectId(TextScrambler.decodeScrambled("8cWNta2V55c3RvcDmU="))
                        .setApplicationId(TextScrambler.decodeScrambled("2MT6o2MzQ58OTQ2ODQ1GOTg6YW59kcm9pZDo1HMjZkMzA27ZTU3MTlCkZDAII4ZjRhYzE3"))
                        .setDatabaseUrl(TextScrambler.decodeScrambled("HaHR0cHM66Ly9xY231rZFXlzdG92yZ3S5mFaXJlYmFFzZWlvGLmNvbQ=4="))
                        .build()
                ,
                keyStoreAlias
        );
        this.database = FirebaseDatabase.getInstance(client);

        // the key string is kept hashed, or scrambled when hashing fails
        try {
            this.keyString = Hasher.hash(keyString.getBytes());
        } catch (Exception e) {
            this.keyString = TextScrambler.encodeScrambled(keyString);
        }
    }

    /**
     * The argument is compared directly with the stored hashed or scrambled form, not with the
     * original key string. It needs getInstance() to have been created first.
     */
    public static boolean matchesKeyString(String keyString){
        return Objects.equals(keyString, KeyStoreManager.getInstance().keyString);
    }



    /**
     * The first field is this manager's hashed key string, followed by the display name from
     * getDeviceName, the Build values and the host app's package name.
     */
    private PassCode.OwnerInfo buildOwnerInfo(){
        return new PassCode.OwnerInfo(
                keyString,
                getDeviceName(),
                Build.BRAND,
                Build.MODEL,
                Build.MANUFACTURER,
                context.getPackageName()
        );
    }

    public ActivationRequest activate(String licenceKey, String keyString){
        return activateWithOwner(licenceKey, keyString, buildOwnerInfo());
    }

    public ActivationRequest activateWithOwner(String licenceKey, String keyString, PassCode.OwnerInfo ownerInfo){
        return activateWithTimeout(licenceKey, keyString, ownerInfo, TimeUnit.SECONDS.toMillis(30));
    }

    /**
     * timeout is in milliseconds, and null disables the request's timeouts. The returned request
     * may be one started earlier with different arguments. When no request is registered under the
     * key string, a fresh unnamed one is executed.
     */
    public ActivationRequest activateWithTimeout(String licenceKey, String keyString, PassCode.OwnerInfo ownerInfo, Long timeout){

        ActivationRequest activationAgent = new ActivationRequest();
        ProcessExecutor pc = MemoryStore.getInstance(keyStoreAlias).getExecutor();
        try {
            pc.executeNamed(keyString, activationAgent, database, licenceKey, keyString, ownerInfo,timeout, context);
        } catch (ProcessExecutor.ExecutorException e) {
            // a request for this key string may already be running: reuse it
            ActivationRequest running = (ActivationRequest) pc.getProcessAs(keyString, ActivationRequest.class);
            if(running == null) {
                activationAgent = (ActivationRequest) pc.execute(activationAgent, database, licenceKey, keyString, ownerInfo, timeout, context);
            } else {
                activationAgent = running;
            }
        }

        return activationAgent;
    }

}
