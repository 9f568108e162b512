/*
 * Static helpers for Android integration: resolving resource IDs and installed packages, turning
 * package URIs into shareable, openable or readable paths, launching folder viewers, other apps or
 * the store, pinning launcher shortcuts for a package, and parsing period strings into
 * year/month/day triplets. The path helpers build on each other: getDisplayPath resolves a URI to
 * a disk path or a provider label, toDisplayPath relabels storage roots, and the link-HTML
 * builders wrap that result in an anchor. Folder opening tries a chooser, then a folder viewer
 * intent, then a bare chooser. The only static field is the immutable period pattern, so calls
 * share no mutable state beyond the DataManager and QcmMaker singletons they use.
 */
package com.solrozo.qcm.utils;

import device.DeviceChecks;

import data.DataManager;

import app.io2.DocumentFileUtils;
import app.io2.Triplet;
import app.io2.UriUtils;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;

import androidx.core.content.FileProvider;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import app.feedback.WorkspaceStorage;
import app.resources3.LayoutIds;
import app.resources3.StringResources;

import com.android.quasatro.core.uis.views.ToastUtils;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.monetizations.core.SecureStore;
import com.quasatro.core.io.QPackage;

import document.DocumentRef;

import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import device.DeviceUtils;
import utils.StringUtils;

import images.ImageLoader;

import callbacks.ResultCallback2;

import com.google.android.gms.common.GoogleApiAvailabilityLight;

public abstract class AppLinkUtils {

    /**
     * Accepts "pkg.R.type.name" or "R.type.name"; the split on an optional dot before "R." gives,
     * for "com.x.R.drawable.icon", the package "com.x" and "drawable.icon", while "R.string.title"
     * gives an empty package, which is replaced by the context's own package.
     */
    public static int getResourceId(Context parent, String resourceName) {
        String[] pkgAndType = resourceName.split("\\.?R\\.");

        String packageName = pkgAndType[0];
        String[] typeAndName = pkgAndType[1].split("\\.");

        String type = typeAndName[0];
        String name = typeAndName[1];

        int resId = findResourceId(parent, (TextUtils.isEmpty(packageName)) ? parent.getPackageName() : packageName, type, name);

        return resId;
    }

    /**
     * Returns whatever getIdentifier returns (0 when nothing matches); -1 appears only if the
     * lookup itself throws.
     */
    public static int findResourceId(Context parent, String packageName, String type, String name) {
        int resId;

        try {
            resId = parent.getResources().getIdentifier(name, type, packageName);
        } catch (Exception e) {
            e.printStackTrace();
            resId = -1;
        }

        return resId;
    }

    /**
     * Takes the last path element and, if asked, drops a trailing ".qcm" in any letter case, so
     * "/docs/Quiz.QCM" becomes "Quiz"; null when the URI or its path is null.
     */
    public static String getFileNameFromUri(Uri uri, boolean stripExtension) {
        if (uri != null && uri.getPath() != null) {
            String name = new File(uri.getPath()).getName();
            return stripExtension?name.replaceAll("(?i)\\" + ".qcm$", ""):name;
        }
        return null;
    }

    public static String getFileNameFromUriString(String deprecatedFileUri, boolean stripExtension) {
        if (!StringUtils.isEmpty(deprecatedFileUri))
            return getFileNameFromUri(Uri.parse(deprecatedFileUri), stripExtension);
        return null;
    }

    /**
     * Compares the last computed signatures index by index, so the same packages in another order
     * count as changed. Either list null counts as changed, and so does an empty first list, even
     * when the second is empty too.
     */
    public static boolean hasSignatureChanged(List<QPackage> pi1, List<QPackage> qPackages) {
        if (pi1 == null || qPackages == null)
            return true;

        if (pi1 == qPackages)
            return false;

        if (pi1.size() == 0 || pi1.size() != qPackages.size())
            return true;

        for (int i = 0; i < pi1.size(); i++) {
            if (!Objects.equals(pi1.get(i).getSummary().getLastComputedSignature(), qPackages.get(i).getSummary().getLastComputedSignature()))
                return true;
        }
        return false;
    }

