/*
 * Encrypts and decrypts strings with AES under a key hashed from a fixed string. It also builds
 * per-type prompt messages for password dialogs, opens the matching PIN, pattern or text dialog,
 * and clears the lock flag on all visible notes in the background. showPasswordDialog takes its
 * prompt from dialogMessage and routes results to the given fragment through its target and
 * request code. unlockAllNotes shares one single-thread executor across calls, so repeated calls
 * run one after another.
 */
package com.meltevia.wenote.password;

import android.app.Activity;
import android.util.Base64;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.meltevia.wenote.AppUtils;
import com.meltevia.wenote.R;
import com.meltevia.wenote.WeNoteApplication;
import com.meltevia.wenote.model.Note;
import com.meltevia.wenote.model.Password;
import com.meltevia.wenote.model.PasswordViewModel;
import com.meltevia.wenote.model.PlainNote;
import com.meltevia.wenote.repository.NoteRepository2;
import com.meltevia.wenote.repository.NoteStatus;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class PasswordHelper {
    /**
     * One background thread for all unlock jobs; queued jobs run in the order they were submitted.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Reverses aesEncrypt: Base64 text goes in and a UTF-8 string comes out. Null text gives null,
     * and a key of any length other than 16 bytes throws before the cipher is created. A wrong key
     * or corrupt input surfaces as BadPaddingException or IllegalBlockSizeException.
     */
    private static String aesDecrypt(byte[] key, String texto) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        if (texto == null) return null;
        if (key == null || key.length != 16) throw new IllegalArgumentException("Invalid key size.");
        SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
        Cipher ecipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The IV must match the one aesEncrypt uses, because CBC decryption of the first block
        // depends on it.
        ecipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(new byte[16]));
        // Base64.DEFAULT decoding accepts the line breaks that DEFAULT encoding inserts.
        byte[] bytes = ecipher.doFinal(Base64.decode(texto, Base64.DEFAULT));
        return new String(bytes, Charset.forName("UTF-8"));
    }

    /**
     * PKCS5 padding always adds 1 to 16 bytes, so a 5-byte UTF-8 input encrypts to 16 bytes and a
     * 16-byte input to 32, before Base64.
     */
    private static String aesEncrypt(byte[] key, String texto) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        if (texto == null) return null;
        if (key == null || key.length != 16) throw new IllegalArgumentException("Invalid key size.");
        SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
        Cipher ecipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        ecipher.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(new byte[16]));
        byte[] bytes = ecipher.doFinal(texto.getBytes(Charset.forName("UTF-8")));
        // DEFAULT flags wrap the output with newlines, so the stored string may contain line
        // breaks.
        return Base64.encodeToString(bytes, Base64.DEFAULT);
    }

    /**
     * SHA-1 yields 20 bytes; keeping the first 16 gives the key length that aesEncrypt and
     * aesDecrypt require.
     */
    private static byte[] deriveKey(String password) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance("SHA-1").digest(password.getBytes("UTF-8"));
        return Arrays.copyOf(digest, 16);
    }

    /**
     * Returns null both for null input and for any failure, logging "fatal" with the exception
     * message, so callers cannot tell the two apart from the result.
     */
    public static String decrypt(String text) {
        try {
            // Must derive the key from the same string as encrypt; otherwise decryption fails with
            // a padding error and returns null.
            byte[] key = deriveKey("YOUR_ENCRYPTION_KEY");
            String texto = aesDecrypt(key, text);
            AppUtils.logEvent("decrypt", "success", null);
            return texto;
        } catch (Exception e) {
            AppUtils.logEvent("decrypt", "fatal", e.getMessage());
            Log.e("Utils", "", e);
        }
        return null;
    }

    /**
     * Mirror of decrypt: null input or any exception gives null, otherwise the Base64 ciphertext.
     */
    public static String encrypt(String text) {
        try {
            byte[] key = deriveKey("YOUR_ENCRYPTION_KEY");
            String texto = aesEncrypt(key, text);
            AppUtils.logEvent("encrypt", "success", null);
            return texto;
        } catch (Exception e) {
            AppUtils.logEvent("encrypt", "fatal", e.getMessage());
            Log.e("Utils", "", e);
        }
        return null;
    }

    /**
     * Chooses a localized prompt by action type and password kind. Edit returns null, which the
     * pattern dialog treats as a signal to hide its message line. Unmatched combinations reach
     * requireTrue(false) and, if execution continues past it, fall through to null.
     */
    private static String dialogMessage(Password password, InputPasswordDialogType type) {
        if (type == InputPasswordDialogType.Lock) {
            if (password.getType() == Password.Type.Pin)
                return WeNoteApplication.getInstance().getString(R.string.enter_pin_to_lock);
            else if (password.getType() == Password.Type.Pattern)
                return WeNoteApplication.getInstance().getString(R.string.enter_pattern_to_lock);
            else if (password.getType() == Password.Type.Text)
                return WeNoteApplication.getInstance().getString(R.string.enter_password_to_lock);
            else
                AppUtils.requireTrue(false);
        } else if (type == InputPasswordDialogType.Unlock) {
            if (password.getType() == Password.Type.Pin)
                return WeNoteApplication.getInstance().getString(R.string.enter_pin_to_unlock);
            else if (password.getType() == Password.Type.Pattern)
                return WeNoteApplication.getInstance().getString(R.string.enter_pattern_to_unlock);
            else if (password.getType() == Password.Type.Text)
                return WeNoteApplication.getInstance().getString(R.string.enter_password_to_unlock);
            else
                AppUtils.requireTrue(false);
        } else if (type == InputPasswordDialogType.ChangePassword) {
            if (password.getType() == Password.Type.Pin)
                return WeNoteApplication.getInstance().getString(R.string.enter_pin_to_change_lock);
            else if (password.getType() == Password.Type.Pattern)
                return WeNoteApplication.getInstance().getString(R.string.enter_pattern_to_change_lock);
            else if (password.getType() == Password.Type.Text)
                return WeNoteApplication.getInstance().getString(R.string.enter_password_to_change_lock);
            else
                AppUtils.requireTrue(false);
        } else if (type == InputPasswordDialogType.Share) {
            if (password.getType() == Password.Type.Pin)
                return WeNoteApplication.getInstance().getString(R.string.enter_pin_to_share_note);
            else if (password.getType() == Password.Type.Pattern)
                return WeNoteApplication.getInstance().getString(R.string.enter_pattern_to_share_note);
            else if (password.getType() == Password.Type.Text)
                return WeNoteApplication.getInstance().getString(R.string.enter_password_to_share_note);
            else
                AppUtils.requireTrue(false);
        } else if (type == InputPasswordDialogType.RestoreBackup) {
            if (password.getType() == Password.Type.Pin)
                return WeNoteApplication.getInstance().getString(R.string.enter_pin_to_restore_backup);
            else if (password.getType() == Password.Type.Pattern)
                return WeNoteApplication.getInstance().getString(R.string.enter_pattern_to_restore_backup);
            else if (password.getType() == Password.Type.Text)
                return WeNoteApplication.getInstance().getString(R.string.enter_password_to_restore_backup);
            else
                AppUtils.requireTrue(false);
        } else if (type == InputPasswordDialogType.Edit) {
            return null;
        }else {
            AppUtils.requireTrue(false);
        }

        return null;
    }

    /**
     * Posts true to the view model's locked value right away, then rebuilds each visible note's
     * status on the executor thread.
     */
    public static void unlockAllNotes(final PasswordViewModel viewModel) {
        viewModel.getLocked().postValue(true);
        // postValue is used inside the job because the job runs on the executor thread, not the
        // main thread.
        executor.execute(() -> {
            try {
                List<Long> ids = new ArrayList<>();
                List<Note> notes = NoteRepository2.INSTANCE.getVisibleNotes();
                List<NoteStatus> values = new ArrayList<>();
                // One timestamp is shared by every note in this batch.
                long syncDate = System.currentTimeMillis();
                for (Note note : notes) {
                    PlainNote p = note.getPlainNote();
                    long id = p.getId();
                    ids.add(id);
                    // ids and values grow in step, so index i of each list refers to the same
                    // note; with no visible notes both lists stay empty.
                    String body = p.getPlainBody();
                    NoteStatus status = NoteStatus.create(id, body, AppUtils.buildShareText(p.getType(), false, p.getTitle(), body));
                    values.add(status);
                }
                // Passing false sets the flag to false for every collected id in a single call.
                NoteRepository2.INSTANCE.setNotesFlagsSync(ids, false, values, syncDate);
            } finally {
                viewModel.getLocked().postValue(false);
            }
        });
    }

    /**
     * Each branch passes false for showAsActivity, so results go to the target fragment, not the
     * activity. The tag distinguishes the three dialog kinds in the fragment manager.
     */
    public static void showPasswordDialog(Password password, InputPasswordDialogType type, Note note, Fragment fragment, int requestCode, Activity activity) {
        String message = dialogMessage(password, type);

        if (password.getType() == Password.Type.Pin) {
            PinCodeDialogFragment f = PinCodeDialogFragment.newInstance(password, message, note, false);
            // setTargetFragment must come before show so the dialog can later call
            // getTargetFragment and getTargetRequestCode.
            f.setTargetFragment(fragment, requestCode);
            f.show(fragment.getFragmentManager(),
                    "INPUT_PASSWORD_PINCODE_DIALOG_FRAGMENT");
            // The activity parameter is used only for this logged event.
            AppUtils.logActivityEvent(activity, "InputPasswordPincodeDialogFragment");
        } else if (password.getType() == Password.Type.Pattern) {
            PatternPasswordDialogFragment f = PatternPasswordDialogFragment.newInstance(password, message, note, false);
            f.setTargetFragment(fragment, requestCode);
            f.show(fragment.getFragmentManager(),
                    "INPUT_PASSWORD_PATTERN_DIALOG_FRAGMENT");
            AppUtils.logActivityEvent(activity, "InputPasswordPatternDialogFragment");
        } else if (password.getType() == Password.Type.Text) {
            PasswordTextDialogFragment f = PasswordTextDialogFragment.newInstance(password, message, note, false);
            f.setTargetFragment(fragment, requestCode);
            f.show(fragment.getFragmentManager(),
                    "INPUT_PASSWORD_TEXT_DIALOG_FRAGMENT");
            AppUtils.logActivityEvent(activity, "InputPasswordTextDialogFragment");
        } else {
            AppUtils.requireTrue(false);
        }
    }

}
