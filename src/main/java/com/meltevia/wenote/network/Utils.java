package com.meltevia.wenote.network;

import com.google.api.services.drive.Drive;
import com.meltevia.wenote.R;
import com.meltevia.wenote.WeNoteApplication;

/**
 * Addresses of the web pages the app links to and of the services it talks to.
 */
public class Utils {
    /**
     * Setting that holds the base URL of the e-mail service. Absent, the URL from the resources is
     * used.
     */
    public static final String EMAIL_SERVICE_URL = "EMAIL_SERVICE_URL";

    /**
     * Setting that holds the root URL of the Google Drive service. Absent, Google's own is used.
     */
    public static final String DRIVE_SERVICE_URL = "DRIVE_SERVICE_URL";

    public enum Type {
        TRANSLATIONS,
        TRELLO_BOARD,
        PRIVACY_POLICY,
        FACEBOOK_PAGE,
        EMAIL_SERVICE,
        DRIVE_SERVICE
    }

    private Utils() {
    }

    /**
     * The web page of the given type.
     */
    public static String getUrl(Type type) {
        WeNoteApplication application = WeNoteApplication.instance();
        switch (type) {
            case TRANSLATIONS:
                return application.getString(R.string.translations_url);
            case TRELLO_BOARD:
                return application.getString(R.string.trello_board_url);
            case PRIVACY_POLICY:
                return application.getString(R.string.privacy_policy_url);
            case FACEBOOK_PAGE:
                return application.getString(R.string.facebook_page_url);
            default:
                return getServiceUrl(type);
        }
    }

    /**
     * The base URL of a service, ending with "/" so that a method name can be appended.
     */
    public static String getServiceUrl(Type type) {
        WeNoteApplication application = WeNoteApplication.instance();
        if (type == Type.EMAIL_SERVICE) {
            String url = application.getPreferences().getString(EMAIL_SERVICE_URL, null);
            if (url == null || url.trim().isEmpty()) {
                url = application.getString(R.string.email_service_url);
            }
            return url.endsWith("/") ? url : url + "/";
        }
        if (type == Type.DRIVE_SERVICE) {
            return application.getPreferences().getString(DRIVE_SERVICE_URL, Drive.DEFAULT_ROOT_URL);
        }
        return getUrl(type);
    }
}