    /**
     * Sums the hash codes of the signatures, so the result ignores order and wraps on int
     * overflow.
     */
    public static int hashSignatures(List<QPackage> files) {
        int sign = 0;
        for (int i = 0; i < files.size(); i++) {
            sign += files.get(i).getSummary().getLastComputedSignature().hashCode();
        }
        return sign;
    }


    public static boolean hasProviderForUri(Context context, Uri uri) {
        return findInstalledPackageByPrefix(context, uri.getAuthority()) != null;
    }

    /**
     * Upper-cases the code returned by DeviceUtils, so lower-case input like "fr" matches; no code
     * gives false.
     */
    public static boolean isInEuropeanUnion(Context context) {
        String country = DeviceUtils.getCountryCode(context);
        return country == null ? false : Arrays.asList(
                "BE",    //Belgium
                "GR",    //Greece
                "LT",    //Lithuania
                "PT",    //Portugal
                "BG",    //Bulgaria
                "ES",    //Spain
                "LU",    //Luxembourg
                "RO",    //Romania
                "CZ",    //Czechia
                "FR",    //France
                "HU",    //Hungary
                "SI",    //Slovenia
                "DK",    //Denmark
                "HR",    //Croatia
                "MT",    //Malta
                "SK",    //Slovakia
                "DE",    //Germany
                "IT",    //Italy
                "NL",    //Netherlands
                "FI",    //Finland
                "EE",    //Estonia
                "CY",    //Cyprus
                "AT",    //Austria
                "SE",    //Sweden
                "IE",    //Ireland
                "LV",    //Latvia
                "PL",    //Poland
                "GB",    //United Kingdom
                "CH",    //Switzerland
                "NO",    //Norway
                "IS",    //Iceland
                "LI"    //Liechtenstein
        ).contains(country.toUpperCase());
    }

