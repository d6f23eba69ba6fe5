package com.meltevia.wenote.share;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.meltevia.wenote.AppUtils;
import com.meltevia.wenote.R;
import com.meltevia.wenote.model.Attachment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Sharing notes and the app with other apps.
 */
public class ShareHelper {

    /**
     * The request code the note screens check in onActivityResult after sharing.
     */
    public static final int REQUEST_CODE_SHARE = 12;

    private ShareHelper() {
    }

    /**
     * Shares a note's title and text, with its attachments as streams readable by the receiving
     * app. The chooser is started for result with REQUEST_CODE_SHARE.
     */
    public static void share(Fragment fragment, Context context, String title, String body, List<Attachment> attachments) {
        List<Uri> uris = getAttachmentUris(context, attachments);
        Intent intent;
        if (uris.isEmpty()) {
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
        } else if (uris.size() == 1) {
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        } else {
            intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            intent.setType("image/*");
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(uris));
        }
        if (!AppUtils.isBlank(title)) {
            intent.putExtra(Intent.EXTRA_SUBJECT, title);
        }
        if (!AppUtils.isBlank(body)) {
            intent.putExtra(Intent.EXTRA_TEXT, body);
        }
        if (!uris.isEmpty()) {
            // The ClipData carries the read grant to the app chosen in the chooser.
            ClipData clipData = ClipData.newRawUri(null, uris.get(0));
            for (int i = 1; i < uris.size(); i++) {
                clipData.addItem(new ClipData.Item(uris.get(i)));
            }
            intent.setClipData(clipData);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        Intent chooser = Intent.createChooser(intent, context.getString(R.string.share_with));
        fragment.startActivityForResult(chooser, REQUEST_CODE_SHARE);
    }

    /**
     * Content URIs, through the app's FileProvider, of the attachments' files.
     */
    public static List<Uri> getAttachmentUris(Context context, List<Attachment> attachments) {
        List<Uri> uris = new ArrayList<>();
        if (attachments == null) {
            return uris;
        }
        for (Attachment attachment : attachments) {
            uris.add(FileProvider.getUriForFile(context, AppUtils.getProviderAuthority(), new File(attachment.getPath())));
        }
        return uris;
    }

    /**
     * Shares a short recommendation with the app's store link.
     */
    public static void shareApp(Context context) {
        String link = "https://play.google.com/store/apps/details?id=" + context.getPackageName();
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
        intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.share_app_template, link));
        Intent chooser = Intent.createChooser(intent, context.getString(R.string.share_with));
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(chooser);
    }
}
