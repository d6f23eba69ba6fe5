/*
 * Sends feedback email by posting a hashed EmailMessage as JSON to the email service's send
 * endpoint on one background thread. It also offers helpers for the feedback flow: an MD5 hex
 * digest, finding the device account's email address, checking connectivity and spotting an email
 * address in text. sendEmail returns immediately, and delivery failures are only logged and
 * reported as events, never to the caller.
 */
package com.meltevia.wenote.c;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.util.Patterns;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import com.meltevia.wenote.WeNoteApplication;
import com.meltevia.wenote.AppUtils;
import com.meltevia.wenote.network.Utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

public final class EmailUtils {

    /**
     * A single worker runs sends one at a time, in the order they were submitted.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static void sendEmail(String from, String to, String subject, String content) {

        EmailMessage message = new EmailMessage(from, to, subject, content);
        SendEmailRunnable runnable = new SendEmailRunnable(message);
        executor.execute(runnable);
    }

    /**
     * Returns the lowercase hex MD5 of the string's UTF-8 bytes, which is 32 characters long, or
     * null if MD5 is unavailable.
     */
    public static String md5(String s) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes(Charset.forName("UTF8")));
            byte[] hash = digest.digest();
            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            for (byte aHash : hash) {
                // The 0xFF mask stops negative bytes from sign-extending, and OR-ing 0x100 forces
                // three hex digits. Byte 0x0A gives 0x10A, written "10a", and substring(1, 3)
                // keeps the zero-padded pair "0a".
                String h = Integer.toHexString(0xFF & aHash | 0x100);
                hexString.append(h.substring(1, 3));
            }

            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            Log.e("Utils", "", e);
            return null;
        }
    }

    /**
     * Prefers a Google account whose name matches the email pattern, then falls back to any
     * account. It returns null when nothing matches. Listing accounts relies on the GET_ACCOUNTS
     * permission that this package's listeners request.
     */
    public static String getAccountEmail() {
        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        AccountManager manager = AccountManager.get(WeNoteApplication.getAppContext());
        Account[] accounts = manager.getAccountsByType("com.google");
        for (Account account : accounts) {
            if (emailPattern.matcher(account.name).matches()) {
                return account.name;
            }
        }
        // Fall back to any account
        accounts = manager.getAccounts();
        for (Account account : accounts) {
            if (emailPattern.matcher(account.name).matches()) {
                return account.name;
            }
        }
        return null;
    }

    /**
     * Counts a network that is still connecting as available, not only one that is fully
     * connected.
     */
    public static boolean isNetworkAvailable() {
        return hasNetworkConnection(WeNoteApplication.getAppContext());
    }

    private static boolean hasNetworkConnection(Context context) {
        // Instantiate the cm variable for getting the system service
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService
                (Context.CONNECTIVITY_SERVICE);
        // If cm is null, return false
        if (cm == null) {
            return false;
        }
        // Get the active network info
        NetworkInfo info = cm.getActiveNetworkInfo();
        // Check for the connection
        return info != null && info.isConnectedOrConnecting();
    }

    public static boolean isEmail(String email) {
        if (AppUtils.isBlank(email)) {
            return false;
        }
        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        String[] groups = emailPattern.split(email);
        int len = groups.length;
        // Zero groups means the text was nothing but address, because split drops trailing empty
        // strings.
        if (len == 0) {
            return true;
        }

        // A single group equal to the input means no email address was found.
        if (len == 1) {
            return !email.equals(groups[0]);
        }
        // Two or more groups mean at least one address split the text.
        return true;
    }

    /**
     * Posts one message as JSON to the service URL with "send" appended; the response body is read
     * and discarded.
     */
    private static class SendEmailRunnable implements Runnable {
        private final EmailMessage message;

        public SendEmailRunnable(EmailMessage message) {
            this.message = message;
        }

        @Override
        public void run() {
            BufferedReader in = null;
            OutputStream out = null;
            String url = Utils.getServiceUrl(Utils.Type.EMAIL_SERVICE);
            // The path is appended as-is, with no separator added.
            url += "send";
            HttpURLConnection connection = null;
            Gson gson = new GsonBuilder().create();
            try {
                String json = gson.toJson(message);

                // The POST data
                connection = (HttpURLConnection) new URL(url).openConnection();
                // A connection attempt gives up after 5000 ms.
                connection.setConnectTimeout(5 * 1000);
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                connection.setDoOutput(true);
                connection.setDoInput(true);
                connection.setRequestMethod("POST");

                // Write the params
                out = connection.getOutputStream();
                out.write(json.getBytes("UTF-8"));
                out.flush();

                // Get the response
                int responseCode = connection.getResponseCode();
                String responseMessage = connection.getResponseMessage();

                // A reply other than 200 ends the run quietly, but the finally block still closes
                // the stream and disconnects.
                if(responseCode != HttpURLConnection.HTTP_OK) {
                    return;
                }
                // Read the response
                in = new BufferedReader(
                        new InputStreamReader(connection.getInputStream()));
                String line;
                // Reads the whole response so the exchange finishes; the lines themselves are not
                // used.
                while ((line = in.readLine()) != null) {
                    // Nop
                }
            } catch (Exception e) {
                // Any failure, including a timeout or serialisation error, is logged and reported
                // as an event carrying the exception message.
                Log.e("Utils", "", e);

                AppUtils.logEvent("Utils", "SendEmailRunnableFatal", e.getMessage());
            } finally {
                AppUtils.closeQuietly(in);
                AppUtils.closeQuietly(out);
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }
}