    /**
     * Prefers the SIM country and falls back to the network country only on non-CDMA phones;
     * either must be exactly two letters, and the result is lower-cased. Any exception or missing
     * value yields null.
     */
    public static String getCountryCode(Context context) {
        try {
            TelephonyManager teleMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String sim = teleMgr.getSimCountryIso();

            if (sim != null && sim.length() == 2) {
                return sim.toLowerCase();
            }

            if (teleMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
                String network = teleMgr.getNetworkCountryIso();

                if (network != null && network.length() == 2) {
                    return network.toLowerCase();
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Checks for a launcher activity in the Play Store package rather than only the package, so an
     * installed but disabled store counts as absent.
     */
    public static boolean isPlayStoreInstalled(Context context) {
        final Intent marketIntent = new Intent(Intent.ACTION_MAIN);
        marketIntent.setPackage("com.android.vending");
        marketIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        ResolveInfo resolved = context.getPackageManager().resolveActivity(marketIntent, PackageManager.MATCH_DEFAULT_ONLY);
        return resolved != null;
    }

    public static boolean isPlayServicesAvailable(Context context) {
        // A result of 0 is ConnectionResult.SUCCESS; every other status counts as unavailable.
        return GoogleApiAvailabilityLight.getInstance().isGooglePlayServicesAvailable(context) == 0;
    }

    public static boolean isServiceAvailable(Context context) {
        return DeviceChecks.isNetworkAvailable(context);
    }

    /**
     * Play Services is checked first; the store is queried only when it is available.
     */
    public static boolean isPlayServicesAndStoreReady(Context context) {
        return isPlayServicesAvailable(context) && isPlayStoreInstalled(context);
    }


    public static boolean isAppClass(Class baseType) {
        if (baseType == null)
            return false;
        return isAppPackageClass(baseType);
    }

    /**
     * Tests the runtime class of the object, so a subclass is judged by its own name, not by its
     * parent's.
     */
    public static boolean isAppObject(Object object) {
        if (object == null)
            return false;

        final Class baseType = object.getClass();
        return isAppPackageClass(baseType);
    }

    /**
     * A null package name gives the default edition label, while an unknown name gives null.
     */
    public static String getEditionName(Context context, String packageName) {
        if (packageName == null)
            return context.getString(StringResources.edition_default);
        switch (packageName) {
            case "com.quasatro.qcm.maker.plus":
                return context.getString(StringResources.edition_qcm_maker_plus);
            case "com.solrozo.qcm.maker":
                return context.getString(StringResources.edition_qcm_maker_legacy);
            case "com.quasatro.qcm.maker":
                return context.getString(StringResources.edition_qcm_maker);
            default:
                return null;
        }
    }

    public static String resolveMonetizationString(String string) {
        return SecureStore.decodeObfuscated(string);
    }


    /**
     * The product is taken as a long, and it fits an int only if truncating it back gives the same
     * value.
     */
    private static int multiplyExact(int x, int y) {
        long r = (long) x * (long) y;
        if ((int) r != r) {
            throw new ArithmeticException("integer overflow");
        }
        return (int) r;
    }



    /**
     * A missing group counts as 0; the parsed value is multiplied by the sign, +1 or -1, so an
     * overflow is reported as an unparsable period.
     */
    private static int parsePeriodPart(CharSequence periodText, String valueStr, int negate) {
        if (valueStr == null) {
            return 0;
        }
        int value = Integer.parseInt(valueStr);
        try {
            return multiplyExact(value, negate);
        } catch (ArithmeticException ex) {
            throw new IllegalArgumentException("'" + periodText + "' cannot be parsed to a Period");
        }
    }

    private static int addExact(int a, int b) {
        int r = a + b;
        // Overflow iff both arguments have the opposite sign of the result
        if (((a ^ r) & (b ^ r)) < 0) {
            throw new ArithmeticException("integer overflow");
        }
        return r;
    }

    public static final boolean canOpenUri(Context context, Uri uri) {
        // Non-document URIs are normalized first, so the folder chooser receives a document-style
        // URI.
        if (!DocumentsContract.isDocumentUri(context, uri)) {
            uri = DocumentFileUtils.normalizeDocumentUri(uri);
        }
        return canOpenPath(context, uri.toString());
    }

    /**
     * From Android Q onward the chooser is tried first with the path itself; otherwise, or if that
     * fails, a folder viewer is tried for the path, and last a chooser with no path. The result is
     * true as soon as any of these starts an activity.
     */
    public static final boolean canOpenPath(Context context, String path) {
        boolean canOpen = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && openFolderChooser(context, path)) {
            return true;
        }

        if (!openFolderUri(context, path) && !openFolderChooser(context, null)) {
            return false;
        }

        return canOpen;
    }

    public static final boolean openFolderUri(Context context, String pathUri) {

        // Content URIs are turned into a disk path first, because the "resource/folder" type is
        // paired with a plain path; an unresolvable content URI gives false at once.
        Uri uri = Uri.parse(pathUri);
        if ("content".equals(uri.getScheme())) {
            String diskUri = UriUtils.getPath(context, uri);
            if (diskUri == null)
                return false;

            uri = Uri.parse(diskUri);
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        // For file URIs the scheme is removed, so the data is a bare path.
        intent.setDataAndType("file".equals(uri.getScheme()) ? uri.buildUpon().scheme(null).build() : uri, "resource/folder");

        // Starts the intent only when some activity resolves it, which avoids
        // ActivityNotFoundException.
        if (intent.resolveActivityInfo(context.getPackageManager(), 0) != null) {
            context.startActivity(intent);
            return true;
        }

        return false;
    }

    /**
     * With a path, the target is made a document-style directory URI; for local storage the
     * chooser excludes every handler whose package is neither the external storage provider nor
     * the documents UI, leaving only those system apps. With null, only the directory MIME type is
     * set. Any failure, including no handler at all, gives false.
     */
    public static final boolean openFolderChooser(Context context, String folderUri) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);

            if (folderUri != null) {
                Uri testUri = Uri.parse(folderUri);

                if (testUri.getScheme() == null || "file".equals(testUri.getScheme())) {
                    testUri = UriUtils.fromFile(context, new File(testUri.getPath()));
                }

                intent.setDataAndType(testUri, DocumentsContract.Document.MIME_TYPE_DIR);

                // A non-local URI is swapped for its file URI where one exists, so the
                // local-storage filtering below can apply to it.
                if (!UriUtils.isLocalStorageUri(testUri)) {
                    Uri fileUri = DocumentFileUtils.toFileUri(context, testUri);
                    if (fileUri != null) {
                        intent.setDataAndType(fileUri, DocumentsContract.Document.MIME_TYPE_DIR);
                        testUri = fileUri;
                    }
                }

                if (UriUtils.isLocalStorageUri(testUri)) {
                    List<ResolveInfo> infos = context.getPackageManager().queryIntentActivities(intent, 0);
                    if (!infos.isEmpty()) {
                        ArrayList<ComponentName> excludeComponents = new ArrayList<>();
                        for (ResolveInfo info : infos) {
                            if (!info.activityInfo.packageName.contains("com.android.externalstorage") &&
                                    !info.activityInfo.packageName.contains("com.google.android.documentsui"))
                                excludeComponents.add(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
                        }
                        intent = Intent.createChooser(intent, null);

                        intent.putExtra(Intent.EXTRA_EXCLUDE_COMPONENTS, excludeComponents.toArray(new ComponentName[excludeComponents.size()]));
                    }
                }
            } else {
                intent.setType(DocumentsContract.Document.MIME_TYPE_DIR);
            }

            context.startActivity(intent);

            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    public static final boolean tryOpenUri(Context context, Uri uri) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // The read grant lets the receiving app open content URIs owned by this app.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean openWithExternalApp(Context context, Uri uri, boolean allowInternalFallback) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(uri);
            // A non-Activity context has no task to start into, so NEW_TASK is required.
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
            ToastUtils.makeText(context, StringResources.opening_with_external_app, 1).show();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            // When no external app can handle the URI, the app's own handler is tried if allowed;
            // the failure toast shows only if that also fails.
            if (allowInternalFallback && QcmMaker.getInstance().handleUri(context, uri)) {
                return true;
            }
            ToastUtils.makeText(context, StringResources.no_app_to_open_file, 1).show();
            return false;
        }
    }

    public static final boolean openPackage(Context context, QPackage qPackage) {
        return openPackageUri(context, Uri.parse(qPackage.getUriString()));
    }

    /**
     * File and schemeless URIs become content URIs first. Non-document URIs launch the app that
     * owns the URI's authority, with the URI as data; document URIs instead open their parent
     * folder through canOpenPath.
     */
    public static final boolean openPackageUri(Context context, Uri uri) {
        if (uri .getScheme() == null || "file".equals(uri.getScheme())) {
            uri =  UriUtils.fromFile(context, new File(uri.getPath()));
        }
        if (!UriUtils.isDocumentUri(uri)) {
            PackageInfo pi = findPackageInfoForUri(context, uri);
            if (pi != null) {
                Intent intent = context.getPackageManager().getLaunchIntentForPackage(pi.packageName);
                if (intent != null) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setData(uri);
                    context.startActivity(intent);
                }
            }

            return false;
        }

        Uri folderUri = DocumentFileUtils.getParentDocumentUri(uri);
        if (folderUri != null)
            return canOpenPath(context, folderUri.toString());

        return false;
    }


    /**
     * Replaces each storage volume root with a label, "emulated" volumes with the internal storage
     * name and others with "SDCard:". A path under "/storage/home/" maps to Documents, so
     * "/storage/home/quiz.qcm" becomes "<internal storage>:/Documents/quiz.qcm".
     */
    private static String toDisplayPath(Context context, String path) {
        if (StringUtils.isEmpty(path))
            return path;

        String modified = path;

        List<File> storages = DataManager.getInstance().getStorageVolumes();

        if (storages != null && !storages.isEmpty()) {
            for (File f : storages) {
                if (modified.contains(f.getAbsolutePath())) {
                    modified = modified.replace(f.getAbsolutePath(), (f.getAbsolutePath().contains("emulated")) ? context.getString(StringResources.internal_storage) + ":" : "SDCard:");
                }
            }
        }

        if (modified.startsWith("/storage/home/")) {
            String theLast = modified.replace("/storage/home/", "");
            modified = context.getString(StringResources.internal_storage) + ":/Documents" + ((!theLast.startsWith("/")) ? "/" : "") + theLast;
        }

        return modified;
    }

    /**
     * Tree URIs are normalized first. For a document URI with no disk path, the result joins the
     * owning app's label and the document name, giving "Label/../quiz.qcm", with a trailing slash
     * for folders; otherwise it falls back to the URI's own path.
     */
    public static String getDisplayPath(Context context, Uri uri) {
        if (DocumentFileUtils.isTreeUri(uri)) {
            uri = DocumentFileUtils.normalizeDocumentUri(uri);
        }
        String path = null;
        if (DocumentsContract.isDocumentUri(context, uri)) {
            path = UriUtils.getPath(context, uri);

            if (path == null) {
                PackageInfo info = findPackageInfoForUri(context, uri);

                if (info != null) {
                    path = context.getPackageManager().getApplicationLabel(info.applicationInfo).toString();
                }
                DocumentRef documentFile = DocumentFileUtils.getDocumentFile(context, uri);

                if (documentFile != null) {
                    String segment = documentFile.getName();
                    path = (path != null ? path + "/../" : "") + segment + (documentFile.isDirectory() ? "/" : "");
                }
            }
        }
        return (path == null) ? uri.getPath() : path;
    }

    public static String getDisplayPathForUri(Context context, Uri uri) {
        return toDisplayPath(context, getDisplayPath(context, uri));
    }

    public static String getDisplayPathForString(Context context, String uri) {
        return getDisplayPathForUri(context, Uri.parse(uri));
    }

    /**
     * Uses the raw display path, without storage relabeling, and keeps its last element.
     */
    public static String getFileNameForUri(Context context, Uri uri) {
        String path = getDisplayPath(context, uri);
        if (path == null) return null;

        return new File(path).getName();
    }


    public static String getPackageDisplayPath(Context context, QPackage qPackage) {
        if (qPackage == null)
            return null;

        return getDisplayPathForString(context, qPackage.getUriString());
    }

    /**
     * Unlike getPackageDisplayPath, skips storage-root relabeling, so the result stays a raw path
     * or provider label.
     */
    public static String getPackagePath(Context context, QPackage qPackage) {
        if (qPackage == null)
            return null;

        return getDisplayPathFromString(context, qPackage.getUriString());
    }

    public static String getDisplayPathFromString(Context context, String uri) {
        if (uri == null)
            return null;

        return getDisplayPath(context, Uri.parse(uri));
    }

    public static String getPackageFileName(Context context, QPackage qPackage) {
        String path = getPackagePath(context, qPackage);
        if (path == null)
            return null;

        return new File(path).getName();
    }

    public static final Uri getShareableUri(Context context, QPackage qPackage) {
        return resolveShareableUriString(context, qPackage.getUriString());
    }

    public static final Uri resolveShareableUriString(Context context, String uri) {
        return resolveShareableUri(context, Uri.parse(uri));
    }

    /**
     * File and schemeless URIs become content URIs. Other non-document URIs are swapped for the
     * workspace's document alternative, and null is returned if there is none. A URI that still is
     * not accessible is replaced by its parent document URI.
     */
    public static final Uri resolveShareableUri(Context context, Uri uri) {
        if (uri .getScheme() == null || "file".equals(uri.getScheme())) {
            uri =  UriUtils.fromFile(context, new File(uri.getPath()));
        }
        if (!DocumentsContract.isDocumentUri(context, uri)) {
            WorkspaceStorage.UriAlternatives alternatives = QcmMaker.getWorkspace().resolveUris(uri);
            if (alternatives.getDocumentUri() == null)
                return null;
            uri = alternatives.getDocumentUri();
        }

        if (!UriUtils.isAccessibleUri(uri)) {
            uri = DocumentFileUtils.getParentDocumentUri(uri);
        }

        return uri;
    }

    /**
     * Only file and schemeless package URIs are accepted; content URIs throw
     * IllegalArgumentException.
     */
    public static Uri getIoFileUri(Context context, QPackage qPackage) {
        Uri uri = Uri.parse(qPackage.getUriString());
        if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
            return UriUtils.fromFile(context, new File(uri.getPath()));
        } else {
            throw new IllegalArgumentException("The given qpackage is not an ioFile");
        }
    }

