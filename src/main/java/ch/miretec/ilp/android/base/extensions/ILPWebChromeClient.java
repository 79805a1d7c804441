/*
 * Shows JavaScript alert() calls from the page as a native dialog. The page's script stays paused
 * until the user presses OK, which confirms the JsResult. Without a context, the alert is left to
 * the WebView's default handling.
 */
package ch.miretec.ilp.android.base.extensions;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;

public class ILPWebChromeClient extends WebChromeClient {

    private static ILogger logger = ILPLogManager.getLogger(ILPWebChromeClient.class);

    private Context activity;

    public ILPWebChromeClient( Context activity ) {
        this.activity = activity;
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
    {
        logger.warn("onJsAlert. url = " + url + ", message = " + message );
        if( activity != null ) {
            // The dialog cannot be cancelled, so pressing OK is the only way to confirm the result
            // and let the page continue.
            new android.app.AlertDialog.Builder(activity)
                .setTitle("JavaScript Alert !")
                .setMessage(message)
                .setPositiveButton(android.R.string.ok,
                    new AlertDialog.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            result.confirm();
                        }
                    })
                .setCancelable(false)
                .create()
                .show();
        } else {
            logger.warn("onJsAlert: activity is null. ");
            // Returning false hands the alert back to the WebView's default handling.
            return false;
        }

        return true;
    }

}
