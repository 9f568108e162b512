/*
 * Static helpers that send the user to outside pages or compose an email, showing a toast and
 * returning whether it worked. Fixed-address pages are opened with an ACTION_VIEW intent, and any
 * exception shows a failure toast and returns false. The shop and website addresses come from
 * remote configuration. When that address is null a failure toast is shown; when starting the
 * intent throws, the app's link handler gets a second try before the failure toast.
 */
package com.solrozo.qcm.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.Toast;

import com.android.quasatro.core.uis.views.ToastUtils;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.entities.RemoteConfiguration;

import app.feedback.FeedbackManager;
import app.resources3.StringResources;

import java.util.Locale;

/**
 * Declared abstract and holds only static methods, so it is used without an instance.
 */
public abstract class SocialLinks {

    /**
     * Checks the listed package names in order and returns true for the first one installed. It
     * returns false only when all of them are missing.
     */
    public static boolean isFacebookInstalled(Context ctx){
        PackageManager manager = ctx.getPackageManager();

        String[] appNames =new String[]{"com.facebook.katana",
                "com.facebook.orca",
                "com.facebook.lite",
                "com.facebook.mlite"};

        for(String name : appNames){

            try{
                // Throws NameNotFoundException for a package that is not installed, which moves
                // the loop on to the next name.
                manager.getPackageInfo(name, PackageManager.GET_ACTIVITIES);

                return true;

            }
            catch(PackageManager.NameNotFoundException ex){
                // not installed, try the next one
            }

        }

        return false;
    }

    /**Open the facebook group in the WebBrowser app**/
    public static boolean openFacebookGroup(Context activity){

        // Becomes true only once startActivity has returned without throwing.
        boolean walkOut = false;

        try{
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://group.example/community/"));

            // Throws, for example ActivityNotFoundException, when no app can handle the view
            // intent. The catch below turns that into a failure toast.
            activity.startActivity(intent);

            ToastUtils.makeToastFromResource(activity, StringResources.toast_group_opened, Toast.LENGTH_LONG).show();

            walkOut = true;
        }
        catch (Exception e){

            ToastUtils.makeToastFromResource(activity, StringResources.toast_link_failed, Toast.LENGTH_LONG).show();
        }

        return walkOut;
    }


    public static boolean openQcmShop(Context context){

        // A null address from remote configuration means there is nothing to open, so the method
        // shows the failure toast and returns false.
        Uri uri = QcmMaker.getRemoteConfiguration().getQcmFileShop().getUri();
        boolean walkOut = false;

        if(uri == null){
            ToastUtils.makeToastFromResource(context, StringResources.toast_link_failed, Toast.LENGTH_LONG).show();

        }
        else{

            try{

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData( QcmMaker.parseUri(uri) );
                context.startActivity(intent);
                ToastUtils.makeToastFromResource(context, StringResources.toast_shop_opened, Toast.LENGTH_LONG).show();

                walkOut = true;
            }
            catch (Exception e){

                // Fallback for when the intent cannot be started. The result comes from the link
                // handler, and the failure toast appears only if that also fails.
                walkOut = QcmMaker.getLinkHandler().open(context, uri.toString());

                if(!walkOut)
                    ToastUtils.makeToastFromResource(context, StringResources.toast_link_failed, Toast.LENGTH_LONG).show();
            }
        }


        return walkOut;
    }

    /**Contact via email pour lancer une requête de code d'activation**/
    public static boolean emailActivationCodeRequest(Context context){

        // Title and message are asked of the remote configuration for the current locale, with the
        // app's own resource strings passed in alongside. The result is whatever sendEmailTo
        // reports.
        RemoteConfiguration.AlternativeActivationCodeShop shop = QcmMaker.getRemoteConfiguration().getAlternativeActivationCodeShop();
        Locale locale = QcmMaker.getLocale();

        return FeedbackManager.sendEmailTo(context, shop.getEmailRequestDefaultTitle(locale, context.getString(StringResources.activation_code_email_title)),
                shop.getEmailRequestDefaultMessage(locale, context.getString(StringResources.activation_code_email_message)), "contact@mail.example");
    }

    /**Open the app's website**/
    public static boolean openWebsite(Context context){

        // Follows the same steps as openQcmShop, with the website address and its own success
        // toast.
        Uri uri = QcmMaker.getRemoteConfiguration().getWebsite().getUri();
        boolean walkOut = false;

        if(uri == null){
            ToastUtils.makeToastFromResource(context, StringResources.toast_link_failed, Toast.LENGTH_LONG).show();

        }
        else{

            try{

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(QcmMaker.parseUri(uri));
                context.startActivity(intent);
                ToastUtils.makeToastFromResource(context, StringResources.toast_website_opened, Toast.LENGTH_LONG).show();

                walkOut = true;
            }
            catch (Exception e){

                walkOut = QcmMaker.getLinkHandler().open(context, uri.toString());
                if(!walkOut)
                ToastUtils.makeToastFromResource(context, StringResources.toast_link_failed, Toast.LENGTH_LONG).show();
            }
        }

        return walkOut;
    }

    /**Load the page of the Youtube channel**/
    public static  boolean openYoutube(Context context){

        // Follows the same steps as openFacebookGroup, with the channel address and its own
        // success toast.
        boolean walkOut = false;

        try{
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://videos.example/channel"));

            context.startActivity(intent);

            ToastUtils.makeToastFromResource(context, StringResources.toast_channel_opened, Toast.LENGTH_LONG).show();
            walkOut = true;
        }
        catch (Exception e){

            ToastUtils.makeToastFromResource(context, StringResources.toast_link_failed, Toast.LENGTH_LONG).show();
        }

        return walkOut;
    }

}