    /**
     * Draws in [0, under) and redraws until the value is at least `least`, so `least` must be
     * below `under` and `under` positive, or the loop never ends or nextInt throws.
     */
    public static int randomIntAtLeast(int least, int under) {
        Random rand = new Random();
        int randomNum;

        do {
            randomNum = rand.nextInt(under);
        } while (randomNum < least);

        return randomNum;
    }

    /**
     * Null or empty input gives null; a single element is returned without drawing.
     */
    public static <T> T pickRandomFromArray(T[] objects) {
        if (objects == null || objects.length == 0)
            return null;

        if (objects.length == 1)
            return objects[0];

        return objects[new Random().nextInt(objects.length)];
    }

    public static Object pickRandomVarargs(Object... objects) {
        if (objects == null || objects.length == 0)
            return null;

        if (objects.length == 1)
            return objects[0];

        return objects[new Random().nextInt(objects.length)];
    }

    private static boolean isAppPackageClass(Class baseType) {
        // Anonymous and local classes have no canonical name and always give false.
        final String canonicalName = baseType.getCanonicalName();
        return (canonicalName != null &&
                (canonicalName.startsWith("com.solrozo.") || canonicalName.startsWith("com.android.quasatro") || canonicalName.startsWith("com.quasatro")));
    }

    /**
     * Cuts the last dot segment before each lookup, so the full authority is never tried:
     * "com.foo.app.provider" tries "com.foo.app", then "com.foo", then "com". Lookups that throw
     * are skipped, and null means no prefix matched.
     */
    public static PackageInfo findInstalledPackageByPrefix(Context context, String prefix) {
        PackageInfo info = null;

        while (prefix.contains(".")) {
            prefix = prefix.replaceFirst("\\.[^\\.]*$", "");

            try {
                info = context.getPackageManager().getPackageInfo(prefix, 0);

                if (info != null)
                    break;
            } catch (Exception ignored) {
            }

        }

        return info;
    }

    public static PackageInfo findPackageInfoForUri(Context context, Uri uri) {
        return findInstalledPackageByPrefix(context, uri.getAuthority());
    }

    public static void openPackageOrStore(Context context, String packageName) {
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (launchIntent == null) {
            launchIntent = new Intent(Intent.ACTION_VIEW);
            launchIntent.setData(Uri.parse("market://details?id=" + packageName));
        }
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(launchIntent);
    }

    /**
     * Places the anchor's closing tag before the last path segment, so only the folder part is
     * linked; if that segment is absent from the display text, the anchor wraps the whole text.
     */
    public static String buildLinkHtmlForString(Context context, String uriString, String path) {
        Uri uri = Uri.parse(getDisplayPathForString(context, uriString));
        String text = uri.toString();
        int index = text.lastIndexOf(uri.getLastPathSegment());
        return "<a href='" + path + "'>" + (index < 0 ? text : text.substring(0, index) + "</a>" + text.substring(index));
    }

    public static String buildPackageLinkHtml(Context context, QPackage qPackage, String path) {
        String text = Uri.parse(getPackageDisplayPath(context, qPackage)).toString();
        // Cuts after the last '/', so "Internal storage:/Documents/quiz.qcm" gives "<a
        // href='p'>Internal storage:/Documents/</a>quiz.qcm"; with no slash, the anchor is empty
        // and all text follows it.
        int cut = text.lastIndexOf('/') + 1;
        return "<a href='" + path + "'>" + text.substring(0, cut) + "</a>" + text.substring(cut);
    }

    public static String buildLinkHtmlForUri(Context context, Uri uri, String path) {
        return buildLinkHtmlForString(context, uri.toString(), path);
    }


    /**
     * The package URI string is the shortcut ID, and the default icon is set first. When an icon
     * URI exists, the pin request waits for onLoadComplete, which runs whether loading succeeded
     * or not, and the loaded bitmap replaces the default icon. The callback always receives TRUE
     * after the request.
     */
    public static void createShortcut(final Context context, final QPackage qPackage, final ImageLoader imageLoader, final ResultCallback2 runnable) {
        Intent intent = createPreviewIntent(context, qPackage);

        final ShortcutInfoCompat.Builder builder = new ShortcutInfoCompat.Builder(context, qPackage.getUriString());
        builder.setIntent(intent).setShortLabel(StringUtils.orEmpty(qPackage.getSummary().getTitle())).setIcon(IconCompat.createWithResource(context, LayoutIds.ic_shortcut_default));

        final String iconUri = qPackage.getSummary().getIconUri();
        Runnable create = new Runnable() {
            @Override
            public void run() {
                ShortcutManagerCompat.requestPinShortcut(context, builder.build(), null);
                if (runnable != null)
                    runnable.onComplete(Boolean.TRUE);
            }
        };
        if (!StringUtils.isEmpty(iconUri)) {
            (imageLoader == null ? DataManager.getInstance().getImageLoader(qPackage) : imageLoader).load(iconUri, new ImageLoader.ImageLoadListener() {
                @Override
                public boolean onLoadStart(ImageLoader.ImageLoadRequest task) {
                    return false;
                }

                @Override
                public boolean onLoadSuccess(ImageLoader.ImageLoadRequest task, Bitmap result) {
                    if (result != null)
                        builder.setIcon(IconCompat.createWithBitmap(result));
                    return false;
                }

                @Override
                public boolean onLoadFailed(ImageLoader.ImageLoadRequest task, Throwable error) {
                    return false;
                }

                @Override
                public void onLoadComplete(ImageLoader.ImageLoadRequest task, boolean success) {
                    create.run();
                }
            });
        } else
            create.run();
    }

    /**
     * Targets the previewer activity by class name. File and schemeless paths are served through
     * this app's FileProvider authority (package + ".provider.file") and marked editable, while
     * content URIs pass through unchanged.
     */
    private static Intent createPreviewIntent(Context context, QPackage qPackage) {
        Intent intent = new Intent().setClassName(context, "com.solrozo.qcm.activities.PreviewerActivity");

        String authority = context.getPackageName();

        String path = qPackage.getUriString();

        Uri uri = Uri.parse(path);

        if (uri .getScheme() == null || uri.getScheme().equals("file")) {
            File file = new File(Uri.parse(path).getPath());
            uri = FileProvider.getUriForFile(context, authority + ".provider.file", file);
            intent.putExtra("allows_live_edition", true);
        }

        intent.putExtra("from_shortcut", true);
        intent.setData(uri);
        intent.setAction(Intent.ACTION_VIEW);
        return intent;
    }

    /**
     * The icon is tried through the given loader, then the package's default loader, then, for
     * local entries only, by decoding the entry stream directly; a found bitmap is scaled to a
     * square of the launcher icon size. Returns the pin request's result, or false if any step
     * throws.
     */
    public static boolean pinShortcutWithIcon(final Context context, final QPackage qPackage, final ImageLoader imageLoader) {

        try {
            Intent intent = createPreviewIntent(context, qPackage);

            QPackage.Section.Entry iconEntry = qPackage.getResource().getIconEntry();
            Bitmap bitmap = null;
            if (iconEntry != null) {
                URI uri = iconEntry.getURI();

                bitmap = (imageLoader == null ? DataManager.getInstance().getImageLoader(qPackage) : imageLoader).loadBitmap(iconEntry.getUriString());

                if (bitmap == null)
                    bitmap = DataManager.getInstance().getImageLoader(qPackage).loadBitmap(iconEntry.getUriString());

                if (bitmap == null && (TextUtils.isEmpty(uri.getScheme()) || uri.getScheme().equals("file"))) {
                    try (InputStream in = qPackage.getResource().getIconEntry().openInputStream()) {
                        bitmap = BitmapFactory.decodeStream(in);
                    }
                }

                int size = (int) context.getResources().getDimension(android.R.dimen.app_icon_size);
                if (bitmap != null)
                    bitmap = Bitmap.createScaledBitmap(bitmap, size, size, true);
            }

            ShortcutInfoCompat.Builder builder = new ShortcutInfoCompat.Builder(context, qPackage.getUriString());
            builder.setIntent(intent)
                    .setShortLabel(StringUtils.orEmpty(qPackage.getSummary().getTitle())).setIcon((bitmap != null) ? IconCompat.createWithBitmap(bitmap) : IconCompat.createWithResource(context, LayoutIds.ic_shortcut_default));
            return ShortcutManagerCompat.requestPinShortcut(context, builder.build(), null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Any failure, including null text, returns the given defaults instead of throwing.
     */
    public static Triplet parsePeriodOrDefault(String period, Triplet defaults) {
        try {
            return parsePeriod(period);
        } catch (Exception ignored) {
        }
        return defaults;
    }

    public static String base64Decode(String encoded) {
        // Bytes are turned into text with the platform default charset.
        return new String(Base64.decode(encoded, Base64.NO_WRAP));
    }

    /**
     * Uses average lengths of 365.25 days per year and 30.4375 per month, so "P1M" gives
     * 2,629,800,000 ms, and TimeUnit.DAYS truncates that to 30.
     */
    public static long periodToDuration(String period, TimeUnit timeUnit) {
        Triplet values = parsePeriod(period);
        return timeUnit.convert(
                (long) ((((Integer) values.first) * 365.25 + ((Integer) values.second) * 30.4375 + ((Integer) values.third)) * 24.0 * 60.0 * 60.0 * 1000.0),
                TimeUnit.MILLISECONDS);
    }

    /**
     * Matches an optional sign, then "P", then optional signed year, month, week and day parts in
     * that order, in any letter case.
     */
    private static final Pattern PERIOD_PATTERN = Pattern.compile("([-+]?)P(?:([-+]?[0-9]+)Y)?(?:([-+]?[0-9]+)M)?(?:([-+]?[0-9]+)W)?(?:([-+]?[0-9]+)D)?", Pattern.CASE_INSENSITIVE);

    /**
     * Week counts fold into days: "-P1Y2W3D" negates every part to give years -1, months 0 and
     * days -3 + (-2 × 7) = -17. A bare "P", text that does not match, or numbers beyond int range
     * all throw IllegalArgumentException.
     */
    public static Triplet parsePeriod(String text) {
        Objects.requireNonNull(text, "text");
        Matcher matcher = PERIOD_PATTERN.matcher(text);
        if (matcher.matches()) {
            int negate = ("-".equals(matcher.group(1)) ? -1 : 1);
            String yearStr = matcher.group(2);
            String monthStr = matcher.group(3);
            String weekStr = matcher.group(4);
            String dayStr = matcher.group(5);
            if (yearStr != null || monthStr != null || dayStr != null || weekStr != null) {
                try {
                    int years = parsePeriodPart(text, yearStr, negate);
                    int months = parsePeriodPart(text, monthStr, negate);
                    int weeks = parsePeriodPart(text, weekStr, negate);
                    int days = parsePeriodPart(text, dayStr, negate);
                    days = addExact(days, multiplyExact(weeks, 7));
                    return Triplet.of(years, months, days);
                } catch (NumberFormatException ex) {
                    // handled below
                }
            }
        }
        throw new IllegalArgumentException("'" + text + "' cannot be parsed to a Period");
    }

    /**
     * A value drawn from the array; 0 when there is none.
     */
    public static Integer pickRandomOrDefault(Integer[] values) {
        // A null element drawn from the array also maps to 0.
        Integer value = pickRandomFromArray(values);
        return value != null ? value : 0;
    }
}
